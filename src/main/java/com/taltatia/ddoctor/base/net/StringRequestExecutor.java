/*
 * Connects a string request to the StringRequestCallBack stored under this executor's key. It
 * parses the response, writes network responses to a cache file named by getCacheKey, and forwards
 * success and errors to the callback. Each step catches Throwable, so a missing map entry or an
 * unparsable response ends that step without calling the callback.
 */
package com.taltatia.ddoctor.base.net;

import android.support.v4.util.ArrayMap;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.base.PathManager;

import de.greenrobot.common.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

class StringRequestExecutor extends AbstractExecutor {

    public StringRequestExecutor(String path, NetHandler netHandler,
            ArrayMap<String, AbstractCallBack> hashMap, AbstractCallBack abstractCallback) {
        super(path, netHandler, hashMap, abstractCallback);
    }

    public void onResponse(String response, boolean fromCache) {
        try {
            ((StringRequestCallBack)hashMap.get(key)).runOnSuccess(response, netHandler, fromCache);
            // A cached response keeps the map entry, so the same callback can still receive the
            // later network response. Only a network result or an error removes the entry.
            if (!fromCache) {
                hashMap.remove(key);
            }
        } catch (Throwable e) {
        }
    }

    public String readCache() {
        // Returns an empty string when the cache file cannot be read.
        String value = "";
        try {
            value = FileUtils.readUtf8(new File(PathManager.getCacheInnerDir() + File.separator + getCacheKey()));
        } catch (IOException e) {
        }
        return value;
    }

    public void parseJson(String response, boolean mIsCacheGet, boolean isCache) {
        try {
            JSONTokener tokener = new JSONTokener(response);
            // The cast throws when the top-level value is not an object, for example a JSON array,
            // which skips both parsing and caching.
            JSONObject jsonObject = (JSONObject)tokener.nextValue();
            ((StringRequestCallBack)hashMap.get(key)).parseCommonInfo(jsonObject);
            ((StringRequestCallBack)hashMap.get(key)).parseJson(jsonObject, isCache);

            // Only network responses are written, and only after both parse calls return, so a
            // response whose parsing throws is never cached.
            if (mIsCacheGet && !isCache) {
                FileUtils.writeUtf8(new File(PathManager.getCacheInnerDir() + File.separator + getCacheKey()), response);
            }

        } catch (Throwable e) {
        }
    }

    public void onErrorResponse(VolleyError error) {
        try {
            ((StringRequestCallBack)hashMap.get(key)).runOnError(error, netHandler);
            hashMap.remove(key);
        } catch (Throwable e) {
        }
    }

}
