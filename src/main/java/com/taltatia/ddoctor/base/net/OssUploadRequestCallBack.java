/*
 * Callback for a file upload identified by an object key, with hooks that subclasses can override
 * for success, failure and progress. The package-private run methods wrap each hook in a Runnable
 * and pass it to runInMainThread with the given NetHandler, so the executor in this package can
 * fire them.
 */
package com.taltatia.ddoctor.base.net;

import com.taltatia.ddoctor.base.widget.BaseToast;

public class OssUploadRequestCallBack extends AbstractCallBack {

    // 需要刷新的操作或页面。
    public void onOssUploadFileSuccess(String objectKey) {

    }

    /**
     * The default failure handling only shows a short toast, so a subclass that overrides this
     * without calling super loses that message.
     */
    public void onOssUploadFileFailure(String objectKey) {
        BaseToast.makeToast().setToastShortDuration().setToastText("上传失败").showToast();
    }

    public void onOssUploadFileProgress(long pos, long max, String objectKey, int percent) {

    }

    void runOnOssUploadFileSuccess(final String objectKey, NetHandler netHandler) {
        runInMainThread(netHandler, new Runnable() {
            @Override
            public void run() {
                onOssUploadFileSuccess(objectKey);
            }
        });
    }

    void runOnOssUploadFileFailure(final String objectKey, NetHandler netHandler) {
        runInMainThread(netHandler, new Runnable() {
            @Override
            public void run() {
                onOssUploadFileFailure(objectKey);
            }
        });
    }

    void runOnOssUploadFileProgress(final long pos, final long max, final String objectKey, final int percent,
            NetHandler netHandler) {
        runInMainThread(netHandler, new Runnable() {
            @Override
            public void run() {
                onOssUploadFileProgress(pos, max, objectKey, percent);
            }
        });
    }
}
