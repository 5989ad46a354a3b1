/*
 * Checks the settings screen: rows that open other screens, logout behind a confirmation, video
 * switches written to the "config" preferences only when turning them on is confirmed, and the
 * cache-size summary before and after clearing. open() builds a fresh activity so a test can see
 * what is read back on creation. answer() taps a button in the latest dialog and fails if none is
 * showing. opens() clicks a row and returns the class name of the activity it started, and
 * summary() reads a row's pref_summary text.
 */
package com.dorrotix.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.material.widget.PreferenceCheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Issue 10, job 1: the settings screen, with the rules of its switches and of clearing the cache. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private SettingsActivity settings;

	@Before
	public void setUp() {
		AppTestSupport.server();
	}

	private void open() {
		settings = Robolectric.setupActivity(SettingsActivity.class);
	}

	private static void answer(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(button).performClick();
	}

	private String opens(int row) {
		settings.findViewById(row).performClick();
		return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
	}

	private String summary(int row) {
		return ((TextView) settings.findViewById(row).findViewById(R.id.pref_summary)).getText().toString();
	}

	@Test
	public void rowsOpenTheirScreensAndLogoutAsksFirst() {
		// A session makes the user count as logged in, which is what shows the logout row.
		UserInfo.getInstance().sessionId = "a-session";
		open();
		assertEquals("当前版本：1.0", summary(R.id.settings_update));
		assertEquals(ContactUSActivity.class.getName(), opens(R.id.settings_feedback));
		assertEquals(AboutActivity.class.getName(), opens(R.id.settings_about));
		// The About screen is built directly, since the click above only recorded its intent.
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

		View logout = settings.findViewById(R.id.settings_logout);
		assertEquals(View.VISIBLE, logout.getVisibility());
		logout.performClick();
		// The negative answer keeps the session. The positive one logs out and hides the row at
		// once, and a reopened screen keeps it hidden.
		answer(R.id.alert_negative);
		assertTrue(UserInfo.getInstance().isLogin());
		logout.performClick();
		answer(R.id.alert_positive);
		assertFalse(UserInfo.getInstance().isLogin());
		assertEquals(View.GONE, logout.getVisibility());
		open();
		assertEquals(View.GONE, settings.findViewById(R.id.settings_logout).getVisibility());
	}

	@Test
	public void aSwitchIsWrittenOnlyOnConfirmation() {
		open();
		SharedPreferences sp = settings.getSharedPreferences("config", Context.MODE_PRIVATE);
		PreferenceCheckBox play = (PreferenceCheckBox) settings.findViewById(R.id.settings_play_video_in_mobile_network);
		PreferenceCheckBox download = (PreferenceCheckBox) settings
				.findViewById(R.id.settings_download_video_in_mobile_network);

		// Turning a switch on only asks. Nothing is stored until the dialog is answered, and a
		// negative answer leaves the box unchecked.
		play.performClick();
		assertFalse(sp.contains(SettingsKeys.PLAY_VIDEO_IN_MOBILE_NETWORK));
		answer(R.id.alert_negative);
		assertFalse(play.isChecked());
		assertFalse(sp.getBoolean(SettingsKeys.PLAY_VIDEO_IN_MOBILE_NETWORK, false));

		download.performClick();
		// Cancelling the dialog without pressing a button must also leave the switch off; idling
		// the looper lets the cancel handling run before the check.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(download.isChecked());
		assertFalse(sp.getBoolean(SettingsKeys.DOWNLOAD_VIDEO_IN_MOBILE_NETWORK, false));

		play.performClick();
		answer(R.id.alert_positive);
		assertTrue(play.isChecked());
		assertTrue(sp.getBoolean(SettingsKeys.PLAY_VIDEO_IN_MOBILE_NETWORK, false));

		// turning it off needs no confirmation; the switch is read back when the screen opens again
		Dialog asked = ShadowDialog.getLatestDialog();
		play.performClick();
		// The latest dialog is still the earlier one, so turning the switch off showed no new
		// dialog. Reading with a default of true proves false was actually written.
		assertEquals(asked, ShadowDialog.getLatestDialog());
		assertFalse(sp.getBoolean(SettingsKeys.PLAY_VIDEO_IN_MOBILE_NETWORK, true));
		download.performClick();
		answer(R.id.alert_positive);
		// A fresh screen reads the stored true back into the download switch.
		open();
		assertTrue(((PreferenceCheckBox) settings.findViewById(R.id.settings_download_video_in_mobile_network)).isChecked());
	}

	@Test
	public void clearingTheCacheShowsTheSizeAgain() throws Exception {
		// The cache directory is emptied first, so the size shown comes only from the file written
		// here.
		File cache = new File(Constants.DIR_CACHE);
		deleteUnder(cache);
		File json = new File(cache, "json");
		json.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(json, "entry"));
		out.write(new byte[2048]);
		out.close();

		open();
		// 2048 bytes show as 2048 / 1024 = 2.00 with two decimals and a KB unit; an empty cache
		// shows "0B".
		assertEquals("2.00KB", summary(R.id.settings_clear_cache));
		settings.findViewById(R.id.settings_clear_cache).performClick();
		answer(R.id.alert_negative);
		assertEquals("2.00KB", summary(R.id.settings_clear_cache));
		settings.findViewById(R.id.settings_clear_cache).performClick();
		answer(R.id.alert_positive);
		assertEquals("0B", summary(R.id.settings_clear_cache));
		// Clearing removes the contents but keeps the cache directory itself.
		assertTrue(cache.isDirectory());
		assertFalse(new File(json, "entry").exists());
	}

	/**
	 * Deletes everything below dir depth first, each child's contents before the child; dir itself
	 * stays. listFiles returns null for a plain file or a missing directory, which ends the
	 * recursion.
	 */
	private static void deleteUnder(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				deleteUnder(f);
				f.delete();
			}
		}
	}
}
