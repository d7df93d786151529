/*
 * Dispatches integer message codes to actions on the shared DzImageViewer, on the handler's
 * thread. Codes 2 and 3 start a curl from the right or left edge. Codes 4, 5 and 13 stop any
 * running flip animation, finish the flip and bring the image view back to the front. Codes 10–12
 * and 17–23 drive page loading, navigation, cache eviction and prefetch; 19 and 20 take the page
 * from arg1. Any exception is printed and swallowed.
 */
package app.viewer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import evsaren.dz.viewer.DzImageViewer.DzImageViewer;
import evsaren.dz.viewer.DzImageViewer.docuzen.pageflip.PageFlipView;

public class ViewerMessageHandler extends Handler{

	/**
	 * Every case reads or changes this viewer; the handler holds no state of its own.
	 */
	public final DzImageViewer viewer;
	
	public ViewerMessageHandler(DzImageViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			// A code with no case falls through the switch and has no effect.
			switch (msg.what) {
			case 1:
				viewer.pageFlipView.bringToFront();
				break;
			case 2: {
				// show the next page image and start a curl from the right edge
				Log.d(DzImageViewer.logTag, "updateImageWithNextPageImage");
				Bitmap bitmap = viewer.getNextPageImage();
				if (bitmap != null) {
					viewer.imageView.setImageBitmap(bitmap);
				}
				// Cleared whether or not a bitmap was available.
				viewer.imageView.pendingUpdate = false;
				PageFlipView pageFlipView = viewer.pageFlipView;
				float width = pageFlipView.getWidth();
				float height = pageFlipView.getHeight();
				// The curl starts 10 px inside the right edge, further in by the viewer's edge
				// margin, at mid-height. For example, width 1080 and margin 20 give x = 1050.
				pageFlipView.autoFlip(width - 10.0F - ((DzImageViewer) pageFlipView.pageRenderer.viewer).getEdgeMargin(), height / 2.0F);
				break;
			}
			case 3: {
				// start a curl from the left edge
				PageFlipView pageFlipView = viewer.pageFlipView;
				// Uses the full screen height from system metrics rather than the flip view's
				// height as code 2 does, so the vertical start differs when the view is shorter
				// than the screen.
				float screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
				float startX = ((DzImageViewer) pageFlipView.pageRenderer.viewer).getEdgeMargin() + 10;
				// Must be set before autoFlip so the curl runs from the left.
				pageFlipView.flipEngine.flipFromLeft = true;
				pageFlipView.autoFlip(startX, screenHeight / 2.0F);
				break;
			}
			case 4:
				if (viewer.pageFlipView.flipEngine.isAnimating()) {
					viewer.pageFlipView.flipEngine.abortAnimation();
				}
				viewer.finishPageFlip();
				viewer.imageView.bringToFront();
				viewer.imageView.refresh();
				viewer.setButtonsClickable(true);
				break;
			case 5:
				// Refreshes only when displayedPage equals currentPage. Unlike code 4,
				// finishPageFlip runs here before any animation is aborted.
				if (viewer.displayedPage == viewer.currentPage) {
					viewer.refreshCurrentPage();
				}
				viewer.finishPageFlip();
				if (viewer.pageFlipView.flipEngine.isAnimating()) {
					viewer.pageFlipView.flipEngine.abortAnimation();
				}
				viewer.imageView.bringToFront();
				viewer.imageView.refresh();
				viewer.setButtonsClickable(true);
				break;
			case 10:
				// No bounds check here: loadPageAt receives currentPage ± 1 as is, even at the
				// first or last page.
				viewer.loadPageAt(viewer.currentPage);
				break;
			case 11:
				viewer.loadPageAt(viewer.currentPage + 1);
				break;
			case 12:
				viewer.loadPageAt(viewer.currentPage - 1);
				break;
			case 13:
				if (viewer.pageFlipView.flipEngine.isAnimating()) {
					viewer.pageFlipView.flipEngine.abortAnimation();
				}
				viewer.finishPageFlip();
				viewer.imageView.bringToFront();
				break;
			case 14:
				viewer.setControlsVisible(true);
				viewer.updatePageText();
				break;
			case 15:
				viewer.pageFlipView.onSurfaceChanged(null, viewer.imageView.getWidth(),viewer.imageView.getHeight());
				break;
			case 17:
				viewer.nextPage();
				break;
			case 18:
				viewer.prevPage();
				break;
			case 19:
				viewer.evictNextPage(msg.arg1);
				break;
			case 20:
				viewer.evictPreviousPage(msg.arg1);
				break;
			case 21:
				viewer.prefetchAhead(viewer.currentPage, viewer.pageCount, viewer.preloadCount);
				break;
			case 22: {
				int page = viewer.currentPage;
				// Checks only the lower bound. With currentPage 0 nothing downloads; with 5, page
				// 4 is fetched.
				if (page > 0) {
					page--;
					viewer.downloadPage(page);
				}
				break;
			}
			case 23:
				viewer.applyPendingPage();
				viewer.setButtonsClickable(true);
				break;
			}
		}catch (Exception e) {
			// Swallowing the exception lets later messages still be handled; the failed action is
			// not retried.
			e.printStackTrace();
		}
	}

	
}
