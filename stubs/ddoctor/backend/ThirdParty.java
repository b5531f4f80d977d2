// Part of the backend stand-in (see Backend): sign-in with another service's account (WeChat, QQ, Facebook).
// The app hands over the account id that service gave it; the first time a user is made from it (name and
// avatar from that service), later times the same user signs in. Also WeChat's web API (api.weixin.qq.com),
// answered by path like every host: a sign-in code that the WeChat stand-in (com.tencent.mm.sdk.openapi
// .WXAPIFactory) granted is exchanged for an access token, and the token for that WeChat account's profile.
package ddoctor.backend;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.util.UUID;

final class ThirdParty {
    private ThirdParty() {
    }

    static void register() {
        Backend.route("/user/v2/registerthird", call -> {
            String service = call.param("thirdpartname");
            String accountId = call.param("thirdpartuid");
            if (service.isEmpty() || accountId.isEmpty()) {
                throw new Backend.Refusal(100008, "第三方账号授权失败");
            }
            JSONObject user = null;
            for (JSONObject candidate : Store.all("user")) {
                if (service.equals(candidate.optString("thirdpartname")) && accountId.equals(candidate.optString("thirdpartuid"))) {
                    user = candidate;
                }
            }
            if (user == null) {
                String name = call.param("nickname");
                user = new JSONObject().put("thirdpartname", service).put("thirdpartuid", accountId)
                        .put("thirdpartuionid", call.param("thirdpartuionid"))
                        .put("name", name.isEmpty() ? "狗友" + accountId.substring(Math.max(0, accountId.length() - 4)) : name)
                        .put("avatar", call.param("avatar")).put("role", 0).put("score", 0);
                Store.insert("user", "uid", user);
            }
            return Accounts.signIn(user);
        });
        // WeChat's web API: its own replies, not the app's envelope
        Backend.route("/sns/oauth2/access_token", call -> {
            JSONObject account = WXAPIFactory.redeemCode(call.param("code"));
            if (account == null) {
                return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
            }
            JSONObject reply = new JSONObject().put("access_token", UUID.randomUUID().toString()).put("expires_in", 7200)
                    .put("refresh_token", UUID.randomUUID().toString()).put("openid", account.optString("openid"))
                    .put("scope", "snsapi_userinfo").put("unionid", account.optString("unionid"));
            Store.insert("wechat_token", "id", new JSONObject(reply.toString()).put("account", account));
            return reply;
        });
        Backend.route("/sns/userinfo", call -> {
            JSONObject token = Store.find("wechat_token", "access_token", call.param("access_token"));
            if (token == null || !token.getString("openid").equals(call.param("openid"))) {
                return new JSONObject().put("errcode", 40003).put("errmsg", "invalid openid");
            }
            return token.getJSONObject("account");
        });
    }
}
