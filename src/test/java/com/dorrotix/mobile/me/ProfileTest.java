/*
 * Tests the personal info screen for a newly registered user: the summaries on its rows, editing
 * name, sex, phone and area through EditActivity, and changing the avatar through gallery, crop
 * and upload. open registers a fresh phone and then opens the screen. edit and answerWithPicture
 * play the part of the other screens, either by building EditActivity from the requested intent or
 * by writing a picture file, and then hand the result back with receiveResult. Saved values are
 * confirmed by fetching the user from the server again. Native graphics mode lets the test draw
 * and compress real bitmaps.
 */
package com.dorrotix.mobile.me;

import static com.dorrotix.mobile.AppTestSupport.waitFor;
import static com.dorrotix.mobile.me.MeScreens.WAIT;
import static com.dorrotix.mobile.me.MeScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dorrotix.backend.BackendServer;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.material.widget.PreferenceNormal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Issue 7, profile: rows, avatar change, large avatar, editing each field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
	private BackendServer server;
	private PersonalInfoActivity profile;

	@Before
	public void setUp() {
		// The server is kept because registration reads the verification code it sent.
		server = AppTestSupport.server();
	}

	private void open(String phone) {
		// Each test passes its own phone number, so no two tests register the same number.
		MeScreens.register(server, phone, "secret1");
		profile = Robolectric.setupActivity(PersonalInfoActivity.class);
	}

	private String summary(int id) {
		return ((PreferenceNormal) profile.findViewById(id)).getSummary();
	}

	/** Taps a row, lets EditActivity do its part, and hands its result back; returns the edit screen. */
	private EditActivity edit(int rowId, java.util.function.Consumer<EditActivity> user) {
		profile.findViewById(rowId).performClick();
		// The row starts EditActivity for a result; the request's intent carries what the edit
		// screen shows and is reused to return the result.
		ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, request.intent).setup().get();
		user.accept(edit);
		// The title bar's right button saves, and the helper waits until the edit screen finishes.
		edit.findViewById(R.id.btn_right).performClick();
		assertTrue(waitFor(edit::isFinishing, WAIT));
		ShadowActivity se = shadowOf(edit);
		// A finished activity's result is not delivered to the profile automatically in the test,
		// so it is passed on here by hand.
		shadowOf(profile).receiveResult(request.intent, se.getResultCode(), se.getResultIntent());
		return edit;
	}

	private static void text(EditActivity e, String s) {
		((EditText) e.findViewById(R.id.edittext)).setText(s);
	}

	@Test
	public void eachEditSendsItsFieldAndShowsIt() {
		open("13900000101");
		assertEquals("13900000101", summary(R.id.personal_name));
		assertEquals("未设置", summary(R.id.personal_sex));
		assertEquals("未设置", summary(R.id.personal_position));

		edit(R.id.personal_name, e -> text(e, "小明"));
		assertEquals("已保存", toast());
		// Tapping the male option sets sex, which the summary shows and the server stores as 1.
		edit(R.id.personal_sex, e -> e.findViewById(R.id.male_layout).performClick());
		edit(R.id.personal_phone, e -> text(e, "13900000102"));
		edit(R.id.personal_position, e -> text(e, "上海"));
		assertEquals("小明", summary(R.id.personal_name));
		assertEquals("男", summary(R.id.personal_sex));
		assertEquals("13900000102", summary(R.id.personal_phone));
		assertEquals("上海", summary(R.id.personal_position));

		UserInfo user = UserInfo.getInstance();
		boolean[] done = new boolean[1];
		// Fetching the user again proves that every edit reached the server, not just the screen.
		user.fetchUserInfoFromServer(new FetchUserInfoListener() {
			public void onFetchSuccess() { done[0] = true; }
			public void onFetchFail() { }
		});
		assertTrue(waitFor(() -> done[0], WAIT));
		assertEquals("小明", user.nick);
		assertEquals(1, user.sex);
		assertEquals("13900000102", user.phone);
		assertEquals("上海", user.location);
	}

	@Test
	public void emptyOrUnchangedValueIsNotSent() {
		open("13900000103");
		int toasts = ShadowToast.shownToastCount();
		// An empty name and an area left untouched both end with RESULT_CANCELED, show no toast,
		// and leave the summary unchanged.
		EditActivity name = edit(R.id.personal_name, e -> text(e, ""));
		EditActivity area = edit(R.id.personal_position, e -> { });
		assertEquals("未设置", ((EditText) area.findViewById(R.id.edittext)).getHint().toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(name).getResultCode());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(area).getResultCode());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals("13900000103", summary(R.id.personal_name));
	}

	/** Plays the gallery (answers with a picked picture) or the crop screen (writes where it is asked to). */
	private void answerWithPicture(int color) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
		// A crop request names an output file in EXTRA_OUTPUT and a gallery request does not: the
		// crop answer writes a 128×128 picture there and returns no data, while the gallery answer
		// writes a 300×200 picture to the cache directory and returns its URI.
		Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = out != null ? new File(out.getPath()) : new File(profile.getCacheDir(), "picked.jpg");
		Bitmap bmp = Bitmap.createBitmap(out != null ? 128 : 300, out != null ? 128 : 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream f = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK,
				out != null ? null : new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void avatarFromGalleryIsCroppedUploadedAndSaved() throws Exception {
		open("13900000104");
		profile.findViewById(R.id.personal_avatar).performClick();
		// Item 1 of the avatar dialog starts the gallery; the first answer plays the gallery and
		// the second plays the crop, after which the upload runs.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		answerWithPicture(0xFF3366CC);
		answerWithPicture(0xFF3366CC);
		assertTrue(waitFor(() -> "新头像已保存".equals(toast()), WAIT));

		UserInfo user = UserInfo.getInstance();
		boolean[] done = new boolean[1];
		user.fetchUserInfoFromServer(new FetchUserInfoListener() {
			public void onFetchSuccess() { done[0] = true; }
			public void onFetchFail() { }
		});
		assertTrue(waitFor(() -> done[0], WAIT));
		assertNotNull(user.avatar);
		HttpURLConnection c = (HttpURLConnection) new URL(
				com.cy.volley.toolbox.Volley.rewriteUrl(user.avatar)).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("image/"));
	}

	@Test
	public void failedUploadSaysSoOnceAndLargeAvatarOpens() throws Exception {
		open("13900000105");
		// Tapping the avatar picture opens a dialog that holds the large picture.
		profile.findViewById(R.id.personal_avatar_img).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pic));

		profile.findViewById(R.id.personal_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		answerWithPicture(0xFF33AA66);
		String api = System.getProperty("dorrotix.api");
		// Points the API at an unreachable local port for the upload only; the previous value is
		// restored in finally, so later code reaches the server again.
		System.setProperty("dorrotix.api", "http://127.0.0.1:1");
		try {
			int toasts = ShadowToast.shownToastCount();
			answerWithPicture(0xFF33AA66);
			assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts, WAIT));
			// Waits a fixed 300 ms so that any second failure toast arriving late is counted.
			waitFor(() -> false, 300);
			// Exactly one toast, carrying the upload-failed message.
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals("上传头像失败，请稍后再试", toast());
		} finally {
			System.setProperty("dorrotix.api", api);
		}
	}
}
