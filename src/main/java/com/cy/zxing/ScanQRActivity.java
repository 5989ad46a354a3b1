/*
 * Scans with the camera until a QR code is read. onResume opens the camera and starts its preview
 * with this activity as the frame callback, surfaceCreated attaches the preview surface, and each
 * frame is decoded until one succeeds. The decoded text then opens the result screen. onPause
 * clears the callback and releases the camera, so each resume opens it again.
 */
package com.cy.zxing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.cy.zxing.camera.ScanQRResultActivity;
import com.dorrotix.mobile.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a QR code: opens the camera, decodes its preview frames with zxing and shows the first
 * decoded text in ScanQRResultActivity.
 */
public class ScanQRActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera mCamera;
	private final QRCodeReader mReader = new QRCodeReader();

	public static void startScanQRActivity(Context context) {
		context.startActivity(new Intent(context, ScanQRActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qr);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() opens the first back-facing camera; if it throws, a toast is shown and
			// the screen closes.
			mCamera = Camera.open();
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (RuntimeException e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The callback is cleared before release and mCamera is set to null, so a late frame
			// is dropped by the check in onPreviewFrame.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mCamera == null || data == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The whole preview frame is read as luminance, which is its first width * height
			// bytes in the default preview format.
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false))));
			// Cleared first, so no later frame starts the result screen a second time.
			mCamera.setPreviewCallback(null);
			ScanQRResultActivity.startScanQRResultActivity(this, result.getText());
			finish();
		} catch (Exception e) {
			// no code in this frame: wait for the next one
		} finally {
			// Resets the reader so that each frame is decoded on its own.
			mReader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The surface is attached only if onResume has already opened the camera; no other
			// call attaches it.
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
