package app.webbridge;

import android.util.Log;

import play.tasks.OnTaskCompleteListener;
import play.tasks.Task;

public class ResultCallback implements OnTaskCompleteListener<String> {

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
