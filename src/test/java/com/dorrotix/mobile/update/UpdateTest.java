/*
 * Checks the update flow. From settings, a newer version on the backend brings up an update dialog
 * and sets the "update_new" flag. Confirming starts ApkDownloadService, which download() runs by
 * hand until the service starts the installer intent and posts a completion notification. A second
 * test serves a body with no length from a local HttpServer via the "dorrotix.api" property, then
 * restores the backend. The last test raises the installed versionCode so nothing is offered, and
 * calls VersionUpdate.hasNewVersion directly.
 */
package com.dorrotix.mobile.update;

import static com.dorrotix.mobile.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.settings.SettingsActivity;
import com.dorrotix.mobile.utils.SharedPreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

/** Issue 10, job 2: checking for updates from the settings, the update dialog and the download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private Application app;

	@Before
	public void setUp() {
		AppTestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the latest alert dialog only if it is showing and is not a ProgressDialog, so a
	 * progress dialog shown during the check is not taken for the update dialog.
	 */
	private static AlertDialog updateDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		// The package is saved to external storage, which must report as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.settings_update).performClick();
		assertTrue(waitFor(() -> updateDialog() != null, 10000));
		AlertDialog dialog = updateDialog();
		assertEquals("发现新版本 1.1", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().startsWith("1. 新增课程下载"));
		// Finding a newer version stores the flag, and a settings screen opened afterwards shows
		// the pref_new mark on the update row.
		assertTrue(SharedPreferenceUtils.getPreferenceBoolean(app, "update_new", false));
		SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
		assertTrue(again.findViewById(R.id.settings_update).findViewById(R.id.pref_new).isShown());

		// Drains services started earlier so the next one read is the one the OK button starts.
		while (shadowOf(app).getNextStartedService() != null) {
			// the services the app started itself
		}
		// OK closes the dialog and starts the download service.
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ApkDownloadService.class.getName(), service.getComponent().getClassName());
		Intent install = download(service);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.length() > 0);
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("下载完成，点击安装", shadowOf(done).getContentText().toString());
	}

	/** Runs the download service; returns the intent it hands the finished file to the installer with. */
	private Intent download(Intent service) {
		// Creates the service and delivers the intent on the test thread, with start id 1.
		Robolectric.buildService(ApkDownloadService.class, service).create().startCommand(0, 1);
		// A one-element array lets the lambda hand back the intent it found.
		Intent[] install = new Intent[1];
		// the service hands the finished file on with a short delay: let the looper's clock run
		assertTrue(waitFor(() -> {
			// Each poll moves the main looper's clock on by 50 ms, up to the 10 s limit.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return (install[0] = shadowOf(app).getNextStartedActivity()) != null;
		}, 10000));
		return install[0];
	}

	/** A package sent without a length (chunked) is complete when the stream ends. */
	@Test
	public void aPackageSentWithoutALengthIsHandedToTheInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", exchange -> {
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[4096]);
			exchange.close();
		});
		chunked.start();
		// The download below names another host; the test relies on this property to send the
		// request to the local server.
		System.setProperty("dorrotix.api", "http://127.0.0.1:" + chunked.getAddress().getPort());
		try {
			Intent install = download(new Intent().putExtra("down_url", "http://api.shop.example/files/app/x.apk"));
			// The file holds all 4096 bytes that were sent, so the download counted as finished
			// when the stream ended.
			assertEquals(4096, new File(install.getData().getPath()).length());
		} finally {
			chunked.stop(0);
			// Restores the shared backend for the tests that follow.
			AppTestSupport.server();
		}
	}

	@Test
	public void noNewerVersionSaysSo() throws Exception {
		// With the installed versionCode raised to 2, the backend's version is no longer newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		// The flag is set first so the test can see the check clear it.
		SharedPreferenceUtils.putPreferenceBoolean(app, "update_new", true);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.settings_update).performClick();
		assertTrue(waitFor(() -> "已经是最新版啦".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(settings.findViewById(R.id.settings_update).findViewById(R.id.pref_new).isShown());
		assertFalse(SharedPreferenceUtils.getPreferenceBoolean(app, "update_new", true));
		assertTrue(updateDialog() == null);

		// hasNewVersion: a higher code with a package URL only (installed versionCode is 2 here)
		JSONObject v = new JSONObject().put("code", "3").put("name", "1.2").put("changeLog", "").put("url", "")
				.put("isForce", "0").put("date", "2016-02-01");
		// Code 3 is higher than the installed 2, but with an empty url no new version is reported.
		assertFalse(new VersionUpdate(v).hasNewVersion(app));
		v.put("url", "http://api.shop.example/files/app/x.apk");
		assertTrue(new VersionUpdate(v).hasNewVersion(app));
		// Code 2 only equals the installed code and is not higher, so nothing is offered; here the
		// code is put as an int instead of a string.
		v.put("code", 2);
		assertFalse(new VersionUpdate(v).hasNewVersion(app));
	}
}
