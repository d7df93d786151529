/*
 * Reacts to version checks for the web content. When the reported version differs from the value
 * stored under "spa.ver" through the web bridge, it clears the web view cache and the app
 * directory, stores the new value and shows an update toast. It then routes the launch intent in
 * every case. clearCacheAndRestart does the same clearing and relaunch without any check.
 */
package app.webbridge;

import android.util.Log;
import android.widget.Toast;

import app.chat.sync.VersionClient;

import com.fensatra.gw.mobile.MainActivity;
import com.fensatra.gw.mobile.R;

public class CacheCleaner implements VersionClient.VersionListener {

    public final MainActivity activity;

    @Override
    public void clearCacheAndRestart() {
        MainActivity.webView.clearCache(true);
        activity.clearDirectory(activity.getApplicationContext(), null);
        MainActivity.routeLaunchIntent(activity);
    }

    @Override
    public void checkVersion(String v) {
        // A "*" is appended before comparing and storing, so version "3" is kept as "3*". A stored
        // value that differs, including null, triggers the clearing.
        String localVersion = v + "*";
        String roomVersion = activity.webBridge.getRoom("spa.ver");

        if (!localVersion.equals( roomVersion )){
            MainActivity.webView.clearCache(true);
            activity.webBridge.setRoom("spa.ver", localVersion);
            activity.clearDirectory(activity.getApplicationContext(), null);
            Log.d("Mein", "### clearCache process ok");
            String str1 = activity.getString(R.string.content_update);
            Toast.makeText(activity.getApplicationContext(), str1, Toast.LENGTH_LONG).show();
        }
        // This runs whether or not anything was cleared, so launch always continues after a check.
        MainActivity.routeLaunchIntent(activity);
    }

    public CacheCleaner(MainActivity activity) {
        this.activity = activity;
    }

}
