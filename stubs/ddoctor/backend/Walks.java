// Part of the backend stand-in (see Backend): dog walks and the treasure game. A walk is started at the
// walker's first fix and gets a key; the path (positions) and distance the app reports are kept with it until
// it is stopped. Today's and the week's totals and the rankings are summed from the stored walks. Once a walker has
// walked long enough in a day (10 minutes; a run may change it with Backend.walkTreasureAfter), the day's
// treasure is placed 100 to 300 m from their last position. It is a prize from the pool a run stocks
// (Backend.stockTreasure: 1 a thing sent to an address, 2 money through WeChat), else points worth the day's
// distance (one per 100 m, at least one). It is earned where the positions sent reach within 200 m of it.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

final class Walks {
    static final int TREASURE_SCORE = 0;
    static final int TREASURE_THING = 1;
    static final int TREASURE_MONEY = 2;

    private static final int DEFAULT_TREASURE_AFTER = 600;
    private static final double EARTH_RADIUS = 6371000.79;
    private static final double REACH = 200;
    private static final Random random = new Random();

    private Walks() {
    }

    static void register() {
        // today's totals, today's treasure if it is open and not earned yet, the walk time that opens the
        // treasure map (0 once today's treasure is earned) and the treasures earned so far
        Backend.route("/walk/v1/init", call -> {
            JSONObject user = Backend.requireUser(call);
            long uid = user.getLong("uid");
            long now = System.currentTimeMillis();
            long[] today = totals(uid, dayStart(0), now);
            JSONObject treasure = todaysTreasure(uid);
            boolean earned = treasure != null && treasure.getBoolean("earned");
            return Backend.ok(new JSONObject()
                    .put("todayInfo", new JSONObject().put("distance", today[0]).put("interval", today[1]))
                    .put("surprise", treasure != null && !earned ? treasureView(treasure) : JSONObject.NULL)
                    .put("surpriseLeft", earned ? 0 : treasureAfter())
                    .put("totalSurp", earnedCount(uid)));
        });
        Backend.route("/walk/v1/start", call -> {
            JSONObject user = Backend.requireUser(call);
            long now = System.currentTimeMillis();
            for (JSONObject walk : Store.all("walk")) {
                if (walk.getLong("uid") == user.getLong("uid") && walk.getLong("end_ms") == 0) {
                    walk.put("end_ms", walk.getLong("last_ms"));
                }
            }
            JSONObject walk = new JSONObject().put("uid", user.getLong("uid")).put("key", UUID.randomUUID().toString())
                    .put("start_ms", now).put("last_ms", now).put("end_ms", 0).put("distance", 0.0)
                    .put("start", point(Double.parseDouble(call.param("lat")), Double.parseDouble(call.param("lng"))))
                    .put("points", new JSONArray());
            Store.insert("walk", "wid", walk);
            return Backend.ok(new JSONObject().put("key", walk.getString("key")));
        });
        Backend.route("/walk/v1/pos", call -> {
            record(Backend.requireUser(call), call);
            return Backend.ok(null);
        });
        Backend.route("/walk/v1/stop", call -> {
            record(Backend.requireUser(call), call).put("end_ms", System.currentTimeMillis());
            return Backend.ok(null);
        });
        // places today's treasure near the walker once they walked long enough today
        Backend.route("/walk/v1/openmap", call -> {
            JSONObject user = Backend.requireUser(call);
            long uid = user.getLong("uid");
            JSONObject treasure = todaysTreasure(uid);
            if (treasure != null) {
                if (treasure.getBoolean("earned")) {
                    throw new Backend.Refusal(300003, "今天的宝藏已经挖过了，明天再来吧");
                }
                return Backend.ok(new JSONObject().put("surprise", treasureView(treasure)));
            }
            JSONObject walk = Store.find("walk", "key", call.param("key"));
            if (walk != null && walk.getLong("uid") == uid) {
                // the distance walked so far counts; the positions come again with the next report
                walk.put("distance", Math.max(walk.getDouble("distance"), parseDistance(call.param("distance"))));
            }
            if (totals(uid, dayStart(0), System.currentTimeMillis())[1] < treasureAfter()) {
                throw new Backend.Refusal(300001, "遛狗时间还不够，继续遛狗吧");
            }
            double[] from = lastPosition(uid, points(call.param("data")));
            if (from == null) {
                throw new Backend.Refusal(300002, "还没有你的位置，先遛一会儿吧");
            }
            double[] at = offset(from, 100 + random.nextDouble() * 200, random.nextDouble() * 2 * Math.PI);
            treasure = new JSONObject().put("uid", uid).put("key", call.param("key")).put("lat", at[0]).put("lng", at[1])
                    .put("open_ms", System.currentTimeMillis()).put("earned", false);
            JSONObject prize = takePrize();
            if (prize != null) {
                treasure.put("stype", prize.getInt("stype")).put("name", prize.getString("name")).put("score", 0);
            } else {
                int score = (int) Math.max(1, totals(uid, dayStart(0), System.currentTimeMillis())[0] / 100);
                treasure.put("stype", TREASURE_SCORE).put("name", score + "积分").put("score", score);
            }
            Store.insert("treasure", "tid", treasure);
            return Backend.ok(new JSONObject().put("surprise", treasureView(treasure)));
        });
        // earns an open treasure: where the positions sent reach it, with an address for a thing
        // and a WeChat openid for money; points go to the user's score
        Backend.route("/walk/v1/earnsurprise", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject treasure = Store.find("treasure", "tid", call.param("id"));
            if (treasure == null || treasure.getLong("uid") != user.getLong("uid")) {
                throw new Backend.Refusal(300004, "宝藏不存在");
            }
            if (treasure.getBoolean("earned")) {
                throw new Backend.Refusal(300005, "宝藏已经领取过了");
            }
            List<double[]> walked = points(call.param("data"));
            if (!walked.isEmpty() && !reaches(walked, new double[]{treasure.getDouble("lat"), treasure.getDouble("lng")})) {
                throw new Backend.Refusal(300006, "离宝藏还太远，走近一些再领取");
            }
            JSONObject ext = call.param("ext").isEmpty() ? new JSONObject() : new JSONObject(call.param("ext"));
            int stype = treasure.getInt("stype");
            if (stype == TREASURE_THING && (ext.optString("name").isEmpty() || ext.optString("tel").isEmpty()
                    || ext.optString("addr").isEmpty())) {
                throw new Backend.Refusal(300007, "请填写收货地址");
            }
            if (stype == TREASURE_MONEY && ext.optString("openid").isEmpty()) {
                throw new Backend.Refusal(300008, "请先用微信授权");
            }
            treasure.put("earned", true).put("earn_time", Store.now()).put("ext", ext);
            user.put("score", user.optInt("score") + treasure.getInt("score"));
            return Backend.ok(null);
        });
        Backend.route("/walk/v1/daytop", call -> ranking(Backend.requireUser(call), dayStart(0)));
        Backend.route("/walk/v1/weektop", call -> ranking(Backend.requireUser(call), weekStart()));
    }

    static void treasureAfter(int seconds) throws Exception {
        JSONObject rule = Store.find("walk_rule", "name", "treasure_after");
        if (rule == null) {
            rule = Store.insert("walk_rule", "rid", new JSONObject().put("name", "treasure_after"));
        }
        rule.put("seconds", seconds);
    }

    static void stockPrize(int stype, String name) throws Exception {
        Store.insert("treasure_prize", "pid", new JSONObject().put("stype", stype).put("name", name).put("taken", false));
    }

    private static int treasureAfter() {
        JSONObject rule = Store.find("walk_rule", "name", "treasure_after");
        return rule == null ? DEFAULT_TREASURE_AFTER : rule.optInt("seconds");
    }

    private static JSONObject takePrize() throws Exception {
        for (JSONObject prize : Store.all("treasure_prize")) {
            if (!prize.getBoolean("taken")) {
                prize.put("taken", true);
                return prize;
            }
        }
        return null;
    }

    /** Adds the reported positions and distance to the user's walk of the key. */
    private static JSONObject record(JSONObject user, Call call) throws Exception {
        JSONObject walk = Store.find("walk", "key", call.param("key"));
        if (walk == null || walk.getLong("uid") != user.getLong("uid")) {
            throw new Backend.Refusal(300009, "散步记录不存在");
        }
        for (double[] p : points(call.param("data"))) {
            walk.getJSONArray("points").put(point(p[0], p[1]));
        }
        walk.put("distance", Math.max(walk.getDouble("distance"), parseDistance(call.param("distance"))));
        walk.put("last_ms", System.currentTimeMillis());
        return walk;
    }

    /** A reported distance in metres; 0 when none is reported. */
    private static double parseDistance(String distance) {
        try {
            return Double.parseDouble(distance);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Metres and seconds walked by a user from a time on; a running walk counts until now. */
    private static long[] totals(long uid, long fromMs, long now) throws Exception {
        double distance = 0;
        long seconds = 0;
        for (JSONObject walk : Store.all("walk")) {
            if (walk.getLong("uid") == uid && walk.getLong("start_ms") >= fromMs) {
                long end = walk.getLong("end_ms") == 0 ? now : walk.getLong("end_ms");
                distance += walk.getDouble("distance");
                seconds += (end - walk.getLong("start_ms")) / 1000;
            }
        }
        return new long[]{(long) distance, seconds};
    }

    private static JSONObject ranking(JSONObject me, long fromMs) throws Exception {
        long now = System.currentTimeMillis();
        List<Long> walkers = new ArrayList<>();
        for (JSONObject walk : Store.all("walk")) {
            if (walk.getLong("start_ms") >= fromMs && !walkers.contains(walk.getLong("uid"))) {
                walkers.add(walk.getLong("uid"));
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (long uid : walkers) {
            JSONObject user = Store.find("user", "uid", uid);
            long[] sum = totals(uid, fromMs, now);
            rows.add(new JSONObject().put("id", uid).put("name", user.optString("name")).put("avatar", user.optString("avatar"))
                    .put("addr", user.optString("city")).put("dog", dogFamily(uid))
                    .put("distance", sum[0]).put("interval", sum[1]));
        }
        Collections.sort(rows, (a, b) -> Long.compare(b.optLong("distance"), a.optLong("distance")));
        JSONArray list = new JSONArray();
        JSONObject myInfo = new JSONObject().put("id", me.getLong("uid")).put("name", me.optString("name"))
                .put("avatar", me.optString("avatar")).put("addr", me.optString("city")).put("dog", dogFamily(me.getLong("uid")))
                .put("distance", 0).put("interval", 0).put("index", 0).put("losers", 0)
                .put("totalSurp", earnedCount(me.getLong("uid")));
        for (int i = 0; i < rows.size() && i < 100; i++) {
            JSONObject row = rows.get(i);
            list.put(row);
            if (row.getLong("id") == me.getLong("uid")) {
                myInfo.put("distance", row.getLong("distance")).put("interval", row.getLong("interval"))
                        .put("index", i + 1).put("losers", rows.size() - i - 1);
            }
        }
        return Backend.ok(new JSONObject().put("list", list).put("myInfo", myInfo));
    }

    /** The breed of the user's first dog (0 when none is stored). */
    private static int dogFamily(long uid) {
        for (JSONObject dog : Store.all("dog")) {
            if (dog.optLong("uid") == uid) {
                return dog.optInt("family");
            }
        }
        return 0;
    }

    private static JSONObject todaysTreasure(long uid) throws Exception {
        long from = dayStart(0);
        for (JSONObject treasure : Store.all("treasure")) {
            if (treasure.getLong("uid") == uid && treasure.getLong("open_ms") >= from) {
                return treasure;
            }
        }
        return null;
    }

    private static int earnedCount(long uid) throws Exception {
        int count = 0;
        for (JSONObject treasure : Store.all("treasure")) {
            if (treasure.getLong("uid") == uid && treasure.getBoolean("earned")) {
                count++;
            }
        }
        return count;
    }

    private static JSONObject treasureView(JSONObject treasure) throws Exception {
        return new JSONObject().put("id", String.valueOf(treasure.getLong("tid"))).put("stype", treasure.getInt("stype"))
                .put("name", treasure.getString("name")).put("lat", treasure.getDouble("lat")).put("lng", treasure.getDouble("lng"));
    }

    /** The last of the positions sent, else the last stored of the user's latest walk. */
    private static double[] lastPosition(long uid, List<double[]> sent) throws Exception {
        if (!sent.isEmpty()) {
            return sent.get(sent.size() - 1);
        }
        JSONObject latest = null;
        for (JSONObject walk : Store.all("walk")) {
            if (walk.getLong("uid") == uid) {
                latest = walk;
            }
        }
        if (latest == null) {
            return null;
        }
        JSONArray points = latest.getJSONArray("points");
        JSONArray last = points.length() > 0 ? points.getJSONArray(points.length() - 1) : latest.getJSONArray("start");
        return new double[]{last.getDouble(0), last.getDouble(1)};
    }

    /** Positions the app sends as a JSON list of [lat, lng]; none for an empty or missing list. */
    private static List<double[]> points(String data) throws Exception {
        List<double[]> points = new ArrayList<>();
        if (data.trim().isEmpty() || "null".equals(data.trim())) {
            return points;
        }
        JSONArray array = new JSONArray(data);
        for (int i = 0; i < array.length(); i++) {
            JSONArray p = array.getJSONArray(i);
            points.add(new double[]{p.getDouble(0), p.getDouble(1)});
        }
        return points;
    }

    private static JSONArray point(double lat, double lng) throws Exception {
        return new JSONArray().put(lat).put(lng);
    }

    private static boolean reaches(List<double[]> walked, double[] target) {
        for (double[] p : walked) {
            if (distance(p, target) <= REACH) {
                return true;
            }
        }
        return false;
    }

    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** The point metres away from a position in a direction (radians from north). */
    private static double[] offset(double[] from, double metres, double bearing) {
        double d = metres / EARTH_RADIUS;
        double lat = from[0] + Math.toDegrees(d * Math.cos(bearing));
        double lng = from[1] + Math.toDegrees(d * Math.sin(bearing) / Math.cos(Math.toRadians(from[0])));
        return new double[]{lat, lng};
    }

    /** Midnight of today (days back), in ms. */
    private static long dayStart(int daysBack) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, -daysBack);
        return c.getTimeInMillis();
    }

    /** Midnight of this week's Monday, in ms. */
    private static long weekStart() {
        Calendar c = Calendar.getInstance();
        int sinceMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return dayStart(sinceMonday);
    }
}
