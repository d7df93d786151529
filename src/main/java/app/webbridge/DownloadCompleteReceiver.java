/*
 * Completion receiver paired with DownloadHandler. It acts only on the id in activity.downloadId,
 * so it follows only the most recently enqueued download. It queries DownloadManager for that row
 * and reads the status and local URI. On success it opens the file with ACTION_VIEW, using a MIME
 * type guessed from the file extension.
 */
package app.webbridge;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.fensatra.gw.mobile.MainActivity;

import org.json.JSONObject;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public DownloadCompleteReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The id is -1 when the broadcast carries no id extra.
        long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Any other download is ignored, because activity.downloadId holds just one id.
        if (activity.downloadId == reference) {

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(reference);
            Cursor c = activity.downloadManager.query(query);
            // a download the user cancelled or removed has no row left
            if (!c.moveToFirst()) {
                c.close();
                return;
            }

            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int columnReason = c
                    .getColumnIndex(DownloadManager.COLUMN_REASON);

            int status = c.getInt(columnIndex);
            int reason = c.getInt(columnReason);
            String fileUri = c.getString( c.getColumnIndex( DownloadManager.COLUMN_LOCAL_URI ) );
            // The needed values are already copied out, so the cursor can be closed before the
            // intent is built.
            c.close();
            /*
             * 파일을 실행시킨다.
             */
            Log.i("Mein", "mDownloadQueueId="+activity.downloadId+", fileUri="+fileUri);
            try {
                JSONObject jsonObj = new JSONObject();
                // Only STATUS_SUCCESSFUL leads to an action; every other status falls through and
                // does nothing.
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // The extension comes from the local URI text, so
                        // ".../SharedFiles/report.pdf" gives "pdf", which maps to
                        // "application/pdf". An unknown extension gives a null type.
                        String extension = MimeTypeMap.getFileExtensionFromUrl( Uri.parse(fileUri).toString());
// MimeTypeMap : MimeTypeMap is two-way map that maps MIME-type Strings to file extensions and vice versa.
// getSingleton() : Get the singleton instance of MimeTypeMap
// getMimeTypeFromExtension(String extension) : Get the MIME type for the given extension.
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                        Intent intent1 = new Intent();
                        intent1.setAction(Intent.ACTION_VIEW);
                        intent1.setDataAndType(Uri.parse(fileUri), type);
                        activity.startActivity(intent1);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
