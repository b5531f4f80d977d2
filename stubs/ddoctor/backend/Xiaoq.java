// Part of the backend stand-in (see Backend): the XiaoQ collar. The collar itself is a device: its side is
// played by report() (the stand-in's own API for a run), with which a collar, known by its Bluetooth address,
// reports where it is; the stand-in gives each collar its IMEI when it first meets it. A dog added with a
// collar's address (dogadd's "mac") is bound to that collar. The app reads the positions (xqgetattr, reportlist),
// sets the collar's call and GPS modes (xqsetattr), keeps a fence and a follow distance per dog, unbinds a dog,
// and orders collars (one order per user, changed by a new submit). No payment is made.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public final class Xiaoq {
    private static final long FIRST_IMEI = 860000000000000L;
    private static final int MAX_GPS = 10;

    private Xiaoq() {
    }

    // ---------- the collar's side ----------

    /** The collar with this Bluetooth address reports its position now. */
    public static void report(String mac, double lat, double lng) throws Exception {
        Store.insert("xiaoq_report", "rid", new JSONObject().put("imei", collar(mac).getString("imei"))
                .put("lat", lat).put("lng", lng).put("ctime", Store.now()));
    }

    /** The collar of an address, met for the first time now if it is new. */
    static JSONObject collar(String mac) throws Exception {
        JSONObject dev = Store.find("xiaoq_dev", "mac", mac);
        if (dev == null) {
            dev = Store.insert("xiaoq_dev", "devid", new JSONObject().put("mac", mac).put("lm", "0").put("gs", "0"));
            dev.put("imei", String.valueOf(FIRST_IMEI + dev.getLong("devid")));
        }
        return dev;
    }

    // ---------- the app's side ----------

    static void register() {
        // a dog of the logged-in user; with "mac" it is bound to that collar (the dogs' own paths belong to the
        // dogs area: only what binding a collar needs is here)
        Backend.route("/xiaoq/v1/xqgetattr", call -> {
            JSONObject dev = device(call);
            JSONArray gps = new JSONArray();
            List<JSONObject> reports = Store.all("xiaoq_report");
            for (int i = reports.size() - 1; i >= 0 && gps.length() < MAX_GPS; i--) {
                JSONObject report = reports.get(i);
                if (report.getString("imei").equals(dev.getString("imei"))) {
                    gps.put(new JSONObject().put("ctime", report.getLong("ctime")).put("lat", report.getDouble("lat"))
                            .put("lng", report.getDouble("lng")));
                }
            }
            // the modes both under attr and beside it, where the screens read them
            return Backend.ok(new JSONObject().put("imie", dev.getString("imei"))
                    .put("attr", new JSONObject().put("lm", dev.getString("lm")).put("gs", dev.getString("gs")))
                    .put("lm", dev.getString("lm")).put("gs", dev.getString("gs"))
                    .put("gps", gps).put("hasflg", gps.length() > 0));
        });
        // lm 1: the collar calls (sounds) until set back to 0; gs 1: GPS positioning, 0: Wi-Fi
        Backend.route("/xiaoq/v1/xqsetattr", call -> {
            JSONObject dev = device(call);
            for (String mode : new String[]{"lm", "gs"}) {
                if (call.params.containsKey(mode)) {
                    dev.put(mode, "1".equals(call.param(mode)) ? "1" : "0");
                }
            }
            return Backend.ok(new JSONObject().put("lm", dev.getString("lm")).put("gs", dev.getString("gs")));
        });
        // the positions a collar reported between stime and etime (seconds), oldest first
        Backend.route("/xiaoq/v1/reportlist", call -> {
            JSONObject dev = device(call);
            long from = call.longParam("stime", 0);
            long to = call.longParam("etime", Long.MAX_VALUE);
            long offset = call.longParam("offset", 0);
            long limit = call.longParam("limit", 300);
            JSONArray list = new JSONArray();
            int index = 0;
            for (JSONObject report : Store.all("xiaoq_report")) {
                long ctime = report.getLong("ctime");
                if (report.getString("imei").equals(dev.getString("imei")) && ctime >= from && ctime <= to
                        && index++ >= offset && list.length() < limit) {
                    list.put(new JSONObject().put("lat", String.valueOf(report.getDouble("lat")))
                            .put("lng", String.valueOf(report.getDouble("lng"))));
                }
            }
            return Backend.ok(list);
        });
        // one fence (four corners) per dog; a new one takes the old one's place
        Backend.route("/xiaoq/v1/xqfenceadd", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject dog = collarDog(user, call.param("petid"));
            JSONObject fence = new JSONObject().put("uid", user.getLong("uid")).put("petid", dog.getLong("did"));
            for (int i = 1; i <= 4; i++) {
                fence.put("latitude" + i, Double.parseDouble(call.param("latitude" + i)))
                        .put("longitude" + i, Double.parseDouble(call.param("longitude" + i)));
            }
            removeOf("xiaoq_fence", "petid", dog.getLong("did"));
            Store.insert("xiaoq_fence", "fid", fence);
            return Backend.ok(new JSONObject().put("fence", listOf("xiaoq_fence", user)));
        });
        Backend.route("/xiaoq/v1/xqfencedel", call -> {
            JSONObject user = Backend.requireUser(call);
            Store.remove("xiaoq_fence", own("xiaoq_fence", user, call.param("fid")));
            return Backend.ok(new JSONObject().put("fence", listOf("xiaoq_fence", user)));
        });
        // the distance (metres) from the owner that a dog may go, one per dog
        Backend.route("/xiaoq/v1/xqfollowdmodadd", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject dog = collarDog(user, call.param("petid"));
            long radius = call.longParam("radius", 0);
            if (radius < 1 || radius > 600) {
                throw new Backend.Refusal(1, "请输入1-600的整数");
            }
            removeOf("xiaoq_follow", "petid", dog.getLong("did"));
            Store.insert("xiaoq_follow", "fid", new JSONObject().put("uid", user.getLong("uid"))
                    .put("petid", dog.getLong("did")).put("radius", radius));
            return Backend.ok(new JSONObject().put("followmod", listOf("xiaoq_follow", user)));
        });
        Backend.route("/xiaoq/v1/xqfollowdmoddel", call -> {
            JSONObject user = Backend.requireUser(call);
            Store.remove("xiaoq_follow", own("xiaoq_follow", user, call.param("fid")));
            return Backend.ok(new JSONObject().put("followmod", listOf("xiaoq_follow", user)));
        });
        // unbinds a dog from its collar (the dog stays), with its fence and follow distance; answers the user
        Backend.route("/xiaoq/v1/xqpetdel", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject dog = collarDog(user, call.param("did"));
            dog.put("imei", "");
            removeOf("xiaoq_fence", "petid", dog.getLong("did"));
            removeOf("xiaoq_follow", "petid", dog.getLong("did"));
            JSONArray dogs = new JSONArray();
            for (JSONObject each : Store.all("dog")) {
                if (each.getLong("uid") == user.getLong("uid")) {
                    dogs.put(new JSONObject(each.toString()).put("imei", each.optString("imei")));
                }
            }
            return Backend.ok(new JSONObject().put("user", Accounts.publicView(user).put("dogs", dogs)));
        });
        // the user's order of collars: content holds the numbers of red, blue and white ones
        Backend.route("/shop/v2/qadd", call -> {
            JSONObject user = Backend.requireUser(call);
            for (String field : new String[]{"name", "phone", "address"}) {
                if (call.param(field).trim().isEmpty()) {
                    throw new Backend.Refusal(1, "请填写收货人、电话和地址");
                }
            }
            JSONObject counts = new JSONObject(call.param("content"));
            if (counts.optInt("red") + counts.optInt("blue") + counts.optInt("white") <= 0) {
                throw new Backend.Refusal(1, "请填写小Q数量");
            }
            JSONObject order = Store.find("xiaoq_order", "uid", user.getLong("uid"));
            if (order == null) {
                order = Store.insert("xiaoq_order", "oid", new JSONObject().put("uid", user.getLong("uid"))
                        .put("products", "xiaoqibao").put("status", "0").put("paystat", "0"));
            }
            for (String field : new String[]{"name", "phone", "address", "msg", "content"}) {
                order.put(field, call.param(field));
            }
            order.put("updatetime", Store.now());
            return Backend.ok(null);
        });
        Backend.route("/shop/v2/qinfo", call -> {
            JSONObject order = Store.find("xiaoq_order", "uid", Backend.requireUser(call).getLong("uid"));
            return Backend.ok(new JSONObject().put("order", order == null ? JSONObject.NULL : order));
        });
    }

    /** The collar a request names by its IMEI. */
    private static JSONObject device(Call call) throws Backend.Refusal {
        JSONObject dev = Store.find("xiaoq_dev", "imei", call.param("imei"));
        if (dev == null) {
            throw new Backend.Refusal(1, "设备不存在");
        }
        return dev;
    }

    /** A dog of the user that wears a collar. */
    private static JSONObject collarDog(JSONObject user, String did) throws Exception {
        JSONObject dog = Store.find("dog", "did", did);
        if (dog == null || dog.getLong("uid") != user.getLong("uid") || dog.optString("imei").isEmpty()) {
            throw new Backend.Refusal(1, "没有绑定小Q的狗狗");
        }
        return dog;
    }

    private static JSONObject own(String table, JSONObject user, String fid) throws Exception {
        JSONObject record = Store.find(table, "fid", fid);
        if (record == null || record.getLong("uid") != user.getLong("uid")) {
            throw new Backend.Refusal(1, "不存在");
        }
        return record;
    }

    private static void removeOf(String table, String key, long value) {
        JSONObject record;
        while ((record = Store.find(table, key, value)) != null) {
            Store.remove(table, record);
        }
    }

    private static JSONArray listOf(String table, JSONObject user) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject record : Store.all(table)) {
            if (record.getLong("uid") == user.getLong("uid")) {
                list.put(record);
            }
        }
        return list;
    }
}
