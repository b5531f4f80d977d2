// Part of the backend stand-in (see Backend): its in-memory store, tables of JSON records built from what
// the app posted, with the ids and times the stand-in assigns.
package ddoctor.backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    private static final Map<String, List<JSONObject>> tables = new HashMap<>();
    private static final Map<String, Long> lastIds = new HashMap<>();

    private Store() {
    }

    /** Adds a record, giving it the table's next id under idKey and its create time (seconds). */
    public static synchronized JSONObject insert(String table, String idKey, JSONObject record) throws Exception {
        long id = lastIds.containsKey(table) ? lastIds.get(table) + 1 : 1;
        lastIds.put(table, id);
        record.put(idKey, id);
        record.put("create_time", now());
        records(table).add(record);
        return record;
    }

    /** The records of a table, oldest first (a copy). */
    public static synchronized List<JSONObject> all(String table) {
        return new ArrayList<>(records(table));
    }

    /** The first record whose key holds value (compared as text), or null; an empty value finds nothing. */
    public static synchronized JSONObject find(String table, String key, Object value) {
        String wanted = String.valueOf(value);
        if (wanted.isEmpty()) {
            return null;
        }
        for (JSONObject record : records(table)) {
            if (wanted.equals(record.optString(key, null))) {
                return record;
            }
        }
        return null;
    }

    /** Takes a record out of its table. */
    public static synchronized void remove(String table, JSONObject record) {
        records(table).remove(record);
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Empties every table (a new run). */
    public static synchronized void clear() {
        tables.clear();
        lastIds.clear();
    }

    private static List<JSONObject> records(String table) {
        List<JSONObject> records = tables.get(table);
        if (records == null) {
            records = new ArrayList<>();
            tables.put(table, records);
        }
        return records;
    }
}
