// Part of the backend stand-in (see Backend): a user's posts and replies and the posts and replies they keep
// (followed posts, favoured replies), newest first, from what the home area (Posts) stored. Anonymous
// writings show only to their writer.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class UserPosts {

    private UserPosts() {
    }

    static void register() {
        Backend.route("/post/v1/userpostlist", call -> posts(call, written(call, "post")));
        Backend.route("/post/v1/userpostreplylist", call -> replies(call, written(call, "post_reply")));
        Backend.route("/post/v1/followpostlist", call -> posts(call, kept(call, "post_follow", "post", "pid")));
        Backend.route("/post/v1/favorreplylist", call -> replies(call, kept(call, "reply_favorite", "post_reply", "rid")));
    }

    // what seeuid wrote in a table, newest first
    private static List<JSONObject> written(Call call, String table) {
        long seeuid = call.longParam("seeuid", 0);
        boolean own = viewerId(call) == seeuid;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : Store.all(table)) {
            if (record.optLong("uid") == seeuid && (own || record.optInt("anonymity") == 0)) {
                found.add(0, record);
            }
        }
        return found;
    }

    // the records of a table that seeuid keeps through the marks of another (post follows, reply favourites)
    private static List<JSONObject> kept(Call call, String marks, String table, String key) {
        long seeuid = call.longParam("seeuid", 0);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject mark : Store.all(marks)) {
            JSONObject record = Store.find(table, key, mark.optLong(key));
            if (mark.optLong("uid") == seeuid && record != null) {
                found.add(0, record);
            }
        }
        return found;
    }

    private static JSONObject posts(Call call, List<JSONObject> posts) throws Exception {
        JSONObject viewer = Backend.viewer(call);
        JSONArray page = new JSONArray();
        for (JSONObject post : call.page(posts, 10)) {
            page.put(Posts.postView(post, viewer));
        }
        return Backend.ok(new JSONObject().put("posts", page).put("hasMore", call.hasMore(posts, 10)));
    }

    private static JSONObject replies(Call call, List<JSONObject> replies) throws Exception {
        JSONObject viewer = Backend.viewer(call);
        JSONArray page = new JSONArray();
        for (JSONObject reply : call.page(replies, 10)) {
            page.put(Posts.replyView(reply, viewer));
        }
        return Backend.ok(new JSONObject().put("replys", page).put("hasMore", call.hasMore(replies, 10)));
    }

    private static long viewerId(Call call) {
        JSONObject viewer = Backend.viewer(call);
        return viewer == null ? 0 : viewer.optLong("uid");
    }
}
