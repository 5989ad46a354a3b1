/*
 * Maps vertical drags to screen brightness on the 0..255 scale. lightUp and lightDown turn the
 * drag fraction into a step and add it to the current system value. They write the result to both
 * the system setting and this activity's window, then show it as a percentage in a reusable toast
 * holding a CircleView. The static helpers switch the system brightness mode between manual and
 * automatic.
 */
package com.dorrotix.mobile.video;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.ViewUtils;

/**
 * Adjusts the screen brightness and shows the current level in a toast.
 */
public class LightnessController {
	private Activity act;
	public LightnessController(Activity act) {
		this.act = act;
	}
	
	/**
	 * Lowers the brightness in proportion to a vertical drag
	 */
	public void lightDown(View v, float deltaY, float height) {
		// The drag's share of the height scales 255: deltaY 100 of height 500 gives 51. A level of
		// 200 then drops to 149, and the toast shows 149*100/255 = 58 percent.
		int down = (int) ((deltaY) / height * 255f);
		int lightness = getLightness() - down;
		setLightness(lightness);
		
		show(v, lightness * 100 / 255);
	}

	/**
	 * Raises the brightness in proportion to a vertical drag
	 */
	public  void lightUp(View v, float deltaY, float height) {
		int up = (int) ((deltaY) / height * 255f);
		int lightness = getLightness() + up;
		setLightness(lightness);
		
		show(v, lightness * 100 / 255);
	}
	
	private Toast toast;
	private CircleView circleView;
	
	private void show(View v, float progress) {
		// The toast and its CircleView are built once and reused, so repeated drags update a
		// single indicator.
		if (toast == null) {
			toast = new Toast(act);
			View layout = LayoutInflater.from(act).inflate(R.layout.vv, null);
			circleView = (CircleView) layout.findViewById(R.id.volumnView);
			circleView.setIconOn(R.drawable.supreme_brightness);
			circleView.setShowTextProgress(true);
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_SHORT);

			// Measuring with unspecified specs gives the toast a height before it is first shown,
			// which the centering below needs.
			toast.getView().measure(
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED));
		}

		// This centers the toast on v: v at y 100 with height 400 and a toast 120 high gives 100 +
		// 200 - 60 = 240, then 25 dp less in portrait.
		int offsetY = (int) (v.getY() + (v.getHeight()/2 - toast.getView().getMeasuredHeight()/2));
		if (DensityUtil.isScreenOriatationPortrait(act)) {
			offsetY -= ViewUtils.dipToPixel(25);
		}
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
				offsetY);
		circleView.setProgress(progress);

		toast.show();
	}

	/**
	 * Whether automatic brightness is enabled
	 * 
	 * @return true if automatic brightness is enabled
	 */
	private boolean isAutoBrightness() {
		boolean automicBrightness = false;
		ContentResolver contentResolver = act.getContentResolver();
		try {
			automicBrightness = Settings.System.getInt(contentResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Exception e) {
			Toast.makeText(act, "\u65e0\u6cd5\u83b7\u53d6\u4eae\u5ea6", Toast.LENGTH_SHORT).show();
		}
		return automicBrightness;
	}

	/**
	 * Sets the system brightness and the brightness of this window
	 * 
	 * @param value brightness, clamped to 1..255
	 */
	public  void setLightness(int value) {
		if (value <= 0) {
			value = 1;
		} else if (value > 255) {
			value = 255;
		}
		try {
			// The system write comes first in the same try, so if it throws, for example without
			// the WRITE_SETTINGS permission, the window brightness is not changed either.
			Settings.System.putInt(act.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, value);
			WindowManager.LayoutParams lp = act.getWindow().getAttributes();
			// Window brightness is a 0..1 fraction, so 255 maps to 1.0 and 128 to about 0.5.
			lp.screenBrightness = value / 255f;
			act.getWindow().setAttributes(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the system screen brightness
	 * 
	 * @return brightness, or -1 if not available
	 */
	public int getLightness() {
		return Settings.System.getInt(act.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, -1);
	}

	public static void stopAutoBrightness(Context context) {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public static void startAutoBrightness(Context context) {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}
}
