package com.dorrotix.backend;

import static com.dorrotix.backend.BackendServer.GSON;
import static com.dorrotix.backend.BackendServer.check;
import static com.dorrotix.backend.BackendServer.obj;
import static com.dorrotix.backend.BackendServer.ok;
import static com.dorrotix.backend.BackendServer.page;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Shop routes: catalogue (categories, brands, banners, goods lists, search, hot words), reviews, favourites, cart, orders. */
final class ShopRoutes {
    static final long DAY = 86400000L;

    private ShopRoutes() {}

    /** The `order` parameter of createOrder (cart/OrderParam as Gson writes it). */
    static final class OrderParam {
        List<Model.CartRow> goodsList;
        Addr address;
        int orderType, payType, redPaperId;
    }

    static final class Addr { String consigneeName, consigneeMobile, address, postCode; Double latitude, longitude; }

    static JsonObject goodsRow(Model.Goods g) { return GSON.toJsonTree(g).getAsJsonObject(); }

    /** A size or colour is one of the goods' "A|B" values, or none chosen ("默认" or empty). */
    static boolean validSpec(String specs, String v) {
        return v == null || v.isEmpty() || "默认".equals(v) || (specs != null && Arrays.asList(specs.split("\\|")).contains(v));
    }

    static List<Model.Goods> goodsWhere(Model db, java.util.function.Predicate<Model.Goods> p) {
        List<Model.Goods> list = new ArrayList<>();
        for (Model.Goods g : db.goods.values()) if (p.test(g)) list.add(g);
        list.sort(Comparator.comparingLong((Model.Goods g) -> g.updatedAt).reversed());
        return list;
    }

    static int cartCount(Model db, int userId) {
        return (int) db.cart.stream().filter(c -> c.userId == userId).count();
    }

    static void register(BackendServer s) {
        Model db = s.db;

        s.routes.put("/goods/getCategoryList.json", r -> ok(obj("categoryList", db.cat.categories)));
        s.routes.put("/goods/getBrandList.json", r -> ok(obj("brandList", db.cat.brands)));
        s.routes.put("/hotword.json", r -> ok("data", db.cat.hotWords));

        s.routes.put("/sys/getBannerList.json", r -> {
            int pos = r.id("positionType");
            List<Model.Banner> list = new ArrayList<>();
            for (Model.Banner b : db.cat.banners) if (b.positionType == pos) list.add(b);
            return ok(obj("bannerList", list));
        });

        s.routes.put("/sys/getBannerGoodsList.json", r -> {
            long id = r.id("activityId");
            Model.Promotion p = db.cat.promotions.stream().filter(x -> x.activityId == id).findFirst().orElse(null);
            check(p != null, 404, "活动不存在");
            List<Model.Goods> list = new ArrayList<>();
            for (int gid : p.goodsIds) list.add(db.goods(gid));
            JsonObject body = page(r, "bannerGoodsList", list, g -> g);
            return ok(body);
        });

        s.routes.put("/goods/queryGoodsHotListByPage.json", r -> {
            long now = System.currentTimeMillis();
            for (Model.Goods g : db.goods.values()) // a flash sale that ended starts again the next day
                if (g.goodsType == 3 && g.expiredAt > 0 && g.expiredAt <= now) g.expiredAt += ((now - g.expiredAt) / DAY + 1) * DAY;
            return ok(page(r, "hotList", goodsWhere(db, g -> g.goodsType == 3 && g.expiredAt > now), g -> g));
        });

        s.routes.put("/goods/getGoodsLiveList.json", r -> ok(page(r, "list", goodsWhere(db, g -> g.goodsType == 2), g -> g)));

        s.routes.put("/goods/queryGoodsDetailListByPage.json", r -> {
            String kw = r.str("keyWord").toLowerCase();
            int brand = r.num("brandId", -1), cat = r.num("categoryId", 0);
            long min = r.num("minPrice", 0) * 100L, max = r.num("maxPrice", 0) * 100L;
            return ok(page(r, "list", goodsWhere(db, g ->
                    (kw.isEmpty() || (g.goodsName + " " + g.goodsDesc + " " + g.goodsTags + " " + g.goodsFrom).toLowerCase().contains(kw))
                            && (brand <= 0 || g.brandId == brand) && (cat <= 0 || g.categoryId == cat)
                            && g.goodsPrice >= min && (max <= 0 || g.goodsPrice <= max)), g -> g));
        });

        s.routes.put("/goods/queryGoodsDetailById.json", r -> ok(obj("item", db.goods(r.id("goodsId")))));

        // ---- reviews ----

        s.routes.put("/goods/queryGoodsReviewListByPage.json", r -> {
            int gid = db.goods(r.id("goodsId")).goodsId;
            List<Model.Review> list = new ArrayList<>();
            for (Model.Review v : db.reviews) if (v.goodsId == gid) list.add(v);
            return ok(page(r, "reviewList", list, v -> obj("goodsReviewId", v.goodsReviewId, "goodsId", v.goodsId,
                    "createdAt", v.createdAt, "content", v.content, "userDetail", db.userDetail(v.userId))));
        });

        s.routes.put("/goods/reviewGoods.json", r -> {
            Model.User u = r.user();
            Model.Goods g = db.goods(r.id("goodsId"));
            check(!r.str("content").isEmpty(), 400, "评论内容不能为空");
            Model.Review v = new Model.Review();
            v.goodsReviewId = db.id();
            v.goodsId = g.goodsId;
            v.userId = u.userId;
            v.content = r.str("content");
            v.createdAt = System.currentTimeMillis();
            db.reviews.add(0, v);
            g.reviewNum++;
            return ok(obj("goodsReviewId", v.goodsReviewId));
        });

        s.routes.put("/goods/deleteGoodsReview.json", r -> {
            Model.User u = r.user();
            int id = r.id("goodsReviewId");
            Model.Review v = db.reviews.stream().filter(x -> x.goodsReviewId == id).findFirst().orElse(null);
            check(v != null, 404, "评论不存在");
            check(v.userId == u.userId, 403, "只能删除自己的评论");
            db.reviews.remove(v);
            db.goods(v.goodsId).reviewNum--;
            return ok(null);
        });

        // ---- favourites ----

        s.routes.put("/goods/store.json", r -> {
            Model.User u = r.user();
            Model.Goods g = db.goods(r.id("goodsId"));
            check(db.favs.stream().noneMatch(f -> f.userId == u.userId && f.goodsId == g.goodsId), 1300, "您已收藏该商品");
            Model.Fav f = new Model.Fav();
            f.storeId = db.id();
            f.userId = u.userId;
            f.goodsId = g.goodsId;
            f.createdAt = System.currentTimeMillis();
            db.favs.add(0, f);
            g.storeNum++;
            return ok(obj("storeId", f.storeId));
        });

        s.routes.put("/user/storeList.json", r -> {
            Model.User u = r.user();
            List<Model.Fav> list = new ArrayList<>();
            for (Model.Fav f : db.favs) if (f.userId == u.userId) list.add(f);
            return ok(page(r, "storeList", list, f -> {
                JsonObject o = goodsRow(db.goods(f.goodsId));
                o.addProperty("storeId", f.storeId);
                o.addProperty("userId", f.userId);
                o.addProperty("createdAt", f.createdAt);
                return o;
            }));
        });

        s.routes.put("/goods/deleteStore.json", r -> {
            Model.User u = r.user();
            int id = r.id("storeId");
            Model.Fav f = db.favs.stream().filter(x -> x.storeId == id && x.userId == u.userId).findFirst().orElse(null);
            check(f != null, 404, "收藏不存在");
            db.favs.remove(f);
            db.goods(f.goodsId).storeNum--;
            return ok(null);
        });

        // ---- cart ----

        s.routes.put("/goods/addShoppingCart.json", r -> {
            Model.User u = r.user();
            Model.Goods g = db.goods(r.id("goodsId"));
            int delta = r.id("goodsNum");
            String size = r.str("goodsSize"), color = r.str("goodsColor");
            check(validSpec(g.goodsSize, size), 400, "尺码不存在: " + size);
            check(validSpec(g.goodsColor, color), 400, "颜色不存在: " + color);
            Model.CartRow row = db.cart.stream().filter(c -> c.userId == u.userId && c.goodsId == g.goodsId
                    && c.goodsSize.equals(size) && c.goodsColor.equals(color)).findFirst().orElse(null);
            int num = (row == null ? 0 : row.goodsNum) + delta;
            check(num >= 1 && num <= Math.min(99, g.maxBuyNum), 400, "商品数量须在1到" + Math.min(99, g.maxBuyNum) + "之间");
            if (row == null) {
                row = new Model.CartRow();
                row.shoppingCartId = db.id();
                row.userId = u.userId;
                row.goodsId = g.goodsId;
                row.goodsSize = size;
                row.goodsColor = color;
                db.cart.add(row);
            }
            row.goodsNum = num;
            return ok(obj("totalCount", cartCount(db, u.userId), "shoppingCartId", row.shoppingCartId));
        });

        s.routes.put("/goods/getShoppingCartCount.json", r -> ok(obj("totalCount", cartCount(db, r.user().userId))));

        s.routes.put("/user/shoppingCartList.json", r -> {
            Model.User u = r.user();
            List<Model.CartRow> list = new ArrayList<>();
            for (int i = db.cart.size() - 1; i >= 0; i--) if (db.cart.get(i).userId == u.userId) list.add(db.cart.get(i));
            return ok(page(r, "shoppingCartList", list, c -> {
                JsonObject o = goodsRow(db.goods(c.goodsId));
                o.addProperty("shoppingCartId", c.shoppingCartId);
                o.addProperty("goodsSize", c.goodsSize);
                o.addProperty("goodsColor", c.goodsColor);
                o.addProperty("goodsNum", c.goodsNum);
                o.addProperty("amount", c.goodsNum);
                return o;
            }));
        });

        s.routes.put("/goods/deleteShoppingCart.json", r -> {
            Model.User u = r.user();
            int id = r.id("shoppingCartId");
            check(db.cart.removeIf(c -> c.shoppingCartId == id && c.userId == u.userId), 404, "购物车中没有该商品");
            return ok(obj("totalCount", cartCount(db, u.userId)));
        });

        // ---- orders ----

        s.routes.put("/order/createOrder.json", r -> {
            Model.User u = r.user();
            OrderParam p;
            try {
                p = GSON.fromJson(r.str("order"), OrderParam.class);
            } catch (RuntimeException e) {
                p = null;
            }
            check(p != null && p.goodsList != null && !p.goodsList.isEmpty(), 400, "订单中没有商品");
            check(p.payType == 1 || p.payType == 2, 400, "请选择支付方式");
            Addr a = p.address;
            check(a != null && notBlank(a.consigneeName) && notBlank(a.consigneeMobile) && notBlank(a.address), 400, "请选择收货地址");
            for (Model.CartRow l : p.goodsList) {
                Model.Goods g = db.goods(l.goodsId);
                check(l.goodsNum >= 1 && l.goodsNum <= Math.min(99, g.maxBuyNum), 400, g.goodsName + " 数量不正确");
                check(validSpec(g.goodsSize, l.goodsSize) && validSpec(g.goodsColor, l.goodsColor), 400, g.goodsName + " 规格不正确");
                if (l.goodsSize == null) l.goodsSize = "";
                if (l.goodsColor == null) l.goodsColor = "";
            }
            Model.Redpaper rp = null;
            if (p.redPaperId > 0) {
                int id = p.redPaperId;
                rp = db.redpapers.stream().filter(x -> x.redpaperId == id && x.userId == u.userId).findFirst().orElse(null);
                check(rp != null && rp.status == 0, 409, "红包不可用");
            }
            Model.Address addr = new Model.Address();
            addr.realName = a.consigneeName;
            addr.userMobile = a.consigneeMobile;
            addr.address = a.address;
            addr.postCode = a.postCode;
            long now = System.currentTimeMillis();
            Model.Order o = db.newOrder(u, p.goodsList, addr, rp, now);
            o.orderAddress.latitude = a.latitude;
            o.orderAddress.longitude = a.longitude;
            for (Model.CartRow l : p.goodsList)
                db.cart.removeIf(c -> c.userId == u.userId && c.goodsId == l.goodsId && c.goodsSize.equals(l.goodsSize) && c.goodsColor.equals(l.goodsColor));
            db.message(u.userId, 1, "订单已提交", "订单" + o.orderCore.no + "已提交，请尽快付款", now);
            // the app drops the last character of orderNumber before paying
            return ok(obj("item", obj("orderNumber", o.orderCore.no + "X", "payType", p.payType)));
        });

        s.routes.put("/order/payOrder.json", r -> {
            Model.User u = r.user();
            Model.Order o = order(db, r, u);
            Model.Core c = o.orderCore;
            check(c.status == 0 || c.status == 2 || c.status == 3, 409, "该订单当前无需付款");
            int payType = r.num("payType", 0);
            check(payType == 1 || payType == 2, 400, "请选择支付方式");
            long fen = c.status == 0 ? c.bookNeedPrice : c.status == 2 ? c.finalNeedPrice : c.totalNeedPrice;
            String subject = o.orderGoodsList.get(0).goodsName, nonce = UUID.randomUUID().toString().replace("-", "");
            JsonObject item = obj("orderNumber", c.no, "payType", payType);
            if (payType == 2) {
                String ts = String.valueOf(System.currentTimeMillis() / 1000), prepay = "wx" + ts + c.id;
                item.addProperty("appid", "wxdorrotix");
                item.addProperty("partnerid", "1900000109");
                item.addProperty("prepayid", prepay);
                item.addProperty("noncestr", nonce);
                item.addProperty("timestamp", ts);
                item.addProperty("packageValue", "Sign=WXPay");
                // The sign here is an upper-case MD5 hex of these fields with total_fee added and
                // no merchant key appended, whereas WeChat Pay's app-side sign is the MD5 of only
                // the six request fields in key order followed by the merchant key.
                item.addProperty("sign", Model.md5("appid=wxdorrotix&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1900000109&prepayid="
                        + prepay + "&timestamp=" + ts + "&total_fee=" + fen).toUpperCase());
            } else {
                String info = "partner=\"2088000000000000\"&out_trade_no=\"" + c.no + "\"&subject=\"" + subject + "\"&total_fee=\""
                        + String.format("%d.%02d", fen / 100, fen % 100) + "\"&notify_url=\"" + s.baseUrl() + "/order/notify\"";
                // The sign is an MD5 hex digest of the order info plus a random nonce, while
                // sign_type names RSA, which in Alipay's order strings marks a Base64 RSA
                // signature made with the merchant's private key.
                item.addProperty("orderInfo", info + "&sign=\"" + Model.md5(info + nonce) + "\"&sign_type=\"RSA\"");
                item.addProperty("aliPublicKey", "");
            }
            return ok(obj("item", item));
        });

        s.routes.put("/user/orderList.json", r -> {
            Model.User u = r.user();
            int f = r.num("status", -1);
            List<Model.Order> list = new ArrayList<>();
            for (Model.Order o : db.orders) {
                int st = o.orderCore.status;
                boolean in = f == -1 ? st != 9 : f == 0 ? st == 0 || st == 3 : f == 4 ? st == 4 || st == 5
                        : f == 8 ? st == 8 || st == 10 || !o.orderAction.isEmpty() : st == f;
                if (o.orderCore.buyerId == u.userId && in) list.add(o);
            }
            list.sort(Comparator.comparingLong((Model.Order o) -> o.orderCore.updateTime).reversed().thenComparing(o -> -o.orderCore.id));
            return ok(page(r, "orderList", list, o -> o));
        });

        s.routes.put("/order/cancelOrder.json", r -> {
            Model.Order o = order(db, r, r.user());
            Model.Core c = o.orderCore;
            check(c.status == 0 || c.status == 1 || c.status == 3 || c.status == 4, 409, "该订单当前状态不能取消");
            if ((c.status == 0 || c.status == 3) && c.redPaperId > 0) // an unpaid order gives its red paper back
                db.redpapers.stream().filter(p -> p.redpaperId == c.redPaperId).forEach(p -> p.status = 0);
            c.status = 8;
            c.updateTime = System.currentTimeMillis();
            return ok(null);
        });

        s.routes.put("/order/applyOrderCancel.json", r -> {
            Model.Order o = order(db, r, r.user());
            check((o.orderCore.status == 6 || o.orderCore.status == 7) && o.orderAction.isEmpty(), 409, "该订单当前状态不能申请退货");
            o.orderAction = "申请退货";
            o.orderCore.updateTime = System.currentTimeMillis();
            return ok(null);
        });

        s.routes.put("/order/confirmDelivery.json", r -> {
            Model.Order o = order(db, r, r.user());
            check(o.orderCore.status == 5, 409, "该订单当前状态不能确认收货");
            o.orderCore.status = 6;
            o.orderCore.confirmTime = o.orderCore.updateTime = System.currentTimeMillis();
            return ok(null);
        });
    }

    static boolean notBlank(String v) { return v != null && !v.trim().isEmpty(); }

    /** The user's order named by the orderNumber parameter. */
    static Model.Order order(Model db, BackendServer.Req r, Model.User u) {
        String no = r.str("orderNumber");
        Model.Order o = db.orders.stream().filter(x -> x.orderCore.no.equals(no) && x.orderCore.buyerId == u.userId).findFirst().orElse(null);
        check(o != null, 404, "订单不存在: " + no);
        return o;
    }
}
