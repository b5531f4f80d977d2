// Part of the backend stand-in (see Backend): private messages between two users (one conversation per pair,
// seen by both, the list of a user's conversations with the last message) and the friends a user invites to
// reply to a post (those the user follows, Users' follows).
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Chats {

    private Chats() {
    }

    static void register() {
        // type 0: text, 1: a picture's id
        Backend.route("/chat/v1/send", call -> {
            JSONObject user = Backend.requireUser(call);
            long uid = user.getLong("uid");
            JSONObject to = Store.find("user", "uid", call.param("to_uid").trim());
            if (to == null) {
                throw new Backend.Refusal(100010, "用户不存在");
            }
            if (to.getLong("uid") == uid) {
                throw new Backend.Refusal(400001, "不能给自己发私信");
            }
            String content = call.param("content").trim();
            if (content.isEmpty()) {
                throw new Backend.Refusal(400002, "请输入内容");
            }
            JSONObject chat = chatOf(uid, to.getLong("uid"));
            if (chat == null) {
                chat = Store.insert("chat", "cid", new JSONObject().put("uid_a", uid).put("uid_b", to.getLong("uid"))
                        .put("hidden", new JSONObject()));
            }
            JSONObject message = new JSONObject().put("cid", chat.getLong("cid")).put("uid", uid)
                    .put("to_uid", to.getLong("uid")).put("content", content).put("type", call.longParam("type", 0));
            Store.insert("chat_msg", "rid", message).put("update_time", Store.now());
            chat.put("update_time", Store.now());
            return Backend.ok(new JSONObject().put("rid", message.getLong("rid")).put("cid", chat.getLong("cid")));
        });
        // the conversation with to_uid (or of chat cid), oldest first, from after the user last deleted it
        Backend.route("/chat/v1/detail", call -> {
            JSONObject user = Backend.requireUser(call);
            long uid = user.getLong("uid");
            JSONObject chat = Store.find("chat", "cid", call.param("cid").trim());
            long otherId = chat != null ? other(chat, uid) : call.longParam("to_uid", 0);
            JSONObject other = Store.find("user", "uid", otherId);
            if (other == null) {
                throw new Backend.Refusal(100010, "用户不存在");
            }
            chat = chatOf(uid, otherId);
            List<JSONObject> messages = chat == null ? new ArrayList<>() : messagesFor(chat, uid);
            JSONArray page = new JSONArray();
            for (JSONObject message : call.page(messages, 20)) {
                JSONObject sender = message.getLong("uid") == uid ? user : other;
                page.put(new JSONObject(message.toString()).put("name", sender.optString("name"))
                        .put("avatar", sender.optString("avatar")));
            }
            return Backend.ok(new JSONObject().put("user", Accounts.publicView(user))
                    .put("to_user", Accounts.publicView(other)).put("replys", page));
        });
        // the user's conversations, the latest first, each as its last message seen from the user (to_uid the other one)
        Backend.route("/chat/v1/list", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            List<JSONObject> chats = new ArrayList<>();
            for (JSONObject chat : Store.all("chat")) {
                List<JSONObject> messages = other(chat, uid) == 0 ? new ArrayList<>() : messagesFor(chat, uid);
                if (!messages.isEmpty()) {
                    JSONObject other = Store.find("user", "uid", other(chat, uid));
                    chats.add(new JSONObject(messages.get(messages.size() - 1).toString()).put("uid", uid)
                            .put("to_uid", other.getLong("uid")).put("name", other.optString("name"))
                            .put("avatar", other.optString("avatar")));
                }
            }
            chats.sort((a, b) -> Long.compare(b.optLong("rid"), a.optLong("rid")));
            return Backend.ok(new JSONObject().put("chats", new JSONArray(call.page(chats, 20))));
        });
        // takes the conversation off the user's list until a new message comes (the other user keeps it)
        Backend.route("/chat/v1/delete", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            JSONObject chat = Store.find("chat", "cid", call.param("cid").trim());
            if (chat == null || other(chat, uid) == 0) {
                throw new Backend.Refusal(400003, "对话不存在");
            }
            List<JSONObject> messages = messagesFor(chat, uid);
            if (!messages.isEmpty()) {
                chat.getJSONObject("hidden").put(String.valueOf(uid), messages.get(messages.size() - 1).getLong("rid"));
            }
            return Backend.ok(null);
        });
        // the users the logged-in user follows, the latest first, with their first dog
        Backend.route("/post/v1/followlist", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            List<JSONObject> follows = new ArrayList<>();
            for (JSONObject follow : Store.all("follow")) {
                if (follow.getLong("uid") == uid) {
                    follows.add(0, follow);
                }
            }
            JSONArray page = new JSONArray();
            for (JSONObject follow : call.page(follows, 10)) {
                JSONObject friend = Store.find("user", "uid", follow.getLong("fuid"));
                JSONArray dogs = Users.dogsOf(friend.getLong("uid"));
                JSONObject item = new JSONObject().put("fid", follow.getLong("id")).put("uid", uid)
                        .put("fuid", friend.getLong("uid")).put("name", friend.optString("name"))
                        .put("avatar", friend.optString("avatar")).put("position", friend.optString("position"))
                        .put("create_time", follow.getLong("create_time")).put("update_time", follow.getLong("create_time"));
                if (dogs.length() > 0) {
                    item.put("doginfo", dogs.getJSONObject(0));
                }
                page.put(item);
            }
            return Backend.ok(new JSONObject().put("follows", page).put("hasMore", call.hasMore(follows, 10)));
        });
        // invites friends (uids "[1,2]", at most 5) to reply to a home post
        Backend.route("/post/v1/invitereply", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            JSONObject post = Store.find("post", "pid", call.param("pid").trim());
            if (post == null) {
                throw new Backend.Refusal(200004, "帖子不存在");
            }
            JSONArray uids = new JSONArray(call.param("uids").isEmpty() ? "[]" : call.param("uids"));
            if (uids.length() == 0 || uids.length() > 5) {
                throw new Backend.Refusal(200005, "最多邀请 5 个好友回复");
            }
            for (int i = 0; i < uids.length(); i++) {
                if (Store.find("user", "uid", uids.getLong(i)) != null) {
                    Store.insert("post_invite", "id", new JSONObject().put("pid", post.getLong("pid"))
                            .put("uid", uid).put("touid", uids.getLong(i)));
                }
            }
            return Backend.ok(null);
        });
    }

    private static JSONObject chatOf(long uid, long otherId) throws Exception {
        for (JSONObject chat : Store.all("chat")) {
            if (other(chat, uid) == otherId) {
                return chat;
            }
        }
        return null;
    }

    // the other user of a chat, or 0 when uid is not in it
    private static long other(JSONObject chat, long uid) throws Exception {
        if (chat.getLong("uid_a") == uid) {
            return chat.getLong("uid_b");
        }
        return chat.getLong("uid_b") == uid ? chat.getLong("uid_a") : 0;
    }

    private static List<JSONObject> messagesFor(JSONObject chat, long uid) throws Exception {
        long hiddenUpTo = chat.getJSONObject("hidden").optLong(String.valueOf(uid), 0);
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject message : Store.all("chat_msg")) {
            if (message.getLong("cid") == chat.getLong("cid") && message.getLong("rid") > hiddenUpTo) {
                messages.add(message);
            }
        }
        return messages;
    }
}
