// Part of the backend stand-in (see Backend): pet pictures ("晒萌图") and their topics. Pictures, likes and
// comments are the ones the app posted earlier in the run; topics and the find tab's topic articles are what
// the operators publish (publishTopic/publishArticle: the stand-in's own API for a run). Counts, "hasagree",
// participants, "hasfollow" (the viewer follows the writer, Users' follows) and list orders are computed from the
// stored records.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Topics {
    private static final int TOPIC_HOT = 1;
    private static final int TOPIC_OTHER = 2;

    private Topics() {
    }

    // ---------- the operators' side ----------

    /** A topic pictures are posted to; a hot one also shows above the picture list. Returns its tid. */
    public static long publishTopic(String title, String subTitle, String info, String picUrl, boolean hot) throws Exception {
        JSONObject topic = Store.insert("showpic_topic", "tid", new JSONObject().put("title", title)
                .put("sub_title", subTitle).put("info", info).put("pic_url", picUrl).put("sub_pic_url", picUrl)
                .put("online", 1).put("type", hot ? TOPIC_HOT : TOPIC_OTHER).put("base_p_num", 0).put("share_num", 0));
        topic.put("update_time", topic.getLong("create_time"));
        return topic.getLong("tid");
    }

    /** An article of a find tab topic (Find.publishTopic's id), opened as a web page. Returns its id. */
    public static long publishArticle(long findTopicId, String title, String content, String url) throws Exception {
        JSONObject article = Store.insert("topic_article", "id", new JSONObject().put("topic_id", findTopicId)
                .put("title", title).put("content", content).put("url", url).put("weixin_url", url).put("status", 1));
        article.put("wid", article.getLong("id")).put("update_time", article.getLong("create_time"));
        return article.getLong("id");
    }

    static void register() {
        // all pictures, newest first; the first page also carries the hot topics
        Backend.route("/showpic/v1/list", call -> {
            JSONObject viewer = Backend.viewer(call);
            List<JSONObject> pictures = Store.all("showpic");
            Collections.reverse(pictures); // newest first
            JSONObject page = page(call, pictures, picture -> pictureView(picture, viewer));
            JSONArray hot = new JSONArray();
            for (JSONObject topic : Store.all("showpic_topic")) {
                if (topic.getInt("type") == TOPIC_HOT) {
                    hot.put(topicView(topic));
                }
            }
            if (call.longParam("offset", 0) == 0 && hot.length() > 0) {
                page.put("topics", hot);
            }
            return Backend.ok(page);
        });
        // all topics, hot ones first, then newest first
        Backend.route("/showpic/v1/topiclist", call -> Backend.ok(page(call, topicsInOrder(), Topics::topicView)));
        // the topics a picture can be posted to (limit 0: all)
        Backend.route("/showpic/v1/topicitemlist", call -> {
            long limit = call.longParam("limit", 0);
            JSONArray topics = new JSONArray();
            for (JSONObject topic : topicsInOrder()) {
                if (limit <= 0 || topics.length() < limit) {
                    topics.put(new JSONObject().put("tid", topic.getLong("tid")).put("title", topic.getString("title")));
                }
            }
            return Backend.ok(new JSONObject().put("topics", topics));
        });
        // a topic with a page of its pictures: type 0 most liked first, 1 newest first
        Backend.route("/showpic/v1/topicinfo", call -> {
            JSONObject viewer = Backend.viewer(call);
            JSONObject topic = requireTopic(call.param("tid"));
            List<JSONObject> pictures = picturesOf("tid", topic.getLong("tid"));
            Collections.reverse(pictures); // newest first
            if (!"1".equals(call.param("type"))) {
                pictures.sort(Comparator.comparingInt((JSONObject picture) -> agreesOf(picture).size()).reversed());
            }
            return Backend.ok(page(call, pictures, picture -> pictureView(picture, viewer)).put("topic", topicView(topic)));
        });
        Backend.route("/showpic/v1/add", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONArray pics = Posts.pictures(call.param("pics"));
            if (pics.length() == 0) {
                throw new Backend.Refusal(300001, "请添加图片");
            }
            String tid = call.param("tid").trim();
            if (!tid.isEmpty()) {
                requireTopic(tid);
            }
            JSONObject picture = new JSONObject().put("uid", user.getLong("uid")).put("tid", tid)
                    .put("content", call.param("content").trim()).put("pics", pics).put("share_num", 0);
            Store.insert("showpic", "sid", picture);
            return Backend.ok(new JSONObject().put("sid", picture.getLong("sid")));
        });
        // type 0 likes the picture, 1 takes the like back; once per user
        Backend.route("/showpic/v1/agree", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject picture = requirePicture(call.param("sid"));
            String key = picture.getLong("sid") + ":" + user.getLong("uid");
            JSONObject agree = Store.find("showpic_agree", "key", key);
            if ("0".equals(call.param("type")) && agree == null) {
                Store.insert("showpic_agree", "aid", new JSONObject().put("key", key).put("sid", picture.getLong("sid"))
                        .put("tid", picture.getString("tid")).put("uid", user.getLong("uid")));
                Messages.send(Messages.message(Messages.AGREE, picture.getLong("uid"), user.getLong("uid"),
                        Messages.PICTURE, picture.getLong("sid"), picture.optString("content")));
            } else if ("1".equals(call.param("type")) && agree != null) {
                Store.remove("showpic_agree", agree);
            }
            return Backend.ok(null);
        });
        // a comment on a picture, or (touid) a reply to another commenter
        Backend.route("/showpic/v1/comment", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject picture = requirePicture(call.param("sid"));
            String content = call.param("content").trim();
            if (content.isEmpty()) {
                throw new Backend.Refusal(300002, "请输入评论内容");
            }
            JSONObject comment = new JSONObject().put("sid", picture.getLong("sid")).put("from_uid", user.getLong("uid"))
                    .put("to_uid", call.longParam("touid", 0)).put("content", content);
            Store.insert("showpic_comment", "cid", comment);
            long touid = comment.getLong("to_uid") > 0 ? comment.getLong("to_uid") : picture.getLong("uid");
            Messages.send(Messages.message(Messages.COMMENT, touid, user.getLong("uid"), Messages.PICTURE,
                    picture.getLong("sid"), content).put("sub_type", comment.getLong("to_uid") > 0 ? 4 : 3));
            return Backend.ok(new JSONObject().put("cid", comment.getLong("cid")));
        });
        // a picture with a page of its comments, newest first
        Backend.route("/showpic/v1/info", call -> {
            JSONObject picture = requirePicture(call.param("sid"));
            Messages.read(call);
            List<JSONObject> comments = commentsOf(picture);
            Collections.reverse(comments); // newest first
            return Backend.ok(page(call, comments, Topics::commentView).put("info", pictureView(picture, Backend.viewer(call))));
        });
        // the pictures of one user (uid), newest first
        Backend.route("/showpic/v1/usershowpiclist", call -> {
            List<JSONObject> pictures = picturesOf("uid", call.longParam("uid", 0));
            Collections.reverse(pictures); // newest first
            JSONObject viewer = Backend.viewer(call);
            return Backend.ok(page(call, pictures, picture -> pictureView(picture, viewer)));
        });
        // the writer deletes a picture, with its likes and comments
        Backend.route("/showpic/v1/del", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject picture = requirePicture(call.param("sid"));
            if (picture.getLong("uid") != user.getLong("uid")) {
                throw new Backend.Refusal(300003, "只能删除自己的萌图");
            }
            for (JSONObject agree : agreesOf(picture)) {
                Store.remove("showpic_agree", agree);
            }
            for (JSONObject comment : commentsOf(picture)) {
                Store.remove("showpic_comment", comment);
            }
            Store.remove("showpic", picture);
            return Backend.ok(null);
        });
        // a picture or a topic was shared
        Backend.route("/showpic/v1/sharenum", call -> {
            JSONObject picture = requirePicture(call.param("sid"));
            picture.put("share_num", picture.getInt("share_num") + 1);
            shareTask(call);
            return Backend.ok(null);
        });
        Backend.route("/showpic/v1/topicsharenum", call -> {
            JSONObject topic = requireTopic(call.param("tid"));
            topic.put("share_num", topic.getInt("share_num") + 1);
            shareTask(call);
            return Backend.ok(null);
        });
        registerArticles();
    }

    // a logged-in sharer's share earns the day's share task
    private static void shareTask(Call call) throws Exception {
        JSONObject user = Backend.viewer(call);
        if (user != null) {
            Coins.finishTask(user, Coins.TASK_SHARE);
        }
    }

    // the articles of a find tab topic (the older topic page) and their favourites
    private static void registerArticles() {
        Backend.route("/wiki/v1/topicdetails", call -> {
            JSONObject viewer = Backend.viewer(call);
            JSONObject topic = Store.find("find_topic", "id", call.param("topicid"));
            if (topic == null) {
                throw new Backend.Refusal(300004, "专题不存在");
            }
            JSONArray details = new JSONArray();
            for (JSONObject article : Store.all("topic_article")) {
                if (article.getLong("topic_id") == topic.getLong("id")) {
                    boolean favored = viewer != null
                            && Favorites.articleFavor(viewer.getLong("uid"), String.valueOf(article.getLong("wid"))) != null;
                    details.put(new JSONObject(article.toString()).put("uid", 0).put("fwid", 0).put("hasfavor", favored ? 1 : 0));
                }
            }
            JSONArray others = new JSONArray();
            for (JSONObject other : Store.all("find_topic")) {
                if (other.getLong("id") != topic.getLong("id")) {
                    others.put(other);
                }
            }
            return Backend.ok(new JSONObject().put("banner", topic.optString("pic")).put("topictitle", topic.optString("name"))
                    .put("details", details).put("topics", others));
        });
        // type 0 keeps an article (wid) among the user's favourites, 1 takes it out
    }

    private static JSONObject requireTopic(String tid) throws Backend.Refusal {
        JSONObject topic = Store.find("showpic_topic", "tid", tid.trim());
        if (topic == null || topic.optInt("online") != 1) {
            throw new Backend.Refusal(300010, "话题不存在");
        }
        return topic;
    }

    private static JSONObject requirePicture(String sid) throws Backend.Refusal {
        JSONObject picture = Store.find("showpic", "sid", sid.trim());
        if (picture == null) {
            throw new Backend.Refusal(300011, "萌图不存在");
        }
        return picture;
    }

    private static List<JSONObject> topicsInOrder() {
        List<JSONObject> topics = new ArrayList<>();
        for (JSONObject topic : Store.all("showpic_topic")) {
            if (topic.optInt("online") == 1) {
                topics.add(0, topic);
            }
        }
        topics.sort(Comparator.comparingInt((JSONObject topic) -> topic.optInt("type") == TOPIC_HOT ? 0 : 1));
        return topics;
    }

    private interface RecordView {
        JSONObject of(JSONObject record) throws Exception;
    }

    // records made up to the first page's time (maxtime of a later page), a page of them from offset as the view shows them
    private static JSONObject page(Call call, List<JSONObject> records, RecordView view) throws Exception {
        long maxtime = call.longParam("maxtime", 0);
        if (maxtime <= 0) {
            maxtime = Store.now();
        }
        List<JSONObject> upTo = new ArrayList<>();
        for (JSONObject record : records) {
            if (record.optLong("create_time") <= maxtime) {
                upTo.add(record);
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject record : call.page(upTo, 10)) {
            list.put(view.of(record));
        }
        return new JSONObject().put("list", list).put("maxtime", maxtime)
                .put("offset", call.longParam("offset", 0) + list.length()).put("hasMore", call.hasMore(upTo, 10));
    }

    private static List<JSONObject> picturesOf(String key, long value) {
        List<JSONObject> pictures = new ArrayList<>();
        for (JSONObject picture : Store.all("showpic")) {
            if (String.valueOf(value).equals(picture.optString(key))) {
                pictures.add(picture);
            }
        }
        return pictures;
    }

    private static List<JSONObject> agreesOf(JSONObject picture) {
        List<JSONObject> agrees = new ArrayList<>();
        for (JSONObject agree : Store.all("showpic_agree")) {
            if (agree.optLong("sid") == picture.optLong("sid")) {
                agrees.add(0, agree);
            }
        }
        return agrees;
    }

    private static List<JSONObject> commentsOf(JSONObject picture) {
        List<JSONObject> comments = new ArrayList<>();
        for (JSONObject comment : Store.all("showpic_comment")) {
            if (comment.optLong("sid") == picture.optLong("sid")) {
                comments.add(comment);
            }
        }
        return comments;
    }

    // a like as the avatars above a picture or topic show it
    private static JSONObject agreeView(JSONObject agree) throws Exception {
        String avatar = Store.find("user", "uid", agree.getLong("uid")).optString("avatar");
        return new JSONObject().put("aid", agree.getLong("aid")).put("sid", agree.getLong("sid"))
                .put("tid", agree.getString("tid")).put("uid", agree.getLong("uid")).put("avartar", avatar).put("avatar", avatar);
    }

    private static JSONObject pictureView(JSONObject picture, JSONObject viewer) throws Exception {
        List<JSONObject> agrees = agreesOf(picture);
        List<JSONObject> comments = commentsOf(picture);
        JSONArray agreeUsers = new JSONArray();
        Set<Long> participants = new LinkedHashSet<>();
        boolean agreed = false;
        for (JSONObject agree : agrees) {
            agreeUsers.put(agreeView(agree));
            participants.add(agree.getLong("uid"));
            agreed |= viewer != null && agree.getLong("uid") == viewer.getLong("uid");
        }
        for (JSONObject comment : comments) {
            participants.add(comment.getLong("from_uid"));
        }
        JSONObject topic = Store.find("showpic_topic", "tid", picture.getString("tid"));
        JSONObject writer = Posts.userView(picture);
        return new JSONObject().put("sid", picture.getLong("sid")).put("uid", writer.getLong("uid"))
                .put("name", writer.getString("name")).put("avatar", writer.getString("avatar"))
                .put("position", writer.getString("position")).put("family", writer.getInt("family"))
                .put("content", picture.getString("content")).put("pic", picture.getJSONArray("pics"))
                .put("tid", picture.getString("tid")).put("topic_title", topic == null ? "" : topic.getString("title"))
                .put("agreeuser", agreeUsers).put("agree_num", agrees.size()).put("comment_num", comments.size())
                .put("share_num", picture.getInt("share_num")).put("participate_num", participants.size())
                .put("hasagree", agreed).put("create_time", picture.getLong("create_time"))
                .put("hasfollow", viewer != null && Users.follows(viewer.getLong("uid"), writer.getLong("uid")));
    }

    // a topic with its counts: pictures, people who posted to it, and the likes its pictures got
    private static JSONObject topicView(JSONObject topic) throws Exception {
        List<JSONObject> pictures = picturesOf("tid", topic.getLong("tid"));
        Set<Long> posters = new LinkedHashSet<>();
        JSONArray agreeUsers = new JSONArray();
        Set<Long> agreeing = new LinkedHashSet<>();
        for (JSONObject picture : pictures) {
            posters.add(picture.getLong("uid"));
            for (JSONObject agree : agreesOf(picture)) {
                if (agreeing.add(agree.getLong("uid"))) {
                    agreeUsers.put(agreeView(agree));
                }
            }
        }
        return new JSONObject(topic.toString()).put("article_num", pictures.size())
                .put("participate_num", topic.getInt("base_p_num") + posters.size()).put("agreeuser", agreeUsers);
    }

    private static JSONObject commentView(JSONObject comment) throws Exception {
        JSONObject from = Store.find("user", "uid", comment.getLong("from_uid"));
        JSONObject to = Store.find("user", "uid", comment.getLong("to_uid"));
        return new JSONObject().put("cid", comment.getLong("cid")).put("sid", comment.getLong("sid"))
                .put("from_uid", comment.getLong("from_uid")).put("from_name", from.optString("name"))
                .put("from_avatar", from.optString("avatar")).put("to_uid", comment.getLong("to_uid"))
                .put("to_name", to == null ? "" : to.optString("name")).put("content", comment.getString("content"))
                .put("create_time", comment.getLong("create_time"));
    }
}
