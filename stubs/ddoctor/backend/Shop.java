// Part of the backend stand-in (see Backend): the coin market. The goods on sale and their shipping are the
// merchant's side, which a run plays through this class's own calls (addGood, ship); ordering spends the
// user's coins (Coins) and takes the number ordered from the good's stock.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Shop {
    private static final int STATUS_PAID = 0;
    private static final int STATUS_SHIPPED = 1;
    private static final int STATUS_RECEIVED = 2;

    private Shop() {
    }

    /** Puts a good on sale (the merchant's side): its price in coins, stock and description; returns its id (sid). */
    public static long addGood(String name, int score, int amount, String detail) throws Exception {
        JSONObject good = new JSONObject().put("name", name).put("score", score).put("amount", amount)
                .put("detail", detail).put("pic", "").put("price", 0).put("link", "").put("status", 1);
        return Store.insert("good", "sid", good).put("update_time", Store.now()).getLong("sid");
    }

    /** Ships an order (the merchant's side); the user then confirms receiving it. */
    public static void ship(long oid) throws Exception {
        Store.find("order", "oid", oid).put("status", STATUS_SHIPPED).put("update_time", Store.now());
    }

    static void register() {
        Backend.route("/shop/v1/list", call -> {
            List<JSONObject> goods = Store.all("good");
            return Backend.ok(new JSONObject().put("list", new JSONArray(call.page(goods, 20))));
        });
        Backend.route("/shop/v1/detail", call -> Backend.ok(new JSONObject().put("item", requireGood(call))));
        // pays a good with coins and sends it to the address given
        Backend.route("/shop/v2/orderadd", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject good = requireGood(call);
            int number = (int) call.longParam("number", 0);
            if (call.param("address").trim().isEmpty() || call.param("phone").trim().isEmpty()
                    || call.param("name").trim().isEmpty() || number <= 0) {
                throw new Backend.Refusal(100105, "请填写收货信息");
            }
            if (good.getInt("amount") == 0) {
                throw new Backend.Refusal(100102, "商品已兑完");
            }
            if (good.getInt("amount") < number) {
                throw new Backend.Refusal(100104, "商品库存不足");
            }
            int cost = good.getInt("score") * number;
            if (user.optInt("score") < cost) {
                throw new Backend.Refusal(100103, "金币不足");
            }
            Coins.addScore(user, -cost);
            good.put("amount", good.getInt("amount") - number);
            JSONObject order = new JSONObject().put("uid", user.getLong("uid")).put("sid", good.getLong("sid"))
                    .put("number", number).put("name", call.param("name")).put("phone", call.param("phone"))
                    .put("address", call.param("address")).put("status", STATUS_PAID);
            Store.insert("order", "oid", order).put("update_time", Store.now());
            return Backend.ok(null);
        });
        Backend.route("/shop/v1/orderlist", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            List<JSONObject> orders = new ArrayList<>();
            for (JSONObject order : Store.all("order")) {
                if (order.getLong("uid") == uid) {
                    orders.add(0, order);
                }
            }
            return Backend.ok(new JSONObject().put("list", new JSONArray(call.page(orders, 20))).put("offset", call.longParam("offset", 0))
                    .put("limit", call.longParam("limit", 20)).put("hasMore", call.hasMore(orders, 20)));
        });
        // the user confirms receiving a shipped order
        Backend.route("/shop/v1/orderstatusupdate", call -> {
            long uid = Backend.requireUser(call).getLong("uid");
            JSONObject order = Store.find("order", "oid", call.param("oid").trim());
            if (order == null || order.getLong("uid") != uid) {
                throw new Backend.Refusal(100106, "订单不存在");
            }
            if (order.getInt("status") != STATUS_SHIPPED || call.longParam("status", -1) != STATUS_RECEIVED) {
                throw new Backend.Refusal(100107, "订单还未发货");
            }
            order.put("status", STATUS_RECEIVED).put("update_time", Store.now());
            return Backend.ok(null);
        });
    }

    private static JSONObject requireGood(Call call) throws Backend.Refusal {
        JSONObject good = Store.find("good", "sid", call.param("sid").trim());
        if (good == null) {
            throw new Backend.Refusal(100101, "商品不存在");
        }
        return good;
    }
}
