/*
 * Completion listener for a Play services task that yields a string. On success it stores the
 * result in the owning WebBridge's pushToken; a failed task leaves the previous token in place.
 */
package app.webbridge;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class ResultCallback implements OnCompleteListener<String> {

    public final WebBridge owner;

    public ResultCallback(WebBridge owner) {
        this.owner =owner;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (! task.isSuccessful()) return;
        owner.pushToken = task.getResult();
        String msg = "";
        Log.w( msg, "" );
    }
}
