// Part of the backend stand-in (see Backend): coins (the user's score). A daily sign-in earns more the longer
// the streak of days; each daily task earns its score once a day when the user does it; the market (Shop)
// spends them.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

final class Coins {
    static final String TASK_SIGNIN = "signin";
    static final String TASK_FOLLOW = "follow";
    static final String TASK_SHARE = "share";
    private static final String[][] TASKS = {{TASK_SIGNIN, "每日签到"}, {TASK_FOLLOW, "关注一位狗友"}, {TASK_SHARE, "分享一次萌图或话题"}};
    // coins of each task but the sign-in
    private static final int FOLLOW_SCORE = 2;

    private Coins() {
    }

    static void register() {
        Backend.route("/user/v2/signin", call -> {
            JSONObject user = Backend.requireUser(call);
            long uid = user.getLong("uid");
            if (signedToday(uid)) {
                throw new Backend.Refusal(100006, "您今天已经签过到了");
            }
            int days = signinDays(uid) + 1;
            int score = signinScore(days);
            Store.insert("signin", "id", new JSONObject().put("uid", uid).put("day", today()).put("score", score));
            addScore(user, score);
            return Backend.ok(new JSONObject().put("signindays", days).put("addscore", score));
        });
        // today's tasks, whether each is done, and the user's coins
        Backend.route("/task/v1/dailytask", call -> {
            JSONObject user = Backend.requireUser(call);
            long uid = user.getLong("uid");
            JSONArray tasks = new JSONArray();
            for (String[] task : TASKS) {
                boolean signin = TASK_SIGNIN.equals(task[0]);
                int score = signin ? signinScore(signedToday(uid) ? signinDays(uid) : signinDays(uid) + 1) : FOLLOW_SCORE;
                boolean done = signin ? signedToday(uid) : taskDone(uid, task[0]);
                tasks.put(new JSONObject().put("key", task[0]).put("name", task[1]).put("score", score)
                        .put("finish", done ? 1 : 0).put("status", 1));
            }
            return Backend.ok(new JSONObject().put("dailyTask", tasks).put("score", user.optInt("score")));
        });
    }

    /** Marks a task done for today and gives its coins, once a day. */
    static void finishTask(JSONObject user, String key) throws Exception {
        long uid = user.getLong("uid");
        if (!taskDone(uid, key)) {
            Store.insert("task", "id", new JSONObject().put("uid", uid).put("key", key).put("day", today()));
            addScore(user, FOLLOW_SCORE);
        }
    }

    static void addScore(JSONObject user, int score) throws Exception {
        user.put("score", user.optInt("score") + score);
    }

    static boolean signedToday(long uid) {
        return signedOn(uid, LocalDate.now());
    }

    /** Days signed in a row up to today (or up to yesterday when today is not signed yet). */
    static int signinDays(long uid) {
        LocalDate day = LocalDate.now();
        if (!signedOn(uid, day)) {
            day = day.minusDays(1);
        }
        int days = 0;
        while (signedOn(uid, day)) {
            days++;
            day = day.minusDays(1);
        }
        return days;
    }

    // the coins of the sign-in that makes a streak of days (what SigninActivity's calendar previews)
    private static int signinScore(int days) {
        return days < 3 ? 1 : days < 10 ? 2 : days < 30 ? 3 : 4;
    }

    private static boolean signedOn(long uid, LocalDate day) {
        for (JSONObject signin : Store.all("signin")) {
            if (signin.optLong("uid") == uid && day.toString().equals(signin.optString("day"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean taskDone(long uid, String key) {
        for (JSONObject task : Store.all("task")) {
            if (task.optLong("uid") == uid && key.equals(task.optString("key")) && today().equals(task.optString("day"))) {
                return true;
            }
        }
        return false;
    }

    private static String today() {
        return LocalDate.now().toString();
    }
}
