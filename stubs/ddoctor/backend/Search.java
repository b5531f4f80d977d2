// Part of the backend stand-in (see Backend): search. The words searched on the home search screen, counted
// (the most searched are its hot tags); the health wiki, whose entries (sicknesses tagged with the body parts
// they touch, operations, behaviour and care pages) the operators publish (publishWiki: the stand-in's own API
// for a run), listed by kind, by tag and by a word in their titles, each one's page as JSON for the app's
// lists and as HTML for its web view; the hospitals (the find area's) and the dog friends near a position.
// A logged-in user is near where their last nearby search was made from.
package ddoctor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Search {
    // WikiType of the app: the kinds of wiki entries (HOSPITAL marks a hospital among word search results)
    public static final int HOSPITAL = 1;
    public static final int DISEASE = 2;
    public static final int OPERATION = 3;
    public static final int PHY = 4;
    public static final int MAINTAIN = 5;

    private static final int HOT_TAGS = 10;
    private static final int HOT_MARKED = 3;

    private Search() {
    }

    // ---------- the operators' side ----------

    /**
     * A wiki entry of a kind (DISEASE, OPERATION, PHY, MAINTAIN), its sub type (operations: 1 needs a vet),
     * the tags it is found by (a sickness's body parts) and its sections as title, text, title, text...
     * Returns its wid.
     */
    public static long publishWiki(int type, int subType, String title, String[] tags, String... sections)
            throws Exception {
        JSONArray content = new JSONArray();
        for (int i = 0; i + 1 < sections.length; i += 2) {
            content.put(new JSONObject().put("title", sections[i]).put("content", sections[i + 1]));
        }
        JSONObject wiki = Store.insert("wiki", "wid", new JSONObject().put("type", type).put("sub_type", subType)
                .put("hid", 0).put("title", title).put("tags", new JSONArray(tags)).put("content", content));
        return wiki.getLong("wid");
    }

    // ---------- the app's side ----------

    static void register() {
        // the most searched words, most first; the first ones marked hot (tag_type 1)
        Backend.route("/post/v1/searchtags", call -> {
            List<JSONObject> words = Store.all("search_word");
            words.sort(Comparator.comparingInt((JSONObject word) -> -word.optInt("count"))
                    .thenComparingLong(word -> -word.optLong("update_time")));
            JSONArray tags = new JSONArray();
            for (int i = 0; i < Math.min(HOT_TAGS, words.size()); i++) {
                JSONObject word = words.get(i);
                tags.put(new JSONObject().put("tid", word.getLong("tid")).put("tag_name", word.getString("tag_name"))
                        .put("tag_type", i < HOT_MARKED ? 1 : 0).put("t_order", i)
                        .put("create_time", word.getLong("create_time")).put("update_time", word.getLong("update_time")));
            }
            return Backend.ok(new JSONObject().put("tags", tags));
        });
        // the entries of a kind (type)
        Backend.route("/wiki/v1/list", call -> {
            int type = (int) call.longParam("type", -1);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject wiki : Store.all("wiki")) {
                if (wiki.getInt("type") == type) {
                    found.add(wiki);
                }
            }
            return Backend.ok(wikiList(found));
        });
        // the entries tagged with tag (a sickness's body part)
        Backend.route("/wiki/v2/searchtag", call -> {
            String tag = call.param("tag").trim();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject wiki : Store.all("wiki")) {
                JSONArray tags = wiki.getJSONArray("tags");
                for (int i = 0; i < tags.length(); i++) {
                    if (tags.getString(i).equals(tag)) {
                        found.add(wiki);
                        break;
                    }
                }
            }
            return Backend.ok(wikiList(found));
        });
        // entries whose title holds the word, then hospitals whose name holds it ("[_]1" is the app's escaped "_")
        Backend.route("/wiki/v1/search", call -> {
            String word = call.param("tag").replace("[_]1", "_").trim();
            List<JSONObject> found = new ArrayList<>();
            if (!word.isEmpty()) {
                for (JSONObject wiki : Store.all("wiki")) {
                    if (wiki.getString("title").contains(word)) {
                        found.add(wiki);
                    }
                }
                for (JSONObject hospital : Store.all("hospital")) {
                    if (hospital.optString("name").contains(word)) {
                        found.add(new JSONObject().put("wid", 0).put("type", HOSPITAL).put("sub_type", 0)
                                .put("hid", hospital.getLong("hid")).put("title", hospital.getString("name")));
                    }
                }
            }
            return Backend.ok(wikiList(found));
        });
        // an entry's page: its sections (the app's lists post for it), or the page as HTML (its web view gets it)
        Backend.route("/wiki/v1/page", call -> {
            JSONObject wiki = Store.find("wiki", "wid", call.param("wid").trim());
            if (wiki == null) {
                throw new Backend.Refusal(500001, "词条不存在");
            }
            return "GET".equals(call.method) ? html(wiki) : Backend.ok(wiki);
        });
        Backend.route("/hospital/v1/nearby", call -> {
            double[] box = near(call);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject hospital : Store.all("hospital")) {
                if (inBox(box, hospital.optDouble("latitude"), hospital.optDouble("longitude"))) {
                    // the app reads the rating as a whole number of stars
                    found.add(new JSONObject(hospital.toString()).put("rate", (int) Math.round(hospital.optDouble("rate"))));
                }
            }
            found.sort(byDistance(box, "latitude", "longitude"));
            return Backend.ok(new JSONObject().put("hospitals", new JSONArray(call.page(found, found.size())))
                    .put("hasMore", call.hasMore(found, found.size())));
        });
        // the users last seen near the position, with their dogs
        Backend.route("/user/v1/nearby", call -> {
            double[] box = near(call);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject user : Store.all("user")) {
                if (user.has("x") && inBox(box, user.getDouble("x"), user.getDouble("y"))) {
                    found.add(Accounts.publicView(user).put("dogs", Users.dogsOf(user.getLong("uid"))));
                }
            }
            found.sort(byDistance(box, "x", "y"));
            return Backend.ok(new JSONObject().put("users", new JSONArray(found)));
        });
    }

    /** Counts a word searched on the home search screen (its hot tags are the most searched words). */
    static void countWords(String words) throws Exception {
        if (words.isEmpty()) {
            return;
        }
        JSONObject word = Store.find("search_word", "tag_name", words);
        if (word == null) {
            word = Store.insert("search_word", "tid", new JSONObject().put("tag_name", words).put("count", 0));
        }
        word.put("count", word.getInt("count") + 1).put("update_time", Store.now());
    }

    private static JSONObject wikiList(List<JSONObject> entries) throws Exception {
        JSONArray wiki = new JSONArray();
        for (JSONObject entry : entries) {
            wiki.put(new JSONObject().put("wid", entry.getLong("wid")).put("type", entry.getInt("type"))
                    .put("sub_type", entry.getInt("sub_type")).put("hid", entry.getLong("hid"))
                    .put("title", entry.getString("title")));
        }
        return new JSONObject().put("wiki", wiki);
    }

    // the page the app's web view shows: the sections with anchors; getCatalog reports their titles through
    // alert() (the app fills its catalog menu from it), goCatalog(i) scrolls to section i
    private static String html(JSONObject wiki) throws Exception {
        JSONArray content = wiki.getJSONArray("content");
        JSONArray catalog = new JSONArray();
        StringBuilder body = new StringBuilder("<h1>").append(escape(wiki.getString("title"))).append("</h1>");
        for (int i = 0; i < content.length(); i++) {
            JSONObject section = content.getJSONObject(i);
            catalog.put(section.getString("title"));
            body.append("<h2 id=\"c").append(i).append("\">").append(escape(section.getString("title")))
                    .append("</h2><p>").append(escape(section.getString("content"))).append("</p>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(wiki.getString("title"))
                + "</title><script>function getCatalog(){alert(" + JSONObject.quote(catalog.toString()) + ");}"
                + "function goCatalog(i){document.getElementById('c'+i).scrollIntoView();}</script></head><body>"
                + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // the box around the asked position (x latitude, y longitude, detla its half size in degrees); the asking
    // user is recorded there
    private static double[] near(Call call) throws Exception {
        double x;
        double y;
        try {
            x = Double.parseDouble(call.param("x"));
            y = Double.parseDouble(call.param("y"));
        } catch (NumberFormatException e) {
            throw new Backend.Refusal(500002, "位置不对");
        }
        double delta = call.param("detla").isEmpty() ? 0.5 : Double.parseDouble(call.param("detla"));
        JSONObject user = Backend.viewer(call);
        if (user != null) {
            user.put("x", x).put("y", y).put("pos_time", Store.now());
        }
        return new double[]{x, y, delta};
    }

    private static boolean inBox(double[] box, double lat, double lng) {
        return Math.abs(lat - box[0]) <= box[2] && Math.abs(lng - box[1]) <= box[2];
    }

    private static Comparator<JSONObject> byDistance(double[] box, String latKey, String lngKey) {
        return Comparator.comparingDouble(record -> Math.hypot(record.optDouble(latKey) - box[0],
                record.optDouble(lngKey) - box[1]));
    }
}
