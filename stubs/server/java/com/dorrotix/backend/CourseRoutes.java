package com.dorrotix.backend;

import static com.dorrotix.backend.BackendServer.GSON;
import static com.dorrotix.backend.BackendServer.check;
import static com.dorrotix.backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Course routes (GET, answers under "data"): types, lists by type, details with chapters, comments ("ask"). */
final class CourseRoutes {
    private CourseRoutes() {}

    /** Course-style page: pg.curPage 0-based in, curPage 1-based out; the client stops at curPage >= totalPage. */
    static JsonObject coursePage(BackendServer.Req r, List<?> all) {
        int size = Math.max(1, r.num("pg.size", 20)), cur = Math.max(0, r.num("pg.curPage", 0));
        JsonArray a = new JsonArray();
        for (int i = cur * size; i < Math.min(all.size(), cur * size + size); i++) a.add(GSON.toJsonTree(all.get(i)));
        JsonObject o = new JsonObject();
        o.addProperty("curPage", cur + 1);
        o.addProperty("curTotal", a.size());
        o.addProperty("size", size);
        o.addProperty("total", all.size());
        o.addProperty("totalPage", (all.size() + size - 1) / size);
        o.add("list", a);
        return o;
    }

    static void register(BackendServer s) {
        Model db = s.db;

        s.routes.put("/course/type.json", r -> ok("data", db.cat.courseTypes));

        s.routes.put("/course/list.json", r -> {
            String type = r.str("c_type");
            List<Model.Course> list = new ArrayList<>();
            for (Model.Course c : db.courses.values()) if (type.isEmpty() || type.equals(c.c_type)) list.add(c);
            return ok("data", coursePage(r, list));
        });

        s.routes.put("/course/detail.json", r -> {
            Model.Course c = db.courses.get(r.id("id"));
            check(c != null, 404, "课程不存在");
            JsonObject o = GSON.toJsonTree(c).getAsJsonObject();
            JsonArray bound = new JsonArray();
            if (c.related != null) for (int id : c.related) {
                JsonObject b = GSON.toJsonTree(db.courses.get(id)).getAsJsonObject();
                b.add("boundList", new JsonArray());
                bound.add(b);
            }
            o.add("boundList", bound);
            return ok("data", o);
        });

        s.routes.put("/course/ask/list.json", r -> {
            int id = r.id("goods_id");
            List<Model.Ask> list = new ArrayList<>();
            for (Model.Ask a : db.asks) if (a.goods_id == id) list.add(a);
            return ok("data", coursePage(r, list));
        });

        s.routes.put("/course/ask/add.json", r -> {
            Model.Course c = db.courses.get(r.id("goods_id"));
            check(c != null, 404, "课程不存在");
            Model.User u = db.users.get(r.id("user_id"));
            check(u != null, 401, "请先登录");
            int star = r.num("star", 0);
            check(star >= 1 && star <= 5, 400, "评分须为1到5星");
            Model.Ask a = new Model.Ask();
            a.trade_id = db.id();
            a.goods_id = c.info_id;
            a.goods_name = c.c_name;
            a.c_type = c.c_type;
            a.user_id = u.userId;
            a.user_name = u.nickName.isEmpty() ? Model.maskedMobile(u) : u.nickName;
            a.c_content = r.str("c_content"); // the query decoding undoes the app's URLEncoder
            a.star = star;
            a.c_date = System.currentTimeMillis();
            db.asks.add(0, a);
            return ok("data", null);
        });
    }
}
