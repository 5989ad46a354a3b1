/*
 * Drives the launch flow under Robolectric. A fresh Whatsnews shows a three-page guide whose last
 * page opens MainActivity. A second Whatsnews built afterwards finishes at once and starts
 * SplashActivity, which starts MainActivity after a short delay and then finishes. The second
 * build behaves differently only because of what the first run left behind, so the two halves must
 * stay in this order within one test.
 */
package com.dorrotix.mobile.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorrotix.mobile.MainActivity;
import com.dorrotix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void guideOnFirstRunThenSplashBothLeadIntoMainActivity() {
		// first run: the three guide pages; tapping the last opens MainActivity
		Whatsnews guide = Robolectric.buildActivity(Whatsnews.class).setup().get();
		assertFalse(guide.isFinishing());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.whatsnew_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// Jumps to the third page without animation; idling the main looper lets the pager lay
		// that page out as a child before its listener is searched for.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		View lastPage = null;
		// The page that opens the app is found as a pager child with a click listener, the last
		// such child if there are several; if none has one, lastPage stays null and performClick
		// throws.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				lastPage = pager.getChildAt(i);
			}
		}
		lastPage.performClick();
		// The shadow only records the started intent, so nothing is actually launched and the
		// check compares the target class.
		assertStarted(MainActivity.class, shadowOf(guide).getNextStartedActivity());

		// later launches: the splash, with the launcher gone from the back stack, so Back from
		// MainActivity leaves the app
		Whatsnews launcher = Robolectric.buildActivity(Whatsnews.class).setup().get();
		// Finishing straight after setup shows the launcher called finish while it was being
		// created, which keeps it off the back stack.
		assertTrue(launcher.isFinishing());
		Intent toSplash = shadowOf(launcher).getNextStartedActivity();
		assertStarted(SplashActivity.class, toSplash);
		// The splash is built from the very intent the launcher sent, so any extras it carried
		// reach it.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
		// Nothing may start before the delay; idleFor then advances the paused main looper by two
		// seconds and runs the delayed work, so the splash delay must be at most two seconds.
		assertTrue(shadowOf(splash).getNextStartedActivity() == null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertStarted(MainActivity.class, shadowOf(splash).getNextStartedActivity());
		assertTrue(splash.isFinishing());
	}

	/**
	 * Compares component class names only, ignoring flags and extras; a null intent fails with a
	 * NullPointerException rather than an assertion message.
	 */
	private static void assertStarted(Class<?> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}
}
