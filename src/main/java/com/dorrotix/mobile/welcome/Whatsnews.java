/*
 * Decides at launch whether to show the guide pages: when the stored version code is -1 or lower
 * than the installed one, it shows three full-screen image pages in a pager; otherwise it opens
 * SplashActivity and closes at once. In both cases the stored code is brought up to date, so the
 * guide appears once per version. The pages are built once in initViews and handed out unchanged
 * by the adapter made in setListeners, and tapping the last page opens MainActivity.
 */
package com.dorrotix.mobile.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorrotix.mobile.MainActivity;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseActivity;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.SharedPreferenceUtils;
import com.dorrotix.mobile.utils.StatisticsUtils;

import java.util.ArrayList;

//首次进入程序和程序版本更新时需要引导开机界面
public class Whatsnews extends BaseActivity {
	private ViewPager mViewPager;
	private ArrayList<WhatsnewsItem> views = new ArrayList<WhatsnewsItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 如果是新版本或者第一次打开应用程序显示引导页，并进行版本号的更新
		if (!isNewVersion(this)) {
			LogUtils.Log("start SplashActivity");
			startSpecialActivity(SplashActivity.class);
			SharedPreferenceUtils.updateOldVersionCode(this);
			// Nothing to show here; without finish the empty screen would stay under the splash.
			finish();
		} else {
			SharedPreferenceUtils.updateOldVersionCode(this);
			setContentView(R.layout.whatsnew_viewpager);
			initViews();
			setListeners();
		}

	}

	/**
	 * Overrides back without calling super, so the back key does nothing while the guide is shown.
	 */
	public void onBackPressed() {

	}

	private void startSpecialActivity(Class cls) {
		Intent it = new Intent();
		it.setClass(this, cls);
		startActivity(it);
	}

	// 判断是否是第一次打开程序或者旧版本号小于新版本号
	private boolean isNewVersion(Context context) {
		final int oldVersionCode = SharedPreferenceUtils
				.getOldVersionCode(context);
		// Example: stored 3 with installed 5 returns true; stored 5 with installed 5 returns
		// false.
		return oldVersionCode == -1
				|| (oldVersionCode < StatisticsUtils.getVersionCode(context));
	}

	// 初始化视图
	private void initViews() {
		WhatsnewsItem newsItem = new WhatsnewsItem(this);
		newsItem.setContent(R.drawable.welcome_1);
		views.add(newsItem);

		newsItem = new WhatsnewsItem(this);
		newsItem.setContent(R.drawable.welcome_2);
		views.add(newsItem);

		newsItem = new WhatsnewsItem(this);
		newsItem.setContent(R.drawable.welcome_3);
		newsItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSpecialActivity(MainActivity.class);
				overridePendingTransition(-1, R.anim.activity_close_whatsnew);
				// The guide is finished 1000 ms after the tap, posted through the pager's handler
				// rather than at once.
				mViewPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						Whatsnews.this.finish();
					}
				}, 1000);
			}
		});
		views.add(newsItem);
		// The pager is looked up last, and setListeners uses it, so setListeners must run after
		// this method.
		mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
	}

	private void setListeners() {
		// The adapter hands out the same three prebuilt views: instantiateItem adds the view at
		// the position and returns it as its key, and destroyItem removes it, so isViewFromObject
		// compares by identity.
		PagerAdapter pagerAdapter = new PagerAdapter() {
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public int getCount() {
				return views.size();
			}

			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));

			}

			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));

				return views.get(position);
			}
		};

		mViewPager.setAdapter(pagerAdapter);
	}

}
