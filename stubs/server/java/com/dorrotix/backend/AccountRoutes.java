package com.dorrotix.backend;

import static com.dorrotix.backend.BackendServer.check;
import static com.dorrotix.backend.BackendServer.obj;
import static com.dorrotix.backend.BackendServer.ok;
import static com.dorrotix.backend.BackendServer.page;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/** Account routes: verification codes, register, login, password reset, profile, addresses, red papers, messages. */
final class AccountRoutes {
    static final long CODE_VALID_MS = 10 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountRoutes() {}

    static boolean isMobile(String m) { return m.matches("1[3-9]\\d{9}"); }

    static void register(BackendServer s) {
        Model db = s.db;

        s.routes.put("/auth/requestVerificationCode.json", r -> {
            String mobile = r.str("mobile");
            int type = r.num("verificationType", 0);
            check(isMobile(mobile), 400, "手机号格式不正确");
            check(type == 1 || type == 2, 400, "验证码类型错误");
            Model.User u = db.byMobile(mobile);
            check(type != 1 || u == null, 1001, "该手机号已注册");
            check(type != 2 || u != null, 1002, "该手机号未注册");
            Model.Code c = new Model.Code();
            c.code = String.format("%06d", RANDOM.nextInt(1000000));
            c.expires = System.currentTimeMillis() + CODE_VALID_MS;
            db.codes.put(mobile + "/" + type, c);
            System.out.println("[backend] verification code for " + mobile + " type " + type + ": " + c.code);
            return ok(null);
        });

        s.routes.put("/auth/register.json", r -> {
            String mobile = r.str("mobile");
            check(isMobile(mobile), 400, "手机号格式不正确");
            check(db.byMobile(mobile) == null, 1001, "该手机号已注册");
            check(!r.str("passwd").isEmpty(), 400, "请输入密码");
            useCode(db, mobile, 1, r.str("validateCode"));
            Model.User u = db.newUser(mobile, r.str("passwd").toLowerCase());
            return ok(obj("sessionId", db.newSession(u)));
        });

        s.routes.put("/auth/login.json", r -> {
            check(!"1".equals(r.str("isThird")), 400, "暂不支持第三方登录");
            Model.User u = db.byMobile(r.str("mobile"));
            check(u != null, 1002, "该手机号未注册");
            check(u.passwd.equalsIgnoreCase(r.str("passwd")), 1003, "密码错误");
            return ok(obj("sessionId", db.newSession(u)));
        });

        s.routes.put("/auth/updatePasswd.json", r -> {
            String mobile = r.str("mobile");
            Model.User u = db.byMobile(mobile);
            check(u != null, 1002, "该手机号未注册");
            check(!r.str("passwd").isEmpty(), 400, "请输入新密码");
            useCode(db, mobile, 2, r.str("validateCode"));
            u.passwd = r.str("passwd").toLowerCase();
            u.updatedAt = System.currentTimeMillis();
            db.sessions.values().removeIf(id -> id == u.userId);
            return ok(obj("sessionId", db.newSession(u)));
        });

        s.routes.put("/user/detail.json", r -> {
            Model.User u = r.user();
            int[] n = new int[11];
            for (Model.Order o : db.orders) if (o.orderCore.buyerId == u.userId) n[Math.min(10, o.orderCore.status)]++;
            int unused = 0;
            for (Model.Redpaper p : db.redpapers) if (p.userId == u.userId && p.status == 0) unused++;
            com.google.gson.JsonObject detail = obj("userId", String.valueOf(u.userId), "mobile", u.mobile, "userIcon", u.userIcon,
                    "nickName", u.nickName, "gender", u.gender, "area", u.area, "createdAt", u.createdAt, "updatedAt", u.updatedAt);
            return ok(obj("detail", detail,
                    "order", obj("waitingForPayment", n[0] + n[3], "waitingForAccept", n[1], "waitingForFinal", n[2],
                            "waitingForReceipt", n[4] + n[5], "waitingForReview", n[6]),
                    "redPaerAmount", unused));
        });

        s.routes.put("/user/completeInfo.json", r -> {
            Model.User u = r.user();
            boolean any = false;
            if (r.has("nickName")) {
                check(!r.str("nickName").isEmpty() && r.str("nickName").length() <= 20, 400, "昵称须为1-20个字");
                u.nickName = r.str("nickName");
                any = true;
            }
            if (r.has("gender")) {
                check(r.str("gender").matches("[mf]"), 400, "性别只能是m或f");
                u.gender = r.str("gender");
                any = true;
            }
            if (r.has("mobile")) {
                String m = r.str("mobile");
                check(isMobile(m), 400, "手机号格式不正确");
                Model.User other = db.byMobile(m);
                check(other == null || other == u, 1001, "该手机号已被使用");
                u.mobile = m;
                any = true;
            }
            if (r.has("area")) {
                check(!r.str("area").isEmpty(), 400, "请输入地区");
                u.area = r.str("area");
                any = true;
            }
            if (r.has("userIcon")) {
                check(!r.str("userIcon").isEmpty(), 400, "头像地址为空");
                u.userIcon = r.str("userIcon");
                any = true;
            }
            check(any, 400, "没有要修改的资料");
            u.updatedAt = System.currentTimeMillis();
            return ok(null);
        });

        s.routes.put("/user/addUserAddress.json", r -> {
            Model.User u = r.user();
            Model.Address a = new Model.Address();
            a.realName = r.str("realName");
            a.userMobile = r.str("userMobile");
            a.address = r.str("address");
            a.postCode = r.str("postCode");
            check(!a.realName.isEmpty(), 400, "请填写收货人");
            check(!a.userMobile.isEmpty(), 400, "请填写联系电话");
            check(!a.address.isEmpty(), 400, "请填写详细地址");
            a.status = "1".equals(r.str("status")) ? 1 : 0;
            if (a.status == 1) for (Model.Address o : db.addresses) if (o.userId == u.userId) o.status = 0;
            a.addressId = db.id();
            a.userId = u.userId;
            db.addresses.add(a);
            return ok(obj("addressId", a.addressId));
        });

        s.routes.put("/user/getUserAddressList.json", r -> {
            Model.User u = r.user();
            List<Model.Address> list = new ArrayList<>();
            for (Model.Address a : db.addresses) if (a.userId == u.userId && (!r.has("status") || a.status == r.num("status", -1))) list.add(a);
            return ok(obj("addressList", list));
        });

        s.routes.put("/user/defaultUserAddress.json", r -> {
            Model.User u = r.user();
            int id = r.id("addressId");
            check(db.addresses.stream().anyMatch(a -> a.addressId == id && a.userId == u.userId), 404, "地址不存在");
            for (Model.Address a : db.addresses) if (a.userId == u.userId) a.status = a.addressId == id ? 1 : 0;
            return ok(null);
        });

        s.routes.put("/user/userRedpaperList.json", r -> {
            Model.User u = r.user();
            List<Model.Redpaper> list = new ArrayList<>();
            for (Model.Redpaper p : db.redpapers) if (p.userId == u.userId && (r.str("status").isEmpty() || p.status == r.num("status", -1))) list.add(p);
            return ok(page(r, "userRedpaperList", list, p -> p));
        });

        s.routes.put("/user/messageList.json", r -> {
            Model.User u = r.user();
            List<Model.Message> list = new ArrayList<>();
            for (Model.Message m : db.messages) if (m.userId == u.userId) list.add(m);
            return ok(page(r, "orderList", list, m -> m));
        });
    }

    /** Checks and uses up the code for this mobile and type: a wrong, expired or reused code is refused. */
    private static void useCode(Model db, String mobile, int type, String code) {
        Model.Code c = db.codes.get(mobile + "/" + type);
        check(c != null && !c.used && c.code.equals(code), 1004, "验证码错误或已使用");
        check(c.expires > System.currentTimeMillis(), 1005, "验证码已过期，请重新获取");
        c.used = true;
    }
}
