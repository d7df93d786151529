package app.webbridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fensatra.gw.mobile.MainActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's bridge, added to the WebView as "Mein". Room values are kept in the "room" table of
 * the activity's database.
 */
public class WebBridge {

    public final MainActivity activity;
    public String pushToken = null;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getRoom(String key) {
        try (Cursor c = activity.database.rawQuery("SELECT roomValue FROM room WHERE roomName = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @JavascriptInterface
    public void setRoom(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("roomName", key);
        row.put("roomValue", value);
        activity.database.insertWithOnConflict("room", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Empties every table of the app's database. */
    @JavascriptInterface
    public void deleteAllTableData() {
        List<String> tables = new ArrayList<>();
        try (Cursor c = activity.database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        for (String table : tables) {
            activity.database.delete(table, null, null);
        }
    }

    @JavascriptInterface
    public String getPushToken() {
        return pushToken;
    }

    /** Keeps the user's push settings (JSON) where the push services read them. */
    @JavascriptInterface
    public void setPushSetting(String json) {
        activity.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("push", json).apply();
    }

    /** Calls a function of the loaded page with one string argument. */
    public void callScript(String function, String arg) {
        final String script = function + "(" + JSONObject.quote(arg) + ")";
        Log.d("Mein", "callScript " + script);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.webView.evaluateJavascript(script, null);
            }
        });
    }
}
