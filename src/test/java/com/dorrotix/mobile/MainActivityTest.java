/*
 * Sets up the main screen and makes its search result visible. It then clicks the second of its
 * five tabs twice: the first click switches the pager to page 1 and leaves the result shown, while
 * the second click on the already shown tab hides it.
 */
package com.dorrotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void tappingTheShownTabAgainCallsItsOnTabReSelected() {
		AppTestSupport.server();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The indicator's first child holds one view per tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tab_indicator)).getChildAt(0);
		assertEquals(5, tabs.getChildCount());
		// the brands tab resets a shown search result when it is re-selected
		View searchResult = main.findViewById(R.id.search_result);
		searchResult.setVisibility(View.VISIBLE);

		tabs.getChildAt(1).performClick();
		// Idling runs the work the click posted to the main looper before the pager is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
		assertEquals(View.VISIBLE, searchResult.getVisibility());

		tabs.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Re-selecting the tab makes the result INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, searchResult.getVisibility());
	}
}
