/*
 * Keeps the viewer's last error code and message, and turns them into user-facing text by looking
 * up string resources by name. Callers record an error with a setLastError overload and then call
 * buildStatusMessage, which picks text from the stored code. The fixed-message getters read only
 * the context. Every lookup needs a non-null context; without one, a method returns an empty
 * string or just the suffix.
 */
package app.viewer;

import android.content.Context;
import android.util.Log;

public class ErrorStatus {

	public Context context;
	/**
	 * Starts at 0. Only codes 2, 4 and 999 give a non-empty status message; any other code gives
	 * "".
	 */
	public int mLastError = 0;
	/**
	 * Appended to the looked-up text for codes 2 and 4. It starts empty, so nothing is added until
	 * a caller sets it.
	 */
	public String suffix = "";
	/**
	 * Returned as-is for code 999, so it is null until the two-argument setLastError runs.
	 */
	public String mLastErrorMessage = null;
	
	public ErrorStatus(Context context) {
		super();
		this.context = context;
		mLastError = 0;
	}

	public String getErrorMessage() {
		String retString = "";

		if (context != null) {
			// The id is resolved by resource name at run time, so this name must match a string
			// resource in the app's own package.
			int resId = context.getResources().getIdentifier("dzerr_error_message", "string", context.getPackageName());
			retString = context.getResources().getString(resId);
		}

		return retString;
	}

	public String getNoPagesMessage() {
		String retString = "";

		if (context != null) {
			int resId = context.getResources().getIdentifier("dzerr_no_pages", "string", context.getPackageName());
			retString = context.getResources().getString(resId);
		}

		return retString;
	}

	public String getAttachListMessage() {
		String retString = "";

		if (context != null) {
			int resId = context.getResources().getIdentifier("dzmsg_attach_list", "string", context.getPackageName());
			retString = context.getResources().getString(resId);
		}

		return retString;
	}

	public String getImageDownloadingMessage() {
		String retString = "";

		if (context != null) {
			int resId = context.getResources().getIdentifier("dzmsg_image_downloading", "string", context.getPackageName());
			retString = context.getResources().getString(resId);
		}

		return retString;
	}

	public String buildStatusMessage() {
		String retString = ""; 
		int resId = 0;
		
		switch (mLastError) {
		// Example: setLastError(999, "x") makes this return "x". The single-argument setter keeps
		// an earlier message here.
		case 999:
			retString = mLastErrorMessage;
			break;
		case 2:
			if (context != null) {
				resId = context.getResources().getIdentifier("dzerr_image_downloading","string",context.getPackageName());
				retString = context.getResources().getString(resId);
			}
			
			// This runs even without a context, so the result is then the suffix alone.
			retString += suffix;
			
			break;
		case 4:
			if (context != null) {
				resId = context.getResources().getIdentifier("dzerr_image_downloading_list","string",context.getPackageName());
				retString = context.getResources().getString(resId);
			}
			
			retString += suffix;
	
			break;
		default:
			retString = "";
		}
		
		return retString;
	}
	
	 public int getLastError() {
		 Log.d("DzLog", "getLastError retString : " + this.mLastError);
		  
		 return this.mLastError;
	 }
	 
	 public void setLastError(int errorCode, String message){
		 Log.d("DzLog", "setLastError errorCode : " + message + " : " + errorCode);

		 this.mLastError = errorCode;
		 this.mLastErrorMessage = message;
	 }  
	 
	 /**
	  * Changes only the code. mLastErrorMessage keeps whatever the two-argument overload stored
	  * last.
	  */
	 public void setLastError(int errorCode){
		 Log.d("DzLog", "setLastError errorCode : " + " : " + errorCode);

		 this.mLastError = errorCode;		 
	 }
	
}
