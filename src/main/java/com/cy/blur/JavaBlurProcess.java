package com.cy.blur;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap in Java: the picture is scaled down by sampleSize, each channel is box-blurred
 * with the given radius (a horizontal and a vertical pass, twice, which comes close to a gaussian
 * blur), and the result is scaled back to the source's size. The source is left untouched.
 */
public class JavaBlurProcess {

	private static final int PASSES = 2;

	public Bitmap blur(Bitmap original, int radius, float sampleSize) {
		return blurBitmap(original, radius, sampleSize);
	}

	static Bitmap blurBitmap(Bitmap original, int radius, float sampleSize) {
		int width = original.getWidth();
		int height = original.getHeight();
		float sample = Math.max(sampleSize, 1f);
		int w = Math.max(1, Math.round(width / sample));
		int h = Math.max(1, Math.round(height / sample));

		Bitmap small = Bitmap.createScaledBitmap(original, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		if (small != original) {
			small.recycle();
		}

		if (radius > 0) {
			int[] tmp = new int[w * h];
			for (int i = 0; i < PASSES; i++) {
				boxBlur(pixels, tmp, w, h, radius, true);
				boxBlur(tmp, pixels, w, h, radius, false);
			}
		}

		Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		if (w == width && h == height) {
			return blurred;
		}
		Bitmap result = Bitmap.createScaledBitmap(blurred, width, height, true);
		if (result != blurred) {
			blurred.recycle();
		}
		return result;
	}

	/**
	 * One box pass along rows (horizontal) or columns: each pixel becomes the mean of the pixels
	 * within radius of it; the edges are repeated beyond the picture.
	 */
	private static void boxBlur(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int window = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int start = horizontal ? line * w : line;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = src[start + clamp(i, length) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				int out = src[start + clamp(i - radius, length) * step];
				int in = src[start + clamp(i + radius + 1, length) * step];
				a += (in >>> 24) - (out >>> 24);
				r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				b += (in & 0xff) - (out & 0xff);
			}
		}
	}

	private static int clamp(int i, int length) {
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}
}
