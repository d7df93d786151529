package common.tools.app.base.core.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * String, number and bitmap-size helpers of the viewer.
 */
public final class Utils {

    private Utils() {
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return value == null || value.trim().length() == 0 ? defaultValue : value;
    }

    /** The number in the text, or 0 when it is none. */
    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The largest power of two that, as BitmapFactory's inSampleSize, keeps an image of the given
     * size at least as large as the screen in both directions.
     */
    public static int calculateInSampleSize(Context context, int width, int height) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int reqWidth = Math.max(1, metrics.widthPixels);
        int reqHeight = Math.max(1, metrics.heightPixels);
        int inSampleSize = 1;
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
