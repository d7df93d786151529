/*
 * Maps gestures from a GestureDetector onto a ViewTouchImage. A double tap resets the view through
 * resetToPage, and a fling passes its horizontal velocity to handleSwipe. The other callbacks do
 * nothing and return true where a result is asked for.
 */
package app.zentatia.support;

import android.view.GestureDetector;
import android.view.MotionEvent;

import evsaren.dz.viewer.DzImageViewer.docuzen.ViewTouchImage;

public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

	public ViewTouchImage touchImage = null;

	public TouchGestureListener(ViewTouchImage touchImage) {
		this.touchImage = touchImage;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// onDoubleTapEvent fires for the down, move and up events inside a double tap, so
		// resetToPage can run more than once per gesture.
		touchImage.resetToPage();
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true marks the down event as handled, which a caller that returns the
		// detector's result from onTouchEvent needs to keep receiving the rest of the gesture.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The fling result is whatever handleSwipe returns; the vertical velocity is not used.
		return touchImage.handleSwipe(e1, e2, velocityX);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

}
