// Part of the backend stand-in (see Backend): the app's own data. Its config holds the dog kinds and the
// newest release, which a run sets through this class's own calls (addDogKind, release); feedback is kept.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public final class AppInfo {

    private AppInfo() {
    }

    /** Adds a dog kind to the app config; returns its id. */
    public static int addDogKind(String name) throws Exception {
        return (int) Store.insert("dogkind", "id", new JSONObject().put("name", name)).getLong("id");
    }

    /** Publishes a release of the app: its version code and download link. */
    public static void release(int versionCode, String link) throws Exception {
        Store.insert("release", "id", new JSONObject().put("android_version_code", versionCode)
                .put("android_app_link", link).put("need_update", 0));
    }

    static void register() {
        // the app config: dog kinds and the newest release
        Backend.route("/app/v1/version", call -> {
            JSONArray kinds = new JSONArray();
            for (JSONObject kind : Store.all("dogkind")) {
                kinds.put(kind);
            }
            JSONObject data = new JSONObject().put("family", kinds);
            List<JSONObject> releases = Store.all("release");
            if (!releases.isEmpty()) {
                data.put("app", releases.get(releases.size() - 1));
            }
            return Backend.ok(data);
        });
        Backend.route("/app/v1/feedback", call -> {
            if (call.param("content").trim().isEmpty()) {
                throw new Backend.Refusal(100050, "请输入反馈内容");
            }
            JSONObject user = Backend.viewer(call);
            Store.insert("feedback", "id", new JSONObject().put("uid", user == null ? 0 : user.getLong("uid"))
                    .put("content", call.param("content")).put("os", call.param("os"))
                    .put("version", call.param("version")).put("device", call.param("device")));
            return Backend.ok(null);
        });
    }
}
