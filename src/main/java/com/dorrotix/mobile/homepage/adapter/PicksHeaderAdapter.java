/*
 * Serves banners to a ViewPager, one freshly inflated image page per stored entry. With infinity
 * on, N banners are stored as N+2 pages, with a copy of the last before the list and of the first
 * after it. getValidCount reports only the real N, for sizing dot indicators, while getBanner and
 * getCount work on the stored pages including the copies.
 */
package com.dorrotix.mobile.homepage.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.homepage.model.TopRecommendResponseModel;

import java.util.ArrayList;
import java.util.List;

public class PicksHeaderAdapter extends PagerAdapter implements View.OnClickListener {

    private List<TopRecommendResponseModel.Banner> models;

    private Activity mActivity;
    /**
     * Read by initData and getValidCount, so set it before initData, since the stored copies
     * depend on it.
     */
    private boolean infinity = false;

    public PicksHeaderAdapter(Activity activity, boolean infinity) {
        mActivity = activity;
        this.infinity = infinity;
        models = new ArrayList<>();

    }

    public void setInfinity(boolean infinity) {
        this.infinity = infinity;
    }

    public void reset() {
        models.clear();
    }

    /**
     * Appends to models, so call reset first. With infinity on, N banners become N+2 pages: last,
     * 1..N, first. An empty list then fails on banners.get(-1).
     */
    public void initData(List<TopRecommendResponseModel.Banner> banners) {
        if (infinity) {
            models.add(banners.get(banners.size() - 1));
        }
        for (TopRecommendResponseModel.Banner model : banners) {
            models.add(model);
        }
        if (infinity) {
            models.add(banners.get(0));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Every page is inflated anew; no view is reused across positions.
        View convertView = View.inflate(mActivity, R.layout.picks_courses_header_item, null);
        TopRecommendResponseModel.Banner model = models.get(position);
        // Without a URL the image keeps the layout's own picture. Otherwise the loader shows the
        // loading drawable, then the image or the error drawable.
        if (!TextUtils.isEmpty(model.imageUrl)) {
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            VolleyManager.getInstance().getImageLoader().get(model.imageUrl,
                    ImageLoader.getImageListener(imageView, R.drawable.default_load_image,
                            R.drawable.default_load_err_image));
        }
        container.addView(convertView);
        return convertView;
    }

    public int getValidCount() {
        // When wrapped, the two copies are left out: five pages give 3, and fewer than three pages
        // give 0.
        return infinity ? models.size() - 2 > 0 ? models.size() - 2 : 0 : models.size();
    }

    public TopRecommendResponseModel.Banner getBanner(int position) {
        return models.get(position);
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the ViewPager that no existing page keeps its place, so on a
        // data-set change every page is destroyed and built again.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View v) {

    }

}
