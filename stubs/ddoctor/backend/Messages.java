// Part of the backend stand-in (see Backend): the messages a user receives when another user replies to,
// likes or comments on the user's post, reply, picture or question. The areas' routes make them through
// the hooks below (one "message" table: touid, is_read...); the lists by kind, the unread counts and the
// read marks (a detail screen opened with the message's mid, a question's chat opened) come from it.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Messages {
    // kinds: a like, a comment (sub_type 3 on one's writing, 4 an answer to one's comment), a reply to
    // one's post (sub_type 2), a reply in one's question's chat
    static final String AGREE = "agree";
    static final String COMMENT = "comment";
    static final String POST_REPLY = "postreply";
    static final String QUESTION = "question";
    // what xid names: a post's reply, a pet picture (sid), a question (QUESTION: qid, with the answerer auid)
    static final String REPLY = "reply";
    static final String PICTURE = "picture";
    // the message types of /message/v2/msggrouplist: 10 about posts, 1 about a question
    private static final int TYPE_POST = 10;
    private static final int TYPE_QUESTION = 1;

    private Messages() {
    }

    /** A message of a kind to touid from fromuid about target xid; callers may add sub_type, auid, anonymity. */
    static JSONObject message(String kind, long touid, long fromuid, String target, long xid, String content) throws Exception {
        return new JSONObject().put("kind", kind).put("touid", touid).put("fromuid", fromuid).put("target", target)
                .put("xid", xid).put("content", content).put("sub_type", 0).put("is_read", 0);
    }

    /** Stores a message, unless the user wrote to themselves. */
    static void send(JSONObject message) throws Exception {
        if (message.getLong("touid") != message.getLong("fromuid")) {
            Store.insert("message", "mid", message);
        }
    }

    /** A reply in the chat of question qid (asked by askeruid) with its answerer auid: to the other one of the two. */
    static void questionReply(long qid, long askeruid, long auid, long fromuid, String content) throws Exception {
        send(message(QUESTION, fromuid == auid ? askeruid : auid, fromuid, QUESTION, qid, content).put("auid", auid));
    }

    /** Marks read the message whose mid a detail screen carries, when it is the viewer's. */
    static void read(Call call) throws Exception {
        JSONObject message = Store.find("message", "mid", call.param("mid"));
        JSONObject viewer = Backend.viewer(call);
        if (message != null && viewer != null && message.optLong("touid") == viewer.optLong("uid")) {
            message.put("is_read", 1);
        }
    }

    /** Marks read the viewer's messages of one question's chat (question qid, answerer auid). */
    static void readQuestion(long uid, long qid, long auid) throws Exception {
        for (JSONObject message : received(uid, m -> QUESTION.equals(m.optString("kind"))
                && m.optLong("xid") == qid && m.optLong("auid") == auid)) {
            message.put("is_read", 1);
        }
    }

    /** The user's unread messages. */
    static int unread(long uid) {
        return countUnread(received(uid, m -> true));
    }

    static void register() {
        // the message tab: the chats of questions, one group per question and answerer, latest first
        Backend.route("/message/v1/msggrouplist", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            Map<String, JSONObject> groups = new LinkedHashMap<>();
            for (JSONObject message : received(uid, m -> QUESTION.equals(m.optString("kind")))) {
                String key = message.getLong("xid") + ":" + message.optLong("auid");
                JSONObject group = groups.get(key);
                if (group == null) {
                    JSONObject from = sender(message);
                    groups.put(key, new JSONObject().put("qid", message.getLong("xid")).put("auid", message.optLong("auid"))
                            .put("fromUid", from.getLong("uid")).put("aName", from.getString("name"))
                            .put("aAvatar", from.getString("avatar")).put("role", from.getInt("role"))
                            .put("content", message.getString("content")).put("create_time", message.getLong("create_time"))
                            .put("update_time", message.getLong("create_time")).put("isread", message.getInt("is_read")));
                } else if (message.getInt("is_read") == 0) {
                    group.put("isread", 0);
                }
            }
            return Backend.ok(new JSONObject().put("msgqlist", new JSONArray(call.page(new ArrayList<>(groups.values()), 20))));
        });
        // the messages about one's posts (replies, comments) and questions, newest first
        Backend.route("/message/v2/msggrouplist", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            List<JSONObject> messages = received(uid, m -> QUESTION.equals(m.optString("kind"))
                    || REPLY.equals(m.optString("target")) && !AGREE.equals(m.optString("kind")));
            JSONArray page = new JSONArray();
            for (JSONObject message : call.page(messages, 20)) {
                JSONObject from = sender(message);
                boolean question = QUESTION.equals(message.getString("kind"));
                JSONObject ext = new JSONObject().put("fromUid", from.getLong("uid"))
                        .put(question ? "auid" : "rid", question ? message.optLong("auid") : message.getLong("xid"));
                page.put(new JSONObject().put("mid", message.getLong("mid")).put("type", question ? TYPE_QUESTION : TYPE_POST)
                        .put("sub_type", message.getInt("sub_type")).put("xid", message.getLong("xid"))
                        .put("ext", ext.toString()).put("fromUid", from.getLong("uid")).put("msgfromuid", from.getLong("uid"))
                        .put("aName", from.getString("name")).put("aAvatar", from.getString("avatar"))
                        .put("content", message.getString("content")).put("create_time", message.getLong("create_time"))
                        .put("is_read", message.getInt("is_read")));
            }
            return Backend.ok(new JSONObject().put("hasMore", call.hasMore(messages, 20)).put("messages", page));
        });
        // the my page's messages: per kind the unread count and the latest sender, then the question replies
        Backend.route("/message/v3/msglist", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            JSONObject data = new JSONObject();
            for (String kind : new String[]{AGREE, COMMENT, POST_REPLY}) {
                List<JSONObject> messages = received(uid, m -> kind.equals(m.optString("kind")));
                JSONObject summary = new JSONObject().put("count", countUnread(messages));
                if (!messages.isEmpty()) {
                    summary.put("info", new JSONObject().put("name", sender(messages.get(0)).getString("name"))
                            .put("update_time", messages.get(0).getLong("create_time")));
                }
                data.put(kind, summary);
            }
            List<JSONObject> questions = received(uid, m -> QUESTION.equals(m.optString("kind")));
            JSONArray list = new JSONArray();
            for (JSONObject message : call.page(questions, 20)) {
                list.put(row(message).put("auid", message.optLong("auid")).put("role", sender(message).getInt("role")));
            }
            return Backend.ok(data.put("questionlist", new JSONObject().put("hasMore", call.hasMore(questions, 20))
                    .put("offset", nextOffset(call, list)).put("list", list)));
        });
        Backend.route("/message/v3/agreelist", call -> kindPage(call, AGREE));
        Backend.route("/message/v3/commentlist", call -> kindPage(call, COMMENT));
        Backend.route("/message/v3/postreplylist", call -> kindPage(call, POST_REPLY));
    }

    // the likes, comments or post replies the user received, newest first, a page at a time
    private static JSONObject kindPage(Call call, String kind) throws Exception {
        long uid = Backend.requireUser(call).getLong("uid");
        List<JSONObject> messages = received(uid, m -> kind.equals(m.optString("kind")));
        JSONArray list = new JSONArray();
        for (JSONObject message : call.page(messages, 20)) {
            list.put(row(message).put("target", message.getString("target")));
        }
        return Backend.ok(new JSONObject().put("hasMore", call.hasMore(messages, 20)).put("offset", nextOffset(call, list))
                .put("list", list));
    }

    // the messages to uid that match, newest first
    private static List<JSONObject> received(long uid, Predicate<JSONObject> which) {
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject message : Store.all("message")) {
            if (message.optLong("touid") == uid && which.test(message)) {
                messages.add(message);
            }
        }
        Collections.reverse(messages);
        return messages;
    }

    private static int countUnread(List<JSONObject> messages) {
        int count = 0;
        for (JSONObject message : messages) {
            count += message.optInt("is_read") == 0 ? 1 : 0;
        }
        return count;
    }

    // what a row of the message lists shows of every message: who sent what about which item, when, read or not
    private static JSONObject row(JSONObject message) throws Exception {
        JSONObject from = sender(message);
        return new JSONObject().put("mid", message.getLong("mid")).put("xid", message.getLong("xid"))
                .put("msgfromuid", from.getLong("uid")).put("name", from.getString("name"))
                .put("avatar", from.getString("avatar")).put("content", message.getString("content"))
                .put("update_time", message.getLong("create_time")).put("is_read", message.getInt("is_read"));
    }

    private static long nextOffset(Call call, JSONArray page) {
        return call.longParam("offset", 0) + page.length();
    }

    // who sent a message as the lists show them; an anonymous writer shows no one
    private static JSONObject sender(JSONObject message) throws Exception {
        JSONObject user = message.optInt("anonymity") == 1 ? null : Store.find("user", "uid", message.getLong("fromuid"));
        if (user == null) {
            return new JSONObject().put("uid", 0).put("name", "匿名用户").put("avatar", "").put("role", 0);
        }
        return new JSONObject().put("uid", user.getLong("uid")).put("name", user.optString("name"))
                .put("avatar", user.optString("avatar")).put("role", user.optInt("role"));
    }
}
