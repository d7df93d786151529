package evsaren.dz.viewer.DzImageViewer.docuzen;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import app.zentatia.support.TouchGestureListener;
import app.zentatia.support.TouchMessageHandler;

import evsaren.dz.viewer.DzImageViewer.DzImageViewer;

/**
 * The page view: fits the page to the view, zooms with a pinch, pans while zoomed, returns to
 * the fit on a double tap and turns the page on a swipe.
 */
public class ViewTouchImage extends ImageView {

    public static final float MAX_ZOOM = 4f;
    public static final float SWIPE_MIN_DISTANCE = 50f;

    /** Runs the curl and page-sync steps (TouchMessageHandler) of the latest page view. */
    public static Handler animHandler;

    public DzImageViewer imageViewer;
    public boolean curlActive = false;
    /** 0 idle, 1 dragging, 2 pinching. */
    public int touchMode = 0;
    public boolean pendingUpdate = false;
    public boolean isFoldedOut = false;
    public boolean layoutDone = false;
    /** Width of the empty band at each side of the fitted page, in pixels. */
    public float sideInset = 0f;
    /** How long the bars stay after a touch, when the viewer hides them. */
    public int durationMs = 3000;
    public Handler resetHandler;

    public final Matrix baseMatrix = new Matrix();
    public final Matrix zoomMatrix = new Matrix();
    public float lastX, lastY;

    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;

    public ViewTouchImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        animHandler = new TouchMessageHandler(this);
        resetHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (imageViewer != null) imageViewer.setControlsVisible(false);
            }
        };
        gestureDetector = new GestureDetector(context, new TouchGestureListener(this));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                touchMode = 2;
                float zoom = getZoom();
                float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                clampPan();
                refresh();
                if (imageViewer != null) imageViewer.updatePageText();
                return true;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!layoutDone && getWidth() > 0) {
            layoutDone = true;
            fitImage();
        }
    }

    /** Scales the page to fit the view, centred. */
    public void fitImage() {
        Drawable d = getDrawable();
        baseMatrix.reset();
        if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float scale = Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
            sideInset = (getWidth() - d.getIntrinsicWidth() * scale) / 2f;
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate(sideInset, (getHeight() - d.getIntrinsicHeight() * scale) / 2f);
        }
        refresh();
    }

    /** Drops the user's zoom and pan. */
    public void resetMatrix() {
        zoomMatrix.reset();
        touchMode = 0;
    }

    public void reinitialize() {
        resetMatrix();
        fitImage();
    }

    /** Double tap: back to the fitted page. */
    public void resetToPage() {
        reinitialize();
        if (imageViewer != null) imageViewer.hideRatioButton();
    }

    public float getZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public boolean hasZoom() {
        return getZoom() > 1.001f;
    }

    /** The fit followed by the user's zoom and pan. */
    public Matrix displayMatrix() {
        Matrix display = new Matrix(baseMatrix);
        display.postConcat(zoomMatrix);
        return display;
    }

    public void refresh() {
        setImageMatrix(displayMatrix());
        invalidate();
    }

    /** Readies the view for a curl: the image under the curl is replaced when the curl starts. */
    public void syncPageFold() {
        curlActive = true;
        pendingUpdate = true;
    }

    /** Keeps the zoomed page inside the view while panning. */
    public void clampPan() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        displayMatrix().mapRect(r);
        float dx = r.width() <= getWidth() ? getWidth() / 2f - r.centerX() : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
        float dy = r.height() <= getHeight() ? getHeight() / 2f - r.centerY() : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
        zoomMatrix.postTranslate(dx, dy);
    }

    /** A fling while the page is fitted turns the page: right to left is the next page. */
    public boolean handleSwipe(MotionEvent e1, MotionEvent e2, float velocityX) {
        if (e1 == null || imageViewer == null || hasZoom() || curlActive) return false;
        float distance = e1.getX() - e2.getX();
        if (Math.abs(distance) < SWIPE_MIN_DISTANCE || velocityX == 0) return false;
        imageViewer.onSwipe(distance);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                touchMode = hasZoom() ? 1 : 0;
                if (imageViewer != null && imageViewer.autoHide) {
                    imageViewer.setControlsVisible(true);
                    resetHandler.removeMessages(0);
                    resetHandler.sendEmptyMessageDelayed(0, durationMs);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1 && event.getPointerCount() == 1) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    clampPan();
                    refresh();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = 0;
                break;
        }
        return true;
    }
}
