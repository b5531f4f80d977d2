/*
 * Callback for file downloads. Subclasses override onDownloadFileProgress and onDownloadFileError,
 * and the package-private run methods wrap those calls in runnables posted through a NetHandler.
 * Nothing is called when the handler is null or cancelled.
 */
package com.taltatia.ddoctor.base.net;

public class DownloadFileRequestCallBack extends AbstractCallBack {

    /**
     * 下载文件进度回调，在主线程运行
     */
    public void onDownloadFileProgress(long currentSize, long totalSize, boolean isFinished) {
    }

    /**
     * 下载远端服务器文件发生错误的回调
     */
    public void onDownloadFileError() {
    }

    /**
     * 在主线程下执行下载文件进度
     *
     * @param currentSize 当前下载的大小
     * @param totalSize   文件总大小
     * @param isFinished  是否完成
     */
    void runOnDownloadFileProgress(final long currentSize, final long totalSize, final boolean isFinished,
                                   NetHandler netHandler) {
        // The parameters are final so the anonymous runnable can capture them. It runs later on
        // the handler's looper thread, with the values as they were when it was posted.
        runInMainThread(netHandler, new Runnable() {

            @Override
            public void run() {
                onDownloadFileProgress(currentSize, totalSize, isFinished);
            }
        });
    }

    /**
     * 在主线程运行下载文件失败
     */
    void runOnDownloadFileError(NetHandler netHandler) {
        runInMainThread(netHandler, new Runnable() {

            @Override
            public void run() {
                onDownloadFileError();
            }
        });
    }

}
