// Stand-in for the MeiQia chat SDK's chat screen (com.meiqia.meiqiasdk.activity.MQConversationActivity).
// No chat service is reached: the screen shows the client details, and the text and picture it
// was asked to send first.
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotix.mobile.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MQConversationActivity extends Activity {

	public static final String EXTRA_CLIENT_INFO = "clientInfo";
	public static final String EXTRA_PRE_SEND_TEXT = "preSendText";
	public static final String EXTRA_PRE_SEND_IMAGE_PATH = "preSendImagePath";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mq_conversation);

		@SuppressWarnings("unchecked")
		HashMap<String, String> clientInfo = (HashMap<String, String>) getIntent()
				.getSerializableExtra(EXTRA_CLIENT_INFO);
		StringBuilder sb = new StringBuilder();
		if (clientInfo != null) {
			for (Map.Entry<String, String> e : new TreeMap<String, String>(clientInfo).entrySet()) {
				sb.append(e.getKey()).append("：").append(e.getValue()).append('\n');
			}
		}
		((TextView) findViewById(R.id.mq_client_info)).setText(sb.toString().trim());

		TextView text = (TextView) findViewById(R.id.mq_pre_send_text);
		String preSendText = getIntent().getStringExtra(EXTRA_PRE_SEND_TEXT);
		if (preSendText != null) {
			text.setText(preSendText);
		} else {
			text.setVisibility(View.GONE);
		}

		ImageView image = (ImageView) findViewById(R.id.mq_pre_send_image);
		String imagePath = getIntent().getStringExtra(EXTRA_PRE_SEND_IMAGE_PATH);
		if (imagePath != null) {
			image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		} else {
			image.setVisibility(View.GONE);
		}
	}
}
