/*
 * WebView download listener that turns a download request into a DownloadManager job. It derives
 * the file name from Content-Disposition and forwards the page's cookie and user agent, so the
 * server sees the same session. The file is saved under Downloads/SharedFiles. The returned id
 * goes into activity.downloadId, where DownloadCompleteReceiver matches it to open the finished
 * file.
 */
package app.webbridge;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.fensatra.gw.mobile.MainActivity;
import com.fensatra.gw.mobile.R;

import java.io.File;

public class DownloadHandler implements DownloadListener {
    public final MainActivity activity;
    public final String downloadDir;
    public DownloadHandler(MainActivity activity, String downloadDir) {
        this.activity = activity;
        this.downloadDir = downloadDir;
    }

    // 다운로드를 지원하는 리스너
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Uri uriUrl = Uri.parse(url);

        // The inline/attachment prefixes and the quotes are stripped, then only the text after the
        // last slash or backslash is kept, so attachment; filename="a/b.pdf" gives b.pdf.
        String fileName = (contentDisposition == null ? "" : contentDisposition).replace("inline; filename=", "");
        fileName = fileName.replace("attachment; filename=", "");
        fileName = fileName.replaceAll("\"", "");
        fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        // An empty name, "." or ".." falls back to a name guessed from the URL and MIME type.
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            fileName = URLUtil.guessFileName(url, null, mimetype);
        }

        DownloadManager.Request directRequest = new DownloadManager.Request(uriUrl);
        // getCookie
        String cookie = CookieManager.getInstance().getCookie(url);
        directRequest.setMimeType(mimetype);
        directRequest.addRequestHeader("cookie",cookie);
        directRequest.addRequestHeader("User-Agent",userAgent);
        directRequest.allowScanningByMediaScanner();
        directRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);  //알림바에 출력

        String subPath = "/SharedFiles/";
        File myDirectory = new File(downloadDir );
        if(!myDirectory.exists()) {
            myDirectory.mkdirs();
        }
        // The target is Downloads/SharedFiles/<name> in shared external storage.
        directRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, subPath + fileName);
        directRequest.setMimeType(mimetype);
        // --> Download Manager invoke
        activity.downloadId = activity.downloadManager.enqueue(directRequest);
        Log.i("Mein", "mDownloadQueueId="+activity.downloadId);
        String sz = activity.getString(R.string.file_download);
        Toast.makeText(activity.getApplicationContext(), sz, Toast.LENGTH_SHORT).show();
    }
}
