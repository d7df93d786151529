/*
 * Runs the app's start-up under Robolectric and prints what happens instead of asserting. It
 * writes the site.version property (default "1.0.0") to a temporary file, serves that file with
 * VersionServer and points VersionClient.baseUrl at it before any activity exists. It then puts a
 * task with N23 on top into the ActivityManager, builds N23 through setup, and builds MainActivity
 * from the intent N23 started. Finally it polls the main looper for up to 15 s until
 * MainActivity's WebView reports a loaded URL.
 */
package com.fensatra.gw.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.apps.N23;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import app.chat.sync.VersionClient;
import local.server.VersionServer;

/**
 * Starts the app under Robolectric, its host here, as Android starts it: the launcher activity
 * N23, its integrity check, then the main screen with its version check against the local
 * version server. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Path published = Files.createTempFile("spaver", ".txt");
        Files.write(published, System.getProperty("site.version", "1.0.0").getBytes());
        try (VersionServer server = new VersionServer(published)) {
            // The static base URL must be set before MainActivity is built, so its version check
            // reaches the local server.
            VersionClient.baseUrl = server.url();
            System.out.println("version server: " + server.url());

            // The host's part: the task list N23 reads names N23 on top.
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), N23.class);
            ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            // Robolectric's ActivityManager reports only the tasks set here, so N23 sees itself as
            // the top activity.
            shadowOf(am).setTasks(Collections.singletonList(task));

            // setup() takes N23 through create, start, resume and visible, as a real launch would.
            ActivityController<N23> launcher = Robolectric.buildActivity(N23.class).setup();
            N23 n23 = launcher.get();
            ViewGroup content = n23.findViewById(android.R.id.content);
            // This assumes the content view's first child is a ViewGroup whose first child is an
            // ImageView. Any other layout throws ClassCastException.
            ImageView splash = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            System.out.println("N23 showed: splash image " + (splash.getDrawable() != null
                    ? splash.getDrawable().getIntrinsicWidth() + "x" + splash.getDrawable().getIntrinsicHeight() : "none")
                    + ", finishing=" + n23.isFinishing());

            // The host's part: start the activity N23 asked for.
            Intent next = shadowOf(n23).getNextStartedActivity();
            System.out.println("N23 started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
            // If N23 started nothing, the run ends without building MainActivity.
            if (next == null) return;
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // webView is a static field of MainActivity, read after setup has created it.
            ShadowWebView web = shadowOf(MainActivity.webView);
            // If no "Mein" interface was added, getJavascriptInterface gives null and getClass
            // throws.
            System.out.println("bridge added as Mein: " + web.getJavascriptInterface("Mein").getClass().getName());
            System.out.println("user agent: " + MainActivity.webView.getSettings().getUserAgentString());

            // The wait is 15 s of wall-clock time. A page that never loads is printed as null
            // rather than failing the test.
            long until = System.currentTimeMillis() + 15000;
            while (web.getLastLoadedUrl() == null && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("room spa.ver: " + main.webBridge.getRoom("spa.ver"));
            System.out.println("MainActivity loaded: " + web.getLastLoadedUrl());
        }
    }
}
