/*
 * Takes the connection HurlStack builds for a URL and turns on redirect following for it before
 * Volley uses it.
 */
package com.taltatia.ddoctor.base.net;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley 的数据交互引擎，连接经由 URL.openConnection 打开；NetUtil 下载文件时也用它建立连接
 */
public class OkHttpStack extends HurlStack {

    @Override
    public HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        // Set on this connection, so it holds even if the global default has been changed.
        connection.setInstanceFollowRedirects(true);
        return connection;
    }
}
