/*
 * Routes download progress and failure to the callback registered under this executor's key. The
 * entry is removed once the download finishes or fails, so the map holds only downloads still in
 * progress.
 */
package com.taltatia.ddoctor.base.net;

import android.support.v4.util.ArrayMap;

class DownloadFileRequestExecutor extends AbstractExecutor {

    public DownloadFileRequestExecutor(String key, NetHandler netHandler,
                                       ArrayMap<String, AbstractCallBack> hashMap, AbstractCallBack abstractCallBack) {
        super(key, netHandler, hashMap, abstractCallBack);
    }

    /**
     * 下载异步进度回调
     */
    public void onProgress(long currentSize, long totalSize, boolean isFinished,
                           NetHandler handler) {
        try {
            // The lookup gives null if registration was skipped or the entry was already removed,
            // and a cast failure if another callback type is stored. The catch swallows either
            // one, so the event is silently dropped.
            DownloadFileRequestCallBack downloadFileRequestCallBack = ((DownloadFileRequestCallBack) hashMap
                    .get(key));
            downloadFileRequestCallBack.runOnDownloadFileProgress(currentSize, totalSize, isFinished, handler);

            // The entry is removed only on the final progress event, so earlier events keep it for
            // later updates.
            if (isFinished)
                hashMap.remove(key);
        } catch (Throwable e) {
        }
    }

    /**
     * 下载异步失败回调
     */
    public void onError(NetHandler handler) {
        try {
            DownloadFileRequestCallBack downloadFileRequestCallBack = ((DownloadFileRequestCallBack) hashMap
                    .get(key));
            downloadFileRequestCallBack.runOnDownloadFileError(handler);
            // The callback was already captured by the posted runnable, so removing the entry here
            // does not stop the error call.
            hashMap.remove(key);
        } catch (Throwable e) {
        }
    }
}
