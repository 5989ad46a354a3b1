/*
 * Shows a list of items as a full-size dropdown popup tied to a TextView the caller hands in.
 * initData stores the items, a filter id and that TextView; showAsDropDown fades in the background
 * and gives the TextView the selected color and an up arrow, and dismiss restores the normal color
 * and a down arrow. Tapping a row dismisses the popup, then reports the row position and the
 * filter id to the item listener. initData must run before the popup is shown or dismissed,
 * because both use the TextView it stores.
 */
package com.dorrotix.mobile.brands;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrotix.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class SpinerPopWindow<T> extends PopupWindow {
	private Context mContext;
	private ListView mListView;	
	private SpinerAdapter mAdapter;
	private DropListBar.OnItemSelectListener mItemSelectListener;
	private int mSelectedTextColor;
	private int mNormalTextColor;
	private TextView curSelectedView;
	/**
	 * Returned unchanged with every item click; it stays -1 until initData sets it.
	 */
	private int filterId = -1;
	
	private TransitionDrawable mBackgoundTransition;
	/**
	 * Length of the background fade in milliseconds, the unit startTransition expects.
	 */
	private final int BACKGROUND_TRANS_DURATION = 200;
		
	public SpinerPopWindow(Context context){
		super(context);
		this.mContext = context;
		init();
	}
	/**
	 * Builds its own adapter around the list. The one-argument constructor builds none, so there
	 * initData only stores the filter id and view until setAdatper is called.
	 */
	public SpinerPopWindow(Context context,List<T> list){
		super(context);
		this.mContext = context;
		init();
		mAdapter = new SpinerAdapter(context);
		mAdapter.initData(list);
		setAdatper(mAdapter);
	}

	@Override
	public void showAsDropDown(View anchor) {
		super.showAsDropDown(anchor);
		mBackgoundTransition.startTransition(BACKGROUND_TRANS_DURATION);
		curSelectedView.setTextColor(mSelectedTextColor);
		curSelectedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		curSelectedView.setTextColor(mNormalTextColor);
		curSelectedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
	}

	public T getItem(int position){
		// Casts the adapter's Object back to T, and returns null when no adapter has been set.
		return mAdapter != null ? (T) mAdapter.getItem(position) : null;
	}
		
	public void initData(List<T> data, int filterId, final TextView v) {
		if (mAdapter != null) {
			mAdapter.initData(data);
		}
		this.filterId = filterId;
		this.curSelectedView = v;
	}
			
	public void setItemListener(DropListBar.OnItemSelectListener listener) {
		mItemSelectListener = listener;
	}
	
	public void setAdatper(SpinerAdapter adapter){
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}
	
	private void init(){
		Resources res = mContext.getResources();
		mSelectedTextColor = res.getColor(R.color.theme_color);
		mNormalTextColor = res.getColor(R.color.B1);
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.spiner_window_layout, null);		
		// The layout's root background must be a TransitionDrawable, or this cast throws;
		// showAsDropDown runs it forward on each show.
		mBackgoundTransition = (TransitionDrawable) view.getBackground();
		setContentView(view);
		// The popup fills the space it is given, so the area around the list belongs to the
		// content view, and the click handler below closes the popup when that area is tapped.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setAnimationStyle(R.style.AnimFade2);
		// A fully transparent background, so only the layout's own background shows.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		setBackgroundDrawable(dw);
		mListView = (ListView) view.findViewById(R.id.listview);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
		
	public class SpinerAdapter extends BaseAdapter{	
		private List<T> mObjects = new ArrayList<T>();;
		private LayoutInflater mInflater;
		
		public SpinerAdapter(Context context){
			init(context);
		}

		public void initData(List<T> data) {
			// Keeps the caller's list object itself, so later changes to that list show up on the
			// next redraw.
			mObjects = data;
		}

		private void init(Context context) {
			// Writes the outer popup's mContext field, since the adapter declares none of its own.
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mObjects.size();
		}

		@Override
		public Object getItem(int pos) {
			return mObjects.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.spiner_item_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.mTextView = (TextView)convertView.findViewById(R.id.textView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// The listener is set on every bind, not only on inflation, so a recycled row reports
			// its current position.
			convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	// The popup closes, and the TextView gets its normal look back, before the
                	// listener is told the position.
                	dismiss();
                	if (mItemSelectListener != null) {
  	                	mItemSelectListener.onItemClick(pos, filterId);
                	}
                }
			});
			Object item = getItem(pos);
			viewHolder.mTextView.setText(item.toString());
			return convertView;
		}
		
		class ViewHolder {
			TextView mTextView;
		}
	}
}
