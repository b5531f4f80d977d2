// Part of the backend stand-in (see Backend): asking a vet. Questions that users ask about their dogs (text,
// pictures, the dog's kind and age), the answers of other users (vets) and the follow-up chat between the asker
// and each answerer (a conversation is keyed by the question and the answerer, auid), evaluations and votes of
// answers, collected questions, and the lists built from them: a user's questions and answers, questions nobody
// answered yet, search results and the week's busiest verified doctors.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Questions {
    // reply types (ReplyType): text, picture, wiki card (hospital or disease), evaluation
    private static final int TYPE_WIKI = 2;
    private static final int TYPE_EVALUATE = 3;
    // question status: 0 open, 1 evaluated by the asker
    private static final int STATUS_EVALUATED = 1;
    private static final long WEEK = 7 * 24 * 3600;
    // pictures the app put on OSS (their ids end with "@ali") are served back from the app's bucket

    private Questions() {
    }

    static void register() {
        Backend.route("/question/v1/add", call -> {
            JSONObject user = Backend.requireUser(call);
            String content = call.param("content").trim();
            if (content.isEmpty()) {
                throw new Backend.Refusal(300001, "请描述狗狗的问题");
            }
            JSONArray pics = new JSONArray();
            for (String pid : call.param("pids").split(",")) {
                if (!pid.trim().isEmpty()) {
                    pics.put(pid.trim());
                }
            }
            JSONObject question = new JSONObject().put("uid", user.optLong("uid")).put("content", content)
                    .put("pics", pics).put("family", call.longParam("family", 0)).put("did", call.longParam("did", 0))
                    .put("sex", call.longParam("sex", 0)).put("age", call.longParam("age", 0))
                    .put("position", call.param("position")).put("latitude", call.param("latitude"))
                    .put("longitude", call.param("longitude")).put("anonymity", call.longParam("anonymity", 0))
                    .put("immune", call.longParam("immune", 0)).put("worm_kill", call.longParam("worm_kill", 0))
                    .put("status", 0).put("rate", 0).put("circle_post_id", call.longParam("circle_post_id", 0));
            Store.insert("question", "qid", question).put("update_time", Store.now());
            return Backend.ok(new JSONObject().put("qid", question.optLong("qid")));
        });
        // a question with its answers, one per answerer (the viewer is the uid parameter)
        Backend.route("/question/v4/info", call -> {
            JSONObject question = requireQuestion(call);
            long viewer = call.longParam("uid", 0);
            JSONArray answers = new JSONArray();
            for (long auid : answerers(question)) {
                answers.put(answerView(question, auid, viewer));
            }
            return Backend.ok(new JSONObject().put("question", questionView(question, viewer)).put("replys", answers)
                    .put("is_answered", answerers(question).contains(viewer))
                    .put("hascollection", collection(viewer, question.optLong("qid")) != null ? 1 : 0));
        });
        // the conversation between the asker and one answerer, with the answerer as the "expert" it shows
        Backend.route("/question/v2/detail", call -> {
            JSONObject question = requireQuestion(call);
            long auid = call.longParam("auid", 0);
            Messages.readQuestion(viewerId(call), question.optLong("qid"), auid);
            JSONArray replies = new JSONArray();
            for (JSONObject reply : conversation(question, auid)) {
                replies.put(replyView(reply));
            }
            return Backend.ok(new JSONObject().put("question", questionView(question, viewerId(call)))
                    .put("replys", replies).put("expert", answererView(auid)));
        });
        Backend.route("/reply/v1/add", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject question = requireQuestion(call);
            long uid = user.optLong("uid");
            long auid = call.longParam("auid", 0);
            if (auid == question.optLong("uid") || (uid != auid && uid != question.optLong("uid"))) {
                throw new Backend.Refusal(300003, "只能在自己的问答里回复");
            }
            if (uid != auid && !answerers(question).contains(auid)) {
                throw new Backend.Refusal(300004, "医生还没有回答");
            }
            int type = (int) call.longParam("type", 0);
            JSONObject ext = type == TYPE_WIKI && !call.param("ext").isEmpty() ? new JSONObject(call.param("ext")) : null;
            if (call.param("content").trim().isEmpty() && ext == null) {
                throw new Backend.Refusal(300005, "请输入回答内容");
            }
            addReply(question, auid, uid, type, call.param("content"), ext);
            Messages.questionReply(question.optLong("qid"), question.optLong("uid"), auid, uid, call.param("content"));
            return Backend.ok(null);
        });
        Backend.route("/reply/v2/getreply", call -> {
            JSONObject reply = Store.find("qreply", "rid", call.param("rid"));
            if (reply == null) {
                throw new Backend.Refusal(300006, "回复不存在");
            }
            return Backend.ok(new JSONObject().put("reply", replyView(reply)));
        });
        // an answerer asks the asker to evaluate the answer
        Backend.route("/reply/v1/invite", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject question = requireQuestion(call);
            if (!answerers(question).contains(user.optLong("uid"))) {
                throw new Backend.Refusal(300007, "回答后才能邀请评价");
            }
            Store.insert("question_invite", "id", new JSONObject().put("qid", question.optLong("qid"))
                    .put("auid", user.optLong("uid")).put("touid", question.optLong("uid")));
            return Backend.ok(null);
        });
        // the asker rates an answerer (1-5) with a comment, once; it joins their conversation
        Backend.route("/reply/v1/evaluate", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject question = requireQuestion(call);
            long auid = call.longParam("auid", 0);
            int rate = (int) call.longParam("rate", 0);
            if (question.optLong("uid") != user.optLong("uid") || !answerers(question).contains(auid)) {
                throw new Backend.Refusal(300008, "只能评价自己问题的回答");
            }
            if (call.param("content").trim().isEmpty()) {
                throw new Backend.Refusal(300009, "请输入评价内容");
            }
            if (rate < 1 || rate > 5) {
                throw new Backend.Refusal(300010, "请选择评分");
            }
            for (JSONObject reply : conversation(question, auid)) {
                if (reply.optInt("type") == TYPE_EVALUATE) {
                    throw new Backend.Refusal(300011, "已经评价过了");
                }
            }
            addReply(question, auid, user.optLong("uid"), TYPE_EVALUATE, call.param("content").trim(),
                    new JSONObject().put("rate", rate));
            question.put("status", STATUS_EVALUATED).put("rate", rate);
            return Backend.ok(null);
        });
        // type 0: the answer helped, 1: it did not; once per user and answer
        Backend.route("/question/v1/replyagreedis", call -> {
            JSONObject user = Backend.requireUser(call);
            JSONObject question = requireQuestion(call);
            long auid = call.longParam("auid", 0);
            if (vote(user.optLong("uid"), question.optLong("qid"), auid) != null) {
                throw new Backend.Refusal(300012, "您已参与过!");
            }
            Store.insert("question_vote", "id", new JSONObject().put("uid", user.optLong("uid"))
                    .put("qid", question.optLong("qid")).put("auid", auid).put("type", call.longParam("type", 0)));
            return Backend.ok(null);
        });
        Backend.route("/question/v1/collectionadd", call -> {
            JSONObject user = Backend.requireUser(call);
            long qid = requireQuestion(call).optLong("qid");
            if (collection(user.optLong("uid"), qid) == null) {
                Store.insert("question_collection", "collecid", new JSONObject().put("uid", user.optLong("uid"))
                        .put("qid", qid));
            }
            return Backend.ok(null);
        });
        // the question by qid (or collecid, which the lists give as the question's id)
        Backend.route("/question/v1/collectioncancel", call -> {
            JSONObject user = Backend.requireUser(call);
            String qid = call.param("qid").isEmpty() ? call.param("collecid") : call.param("qid");
            JSONObject collection = collection(user.optLong("uid"), Long.parseLong(qid.trim()));
            if (collection != null) {
                Store.remove("question_collection", collection);
            }
            return Backend.ok(null);
        });
        Backend.route("/question/v2/collectionlist", call -> {
            long uid = call.longParam("uid", 0);
            List<JSONObject> questions = new ArrayList<>();
            for (JSONObject collection : newestFirst(Store.all("question_collection"))) {
                if (collection.optLong("uid") == uid) {
                    questions.add(Store.find("question", "qid", collection.optLong("qid")));
                }
            }
            return Backend.ok(questionPage(call, questions, uid));
        });
        Backend.route("/question/v1/listnoreply", call -> {
            List<JSONObject> questions = new ArrayList<>();
            for (JSONObject question : newestFirst(Store.all("question"))) {
                if (answerers(question).isEmpty()) {
                    questions.add(question);
                }
            }
            return Backend.ok(questionPage(call, questions, viewerId(call)));
        });
        // the questions seeuid asked (others do not see the anonymous ones) and those seeuid answered
        Backend.route("/user/v3/question", call -> {
            long seeuid = call.longParam("seeuid", 0);
            long viewer = call.longParam("uid", 0);
            return Backend.ok(questionPage(call, askedBy(seeuid, viewer == seeuid), viewer));
        });
        Backend.route("/user/v3/answer", call ->
                Backend.ok(questionPage(call, answeredBy(call.longParam("seeuid", 0)), call.longParam("uid", 0))));
        // the older lists (uid 0: the logged-in user), their paging flags outside data
        Backend.route("/user/v1/question", call -> {
            long uid = historyUser(call);
            return historyPage(call, askedBy(uid, uid == viewerId(call)));
        });
        Backend.route("/user/v2/question", call -> historyPage(call, askedBy(call.longParam("uid", 0), false)));
        Backend.route("/user/v1/answer", call -> historyPage(call, answeredBy(historyUser(call))));
        Backend.route("/user/v2/answer", call -> historyPage(call, answeredBy(call.longParam("uid", 0))));
        // the older question page: the dog's side of the question and one entry per answerer
        Backend.route("/question/v2/info", call -> {
            JSONObject question = requireQuestion(call);
            long viewer = viewerId(call);
            JSONArray answers = new JSONArray();
            for (long auid : answerers(question)) {
                JSONObject first = conversation(question, auid).get(0);
                JSONObject answerer = answererView(auid);
                answers.put(replyView(first).put("name", answerer.optString("rname"))
                        .put("avatar", answerer.optString("ravatar")).put("title", answerer.optString("position"))
                        .put("status", question.optInt("status")));
            }
            return Backend.ok(new JSONObject().put("question", dogSideView(question)).put("replys", answers)
                    .put("is_answered", answerers(question).contains(viewer)));
        });
        Backend.route("/question/v1/detail", call -> {
            JSONObject question = requireQuestion(call);
            JSONArray replies = new JSONArray();
            for (JSONObject reply : conversation(question, call.longParam("auid", 0))) {
                replies.put(replyView(reply));
            }
            return Backend.ok(new JSONObject().put("question", dogSideView(question)).put("replys", replies));
        });
        // the week's hot list: verified doctors by the questions they answered in the last 7 days
        Backend.route("/expert/v1/list", call -> {
            List<JSONObject> experts = new ArrayList<>();
            for (JSONObject expert : Store.all("expert")) {
                if (expert.optInt("status") == 1) {
                    experts.add(expertView(expert));
                }
            }
            experts.sort((a, b) -> b.optInt("week_r_num") - a.optInt("week_r_num"));
            return Backend.ok(new JSONObject().put("expertlist", new JSONArray(call.page(experts, 10)))
                    .put("hasMore", call.hasMore(experts, 10)));
        });
    }

    /** The questions whose text holds the words, newest first, as the search screen lists them. */
    static JSONArray search(String words, JSONObject viewer) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject question : newestFirst(Store.all("question"))) {
            if (!words.isEmpty() && question.optString("content").contains(words)) {
                found.put(questionView(question, viewer == null ? 0 : viewer.optLong("uid")));
            }
        }
        return found;
    }

    // ---------- records ----------

    private static JSONObject requireQuestion(Call call) throws Backend.Refusal {
        JSONObject question = Store.find("question", "qid", call.param("qid").trim());
        if (question == null) {
            throw new Backend.Refusal(300002, "问题不存在");
        }
        return question;
    }

    private static long viewerId(Call call) {
        JSONObject viewer = Backend.viewer(call);
        return viewer == null ? 0 : viewer.optLong("uid");
    }

    // uid 0 stands for the logged-in user
    private static long historyUser(Call call) throws Backend.Refusal {
        long uid = call.longParam("uid", 0);
        return uid != 0 ? uid : Backend.requireUser(call).optLong("uid");
    }

    private static void addReply(JSONObject question, long auid, long uid, int type, String content, JSONObject ext)
            throws Exception {
        JSONObject reply = new JSONObject().put("qid", question.optLong("qid")).put("auid", auid).put("uid", uid)
                .put("type", type).put("content", content);
        if (ext != null) {
            reply.put("ext", ext);
        }
        Store.insert("qreply", "rid", reply);
        question.put("update_time", Store.now());
    }

    // the messages between the asker and one answerer, oldest first
    private static List<JSONObject> conversation(JSONObject question, long auid) {
        List<JSONObject> replies = new ArrayList<>();
        for (JSONObject reply : Store.all("qreply")) {
            if (reply.optLong("qid") == question.optLong("qid") && reply.optLong("auid") == auid) {
                replies.add(reply);
            }
        }
        return replies;
    }

    // those who answered the question, in the order of their first answer
    private static List<Long> answerers(JSONObject question) {
        Set<Long> answerers = new LinkedHashSet<>();
        for (JSONObject reply : Store.all("qreply")) {
            if (reply.optLong("qid") == question.optLong("qid") && reply.optLong("uid") == reply.optLong("auid")) {
                answerers.add(reply.optLong("auid"));
            }
        }
        return new ArrayList<>(answerers);
    }

    private static List<JSONObject> askedBy(long uid, boolean withAnonymous) {
        List<JSONObject> questions = new ArrayList<>();
        for (JSONObject question : newestFirst(Store.all("question"))) {
            if (question.optLong("uid") == uid && (withAnonymous || question.optInt("anonymity") != 1)) {
                questions.add(question);
            }
        }
        return questions;
    }

    private static List<JSONObject> answeredBy(long uid) {
        List<JSONObject> questions = new ArrayList<>();
        for (JSONObject question : newestFirst(Store.all("question"))) {
            if (answerers(question).contains(uid)) {
                questions.add(question);
            }
        }
        return questions;
    }

    private static JSONObject collection(long uid, long qid) {
        for (JSONObject collection : Store.all("question_collection")) {
            if (collection.optLong("uid") == uid && collection.optLong("qid") == qid) {
                return collection;
            }
        }
        return null;
    }

    private static JSONObject vote(long uid, long qid, long auid) {
        for (JSONObject vote : Store.all("question_vote")) {
            if (vote.optLong("uid") == uid && vote.optLong("qid") == qid && vote.optLong("auid") == auid) {
                return vote;
            }
        }
        return null;
    }

    private static int votes(long qid, long auid, int type) {
        int count = 0;
        for (JSONObject vote : Store.all("question_vote")) {
            if (vote.optLong("qid") == qid && vote.optLong("auid") == auid && vote.optInt("type") == type) {
                count++;
            }
        }
        return count;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> records) {
        List<JSONObject> reversed = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            reversed.add(records.get(i));
        }
        return reversed;
    }

    // ---------- views ----------

    private static JSONObject questionPage(Call call, List<JSONObject> questions, long viewer) throws Exception {
        JSONArray views = new JSONArray();
        for (JSONObject question : call.page(questions, 10)) {
            views.put(questionView(question, viewer));
        }
        return new JSONObject().put("questions", views).put("offset", call.longParam("offset", 0))
                .put("limit", call.longParam("limit", 10)).put("hasMore", call.hasMore(questions, 10));
    }

    private static JSONObject historyPage(Call call, List<JSONObject> questions) throws Exception {
        JSONArray views = new JSONArray();
        for (JSONObject question : call.page(questions, 20)) {
            views.put(dogSideView(question));
        }
        return Backend.ok(new JSONObject().put("questions", views)).put("offset", call.longParam("offset", 0))
                .put("limit", call.longParam("limit", 20)).put("hasMore", call.hasMore(questions, 20));
    }

    /** A question as the lists and pages show it: the asker (hidden when anonymous), the dog and the counts. */
    private static JSONObject questionView(JSONObject question, long viewer) throws Exception {
        JSONObject user = Store.find("user", "uid", question.optLong("uid"));
        boolean anonymous = question.optInt("anonymity") == 1;
        JSONObject view = new JSONObject(question.toString())
                .put("name", anonymous ? "匿名用户" : user.optString("name"))
                .put("avatar", anonymous ? "" : user.optString("avatar")).put("role", user.optInt("role"))
                .put("reply_num", answerers(question).size())
                .put("is_answered", answerers(question).contains(viewer));
        JSONObject dog = Store.find("dog", "did", question.optLong("did"));
        if (dog != null) {
            view.put("dog_name", dog.optString("name")).put("dog_avatar", dog.optString("avatar"));
        }
        return view;
    }

    // the older screens show the dog's name and picture where there is a dog, else the asker's
    private static JSONObject dogSideView(JSONObject question) throws Exception {
        JSONObject view = questionView(question, 0);
        if (view.has("dog_name")) {
            view.put("name", view.optString("dog_name")).put("avatar", view.optString("dog_avatar"));
        }
        return view;
    }

    // one answerer's entry on the question page: the first answer, who gave it, the votes and the chat's length
    private static JSONObject answerView(JSONObject question, long auid, long viewer) throws Exception {
        List<JSONObject> conversation = conversation(question, auid);
        JSONObject answerer = answererView(auid);
        JSONObject user = Store.find("user", "uid", auid);
        long qid = question.optLong("qid");
        return replyView(conversation.get(0)).put("name", answerer.optString("rname"))
                .put("avatar", answerer.optString("ravatar")).put("title", answerer.optString("position"))
                .put("position", answerer.optString("location")).put("role", user.optInt("role"))
                .put("rate", Math.round(answerer.optDouble("rate")))
                .put("agree", votes(qid, auid, 0)).put("disagree", votes(qid, auid, 1))
                .put("hasagree", vote(viewer, qid, auid) != null ? 1 : 0)
                .put("replycount", conversation.size() - 1);
    }

    private static JSONObject replyView(JSONObject reply) throws Exception {
        JSONObject user = Store.find("user", "uid", reply.optLong("uid"));
        JSONObject content = new JSONObject().put("type", reply.optInt("type")).put("content", reply.optString("content"));
        if (reply.has("ext")) {
            content.put("ext", reply.optJSONObject("ext"));
        }
        return new JSONObject().put("rid", reply.optLong("rid")).put("qid", reply.optLong("qid"))
                .put("uid", reply.optLong("uid")).put("auid", reply.optLong("auid")).put("content", content)
                .put("name", user.optString("name")).put("avatar", user.optString("avatar"))
                .put("role", user.optInt("role")).put("create_time", reply.optLong("create_time"));
    }

    // the answerer as a doctor: the verified expert profile, else the user's own name, picture and place
    private static JSONObject answererView(long uid) throws Exception {
        JSONObject expert = Store.find("expert", "uid", uid);
        if (expert != null && expert.optInt("status") == 1) {
            JSONObject view = expertView(expert);
            if (view.optString("ravatar").isEmpty()) {
                view.put("ravatar", Store.find("user", "uid", uid).optString("avatar"));
            }
            return view;
        }
        JSONObject user = Store.find("user", "uid", uid);
        return new JSONObject().put("uid", uid).put("rname", user.optString("name"))
                .put("ravatar", user.optString("avatar")).put("location", user.optString("position"))
                .put("position", "").put("rate", 0).put("status", -1);
    }

    // a doctor's profile with the counts of the questions answered (all, this week) and of the evaluations
    private static JSONObject expertView(JSONObject expert) throws Exception {
        long uid = expert.optLong("uid");
        int answered = 0;
        int thisWeek = 0;
        for (JSONObject question : Store.all("question")) {
            List<JSONObject> conversation = conversation(question, uid);
            if (!conversation.isEmpty() && answerers(question).contains(uid)) {
                answered++;
                thisWeek += conversation.get(0).optLong("create_time") > Store.now() - WEEK ? 1 : 0;
            }
        }
        int evaluations = 0;
        int good = 0;
        int fiveStars = 0;
        for (JSONObject reply : Store.all("qreply")) {
            if (reply.optLong("auid") == uid && reply.optInt("type") == TYPE_EVALUATE) {
                int rate = reply.optJSONObject("ext").optInt("rate");
                evaluations++;
                good += rate >= 4 ? 1 : 0;
                fiveStars += rate == 5 ? 1 : 0;
            }
        }
        JSONObject view = new JSONObject(expert.toString());
        for (String field : new String[]{"rname", "ravatar", "location", "position", "tags"}) {
            view.put(field, expert.optString(field));
        }
        return view.put("rate", expert.optDouble("rate", 0)).put("r_num", answered).put("week_r_num", thisWeek)
                .put("rate5", String.valueOf(fiveStars))
                .put("goodpercet", evaluations == 0 ? "0" : String.valueOf(good * 100 / evaluations));
    }
}
