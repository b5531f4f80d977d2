// Part of the backend stand-in (see Backend): accounts. A phone gets an SMS code made here (read in a run
// through Backend.smsCode), registering stores the user, login checks the stored password and hands back
// the token (DUID) that later requests carry.
package ddoctor.backend;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {
    private static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private Accounts() {
    }

    static void register() {
        // type 0: code for registering a new phone, 1: code for resetting the password of a registered one
        Backend.route("/user/v2/registor", call -> {
            String phone = call.param("phone").trim();
            if (phone.isEmpty()) {
                throw new Backend.Refusal(100000, "请输入手机号");
            }
            boolean registered = Store.find("user", "phone", phone) != null;
            if ("1".equals(call.param("type")) && !registered) {
                throw new Backend.Refusal(100002, "该手机号未注册");
            }
            if (!"1".equals(call.param("type")) && registered) {
                throw new Backend.Refusal(100001, "该手机号已注册");
            }
            smsCodes.put(phone, String.valueOf(100000 + random.nextInt(900000)));
            return Backend.ok(null);
        });
        // registers the phone with the code, or sets a new password for a registered one
        Backend.route("/user/v1/password", call -> {
            String phone = call.param("phone").trim();
            String code = smsCodes.get(phone);
            if (code == null || !code.equals(call.param("vcode").trim())) {
                throw new Backend.Refusal(100003, "验证码错误");
            }
            if (call.param("passwd").isEmpty()) {
                throw new Backend.Refusal(100005, "请输入密码");
            }
            smsCodes.remove(phone);
            JSONObject user = Store.find("user", "phone", phone);
            if (user == null) {
                user = new JSONObject().put("phone", phone).put("name", "狗友" + phone.substring(Math.max(0, phone.length() - 4)))
                        .put("avatar", "").put("role", 0).put("score", 0);
                Store.insert("user", "uid", user);
            }
            user.put("passwd", call.param("passwd")).put("update_time", Store.now());
            return signIn(user);
        });
        Backend.route("/user/v1/login", call -> {
            JSONObject user = Store.find("user", "phone", call.param("phone").trim());
            if (user == null || !user.getString("passwd").equals(call.param("passwd"))) {
                throw new Backend.Refusal(100004, "手机号或密码错误");
            }
            return signIn(user);
        });
        // the push token of the logged-in user's device
        Backend.route("/app/v1/token", call -> {
            Backend.requireUser(call).put("push_token", call.param("token")).put("os", call.param("os"));
            return Backend.ok(null);
        });
    }

    static JSONObject signIn(JSONObject user) throws Exception {
        user.put("DUID", UUID.randomUUID().toString()).put("login_time", Store.now());
        return Backend.ok(new JSONObject().put("DUID", user.getString("DUID")).put("user", publicView(user)));
    }

    /** A user as the app receives it: without the password, token and device data. */
    static JSONObject publicView(JSONObject user) throws Exception {
        JSONObject view = new JSONObject(user.toString());
        view.remove("passwd");
        view.remove("DUID");
        view.remove("push_token");
        view.remove("os");
        return view;
    }

    static String smsCode(String phone) {
        return smsCodes.get(phone);
    }
}
