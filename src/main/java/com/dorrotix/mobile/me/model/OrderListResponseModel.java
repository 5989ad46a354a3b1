/*
 * Parses an order-list reply. The "body" string becomes a Data whose orderList holds Order entries
 * and whose totalCount gives the count. Each Order bundles one OrderCore (amounts, payment details
 * and timestamps), one OrderAddress, and lists of OrderGoods and ExpressInfo. body is set to an
 * empty Data before parsing, so a thrown exception leaves an empty holder. A null jsonObject or a
 * missing "body" key leaves it null.
 */
package com.dorrotix.mobile.me.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class OrderListResponseModel extends BaseResponseModel<OrderListResponseModel> {

	public Data body;

	public OrderListResponseModel(JSONObject jsonObject) {
		super(jsonObject);
		if (jsonObject != null) {
			if (jsonObject.has("body")) {
				this.body = new Data();
				try {
					String body = jsonObject.getString("body");
					this.body = g.fromJson(body, new TypeToken<Data>(){}.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public class Data {
		public List<Order> orderList;
		public int totalCount;
	}
	
	public class Order {
		/**
		 * Each order carries exactly one core record and one address, but lists of goods lines and
		 * shipment records.
		 */
		public OrderCore orderCore;
		public OrderAddress orderAddress;
		public List<OrderGoods> orderGoodsList;
		public List<ExpressInfo> orderExpressList;
		//是否买家申请退款
        public String orderAction;
        //是否售后处理回复
        public String orderRemark;
	}
	
	/**
	 * Money fields are longs; those marked 单位分 count in fen, so a productPrice of 12345 stands for
	 * 123.45.
	 */
	public class OrderCore {
        public long id;
        //标识
        public String no;
        //类型：0-全款，定金，尾款
        public int type;
        //状态
        public int status;
        //买家编号
        public int buyerId;
        //卖家编号
        public int sellerId;
        //红包ID
        public int redPaperId;

        //订单总额售价；不需要存储在数据库，点计算得出
        public long totalRealPrice;
        //订单总额底价；不需要存储在数据库，点计算得出
        public long totalNeedPrice;
        //商品售价总额，单位分
        public long productPrice;
        //运费，单位分
        public long deliveryPrice;

        //红包总额，单位分
        public long redPaperPrice;
        //优惠总额，单位分
        public long discountPrice;

        //订单类型全款时：该订单的红包价、需支付、实际支付、各支付时间的汇总值；订单类型为定金时：该字段为定金相关值;
        public long bookRedPaperPrice;
        /**
         * This group and the final* group below split one order into deposit values and balance
         * values, and type says which group applies.
         */
        public long bookNeedPrice;
        public long bookRealPayPrice;
        public int bookPayType;
        public long bookPayTime;
        public String bookTransactionId;

        //订单类型为尾款时：该字段对应尾款相关值;
        public long finalRedPaperPrice;
        /**
         * This group mirrors the book group field for field, but for the balance part of the
         * order.
         */
        public long finalNeedPrice;
        public long finalRealPayPrice;
        public int finalPayType;
        public long finalPayTime;
        public String finalTransactionId;

        //创建时间
        public long createTime;
        //更新时间
        public long updateTime;
        //发货时间
        public long deliveryTime;
        //买家确认收货时间
        public long confirmTime;
        //bool商品退款时间
        public long boolRefundTime;
        //订单完成时间
        public long completeTime;

        //定金订单真实支付时间
        public long bookCreateTime;
        //尾款订单创建时间
        public long finalCreateTime;
        //尾款订单退款时间
        public long finalRefundTime;
    }
	
	
	/**
	 * One OrderGoods per product line. goodsNum says how many were bought, and the separate price
	 * fields hold no precomputed total.
	 */
	public class OrderGoods {
        public int id;

        /**
         * Has the same long type as OrderCore.id, while userId, sellerId and goodsId are ints.
         */
        public long orderId;
        //买家编号
        public int userId;
        //卖家编号
        public int sellerId;
        //商品编号
        public int goodsId;

        //商品名称
        public String goodsName;
        //商品标签
        public String goodsTags;
        //商品描述
        public String goodsDesc;
        //商品类型：1-单品 2-流派 3-套装（选择后，对应数量已添加）
        public int goodsType;
        //商品产地
        public String goodsFrom;
        //商品封面图url
        public String goodsIcon;
        //商品售价,单位分
        public long goodsPrice;
        //商品底价,单位分
        public long bookPrice;
        //商品折扣价,单位分（该字段次此版本无用）
        public long discountPrice;
        //商品尺码（该字段次此版本无用）
        public String goodsSize;
        //商品颜色（该字段次此版本无用）
        public String goodsColor;
        //商品购买数量
        public int goodsNum;
	}
	
	/**
	 * Holds the delivery contact and location. The coordinates are doubles, and the region ids mix
	 * int (provinceId) with long.
	 */
	public class OrderAddress {
        public long id;
        //订单编号
        public long orderId;
        //收货人名
        public String consigneeName;
        //收貨人手机
        public String consigneeMobile;
        //收货人地址
        public String address;
        //收货人邮编
        public String host;
        //收获人地址维度
        public double latitude;
        //收获人地址经度
        public double longitude;

        //地址相关信息
        public String consigneeEmail;
        //省份ID
        public int provinceId;
        //城市ID
        public long cityId;
        //区域ID
        public long districtId;
        //地区ID
        public long regionId;
	}
	
	/**
	 * An order can carry several ExpressInfo records, since orderExpressList is a list.
	 */
	public class ExpressInfo {
        public long id;
        //订单Id
        public long orderId;
        //快递名称
        public String expressName;
        //快递单号
        public String expressNum;
        //类型0-红包,1-商品
        public int type;
        //物流状态 0-待发送 1-派送中 2-已签收
        public int status;
        //推送ID【接收者】
        public long receiverId;
        //推送ID【派送者】
        public long senderId;
        //创建时间
        public long createTime;
        //更新时间
        public long updateTime;
    }
}
