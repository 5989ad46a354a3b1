package com.dorrotix.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.dorrotix.mobile.Constants;

import java.io.File;

/**
 * Lets the user take a photo or pick one from the gallery, then crops it to the given aspect and
 * size. The host passes its onActivityResult here for the request codes below and gets the
 * cropped picture back.
 */
public class ChoosePicUtil<T extends Activity> {

	private static final int REQ_CAMERA = 10;
	private static final int REQ_GALLERY = 20;
	private static final int REQ_CROP = 30;

	private final Activity mActivity;
	private final T mHost;
	private final int mAspectX;
	private final int mAspectY;
	private final int mOutputX;
	private final int mOutputY;

	/** Where the camera writes the photo. */
	private final File mCameraFile;
	/** Where the crop screen writes the result. */
	private final File mResultFile;

	private AlertDialog mDialog;

	public ChoosePicUtil(Activity activity, T host, int aspectX, int aspectY, int outputX, int outputY) {
		mActivity = activity;
		mHost = host;
		mAspectX = aspectX;
		mAspectY = aspectY;
		mOutputX = outputX;
		mOutputY = outputY;
		SDCardUtils.createDirectoryIfNeeded(Constants.DIR_CACHE);
		mCameraFile = new File(Constants.DIR_CACHE, "choose_pic_camera.jpg");
		mResultFile = new File(Constants.DIR_CACHE, "choose_pic_result.jpg");
	}

	public void showChoosePicDialog(String title) {
		mDialog = new AlertDialog.Builder(mActivity)
				.setTitle(title)
				.setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
							mHost.startActivityForResult(intent, REQ_CAMERA);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							intent.setType("image/*");
							mHost.startActivityForResult(intent, REQ_GALLERY);
						}
					}
				})
				.create();
		mDialog.show();
	}

	/**
	 * Returns the cropped picture when the crop screen finishes, null for the steps before it and
	 * when the user cancels.
	 */
	public Bitmap onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return null;
		}
		switch (requestCode) {
			case REQ_CAMERA:
				startCrop(Uri.fromFile(mCameraFile));
				break;
			case REQ_GALLERY:
				if (data != null && data.getData() != null) {
					startCrop(data.getData());
				}
				break;
			case REQ_CROP:
				return BitmapFactory.decodeFile(mResultFile.getAbsolutePath());
			default:
				break;
		}
		return null;
	}

	private void startCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", mAspectX);
		intent.putExtra("aspectY", mAspectY);
		intent.putExtra("outputX", mOutputX);
		intent.putExtra("outputY", mOutputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mResultFile));
		mHost.startActivityForResult(intent, REQ_CROP);
	}

	public void deleteResultImageFile() {
		mResultFile.delete();
	}

	public void onDestroy() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mCameraFile.delete();
	}
}
