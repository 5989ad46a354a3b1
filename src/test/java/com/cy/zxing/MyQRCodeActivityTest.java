/*
 * Clicks the QR row on the personal info screen, then starts the screen that click asked for,
 * using its intent. It reads the ImageView's bitmap and decodes it with ZXing, expecting the user
 * id set at the start.
 */
package com.cy.zxing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.me.PersonalInfoActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyQRCodeActivityTest {

	@Test
	public void profileRowOpensQrCodeOfTheUserId() throws Exception {
		// The user is given a session and the id the code must carry before the profile screen is
		// set up.
		UserInfo.getInstance().sessionId = "s";
		UserInfo.getInstance().id = "10086";
		PersonalInfoActivity profile = Robolectric.setupActivity(PersonalInfoActivity.class);
		profile.findViewById(R.id.personal_my_qr).performClick();
		// The shadow records the started intent instead of launching it, so the next screen is
		// built from it by hand.
		Intent intent = shadowOf(profile).getNextStartedActivity();

		MyQRCodeActivity qr = Robolectric.buildActivity(MyQRCodeActivity.class, intent).setup().get();
		Bitmap bmp = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
		int w = bmp.getWidth(), h = bmp.getHeight();
		// The ARGB pixels feed an RGBLuminanceSource; decode throws if no code is found, which
		// fails the test.
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		assertEquals("10086", new QRCodeReader().decode(image).getText());
	}
}
