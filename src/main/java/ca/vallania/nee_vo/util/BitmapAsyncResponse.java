/*
 * Callback pair that signals a start and delivers a map of bitmaps keyed by string.
 */
package ca.vallania.nee_vo.util;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface BitmapAsyncResponse {
     void didFinish(HashMap<String, Bitmap> output);
     void willStart();
}
