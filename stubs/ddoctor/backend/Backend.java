// Stand-in for DDoctor's backend servers, which can't be had: installed as this JVM's http/https URL
// handler, it answers every request of the app in-process, by path whatever the host or scheme, from an
// in-memory store (Store) filled by earlier requests. Replies use the app's envelope {errNo, errstr, data}.
package ddoctor.backend;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Backend {

    /** A path's answer: the reply body, or a Refusal for an errNo other than 0. */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** Ends a request with the app's error envelope. */
    public static class Refusal extends Exception {
        public final int errNo;

        public Refusal(int errNo, String errstr) {
            super(errstr);
            this.errNo = errNo;
        }
    }

    /** errNo that StringRequestCallBack answers by opening the login screen. */
    public static final int ERR_NOT_LOGIN = 3;

    private static final Map<String, Route> routes = new ConcurrentHashMap<>();
    private static boolean installed;

    private Backend() {
    }

    /** Installs the stand-in as the JVM's http/https handler (once) and registers the paths it answers. */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol)
                ? new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        return new Connection(url);
                    }
                } : null);
        installed = true;
        Pictures.register();
        Accounts.register();
        Walks.register();
        Health.register();
        Find.register();
        Posts.register();
        Users.register();
        Coins.register();
        Shop.register();
        AppInfo.register();
        Favorites.register();
        UserPosts.register();
        Xiaoq.register();
        Topics.register();
        Messages.register();
        ThirdParty.register();
        Questions.register();
        Search.register();
        Circles.register();
        Chats.register();
    }

    public static void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Answers one request: status code, content type and body. */
    static Object[] dispatch(Call call) {
        Route route = routes.get(call.path);
        if (route == null) {
            byte[] picture = Pictures.at(call.path);
            if (picture != null) {
                return new Object[]{200, "application/octet-stream", picture};
            }
            return new Object[]{404, "application/json", error(404, "not found: " + call.path)};
        }
        try {
            Object reply = route.handle(call);
            if (reply instanceof byte[]) {
                return new Object[]{200, "application/octet-stream", reply};
            }
            return new Object[]{200, "application/json", reply.toString()};
        } catch (Refusal refusal) {
            return new Object[]{200, "application/json", error(refusal.errNo, refusal.getMessage())};
        } catch (Exception e) {
            return new Object[]{500, "application/json", error(500, String.valueOf(e))};
        }
    }

    /** The success envelope around data (a JSONObject, JSONArray or null). */
    public static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("errNo", 0).put("errstr", "").put("data", data == null ? JSONObject.NULL : data);
    }

    static String error(int errNo, String errstr) {
        try {
            return new JSONObject().put("errNo", errNo).put("errstr", errstr).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user whose token the request carries (DUID), or null for a visitor. */
    public static JSONObject viewer(Call call) {
        return Store.find("user", "DUID", call.param("DUID"));
    }

    /** The user whose token the request carries (DUID), or a refusal that sends the app to its login. */
    public static JSONObject requireUser(Call call) throws Refusal {
        JSONObject user = viewer(call);
        if (user == null) {
            throw new Refusal(ERR_NOT_LOGIN, "请先登录");
        }
        return user;
    }

    /** Publishes a banner of the home post list: type "web" (acurl a page) or "local" (acurl walk, post_<pid>,
     *  topic_<tid>, find, ifaw), as the operators do (the stand-in's own API for a run). */
    public static void publishBanner(String type, String picurl, String acname, String acurl) throws Exception {
        Posts.publishBanner(type, picurl, acname, acurl);
    }

    /** The SMS code last sent to a phone in this run, or null (the stand-in's own API for a run). */
    public static String smsCode(String phone) {
        return Accounts.smsCode(phone);
    }

    /** Sets the walking time of a day after which the day's treasure map opens (the stand-in's own API for a run). */
    public static void walkTreasureAfter(int seconds) throws Exception {
        Walks.treasureAfter(seconds);
    }

    /** Puts a prize in the treasure pool: type 1 a thing sent to an address, 2 money through WeChat (the stand-in's own API for a run). */
    public static void stockTreasure(int type, String name) throws Exception {
        Walks.stockPrize(type, name);
    }
}
