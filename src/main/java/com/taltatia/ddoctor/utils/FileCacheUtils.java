/*
 * Saves and loads Java-serialized objects in files given by full path. Every write overwrites the
 * whole file. Reads never throw: a missing, unreadable or incompatible file yields null, or an
 * empty map for the list variant. Anything stored must be Serializable, and its class must still
 * match when it is read back.
 */
package com.taltatia.ddoctor.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 以对象序列化方式把 Map 缓存到文件
 */
public class FileCacheUtils {
    // 签到积分
    public static final String SIGN_IN_SCORE_MAP = "sign_in_score_map";
    // 常见手术列表
    public static final String NORMAL_OP_LIST_FILE = "normal_op_list";
    /**
     * The key of the list inside its map file; it has the same text as the file-name constant
     * above.
     */
    public static final String NORMAL_OP_LIST = "normal_op_list";
    // 常见疾病列表与详情
    public static final String NORMAL_SICK_LIST_FILE = "normal_sick_list";
    public static final String NORMAL_SICK_LIST = "normal_sick_list";
    public static final String NORMAL_SICK_INFO_MAP_FILE = "normal_sick_info_map";

    /**
     * 读出缓存的对象，读不出时为 null
     */
    public static Object getMapCacheFile(String fileName) {
        // Stays null if the file cannot be opened, so finally then has nothing to close.
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(fileName));
            // Any failure, such as a missing file, corrupt data or a changed class, is caught
            // below and returns null.
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    // An error while closing is ignored, so the value already read is still
                    // returned.
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static boolean writeObject(Object object, String fileName) {
        ObjectOutputStream out = null;
        try {
            // Overwrites any existing file; false means the object was not fully written.
            out = new ObjectOutputStream(new FileOutputStream(fileName));
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static boolean savaMapCacheFile(Map<String, String> map, String fileName) {
        return writeObject(map, fileName);
    }

    /**
     * 读出缓存的列表 Map（键对应一个列表），读不出时为空 Map
     */
    @SuppressWarnings("rawtypes")
    public static Map getMapForListCacheFile(String fileName) {
        Object object = getMapCacheFile(fileName);
        // A null or non-Map result becomes an empty HashMap, so callers can put into it without a
        // null check. Values are not checked to be lists.
        if (object instanceof Map) {
            return (Map) object;
        }
        return new HashMap<String, List<?>>();
    }

    public static boolean savaMapForListCacheFile(Map<String, ? extends List<?>> map, String fileName) {
        return writeObject(map, fileName);
    }
}
