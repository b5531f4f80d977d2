/*
 * Runs network work for one owner: Volley string requests, plain HTTP file downloads opened
 * through the same OkHttpStack, and uploads to OSS. Each public entry point first checks
 * handler.isCancel(), then wraps the caller's callback in an executor that receives the
 * main-looper handler and the shared netWorkCallBackHashMap. Progress, results and errors are all
 * reported through that executor. stop() tears everything down: it cancels the handler, drops the
 * callback map, and cancels and stops the Volley queue. Nothing here restarts the queue, so stop()
 * is meant to be the last call.
 */
package com.taltatia.ddoctor.base.net;

import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.base.BaseTask;
import com.taltatia.ddoctor.base.widget.BaseToast;

import de.greenrobot.common.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 网络交互与文件下载处理类，子线程处理，主线程返回
 *
 */
public class NetUtil {
    public static final String TAG = "NetUtil";

    // 慢网络重试实现
    public static final int RETRY_DURATION = 15 * 1000;
    // 数据发送 交互引擎
    private OkHttpStack okHttpStack = new OkHttpStack();
    /**
     * The Volley queue is built on okHttpStack, the same stack DownloadFile uses to open its
     * HttpURLConnection, so both paths share its connection setup.
     */
    private RequestQueue queue = Volley.newRequestQueue(DogDoctor.instance(), okHttpStack);

    // 主线程handler
    private NetHandler handler = new NetHandler(Looper.getMainLooper());

    // 登记用户多个异步请求回调
    private ArrayMap<String, AbstractCallBack> netWorkCallBackHashMap = new ArrayMap<>();

    /**
     * Exposes the main-looper handler that every executor and BaseTask in this class is given, so
     * callers can post to the same cancellable handler.
     */
    public NetHandler getHandler() {
        return handler;
    }

    /**
     * 下载文件工具，运行主线程回调
     *
     * @param urlString                    下载文件链接
     * @param file                         保存的目标文件
     * @param downloadFileRequestCallBack  下载文件回调
     */
    public void DownloadFile(final String urlString, final File file,
                             final DownloadFileRequestCallBack downloadFileRequestCallBack) {

        // Once the handler reports it is cancelled, nothing is started and the callback is never
        // invoked.
        if (!handler.isCancel()) {

            // Appending the current time makes the key differ between calls for the same URL, so a
            // repeated download is not mistaken for an earlier one; two calls within the same
            // millisecond still get equal keys.
            String key = urlString + System.currentTimeMillis();
            final DownloadFileRequestExecutor downloadFileRequestExecutor = new DownloadFileRequestExecutor(
                    key, handler, netWorkCallBackHashMap, downloadFileRequestCallBack);

            // 多线程进行下载文件
            new BaseTask<Void>(handler) {

                @Override
                protected Void backgroundTask() {
                    // isError and isFinished decide, in the finally block, which final callback
                    // fires: onError, the completed onProgress, or none.
                    boolean isError = false;
                    long totalSize = 0;
                    boolean isFinished = false;
                    RandomAccessFile raf = null;
                    BufferedInputStream bis = null;
                    try {

                        // 发送网络请求
                        URL url = new URL(urlString);
                        HttpURLConnection httpURLConnection = okHttpStack.createConnection(url);

                        httpURLConnection.setAllowUserInteraction(true);

                        // 获取下载大小
                        totalSize = httpURLConnection.getContentLength();

                        // totalSize is -1 when the server sends no Content-Length, and the loop
                        // below then treats every chunk as finished.
                        byte[] buffer = new byte[1024];

                        // 获取远端服务器读取
                        bis = new BufferedInputStream(httpURLConnection.getInputStream());

                        // Mode rwd writes each chunk's content synchronously to the device;
                        // setLength(0) and seek(0) discard older contents, so a re-download
                        // overwrites the file rather than appending to it.
                        raf = new RandomAccessFile(file, "rwd");
                        raf.setLength(0);
                        raf.seek(0);

                        int len = 0;
                        long downLoadedSize = 0;
                        // 写入文件
                        while ((len = bis.read(buffer, 0, 1024)) != -1) {
                            raf.write(buffer, 0, len);
                            downLoadedSize = downLoadedSize + len;
                            // Example: with totalSize 2048 and two 1024-byte reads, the first pass
                            // leaves isFinished false and the second sets it true. With totalSize
                            // -1, every pass sets it true. If the stream ends before totalSize
                            // bytes arrive, it stays false.
                            if (downLoadedSize == totalSize || totalSize < 0)
                                isFinished = true;
                            else
                                isFinished = false;

                            // Progress is reported after every chunk with the done flag false; the
                            // done report comes only from finally.
                            downloadFileRequestExecutor.onProgress(downLoadedSize, totalSize, false, handler);
                        }

                    } catch (Exception e) {
                        // Any failure, from parsing the URL to writing the file, is recorded in
                        // isError, so finally reports onError instead of completion.
                        isError = true;
                        e.printStackTrace();
                    } finally {
                        // Both streams are closed before any final callback, so the file is
                        // complete on disk when the caller hears about it; a failed close also
                        // counts as an error, even if all bytes arrived.
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                isError = true;
                                e.printStackTrace();
                            }
                        }

                        if (raf != null) {
                            try {
                                raf.close();
                            } catch (IOException e) {
                                isError = true;
                                e.printStackTrace();
                            }
                        }

                        // onError takes precedence over completion; if neither flag is set, as
                        // with a zero-byte body or a stream cut short, no final callback is sent.
                        if (isError)
                            downloadFileRequestExecutor.onError(handler);
                        else if (isFinished) {
                            downloadFileRequestExecutor.onProgress(totalSize, totalSize, true, handler);
                        }
                    }

                    return null;
                }

            };

        }

    }

    public void DownloadFileFromOSS(String md5Key, File file,
                                    final DownloadFileRequestCallBack downloadFileRequestCallBack) {
    }

    /**
     * 上传文件到oss，文件名为文件md5值加原后缀
     */
    public void UploadFileToOSS(final File file, final OssUploadRequestCallBack ossUploadRequestCallBack) {

        if (!handler.isCancel()) {
            try {
                // 获取目标文件md5值
                String fileName = file.getName();
                // The suffix is taken from the last dot: photo.jpg gives .jpg, and the object name
                // becomes the file's MD5 plus .jpg, so identical bytes map to the same name. A
                // name without a dot makes substring(-1) throw, which lands in the catch below.
                String suffix = fileName.substring(fileName.lastIndexOf("."));
                final String finalMd5FileName = FileUtils.getMd5(file) + suffix;


                final PutObjectRequest put = new PutObjectRequest(OSSHelper.getBucket(), finalMd5FileName,
                        file.getAbsolutePath());

                // This executor is keyed by put.toString() rather than by the object name, and it
                // shares netWorkCallBackHashMap with the other request types.
                final OssUploadRequestExecutor ossUploadRequestExecutor = new OssUploadRequestExecutor(
                        put.toString(), handler, netWorkCallBackHashMap, ossUploadRequestCallBack
                );

                // Progress, success and failure all report finalMd5FileName, so the caller learns
                // the stored object name.
                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        ossUploadRequestExecutor.onProgress(finalMd5FileName, currentSize, totalSize);
                    }


                });

                // The put is handed to the OSS SDK asynchronously, and this method returns without
                // waiting for the upload to finish.
                OSSHelper.getOSSService().asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        ossUploadRequestExecutor.onSuccess(finalMd5FileName);
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        ossUploadRequestExecutor.onFailure(finalMd5FileName);

                    }
                });

            } catch (Exception ex) {
                // A failure before the upload starts, such as a missing suffix or an unreadable
                // file for the MD5, reports an empty name, requests a garbage collection and shows
                // a toast.
                ossUploadRequestCallBack.runOnOssUploadFileFailure("", handler);
                System.gc();
                BaseToast.makeToast()
                        .setToastText("读取上传文件失败").showToast();
            }
        }

    }


    /**
     * 异步获取JsonString，自定义实现get或者post方式
     */
    public void AsyncString(final AbstractRequest baseRequest,
                            final StringRequestCallBack stringRequestCallBack) {
        // This plain overload sends no retries, does not write to the cache and does not read the
        // cache first.
        AsyncString(baseRequest, stringRequestCallBack, false, false, false);
    }

    /**
     * 异步获取JsonString，自定义实现get或者post方式
     *
     * @param needRetry             失败时是否重试
     * @param useCache              是否将返回数据保存到缓存
     * @param readCache             是否先读取本地缓存数据再发送请求
     */
    public void AsyncString(final AbstractRequest baseRequest,
                            final StringRequestCallBack stringRequestCallBack, boolean needRetry,
                            boolean useCache, boolean readCache) {

        if (!handler.isCancel()) {
            // Requests are de-duplicated by baseRequest.getKey(): while the map holds this key, a
            // second call is ignored and runOnStarted is not called.
            final String key = baseRequest.getKey();
            // 同一网络请求只交给用户处理第一次
            if (!netWorkCallBackHashMap.containsKey(key)) {

                // runOnStarted fires before any cache or network work, so the caller sees the
                // start even when a cached response arrives first.
                stringRequestCallBack.runOnStarted(handler);

                final StringRequestExecutor stringRequestExecutor = new StringRequestExecutor(key,
                        handler, netWorkCallBackHashMap, stringRequestCallBack);

                if (!readCache)
                    sentStringRequest(baseRequest, stringRequestExecutor, needRetry, useCache);
                else {
                    // Cache-first path: backgroundTask reads and parses the cached text, then
                    // uiCallBack passes it to onResponse marked as cached, and only afterwards
                    // sends the network request, so a caller can receive two responses.
                    new BaseTask<String>(handler) {

                        @Override
                        protected String backgroundTask() {
                            String response = stringRequestExecutor.readCache();
                            // Empty or missing cache text is not parsed.
                            if (!TextUtils.isEmpty(response)) {
                                stringRequestExecutor.parseJson(response, false, true);
                            }
                            return response;
                        }

                        @Override
                        protected void uiCallBack(String result) {
                            super.uiCallBack(result);
                            // onResponse is called even when the cache was empty, and the network
                            // request follows regardless.
                            stringRequestExecutor.onResponse(result, true);

                            sentStringRequest(baseRequest, stringRequestExecutor, needRetry, useCache);
                        }

                    };
                }
            }
        }

    }

    /**
     * 中止网络请求与回调
     */
    public void stop() {
        handler.cancel();

        if (netWorkCallBackHashMap != null) {
            netWorkCallBackHashMap.clear();
            netWorkCallBackHashMap = null;
        }

        // A filter returning true for each request cancels everything queued or in flight, and
        // Volley delivers no listener for a cancelled request.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> arg0) {
                return true;
            }
        });
        queue.stop();

        // Removing all pending messages drops results already posted to the main thread but not
        // yet handled.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 发送请求，使用Volley异步发送数据交互
     */
    private void sentStringRequest(final AbstractRequest baseRequest,
                                   final StringRequestExecutor stringRequestExecutor,
                                   boolean needRetry, boolean useCache) {

        // 发送请求的post PostParams
        final Map<String, String> params = baseRequest.getCommonPostParams();
        // Both maps are read once, when the request is built, and getParams and getHeaders return
        // these same maps on every retry; Volley only writes getParams into the body for POST and
        // PUT.
        final Map<String, String> headerParams = baseRequest.getCommonHeaderParams();

        // The request gets a 15-second initial timeout and, when needRetry is set, 3 retries. With
        // a backoff multiplier of 1.0, Volley doubles the timeout on each retry: 15 s, 30 s, 60 s,
        // 120 s. Volley's own response cache is switched off, so caching is left to the executor's
        // useCache handling.
        StringRequest sr = new StringRequest(baseRequest.getMethod(),
                baseRequest.getUrl(), new Response.Listener<String>() {
            // 发送异步请求
            @Override
            public void onResponse(String response) {
                stringRequestExecutor.onResponse(response, false);
            }
        }, new Response.ErrorListener() {

            // 发送异步请求，失败
            @Override
            public void onErrorResponse(VolleyError error) {
                stringRequestExecutor.onErrorResponse(error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            /**
             * header尽量不用有中文，否则header会包含n多空格，消耗流量
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headerParams;
            }

            /**
             * 按utf-8解码响应数据
             */
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // parseNetworkResponse runs on Volley's network thread, so parseJson runs there,
                // before onResponse reaches the main thread. Anything thrown here, including from
                // parseJson, becomes a ParseError delivered to onErrorResponse.
                String parsed;
                try {
                    // The body is always decoded as UTF-8, whatever charset the response headers
                    // declare.
                    parsed = new String(response.data, "UTF-8");

                    if (response.headers.containsKey("X-NONGID")) {
                    }

                    // 解析获取到的Json数据
                    stringRequestExecutor.parseJson(parsed, useCache, false);

                    return Response.success(parsed,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Throwable e) {
                    return Response.error(new ParseError(e));
                }
            }

        };

        // 慢网络策略
        sr.setRetryPolicy(new DefaultRetryPolicy(RETRY_DURATION, needRetry ? 3 : 0, 1.0f));

        // 是否缓存
        sr.setShouldCache(false);

        // 将请求添加到处理队列..
        queue.add(sr);
    }

}
