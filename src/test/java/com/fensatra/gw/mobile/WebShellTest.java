/*
 * Robolectric tests of the app's web shell: the N23 launcher, MainActivity's WebView setup and
 * start-up version check, the "Mein" bridge, link handling, the file chooser, downloads and the
 * back key. Before each test, a temporary file holding "2.0.1" is served by a local VersionServer.
 * VersionClient is pointed at it and its shared instance cleared, so each test runs its own check
 * against that published version. MainActivity keeps its WebView in a static field, which the
 * helpers read to see what was loaded. The page load follows the asynchronous version check, so
 * tests wait by polling while idling the main looper.
 */
package com.fensatra.gw.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.apps.N23;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.chat.sync.VersionClient;
import app.webbridge.CustomWebViewClient;
import app.webbridge.WebBridge;
import local.server.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    /**
     * The address MainActivity is expected to load after the version check. The push page is this
     * address with "#/push" appended.
     */
    static final String HOME = "https://m.workspace.example/mobile/";

    Path published;
    VersionServer server;

    @Before
    public void publishVersion() throws Exception {
        published = Files.createTempFile("spaver", ".txt");
        Files.write(published, "2.0.1\n".getBytes());
        server = new VersionServer(published);
        VersionClient.baseUrl = server.url();
        // With the singleton cleared, getInstance() builds a client for the new baseUrl, with its
        // retry count at zero.
        VersionClient.instance = null;
    }

    @After
    public void stopServer() {
        // Runs after every test, including the one that has already closed the server partway
        // through.
        server.close();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 s and throws AssertionError when time runs out. Each round idles the
        // main looper so that work posted there, such as the page load, actually runs.
        long until = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String loaded() {
        // The last URL passed to loadUrl on the static WebView, or null before any load.
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    MainActivity startMain(Intent intent) throws Exception {
        // setup() runs create through resume. The wait then covers the asynchronous version check
        // that comes before the first load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> loaded() != null);
        return main;
    }

    /** The host's part: the task list N23 reads names N23 on top. */
    static void n23OnTop() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), N23.class);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow reports only this one task, so N23 is the top activity.
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @Test
    public void launcherPassesTheIntegrityCheckAndOpensTheMainScreen() {
        n23OnTop();

        N23 n23 = Robolectric.buildActivity(N23.class).setup().get();
        // During setup, N23 is expected to start MainActivity and finish itself.
        Intent next = shadowOf(n23).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(n23.isFinishing());
    }

    @Test
    public void eachErrorCodeShowsItsMessage() throws Exception {
        n23OnTop();
        Robolectric.buildActivity(N23.class).setup();
        // the vendor's setting that shows the message before the exit
        Field show = N23.class.getDeclaredField("SHOW_ALERT");
        show.setAccessible(true);
        show.set(null, "show");
        String[] expected = {
                "The app cannot run because the device is rooted or in an unsafe environment.",
                "The app cannot be launched because it has been forged or corrupted.",
                "A dangerous hacking tool is detected and the app is closed.",
                "This is the time when the app is not allowed to run.",
                "Unknown error occurred"};
        // Codes 0 to 4 map, in order, to the five messages above. Each call is expected to leave
        // its dialog showing.
        for (int code = 0; code < 5; code++) {
            N23.showErrorCode(code);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(expected[code], shadowOf(dialog).getMessage().toString());
            assertTrue(dialog.isShowing());
        }
        show.set(null, "");
    }

    /** Keeps what the app asked of WebView's remote debugging. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Stays null until the app calls setWebContentsDebuggingEnabled, so the FALSE check below
         * also proves the call was made.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void mainScreenSetsUpTheWebViewAndLoadsTheSiteAfterTheVersionCheck() throws Exception {
        MainActivity main = startMain(new Intent());
        assertEquals("a build that is not debuggable keeps the page closed to remote debugging", Boolean.FALSE, DebuggingWebView.debugging);
        ShadowWebView web = shadowOf(MainActivity.webView);
        assertEquals(HOME, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("Mein") instanceof WebBridge);
        // The app's tag is expected at the end of the user agent.
        assertTrue(MainActivity.webView.getSettings().getUserAgentString().endsWith("workspacemobile-a"));
        assertTrue(MainActivity.webView.getSettings().getJavaScriptEnabled());
        // The room key named by MainActivity.encEnableDbKey is expected to hold "Y" after
        // start-up.
        assertEquals("Y", main.webBridge.getRoom(MainActivity.encEnableDbKey));
        assertNotNull(main.webBridge.pushToken);
        // With no language stored in room, the locale is expected to be "ko".
        assertEquals("ko", main.getResources().getConfiguration().locale.getLanguage());
        // The published "2.0.1\n" is expected to be stored under "spa.ver" as "2.0.1*".
        assertEquals("2.0.1*", main.webBridge.getRoom("spa.ver"));
        assertEquals(main.getString(R.string.content_update), ShadowToast.getTextOfLatestToast());
        // At least one runtime permission is requested at start.
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions.length > 0);
    }

    @Test
    public void firstRunWipesTheLocalTablesOnceAndTheLanguageComesFromTheRoom() throws Exception {
        // Built before the activity starts, under the database name the activity is expected to
        // open, with one chat row and a stored language.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Mein", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE room (roomName VARCHAR(20) NOT NULL PRIMARY KEY, roomValue TEXT)");
        db.execSQL("CREATE TABLE chat (msg TEXT)");
        db.execSQL("INSERT INTO chat VALUES ('old')");
        db.execSQL("INSERT INTO room VALUES ('language', 'en')");
        db.close();

        MainActivity main = startMain(new Intent());
        // The first start empties every table, including room, so the stored language is gone.
        assertEquals(0, count(main, "chat"));
        assertNull("the wipe empties the room table too", main.webBridge.getRoom("language"));

        // Data written after the wipe, followed by a second start.
        main.webBridge.setRoom("language", "en");
        main.database.execSQL("INSERT INTO chat VALUES ('kept')");
        MainActivity again = startMain(new Intent());
        // The wipe does not repeat: the 'kept' row survives, and the language now in room sets the
        // locale to "en".
        assertEquals(1, count(again, "chat"));
        assertEquals("en", again.getResources().getConfiguration().locale.getLanguage());
    }

    static long count(MainActivity main, String table) {
        // Row count of the table in the activity's own database handle.
        return android.database.DatabaseUtils.queryNumEntries(main.database, table);
    }

    @Test
    public void theSameVersionKeepsTheCacheAndFailuresRetryThenRestart() throws Exception {
        MainActivity main = startMain(new Intent());
        // Clears the start-up toast so the check below sees only toasts from this re-run.
        ShadowToast.reset();
        // Loading about:blank first makes the wait for HOME meaningful. Without it, loaded() would
        // already equal HOME.
        MainActivity.webView.loadUrl("about:blank");
        VersionClient.getInstance().checkVersion(new app.webbridge.CacheCleaner(main));
        waitFor(() -> HOME.equals(loaded()));
        // The published version matches the one stored at start-up, so no toast appears.
        assertNull("same version: no update toast", ShadowToast.getLatestToast());

        // no version published: each 404 counts as a failure, the third clears the cache and restarts
        Files.delete(published);
        // Created to show that the failure path clears the cache directory.
        File cached = new File(main.getCacheDir(), "page.js");
        assertTrue(cached.createNewFile());
        VersionClient client = VersionClient.getInstance();
        MainActivity.webView.loadUrl("about:blank");
        client.checkVersion(new app.webbridge.CacheCleaner(main));
        waitFor(() -> HOME.equals(loaded()));
        // After three failures the client clears the cache and loads HOME anyway.
        assertEquals(3, client.retryCount);
        assertFalse(cached.exists());

        // the server is gone: the same
        server.close();
        // The same singleton keeps its count, so it is zeroed before the next round.
        client.retryCount = 0;
        MainActivity.webView.loadUrl("about:blank");
        client.checkVersion(new app.webbridge.CacheCleaner(main));
        waitFor(() -> HOME.equals(loaded()));
        // A refused connection counts as a failure just like a 404.
        assertEquals(3, client.retryCount);
    }

    @Test
    public void bridgeReachesThePageAndKeepsPushSettingsAndToken() throws Exception {
        MainActivity main = startMain(new Intent());
        // callScript posts to the UI thread, so the looper must be idled before the evaluated
        // script can be read.
        main.webBridge.callScript("appStateInfo", "pause-aos");
        shadowOf(Looper.getMainLooper()).idle();
        // JSONObject.quote wraps the argument in double quotes, giving this call.
        assertEquals("appStateInfo(\"pause-aos\")", shadowOf(MainActivity.webView).getLastEvaluatedJavascript());

        main.webBridge.setPushSetting("{\"noti_yn\":\"N\"}");
        assertEquals("{\"noti_yn\":\"N\"}", main.getSharedPreferences("push", Context.MODE_PRIVATE).getString("push", ""));
        // The getter returns the pushToken field as it stands.
        assertEquals(main.webBridge.pushToken, main.webBridge.getPushToken());
    }

    @Test
    public void pushTapStoresItsDataAndOpensThePushPage() throws Exception {
        MainActivity main = startMain(new Intent());
        Intent tap = new Intent().putExtra("extra", "MAIL").putExtra("messageSubject", "Hi");
        // A tapped push arriving while the activity runs is expected to open the push page.
        main.onNewIntent(tap);
        assertEquals(HOME + "#/push", loaded());
        // The intent's extras are stored as JSON under "push.data".
        JSONObject data = new JSONObject(main.webBridge.getRoom("push.data"));
        assertEquals("MAIL", data.getString("extra"));

        // A start intent carrying roomID also leads to the push page, but only after the version
        // check, hence the wait.
        MainActivity fromPush = startMain(new Intent().putExtra("roomID", "r7"));
        waitFor(() -> (HOME + "#/push").equals(loaded()));
        assertEquals("r7", new JSONObject(fromPush.webBridge.getRoom("push.data")).getString("roomID"));
    }

    @Test
    public void linksOpenTheirAppsAndOtherUrlsStayInTheWebView() throws Exception {
        MainActivity main = startMain(new Intent());
        CustomWebViewClient client = new CustomWebViewClient(main);
        // true means the client handled the URL itself, here by starting a dial intent.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "tel:0101234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "sms:0101234"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "intent:com.example.absent#Intent;com.example.absent;end;"));
        assertEquals("market://details?id=com.example.absent", shadowOf(main).getNextStartedActivity().getDataString());
        // With package= given, that package names the market link.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("market://details?id=com.example.scanner", shadowOf(main).getNextStartedActivity().getDataString());
        // Without a #Intent fragment the URL is not taken over, and the WebView loads it.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.webView, "intent:no-fragment"));
        // Site links stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.webView, HOME + "mail"));
    }

    @Test
    public void fileChooserReturnsTheChosenFileAndNullOnCancel() throws Exception {
        MainActivity main = startMain(new Intent());
        // Array holders let the lambda record what it got and whether it ran.
        final Uri[][] got = new Uri[1][];
        final boolean[] called = new boolean[1];
        ValueCallback<Uri[]> callback = value -> { got[0] = value; called[0] = true; };

        new app.webbridge.CustomChromeClient(main).onShowFileChooser(MainActivity.webView, callback, null);
        // The chooser is expected to be started for a result.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        // An OK result with data hands the callback an array holding that URI.
        assertEquals(Uri.parse("content://docs/1"), got[0][0]);

        // Reset so the cancel check below proves a new call.
        called[0] = false;
        new app.webbridge.CustomChromeClient(main).onShowFileChooser(MainActivity.webView, callback, null);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(called[0]);
        // On cancel the callback is still called, with null.
        assertNull(got[0]);
    }

    @Test
    public void downloadIsQueuedAndOpensWhenComplete() throws Exception {
        MainActivity main = startMain(new Intent());
        new app.webbridge.DownloadHandler(main, main.getCacheDir().getPath()).onDownloadStart(
                HOME + "file/7", "agent", "attachment; filename=\"../report.pdf\"", "application/pdf", 10);
        assertEquals(main.getString(R.string.file_download), ShadowToast.getTextOfLatestToast());
        android.app.DownloadManager.Request request = shadowOf(main.downloadManager).getRequest(main.downloadId);
        // The caller's user agent is sent as the request's User-Agent header.
        assertTrue(shadowOf(request).getRequestHeaders().contains(android.util.Pair.create("User-Agent", "agent")));
        String destination = shadowOf(request).getDestination().getPath();
        // The saved path keeps only "report.pdf", inside a SharedFiles folder under a Download
        // directory.
        assertTrue(destination, destination.contains("Download") && destination.endsWith("/SharedFiles/report.pdf"));

        shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        // Simulates the completion broadcast for the queued id.
        main.downloadReceiver.onReceive(main, new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, main.downloadId));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The finished file is opened with the download's MIME type.
        assertEquals("application/pdf", view.getType());

        // the completion comes from the download provider, another app
        boolean exported = false;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // The flags recorded when the receiver was registered.
            if (w.broadcastReceiver == main.downloadReceiver) exported = (w.flags & Context.RECEIVER_EXPORTED) != 0;
        }
        assertTrue(exported);

        // no Content-Disposition: the name comes from the address
        for (String disposition : new String[]{null, ""}) {
            // Each call queues a new request and updates downloadId, so the request read back is
            // the latest one.
            new app.webbridge.DownloadHandler(main, main.getCacheDir().getPath()).onDownloadStart(HOME + "file/7", "agent", disposition, "application/pdf", 10);
            destination = shadowOf(shadowOf(main.downloadManager).getRequest(main.downloadId)).getDestination().getPath();
            // The name comes from the address's last segment "7", with a ".pdf" extension for
            // application/pdf.
            assertTrue(destination, destination.endsWith("/SharedFiles/7.pdf"));
        }

        // a download the user removed: nothing to open
        shadowOf(main).clearNextStartedActivities();
        // Removing the download means the completion broadcast finds no file to open.
        main.downloadManager.remove(main.downloadId);
        main.downloadReceiver.onReceive(main, new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, main.downloadId));
        // Nothing is started for a removed download.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backKeyGoesBackOrAsksThePage() throws Exception {
        MainActivity main = startMain(new Intent());
        MainActivity.webView.loadUrl(HOME + "mail");
        // The WebView reports that it has history to go back to.
        shadowOf(MainActivity.webView).setCanGoBack(true);
        main.onBackPressed();
        // Back goes back in the WebView exactly once.
        assertEquals(1, shadowOf(MainActivity.webView).getGoBackInvocations());
        // Even though canGoBack is still true, a blocked back key asks the page instead.
        main.backKeyBlocked = true;
        main.onBackPressed();
        // The page's backeyClick() is run through a javascript: URL.
        assertEquals("javascript:backeyClick()", loaded());
    }
}
