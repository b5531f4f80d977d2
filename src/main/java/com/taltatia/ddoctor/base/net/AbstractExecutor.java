/*
 * Base for request executors, which register a callback under a request key in a shared map so
 * later results can be routed to it by that key. Registration is skipped when the handler is
 * already cancelled, so later lookups by that key find nothing. netHandler must not be null, since
 * isCancel is called on it.
 */
package com.taltatia.ddoctor.base.net;

import android.support.v4.util.ArrayMap;

import de.greenrobot.common.StringUtils;

abstract class AbstractExecutor {

    /**
     * 作为登记的键
     */
    protected String key;

    /**
     * 主线程handler
     */
    protected NetHandler netHandler;

    /**
     * 回调按key登记到这张表中
     */
    protected ArrayMap<String, AbstractCallBack> hashMap;

    public AbstractExecutor(String key, NetHandler netHandler,
                            ArrayMap<String, AbstractCallBack> hashMap, AbstractCallBack abstractCallBack) {
        this.key = key;
        this.netHandler = netHandler;
        this.hashMap = hashMap;

        if (!netHandler.isCancel())
            hashMap.put(key, abstractCallBack);
    }

    /**
     * Hashing the key, a URL plus its parameters, with MD5 gives a fixed-length string that is
     * suitable as a cache name.
     */
    protected final String getCacheKey() {
        return StringUtils.generateMD5String(key);
    }
}
