/*
 * Stand-in for the OpenGL page-curl engine. It draws nothing: it follows a flip gesture (begin,
 * move, end) and times the flip's animation on the system clock, so that the viewer's paging
 * runs through PageFlipView as it does with the real engine.
 */
package app.viewer.support.page.flip.engine;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;

public class FlipEngine {

    public float pageScale = 1f;
    public final Spring edgeSpring = new Spring();
    public final Spring baseSpring = new Spring();
    public int steps;
    public boolean autoFlipping;
    public boolean flipFromLeft;
    public int firstPage;
    public final Page[] pages = new Page[2];
    public FlipState state = FlipState.OUTSIDE_PAGE;
    public final PointF touchStart = new PointF();

    private int surfaceWidth, surfaceHeight;
    private long animationEnd;

    public FlipEngine(Context context) {
    }

    public void setSurfaceSize(int width, int height, int pageNo, int margin) throws FlipException {
        if (width <= 0 || height <= 0) throw new FlipException("surface is " + width + "x" + height);
        surfaceWidth = width;
        surfaceHeight = height;
        firstPage = pageNo;
        rebuildPages();
    }

    public void rebuildPages() {
        pages[0] = new Page(surfaceWidth * pageScale, surfaceHeight);
    }

    public void initGl() throws FlipException {
    }

    public Page getActivePage() {
        return pages[0];
    }

    public boolean beginTouch(float x, float y) {
        touchStart.set(x, y);
        state = FlipState.BEGIN_FLIP;
        return true;
    }

    public boolean moveTouch(float x, float y) {
        if (state == FlipState.OUTSIDE_PAGE || state == FlipState.END_FLIP) return false;
        state = x < touchStart.x ? FlipState.FORWARD_FLIP : FlipState.BACKWARD_FLIP;
        return true;
    }

    public boolean endTouch(float x, float y, int duration) {
        if (state == FlipState.OUTSIDE_PAGE) return false;
        state = FlipState.END_FLIP;
        animationEnd = SystemClock.uptimeMillis() + duration;
        return true;
    }

    public boolean isAnimating() {
        return SystemClock.uptimeMillis() < animationEnd;
    }

    public boolean isFlipping() {
        return state == FlipState.END_FLIP && isAnimating();
    }

    public void abortAnimation() {
        animationEnd = 0;
        state = FlipState.OUTSIDE_PAGE;
    }

    public static final class Spring {
        public float stiffness, damping, mass;

        public void set(float stiffness, float damping, float mass) {
            this.stiffness = stiffness;
            this.damping = damping;
            this.mass = mass;
        }
    }

    public static final class Page {
        final float width, height;

        Page(float width, float height) {
            this.width = width;
            this.height = height;
        }

        public boolean containsPoint(float x, float y) {
            return Math.abs(x) <= width && Math.abs(y) <= height;
        }
    }
}
