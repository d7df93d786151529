/*
 * Hosts one WebView that shows the mobile web app and links it to native features. onCreate
 * prepares a private SQLite database, a WebBridge exposed to page scripts as "Mein", push
 * messaging, permissions, WebView settings, downloads and the display language. routeLaunchIntent
 * and onNewIntent then load either the start page or the push page, saving push extras as JSON
 * through the bridge first. File chooser callbacks kept in public fields are answered by the
 * activity-result launchers. The static webView is assigned in onCreate, so that must run before
 * routeLaunchIntent or handlePushIntent, and the download receiver made there is registered in
 * onResume and unregistered in onPause.
 */
package com.fensatra.gw.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.webbridge.CustomWebViewClient;
import app.webbridge.DownloadHandler;
import app.webbridge.CacheCleaner;
import app.webbridge.DownloadCompleteReceiver;
import app.webbridge.CustomChromeClient;
import app.webbridge.ResultCallback;
import app.webbridge.WebActivity;
import app.webbridge.WebBridge;
import app.chat.sync.VersionClient;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends WebActivity {

    /**
     * Pending WebView file chooser callbacks; each one is answered with a value or null and then
     * set to null, so the page can open the chooser again.
     */
    public ValueCallback<Uri> uploadMessage = null;
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * When true, the back key always goes to the page script instead of WebView history (see
     * onBackPressed).
     */
    public boolean backKeyBlocked = false;

    public WebBridge webBridge;
    /**
     * Static so the static routeLaunchIntent can reach it; it holds the view of the most recently
     * created activity.
     */
    public static WebView webView;
    public String pendingUrl = "";
    public String pendingData = "";
    public static String defaultUserAgent = null;

    // 전화, 저장공간 권한 요청 목록
    // 조회를위해 android와 media 권한요청을 각각분리
    public String[] legacyPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Used from API 33 (TIRAMISU) on: the legacy list plus the media read permissions and
     * POST_NOTIFICATIONS.
     */
    public String[] mediaPermissions = {
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS
    };

    // sqlite
    public SQLiteDatabase database;

    /**
     * Keys under which flags are stored through WebBridge.setRoom and read back with getRoom.
     */
    public static String encEnableDbKey = "encEnableDB";
    public static String encEnableChatDbKey = "encEnableChatDB";

    // Download
    public static String downloadPath = "/Workspace/";
    /**
     * Created at the end of onCreate, registered in onResume and unregistered in onPause, so it is
     * never null while registered.
     */
    public BroadcastReceiver downloadReceiver = null;
    public Long downloadId = 0L;
    public DownloadManager downloadManager = null;

    public String defaultDataString;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // sqlite create
        try {
            // The "room" table keys on roomName, so each name holds at most one value. On
            // SQLiteException the error is only logged and database may stay null, which onDestroy
            // checks.
            database = openOrCreateDatabase("Mein", Context.MODE_PRIVATE, null);
            database.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (roomName VARCHAR(20) NOT NULL PRIMARY KEY, roomValue TEXT);", "room"));
        } catch (SQLiteException se) {
            Log.e("Mein", se.getMessage());
        }

        webBridge = new WebBridge(MainActivity.this);

        // clear local chat db
        // TODO : 동작을 확인후, 정리하도록 한다
        String room = webBridge.getRoom(encEnableDbKey);
        // A missing value (first run) or anything other than "Y" wipes the table data once;
        // storing "Y" afterwards keeps later launches from wiping again.
        if (room == null || room.equals("Y") != true) {
            webBridge.deleteAllTableData();
            webBridge.setRoom(encEnableDbKey, "Y");
        }


        /******************************************************
         권한 요청
         ******************************************************/
        if (!hasRequiredPermissions()) {
            // Only the missing permissions are requested; the dialog does not block, so setup
            // below continues at once.
            requestRequiredPermissions();
        }

        // Remote WebView debugging follows the debuggable flag of the installed build, so release
        // builds keep it off.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        FirebaseMessaging.getInstance().subscribeToTopic("alls");
        // The token result is delivered to a ResultCallback holding the bridge.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new ResultCallback(webBridge));

        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        defaultUserAgent = webSettings.getUserAgentString();
        // The suffix is appended directly to the stock user agent; the stock string stays in the
        // static defaultUserAgent.
        webSettings.setUserAgentString(defaultUserAgent + "workspacemobile-a");
        // Enable showing HTTP -> HTTPS image in webview
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 화면 비율을 모바일 기기에 맞춤
        webSettings.setLoadWithOverviewMode(true);
        // 화면 비율을 웹뷰에 맞춤
        webSettings.setUseWideViewPort(true);
        // Deprecated
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSupportZoom(true);
        // 글자 사이즈 고정
        int currentFontSize = (int)(getResources().getConfiguration().fontScale * 100);
        // Clamps the system font scale to a text zoom of 100 to 120: scale 1.3 gives 130 and is
        // cut to 120, scale 0.85 gives 85 and is raised to 100.
        currentFontSize = currentFontSize < 100?100:currentFontSize>120?120:currentFontSize;
        webSettings.setTextZoom(currentFontSize);

        // 스크롤바 제거
        webView.setScrollContainer(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // Page scripts reach webBridge's annotated methods as the global object "Mein".
        webView.addJavascriptInterface(webBridge, "Mein");

        webView.setWebViewClient(new CustomWebViewClient(MainActivity.this));
        webView.setWebChromeClient(new CustomChromeClient(MainActivity.this));

        // webView Download Listener
        String downloadDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + downloadPath;
        if(downloadManager == null) {
            // Fetched only once; a manager already set is kept.
            downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        }
        webView.setDownloadListener(new DownloadHandler(this, downloadDirectory));

        // Version Check API 호출
        VersionClient versionClient = VersionClient.getInstance();
        CacheCleaner cacheCleaner = new CacheCleaner(this);
        // The version check receives a CacheCleaner bound to this activity.
        versionClient.checkVersion(cacheCleaner);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // A fresh builder with no detections, so this installs an empty VM policy that replaces
        // any earlier one.
        StrictMode.setVmPolicy(builder.build());
        String language = "ko";

        // Only a stored "en" selects English; null or any other value keeps Korean.
        if(webBridge.getRoom("language") != null && webBridge.getRoom("language").equals("en") == true){
            language = "en";
        }

        Locale locale = new Locale(language);
        Configuration config  = new Configuration();
        config.locale = locale;
        // The new Configuration carries only the locale and is applied to this activity's
        // resources.
        getResources().updateConfiguration(config,null);

        downloadReceiver = new DownloadCompleteReceiver(this);
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the launching intent.
        setIntent(intent);

        //TODO 여기서 분기??
        handlePushIntent(intent);
    }

    /**
     * Extras are turned into JSON and stored under "push.data" before the push route loads; a null
     * bundle loads nothing and leaves the current page. Load errors are logged and swallowed.
     */
    public final void handlePushIntent(Intent intent){
        Bundle pushBundle = intent.getExtras(); // 전달인자(dataString) 추출
        Log.w("XYZ","setRoom data = " + pushBundle);

        if(pushBundle != null){
            //TODO data 에서 필요한것만 추린후, json 으로 변환해야 함
            String data = bundleToJson(pushBundle);
            Log.d("Mein", "#### push data: " + data);
            webBridge.setRoom("push.data", data);
            try{
                webView.loadUrl("https://m.workspace.example/mobile/#/push");
            }catch(Exception e){
                Log.e("push error",""+e.toString());
            }
        }
    }

    /**
     * Each extra is converted with JSONObject.wrap, so {roomID:"42", count:3} becomes
     * {"roomID":"42","count":3}. A value wrap cannot convert comes back null, and put with null
     * drops that key. A key whose put fails is logged and skipped, and a null bundle returns null.
     */
    public final String bundleToJson(Bundle bundle) {
        if (bundle == null)
            return null;

        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                jsonObject.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                Log.e("Mein", e.getMessage());
            }
        }

        return jsonObject.toString();
    }

    /**
     * Deletes files depth first and keeps the directories themselves; a null dir means the context
     * cache directory. Each recursion level catches its own exceptions, so a failing subfolder is
     * logged without stopping its parent.
     */
    public void clearDirectory(Context ctx, File dir){
        try
        {
            //Check cache dir if no dir specified
            if(dir==null)
                dir=ctx.getCacheDir();
            if(dir==null) return;

            File[] clearFileList=dir.listFiles();
            for(int i=0;i<clearFileList.length;i++)
            {
                if(clearFileList[i].isDirectory())
                    clearDirectory(ctx,clearFileList[i]);
                else
                    clearFileList[i].delete();
            }
        }
        catch(Exception e)
        {
            Log.e("Mein",e.toString());
        }
    }

    /**
     * Without extras, or with neither "extra" nor "roomID" among them, the start page loads;
     * otherwise the push path runs on the current intent.
     */
    public static void routeLaunchIntent(final MainActivity activity) {
        // Route Url Setting( PUSH 클릭시 URL )
        Intent intent = activity.getIntent();
        Bundle pushBundle = intent.getExtras();

        Log.d("Mein", "#### onCreate data: " + activity.bundleToJson(pushBundle));
        Log.d("Mein", "#### gusa data: " + activity.bundleToJson(pushBundle));
        if (pushBundle == null
                || (pushBundle.get("extra") == null
                && pushBundle.get("roomID") == null))
        {
            webView.loadUrl("https://m.workspace.example/mobile/");
            Log.d("Mein", "#### Push on NotPush: ");
        }
        else
        {
            activity.handlePushIntent(activity.getIntent());
            Log.d("Mein", "#### Push on PushClick: ");
        }
        // Route Url Setting( PUSH 클릭시 URL )
    }

    // This launcher's result is not used; it only cancels pending file callbacks
    {
        // This launcher's return value is not kept; when it delivers a result it answers both
        // pending callbacks with null and clears them.
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if(filePathCallback != null) {
                            filePathCallback.onReceiveValue(null);
                        }
                        if (uploadMessage != null) {
                            uploadMessage.onReceiveValue(null);
                        }
                        filePathCallback = null;
                        uploadMessage = null;
                    }
                });
    }

    /**
     * Must be created during construction, as registerForActivityResult requires registration
     * before the activity is started.
     */
    public ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // On success the chooser gets a one-element array from
                            // resolveIntentUri; if that yields null the array is {null}.
                            if(result.getResultCode() == RESULT_OK) {
                                if(filePathCallback != null) {
                                    Uri[] results = new Uri[] { resolveIntentUri(MainActivity.this, result.getData()) };
                                    filePathCallback.onReceiveValue(results);
                                    filePathCallback = null;
                                }
                            } else {
                                // Cancel or failure answers both callbacks with null, so the
                                // page's file input is released and can be used again.
                                if(filePathCallback != null) {
                                    filePathCallback.onReceiveValue(null);
                                }
                                if (uploadMessage != null) {
                                    uploadMessage.onReceiveValue(null);
                                }
                                filePathCallback = null;
                                uploadMessage = null;
                            }
                        }
                    });


    /**
     * Uses the intent's data string when present; otherwise falls back to
     * activity.defaultDataString, and returns null when both are absent or empty.
     */
    public static Uri resolveIntentUri(MainActivity activity, Intent intent) {
        Uri result;
        if(intent == null || TextUtils.isEmpty(intent.getDataString())) {
            if(activity.defaultDataString == null) return null;
            else result = Uri.parse(activity.defaultDataString);
        } else {
            result = Uri.parse(intent.getDataString());
        }
        return result;
    }

    public final File createImageFile() throws IOException {
        // The name is "JPEG_" plus the date and time as yyyyMMdd_HHmmss plus "_", formatted in the
        // default locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // createTempFile adds a unique suffix before ".jpg" and creates the empty file at once in
        // the public Pictures directory; an IOException goes to the caller.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tells the page the app went to the background, then unregisters the receiver that
        // onResume registered.
        webBridge.callScript("appStateInfo", "pause-aos");
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tells the page the app is in front again and re-registers the download receiver; from
        // API 26 the exported flag is passed explicitly.
        webBridge.callScript("appStateInfo", "resume-aos");
        IntentFilter downloadCompleteFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(downloadReceiver, downloadCompleteFilter, RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(downloadReceiver, downloadCompleteFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the database before the framework teardown; it may be null if opening failed in
        // onCreate.
        if(database != null) {
            database.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's up button runs the same back handling as the back key; the event
            // still reaches super afterwards.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When back is blocked or the WebView has no history, the page's backeyClick function
        // decides what to do; otherwise the WebView steps back one page.
        if(backKeyBlocked == true || webView.canGoBack() != true){
            webView.loadUrl("javascript:backeyClick()");
        } else {
            webView.goBack();
        }
    }

    /**
     * Checks the list for the running API level and returns false on the first permission not yet
     * granted; true means all are held.
     */
    public boolean hasRequiredPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for(String mediaPermission : mediaPermissions) {
                if (ContextCompat.checkSelfPermission(this, mediaPermission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else {
            for(String permission : legacyPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean requestRequiredPermissions() {
        // Picks the same list as hasRequiredPermissions so both agree on what is required.
        String[] targetRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? mediaPermissions : legacyPermissions;

        List<String> requestList = new ArrayList<>();

        for(String permission : targetRequest) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requestList.add(permission);
            }
        }

        if (requestList.size() > 0) {
            String[] requestArray = new String[requestList.size()];
            // Code 321 identifies this request in the permission result callback. False means a
            // request was started; true means nothing was missing.
            requestPermissions(requestList.toArray(requestArray), 321);
            return false;
        }
        return true;
    }
}
