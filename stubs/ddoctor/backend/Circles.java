// Part of the backend stand-in (see Backend): circles of dog owners, their members and managers, the posts
// and replies written in them, users' circle pages and the questions asked to a vet about a post. Circles, posts and replies are the ones the app wrote
// earlier in the run; members join and quit through the app; counts, floors and list orders are computed.
// Circle managers are appointed by the operators (Circles.appointManager for a run).
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Circles {
    // where the app's Utils.getImageUrl finds an uploaded picture by its key
    private static final String IMAGE_HOST = "http://img.petclinic.example/";

    private Circles() {
    }

    static void register() {
        Backend.route("/circle/v1/add", call -> {
            JSONObject user = Backend.requireUser(call);
            String name = call.param("name").trim();
            if (name.isEmpty()) {
                throw new Backend.Refusal(300001, "请输入圈子名称");
            }
            if (call.param("introduction").trim().isEmpty()) {
                throw new Backend.Refusal(300002, "请输入圈子简介");
            }
            if (Store.find("circle", "name", name) != null) {
                throw new Backend.Refusal(300003, "圈子名称已存在");
            }
            String pid = call.param("pid").trim().replace("@ali", "");
            JSONObject circle = new JSONObject().put("uid", user.getLong("uid")).put("name", name)
                    .put("introduction", call.param("introduction").trim()).put("tag", call.param("tags").trim())
                    .put("location", call.param("location")).put("avatar", pid.isEmpty() ? "" : IMAGE_HOST + pid)
                    .put("type", 1);
            Store.insert("circle", "cid", circle).put("update_time", Store.now());
            join(circle.getLong("cid"), user.getLong("uid"));
            return Backend.ok(new JSONObject().put("cid", circle.getLong("cid")));
        });
        // circles of the given city that the user has not joined, the most members first
        Backend.route("/circle/v1/recommend", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject circle : byMembers()) {
                if (circle.getString("location").equals(call.param("location")) && !isMember(circle.getLong("cid"), uid)) {
                    found.add(circle);
                }
            }
            return circlePage(call, found);
        });
        Backend.route("/circle/v1/hot", call -> circlePage(call, byMembers()));
        Backend.route("/circle/v1/searchname", call -> {
            String name = call.param("name").trim();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject circle : byMembers()) {
                if (!name.isEmpty() && circle.getString("name").contains(name)) {
                    found.add(circle);
                }
            }
            return circlePage(call, found);
        });
        Backend.route("/circle/v1/search", call -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject circle : byMembers()) {
                if (circle.getString("tag").equals(call.param("tag").trim())) {
                    found.add(circle);
                }
            }
            return circlePage(call, found);
        });
        // a circle with a page of its posts (newest first) and whether the viewer is a member
        Backend.route("/circle/v1/info", call -> {
            JSONObject circle = requireCircle(call.param("cid"));
            long cid = circle.getLong("cid");
            JSONObject viewer = Backend.viewer(call);
            List<JSONObject> posts = new ArrayList<>();
            for (JSONObject post : Store.all("circle_post")) {
                if (post.getLong("cid") == cid) {
                    posts.add(0, post);
                }
            }
            JSONArray page = new JSONArray();
            for (JSONObject post : call.page(posts, 10)) {
                page.put(postView(post));
            }
            return Backend.ok(new JSONObject().put("circle", circleView(circle)).put("posts", page)
                    .put("join", viewer != null && isMember(cid, viewer.getLong("uid")))
                    .put("offset", call.longParam("offset", 0)).put("limit", call.longParam("limit", 10))
                    .put("has_more", call.hasMore(posts, 10)));
        });
        Backend.route("/circle/v1/join", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            join(requireCircle(call.param("cid")).getLong("cid"), uid);
            return Backend.ok(null);
        });
        // the creator keeps the circle
        Backend.route("/circle/v1/quit", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            JSONObject circle = requireCircle(call.param("cid"));
            if (circle.getLong("uid") == uid) {
                throw new Backend.Refusal(300004, "圈主不能退出自己的圈子");
            }
            for (JSONObject member : Store.all("circle_member")) {
                if (member.getLong("cid") == circle.getLong("cid") && member.getLong("uid") == uid) {
                    Store.remove("circle_member", member);
                }
            }
            return Backend.ok(null);
        });
        Backend.route("/circle/v2/circlemanagerbycidget", call -> {
            JSONObject circle = requireCircle(call.param("cid"));
            JSONArray managers = new JSONArray();
            for (JSONObject manager : Store.all("circle_manager")) {
                if (manager.getLong("cid") == circle.getLong("cid")) {
                    managers.put(managerView(manager));
                }
            }
            return Backend.ok(new JSONObject().put("circle", circleView(circle)).put("managerlist", managers));
        });
        // the members of a circle, in the order they joined
        Backend.route("/user/v2/users", call -> {
            long cid = requireCircle(call.param("cid")).getLong("cid");
            JSONArray users = new JSONArray();
            for (JSONObject member : Store.all("circle_member")) {
                if (member.getLong("cid") == cid) {
                    JSONObject user = Store.find("user", "uid", member.getLong("uid"));
                    users.put(new JSONObject().put("uid", user.getLong("uid")).put("name", user.optString("name"))
                            .put("avatar", user.optString("avatar")));
                }
            }
            return Backend.ok(new JSONObject().put("users", users));
        });
        Backend.route("/circle/v1/postadd", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject circle = requireCircle(call.param("cid"));
            if (!isMember(circle.getLong("cid"), user.getLong("uid"))) {
                throw new Backend.Refusal(300005, "加入圈子后才能发帖");
            }
            if (call.param("title").trim().isEmpty()) {
                throw new Backend.Refusal(300006, "请输入标题");
            }
            if (call.param("content").trim().isEmpty()) {
                throw new Backend.Refusal(300007, "请输入内容");
            }
            JSONArray pics = new JSONArray();
            for (String pid : call.param("pids").split(",")) {
                if (!pid.trim().isEmpty()) {
                    pics.put(pid.trim());
                }
            }
            JSONObject post = new JSONObject().put("cid", circle.getLong("cid")).put("uid", user.getLong("uid"))
                    .put("title", call.param("title").trim()).put("content", call.param("content")).put("pics", pics)
                    .put("see_num", 0);
            Store.insert("circle_post", "pid", post).put("update_time", Store.now());
            return Backend.ok(new JSONObject().put("pid", post.getLong("pid")));
        });
        // a post (seen once more) with a page of its replies by floor
        Backend.route("/circle/v1/postdetail", call -> {
            JSONObject post = requirePost(call.param("pid"));
            post.put("see_num", post.getInt("see_num") + 1);
            List<JSONObject> replies = repliesOf(post.getLong("pid"));
            JSONArray page = new JSONArray();
            for (JSONObject reply : call.page(replies, 10)) {
                page.put(replyView(reply));
            }
            return Backend.ok(new JSONObject().put("post", postView(post)).put("replys", page));
        });
        // a reply takes the floor after the post's last one, also when it answers an earlier floor (reply_rid)
        Backend.route("/circle/v1/replyadd", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject post = requirePost(call.param("pid"));
            String content = call.param("content").trim();
            if (content.isEmpty()) {
                throw new Backend.Refusal(300008, "请输入回复内容");
            }
            int floor = 0;
            for (JSONObject reply : Store.all("circle_reply")) {
                if (reply.getLong("pid") == post.getLong("pid")) {
                    floor = Math.max(floor, reply.getInt("floor"));
                }
            }
            String pic = call.param("picture_id").trim();
            JSONObject reply = new JSONObject().put("pid", post.getLong("pid")).put("cid", post.getLong("cid"))
                    .put("uid", user.getLong("uid")).put("content", content).put("pic", pic)
                    .put("reply_rid", call.longParam("reply_rid", 0)).put("floor", floor + 1);
            Store.insert("circle_reply", "rid", reply).put("update_time", Store.now());
            post.put("update_time", Store.now());
            return Backend.ok(new JSONObject().put("rid", reply.getLong("rid")));
        });
        // by the reply's writer, the post's writer or the circle's creator
        Backend.route("/circle/v1/replydelete", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            JSONObject reply = Store.find("circle_reply", "rid", call.param("rid").trim());
            if (reply == null) {
                throw new Backend.Refusal(300009, "回复不存在");
            }
            JSONObject post = requirePost(String.valueOf(reply.getLong("pid")));
            if (uid != reply.getLong("uid") && !mayDelete(post, uid)) {
                throw new Backend.Refusal(300010, "只能删除自己的回复");
            }
            Store.remove("circle_reply", reply);
            return Backend.ok(null);
        });
        // by the post's writer or the circle's creator; its replies go with it
        Backend.route("/circle/v1/postdelete", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            JSONObject post = requirePost(call.param("pid"));
            if (!mayDelete(post, uid)) {
                throw new Backend.Refusal(300011, "只能删除自己的帖子");
            }
            for (JSONObject reply : repliesOf(post.getLong("pid"))) {
                Store.remove("circle_reply", reply);
            }
            Store.remove("circle_post", post);
            return Backend.ok(null);
        });
        // the questions asked to a vet about a circle post (QuestionActivity sends its circle_post_id), newest first
        Backend.route("/question/v1/relate", call -> {
            long pid = requirePost(call.param("pid")).getLong("pid");
            JSONArray questions = new JSONArray();
            List<JSONObject> all = Store.all("question");
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONObject question = all.get(i);
                if (question.optLong("circle_post_id") == pid) {
                    JSONObject user = Store.find("user", "uid", question.getLong("uid"));
                    questions.put(new JSONObject().put("qid", question.getLong("qid")).put("pid", pid)
                            .put("uid", question.getLong("uid")).put("name", user.optString("name"))
                            .put("avatar", user.optString("avatar")).put("content", question.getString("content"))
                            .put("family", question.optLong("family")).put("sex", question.optLong("sex"))
                            .put("age", question.optLong("age")).put("create_time", question.getLong("create_time")));
                }
            }
            return Backend.ok(new JSONObject().put("question", questions));
        });
        // a user's circle page: the user and dogs, joined circles, manager posts and the pictures of their posts and replies
        Backend.route("/circle/v1/my", call -> {
            JSONObject user = Store.find("user", "uid", call.param("uid").trim());
            if (user == null) {
                throw new Backend.Refusal(100010, "用户不存在");
            }
            long uid = user.getLong("uid");
            JSONArray circles = new JSONArray();
            for (JSONObject member : Store.all("circle_member")) {
                if (member.getLong("uid") == uid) {
                    circles.put(circleView(Store.find("circle", "cid", member.getLong("cid"))));
                }
            }
            JSONArray managers = new JSONArray();
            for (JSONObject manager : Store.all("circle_manager")) {
                if (manager.getLong("uid") == uid) {
                    managers.put(managerView(manager));
                }
            }
            JSONArray pics = new JSONArray();
            for (JSONObject post : writtenBy(uid, "circle_post")) {
                JSONArray postPics = post.getJSONArray("pics");
                for (int i = 0; i < postPics.length(); i++) {
                    pics.put(new JSONObject().put("pid", postPics.getString(i)));
                }
            }
            for (JSONObject reply : writtenBy(uid, "circle_reply")) {
                if (!reply.getString("pic").isEmpty()) {
                    pics.put(new JSONObject().put("pid", reply.getString("pic")));
                }
            }
            return Backend.ok(new JSONObject().put("user", withCounts(Accounts.publicView(user))
                    .put("dogs", Users.dogsOf(uid)).put("circles", circles).put("managerlist", managers).put("pics", pics)));
        });
        // type 1: the user's posts, 2: the posts the user replied to; newest first
        Backend.route("/user/v1/circlepost", call -> {
            long uid = call.longParam("uid", 0);
            List<JSONObject> posts = new ArrayList<>();
            if ("2".equals(call.param("type"))) {
                for (JSONObject reply : writtenBy(uid, "circle_reply")) {
                    JSONObject post = Store.find("circle_post", "pid", reply.getLong("pid"));
                    if (post != null && !posts.contains(post)) {
                        posts.add(post);
                    }
                }
            } else {
                posts = writtenBy(uid, "circle_post");
            }
            JSONArray page = new JSONArray();
            for (JSONObject post : call.page(posts, 20)) {
                page.put(postView(post));
            }
            return Backend.ok(new JSONObject().put("posts", page));
        });
    }

    /** Operator side: appoints a member of a circle as its manager, role 0 帮主, 1 左使, 2 右使, with the title of the post. */
    public static void appointManager(long cid, long uid, int role, String title) throws Exception {
        if (!isMember(cid, uid)) {
            throw new IllegalArgumentException("not a member of circle " + cid);
        }
        Store.insert("circle_manager", "mid", new JSONObject().put("cid", cid).put("uid", uid).put("role", role)
                .put("weirenzhuang", title).put("updatetime", Store.now()));
    }

    private static void join(long cid, long uid) throws Exception {
        if (!isMember(cid, uid)) {
            Store.insert("circle_member", "id", new JSONObject().put("cid", cid).put("uid", uid));
        }
    }

    private static boolean isMember(long cid, long uid) throws Exception {
        for (JSONObject member : Store.all("circle_member")) {
            if (member.getLong("cid") == cid && member.getLong("uid") == uid) {
                return true;
            }
        }
        return false;
    }

    private static boolean mayDelete(JSONObject post, long uid) throws Exception {
        JSONObject circle = Store.find("circle", "cid", post.getLong("cid"));
        return post.getLong("uid") == uid || (circle != null && circle.getLong("uid") == uid);
    }

    private static JSONObject requireCircle(String cid) throws Backend.Refusal {
        JSONObject circle = Store.find("circle", "cid", cid.trim());
        if (circle == null) {
            throw new Backend.Refusal(300012, "圈子不存在");
        }
        return circle;
    }

    private static JSONObject requirePost(String pid) throws Backend.Refusal {
        JSONObject post = Store.find("circle_post", "pid", pid.trim());
        if (post == null) {
            throw new Backend.Refusal(300013, "帖子不存在");
        }
        return post;
    }

    private static List<JSONObject> byMembers() {
        List<JSONObject> circles = Store.all("circle");
        circles.sort(Comparator.comparingInt(Circles::memberCount).reversed());
        return circles;
    }

    private static int memberCount(JSONObject circle) {
        int count = 0;
        for (JSONObject member : Store.all("circle_member")) {
            count += member.optLong("cid") == circle.optLong("cid") ? 1 : 0;
        }
        return count;
    }

    private static JSONObject circlePage(Call call, List<JSONObject> circles) throws Exception {
        JSONArray page = new JSONArray();
        for (JSONObject circle : call.page(circles, 20)) {
            page.put(circleView(circle));
        }
        return Backend.ok(new JSONObject().put("circles", page));
    }

    private static JSONObject circleView(JSONObject circle) throws Exception {
        int posts = 0;
        for (JSONObject post : Store.all("circle_post")) {
            posts += post.getLong("cid") == circle.getLong("cid") ? 1 : 0;
        }
        return new JSONObject(circle.toString()).put("member_num", memberCount(circle)).put("post_num", posts);
    }

    private static JSONObject managerView(JSONObject manager) throws Exception {
        return new JSONObject(manager.toString())
                .put("circlename", Store.find("circle", "cid", manager.getLong("cid")).getString("name"))
                .put("name", Store.find("user", "uid", manager.getLong("uid")).optString("name"));
    }

    private static List<JSONObject> repliesOf(long pid) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (JSONObject reply : Store.all("circle_reply")) {
            if (reply.getLong("pid") == pid) {
                replies.add(reply);
            }
        }
        return replies;
    }

    // the user's circle posts or replies, newest first
    private static List<JSONObject> writtenBy(long uid, String table) throws Exception {
        List<JSONObject> written = new ArrayList<>();
        for (JSONObject record : Store.all(table)) {
            if (record.getLong("uid") == uid) {
                written.add(0, record);
            }
        }
        return written;
    }

    // a post as the app's PostItem: with its writer, the writer's first dog, its circle and reply count
    private static JSONObject postView(JSONObject post) throws Exception {
        JSONObject view = writer(new JSONObject(post.toString()), post.getLong("uid"));
        JSONArray pics = post.getJSONArray("pics");
        return view.put("has_pic", pics.length() > 0).put("reply_num", repliesOf(post.getLong("pid")).size())
                .put("circle_name", Store.find("circle", "cid", post.getLong("cid")).getString("name"));
    }

    private static JSONObject replyView(JSONObject reply) throws Exception {
        return writer(new JSONObject(reply.toString()), reply.getLong("uid"));
    }

    private static JSONObject writer(JSONObject view, long uid) throws Exception {
        JSONObject user = Store.find("user", "uid", uid);
        JSONArray dogs = Users.dogsOf(uid);
        JSONObject dog = dogs.length() > 0 ? dogs.getJSONObject(0) : null;
        return view.put("name", user.optString("name")).put("avatar", user.optString("avatar"))
                .put("family", dog == null ? 0 : dog.optInt("family")).put("sex", dog == null ? 0 : dog.optInt("sex"));
    }

    private static JSONObject withCounts(JSONObject user) throws Exception {
        long uid = user.getLong("uid");
        return user.put("circle_post_num", writtenBy(uid, "circle_post").size())
                .put("circle_reply_num", writtenBy(uid, "circle_reply").size());
    }
}
