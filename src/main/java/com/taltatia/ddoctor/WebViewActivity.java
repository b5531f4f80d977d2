/*
 * Shows the web page given by the url extra in a WebView with JavaScript enabled, under the common
 * title bar titled by the title extra.
 */
package com.taltatia.ddoctor;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页：extras 的 "title" 为标题，"url" 为打开的地址（如体检项目的说明）
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        Bundle extras = getIntent().getExtras();
        // Missing extras, an empty title or an empty url leave the default title or a blank page.
        if (extras != null) {
            String title = extras.getString("title");
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
            String url = extras.getString("url");
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        }
    }
}
