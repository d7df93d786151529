/* Stand-in for the OpenGL page-curl engine: its single-page renderer. Nothing is drawn here. */
package app.viewer.support.page.flip.engine;

import android.content.Context;
import android.os.Handler;

public class GlPageRenderer extends PageRenderer {
    public int width, height;

    public GlPageRenderer(Context context, FlipEngine flipEngine, Handler handler) {
        super(flipEngine, handler);
    }

    @Override
    public void resize(int width, int height) throws FlipException {
        this.width = width;
        this.height = height;
    }
}
