/* Stand-in for the OpenGL page-curl engine: the renderer that PageFlipView draws through. */
package app.viewer.support.page.flip.engine;

import android.os.Handler;

import app.zentatia.support.ViewerMarker;

public abstract class PageRenderer {
    public static final int MSG_DRAW_FRAME = 1;

    public final FlipEngine flipEngine;
    public final Handler handler;
    /** 1 while a released flip still animates, 0 otherwise. */
    public int renderFlag;
    public ViewerMarker viewer;

    protected PageRenderer(FlipEngine flipEngine, Handler handler) {
        this.flipEngine = flipEngine;
        this.handler = handler;
    }

    public boolean isAnimating() {
        return flipEngine.isAnimating();
    }

    /** Asks for the next frame while the flip animates. */
    public void draw() {
        if (renderFlag == 1 && flipEngine.isAnimating()) {
            handler.sendEmptyMessage(MSG_DRAW_FRAME);
        } else {
            renderFlag = 0;
        }
    }

    public abstract void resize(int width, int height) throws FlipException;
}
