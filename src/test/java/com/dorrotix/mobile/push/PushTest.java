/*
 * Feeds push messages to the handlers the app has registered, through PushAgent.handleMessage, and
 * checks what the user sees. message() builds a UMessage with a fixed title and text plus the
 * given display type, builder id and custom payload. A custom message should only toast its
 * payload. A notification message with builder id 1 should post a notification built from
 * R.layout.notification_view, and tapping it toasts the same payload. waitFor allows up to 5 s
 * because both toasts appear asynchronously.
 */
package com.dorrotix.mobile.push;

import static com.dorrotix.mobile.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import com.dorrotix.mobile.R;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 10, job 6: the push handlers ZXApplication registers, fed through the push stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static UMessage message(String type, int builderId, String custom) {
		UMessage msg = new UMessage();
		msg.display_type = type;
		msg.builder_id = builderId;
		msg.title = "新课上线";
		msg.text = "零基础学投资理财，限时优惠";
		msg.custom = custom;
		return msg;
	}

	@Test
	public void customMessagesToastAndTheCustomNotificationIsPostedAndClicked() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PushAgent push = PushAgent.getInstance(app);
		// A custom-type message shows its custom field as the toast text.
		push.handleMessage(message(UMessage.DISPLAY_TYPE_CUSTOM, 0, "今晚八点直播"));
		assertTrue(waitFor(() -> "今晚八点直播".equals(ShadowToast.getTextOfLatestToast()), 5000));

		// This message uses builder id 1 and is expected to produce the custom notification layout
		// checked below.
		push.handleMessage(message(UMessage.DISPLAY_TYPE_NOTIFICATION, 1, "open:course/3"));
		// The test takes the first posted notification, so the custom message above must not have
		// posted one.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertNotNull(n.getSmallIcon());
		assertEquals(R.layout.notification_view, n.contentView.getLayoutId());
		// The RemoteViews are inflated into a throwaway parent so the texts and icons set on them
		// can be read back.
		View view = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("新课上线", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
		assertEquals("零基础学投资理财，限时优惠", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());
		assertNotNull(((ImageView) view.findViewById(R.id.notification_large_icon)).getDrawable());
		assertNotNull(((ImageView) view.findViewById(R.id.notification_small_icon)).getDrawable());

		// a tap: the click handler runs off the main thread, as in the SDK, and its toast still shows
		n.contentIntent.send();
		// The payload passes through unchanged to the toast text.
		assertTrue(waitFor(() -> "open:course/3".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
