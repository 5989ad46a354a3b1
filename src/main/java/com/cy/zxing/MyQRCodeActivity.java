/*
 * Shows a QR code of the user id passed in the start intent, drawn as a 480 by 480 bitmap; the
 * left title button closes the screen and the right one is hidden.
 */
package com.cy.zxing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 我的二维码: shows a QR code of the user's id.
 */
public class MyQRCodeActivity extends BaseAnimationActivity implements View.OnClickListener {

	private static final int QR_SIZE = 480;

	private String mUserId;

	public static void startSelf(Context context, String userId) {
		Intent intent = new Intent();
		intent.setClass(context, MyQRCodeActivity.class);
		intent.putExtra("user_id", userId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView reads mUserId and looks up views in this layout, so both are in place before
		// super.onCreate.
		mUserId = getIntent().getStringExtra("user_id");
		setContentView(R.layout.activity_my_qr_code);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		super.initView();
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.my_qr_code);
		// An empty or missing id leaves the image unset.
		if (!TextUtils.isEmpty(mUserId)) {
			((ImageView) findViewById(R.id.qr_image)).setImageBitmap(createQRCode(mUserId, QR_SIZE));
		}
	}

	private static Bitmap createQRCode(String content, int size) {
		try {
			// The code is encoded straight at the wanted size, so each matrix cell maps to one
			// pixel.
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// The layout is row-major: pixel (x, y) lands at y * size + x, and a set bit
					// becomes black, a clear one white.
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			e.printStackTrace();
			// A null bitmap leaves the ImageView without an image.
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			finish();
		}
	}
}
