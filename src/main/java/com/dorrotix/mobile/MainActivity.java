package com.dorrotix.mobile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dorrotix.mobile.base.BaseFragment;
import com.dorrotix.mobile.base.BaseMainFragmentActivity;
import com.dorrotix.mobile.brands.BrandsTabFragment;
import com.dorrotix.mobile.circle.CircleTabFragment;
import com.dorrotix.mobile.homepage.HomePageTabFragment;
import com.dorrotix.mobile.live.LiveTabFragment;
import com.dorrotix.mobile.me.MeTabFragment;
import com.dorrotix.mobile.widget.TabPageIndicator;

/**
 * The main screen: the five tab fragments in a pager under the tab bar. Tapping the tab that is
 * already shown calls that fragment's onTabReSelected().
 */
public class MainActivity extends BaseMainFragmentActivity implements ViewPager.OnPageChangeListener,
		TabPageIndicator.OnTabReselectedListener {
	private BaseFragment[] mFragments;
	private int[] mTabTitles = { R.string.home_title, R.string.tab_brands, R.string.tab_friends, R.string.tab_live,
			R.string.tab_me };
	private int[] mTabIcons = { R.drawable.tab_ic_home, R.drawable.tab_ic_brands, R.drawable.tab_ic_circle,
			R.drawable.tab_ic_live, R.drawable.tab_ic_me };
	/** Set when a page was selected since the last tab tap or the end of a swipe. */
	private boolean mPageChanged;

	@Override
	protected void initContent() {
		super.initContent();
		mFragments = new BaseFragment[] { HomePageTabFragment.newInstance(), BrandsTabFragment.newInstance(),
				CircleTabFragment.newInstance(), LiveTabFragment.newInstance(), MeTabFragment.newInstance() };
		ViewPager pager = (ViewPager) findViewById(R.id.main_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mFragments.length;
			}

			@Override
			public Fragment getItem(int position) {
				return mFragments[position];
			}
		});
		pager.setOffscreenPageLimit(mFragments.length);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.main_tab_indicator);
		indicator.setShowSpliter(false);
		indicator.setTitleSelector(R.drawable.tabpage_text_color_selector);
		for (int i = 0; i < mFragments.length; i++) {
			indicator.addTitle(mTabTitles[i], mTabIcons[i]);
		}
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(this);
		indicator.setOnTabReselectedListener(this);
	}

	@Override
	public void onTabReselected(int position) {
		// The indicator reports every tap, after selecting the page; only a tap on the page that
		// was already shown counts.
		if (!mPageChanged) {
			mFragments[position].onTabReSelected();
		}
		mPageChanged = false;
	}

	@Override
	public void onPageSelected(int position) {
		mPageChanged = true;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			mPageChanged = false;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
}
