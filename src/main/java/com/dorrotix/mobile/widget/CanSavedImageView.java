/*
 * An image view whose long press opens a popup menu with a save item; choosing it writes the shown
 * bitmap into the system image store and then has the media scanner scan the saved file. A toast
 * reports each outcome: saved, failed or no storage. getFilePathByContentResolver turns the
 * content URI that the store returns into the file path the scanner needs.
 */
package com.dorrotix.mobile.widget;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.FileUtil;

/**
 * The image view that can be saved to phone
 */
public class CanSavedImageView extends ImageView{

	/**
	 * Holds the scanner connection of the latest save; the scan callbacks each use their own
	 * captured connection instead.
	 */
	MediaScannerConnection msc = null;
	public CanSavedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showMenu();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}
	
	/**
	 * Show save menu
	 */
	@SuppressLint("NewApi")
	private void showMenu() {
        PopupMenu popup;
        // The PopupMenu constructor that takes a gravity exists only from KitKat on, so older
        // versions use the anchor's default placement.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
        	popup = new PopupMenu(getContext(), this);
        } else {
        	popup = new PopupMenu(getContext(), this, Gravity.CENTER);
        }
        popup.getMenuInflater().inflate(R.menu.image_view_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	if(item.getItemId() == R.id.save_pic) {
            		save2Album();
            	}
                // Every item counts as handled, but only the save item does anything.
                return true;
            }
        });
        popup.show();
    }
	
	/**
	 * 保存图片到相册
	 */
	public void save2Album() {
		// Without available storage, as FileUtil reports it, only a toast is shown.
		if(FileUtil.isSDCardAvailable()) {
			// Only a BitmapDrawable has a bitmap to save; no image or another drawable fails below.
			Bitmap bmp = getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
	        if(bmp != null) {
	        	ContentResolver cr = getContext().getContentResolver();
		        String uriStr = null;
		        try { 
		        	// The title is the current time in milliseconds and the description is empty;
		        	// the returned string is the content URI of the new entry.
		        	uriStr = MediaStore.Images.Media.insertImage(cr, bmp, String.valueOf(System.currentTimeMillis()), "");
		        	if (uriStr == null) {
		        		throw new IllegalStateException("the media store saved nothing");
		        	}
		        	Toast.makeText(getContext(), "图片已保存至相册", Toast.LENGTH_SHORT).show();
		        } catch (Exception e) { 
		        	Toast.makeText(getContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
		        	e.printStackTrace(); 
		        	return;
		        }  
		        
		        final Uri uri = Uri.parse(uriStr);
				// The scan runs asynchronously: connect, then scanFile on connect, then disconnect
				// when done. Both callbacks use this save's own connection, so each connection is
				// disconnected even when a second save starts before this scan completes.
				final MediaScannerConnection[] scan = new MediaScannerConnection[1];
				msc = scan[0] = new MediaScannerConnection(getContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
						@Override
						public void onMediaScannerConnected() {
							if(scan[0] != null)
								scan[0].scanFile(getFilePathByContentResolver(getContext(), uri), "image/jpeg");
						}
					
						@Override
						public void onScanCompleted(String path, Uri uri) {
							if(scan[0] != null)
								scan[0].disconnect();
						}
				});
				//启动媒体扫描
				msc.connect();
		        
	        } else { 
	        	Toast.makeText(getContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
	        }
		} else {
			Toast.makeText(getContext(), "无存储设备", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * 根据ContentProvider查询path
	 */
	public static String getFilePathByContentResolver(Context context, Uri uri) {
		if (null == uri) {
			return null;
		}
		Cursor c = context.getContentResolver().query(uri, null, null, null,
				null);
		String filePath = null;
		if (null == c) {
			// A null cursor is thrown as an error rather than returned as a missing path.
			throw new IllegalArgumentException("Query on " + uri
					+ " returns null result.");
		}
		try {
			// A path is read only when the query returns exactly one row; otherwise null is
			// returned, and the cursor is closed in every case.
			if ((c.getCount() != 1) || !c.moveToFirst()) {

			} else {
				filePath = c.getString(c
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} finally {
			c.close();
		}
		return filePath;
	}
}
