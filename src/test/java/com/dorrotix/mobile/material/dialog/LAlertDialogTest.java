/*
 * Builds an LAlertDialog with a title, a message and two buttons, and checks the button label and
 * how each button click reaches its listener. Each listener records the "which" code it is given,
 * so the order and the values of the clicks can be compared. Only the negative listener dismisses
 * the dialog, which shows that a click by itself leaves the dialog open. A second dialog built
 * with just a message checks that the negative button is hidden.
 */
package com.dorrotix.mobile.material.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dorrotix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LAlertDialogTest {

	@Test
	public void buttonsCallTheirListenersWithTheDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> which = new ArrayList<Integer>();
		LAlertDialog.Builder builder = new LAlertDialog.Builder(activity);
		builder.setTitle("退出");
		builder.setMessage("确定要退出当前账号？");
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int w) {
				which.add(w);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int w) {
				which.add(w);
				dialog.dismiss();
			}
		});
		LAlertDialog dialog = builder.create();
		dialog.show();
		// The positive button is a TextView whose text comes from the string resource passed to
		// setPositiveButton.
		TextView positive = (TextView) dialog.findViewById(R.id.alert_positive);
		assertEquals(activity.getString(R.string.yes), positive.getText().toString());

		// The positive listener does not dismiss, so the dialog must still be showing afterwards.
		positive.performClick();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.alert_negative).performClick();
		// The listeners get the standard BUTTON_POSITIVE and BUTTON_NEGATIVE codes, in click
		// order.
		assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), which);
		assertFalse(dialog.isShowing());

		// a button without a listener is not offered
		LAlertDialog single = new LAlertDialog.Builder(activity).setMessage("m").create();
		// The negative button of the message-only dialog exists in the layout but is GONE.
		assertEquals(View.GONE, single.findViewById(R.id.alert_negative).getVisibility());
	}
}
