// Part of the backend stand-in (see Backend): health. Free health-check coupons (a user orders check items of
// the current examine activity at one of its hospitals, sees the coupon, then uploads the report with a rating,
// a comment and pictures), immunity types and the recent activities list.
// What the app's operators enter on their side (activities, check items, immunity types, recent activities)
// no screen of the app posts: a run sets it up through the publish/add methods below.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public final class Health {
    private static final SecureRandom random = new SecureRandom();

    private Health() {
    }

    static void register() {
        // the current examine activity with its hospitals
        Backend.route("/hospital/v2/examineactivity", call -> {
            Backend.requireUser(call);
            List<JSONObject> activities = Store.all("examine_activity");
            if (activities.isEmpty()) {
                return Backend.ok(new JSONObject().put("hlist", new JSONArray()));
            }
            JSONObject activity = activities.get(activities.size() - 1);
            JSONArray hospitals = new JSONArray();
            for (String hid : ids(activity.getString("hid_list"))) {
                JSONObject hospital = Store.find("hospital", "hid", hid);
                if (hospital != null) {
                    hospitals.put(hospital);
                }
            }
            return Backend.ok(new JSONObject().put("hlist", hospitals).put("activity", activity));
        });
        Backend.route("/hospital/v2/examineitem", call ->
                Backend.ok(new JSONObject().put("itemlist", items(call.param("actid"), null))));
        // orders a coupon: check items of the activity at one of its hospitals, for the user's dog
        Backend.route("/hospital/v2/examineorderadd", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject activity = Store.find("examine_activity", "actid", call.param("actid"));
            if (activity == null) {
                throw new Backend.Refusal(200001, "体检活动不存在");
            }
            if (!ids(activity.getString("hid_list")).contains(call.param("hid"))) {
                throw new Backend.Refusal(200002, "请选择体检的医院");
            }
            JSONArray items = items(call.param("actid"), ids(call.param("examineitems")));
            if (items.length() == 0 || items.length() != ids(call.param("examineitems")).size()) {
                throw new Backend.Refusal(200003, "请选择检查项目");
            }
            if (call.param("dogname").trim().isEmpty()) {
                throw new Backend.Refusal(200004, "请填写狗狗的名字");
            }
            double price = 0;
            for (int i = 0; i < items.length(); i++) {
                price += items.getJSONObject(i).getDouble("price");
            }
            JSONObject order = new JSONObject().put("actid", activity.getLong("actid"))
                    .put("hid", call.longParam("hid", 0)).put("uid", user.getLong("uid"))
                    .put("examine_name", activity.getString("act_name"))
                    .put("dogname", call.param("dogname").trim()).put("dogsex", call.longParam("dogsex", 0))
                    .put("dogbirthday", call.longParam("dogbirthday", 0)).put("dogfamily", call.param("dogfamily"))
                    .put("examineitems", call.param("examineitems")).put("price", price).put("status", 0)
                    .put("unique_code", String.valueOf(10000000 + random.nextInt(90000000)))
                    .put("rate", 0).put("rate_content", "").put("result_pic", "").put("result", "")
                    .put("updatetime", Store.now());
            Store.insert("examine_order", "examineid", order);
            return Backend.ok(new JSONObject().put("examineid", order.getLong("examineid")));
        });
        // the user's coupons, newest first
        Backend.route("/hospital/v2/examineorderlist", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONArray orders = new JSONArray();
            List<JSONObject> all = Store.all("examine_order");
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).getLong("uid") == user.getLong("uid")) {
                    orders.put(all.get(i));
                }
            }
            return Backend.ok(new JSONObject().put("orderlist", orders));
        });
        // one coupon: the order, its hospital, its check items and its activity
        Backend.route("/hospital/v2/examineorderbyidget", call -> {
            JSONObject order = ownOrder(call);
            return Backend.ok(new JSONObject().put("order", order)
                    .put("hospital", Store.find("hospital", "hid", order.get("hid")))
                    .put("itemlist", items(order.getString("actid"), ids(order.getString("examineitems"))))
                    .put("activity", Store.find("examine_activity", "actid", order.get("actid"))));
        });
        // the report of a coupon's check: rating, comment and the uploaded pictures
        Backend.route("/hospital/v2/examineresultup", call -> {
            JSONObject order = ownOrder(call);
            if (call.param("ratecontent").trim().isEmpty()) {
                throw new Backend.Refusal(200006, "请填写评价");
            }
            order.put("rate", number(call.param("rate"))).put("rate_content", call.param("ratecontent").trim())
                    .put("result_pic", call.param("result_pic")).put("status", 2).put("updatetime", Store.now());
            JSONObject report = Store.insert("examine_report", "pid", new JSONObject()
                    .put("examineid", order.getLong("examineid")).put("uid", order.getLong("uid"))
                    .put("rate", order.get("rate")).put("rate_content", order.get("rate_content"))
                    .put("result_pic", order.get("result_pic")).put("spid", call.param("spid")));
            return Backend.ok(new JSONObject().put("pid", report.getLong("pid")));
        });
        Backend.route("/hospital/v2/immunitytype", call ->
                Backend.ok(new JSONObject().put("typelist", new JSONArray(Store.all("immunity_type")))));
    }

    /** Operator side: publishes an examine activity at the given hospitals, with its coupon background picture. */
    public static long publishExamine(String name, String detail, byte[] background, long... hids) throws Exception {
        StringBuilder hidList = new StringBuilder();
        for (long hid : hids) {
            hidList.append(hidList.length() > 0 ? "," : "").append(hid);
        }
        JSONObject activity = new JSONObject().put("act_name", name).put("act_detail", detail)
                .put("act_start_time", Store.now()).put("act_end_time", Store.now() + 30 * 24 * 3600)
                .put("status", 1).put("city_code", "").put("hid_list", hidList.toString()).put("chit_price", 0)
                .put("chit_bg", background == null ? "" : Pictures.store("health", background)).put("updatetime", Store.now());
        return Store.insert("examine_activity", "actid", activity).getLong("actid");
    }

    /** Operator side: a check item of an activity, with the page that explains it. */
    public static long addCheckItem(long actId, String group, String name, double price, String detailUrl) throws Exception {
        JSONObject item = new JSONObject().put("actid", actId).put("item_main", group).put("item_sub", name)
                .put("status", 1).put("price", price).put("detail_info", detailUrl);
        return Store.insert("examine_item", "itemid", item).getLong("itemid");
    }

    /** Operator side: an immunity type offered when adding an immunity record. */
    public static void addImmunityType(String name) throws Exception {
        Store.insert("immunity_type", "imtypeid", new JSONObject().put("name", name).put("content", "")
                .put("status", 1).put("updatetime", Store.now()));
    }

    /** Operator side: a recent activity, type "web" (url: a page) or "local" (url: walk, post_ID or ifaw). */
    public static void addRecentActivity(String name, String type, String url, byte[] picture) throws Exception {
        Store.insert("find_banner", "id", new JSONObject().put("acname", name).put("type", type)
                .put("acurl", url).put("picurl", Pictures.IMAGE_HOST + Pictures.store("health", picture)));
    }

    private static JSONObject ownOrder(Call call) throws Exception {
        JSONObject user = Backend.requireUser(call);
        JSONObject order = Store.find("examine_order", "examineid", call.param("examineid"));
        if (order == null || order.getLong("uid") != user.getLong("uid")) {
            throw new Backend.Refusal(200005, "体检券不存在");
        }
        return order;
    }

    // the check items of an activity, those of the given ids only when ids is not null
    private static JSONArray items(String actId, List<String> itemIds) {
        JSONArray items = new JSONArray();
        for (JSONObject item : Store.all("examine_item")) {
            if (item.optString("actid").equals(actId) && (itemIds == null || itemIds.contains(item.optString("itemid")))) {
                items.put(item);
            }
        }
        return items;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> ids(String list) {
        return Arrays.asList(list.trim().isEmpty() ? new String[0] : list.trim().split("\\s*,\\s*"));
    }
}
