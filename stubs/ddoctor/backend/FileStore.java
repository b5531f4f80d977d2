// The backend stand-in's file store: objects uploaded through the OSS stand-in, by bucket and key,
// which the backend stand-in serves back to image loaders (Pictures).
package ddoctor.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileStore {

    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> byKey = new ConcurrentHashMap<>();

    private FileStore() {
    }

    public static void put(String bucket, String key, byte[] data) {
        files.put(bucket + "/" + key, data);
        byKey.put(key, data);
    }

    /** The stored bytes, or null if nothing was stored under bucket and key. */
    public static byte[] get(String bucket, String key) {
        return files.get(bucket + "/" + key);
    }

    /** The bytes last stored under key in any bucket, or null. */
    static byte[] find(String key) {
        return byKey.get(key);
    }
}
