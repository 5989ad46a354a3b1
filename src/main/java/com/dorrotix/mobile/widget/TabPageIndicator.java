/*
 * Builds a horizontally scrolling row of tabs, text or icon, from the titles registered with
 * addTitle, and keeps that row in step with a ViewPager. setViewPager makes this view the pager's
 * page change listener and calls notifyDataSetChanged, which builds one child view per title
 * inside mTabLayout. A tab click moves the pager, and the pager's callbacks lead back into
 * setCurrentItem and into the scroll fields that dispatchDraw uses to slide the indicator line
 * between tabs. Style, spliter and title color settings are read only while tabs are built, so
 * they must be set before the tabs are rebuilt. Each pager callback is also passed on to an
 * optional outer listener.
 */
package com.dorrotix.mobile.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.material.widget.LFrameLayout;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.ArrayList;

/**
 * This widget implements the dynamic action bar tab behavior that can change
 * across different configurations or circumstances.
 */
public class TabPageIndicator extends HorizontalScrollView implements
		IPageIndicator {
	/**
	 * Thickness of the indicator line in dp; dispatchDraw multiplies it by mDensity, so at a
	 * density of 3 the line is 6 pixels tall.
	 */
	private static final int INDICATOR_LINE_HEIGHT = 2;
	/** Title text padding. */
	private static final int padding = 0;
	/** Spliter width. */
	private static final int spliterWidth = 1;
	/** Number bubble size. */
	private static final int numberViewSize = ViewUtils.dipToPixel(20);

	/**
	 * Read by notifyDataSetChanged to decide whether every tab is built by addTextTab or by
	 * addImageTab.
	 */
	public enum Style {
		/** Tab page title is all text. */
		text,
		/** Tab page title is all icon. */
		image
	}

	/**
	 * Selects the edge of the indicator along which dispatchDraw paints the moving line.
	 */
	public enum IndicatorLinePosition {
		top, bottom
	}

	public interface OnTabReselectedListener {
		/**
		 * Callback for when a tab is touched.
		 * 
		 * @param position
		 *            Position of the touched tab.
		 */
		void onTabReselected(int position);
	}

	/**
	 * Read in each tab view's constructor; when true, every tab except the first gets a one-pixel
	 * divider.
	 */
	private boolean mShowSpliter = true;
	/**
	 * Reused on each draw to hold the sliding line's rectangle, so drawing allocates no new
	 * object.
	 */
	private RectF mRectF = new RectF();

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Sole child of this scroll view; its child order matches tab positions, so
	 * getChildAt(position) finds a tab.
	 */
	private final LinearLayout mTabLayout;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Page index and fractional offset last reported by onPageScrolled; dispatchDraw interpolates
	 * the line from these two values.
	 */
	private int mScrolledTabIndex = 0;
	private float mOffset = 0;

	/**
	 * Resource ids for one tab; text tabs show the title and add the icon only when its id is
	 * positive, while image tabs show only the icon id.
	 */
	public class TabTitle {
		public int titleResId;
		public int iconResId;

		public TabTitle(int titleResId, int iconResId) {
			this.titleResId = titleResId;
			this.iconResId = iconResId;
		}
	}

	/**
	 * The number of entries here, not the adapter's page count, decides how many tabs
	 * notifyDataSetChanged builds.
	 */
	private ArrayList<TabTitle> titles = new ArrayList<TabTitle>();

	/**
	 * Color state list resource for text tabs; 0 keeps the color from the TextView's style.
	 */
	private int mTitleColorSelector = 0;

	private float mTextPixelSize;

	/**
	 * Width cap computed in onMeasure and read by both tab classes during their own measuring; -1
	 * means no cap.
	 */
	private int mMaxTabWidth;
	/**
	 * Last position given to setCurrentItem; it is reused to re-center after a width change and
	 * after the tabs are rebuilt.
	 */
	private int mSelectedTabIndex;

	/**
	 * True if the user wants to delay click.
	 */
	private boolean mNeedDelayClick = false;

	private Style mStyle = Style.text;
	private float mDensity;

	private int iconSize;

	/**
	 * True if the tab line should be drawn
	 */
	private boolean mShowIndicatorLine = false;
	private IndicatorLinePosition mIndicatorLinePosition = IndicatorLinePosition.top;

	private OnTabReselectedListener mTabReselectedListener;

	/**
	 * Pending scroll-to-tab action, kept so a newer request or a detach can cancel it and a later
	 * attach can post it again.
	 */
	private Runnable mTabSelector;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	/**
	 * The same attributes are passed to the inner LinearLayout and read for the ripple wait flag
	 * and for the tab text size, which falls back to 12 dp when the attribute is absent.
	 */
	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);

		paint.setColor(context.getResources().getColor(
				R.color.tab_page_indicator_color));

		iconSize = context.getResources().getDimensionPixelSize(
				R.dimen.tab_main_page_icon_size);
		mDensity = context.getResources().getDisplayMetrics().density;

		mTabLayout = new LinearLayout(context, attrs);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.LButtonStyle);
		mNeedDelayClick = a.getBoolean(R.styleable.LButtonStyle_material_wait_for_ripple, false);
		a.recycle();

		a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
		mTextPixelSize = a.getDimension(R.styleable.ViewPagerIndicator_vpiTabTextSize, ViewUtils.dipToPixel(12));
		a.recycle();
	}

	public void setOnTabReselectedListener(OnTabReselectedListener listener) {
		mTabReselectedListener = listener;
	}

	public void setStyle(Style style) {
		mStyle = style;
	}

	public void setShowSpliter(boolean show) {
		this.mShowSpliter = show;
	}

	public void setShowIndicatorLine(boolean show) {
		this.mShowIndicatorLine = show;
	}

	/**
	 * Has no effect when the position holds no tab or holds an image tab, because only TabTextView
	 * carries a number bubble.
	 */
	public void setNumberTipsVisibility(int position, int visibility) {
		View curTab = mTabLayout.getChildAt(position);
		if (curTab instanceof TabTextView) {
			((TabTextView) curTab).setNumTipsVisibility(visibility);
		}
	}

	public void updateNumberTips(int position, int num) {
		View curTab = mTabLayout.getChildAt(position);
		if (curTab instanceof TabTextView) {
			((TabTextView) curTab).setNumTips(num);
		}
	}

	public void setIndicatorLinePosition(IndicatorLinePosition position) {
		mIndicatorLinePosition = position;
	}

	public void setTitleSelector(int selectorResId) {
		mTitleColorSelector = selectorResId;
	}

	/**
	 * Only records the title; no tab appears until notifyDataSetChanged or setViewPager rebuilds
	 * the row.
	 */
	public void addTitle(int titleRsid, int iconId) {
		titles.add(new TabTitle(titleRsid, iconId));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the top rule and the indicator line are painted over the
		// tabs.
		super.dispatchDraw(canvas);
		paint.setColor(getResources().getColor(R.color.tab_spliter_bg));
		// Draws a one-pixel top rule across the full screen width in the spliter color, then
		// switches the paint back to the indicator color.
		canvas.drawLine(0, 0, ViewUtils.getScreenWidth(getContext()), 1, paint);
		paint.setColor(getResources().getColor(
				R.color.tab_page_indicator_color));
		if (mShowIndicatorLine && mTabLayout.getChildCount() > 0) {
			int h = getHeight();
			int count = titles.size();
			final View cur = mTabLayout.getChildAt(mScrolledTabIndex);
			// The last tab has no next tab to slide toward, so the line covers only that tab.
			if (mScrolledTabIndex == (count - 1)) {
				if (mIndicatorLinePosition == IndicatorLinePosition.top) {
					canvas.drawRect(cur.getLeft(), 0, cur.getRight(), mDensity * INDICATOR_LINE_HEIGHT, paint);
				} else {
					canvas.drawRect(cur.getLeft(), h - mDensity
							* INDICATOR_LINE_HEIGHT, cur.getRight(), h, paint);
				}
			} else {

				// The left edge moves by offset times the current tab's width and the right edge
				// by offset times the next tab's width; with tab 0 at 0..100, tab 1 at 100..250
				// and offset 0.5, the line spans 50..175.
				float left = cur.getLeft() + mOffset * cur.getWidth();
				float right = cur.getRight()
						+ mOffset * mTabLayout.getChildAt(mScrolledTabIndex + 1).getWidth();
				if (mIndicatorLinePosition == IndicatorLinePosition.top) {
					mRectF.set(left, 0, right, mDensity * INDICATOR_LINE_HEIGHT);
				} else {
					mRectF.set(left, h - mDensity * INDICATOR_LINE_HEIGHT,
							right, h);
				}
				canvas.drawRect(mRectF, paint);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An EXACTLY width makes the tab row fill the viewport, so the weighted tabs share that
		// width.
		final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
		setFillViewport(lockedExpanded);

		final int childCount = mTabLayout.getChildCount();
		// With more than two tabs each one is capped at 40% of the width, and with two tabs at
		// half; 1080 px with five tabs gives 432. With one tab or an unspecified width there is no
		// cap.
		if (childCount > 1
				&& (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			if (childCount > 2) {
				mMaxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
			} else {
				mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
			}
		} else {
			mMaxTabWidth = -1;
		}

		// Width from the previous pass, compared after measuring to detect a resize.
		final int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int newWidth = getMeasuredWidth();

		if (lockedExpanded && oldWidth != newWidth) {
			// Recenter the tab display if we're at a new (scrolled) position.
			setCurrentItem(mSelectedTabIndex);
		}
	}

	/**
	 * The target scroll is the tab's left edge minus half of the leftover width, which centers the
	 * tab; a tab at left 500 and width 100 in a 400 px view gives 350. Posting defers the scroll
	 * until layout has positioned the tab, and any earlier pending request is removed so only the
	 * newest applies.
	 */
	private void animateToTab(final int position) {
		final View tabView = mTabLayout.getChildAt(position);
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		mTabSelector = new Runnable() {
			public void run() {
				final int scrollPos = tabView.getLeft()
						- (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				// Cleared after running so onAttachedToWindow does not post a finished scroll
				// again.
				mTabSelector = null;
			}
		};
		post(mTabSelector);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mTabSelector != null) {
			// Re-post the selector we saved
			post(mTabSelector);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The runnable is removed but still held, so onAttachedToWindow can post it again.
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
	}

	/**
	 * Lets the shared click listener read a tab's position from either tab class.
	 */
	private interface ITabView {
		int getIndex();
	}

	/**
	 * A text tab that stacks a TextView and a number bubble, initially hidden, in one frame; its
	 * setters pass through to the inner TextView.
	 */
	private class TabTextView extends LFrameLayout implements ITabView {
		private TextView mTextView;
		private Context mContext;

		private int mIndex;

		public TabTextView(Context context, int position) {
			super(context, null);
			mContext = context;

			mNumView = new NumBubbleTextView(context, null);
			mTextView = new TextView(context, null, R.attr.vpiTabPageIndicatorStyle);
			
			setType(3);
			setColor(context.getResources().getColor(R.color.transparent));
			setDelayClick(mNeedDelayClick);
			mTextView.setPadding(padding, padding, padding, padding);
			addView(mTextView);
			addView(mNumView);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(numberViewSize,
					numberViewSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			params.leftMargin = numberViewSize;
			params.topMargin = 0;
			mNumView.setLayoutParams(params);
			mNumView.setVisibility(View.GONE);
			
			// The divider is added after the text and the bubble, so it is drawn on top at the
			// frame's left edge.
			if (mShowSpliter && position != 0) {
				addSpliter(this);
			}
		}

		private NumBubbleTextView mNumView;

		public void setNumTipsVisibility(int visibility) {
			mNumView.setVisibility(visibility);
		}

		public void setNumTips(int num) {
			mNumView.setNum(num);
		}

		public void setSingleLine() {
			mTextView.setSingleLine();
		}

		public void setEllipsize(TextUtils.TruncateAt end) {
			mTextView.setEllipsize(end);
		}

		public void setGravity(int gravity) {
			mTextView.setGravity(gravity);
		}

		public void setTextColor(ColorStateList colorStateList) {
			mTextView.setTextColor(colorStateList);
		}

		public void setTextSize(int unit, float size) {
			mTextView.setTextSize(unit, size);
		}

		/**
		 * The icon gets square bounds of iconSize and is placed above the text;
		 * setCompoundDrawables uses these bounds instead of the drawable's intrinsic size.
		 */
		public void setTitileIcon(int resId) {
			Drawable drawable = mContext.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, iconSize, iconSize);
			mTextView.setCompoundDrawables(null, drawable, null, null);
		}

		public void setTitle(int resId) {
			mTextView.setText(resId);
		}

		/**
		 * Measures at natural size first, then measures again at exactly mMaxTabWidth if wider;
		 * titles are single-line and end-ellipsized, so long text gets truncated.
		 */
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(mMaxTabWidth,
								MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}

		@Override
		public int getIndex() {
			return mIndex;
		}
	}

	/**
	 * An icon-only tab; its setTitle takes a drawable resource id, which addImageTab supplies from
	 * iconResId.
	 */
	private class TabImageView extends LFrameLayout implements ITabView {
		private ImageView mImageView;
		private int mIndex;

		public TabImageView(Context context, int position) {
			super(context, null);

			mImageView = new ImageView(context, null, R.attr.vpiTabPageIndicatorStyle);

			setType(3);
			setColor(context.getResources().getColor(R.color.tab_page_indicator_color));
			setDelayClick(mNeedDelayClick);
			addView(mImageView);

			if (mShowSpliter && position != 0) {
				addSpliter(this);
			}
		}

		public void setScaleType(ImageView.ScaleType scaleType) {
			mImageView.setScaleType(scaleType);
		}

		public void setTitle(int resId) {
			mImageView.setImageResource(resId);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(mMaxTabWidth,
								MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}

		@Override
		public int getIndex() {
			return mIndex;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
		// Storing the position and offset and then invalidating repaints the line on every scroll
		// frame.
		mScrolledTabIndex = position;
		mOffset = offset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, offset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Updates the selected state and scroll of the tabs before passing the event on.
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		// Setting the same pager again does nothing, and a pager without an adapter is not
		// adopted. ViewPager keeps a single listener here, so outer listeners must be registered
		// through this indicator's setOnPageChangeListener.
		if (mViewPager == viewPager) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		final PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			return;
		}
		mViewPager = viewPager;
		viewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {

		// Rebuilds from scratch, so tab views, their bubbles and their number tips are recreated
		// for every title.
		mTabLayout.removeAllViews();
		int count = titles.size();
		for (int i = 0; i < count; i++) {
			final TabTitle title = titles.get(i);
			if (mStyle == Style.text) {
				addTextTab(i, title);
			} else {
				addImageTab(i, title);
			}
		}

		if (mSelectedTabIndex > count) {
			mSelectedTabIndex = count - 1;
		}
		// Reapplies the selection to the new views; it has no effect while no pager is set.
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	/**
	 * Adds a 1 px wide, full-height view as the last child of the given tab frame; with no gravity
	 * it sits at the tab's left edge.
	 */
	private void addSpliter(ViewGroup viewGroup) {
		View spliter = new View(getContext());
		spliter.setBackgroundResource(R.color.tab_spliter_bg);
		LayoutParams params = new FrameLayout.LayoutParams(spliterWidth,
				LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);
		viewGroup.addView(spliter, params);
	}

	/**
	 * Reads the position through ITabView, so it may only be attached to the two tab classes. It
	 * moves the pager, whose onPageSelected callback then updates the tabs. The reselect listener
	 * runs on every click, including a click on the tab that is already selected.
	 */
	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			ITabView tabView = ((ITabView) view);
			final int oldSelected = mViewPager.getCurrentItem();
			final int newSelected = tabView.getIndex();
			mViewPager.setCurrentItem(newSelected);
			LogUtils.Log("oldSelected=" + oldSelected + ",newSelected="
					+ newSelected);
			if (mTabReselectedListener != null) {
				mTabReselectedListener.onTabReselected(newSelected);
			}
		}
	};

	/**
	 * Both mIndex and the view id equal the position. Zero width with weight 1 gives all tabs
	 * equal shares when the viewport is filled, and the size is set in pixels because
	 * mTextPixelSize already holds pixels.
	 */
	private void addTextTab(int position, TabTitle title) {
		TabTextView tabView = new TabTextView(getContext(), position);
		tabView.mIndex = position;
		tabView.setId(position);
		tabView.setFocusable(true);
		tabView.setOnClickListener(mTabClickListener);
		tabView.setTitle(title.titleResId);
		tabView.setSingleLine();
		tabView.setEllipsize(TextUtils.TruncateAt.END);
		tabView.setGravity(Gravity.CENTER);
		if (mTitleColorSelector > 0) {
			tabView.setTextColor(getResources().getColorStateList(
					mTitleColorSelector));
		}
		tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextPixelSize);
		if(title.iconResId > 0){
			tabView.setTitileIcon(title.iconResId);
		}
		mTabLayout.addView(tabView, new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
	}

	private void addImageTab(int position, TabTitle title) {
		TabImageView tabView = new TabImageView(getContext(), position);
		tabView.mIndex = position;
		tabView.setId(position);
		tabView.setFocusable(true);
		tabView.setOnClickListener(mTabClickListener);
		tabView.setTitle(title.iconResId);
		tabView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mTabLayout.addView(tabView, new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	/**
	 * Returns -1 while no pager is set.
	 */
	public int getCurrentItem() {
		if (mViewPager == null) {
			return -1;
		}
		return mViewPager.getCurrentItem();
	}

	@Override
	public void setCurrentItem(int item) {
		// Ignored until a pager is set. Otherwise it stores the index, moves the pager, marks only
		// the matching tab as selected (which drives the color selector) and scrolls to that tab.
		// An out-of-range item leaves every tab unselected.
		if (mViewPager == null) {
			return;
		}
		mSelectedTabIndex = item;
		mViewPager.setCurrentItem(item);

		final int tabCount = mTabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final View child = mTabLayout.getChildAt(i);
			final boolean isSelected = (i == item);
			child.setSelected(isSelected);
			if (isSelected) {
				animateToTab(item);
			}
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}
}
