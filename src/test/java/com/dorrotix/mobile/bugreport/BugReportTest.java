/*
 * Starts BugReportActivity from an intent that carries a fixed crash text and, when given, the
 * path the report was saved to, then reads the screen back. The stack text is shown in full with
 * only the app's package name coloured red. The tips line names the save path, or says saving
 * failed when no path came, and the ok button closes the screen.
 */
package com.dorrotix.mobile.bugreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.dorrotix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 10, job 7: the crash report screen as CrashHandler starts it in dev and test builds (the
 * publish build only ends the process), driven here from its own intent.
 */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest {

	private static BugReportActivity report(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BugReportActivity.class)
				.putExtra("crash_info", "Exception: boom\njava.lang.IllegalStateException: boom\n"
						+ "\tat com.dorrotix.mobile.MainActivity.onCreate(MainActivity.java:42)");
		// With a null path the extra is left out entirely, which is what makes the screen show the
		// could-not-save message.
		if (path != null) {
			intent.putExtra("path", path);
		}
		return Robolectric.buildActivity(BugReportActivity.class, intent).setup().get();
	}

	@Test
	public void theReportShowsTheCrashWithTheAppsFramesInRedAndWhereItWasSaved() {
		BugReportActivity saved = report("/sdcard/dorrotix/cache/bugreport/crash-2016-01-15-10-00-00.txt");
		TextView info = (TextView) saved.findViewById(R.id.info);
		assertTrue(info.getText().toString().endsWith("at com.dorrotix.mobile.MainActivity.onCreate(MainActivity.java:42)"));
		Spanned text = (Spanned) info.getText();
		ForegroundColorSpan[] red = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, red.length);
		assertEquals(Color.RED, red[0].getForegroundColor());
		// The single red span covers only the package name inside the app's frame, not the whole
		// frame line, and the exception lines get none.
		assertEquals("com.dorrotix.mobile", text.subSequence(text.getSpanStart(red[0]), text.getSpanEnd(red[0])).toString());
		assertEquals("Crash info already saved to:\n/sdcard/dorrotix/cache/bugreport/crash-2016-01-15-10-00-00.txt",
				((TextView) saved.findViewById(R.id.tips)).getText().toString());
		saved.findViewById(R.id.ok).performClick();
		assertTrue(saved.isFinishing());

		assertEquals("Can not save crash info to SD card!",
				((TextView) report(null).findViewById(R.id.tips)).getText().toString());
	}
}
