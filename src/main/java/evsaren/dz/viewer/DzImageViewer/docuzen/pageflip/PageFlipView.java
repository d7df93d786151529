/*
 * Hosts a page-flip animation on a GLSurfaceView that is also its own renderer: the UI thread
 * feeds finger or automatic touches into the flip engine, and the GL thread draws through the page
 * renderer. The touch methods update the engine, then hold viewLock while they set the renderer's
 * renderFlag and request a frame. onDrawFrame takes the same lock before drawing. The viewport
 * fields hold zoom and pan; setScale and setViewport recompute and clamp them, then queue
 * glViewport onto the GL thread. onSurfaceChanged sizes both the engine and the renderer from the
 * current page and zoom of the renderer's viewer.
 */
package evsaren.dz.viewer.DzImageViewer.docuzen.pageflip;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import app.viewer.support.page.flip.engine.FlipEngine;
import app.viewer.support.page.flip.engine.FlipException;
import app.viewer.support.page.flip.engine.FlipState;
import app.viewer.support.page.flip.engine.ViewHandler;
import app.viewer.support.page.flip.engine.PageRenderer;
import app.viewer.support.page.flip.engine.GlPageRenderer;

import evsaren.dz.viewer.DzImageViewer.DzImageViewer;

import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PageFlipView extends GLSurfaceView
        implements GLSurfaceView.Renderer {

    public FlipEngine flipEngine;
    public PageRenderer pageRenderer;

    public int viewportLeft, viewportBottom, viewportWidth, viewportHeight;
    public int surfaceWidth, surfaceHeight;

    public float scale;
    /**
     * Starting at Integer.MAX_VALUE means the first setViewport call with any ordinary pan differs
     * from the stored values and is not skipped as unchanged.
     */
    public int scrollX = Integer.MAX_VALUE;
    public int scrollY = Integer.MAX_VALUE;

    // Duration of a flip finished by the finger, in milliseconds
    public int flipDuration = 1000;

    // Guards access to the page renderer between the UI and GL threads
    public ReentrantLock viewLock;
    /**
     * Built at field initialisation, before the constructor body runs, so it already exists when
     * it is handed to GlPageRenderer below.
     */
    public Handler eventHandler = new ViewHandler(this);


    public PageFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);

        flipEngine = new FlipEngine(context);
        flipEngine.pageScale = 0.8f;
        flipEngine.edgeSpring.set(5.0f, 60.0f, 0.3f);
        flipEngine.baseSpring.set(5.0f, 80.0f, 0.4f);
        flipEngine.steps = 10;
        flipEngine.autoFlipping = false;
        // If the engine starts on a page other than the first, it is reset to page 0; pages are
        // rebuilt only when the second page slot is already filled.
        if (flipEngine.firstPage != 0) {
            flipEngine.firstPage = 0;
            if (flipEngine.pages[1] != null) {
                flipEngine.rebuildPages();
            }
        }

        setEGLContextClientVersion(3);
        setPreserveEGLContextOnPause(true);

        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);


        viewLock = new ReentrantLock();
        pageRenderer = new GlPageRenderer(context, flipEngine, eventHandler);

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(this);
        // Frames are drawn only on requestRender, so every path that changes the engine or
        // renderer must request a render or the screen stays stale.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // initialize viewport values
        viewportLeft = 0;
        viewportBottom = 0;
        scale = 1.f;
    }

    /**
     * Flips the page from the given point without a finger, using a fixed duration.
     */
    public final void autoFlip(float x, float y) {
        // autoFlipping is raised only for the begin/end pair, so the engine treats this one touch
        // as automatic with a fixed 1500 ms duration instead of flipDuration.
        flipEngine.autoFlipping = true;
        flipEngine.beginTouch(x, y);
        flipEngine.endTouch(x, y, 1500);
        flipEngine.autoFlipping = false;
        try {
            viewLock.lock();
            if (null != pageRenderer) {
                // renderFlag becomes 1 only if the engine is still flipping after endTouch, but a
                // frame is requested either way.
                if (pageRenderer.flipEngine.isFlipping()) {
                    pageRenderer.renderFlag = 1;
                }
                requestRender();
            }
        } finally {
            viewLock.unlock();
        }
    }

    public boolean onFingerDown(float x, float y) {
        // A new touch is refused while a flip is animating or when there is no active page, so a
        // running flip is not disturbed.
        if (flipEngine.isAnimating()) {
            return false;
        }
        if (flipEngine.getActivePage() == null) return false;

        Log.d("PageFlipView", "ACTION_DOWN - onFingerDown " + "isAnimating = " + flipEngine.isAnimating());

        return flipEngine.beginTouch(x, y);
    }

    public boolean onFingerMove(float x, float y) {
        if (flipEngine.isAnimating()) return true;

        // During a forward flip the finger is measured from touchStart, with y inverted, and
        // tested against the first page; leaving it ends the gesture as if the finger were lifted.
        boolean end = (flipEngine.state == FlipState.FORWARD_FLIP) &&
                !flipEngine.pages[0].containsPoint(x - flipEngine.touchStart.x, flipEngine.touchStart.y - y);

        if (end) {
            onFingerUp(x, y);
            return false;
        } else if (flipEngine.state == FlipState.OUTSIDE_PAGE) {
            if(flipEngine.moveTouch(x, y)) {
                requestRender();
                return true;
            }
            return false;
        } else if (flipEngine.moveTouch(x, y)) {
            try {
                viewLock.lock();
                if (null != pageRenderer) {
                    // renderFlag 0 marks a finger-driven frame, in contrast to the 1 set when a
                    // flip continues after release.
                    pageRenderer.renderFlag = 0;
                    requestRender();
                }
            } finally {
                viewLock.unlock();
            }
        } else if (flipEngine.state == FlipState.BEGIN_FLIP) {
            // the flip has only begun: nothing to do yet
        } else {
            // Any other state in which the move was not accepted finishes the gesture at this
            // point.
            onFingerUp(x, y);
            return false;
        }

        return true;
    }

    public boolean onFingerUp(float x, float y) {
        boolean success = false;
        Log.d("PageFlipView", "x = " + x + " y = " + y);
        // While an animation runs the release is ignored and false is returned.
        if (!flipEngine.isAnimating()) {
            success = flipEngine.endTouch(x, y, flipDuration);
            try {
                viewLock.lock();
                boolean requestRender = false;
                if (null != pageRenderer) {
                    if (pageRenderer.flipEngine.isFlipping()) {
                        requestRender = true;
                        pageRenderer.renderFlag = 1;
                    }
                    if (requestRender) {
                        Log.d("PageFlipView", "onFingerUp() - requestRender(); at " + Calendar.getInstance().getTime());
                        requestRender();
                    }
                }
            } finally {
                viewLock.unlock();
            }
        }
        return success;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        try {
            // The viewer is cast to DzImageViewer; only FlipException is caught and logged below.
            DzImageViewer viewer = (DzImageViewer) pageRenderer.viewer;
            flipEngine.setSurfaceSize(width, height, viewer.currentPage, viewer.getZoomValue());

            Log.d("PageFlipView", "width = " + width + ", height = " + height);
            // The viewport is the surface scaled by the current zoom, e.g. a 1080×1920 surface at
            // scale 1.5 gives 1620×2880.
            viewportWidth = Math.round(width * scale);
            viewportHeight = Math.round(height * scale);
            this.surfaceWidth = width;
            this.surfaceHeight = height;
            // Adjust the viewport based on geometry changes,
            // such as screen rotations
            GLES20.glViewport(viewportLeft, viewportBottom, viewportWidth, viewportHeight);

            pageRenderer.resize(width, height);
        } catch (FlipException e) {
            Log.e("PageFlipView", "Failed to run PageFlipFlipRender:onSurfaceChanged");
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            // Runs on the GL thread right after the context is created; a FlipException is only
            // logged.
            flipEngine.initGl();
        } catch (FlipException e) {
            Log.e("PageFlipView", "Failed to run PageFlipFlipRender:onSurfaceCreated");
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            // Holding viewLock keeps the touch methods on the UI thread from changing renderFlag
            // while a frame is drawn.
            viewLock.lock();
            if (null != pageRenderer) {
                pageRenderer.draw();
            }
        } finally {
            viewLock.unlock();
        }
    }

    /**
     * Takes viewLock so the request cannot interleave with the locked sections in the touch
     * methods.
     */
    public void refreshLocked() {
        try {
            viewLock.lock();
            requestRender();
        } finally {
            viewLock.unlock();
        }
    }

    /**
     * Sets the zoom of the content, keeping the viewport centred on the same point.
     * The viewport position is clamped afterwards.
     */
    public void setScale(float scale) {
        this.scale = scale;

        int newViewportWidth = Math.round(scale * surfaceWidth);
        int newViewportHeight = Math.round(this.scale * surfaceHeight);

        // The growth is split evenly on both sides to keep the centre fixed: surface width 1000 at
        // scale 1 to 1.5 gives dw 500 and left -250. surfaceWidth is 0 until onSurfaceChanged has
        // run.
        int dw = newViewportWidth - this.viewportWidth;
        int dh = newViewportHeight - this.viewportHeight;

        this.viewportLeft -= dw / 2;
        this.viewportBottom -= dh / 2;
        this.viewportWidth = newViewportWidth;
        this.viewportHeight = newViewportHeight;

        clampViewport();
        // Changes occurs asynchronously inside GL, so set it up to
        // run there.
        queueEvent(new Runnable(){
            @Override
            public void run() {
                GLES20.glViewport(viewportLeft, viewportBottom, viewportWidth, viewportHeight);
            }
        });
    }

    /**
     * Clamps the viewport position to ensure it doesn't fall outside the permitted region.
     */
    public final void clampViewport() {
        // This bounds left to the range -(surfaceWidth*scale - surfaceWidth) to 0. Below scale 1
        // the offset is negative, so with width 1000 and scale 0.5 left ends at +500.
        viewportLeft = Math.min(0, viewportLeft);
        viewportBottom = Math.min(0, viewportBottom);

        int offsetX = Math.round(surfaceWidth * scale - surfaceWidth);
        int offsetY = Math.round(surfaceHeight * scale - surfaceHeight);
        viewportLeft = Math.max(-offsetX, viewportLeft);
        viewportBottom = Math.max(-offsetY, viewportBottom);
    }

    /**
     * Sets the viewport, in terms of pan and scale. The resulting viewport position is
     * clamped.
     * @param scale the zoom to use.
     * @param scrollX the pan for the content.
     * @param scrollY the tilt for the content.
     * @return whether the scale and/or scroll values actually changed.
     */
    public boolean setViewport(float scale, int scrollX, int scrollY) {
        Log.d("PageFlipView", "mCurrentViewportLeft = " + viewportLeft + ", mCurrentViewportBottom = " + viewportBottom + ", mCurrentViewportWidth = " + viewportWidth + ", mCurrentViewportHeight = " + viewportHeight);

        // Float zoom is compared exactly; any change to zoom or pan recomputes the viewport.
        if (scale == this.scale && scrollX == this.scrollX && scrollY == this.scrollY) {
            return false;
        }

        this.scale = scale;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        int newViewportWidth = Math.round(scale * surfaceWidth);
        int newViewportHeight = Math.round(this.scale * surfaceHeight);

        viewportWidth = newViewportWidth;
        viewportHeight = newViewportHeight;

        // scrollY counts down from the top: with surface height 2000 at scale 2 the gap is 2000,
        // so scrollY 0 gives bottom -2000 and scrollY 2000 gives bottom 0.
        viewportLeft = -scrollX;
        int gap = newViewportHeight - surfaceHeight;
        viewportBottom = -(gap - scrollY);

        clampViewport();
        Log.d("PageFlipView", "mCurrentViewportLeft = " + viewportLeft + ", mCurrentViewportBottom = " + viewportBottom + ", mCurrentViewportWidth = " + viewportWidth + ", mCurrentViewportHeight = " + viewportHeight);

        // Changes occurs asynchronously inside GL, so set it up to
        // run there.
        queueEvent(new Runnable(){
            @Override
            public void run() {
                GLES20.glViewport(viewportLeft, viewportBottom, viewportWidth, viewportHeight);
            }
        });

        return true;
    }
}
