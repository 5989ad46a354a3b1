/*
 * Makes an 80×40 bitmap that is black on its left half and white on its right. It passes that
 * bitmap through both the native and the Java blur with the same arguments, and checks that each
 * gives a new bitmap of the same size whose edge is mixed while its far columns stay pure.
 */
package com.cy.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurProcessTest {

	/** Both blurs give a new bitmap of the source's size whose black/white edge is smoothed. */
	@Test
	public void blurSmoothsTheEdgeAndKeepsTheSize() {
		Bitmap source = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 80; x++) {
			for (int y = 0; y < 40; y++) {
				source.setPixel(x, y, x < 40 ? Color.BLACK : Color.WHITE);
			}
		}
		Bitmap[] results = { NativeBlurProcess.blur(source, 2, 4), new JavaBlurProcess().blur(source, 2, 4) };
		for (Bitmap blurred : results) {
			assertNotSame(source, blurred);
			assertEquals(80, blurred.getWidth());
			assertEquals(40, blurred.getHeight());
			// Column 40 is the first white column; blurring mixes in black from the left, so its
			// red lies strictly between pure black and pure white.
			int edge = Color.red(blurred.getPixel(40, 20));
			assertTrue("edge " + edge, edge > 30 && edge < 225);
			// Columns 0 and 79 lie far from the edge, so the blur leaves them at exactly 0 and
			// 255.
			assertEquals(0, Color.red(blurred.getPixel(0, 20)));
			assertEquals(255, Color.red(blurred.getPixel(79, 20)));
		}
		// The source must still be sharp, so neither blur may write into its input.
		assertEquals(Color.BLACK, source.getPixel(39, 20));
		assertEquals(Color.WHITE, source.getPixel(40, 20));
	}
}
