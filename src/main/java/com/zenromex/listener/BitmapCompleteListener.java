/*
 * Callback that receives a downloaded Bitmap; DataService passes null when loading fails.
 */
package com.zenromex.listener;

import android.graphics.Bitmap;

public interface BitmapCompleteListener {
	
	public void complete(Bitmap result);

}
