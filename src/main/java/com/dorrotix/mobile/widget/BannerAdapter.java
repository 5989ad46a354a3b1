/*
 * Pager adapter over image URLs that inflates a fresh page for each position and loads its image
 * through the shared Volley image loader, showing a placeholder while loading and an error image
 * on failure. In looping mode, initData surrounds the list with copies of its last and first URLs,
 * and getValidCount gives the count without them.
 */
package com.dorrotix.mobile.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends PagerAdapter implements View.OnClickListener {

	private boolean infinity = false;

	private List<String> urls;
	private Context mContext;

	public BannerAdapter(Context context, boolean infinity) {
		mContext = context;
		this.infinity = infinity;
		urls = new ArrayList<String>();
	}

	public void setInfinity(boolean infinity) {
		this.infinity = infinity;
	}

	public void reset() {
		urls.clear();
	}

	/**
	 * Appends to urls, so reset must come first; in looping mode the input must not be empty.
	 * Example: [a,b,c] becomes [c,a,b,c,a].
	 */
	public void initData(List<String> banners) {
		if (infinity) {
			urls.add(banners.get(banners.size() - 1));
		}
		for (String str : banners) {
			urls.add(str);
		}
		if (infinity) {
			urls.add(banners.get(0));
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);

	}

	/**
	 * within-screen update can't be animated. Return POSITION_NONE, notify
	 * the whole data has changed
	 */
	@Override
	public int getItemPosition(Object object) {
		return  POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = View.inflate(mContext, R.layout.banner_item, null);
		// An empty URL skips the image request for that page.
		if (!TextUtils.isEmpty(urls.get(position))) {
			VolleyManager
			.getInstance()
			.getImageLoader()
			.get(urls.get(position),
					ImageLoader.getImageListener((ImageView) view
							.findViewById(R.id.image),
							R.drawable.default_load_image,
							R.drawable.default_load_err_image));
		}
		container.addView(view);
		return view;
	}

	public int getValidCount() {
		// Example: five stored URLs in looping mode give 3; in that mode, fewer than three give 0.
		return infinity ? (((urls.size() - 2) > 0 ? (urls.size() - 2) : 0))
				: urls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	public String getItem(int position) {
		return urls.get(position);
	}

}
