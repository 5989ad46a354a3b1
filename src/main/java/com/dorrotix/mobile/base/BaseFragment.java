/*
 * Base for fragments hosted by BaseFragmentActivity that show a shared title bar with search and
 * cart buttons and a cart-count bubble. The fragment stays registered with the default EventBus
 * from create to destroy, so cart-count change events update the bubble. onResume also re-reads
 * the count from CartManager in case it changed while the fragment was paused. Subclasses call
 * initCommonHeader from their view setup to build the bar; until then mNumView is null and both
 * updates are skipped. loadDataDelay is a hook that runs from onActivityCreated if a subclass set
 * loadedDataBeforeViewInitialized earlier.
 */
package com.dorrotix.mobile.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.cart.CartActivity;
import com.dorrotix.mobile.cart.CartManager;
import com.dorrotix.mobile.cart.ShopCartNumChangedEvent;
import com.dorrotix.mobile.search.GoodsSearchActivity;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.NumBubbleTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseFragment extends Fragment {
	protected BaseFragmentActivity activity;

	protected RelativeLayout mTopBar;

	protected boolean isViewInitialized = false;

	protected boolean loadedDataBeforeViewInitialized = false;

	protected NumBubbleTextView mNumView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// For any other host the field stays null; getBaseActivity, the cart button and onResume
		// all read it.
		if (activity instanceof BaseFragmentActivity) {
			this.activity = (BaseFragmentActivity) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mNumView != null) {
			mNumView.setNum(CartManager.getInstance(
					activity).getCartNum());
		}
	}

	@Subscribe
	public void onEventMainThread(final ShopCartNumChangedEvent event) {
		if (mNumView != null) {
			// The update is posted to the bubble's own queue, so setNum runs on the view's thread
			// whichever thread delivered the event.
			mNumView.post(new Runnable() {

				@Override
				public void run() {
					mNumView.setNum(event.getNum());
				}
			});
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is set before the check, so a loadDataDelay override that consults
		// isViewInitialized sees true.
		isViewInitialized = true;
		if (loadedDataBeforeViewInitialized) {
			loadDataDelay();
		}
	}

	public BaseFragmentActivity getBaseActivity() {
		return activity;
	}

	public void onTabReSelected() {

	}

	protected void loadDataDelay() {

	}

	protected void initCommonHeader(final Context context, View rootView,
			int titleId) {
		// The root view must contain theme_titlebar, btn_search, btn_cart and tv_titlebar. The
		// bubble is added inside theme_titlebar.
		mTopBar = (RelativeLayout) rootView.findViewById(R.id.theme_titlebar);
		rootView.findViewById(R.id.btn_search).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								GoodsSearchActivity.class);
						startActivity(intent);
					}
				});
		rootView.findViewById(R.id.btn_cart).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CartActivity.startSelf(activity);
					}
				});

		TextView tv = (TextView) rootView.findViewById(R.id.tv_titlebar);
		// titleId is a string resource id, not literal text.
		tv.setText(titleId);
		// cart count bubble in the top-right corner of the title bar
		mNumView = new NumBubbleTextView(getActivity(), null);
		mNumView.setBorderSize(1);
		mNumView.setBackgroundColor(getResources().getColor(R.color.orange));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewUtils.dipToPixel(22),
				ViewUtils.dipToPixel(22));
		mNumView.setShadowColor(getResources().getColor(R.color.transparent));
		// RelativeLayout.TRUE pins the bubble to the top-right corner.
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.setMargins(0, ViewUtils.dipToPixel(3), ViewUtils.dipToPixel(3), 0);
		mTopBar.addView(mNumView, params);
		mNumView.setVisibility(View.INVISIBLE);
	}
}
