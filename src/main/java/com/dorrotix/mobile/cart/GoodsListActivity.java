/*
 * Shows a read-only list of goods, with a title that gives the item count. The list is handed over
 * through the static sGoodsList. startSelfByCart fills it from
 * OrderConfirmActivity.getGoodsList(), and startSelfByOrder fills it by copying order goods into
 * cart goods records. Each then launches the screen with an empty Intent. init sets the title, and
 * the overridden initView binds GoodsListAdapter to that same list. The left button and back both
 * close the screen.
 */
package com.dorrotix.mobile.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.cart.model.CartListResponseModel;
import com.dorrotix.mobile.material.widget.LImageButton;
import com.dorrotix.mobile.me.model.OrderListResponseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示商品列表
 *
 */
public class GoodsListActivity extends BaseAnimationActivity implements View.OnClickListener {
	private ListView mContentListView;
	private GoodsListAdapter mContentListAdapter;
	/**
	 * Static so the launchers can pass the list without Intent extras; each launch replaces it,
	 * and it outlives the screen.
	 */
	private static List<CartListResponseModel.Goods> sGoodsList;
	private TextView titleText;
	private LImageButton leftBtn;
	
	/**
	 * Builds a fresh list from OrderConfirmActivity.getGoodsList(), so adding or removing items
	 * there later does not change this screen's list.
	 */
	public static void startSelfByCart(Activity context, List<CartListResponseModel.Goods> goodsList) {
		sGoodsList = new ArrayList<CartListResponseModel.Goods>();
		sGoodsList.addAll(OrderConfirmActivity.getGoodsList());
		startSelf(context);
	}
	
	public static void startSelfByOrder(Activity context, int orderType, List<OrderListResponseModel.OrderGoods> goodsList) {
		
		sGoodsList = new ArrayList<CartListResponseModel.Goods>();
		// Copies each order entry field by field into a new cart Goods record, so the adapter can
		// render both sources the same way.
		for (OrderListResponseModel.OrderGoods goods : goodsList) {
			CartListResponseModel.Goods g = new CartListResponseModel.Goods();
			g.goodsId = goods.goodsId;
			g.goodsIcon = goods.goodsIcon;
			g.goodsName = goods.goodsName;
			g.goodsPrice = goods.goodsPrice;
			g.goodsFrom = goods.goodsFrom;
			g.goodsNum = goods.goodsNum;
			g.goodsDesc = goods.goodsDesc;
			// Order type 3 forces bookPrice to 0; for example, an entry with bookPrice 5000 in
			// such an order shows a formatted zero book price.
			g.bookPrice = (orderType == 3
							? 0L : goods.bookPrice);
			g.goodsColor = goods.goodsColor;
			g.goodsSize = goods.goodsSize;
			g.goodsTags = goods.goodsTags;  
			sGoodsList.add(g);
		}

		startSelf(context);
	}
	
	/**
	 * The Intent carries no extras; all data travels through sGoodsList.
	 */
	private static void startSelf(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, GoodsListActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init() reads sGoodsList.size(), so one of the startSelf methods must have set the list
		// before this screen is created; without it (the process was recreated) the screen closes.
		setContentView(R.layout.activity_order_confirm_goods_list);
		init();
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * With no list, finish() is requested and the title is left unset; otherwise a list of 3 goods
	 * puts 3 in the title's parentheses.
	 */
	private void init() {
		if (sGoodsList == null) {
			finish();
			return;
		}
		titleText = (TextView)findViewById(R.id.tv_title);
		titleText.setText("商品列表(" + sGoodsList.size() + "件)");
	}
	
	@Override
	protected void initView() {
		super.initView();
		// 隐藏右侧按钮
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		
		leftBtn = (LImageButton) findViewById(R.id.btn_left);
		leftBtn.setOnClickListener(this);
		
		// The adapter receives the static list itself, not a copy.
		mContentListAdapter = new GoodsListAdapter(this, this, sGoodsList);

		mContentListView = (ListView)findViewById(R.id.content);
		mContentListView.setAdapter(mContentListAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
