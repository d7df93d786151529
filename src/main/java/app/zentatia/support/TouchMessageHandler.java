/*
 * Runs page-turn steps on a ViewTouchImage and its DzImageViewer, chosen by message code. Code 1
 * ends the curl animation state, and code 2 syncs the page image once the renderer stops
 * animating. Codes 4 and 5 load the next or previous page, code 6 chains 2 and 4 through the
 * viewer's main handler, and other codes are ignored.
 */
package app.zentatia.support;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import evsaren.dz.viewer.DzImageViewer.DzImageViewer;
import evsaren.dz.viewer.DzImageViewer.docuzen.ViewTouchImage;

import java.util.Calendar;

public class TouchMessageHandler extends Handler {

	public final ViewTouchImage touchImage;
	
	public TouchMessageHandler(ViewTouchImage touchImage) {
		this.touchImage = touchImage;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case 1: // curl animation finished
			Log.d("ViewTouchImage", "CURL_ANIMATION_FINALIZE at " + Calendar.getInstance().getTime());
			touchImage.curlActive = false;
			touchImage.touchMode = 0;
			break;
		case 2: // sync the page image once the animation is over
			Log.d("ViewTouchImage", "SYNC_PAGEIMAGE_AFTER_ANIMATION at "+Calendar.getInstance().getTime());
			// While the renderer is still animating, code 2 is posted again to
			// ViewTouchImage.animHandler, so the check repeats every 100 ms until the animation
			// stops.
			if(!touchImage.imageViewer.pageFlipView.pageRenderer.isAnimating()){
				touchImage.imageViewer.updateCurrentPageImage();
				touchImage.bringToFront();
			}else{
				Message newMsg = new Message();
				newMsg.what = 2;
				ViewTouchImage.animHandler.sendMessageDelayed(newMsg, 100);
			}
			break;
		case 4: // next page
			// currentPage plus or minus one is passed straight to loadPageAt.
			touchImage.imageViewer.loadPageAt(touchImage.imageViewer.currentPage + 1);
			break;
		case 5: // previous page
			touchImage.imageViewer.loadPageAt(touchImage.imageViewer.currentPage - 1);
			break;
		case 6: // page switch: sync the image, then load the next page
			DzImageViewer viewer = touchImage.imageViewer;
			Message message = new Message();
			message.what = 2;
			// The 1 ms delay syncs the current image first, and the 500 ms delay gives that step
			// time before code 4 loads the next page; both go through viewer.mainHandler.
			viewer.mainHandler.sendMessageDelayed(message, 1);
			Message message1 = new Message();
			message1.what = 4;
			viewer.mainHandler.sendMessageDelayed(message1, 500);
			break;
		default:
			break;
		}
	}
}
