package com.dorrotix.backend;

import static com.dorrotix.backend.BackendServer.GSON;
import static com.dorrotix.backend.BackendServer.check;
import static com.dorrotix.backend.BackendServer.obj;
import static com.dorrotix.backend.BackendServer.ok;
import static com.dorrotix.backend.BackendServer.page;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Circle routes: topics with their authors, comments, likes, publishing and deleting. */
final class CircleRoutes {
    private CircleRoutes() {}

    static JsonObject topicRow(Model db, Model.Topic t) {
        JsonObject o = GSON.toJsonTree(t).getAsJsonObject();
        o.add("userDetail", db.userDetail(t.userId));
        return o;
    }

    static Model.Topic topic(Model db, BackendServer.Req r) {
        int id = r.id("topicId");
        Model.Topic t = db.topics.stream().filter(x -> x.topicId == id).findFirst().orElse(null);
        check(t != null, 404, "话题不存在");
        return t;
    }

    static void register(BackendServer s) {
        Model db = s.db;

        s.routes.put("/group/getTopicList.json", r -> ok(page(r, "topicList", db.topics, t -> topicRow(db, t))));

        s.routes.put("/user/groupList.json", r -> {
            Model.User u = r.user();
            List<Model.Topic> list = new ArrayList<>();
            for (Model.Topic t : db.topics) if (t.userId == u.userId) list.add(t);
            return ok(page(r, "groupList", list, t -> topicRow(db, t)));
        });

        s.routes.put("/group/getTopicReviewList.json", r -> {
            Model.Topic t = topic(db, r);
            List<Model.TopicReview> list = new ArrayList<>();
            for (Model.TopicReview v : db.topicReviews) if (v.topicId == t.topicId) list.add(v);
            JsonObject body = page(r, "list", list, v -> obj("topicReviewId", v.topicReviewId, "topicId", v.topicId,
                    "content", v.content, "createdAt", v.createdAt, "userDetail", db.userDetail(v.userId)));
            body.add("reviewNum", body.remove("totalCount"));
            return ok(body);
        });

        s.routes.put("/group/reviewTopic.json", r -> {
            Model.User u = r.user();
            Model.Topic t = topic(db, r);
            check(!r.str("content").isEmpty(), 400, "评论内容不能为空");
            Model.TopicReview v = new Model.TopicReview();
            v.topicReviewId = db.id();
            v.topicId = t.topicId;
            v.userId = u.userId;
            v.content = r.str("content");
            v.createdAt = System.currentTimeMillis();
            db.topicReviews.add(0, v);
            t.reviewNum++;
            if (t.userId != u.userId)
                db.message(t.userId, 3, "圈子新评论", (u.nickName.isEmpty() ? Model.maskedMobile(u) : u.nickName) + " 评论了你的话题：" + v.content, v.createdAt);
            return ok(obj("topicReviewId", v.topicReviewId));
        });

        s.routes.put("/group/loveTopic.json", r -> {
            Model.User u = r.user();
            Model.Topic t = topic(db, r);
            check(db.loves.add(u.userId + "/" + t.topicId), 1300, "您已经赞过了");
            t.loveNum++;
            return ok(obj("loveNum", t.loveNum));
        });

        s.routes.put("/group/addTopic.json", r -> {
            Model.User u = r.user();
            check(!r.str("content").isEmpty(), 400, "请输入内容");
            Model.Topic t = new Model.Topic();
            t.topicId = db.id();
            t.userId = u.userId;
            t.content = r.str("content");
            t.imageUrl = r.str("imageUrl");
            t.createdAt = System.currentTimeMillis();
            db.topics.add(0, t);
            return ok(obj("topicId", t.topicId));
        });

        s.routes.put("/group/deleteTopic.json", r -> {
            Model.User u = r.user();
            Model.Topic t = topic(db, r);
            check(t.userId == u.userId, 403, "只能删除自己发布的话题");
            db.topics.remove(t);
            db.topicReviews.removeIf(v -> v.topicId == t.topicId);
            db.loves.removeIf(k -> k.endsWith("/" + t.topicId));
            return ok(null);
        });
    }
}
