/*
 * Shows a full-screen white splash with an image from the assets while the native NEJni code runs.
 * The splash then either opens the app's main activity or shows a warning and shuts the whole app
 * down. onCreate stores the activity in a static field, and the public static methods
 * showErrorCode, showError and launchMainActivity act through that field; if they run before any
 * onCreate, the resulting exception is caught and printed. The static flags resumed and
 * exitRequested, and the static activityCount, carry lifecycle state across instances and decide
 * when NEJni.call__process05 runs from onStop or onDestroy.
 */
package com.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.jni.NEJni;

import java.io.InputStream;

public class N23 extends Activity {
    private static final String SHOW = "show";
    private static final String BACKGROUND_IMAGE = "f4f83a950ec7481c8302bc1a366edc48/b8fff7a429654987b85bb69a6d003efa.png";
    private static final String MAIN_ACTIVITY = "com.fensatra.gw.mobile.MainActivity";
    private static final String TITLE = "@TITLE";
    private static final String ALERT_TITLE = "Warning";
    private static final String ALERT_EXIT_BUTTON_TITLE ="Exit";
    /**
     * showAlert compares this value with SHOW. On a match it shows a blocking dialog; on anything
     * else it exits at once without telling the user anything.
     */
    private static String SHOW_ALERT = "";

    private static final String ERROR_MESSAGE_UNSAFE_ENVIRONMENT = "The app cannot run because the device is rooted or in an unsafe environment.";
    private static final String ERROR_MESSAGE_COMPROMISED = "The app cannot be launched because it has been forged or corrupted.";
    private static final String ERROR_MESSAGE_FRIDA_DETECTED = "A dangerous hacking tool is detected and the app is closed.";
    private static final String ERROR_MESSAGE_NOT_PERMITTED_TIME  = "This is the time when the app is not allowed to run.";
    private static final String ERROR_MESSAGE_UNKNOWN = "Unknown error occurred";

    private static boolean canRun = true;
    /**
     * Set in onResume and cleared on every exit path. onCreate uses it to spot a second launch
     * while an earlier instance has already been resumed.
     */
    private static boolean resumed = false;
    /**
     * Set by exitApp and restartApp so that onDestroy knows the shutdown was deliberate.
     */
    private static boolean exitRequested = false;

    private AlertDialog dialog = null;

    /**
     * Counts live instances: onCreate adds one, and both onDestroy and exitApp subtract one.
     * onStop runs the native call only while the count is below 2.
     */
    private static int activityCount = 0;

    /**
     * Holds the most recently created instance; every static entry point below goes through it.
     */
    private static N23 instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String topActivityName = getTopActivity();

        // finish() does not return, so the rest of onCreate still runs for this instance even when
        // it is being closed.
        if (resumed && !topActivityName.equals("com.apps.N23")) {
            finish();
        }

        instance = N23.this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle(TITLE);
        setupLayout();

        // Runs after setContentView so the splash is already on screen while the native call
        // works.
        NEJni.call_process(this);

        activityCount++;
    }

    /**
     * Asks for only the most recent task and returns the short class name of its top activity.
     * get(0) throws if the list comes back empty.
     */
    private String getTopActivity() {
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
        ComponentName componentInfo = runningTaskInfo.topActivity;
        return componentInfo.getShortClassName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs the native call only when a single instance is alive, it has been resumed, and the
        // warning dialog is still up, meaning the user left while the warning was shown. Clearing
        // resumed first keeps the call from being repeated.
        if (activityCount < 2 && resumed && dialog != null && dialog.isShowing()) {
            resumed = false;
            NEJni.call__process05();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses the dialog here so it does not outlive its activity window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        if (exitRequested && resumed) {
            NEJni.call__process05();
        }

        activityCount--;
    }

    /**
     * The image fills the screen and FIT_CENTER keeps its aspect ratio. If the asset cannot be
     * loaded the drawable is null, and only the white background shows.
     */
    private void setupLayout() {
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);

        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setImageDrawable(loadAssetDrawable(BACKGROUND_IMAGE));

        rootLayout.addView(iv);
        setContentView(rootLayout);
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    /**
     * Try-with-resources closes the stream. Any failure, such as a missing asset or undecodable
     * data, gives null instead of an exception.
     */
    private Drawable loadAssetDrawable(String assetName) {
        AssetManager assets = getAssets();
        try (InputStream inputStream = assets.open(assetName)) {

            return Drawable.createFromStream(inputStream, null);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch, so its only way out is the
     * Exit button, which calls exitApp.
     */
    public void showAlert(final String message) {
        if (SHOW_ALERT.equals(SHOW)) {
            canRun = false;

            dialog = new AlertDialog.Builder(this)
                    .setTitle(ALERT_TITLE)
                    .setMessage(message)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(ALERT_EXIT_BUTTON_TITLE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            resumed = false;
                            exitApp();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            resumed = false;
                            exitApp();
                        }
                    })
                    .create();

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            exitApp();
        }
    }

    /**
     * The branch picks the strongest finish call the API level offers. Below Jelly Bean,
     * killProcess ends the process before the lines after it run. On newer levels, moveTaskToBack
     * and System.exit(0) then end the process anyway.
     */
    @SuppressLint("NewApi")
    private void exitApp() {
        exitRequested = true;

        activityCount--;
        resumed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finishAffinity();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
            Process.killProcess(Process.myPid());
        }

        moveTaskToBack(true);
        System.exit(0);
    }

    /**
     * Maps the codes 0 to 3 to fixed messages, and any other code to the unknown message. For
     * example, code 5 shows "Unknown error occurred".
     */
    public static void showErrorCode(int errorCode) {
        try {
            String errorMessage = "";

            if (errorCode == 0) {
                errorMessage = ERROR_MESSAGE_UNSAFE_ENVIRONMENT;
            } else if (errorCode == 1) {
                errorMessage = ERROR_MESSAGE_COMPROMISED;
            } else if (errorCode == 2) {
                errorMessage = ERROR_MESSAGE_FRIDA_DETECTED;
            } else if (errorCode == 3) {
                errorMessage = ERROR_MESSAGE_NOT_PERMITTED_TIME;
            } else {
                errorMessage = ERROR_MESSAGE_UNKNOWN;
            }

            instance.showAlert(errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showError(String errorMessage) {
        try {
            instance.showAlert(errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the main activity by name through the application's class loader, so this class has no
     * compile-time reference to it. It then finishes the splash. If loading fails, the error is
     * printed and the splash stays open.
     */
    public static void launchMainActivity() {
        try {
            Context context = instance.getApplicationContext();
            ClassLoader classLoader = context.getClassLoader();
            Class cls = classLoader.loadClass(MAIN_ACTIVITY);
            Intent newIntent = new Intent(instance, cls);
            instance.startActivity(newIntent);
            instance.finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The CLEAR_TASK and NEW_TASK flags wipe the current task and start a fresh splash in a new
     * task. NEW_TASK also lets a non-activity context start it. Setting exitRequested first makes
     * the old instance's onDestroy run the native call if it had been resumed.
     */
    public static void restartApp(Context context) {
        try {
            exitRequested = true;

            Intent mStartActivity = new Intent(context, N23.class);
            mStartActivity.setAction(Intent.ACTION_MAIN);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(mStartActivity);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }
}
