// Part of the backend stand-in (see Backend): the home feed's posts ("宠经验"), their replies, the comments
// under a reply, agrees and follows, and the home banners. Posts, replies and comments are the ones the app
// wrote earlier in the run; counts, "ifagree"/"hasfollow" and list orders are computed from them.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Posts {
    private static final int POST_TYPE_JING = 2;
    private static final int POST_TYPE_HOT = 1;
    private static final int POST_TYPE_NEWEST = 0;

    private Posts() {
    }

    static void register() {
        // banners of the post list, as the operators published them (Backend.publishBanner)
        Backend.route("/app/v1/homebanner", call -> {
            JSONArray banners = new JSONArray();
            for (JSONObject banner : Store.all("banner")) {
                banners.put(banner);
            }
            return Backend.ok(banners);
        });
        // posttype 2: featured posts, 1: hot (most replies first), 0: newest first; later pages keep to the posts
        // that existed at the first page (create_time)
        Backend.route("/post/v2/list", call -> {
            JSONObject viewer = Backend.viewer(call);
            int type = (int) call.longParam("posttype", POST_TYPE_NEWEST);
            List<JSONObject> posts = new ArrayList<>();
            for (JSONObject post : postsUpTo(call)) {
                if (type != POST_TYPE_JING || post.getInt("post_type") == POST_TYPE_JING) {
                    posts.add(post);
                }
            }
            posts.sort(Comparator.comparingLong((JSONObject post) -> post.optLong("pid")).reversed());
            if (type == POST_TYPE_HOT) {
                posts.sort(Comparator.comparingInt((JSONObject post) -> repliesOf(post.optLong("pid")).size()).reversed());
            }
            return Backend.ok(postPage(call, posts, viewer));
        });
        // the posts of one user (seeuid), newest first
        Backend.route("/post/v2/userpostlist", call -> {
            long seeuid = call.longParam("seeuid", 0);
            List<JSONObject> posts = new ArrayList<>();
            for (JSONObject post : postsUpTo(call)) {
                if (post.getLong("uid") == seeuid) {
                    posts.add(0, post);
                }
            }
            return Backend.ok(postPage(call, posts, Backend.viewer(call)));
        });
        // the search screens' results: posts whose title or text holds the words, newest first, and questions
        // (the ask area's). type 0 (all kinds) gives the first three of each and counts the words for the hot tags
        // (Search), 1 a page of posts, 2 a page of questions (offset, limit)
        Backend.route("/post/v1/searchlist", call -> {
            String words = call.param("info").trim();
            int type = (int) call.longParam("type", 0);
            if (type == 0) {
                Search.countWords(words);
            }
            List<JSONObject> found = new ArrayList<>();
            List<JSONObject> posts = Store.all("post");
            for (int i = posts.size() - 1; i >= 0 && !words.isEmpty() && type != 2; i--) {
                JSONObject post = posts.get(i);
                if (post.getString("title").contains(words) || post.getString("content").contains(words)) {
                    found.add(post);
                }
            }
            JSONArray questions = type == 1 ? new JSONArray() : Questions.search(words, Backend.viewer(call));
            int offset = type == 0 ? 0 : (int) call.longParam("offset", 0);
            int limit = type == 0 ? 3 : (int) call.longParam("limit", 10);
            JSONArray page = new JSONArray();
            for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
                JSONObject post = found.get(i);
                page.put(new JSONObject().put("pid", post.getLong("pid")).put("uid", userView(post).getLong("uid"))
                        .put("title", post.getString("title")).put("content", post.getString("content"))
                        .put("post_type", post.getInt("post_type")).put("anonymity", post.getInt("anonymity"))
                        .put("reply_num", String.valueOf(repliesOf(post.getLong("pid")).size()))
                        .put("create_time", post.getLong("create_time")));
            }
            JSONArray questionPage = new JSONArray();
            for (int i = offset; i < Math.min(questions.length(), offset + limit); i++) {
                questionPage.put(questions.get(i));
            }
            return Backend.ok(new JSONObject().put("hasmore", offset + limit < Math.max(found.size(), questions.length()))
                    .put("postlist", page).put("questionlist", questionPage));
        });
        Backend.route("/post/v1/addpost", call -> {
            JSONObject user = Backend.requireUser(call);
            String title = call.param("title").trim();
            String content = call.param("content").trim();
            if (title.length() < 5) {
                throw new Backend.Refusal(200001, "标题最少5个字");
            }
            if (content.isEmpty()) {
                throw new Backend.Refusal(200002, "请输入内容");
            }
            JSONObject post = new JSONObject().put("uid", user.getLong("uid")).put("title", title).put("content", content)
                    .put("pics", pictures(call.param("pids"))).put("post_type", 0)
                    .put("anonymity", "1".equals(call.param("anonymity")) ? 1 : 0);
            Store.insert("post", "pid", post);
            return Backend.ok(new JSONObject().put("pid", post.getLong("pid")));
        });
        // a post with a page of its replies, oldest first
        Backend.route("/post/v2/postinfo", call -> {
            JSONObject viewer = Backend.viewer(call);
            JSONObject post = requirePost(call.longParam("pid", 0));
            Messages.read(call);
            long maxtime = call.longParam("maxtime", Store.now());
            List<JSONObject> replies = new ArrayList<>();
            for (JSONObject reply : repliesOf(post.getLong("pid"))) {
                if (reply.getLong("create_time") <= maxtime) {
                    replies.add(reply);
                }
            }
            JSONArray page = new JSONArray();
            for (JSONObject reply : call.page(replies, 10)) {
                page.put(replyView(reply, viewer));
            }
            boolean follows = viewer != null && Store.find("post_follow", "key", post.getLong("pid") + ":" + viewer.getLong("uid")) != null;
            return Backend.ok(new JSONObject().put("post", postView(post, viewer)).put("user", userView(post))
                    .put("replys", page).put("hasMore", call.hasMore(replies, 10)).put("maxtime", maxtime)
                    .put("offset", call.longParam("offset", 0) + page.length()).put("hasfollow", follows ? 1 : 0));
        });
        // type 1 follows the post, 0 stops following it
        Backend.route("/post/v1/followpost", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject post = requirePost(call.longParam("pid", 0));
            String key = post.getLong("pid") + ":" + user.getLong("uid");
            JSONObject follow = Store.find("post_follow", "key", key);
            if ("1".equals(call.param("type")) && follow == null) {
                Store.insert("post_follow", "fid", new JSONObject().put("key", key)
                        .put("pid", post.getLong("pid")).put("uid", user.getLong("uid")));
            } else if (!"1".equals(call.param("type")) && follow != null) {
                Store.remove("post_follow", follow);
            }
            return Backend.ok(null);
        });
        Backend.route("/post/v1/addreply", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject post = requirePost(call.longParam("pid", 0));
            String content = call.param("content").trim();
            if (content.isEmpty()) {
                throw new Backend.Refusal(200003, "请输入回复内容");
            }
            JSONObject reply = new JSONObject().put("pid", post.getLong("pid")).put("uid", user.getLong("uid"))
                    .put("content", content).put("pics", pictures(call.param("pids")))
                    .put("anonymity", "1".equals(call.param("anonymity")) ? 1 : 0);
            Store.insert("post_reply", "rid", reply);
            Messages.send(Messages.message(Messages.POST_REPLY, post.getLong("uid"), user.getLong("uid"), Messages.REPLY,
                    reply.getLong("rid"), content).put("sub_type", 2).put("anonymity", reply.getInt("anonymity")));
            return Backend.ok(new JSONObject().put("rid", reply.getLong("rid")));
        });
        // type agree_num or favorite_num, data 1 to agree (favour), 0 to take it back; once per user
        Backend.route("/post/v1/upreplyinfo", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject reply = requireReply(call.longParam("rid", 0));
            String table = "agree_num".equals(call.param("type")) ? "reply_agree"
                    : "favorite_num".equals(call.param("type")) ? "reply_favorite" : null;
            if (table == null) {
                throw new Backend.Refusal(200004, "参数错误");
            }
            String key = reply.getLong("rid") + ":" + user.getLong("uid");
            JSONObject mark = Store.find(table, "key", key);
            if ("1".equals(call.param("data")) && mark == null) {
                Store.insert(table, "id", new JSONObject().put("key", key).put("rid", reply.getLong("rid"))
                        .put("uid", user.getLong("uid")));
                if ("reply_agree".equals(table)) {
                    Messages.send(Messages.message(Messages.AGREE, reply.getLong("uid"), user.getLong("uid"), Messages.REPLY,
                            reply.getLong("rid"), reply.getString("content")));
                }
            } else if (!"1".equals(call.param("data")) && mark != null) {
                Store.remove(table, mark);
            }
            return Backend.ok(null);
        });
        // a comment under a reply, to the reply's writer or (touid, toname) to another commenter
        Backend.route("/post/v1/addreplycomment", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject reply = requireReply(call.longParam("rid", 0));
            String content = call.param("content").trim();
            if (content.isEmpty()) {
                throw new Backend.Refusal(200005, "请输入评论内容");
            }
            JSONObject comment = new JSONObject().put("rid", reply.getLong("rid")).put("pid", reply.getLong("pid"))
                    .put("from_uid", user.getLong("uid")).put("to_uid", call.longParam("touid", 0))
                    .put("to_name", call.longParam("touid", 0) > 0 ? call.param("toname") : "").put("content", content);
            Store.insert("reply_comment", "cid", comment);
            // to the one answered, else to the reply's writer
            long touid = comment.getLong("to_uid") > 0 ? comment.getLong("to_uid") : reply.getLong("uid");
            Messages.send(Messages.message(Messages.COMMENT, touid, user.getLong("uid"), Messages.REPLY, reply.getLong("rid"),
                    content).put("sub_type", comment.getLong("to_uid") > 0 ? 4 : 3));
            return Backend.ok(new JSONObject().put("cid", comment.getLong("cid")));
        });
        // a reply with its writer and a page of its comments, oldest first
        Backend.route("/post/v2/replyinfo", call -> {
            JSONObject viewer = Backend.viewer(call);
            JSONObject reply = requireReply(call.longParam("rid", 0));
            Messages.read(call);
            long maxtime = call.longParam("maxtime", Store.now());
            List<JSONObject> comments = new ArrayList<>();
            for (JSONObject comment : commentsOf(reply.getLong("rid"))) {
                if (comment.getLong("create_time") <= maxtime) {
                    comments.add(comment);
                }
            }
            JSONArray page = new JSONArray();
            for (JSONObject comment : call.page(comments, 10)) {
                page.put(commentView(comment, reply));
            }
            String key = reply.getLong("rid") + ":" + (viewer == null ? "" : viewer.getLong("uid"));
            return Backend.ok(new JSONObject().put("reply", replyView(reply, viewer)).put("user", userView(reply))
                    .put("comments", page).put("hasMore", call.hasMore(comments, 10)).put("maxtime", maxtime)
                    .put("offset", call.longParam("offset", 0) + page.length())
                    .put("ifagree", viewer != null && Store.find("reply_agree", "key", key) != null ? 1 : 0)
                    .put("iffavorite", viewer != null && Store.find("reply_favorite", "key", key) != null ? 1 : 0));
        });
    }

    /** Publishes a banner of the post list (the operators' part, which the app has no screen for). */
    static void publishBanner(String type, String picurl, String acname, String acurl) throws Exception {
        Store.insert("banner", "bid", new JSONObject().put("type", type).put("picurl", picurl)
                .put("acname", acname).put("acurl", acurl));
    }

    /** Features a post: it shows under 精华 (post_type 2), as the operators choose (the stand-in's own API for a run). */
    public static void featurePost(long pid) throws Exception {
        requirePost(pid).put("post_type", POST_TYPE_JING);
    }

    private static JSONObject requirePost(long pid) throws Backend.Refusal {
        JSONObject post = Store.find("post", "pid", pid);
        if (post == null) {
            throw new Backend.Refusal(200010, "帖子不存在");
        }
        return post;
    }

    private static JSONObject requireReply(long rid) throws Backend.Refusal {
        JSONObject reply = Store.find("post_reply", "rid", rid);
        if (reply == null) {
            throw new Backend.Refusal(200011, "回复不存在");
        }
        return reply;
    }

    // the posts written up to the first page's time (create_time of a later page)
    private static List<JSONObject> postsUpTo(Call call) {
        long until = call.longParam("create_time", 0);
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject post : Store.all("post")) {
            if (until <= 0 || post.optLong("create_time") <= until) {
                posts.add(post);
            }
        }
        return posts;
    }

    private static JSONObject postPage(Call call, List<JSONObject> posts, JSONObject viewer) throws Exception {
        JSONArray page = new JSONArray();
        for (JSONObject post : call.page(posts, 10)) {
            page.put(postView(post, viewer));
        }
        long until = call.longParam("create_time", 0);
        return new JSONObject().put("posts", page).put("hasMore", call.hasMore(posts, 10))
                .put("create_time", until > 0 ? until : Store.now());
    }

    private static List<JSONObject> repliesOf(long pid) {
        List<JSONObject> replies = new ArrayList<>();
        for (JSONObject reply : Store.all("post_reply")) {
            if (reply.optLong("pid") == pid) {
                replies.add(reply);
            }
        }
        return replies;
    }

    private static List<JSONObject> commentsOf(long rid) {
        List<JSONObject> comments = new ArrayList<>();
        for (JSONObject comment : Store.all("reply_comment")) {
            if (comment.optLong("rid") == rid) {
                comments.add(comment);
            }
        }
        return comments;
    }

    private static int count(String table, long rid) {
        int count = 0;
        for (JSONObject mark : Store.all(table)) {
            if (mark.optLong("rid") == rid) {
                count++;
            }
        }
        return count;
    }

    // a post as the lists and the detail show it: its counts, its most agreed reply and its repliers' avatars
    static JSONObject postView(JSONObject post, JSONObject viewer) throws Exception {
        long pid = post.getLong("pid");
        List<JSONObject> replies = repliesOf(pid);
        Map<Long, JSONObject> repliers = new LinkedHashMap<>();
        JSONObject top = null;
        for (JSONObject reply : replies) {
            repliers.put(reply.getLong("uid"), reply);
            if (top == null || count("reply_agree", reply.getLong("rid")) > count("reply_agree", top.getLong("rid"))) {
                top = reply;
            }
        }
        List<Long> participants = new ArrayList<>(repliers.keySet());
        for (JSONObject reply : replies) {
            for (JSONObject comment : commentsOf(reply.getLong("rid"))) {
                if (!participants.contains(comment.getLong("from_uid"))) {
                    participants.add(comment.getLong("from_uid"));
                }
            }
        }
        JSONArray avatars = new JSONArray();
        for (JSONObject reply : repliers.values()) {
            if (avatars.length() < 5) {
                JSONObject writer = userView(reply);
                avatars.put(new JSONObject().put("uid", writer.getLong("uid")).put("avatar", writer.getString("avatar")));
            }
        }
        JSONObject view = new JSONObject().put("pid", pid).put("uid", userView(post).getLong("uid"))
                .put("title", post.getString("title")).put("content", post.getString("content"))
                .put("pics", post.getJSONArray("pics")).put("post_type", post.getInt("post_type"))
                .put("create_time", post.getLong("create_time")).put("reply_num", replies.size())
                .put("participate_num", participants.size()).put("reply_avatars", avatars);
        if (top != null) {
            view.put("reply", replyView(top, viewer));
        }
        return view;
    }

    static JSONObject replyView(JSONObject reply, JSONObject viewer) throws Exception {
        long rid = reply.getLong("rid");
        JSONObject post = Store.find("post", "pid", reply.getLong("pid"));
        JSONObject writer = userView(reply);
        boolean agreed = viewer != null && Store.find("reply_agree", "key", rid + ":" + viewer.getLong("uid")) != null;
        return new JSONObject().put("rid", rid).put("pid", reply.getLong("pid")).put("uid", writer.getLong("uid"))
                .put("name", writer.getString("name")).put("avatar", writer.getString("avatar"))
                .put("content", reply.getString("content")).put("pics", reply.getJSONArray("pics"))
                .put("agree_num", count("reply_agree", rid)).put("comment_num", commentsOf(rid).size())
                .put("ifagree", agreed ? 1 : 0).put("post_title", post.getString("title"))
                .put("post_type", post.getInt("post_type")).put("create_time", reply.getLong("create_time"));
    }

    private static JSONObject commentView(JSONObject comment, JSONObject reply) throws Exception {
        JSONObject from = Store.find("user", "uid", comment.getLong("from_uid"));
        JSONObject post = Store.find("post", "pid", reply.getLong("pid"));
        return new JSONObject().put("cid", comment.getLong("cid")).put("rid", comment.getLong("rid"))
                .put("post_uid", post.getLong("uid")).put("from_uid", comment.getLong("from_uid"))
                .put("from_name", from.optString("name")).put("from_avatar", from.optString("avatar"))
                .put("to_uid", comment.getLong("to_uid")).put("to_name", comment.getString("to_name"))
                .put("content", comment.getString("content")).put("create_time", comment.getLong("create_time"));
    }

    // the writer of a post or reply (uid, name, avatar, position, family of the first dog, -1 without a dog);
    // an anonymous writer shows no one
    static JSONObject userView(JSONObject written) throws Exception {
        if (written.optInt("anonymity") == 1) {
            return new JSONObject().put("uid", 0).put("name", "匿名用户").put("avatar", "").put("position", "").put("family", -1);
        }
        JSONObject user = Store.find("user", "uid", written.getLong("uid"));
        int family = -1;
        for (JSONObject dog : Store.all("dog")) {
            if (dog.optLong("uid") == user.getLong("uid")) {
                family = dog.optInt("family", -1);
                break;
            }
        }
        return new JSONObject().put("uid", user.getLong("uid")).put("name", user.optString("name"))
                .put("avatar", user.optString("avatar")).put("position", user.optString("position"))
                .put("family", family);
    }

    // "key@ali,key@ali" as uploaded through OSS, to the pictures' addresses
    static JSONArray pictures(String pids) {
        JSONArray pics = new JSONArray();
        for (String pid : pids.split(",")) {
            String key = pid.trim().replace("@ali", "");
            if (!key.isEmpty()) {
                pics.put(Pictures.IMAGE_HOST + key);
            }
        }
        return pics;
    }
}
