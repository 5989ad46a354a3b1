/*
 * Covers the contact screen and the customer-service chat against the backend, with setUp clearing
 * the session so each test starts signed out. The first test copies a contact row to the clipboard
 * and is sent to login when it submits while signed out. After signing in, it picks and crops a
 * gallery picture by feeding activity results back, and submits a question that is checked through
 * the server's last recorded question. The second test fills UserInfo and a goods model, opens the
 * chat through MeiQiaManager, and checks the client info and the pre-sent goods text and image,
 * which are shown only the first time for the same goods.
 */
package com.dorrotix.mobile.settings;

import static com.dorrotix.mobile.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotix.backend.BackendServer;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.goods.details.model.GoodsDetailsResponseModel;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.meiqia.MeiQiaManager;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Issue 10, jobs 3 and 5: contact us (contact rows, a question with a picture) and the customer service chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {
	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		// With no session the user counts as signed out, which is what sends the first submit to
		// the login screen.
		UserInfo.getInstance().sessionId = null;
	}

	/**
	 * Writes a 200×200 single-colour JPEG at quality 90, giving the crop and goods-image steps a
	 * real image file to load.
	 */
	private static void writeJpeg(File f) throws Exception {
		Bitmap pic = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		pic.eraseColor(0xFF3A8EE6);
		FileOutputStream out = new FileOutputStream(f);
		pic.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void contactRowsCopyAndAQuestionWithAPictureIsSubmitted() throws Exception {
		ContactUSActivity contact = Robolectric.setupActivity(ContactUSActivity.class);
		// The qq row's button copies that row's content string; both the clipboard and a toast
		// confirm it.
		contact.findViewById(R.id.qq).findViewById(R.id.btn).performClick();
		ClipboardManager clip = (ClipboardManager) contact.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(contact.getString(R.string.contact_us_qq_content), clip.getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		// submitting asks for a login first
		contact.findViewById(R.id.submit_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
		// The started login intent is only recorded, so a login screen is built separately to sign
		// in. Up to 10 s are allowed for the backend's answer to close it.
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_id)).setText("13800138000");
		((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
		login.findViewById(R.id.login).performClick();
		assertTrue(waitFor(login::isFinishing, 10000));

		// Once signed in, submitting with empty text only toasts a request for content.
		contact.findViewById(R.id.submit_btn).performClick();
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());

		// a picture from the gallery, cropped
		contact.findViewById(R.id.pic).performClick();
		// Item 1 of the picture dialog is the gallery choice, which starts ACTION_PICK for a
		// result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(contact).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Returning a content Uri from the pick makes the activity start a crop for a result.
		shadowOf(contact).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(contact).getNextStartedActivityForResult().intent;
		// EXTRA_OUTPUT names the file the crop is expected to fill, so the test writes a JPEG
		// there before reporting success. The activity then shows it in the pic view.
		writeJpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(contact).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertNotNull(((ImageView) contact.findViewById(R.id.pic)).getDrawable());

		((EditText) contact.findViewById(R.id.edittext)).setText(" 视频无法播放 ");
		// The text has spaces around it, and the question the server stores has them trimmed.
		contact.findViewById(R.id.submit_btn).performClick();
		assertTrue(waitFor(contact::isFinishing, 10000));
		assertEquals("已提交", ShadowToast.getTextOfLatestToast());
		JSONObject q = new JSONObject(server.lastQuestion());
		assertEquals("视频无法播放", q.getString("questionContent"));
		// The picture is uploaded first, and its URL under /files/upload/ on the server is what
		// the question carries.
		assertTrue(q.getString("imageUrl").startsWith(server.baseUrl() + "/files/upload/"));
	}

	@Test
	public void customerServiceShowsTheClientAndTheGoodsItWasGiven() throws Exception {
		// Setting the session directly counts as signed in; the nick is left empty on purpose for
		// the name check below.
		UserInfo user = UserInfo.getInstance();
		user.sessionId = "a-session";
		user.nick = "";
		user.phone = "13800138000";
		user.sex = 1;
		// goodsPrice 128000 and bookPrice 5000 are in hundredths: below they show as 1280.00 and
		// 50.00.
		GoodsDetailsResponseModel.Goods goods = new GoodsDetailsResponseModel(new JSONObject(
				"{\"body\":{\"item\":{\"goodsId\":42,\"goodsName\":\"真丝围巾\",\"goodsPrice\":128000,\"bookPrice\":5000}}}"))
				.body.item;
		File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "goods.jpg");
		writeJpeg(img);
		Activity details = Robolectric.setupActivity(Activity.class);

		MeiQiaManager.getInstance().openGoodsChat(details, goods, img);
		// openGoodsChat only starts an intent from the given activity; the chat screen is built
		// from that intent so it can be inspected.
		Intent chat = shadowOf(details).getNextStartedActivity();
		MQConversationActivity screen = Robolectric.buildActivity(MQConversationActivity.class, chat).setup().get();
		String client = ((TextView) screen.findViewById(R.id.mq_client_info)).getText().toString();
		// With an empty nick, the phone number is expected as the name, and sex 1 shows as 男.
		assertTrue(client, client.contains("name：13800138000") && client.contains("gender：男"));
		assertEquals("商品ID：42\n商品名：真丝围巾\n预付订金：50.00\n价格：1280.00",
				((TextView) screen.findViewById(R.id.mq_pre_send_text)).getText().toString());
		assertNotNull(((ImageView) screen.findViewById(R.id.mq_pre_send_image)).getDrawable());

		// the same goods again: nothing is pre-sent a second time
		MeiQiaManager.getInstance().openGoodsChat(details, goods, img);
		screen = Robolectric.buildActivity(MQConversationActivity.class, shadowOf(details).getNextStartedActivity())
				.setup().get();
		// The second open of goods 42 hides both pre-send views.
		assertEquals(View.GONE, screen.findViewById(R.id.mq_pre_send_text).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.mq_pre_send_image).getVisibility());
	}
}
