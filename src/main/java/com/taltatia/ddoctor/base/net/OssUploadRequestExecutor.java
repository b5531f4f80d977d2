/*
 * Forwards upload events to the OssUploadRequestCallBack stored under this executor's key in the
 * shared map. The entry is removed once the upload succeeds or fails, and kept in place for
 * progress updates.
 */
package com.taltatia.ddoctor.base.net;

import android.support.v4.util.ArrayMap;

class OssUploadRequestExecutor extends AbstractExecutor {

    public OssUploadRequestExecutor(String path, NetHandler netHandler,
            ArrayMap<String, AbstractCallBack> hashMap, AbstractCallBack abstractCallback) {
        super(path, netHandler, hashMap, abstractCallback);
    }

    public void onSuccess(String objectKey) {
        try {
            ((OssUploadRequestCallBack)hashMap.get(key)).runOnOssUploadFileSuccess(objectKey, netHandler);
            hashMap.remove(key);
        } catch (Throwable e) {
        }
    }

    public void onProgress(String objectKey, long pos, long max) {
        // The percent is computed in float: pos 512 of max 2048 gives 25. A max of 0 makes the
        // division Infinity, or NaN when pos is also 0, which the int cast turns into
        // Integer.MAX_VALUE or 0.
        try {
            ((OssUploadRequestCallBack)hashMap.get(key)).runOnOssUploadFileProgress(pos, max, objectKey,
                    (int)((float)pos * 100 / max), netHandler);
        } catch (Throwable e) {
        }
    }

    public void onFailure(String objectKey) {
        try {
            ((OssUploadRequestCallBack)hashMap.get(key)).runOnOssUploadFileFailure(objectKey, netHandler);
            hashMap.remove(key);
        } catch (Throwable e) {
        }
    }
}
