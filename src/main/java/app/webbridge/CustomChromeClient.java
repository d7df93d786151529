/*
 * Chrome client for the main web view that handles pop-up window requests and file-input choosers.
 * onCreateWindow gives the page a fresh WebView, and every navigation in it is sent to an external
 * ACTION_VIEW activity instead of loading there. onShowFileChooser keeps the page's callback in
 * activity.filePathCallback. It may prepare a camera capture into a FileProvider file, then
 * launches a chooser through activity.fileChooserLauncher, so whoever handles that result can
 * answer the stored callback.
 */
package app.webbridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.fensatra.gw.mobile.MainActivity;

import java.io.File;
import java.io.IOException;

public class CustomChromeClient extends WebChromeClient
{
    public final MainActivity activity;

    public CustomChromeClient( MainActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        WebView newWebView = new WebView(activity);
        // The new view must be set on the transport in resultMsg.obj before sendToTarget delivers
        // it back to the WebView that asked for the window.
        WebView.WebViewTransport transport = (WebView.WebViewTransport)(resultMsg.obj);
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);

                // Returning true keeps the pop-up from loading the URL itself.
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        System.out.println("WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT + "\t onSFC(WV,VCUB,FCP), n=3");

        // Callback 초기화 (중요!)
        if (activity.filePathCallback != null) {
            // A chooser that is still pending gets null, which ends that page request before its
            // callback is replaced.
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;

        // 부가적으로 카메라 인텐트를 생성하여 카메라로 이미지, 동영상 등을 추가할 수 있다.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = activity.createImageFile();
                // The extra receives defaultDataString as it was before this call, because the new
                // URI replaces that field only below.
                takePictureIntent.putExtra("PhotoPath", activity.defaultDataString);
            } catch (IOException ex) {
                // Error occurred while creating the File
            }

            if (photoFile != null) {
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws.
                Uri photoURI = FileProvider.getUriForFile(activity, "com.fensatra.gw.mobile.fileprovider", photoFile);
                activity.defaultDataString = photoURI.toString();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                // Without a file there is no camera option, and only the content picker is
                // offered.
                takePictureIntent = null;
            }
        }

        Intent conIntent = new Intent(Intent.ACTION_GET_CONTENT);
        conIntent.addCategory(Intent.CATEGORY_OPENABLE);
        conIntent.setType("*/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        }
        else{
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, conIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        // When present, the camera intent appears as an extra choice beside the ACTION_GET_CONTENT
        // picker for any MIME type.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        activity.fileChooserLauncher.launch(chooserIntent, null);
        // Returning true tells WebView that the app will answer filePathCallback.
        return true;
    }

}
