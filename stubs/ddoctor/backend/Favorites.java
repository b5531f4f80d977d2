// Part of the backend stand-in (see Backend): what a user collects. Articles (wiki pages of the topics) are
// collected and dropped here, hospitals by the find area (Find); the lists show a user's collection, newest first.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Favorites {
    private static final int ALREADY_COLLECTED = 103000;

    private Favorites() {
    }

    static void register() {
        // type 0 collects the article wid (with its title and addresses), 1 drops it
        Backend.route("/wiki/v1/favor", call -> {
            JSONObject user = Backend.requireUser(call);
            long uid = user.getLong("uid");
            JSONObject favor = articleFavor(uid, call.param("wid").trim());
            if ("1".equals(call.param("type"))) {
                if (favor != null) {
                    Store.remove("wiki_favor", favor);
                }
                return Backend.ok(null);
            }
            if (favor != null) {
                throw new Backend.Refusal(ALREADY_COLLECTED, "已经收藏过了");
            }
            if (call.param("wid").trim().isEmpty() || call.param("title").trim().isEmpty()) {
                throw new Backend.Refusal(103001, "文章不存在");
            }
            Store.insert("wiki_favor", "id", new JSONObject().put("uid", uid).put("wid", call.longParam("wid", 0))
                    .put("topic_id", call.longParam("topicid", 0)).put("title", call.param("title"))
                    .put("url", call.param("url")).put("weixin_url", call.param("wxurl")).put("status", 1)
                    .put("update_time", Store.now()));
            return Backend.ok(null);
        });
        // the hospitals that uid keeps among the favourites
        Backend.route("/hospital/v1/collectionlist", Favorites::hospitals);
        // the articles collected by the logged-in user (DUID) or by seeuid
        Backend.route("/wiki/v1/favorlist", call -> {
            JSONObject user = Backend.viewer(call);
            long uid = user != null ? user.getLong("uid") : call.longParam("seeuid", 0);
            List<JSONObject> favors = new ArrayList<>();
            for (JSONObject favor : Store.all("wiki_favor")) {
                if (favor.getLong("uid") == uid) {
                    favors.add(0, favor);
                }
            }
            return Backend.ok(page(favors, call));
        });
    }

    private static JSONObject hospitals(Call call) throws Exception {
        long uid = call.longParam("uid", 0);
        JSONObject viewer = Backend.viewer(call);
        List<JSONObject> hospitals = new ArrayList<>();
        for (JSONObject collection : Store.all("hospital_collection")) {
            if (collection.optLong("uid") == uid && !collection.optBoolean("cancelled")) {
                JSONObject hospital = Store.find("hospital", "hid", collection.getLong("hid"));
                boolean viewerKeeps = viewer != null && keepsHospital(viewer.getLong("uid"), hospital.getLong("hid"));
                hospitals.add(0, new JSONObject(hospital.toString()).put("hasCollec", viewerKeeps ? 1 : 0));
            }
        }
        JSONObject page = page(hospitals, call);
        return Backend.ok(new JSONObject().put("hospitals", page.get("list")).put("hasMore", page.get("hasMore")));
    }

    private static boolean keepsHospital(long uid, long hid) {
        for (JSONObject collection : Store.all("hospital_collection")) {
            if (collection.optLong("uid") == uid && collection.optLong("hid") == hid && !collection.optBoolean("cancelled")) {
                return true;
            }
        }
        return false;
    }

    static JSONObject articleFavor(long uid, String wid) {
        for (JSONObject favor : Store.all("wiki_favor")) {
            if (favor.optLong("uid") == uid && wid.equals(favor.optString("wid"))) {
                return favor;
            }
        }
        return null;
    }

    // a page of a list: {list, hasMore}
    static JSONObject page(List<JSONObject> records, Call call) throws Exception {
        return new JSONObject().put("list", new JSONArray(call.page(records, 10)))
                .put("hasMore", call.hasMore(records, 10));
    }
}
