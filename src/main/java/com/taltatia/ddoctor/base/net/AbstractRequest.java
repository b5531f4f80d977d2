/*
 * Describes a network request: a fixed URL, the POST method, post parameters and header
 * parameters. getKey joins the URL with the current post parameters, encoded as a query string, so
 * requests with the same URL and parameters share one key. GetRequestParams builds that string by
 * URL-encoding each value as UTF-8.
 */
package com.taltatia.ddoctor.base.net;

import android.text.TextUtils;

import com.android.volley.Request;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.DogDoctor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AbstractRequest {

    private final Map<String, String> postParams = new HashMap<String, String>();
    private final Map<String, String> headerParams = new HashMap<String, String>();
    private final String mUrl;

    public AbstractRequest(String url) {
        mUrl = url;
    }

    public int getMethod() {
        return Request.Method.POST;
    }

    /**
     * 请求的url
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * 添加请求参数
     */
    public void addPostParam(String key, String value) {
        // Empty keys and null values are dropped, but empty-string values are kept. A repeated key
        // replaces the earlier value.
        if (!TextUtils.isEmpty(key) && value != null) {
            postParams.put(key, value);
        }
    }

    /**
     * 获取post通用参数
     *
     * @return post 参数
     */
    public Map<String, String> getCommonPostParams() {
        // 设置 DUID 用户ID
        postParams.put("DUID", Config.getUserToken(DogDoctor.getInstance()));
        // Each call overwrites DUID with the current user token and returns the live map, so any
        // change a caller makes to it also changes this request.
        return postParams;
    }

    /**
     * 获取唯一key，同个请求，多处地方可以共享数据
     */
    public String getKey() {
        // The key includes DUID only after getCommonPostParams has run, and pair order follows
        // HashMap iteration. For example, URL "/list" with {page: "2"} gives "/list?page=2".
        return mUrl + new GetRequestParams(postParams).buildParams();
    }

    /**
     * 获取请求的header参数
     */
    public Map<String, String> getCommonHeaderParams() {
        return headerParams;
    }

    /**
     * 应用于序列化get请求参数
     */
    public static class GetRequestParams {

        private Map<String, String> params;

        public GetRequestParams() {
            params = new HashMap<String, String>();
        }

        public GetRequestParams(Map<String, String> params) {
            // The given map is wrapped, not copied, so add() writes into the caller's map.
            this.params = params;
        }

        private GetRequestParams put(String key, Object value) {
            if (!TextUtils.isEmpty(key) && value != null)
                params.put(key, value.toString());
            return this;
        }

        public GetRequestParams add(String key, Object value) {
            return put(key, value);
        }

        /**
         * 是否需要起始的?
         */
        public String buildParams(boolean needStart) {
            // The index counter keeps the first pair free of a leading "&". For example, {a: "1",
            // b: "x y"} gives "?a=1&b=x+y", since URLEncoder encodes a space as "+". The order of
            // the pairs depends on the HashMap.
            int index = 0;
            final String START = "?";
            final String SP = "=";
            final String AND = "&";
            StringBuilder params = new StringBuilder();
            if (needStart)
                params.append(START);
            Iterator<String> keys = this.params.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = null;
                try {
                    value = URLEncoder.encode(this.params.get(key), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 is reported as unsupported, the raw value is used unencoded.
                    value = this.params.get(key);
                }

                if (index++ == 0)
                    params.append(key).append(SP).append(value);
                else
                    params.append(AND).append(key).append(SP).append(value);
            }

            return params.toString();
        }

        public String buildParams() {
            return buildParams(true);
        }

    }

}
