/*
 * Sends the app's HTTP traffic. post and get use one Volley queue tied to the current DogDoctor
 * application. POST forms are first filled by commonParams, and responses become a UTF-8 string or
 * a Gson object of the requested class. getImageLoader shares that queue and keeps bitmaps in a
 * heap-sized LRU cache. postImage skips Volley: it writes a multipart body over HttpURLConnection
 * on one background thread and reports through FileUploadCallback on the main thread.
 */
package com.taltatia.ddoctor.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.DogDoctor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 基于 Volley 的网络请求：post/get 返回字符串或由 Gson 解析成的对象，图片加载，文件上传
 */
public class NetworkRequest {
    /**
     * 15,000 ms is the Volley timeout and both the connect and read timeouts of uploads.
     */
    private static final int TIMEOUT_MS = 15 * 1000;
    private static final String CHARSET = "UTF-8";

    private static RequestQueue sQueue;
    private static ImageLoader sImageLoader;
    private static final Gson sGson = new Gson();
    /**
     * A single worker thread, so uploads run one at a time in the order they were submitted.
     */
    private static final ExecutorService sUploadExecutor = Executors.newSingleThreadExecutor();

    /**
     * The application instance the current queue was built with; getQueue compares it by identity.
     */
    private static DogDoctor sQueueOwner;

    // 队列与图片加载器属于当前的 Application
    private static synchronized RequestQueue getQueue() {
        // A different DogDoctor instance makes the queue stale. It is stopped and replaced, and
        // the image loader is dropped so getImageLoader rebuilds it on the new queue.
        if (sQueue == null || sQueueOwner != DogDoctor.getInstance()) {
            if (sQueue != null) {
                sQueue.stop();
            }
            sQueueOwner = DogDoctor.getInstance();
            sQueue = Volley.newRequestQueue(sQueueOwner, new HurlStack());
            sImageLoader = null;
        }
        return sQueue;
    }

    /**
     * 公共参数：没有带 DUID 时补上当前用户的 token；没有值的参数以空串发送
     */
    private static Map<String, String> commonParams(Map<String, String> params) {
        // Copies into a new map so the caller's map stays unchanged. Null values become an empty
        // string, so every value can be encoded and written.
        Map<String, String> result = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                result.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        // A DUID supplied by the caller is kept even when empty: a DUID passed as null is sent as
        // an empty string and not replaced by the token.
        if (!result.containsKey("DUID")) {
            result.put("DUID", Config.getUserToken(DogDoctor.getInstance()));
        }
        return result;
    }

    private static String decode(NetworkResponse response) throws IOException {
        // Always decodes as UTF-8, whatever charset the response headers name.
        return new String(response.data, CHARSET);
    }

    private static void enqueue(Request<?> request) {
        // A 15 s timeout with zero retries and backoff multiplier 1, so a timed-out request fails
        // once instead of being sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1.0f));
        // Responses are never stored in Volley's disk cache.
        request.setShouldCache(false);
        getQueue().add(request);
    }

    public static void post(String url, Map<String, String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        enqueue(new StringBodyRequest(Request.Method.POST, url, commonParams(params), listener, errorListener));
    }

    public static <T> void post(String url, Map<String, String> params, Class<T> clazz,
                                Response.Listener<T> listener, Response.ErrorListener errorListener) {
        enqueue(new GsonRequest<T>(Request.Method.POST, url, commonParams(params), clazz, listener, errorListener));
    }

    public static <T> void get(String url, Class<T> clazz,
                               Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // GET passes no params, so neither commonParams nor the DUID applies to it.
        enqueue(new GsonRequest<T>(Request.Method.GET, url, null, clazz, listener, errorListener));
    }

    public static synchronized ImageLoader getImageLoader() {
        // getQueue is called first because it may reset sImageLoader to null when the application
        // instance changed.
        RequestQueue queue = getQueue();
        if (sImageLoader == null) {
            // The cache budget is in bytes: one eighth of the heap limit, e.g. 16 MB when
            // maxMemory is 128 MB.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Weighs each bitmap by its pixel bytes, so the limit above counts bytes, not
                    // entries.
                    return value.getRowBytes() * value.getHeight();
                }
            };
            sImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return sImageLoader;
    }

    /**
     * 以 multipart/form-data 上传文件，fileKey 为文件的表单字段名，结果在主线程回调
     */
    public static void postImage(final String url, final File file, final String fileKey,
                                 final Map<String, String> params, final FileUploadCallback callback) {
        // Bound to the main looper, so the result runnable below always runs on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        sUploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stay 0 and null when the connection fails before a response code is read. The
                // callback then gets onFailure with status 0, a null body and the exception.
                int status = 0;
                String body = null;
                Throwable error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Time-based boundary text. The same string separates every part and, with two
                    // trailing hyphens, closes the body.
                    String boundary = "----DDoctor" + System.currentTimeMillis();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    // Each form field is its own part. commonParams guarantees non-null values, so
                    // getBytes never sees null.
                    for (Map.Entry<String, String> entry : commonParams(params).entrySet()) {
                        out.write(("--" + boundary + "\r\n").getBytes(CHARSET));
                        out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n")
                                .getBytes(CHARSET));
                        out.write(entry.getValue().getBytes(CHARSET));
                        out.write("\r\n".getBytes(CHARSET));
                    }
                    // The file part comes last, named fileKey and carrying the file's own name.
                    out.write(("--" + boundary + "\r\n").getBytes(CHARSET));
                    out.write(("Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""
                            + file.getName() + "\"\r\n").getBytes(CHARSET));
                    out.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(CHARSET));
                    // The input is closed in finally even if copying fails partway.
                    InputStream in = new FileInputStream(file);
                    try {
                        Utils.copy(in, out);
                    } finally {
                        in.close();
                    }
                    // The closing delimiter, the boundary followed by two hyphens, ends the
                    // multipart body.
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes(CHARSET));
                    out.flush();
                    // The body is fully written and closed before the response code is requested.
                    out.close();

                    status = connection.getResponseCode();
                    // For codes of 400 and above the error stream is read, so the server's error
                    // body still reaches onFailure. Either stream may be null, which leaves body
                    // null.
                    InputStream responseStream = status >= 400 ? connection.getErrorStream()
                            : connection.getInputStream();
                    if (responseStream != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        Utils.copy(responseStream, bytes);
                        responseStream.close();
                        body = new String(bytes.toByteArray(), CHARSET);
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    error = e;
                }

                // Final copies so the main-thread runnable can capture them.
                final int finalStatus = status;
                final String finalBody = body;
                final Throwable finalError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed; the upload still runs and its result is
                        // dropped.
                        if (callback == null) {
                            return;
                        }
                        // Success needs no exception and a 2xx code. For example, a 302 or 500
                        // goes to onFailure together with the body read above.
                        if (finalError == null && finalStatus >= 200 && finalStatus < 300) {
                            callback.onSuccess(finalStatus, finalBody);
                        } else {
                            callback.onFailure(finalStatus, finalBody, finalError);
                        }
                    }
                });
            }
        });
    }

    /**
     * 返回 UTF-8 字符串的请求
     */
    private static class StringBodyRequest extends Request<String> {
        private final Map<String, String> mParams;
        private final Response.Listener<String> mListener;

        StringBodyRequest(int method, String url, Map<String, String> params,
                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mParams = params;
            mListener = listener;
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley encodes these as the form body of the request.
            return mParams;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                return Response.success(decode(response), HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException e) {
                // A decoding failure reaches the error listener as a ParseError instead of
                // throwing.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }

    /**
     * 返回整段 JSON 由 Gson 解析成 clazz 对象的请求
     */
    private static class GsonRequest<T> extends Request<T> {
        private final Map<String, String> mParams;
        private final Class<T> mClazz;
        private final Response.Listener<T> mListener;

        GsonRequest(int method, String url, Map<String, String> params, Class<T> clazz,
                    Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mParams = params;
            mClazz = clazz;
            mListener = listener;
        }

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                String json = decode(response);
                // An empty body is reported as an error rather than delivered as a null object
                // from Gson.
                if (TextUtils.isEmpty(json)) {
                    return Response.error(new ParseError(response));
                }
                // Any Gson exception, such as malformed JSON or a type mismatch, is caught below
                // and becomes a ParseError.
                return Response.success(sGson.fromJson(json, mClazz),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // Volley delivers on the main thread; a null listener simply ignores the parsed
            // object.
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }
}
