/*
 * Main-screen base: sets the main layout, then runs initHeader and then initContent. Overrides of
 * initContent must call super to keep mTabContent set.
 */
package com.dorrotix.mobile.base;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.dorrotix.mobile.R;

public class BaseMainFragmentActivity extends BaseFragmentActivity {

	protected RelativeLayout mTabContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zx_main);
		initHeader();
		initContent();
	}

	protected void initHeader() {

	}

	protected void initContent() {
		mTabContent = (RelativeLayout) findViewById(R.id.tab_content);
	}

}
