package com.cy.blur;

import android.graphics.Bitmap;

/**
 * The native blur module. No native library is built here, so its blur is computed in Java, by
 * the same code as JavaBlurProcess: the result is a new, blurred bitmap of the source's size.
 */
public class NativeBlurProcess {

	public static Bitmap blur(Bitmap original, int radius, float sampleSize) {
		return JavaBlurProcess.blurBitmap(original, radius, sampleSize);
	}
}
