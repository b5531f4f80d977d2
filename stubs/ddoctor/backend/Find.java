// Part of the backend stand-in (see Backend): the find area. Hospitals and shops that their accounts add and
// edit, their reviews (a review's rating counts in the hospital's rating), favourites and pictures; doctors'
// (experts') applications, edits and reviews; the find tab's banners and topics, the IFAW charity list and the
// option tags of hospital and doctor profiles, which the operators publish (publish*/addItemTag: the stand-in's
// own API for a run, standing for the operators' back office); picture uploads of the app's upload screens.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Find {
    // expert status: -1 not applied, 0 under review, 1 verified, 2 refused (hospitals likewise 0, 1, 2)
    private static final int NOT_APPLIED = -1;
    private static final int REVIEWING = 0;
    private static final String[] EXPERT_FIELDS = {"rname", "location", "workyears", "position", "education", "skill",
            "introduction", "phone", "expert_type", "ravatar"};
    private static final String[] EXPERT_EDITABLE = {"rname", "location", "workyears", "position", "introduction"};
    private static final String[] HOSPITAL_FIELDS = {"name", "address", "phone", "openTime", "serviceTags", "scale",
            "main_department", "tech_president", "orientation", "gsyyzz_path", "zzxkz_path"};

    private Find() {
    }

    // ---------- the operators' side ----------

    /** A banner of the find tab: type "web" (acurl a page) or "local" (acurl walk, post_ID, topic_ID, ifaw). */
    public static void publishBanner(String type, String acname, String acurl, String picurl) throws Exception {
        Store.insert("find_banner", "id", new JSONObject().put("type", type).put("acname", acname)
                .put("acurl", acurl).put("picurl", picurl));
    }

    /** A topic entry of the find tab; returns its id. */
    public static long publishTopic(String name, String pic) throws Exception {
        JSONObject topic = Store.insert("find_topic", "id", new JSONObject().put("name", name).put("pic", pic)
                .put("picTopic", pic).put("status", 1));
        topic.put("topic_index", topic.getLong("id"));
        return topic.getLong("id");
    }

    /** A charity of the IFAW page, donated to with points (donateType 0) or money (1). */
    public static void publishWeal(String name, String donateName, String url, String picurl, int donateType)
            throws Exception {
        Store.insert("weal", "cid", new JSONObject().put("name", name).put("donate_name", donateName).put("url", url)
                .put("picurl", picurl).put("donate_type", donateType).put("status", "1").put("total_money", "0"));
    }

    /** The address of the IFAW page's activity description (说明); the latest one counts. */
    public static void publishWealDescription(String url) throws Exception {
        Store.insert("weal_description", "id", new JSONObject().put("url", url));
    }

    /**
     * An option of hospital and doctor profiles. Subtypes: 1 hospital services, 2 scales, 3 clinical fields,
     * 4 doctor skills, 5 educations, 6 professional titles. Returns its id (also its itemsid).
     */
    public static String addItemTag(int subtype, String subtypename, String name) throws Exception {
        JSONObject item = Store.insert("item_tag", "id", new JSONObject().put("subtype", subtype)
                .put("subtypename", subtypename).put("itemname", name).put("status", 1));
        item.put("itemsid", String.valueOf(item.getLong("id"))).put("updatetime", Store.now());
        return item.getString("itemsid");
    }

    /** The operators' review of a doctor's application: status 1 verified (the user's role becomes a doctor's,
     *  1), 2 refused with a reason. */
    public static void verifyExpert(long uid, int status, String info) throws Exception {
        JSONObject expert = Store.find("expert", "uid", uid);
        expert.put("status", status).put("verifyinfo", info == null ? "" : info);
        Store.find("user", "uid", uid).put("role", status == 1 ? 1 : 0);
    }

    /** The operators' review of a hospital or shop (hid) as added or edited: status 1 approved (its account may
     *  edit it again), 2 refused with a reason. */
    public static void verifyHospital(long hid, int status, String info) throws Exception {
        hospital(String.valueOf(hid)).put("status", status).put("verifyinfo", info == null ? "" : info);
    }

    // ---------- the app's side ----------

    static void register() {
        Backend.route("/app/v2/recentactivity", call -> Backend.ok(new JSONObject()
                .put("activity", new JSONArray(Store.all("find_banner")))
                .put("topics", new JSONArray(Store.all("find_topic")))));
        Backend.route("/activity/v1/commentweallist", call -> {
            JSONObject user = Backend.requireUser(call);
            List<JSONObject> descriptions = Store.all("weal_description");
            return Backend.ok(new JSONObject().put("score", String.valueOf(user.optInt("score")))
                    .put("list", new JSONArray(Store.all("weal"))).put("activitydes",
                            descriptions.isEmpty() ? "" : descriptions.get(descriptions.size() - 1).getString("url")));
        });
        Backend.route("/app/v1/items", call -> Backend.ok(new JSONObject()
                .put("items", new JSONArray(Store.all("item_tag")))));
        registerHospitals();
        registerExperts();
    }

    // ---------- hospitals ----------

    private static void registerHospitals() {
        Backend.route("/hospital/v2/nearby", call -> {
            double x = Double.parseDouble(call.param("x"));
            double y = Double.parseDouble(call.param("y"));
            double delta = call.param("detla").isEmpty() ? 0.5 : Double.parseDouble(call.param("detla"));
            List<JSONObject> near = new ArrayList<>();
            for (JSONObject hospital : Store.all("hospital")) {
                if (Math.abs(hospital.optDouble("latitude") - x) <= delta
                        && Math.abs(hospital.optDouble("longitude") - y) <= delta) {
                    near.add(hospital);
                }
            }
            near.sort(Comparator.comparingDouble(h -> Math.hypot(h.optDouble("latitude") - x, h.optDouble("longitude") - y)));
            List<JSONObject> byRate = new ArrayList<>(near);
            byRate.sort(Comparator.comparingDouble((JSONObject h) -> -h.optDouble("rate")));
            JSONObject user = Backend.viewer(call);
            return Backend.ok(new JSONObject().put("hospitals", views(near, user)).put("hospitalsRate", views(byRate, user)));
        });
        Backend.route("/hospital/v1/search", call -> {
            String tag = call.param("tag").trim();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject hospital : Store.all("hospital")) {
                if (!tag.isEmpty() && (hospital.optString("name").contains(tag) || hospital.optString("address").contains(tag))) {
                    found.add(hospital);
                }
            }
            return Backend.ok(new JSONObject().put("hospitals", views(found, Backend.viewer(call))));
        });
        Backend.route("/hospital/v1/info", call -> {
            JSONObject hospital = hospital(call.param("hid"));
            return Backend.ok(new JSONObject().put("hospital", view(hospital, Backend.viewer(call))));
        });
        // a hospital account's own hospital (v2) or hospital or shop (v3, is_shop)
        Backend.route("/hospital/v2/infobyuid", call -> ownHospital(Backend.requireUser(call), "0"));
        Backend.route("/hospital/v3/infobyuid", call -> ownHospital(Backend.requireUser(call), shopFlag(call)));
        // adding or editing it: v2 answers the hid (the licences come next), v3 the hospital
        Backend.route("/hospital/v2/hospitaladd", call -> Backend.ok(new JSONObject()
                .put("hid", saveHospital(call, "0").getLong("hid"))));
        Backend.route("/hospital/v3/hospitaladd", call -> Backend.ok(new JSONObject()
                .put("hospital", saveHospital(call, shopFlag(call)))));
        Backend.route("/hospital/v2/hospitallicenseupdate", call -> {
            JSONObject hospital = ownedHospital(call);
            if (call.param("gsyyzz_path").isEmpty()) {
                throw new Backend.Refusal(300003, "请上传工商营业执照");
            }
            hospital.put("gsyyzz_path", call.param("gsyyzz_path")).put("status", REVIEWING);
            if (!call.param("zzxkz_path").isEmpty()) {
                hospital.put("zzxkz_path", call.param("zzxkz_path"));
            }
            return Backend.ok(null);
        });
        Backend.route("/hospital/v2/updatelogo", call -> {
            ownedHospital(call).put("logo", call.param("pid"));
            return Backend.ok(null);
        });
        // a picture of its hospital that an account adds on the hospital's photo grid; the reply's pid is its key
        Backend.route("/hospital/v2/hospitalphotosupload", call -> {
            JSONObject hospital = ownedHospital(call);
            String key = Pictures.upload(call, "hospital");
            Store.insert("hospital_picture", "id", new JSONObject().put("hid", hospital.getLong("hid")).put("path", key)
                    .put("updatetime", Store.now()));
            return Backend.ok(new JSONObject().put("pid", key));
        });
        Backend.route("/hospital/v2/picture", call -> {
            JSONArray pictures = new JSONArray();
            for (JSONObject picture : Store.all("hospital_picture")) {
                if (call.param("id").equals(picture.optString("hid"))) {
                    pictures.put(picture);
                }
            }
            return Backend.ok(new JSONObject().put("pictures", pictures));
        });
        Backend.route("/hospital/v1/collectionadd", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject hospital = hospital(call.param("hid"));
            if (collection(user, hospital) != null) {
                throw new Backend.Refusal(300004, "已经收藏过了");
            }
            Store.insert("hospital_collection", "id", new JSONObject().put("uid", user.getLong("uid"))
                    .put("hid", hospital.getLong("hid")));
            return Backend.ok(null);
        });
        Backend.route("/hospital/v1/collectioncancel", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject collection = collection(user, hospital(call.param("hid")));
            if (collection != null) {
                collection.put("cancelled", true);
            }
            return Backend.ok(null);
        });
        Backend.route("/hospital/v2/comment", call -> comments("hospital_comment", "hid", call));
        Backend.route("/hospital/v1/commentadd", call -> {
            JSONObject hospital = hospital(call.param("hid"));
            addComment("hospital_comment", "hid", hospital, Backend.requireUser(call), call);
            return Backend.ok(null);
        });
    }

    private static String shopFlag(Call call) {
        return "1".equals(call.param("is_shop")) ? "1" : "0";
    }

    private static JSONObject hospital(String hid) throws Exception {
        JSONObject hospital = Store.find("hospital", "hid", hid);
        if (hospital == null) {
            throw new Backend.Refusal(300001, "医院不存在");
        }
        return hospital;
    }

    private static JSONObject findOwn(JSONObject user, String isShop) {
        for (JSONObject hospital : Store.all("hospital")) {
            if (hospital.optLong("uid") == user.optLong("uid") && isShop.equals(hospital.optString("is_shop"))) {
                return hospital;
            }
        }
        return null;
    }

    private static JSONObject ownHospital(JSONObject user, String isShop) throws Exception {
        JSONObject hospital = findOwn(user, isShop);
        return Backend.ok(hospital == null ? new JSONObject() : new JSONObject().put("hospital", view(hospital, user)));
    }

    /** The hospital named by hid, when it belongs to the requesting account. */
    private static JSONObject ownedHospital(Call call) throws Exception {
        JSONObject hospital = hospital(call.param("hid"));
        if (hospital.optLong("uid") != Backend.requireUser(call).optLong("uid")) {
            throw new Backend.Refusal(300002, "不是你的医院");
        }
        return hospital;
    }

    private static JSONObject saveHospital(Call call, String isShop) throws Exception {
        JSONObject user = Backend.requireUser(call);
        if (call.param("name").trim().isEmpty()) {
            throw new Backend.Refusal(300005, "请填写医院名称");
        }
        if (call.param("address").trim().isEmpty()) {
            throw new Backend.Refusal(300006, "请填写医院地址");
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(call.param("latitude"));
            lng = Double.parseDouble(call.param("longitude"));
        } catch (NumberFormatException e) {
            throw new Backend.Refusal(300007, "请选择医院坐标");
        }
        JSONObject hospital = findOwn(user, isShop);
        if (hospital == null) {
            hospital = Store.insert("hospital", "hid", new JSONObject().put("uid", user.getLong("uid"))
                    .put("is_shop", isShop).put("rate", 0).put("comment_num", 0).put("logo", ""));
            hospital.put("id", String.valueOf(hospital.getLong("hid")));
        }
        for (String field : HOSPITAL_FIELDS) {
            if (call.params.containsKey(field)) {
                hospital.put(field, call.param(field).trim());
            }
        }
        if (call.param("visiting_staff").trim().matches("\\d+")) {
            hospital.put("visiting_staff", Integer.parseInt(call.param("visiting_staff").trim()));
        }
        // an added or edited hospital waits for the operators' review
        return hospital.put("latitude", lat).put("longitude", lng).put("status", REVIEWING).put("verifyinfo", "")
                .put("update_time", Store.now());
    }

    private static JSONObject collection(JSONObject user, JSONObject hospital) {
        if (user == null) {
            return null;
        }
        for (JSONObject collection : Store.all("hospital_collection")) {
            if (collection.optLong("uid") == user.optLong("uid") && collection.optLong("hid") == hospital.optLong("hid")
                    && !collection.optBoolean("cancelled")) {
                return collection;
            }
        }
        return null;
    }

    /** A hospital as a user sees it: hasCollec 1 when that user keeps it among the favourites. */
    private static JSONObject view(JSONObject hospital, JSONObject user) throws Exception {
        return new JSONObject(hospital.toString()).put("hasCollec", collection(user, hospital) == null ? 0 : 1);
    }

    private static JSONArray views(List<JSONObject> hospitals, JSONObject user) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject hospital : hospitals) {
            array.put(view(hospital, user));
        }
        return array;
    }

    // ---------- reviews of hospitals and doctors ----------

    /** A page of reviews (offset, limit), newest first, under "comments". */
    private static JSONObject comments(String table, String key, Call call) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject comment : Store.all(table)) {
            if (call.param(key).equals(comment.optString(key))) {
                found.add(0, comment);
            }
        }
        return Backend.ok(new JSONObject().put("comments", new JSONArray(call.page(found, 20))));
    }

    /** Stores a review (rating 1 to 5 and text) and recounts the reviewed one's rating and review count. */
    private static void addComment(String table, String key, JSONObject target, JSONObject user, Call call)
            throws Exception {
        int rate = (int) call.longParam("rate", 0);
        if (rate < 1 || rate > 5) {
            throw new Backend.Refusal(400001, "请先评分");
        }
        String content = call.param("content").trim();
        if (content.isEmpty()) {
            throw new Backend.Refusal(400002, "请输入评论内容");
        }
        Store.insert(table, "id", new JSONObject().put(key, target.getLong(key)).put("uid", user.getLong("uid"))
                .put("name", user.optString("name")).put("avatar", user.optString("avatar"))
                .put("role", user.optInt("role")).put("location", user.optString("position")).put("rate", rate)
                .put("content", content));
        int count = 0;
        int sum = 0;
        for (JSONObject comment : Store.all(table)) {
            if (comment.optLong(key) == target.getLong(key)) {
                count++;
                sum += comment.optInt("rate");
            }
        }
        target.put("comment_num", count).put("rate", (double) sum / count);
    }

    // ---------- doctors (experts) ----------

    private static void registerExperts() {
        Backend.route("/expert/v1/info", call -> {
            JSONObject expert = Store.find("expert", "uid", call.param("uid"));
            JSONObject user = Store.find("user", "uid", call.param("uid"));
            JSONObject viewer = Backend.viewer(call);
            boolean follows = viewer != null && Users.follows(viewer.getLong("uid"), call.longParam("uid", 0));
            JSONObject data = new JSONObject().put("hasfollowed", follows ? 1 : 0)
                    .put("avatar", user == null ? "" : user.optString("avatar"));
            if (expert == null) {
                // not applied yet
                return Backend.ok(data.put("expert", new JSONObject().put("uid", call.longParam("uid", 0))
                        .put("status", NOT_APPLIED)));
            }
            int good = 0;
            int count = 0;
            for (JSONObject comment : Store.all("expert_comment")) {
                if (comment.optLong("eid") == expert.getLong("eid")) {
                    count++;
                    good += comment.optInt("rate") >= 4 ? 1 : 0;
                }
            }
            return Backend.ok(data.put("expert", expert)
                    .put("googpercet", count == 0 ? "" : (good * 100 / count) + "%"));
        });
        // a doctor's application, or a new version of it: back under review
        Backend.route("/expert/v2/expertadd", call -> {
            JSONObject user = Backend.requireUser(call);
            if (call.param("rname").trim().isEmpty()) {
                throw new Backend.Refusal(500001, "请填写姓名");
            }
            JSONObject expert = Store.find("expert", "uid", user.getLong("uid"));
            if (expert == null) {
                expert = Store.insert("expert", "eid", new JSONObject().put("uid", user.getLong("uid"))
                        .put("rate", 0).put("comment_num", 0).put("q_num", 0).put("r_num", 0));
            }
            for (String field : EXPERT_FIELDS) {
                if (call.params.containsKey(field)) {
                    expert.put(field, call.param(field).trim());
                }
            }
            expert.put("status", REVIEWING).put("verifyinfo", "").put("update_time", Store.now());
            return Backend.ok(new JSONObject().put("expert", expert));
        });
        // one field of a doctor's profile
        Backend.route("/expert/v1/expertupdate", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject expert = Store.find("expert", "eid", call.param("eid"));
            if (expert == null || expert.optLong("uid") != user.optLong("uid")) {
                throw new Backend.Refusal(500002, "请先提交专家资料");
            }
            String type = call.param("type");
            boolean editable = false;
            for (String field : EXPERT_EDITABLE) {
                editable |= field.equals(type);
            }
            if (!editable || call.param("infodata").trim().isEmpty()) {
                throw new Backend.Refusal(500003, "资料不能为空");
            }
            expert.put(type, call.param("infodata").trim()).put("update_time", Store.now());
            return Backend.ok(null);
        });
        Backend.route("/expert/v2/comment", call -> comments("expert_comment", "eid", call));
        Backend.route("/expert/v2/commentadd", call -> {
            JSONObject expert = Store.find("expert", "eid", call.param("eid"));
            if (expert == null) {
                throw new Backend.Refusal(500004, "专家不存在");
            }
            addComment("expert_comment", "eid", expert, Backend.requireUser(call), call);
            return Backend.ok(null);
        });
    }
}
