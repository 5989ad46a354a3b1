package com.dorrotix.backend;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The replacement backend's data: the catalogue read from the data file and the in-memory state. */
final class Model {
    // ---- catalogue (field names are the JSON names the app parses) ----

    static final class Catalogue {
        List<Brand> brands;
        List<Category> categories;
        List<Goods> goods;
        List<Promotion> promotions;
        List<Banner> banners;
        LinkedHashMap<String, String> courseTypes;
        List<Course> courses;
        List<String> hotWords;
        Version version;
        List<SeedUser> users;
    }

    static final class Brand { int brandId; String brandName, brandLogo; long createdAt, updatedAt; }

    static final class Category { int categoryId; String categoryName; }

    static final class Goods {
        int goodsId, categoryId, brandId, goodsType, status = 1, maxBuyNum = 99, reviewNum, storeNum;
        String goodsName, goodsDesc, goodsTags, goodsFrom, goodsSize, goodsColor, goodsIcon, goodsPicList, goodsDetails;
        long goodsPrice, bookPrice, createdAt, updatedAt, expiredAt;
        Integer expiresInMinutes; // data file only: flash sales end this long after the server starts
    }

    static final class Promotion { long activityId; String activityName; List<Integer> goodsIds; }

    static final class Banner {
        int positionType, goodsId;
        long activityId, createdAt, updatedAt;
        String bannerName, activityName, imageUrl, goodsIdList;
    }

    static final class Course {
        int info_id, cust_id = 1, user_id = 1;
        String c_name, c_desc, img_path, c_type, teacher;
        long in_date;
        List<Chapter> vlist;
        List<Integer> related; // data file: the related courses' ids
    }

    static final class Chapter { int c_id, info_id; long in_date; String video_name, video_path; }

    static final class Version { int code, isForce; String name, changeLog, date, url; }

    /** A seeded account with what it owns. */
    static final class SeedUser {
        String mobile, password, nickName, gender, area;
        List<Address> addresses;
        List<Redpaper> redpapers;
        List<Integer> favourites;
        List<Message> messages;
        List<Topic> topics;
        List<SeedOrder> orders;
        List<CartRow> cart;
        List<Ask> courseAsks;
    }

    static final class SeedOrder { int status; List<CartRow> goods; }

    // ---- state ----

    static final class User {
        int userId;
        String mobile, passwd, nickName = "", gender = "", area = "", userIcon = "";
        long createdAt, updatedAt;
    }

    static final class Code { String code; long expires; boolean used; }

    static final class CartRow { int shoppingCartId, userId, goodsId, goodsNum; String goodsSize, goodsColor; }

    static final class Address { int addressId, userId, status; String address, postCode = "", realName, userMobile; }

    static final class Fav { int storeId, userId, goodsId; long createdAt; }

    static final class Review { int goodsReviewId, goodsId, userId; String content; long createdAt; }

    static final class Topic {
        int topicId, userId, loveNum, reviewNum;
        String content, imageUrl;
        long createdAt;
        List<String> comments; // data file only: comments by the other seeded users
    }

    static final class TopicReview { int topicReviewId, topicId, userId; String content; long createdAt; }

    static final class Redpaper { int redpaperId, userId, redpaperType = 1, status; String redpaperDesc; long redpaperAmount, createdAt; }

    static final class Message {
        int messageId, userId, messageStatus, messageType;
        String messageTitle, messageContent, messageValue = "";
        long createdAt, updatedAt;
    }

    static final class Ask {
        int trade_id, goods_id, user_id, star, cust_id, re_cust_id;
        String user_name, c_content, c_type = "", goods_name = "", cust_name = "", re_man = "", re_content = "", is_enable = "1";
        long c_date, re_date;
    }

    static final class Question { int userId, questionType; String questionContent, imageUrl; long createdAt; }

    static final class Order {
        Core orderCore = new Core();
        OrderAddress orderAddress = new OrderAddress();
        List<OrderGoods> orderGoodsList = new ArrayList<>();
        List<Express> orderExpressList = new ArrayList<>();
        String orderAction = "", orderRemark = "";
    }

    static final class Core {
        long id, productPrice, redPaperPrice, totalNeedPrice, totalRealPrice, bookNeedPrice, bookRealPayPrice,
                finalNeedPrice, finalRealPayPrice, createTime, updateTime, deliveryTime, confirmTime, completeTime;
        String no;
        int type, status, buyerId, sellerId = 1, redPaperId, bookPayType, finalPayType;
    }

    static final class OrderAddress { long id, orderId; String consigneeName, consigneeMobile, address, host = ""; Double latitude, longitude; }

    static final class OrderGoods {
        int id, userId, goodsId, goodsType, goodsNum, sellerId = 1;
        long orderId, goodsPrice, bookPrice;
        String goodsName, goodsTags, goodsDesc, goodsFrom, goodsIcon, goodsSize, goodsColor;
    }

    static final class Express { long id, orderId, createTime, updateTime; String expressName, expressNum; int type, status; }

    final BackendServer server;
    final Catalogue cat;
    final Map<Integer, Goods> goods = new LinkedHashMap<>();
    final Map<Integer, Course> courses = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final List<CartRow> cart = new ArrayList<>();
    final List<Address> addresses = new ArrayList<>();
    final List<Fav> favs = new ArrayList<>();
    final List<Review> reviews = new ArrayList<>();
    final List<Topic> topics = new ArrayList<>();
    final List<TopicReview> topicReviews = new ArrayList<>();
    final Set<String> loves = new HashSet<>();
    final List<Redpaper> redpapers = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final List<Ask> asks = new ArrayList<>();
    final List<Question> questions = new ArrayList<>();
    private int nextId = 1;

    Model(BackendServer server, Catalogue cat) {
        this.server = server;
        this.cat = cat;
        long now = System.currentTimeMillis();
        for (Brand b : cat.brands) if (b.brandLogo == null) b.brandLogo = server.img("brand-" + b.brandId);
        for (Goods g : cat.goods) {
            goods.put(g.goodsId, g);
            if (g.goodsIcon == null) g.goodsIcon = server.img("goods-" + g.goodsId);
            if (g.goodsPicList == null) g.goodsPicList = server.img("goods-" + g.goodsId + "-b") + ";" + server.img("goods-" + g.goodsId + "-c");
            if (g.goodsDetails == null) g.goodsDetails = server.img("goods-" + g.goodsId + "-detail-480x1200");
            if (g.expiresInMinutes != null) g.expiredAt = now + g.expiresInMinutes * 60000L;
            g.expiresInMinutes = null;
            g.createdAt = g.updatedAt = now - g.goodsId * 3600000L;
        }
        for (Promotion p : cat.promotions) for (Banner b : cat.banners) if (b.activityId == p.activityId) {
            b.activityName = p.activityName;
            b.goodsIdList = p.goodsIds.toString().replaceAll("[\\[\\] ]", "");
        }
        int n = 0;
        for (Banner b : cat.banners) {
            if (b.imageUrl == null) b.imageUrl = server.img("banner-" + b.positionType + "-" + (++n) + "-640x260");
            b.createdAt = b.updatedAt = now;
        }
        for (Course c : cat.courses) {
            courses.put(c.info_id, c);
            if (c.img_path == null) c.img_path = server.img("course-" + c.info_id + "-320x200");
            c.in_date = now - c.info_id * 86400000L;
            for (Chapter ch : c.vlist) {
                ch.info_id = c.info_id;
                ch.in_date = c.in_date;
                ch.video_path = server.video("course-" + c.info_id + "-" + ch.c_id);
            }
        }
        Version v = cat.version;
        if (v.url == null) v.url = server.pkg("dorrotix-" + v.name);
        for (SeedUser s : cat.users) seed(s, now);
        topics.sort((a, b) -> Long.compare(b.createdAt, a.createdAt)); // newest first, as new ones are added
        topicReviews.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        messages.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        asks.sort((a, b) -> Long.compare(b.c_date, a.c_date));
    }

    int id() { return nextId++; }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    User newUser(String mobile, String passwdMd5) {
        User u = new User();
        u.userId = id();
        u.mobile = mobile;
        u.passwd = passwdMd5;
        u.createdAt = u.updatedAt = System.currentTimeMillis();
        users.put(u.userId, u);
        return u;
    }

    User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    String newSession(User u) {
        String s = UUID.randomUUID().toString().replace("-", "");
        sessions.put(s, u.userId);
        return s;
    }

    /** The profile fields the app reads for an author or a reviewer. */
    JsonObject userDetail(int userId) {
        User u = users.get(userId);
        return BackendServer.obj("userId", u.userId, "mobile", u.mobile, "nickName", u.nickName.isEmpty() ? maskedMobile(u) : u.nickName,
                "userIcon", u.userIcon, "gender", u.gender, "area", u.area, "createdAt", u.createdAt, "updatedAt", u.updatedAt);
    }

    static String maskedMobile(User u) { return u.mobile.substring(0, 3) + "****" + u.mobile.substring(u.mobile.length() - 4); }

    Goods goods(int id) {
        Goods g = goods.get(id);
        BackendServer.check(g != null, 404, "商品不存在");
        return g;
    }

    Message message(int userId, int type, String title, String content, long when) {
        Message m = new Message();
        m.messageId = id();
        m.userId = userId;
        m.messageType = type;
        m.messageTitle = title;
        m.messageContent = content;
        m.createdAt = m.updatedAt = when;
        messages.add(0, m);
        return m;
    }

    /** A new unpaid order from goods lines; money from the catalogue's prices, less the red paper. */
    Order newOrder(User u, List<CartRow> lines, Address a, Redpaper rp, long now) {
        Order o = new Order();
        Core c = o.orderCore;
        c.id = id();
        c.no = new SimpleDateFormat("yyyyMMdd").format(new Date(now)) + String.format("%05d", c.id);
        c.buyerId = u.userId;
        c.createTime = c.updateTime = now;
        for (CartRow l : lines) {
            Goods g = goods(l.goodsId);
            OrderGoods og = new OrderGoods();
            og.id = id();
            og.orderId = c.id;
            og.userId = u.userId;
            og.goodsId = g.goodsId;
            og.goodsName = g.goodsName;
            og.goodsTags = g.goodsTags;
            og.goodsDesc = g.goodsDesc;
            og.goodsType = g.goodsType;
            og.goodsFrom = g.goodsFrom;
            og.goodsIcon = g.goodsIcon;
            og.goodsPrice = g.goodsPrice;
            og.bookPrice = g.bookPrice;
            og.goodsSize = l.goodsSize;
            og.goodsColor = l.goodsColor;
            og.goodsNum = l.goodsNum;
            o.orderGoodsList.add(og);
            c.productPrice += g.goodsPrice * l.goodsNum;
            c.bookNeedPrice += g.bookPrice * l.goodsNum;
        }
        if (rp != null) {
            c.redPaperId = rp.redpaperId;
            c.redPaperPrice = rp.redpaperAmount;
            rp.status = 1;
        }
        c.totalNeedPrice = Math.max(0, c.productPrice - c.redPaperPrice);
        if (c.bookNeedPrice > 0) { // deposit first, the rest later
            c.type = 1;
            c.status = 0;
            c.finalNeedPrice = c.productPrice - c.bookNeedPrice;
            c.bookNeedPrice = Math.max(0, c.bookNeedPrice - c.redPaperPrice);
        } else {
            c.type = 2;
            c.status = 3;
        }
        o.orderAddress.id = id();
        o.orderAddress.orderId = c.id;
        o.orderAddress.consigneeName = a.realName;
        o.orderAddress.consigneeMobile = a.userMobile;
        o.orderAddress.address = a.address;
        o.orderAddress.host = a.postCode == null ? "" : a.postCode;
        orders.add(o);
        return o;
    }

    /** Moves a new order along to a later status as if paid, shipped... (seeding only). */
    private void advance(Order o, int status, long when) {
        Core c = o.orderCore;
        if (status == 1 || status == 2) c.bookRealPayPrice = c.bookNeedPrice;
        if (status >= 4 && status != 8) c.totalRealPrice = c.totalNeedPrice;
        if (status >= 5 && status != 8) {
            c.deliveryTime = when;
            Express e = new Express();
            e.id = id();
            e.orderId = c.id;
            e.expressName = "顺丰速运";
            e.expressNum = "SF" + (1000000000L + c.id);
            e.createTime = e.updateTime = when;
            o.orderExpressList.add(e);
        }
        if (status == 6 || status == 7) c.confirmTime = when;
        if (status == 7) c.completeTime = when;
        c.status = status;
    }

    private void seed(SeedUser s, long now) {
        User u = newUser(s.mobile, md5(s.password));
        u.nickName = s.nickName == null ? "" : s.nickName;
        u.gender = s.gender == null ? "" : s.gender;
        u.area = s.area == null ? "" : s.area;
        u.userIcon = server.img("avatar-" + u.userId);
        long t = now - 30 * 86400000L;
        if (s.addresses != null) for (Address a : s.addresses) { a.addressId = id(); a.userId = u.userId; addresses.add(a); }
        if (s.redpapers != null) for (Redpaper r : s.redpapers) { r.redpaperId = id(); r.userId = u.userId; r.createdAt = t += 60000; redpapers.add(r); }
        if (s.favourites != null) for (int gid : s.favourites) {
            Fav f = new Fav();
            f.storeId = id();
            f.userId = u.userId;
            f.goodsId = gid;
            f.createdAt = t += 60000;
            favs.add(0, f);
            goods(gid).storeNum++;
        }
        if (s.cart != null) for (CartRow c : s.cart) { c.shoppingCartId = id(); c.userId = u.userId; cart.add(c); }
        if (s.orders != null) for (SeedOrder so : s.orders) {
            Order o = newOrder(u, so.goods, s.addresses.get(0), null, t += 3600000);
            advance(o, so.status, t);
        }
        if (s.topics != null) for (Topic tp : s.topics) {
            tp.topicId = id();
            tp.userId = u.userId;
            tp.createdAt = t += 3600000;
            if (tp.imageUrl == null) tp.imageUrl = server.img("topic-" + tp.topicId + "-a") + ";" + server.img("topic-" + tp.topicId + "-b");
            topics.add(0, tp);
            if (tp.comments != null) for (String text : tp.comments) { // by the users seeded before
                TopicReview r = new TopicReview();
                r.topicReviewId = id();
                r.topicId = tp.topicId;
                r.userId = users.keySet().stream().filter(id -> id != u.userId).findFirst().orElse(u.userId);
                r.content = text;
                r.createdAt = t += 60000;
                topicReviews.add(0, r);
                tp.reviewNum++;
            }
            tp.comments = null;
        }
        if (s.courseAsks != null) for (Ask a : s.courseAsks) {
            a.trade_id = id();
            a.user_id = u.userId;
            a.user_name = u.nickName;
            a.c_date = t += 60000;
            asks.add(0, a);
        }
        if (s.messages != null) for (Message m : s.messages) message(u.userId, m.messageType, m.messageTitle, m.messageContent, t += 60000);
    }
}
