// Part of the backend stand-in (see Backend): users' pages and profiles, their dogs, follows and fans.
// A page is built from the user record (Accounts), the dogs it added, the follows between users and the
// sign-ins (Coins) of the run.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Users {
    private static final String[] USER_FIELDS = {"name", "sex", "position", "signature", "avatar"};
    private static final String[] DOG_FIELDS = {"name", "sex", "birthday", "family", "weight", "avatar"};

    private Users() {
    }

    static void register() {
        // a user's page: the user, the dogs, whether the viewer (uid) follows them
        Backend.route("/user/v3/doglist", call -> {
            JSONObject user = requireExisting(call.param("seeuid"));
            long uid = user.getLong("uid");
            JSONObject data = new JSONObject().put("user", pageView(user)).put("dogs", dogsOf(uid))
                    .put("hasfollowed", follows(call.longParam("uid", 0), uid) ? 1 : 0)
                    .put("hassign", Coins.signedToday(uid) ? 1 : 0)
                    .put("msgnum", Messages.unread(uid));
            JSONObject expert = verifiedExpert(uid);
            if (expert != null) {
                data.put("expert", expert);
            }
            return Backend.ok(data);
        });
        Backend.route("/user/v1/info", call -> {
            JSONObject user = Backend.requireUser(call);
            return Backend.ok(new JSONObject().put("user", pageView(user).put("dogs", dogsOf(user.getLong("uid")))));
        });
        // one field of the logged-in user's profile
        Backend.route("/user/v2/update", call -> {
            JSONObject user = Backend.requireUser(call);
            String type = call.param("type");
            String value = call.param("infodata").trim();
            if ("name".equals(type) && value.isEmpty()) {
                throw new Backend.Refusal(100020, "请输入一个好听的名字吧");
            }
            if (!contains(USER_FIELDS, type)) {
                throw new Backend.Refusal(100021, "不能修改的资料");
            }
            user.put(type, "sex".equals(type) ? Integer.parseInt(value) : "avatar".equals(type) ? Pictures.url(value) : value)
                    .put("update_time", Store.now());
            return Backend.ok(null);
        });
        Backend.route("/user/v1/dogadd", call -> {
            JSONObject user = Backend.requireUser(call);
            String name = call.param("dog_name").trim();
            if (name.isEmpty()) {
                throw new Backend.Refusal(100030, "请输入一个好听的名字吧");
            }
            JSONObject dog = new JSONObject().put("uid", user.getLong("uid")).put("name", name)
                    .put("sex", call.longParam("dog_sex", 0)).put("birthday", call.longParam("dog_birthday", 0))
                    .put("family", call.longParam("dog_family", 0)).put("weight", call.param("dog_weight"))
                    .put("avatar", Pictures.url(call.param("avatar")))
                    // a dog added with a collar's address is bound to that collar
                    .put("imei", call.param("mac").isEmpty() ? "" : Xiaoq.collar(call.param("mac")).getString("imei"));
            Store.insert("dog", "did", dog).put("update_time", Store.now());
            return Backend.ok(new JSONObject().put("dog", dog));
        });
        // one field of one of the user's dogs
        Backend.route("/user/v2/dogupdate", call -> {
            JSONObject dog = ownDog(call);
            String type = call.param("type");
            String value = call.param("infodata").trim();
            if (!contains(DOG_FIELDS, type)) {
                throw new Backend.Refusal(100031, "不能修改的资料");
            }
            if ("name".equals(type) && value.isEmpty()) {
                throw new Backend.Refusal(100030, "请输入一个好听的名字吧");
            }
            boolean number = "sex".equals(type) || "birthday".equals(type) || "family".equals(type);
            dog.put(type, number ? Long.parseLong(value) : "avatar".equals(type) ? Pictures.url(value) : value)
                    .put("update_time", Store.now());
            return Backend.ok(null);
        });
        Backend.route("/user/v1/dogdel", call -> {
            Store.remove("dog", ownDog(call));
            return Backend.ok(null);
        });
        Backend.route("/user/v1/followadd", call -> {
            JSONObject user = Backend.requireUser(call);
            long uid = user.getLong("uid");
            long fuid = requireExisting(call.param("fuid")).getLong("uid");
            if (fuid == uid) {
                throw new Backend.Refusal(100040, "不能关注自己");
            }
            if (!follows(uid, fuid)) {
                Store.insert("follow", "id", new JSONObject().put("uid", uid).put("fuid", fuid));
                Coins.finishTask(user, Coins.TASK_FOLLOW);
            }
            return Backend.ok(null);
        });
        Backend.route("/user/v1/followcancel", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            long fuid = call.longParam("fuid", 0);
            for (JSONObject follow : Store.all("follow")) {
                if (follow.getLong("uid") == uid && follow.getLong("fuid") == fuid) {
                    Store.remove("follow", follow);
                }
            }
            return Backend.ok(null);
        });
        // those whom uid follows / who follow uid, marked as the viewer's follows (1, 2 when mutual)
        Backend.route("/user/v2/followlist", call -> followPage(call, true));
        Backend.route("/user/v2/fanslist", call -> followPage(call, false));
        Backend.route("/user/v1/logout", call -> {
            Backend.requireUser(call).remove("DUID");
            return Backend.ok(null);
        });
    }

    private static JSONObject followPage(Call call, boolean following) throws Exception {
        long uid = requireExisting(call.param("uid")).getLong("uid");
        JSONObject viewer = Backend.viewer(call);
        long viewerId = viewer == null ? 0 : viewer.getLong("uid");
        List<Long> ids = new ArrayList<>();
        List<JSONObject> follows = Store.all("follow");
        for (int i = follows.size() - 1; i >= 0; i--) {
            JSONObject follow = follows.get(i);
            if (follow.getLong(following ? "uid" : "fuid") == uid) {
                ids.add(follow.getLong(following ? "fuid" : "uid"));
            }
        }
        JSONArray users = new JSONArray();
        JSONArray experts = new JSONArray();
        for (long id : call.page(ids, 10)) {
            JSONObject user = Store.find("user", "uid", id);
            int mark = follows(viewerId, id) ? (follows(id, viewerId) ? 2 : 1) : 0;
            JSONObject expert = verifiedExpert(id);
            if (expert != null) {
                experts.put(new JSONObject(expert.toString()).put("uid", id).put("hasfallow", mark));
            } else {
                JSONObject item = Accounts.publicView(user).put("hasfallow", mark);
                JSONArray dogs = dogsOf(id);
                item.put("family", dogs.length() > 0 ? dogs.getJSONObject(0).getLong("family") : 0);
                users.put(item);
            }
        }
        JSONObject data = new JSONObject().put("hasMore", call.hasMore(ids, 10));
        if (users.length() > 0) {
            data.put("userlist", users);
        }
        if (experts.length() > 0) {
            data.put("expertlist", experts);
        }
        return Backend.ok(data);
    }

    /** A user as a page shows them: the public record with the follow and fan counts and the sign-in streak. */
    static JSONObject pageView(JSONObject user) throws Exception {
        long uid = user.getLong("uid");
        int followNum = 0;
        int fansNum = 0;
        for (JSONObject follow : Store.all("follow")) {
            followNum += follow.getLong("uid") == uid ? 1 : 0;
            fansNum += follow.getLong("fuid") == uid ? 1 : 0;
        }
        return Accounts.publicView(user).put("follow_num", followNum).put("fans_num", fansNum)
                .put("signindays", Coins.signinDays(uid));
    }

    static JSONArray dogsOf(long uid) throws Exception {
        JSONArray dogs = new JSONArray();
        for (JSONObject dog : Store.all("dog")) {
            if (dog.getLong("uid") == uid) {
                dogs.put(dog);
            }
        }
        return dogs;
    }

    // the user's expert profile once the operators verified it (status 1; the find area keeps the profiles)
    private static JSONObject verifiedExpert(long uid) {
        JSONObject expert = Store.find("expert", "uid", uid);
        return expert != null && expert.optInt("status") == 1 ? expert : null;
    }

    static boolean follows(long uid, long fuid) throws Exception {
        for (JSONObject follow : Store.all("follow")) {
            if (follow.getLong("uid") == uid && follow.getLong("fuid") == fuid) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject requireExisting(String uid) throws Backend.Refusal {
        JSONObject user = Store.find("user", "uid", uid.trim());
        if (user == null) {
            throw new Backend.Refusal(100010, "用户不存在");
        }
        return user;
    }

    private static JSONObject ownDog(Call call) throws Exception {
        JSONObject user = Backend.requireUser(call);
        JSONObject dog = Store.find("dog", "did", call.param("did").trim());
        if (dog == null || dog.getLong("uid") != user.getLong("uid")) {
            throw new Backend.Refusal(100032, "狗狗不存在");
        }
        return dog;
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
