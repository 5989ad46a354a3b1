package com.dorrotix.backend;

import static com.dorrotix.backend.BackendServer.check;
import static com.dorrotix.backend.BackendServer.obj;
import static com.dorrotix.backend.BackendServer.ok;

import java.util.Base64;

/** System routes: picture upload, customer questions, the app version. */
final class SysRoutes {
    private SysRoutes() {}

    static void register(BackendServer s) {
        Model db = s.db;

        // pictureData: Base64 of JPEG or PNG bytes (ViewUtils.bitmap2String); stored and served at the returned URL
        s.routes.put("/sys/uploadPicture.json", r -> {
            Model.User u = r.user();
            byte[] b;
            try {
                b = Base64.getMimeDecoder().decode(r.str("pictureData").replace('-', '+').replace('_', '/'));
            } catch (IllegalArgumentException e) {
                b = new byte[0];
            }
            boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P', jpg = b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
            check(png || jpg, 400, "图片数据无效");
            String rel = "upload/" + u.userId + "-" + db.id() + (png ? ".png" : ".jpg");
            s.files.put(rel, b);
            return ok(obj("url", s.baseUrl() + "/files/" + rel));
        });

        s.routes.put("/sys/createCustomerQuestion.json", r -> {
            Model.User u = r.user();
            String text = r.str("questionContent");
            check(!text.isEmpty() && text.length() <= 500, 400, "问题内容须为1-500个字");
            Model.Question q = new Model.Question();
            q.userId = u.userId;
            q.questionType = r.num("questionType", 1);
            q.questionContent = text;
            q.imageUrl = r.has("imageUrl") ? r.str("imageUrl") : null;
            q.createdAt = System.currentTimeMillis();
            db.questions.add(q);
            return ok(null);
        });

        // the version check (update.MyAutoUpdate): fields as update.VersionUpdate reads them, under "body"
        s.routes.put("/sys/getVersion.json", r -> ok(db.cat.version));
    }
}
