/*
 * A bar of three text labels for brand, category and price. Tapping a label opens one shared
 * SpinerPopWindow below the bar, listing the choices for that label. A pick sets the label text
 * and calls the all-brands listener or the filter-changed listener. getFilters returns the label
 * texts as brand, category and price, in the order setFilters takes them. Brand and category
 * choices are read again from BrandsManager and CategoryManager each time their popup opens, so
 * choices loaded after the bar was built also appear.
 */
package com.dorrotix.mobile.brands;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrotix.mobile.CategoryManager;
import com.dorrotix.mobile.R;

import java.util.Arrays;
import java.util.List;

public class DropListBar extends LinearLayout implements View.OnClickListener{

    private TextView mBrandFilter;
    
    private TextView mPriceFilter;
    
    private TextView mCategoryFilter;
    
    private Context mContext;
    
    private LayoutInflater mInflater;
    
    /**
     * One popup instance serves all three labels, and initData refills it with the list and filter
     * id of the label that was tapped.
     */
    private SpinerPopWindow<String> mSpinerPopWindow;
    
    private SpinerPopWindow.SpinerAdapter adapter;
    
    /**
     * brandsList and categoryList are replaced on each tap of their label, so pos from the popup
     * indexes the same list that was shown.
     */
    private List<String> brandsList;
    
    private List<String> priceList;
    
    private List<String> categoryList;
    
    private OnFilterChangedListener mOnFilterChangedListener;
    
    private OnAllBrandsChoosedListener mOnAllBrandsChoosedListener;

    public void setOnFilterChangedListener(OnFilterChangedListener l) {
        mOnFilterChangedListener = l;
    }

    public void setOnAllBrandChoosedListener(OnAllBrandsChoosedListener l) {
        mOnAllBrandsChoosedListener = l;
    }

    /**
     * This constructor neither inflates the layout nor calls initView. Only the AttributeSet
     * constructor sets up the views and lists.
     */
    public DropListBar(Context context){
        super(context);
        mContext = context;
    }
    
    public DropListBar(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.drop_list_bar, this);
        
        initView();
    }
    
    public interface OnFilterChangedListener {
        public void onFilterChanged();
    }
    
    public interface OnAllBrandsChoosedListener {
        public void OnAllBrandsChoosed();
    }

    public interface OnItemSelectListener {
        public void onItemClick(int pos, int filterId);
    }

    /**
     * Sets the brand text without checking it against brandsList, which may still hold only "全部品牌"
     * when a brand search starts from outside the bar.
     */
    public void setBrandFilter(String brand) {
        mBrandFilter.setText(brand);
    }
    
    /**
     * Each text is shown only if its list contains it. Otherwise that list's first entry is shown,
     * such as "全部品牌" in the brand list.
     */
    public void setFilters(String brandFilter, String categoryFilter, String priceFilter) {
        if (brandsList.indexOf(brandFilter) >= 0)
            mBrandFilter.setText(brandFilter);
        else 
            mBrandFilter.setText(brandsList.get(0));
        
        if (priceList.indexOf(priceFilter) >= 0)
            mPriceFilter.setText(priceFilter);
        else
            mPriceFilter.setText(priceList.get(0));
        
        if (categoryList.indexOf(categoryFilter) >= 0)
            mCategoryFilter.setText(categoryFilter);
        else
            mCategoryFilter.setText(categoryList.get(0));
    }
    
    public String[] getFilters() {
        String[] filters = new String[3];
        filters[0] = mBrandFilter.getText().toString();
        filters[1] = mCategoryFilter.getText().toString();
        filters[2] = mPriceFilter.getText().toString();
        return filters;
    }
    
    public void initView(){
        
        findViewById(R.id.company_filter_container).setOnClickListener(this);
        findViewById(R.id.price_filter_container).setOnClickListener(this);
        findViewById(R.id.weight_filter_container).setOnClickListener(this);
        mBrandFilter = (TextView) findViewById(R.id.company_filter);
        mPriceFilter = (TextView) findViewById(R.id.price_filter);
        mCategoryFilter = (TextView) findViewById(R.id.weight_filter);
        
        mSpinerPopWindow = new SpinerPopWindow<String>(mContext);
        // SpinerAdapter is an inner class of SpinerPopWindow, so it is created through the popup
        // instance.
        adapter = mSpinerPopWindow.new SpinerAdapter(mContext);
        mSpinerPopWindow.setAdatper(adapter);
        mSpinerPopWindow.setItemListener(new OnItemSelectListener(){

            @Override
            public void onItemClick(int pos, int filterId) {
                updateFilter(pos, filterId);
            }});
        
        initList();
    }
    
    private void initList(){
        // The brand names are read once when the bar is built. That happens before brands load, so
        // this list may hold only the "全部品牌" entry until the brand label is tapped.
        brandsList = BrandsManager.getInstance().getAllBrandsNames();
        priceList = Arrays.asList(mContext.getResources().getStringArray(R.array.price_array));
        categoryList = CategoryManager.getInstance(mContext).getAllTypeNames();
    }
    
    /**
     * filterId is the array resource id passed when the popup opened, and it tells which label was
     * picked. The brand label uses R.array.sort_array even though its names come from
     * BrandsManager.
     */
    private void updateFilter(int pos, int filterId) {
        switch(filterId) {
        case R.array.sort_array:
            String newBrand = brandsList.get(pos);
            mBrandFilter.setText(newBrand);
            // Picking "全部品牌" calls the all-brands listener only when one is set. Without it, the
            // pick falls through to onFilterChanged like any other brand.
            if (newBrand.equals("全部品牌") && (mOnAllBrandsChoosedListener != null)) {
                mOnAllBrandsChoosedListener.OnAllBrandsChoosed();
            } else if (mOnFilterChangedListener != null) {
                mOnFilterChangedListener.onFilterChanged();
            }
            break;

        case R.array.price_array:
            String newPrice = priceList.get(pos);
            mPriceFilter.setText(newPrice);
            if (mOnFilterChangedListener != null) {
                mOnFilterChangedListener.onFilterChanged();
            }
            break;

        case R.array.category_array:
            String newCategory = categoryList.get(pos);
            mCategoryFilter.setText(newCategory);
            if (mOnFilterChangedListener != null) {
                mOnFilterChangedListener.onFilterChanged();
            }
            break;

        }
    }
    
    private void showSpinWindow(View rootView, TextView selectedTextView, List<String> list, int filterResId){

        mSpinerPopWindow.initData(list, filterResId, selectedTextView);
        // The popup is as wide as the bar and drops down from the bar itself, not from the tapped
        // label.
        mSpinerPopWindow.setWidth(rootView.getWidth());
        mSpinerPopWindow.showAsDropDown(rootView);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        TextView selectedTextView = null;
        List<String> list = null;
        // -1 marks a click on a view that is not one of the three containers, and then no popup
        // opens.
        int resId = -1;
        switch(id) {
        case R.id.company_filter_container:
            // Reloaded here so that brands added to BrandsManager after construction are offered.
            brandsList = BrandsManager.getInstance().getAllBrandsNames();
            list = brandsList;
            resId = R.array.sort_array;
            selectedTextView = mBrandFilter;
            break;
            
        case R.id.price_filter_container:
            list = priceList;
            resId = R.array.price_array;
            selectedTextView = mPriceFilter;
            break;
            
        case R.id.weight_filter_container:
            // The category names are also reloaded on each tap. The price list keeps the array
            // read in initList.
            categoryList = CategoryManager.getInstance(mContext).getAllTypeNames();
            list = categoryList;
            resId = R.array.category_array;
            selectedTextView = mCategoryFilter;
            break;
        }
        if (resId != -1) {
            showSpinWindow(this, selectedTextView, list, resId);
        }
        
    }
}
