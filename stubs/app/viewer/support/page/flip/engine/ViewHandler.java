/* Stand-in for the OpenGL page-curl engine: the handler that asks the view for the next frame. */
package app.viewer.support.page.flip.engine;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ViewHandler extends Handler {
    private final GLSurfaceView view;

    public ViewHandler(GLSurfaceView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == PageRenderer.MSG_DRAW_FRAME) view.requestRender();
    }
}
