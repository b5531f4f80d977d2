/*
 * Receives the status code and body, or the error, of a NetworkRequest.postImage upload.
 */
package com.taltatia.ddoctor.utils;

/**
 * 文件上传结果回调，在主线程调用
 */
public interface FileUploadCallback {

    void onSuccess(int statusCode, String response);

    void onFailure(int statusCode, String response, Throwable e);
}
