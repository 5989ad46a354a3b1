/*
 * Opens the scanner from the settings screen and reads its camera from the private mCamera field.
 * It feeds the camera shadow two frames of the preview size, a blank one and one holding a QR code
 * of a URL. Only the code should start the result screen and finish the scanner. The result screen
 * must show the URL, and its button must start an ACTION_VIEW intent for it.
 */
package com.cy.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.cy.zxing.camera.ScanQRResultActivity;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.settings.SettingsActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Issue 10, job 4: scanning a QR code from the settings; the camera's shadow hands over the preview frames. */
@RunWith(RobolectricTestRunner.class)
public class ScanQRTest {

	/** An NV21 preview frame: a white Y plane with the QR code of text in the middle (grey chroma). */
	private static byte[] frame(String text, int w, int h) throws Exception {
		// NV21 is w·h luma bytes followed by w·h/2 interleaved chroma bytes; 640×480 gives 307200
		// + 153600 = 460800.
		byte[] data = new byte[w * h * 3 / 2];
		// 0x80 is neutral chroma; the next fill overwrites just the luma plane with white.
		Arrays.fill(data, (byte) 0x80);
		Arrays.fill(data, 0, w * h, (byte) 0xff);
		if (text != null) {
			// The code takes three quarters of the shorter side: 480 gives a 360-pixel square.
			int size = Math.min(w, h) * 3 / 4;
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					if (qr.get(x, y)) {
						// Dark modules get luma 0, offset to the centre: for 640×480 and size 360
						// that is 60 rows down and 140 columns in.
						data[(y + (h - size) / 2) * w + x + (w - size) / 2] = 0;
					}
				}
			}
		}
		return data;
	}

	@Test
	public void aScannedCodeOpensTheResultWhichOpensTheBrowser() throws Exception {
		// Called only for its side effects: the API property and a connected Wi-Fi network.
		AppTestSupport.server();
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.settings_scan_qr).performClick();
		Intent scanIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(ScanQRActivity.class.getName(), scanIntent.getComponent().getClassName());
		ScanQRActivity scan = Robolectric.buildActivity(ScanQRActivity.class, scanIntent).setup().get();

		// The camera is read by reflection, so renaming mCamera breaks this test.
		Field f = ScanQRActivity.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(scan);
		assertTrue(shadowOf(camera).isPreviewing());
		// Frames must match the preview size the scanner configured, or their byte count would not
		// fit the frame the scanner expects.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String url = "http://www.dorrotix.example/goods?id=7";

		// A frame without a code must start nothing.
		shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
		assertNull(shadowOf(scan).getNextStartedActivity());
		shadowOf(camera).invokePreviewCallback(frame(url, size.width, size.height));
		Intent resultIntent = shadowOf(scan).getNextStartedActivity();
		assertEquals(ScanQRResultActivity.class.getName(), resultIntent.getComponent().getClassName());
		assertTrue(scan.isFinishing());

		ScanQRResultActivity result = Robolectric.buildActivity(ScanQRResultActivity.class, resultIntent).setup().get();
		assertEquals(url, ((TextView) result.findViewById(R.id.qr_content)).getText().toString());
		// The button must hand the scanned text to a browser as an ACTION_VIEW intent.
		result.findViewById(R.id.open_in_browser_btn).performClick();
		Intent browser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
	}
}
