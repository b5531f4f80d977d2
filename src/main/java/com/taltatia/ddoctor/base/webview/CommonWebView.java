/*
 * A WebView base class that wires a cookie-seeding view client, a JS-alert bridge chrome client, a
 * thin progress line and a download handler. Each anonymous client forwards its abstract hook
 * straight to the matching abstract method here, so subclasses implement everything in one place.
 * Construction order matters: init runs inside the constructor, and building the view client
 * immediately calls initCookie. A subclass's initCookie therefore runs before that subclass's own
 * fields are initialised.
 */
package com.taltatia.ddoctor.base.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.widget.LineProgressBar;

import java.util.HashMap;

public abstract class CommonWebView extends WebView {
    private LineProgressBar progressbar;
    private CommonWebViewClient mCommonInnerWebViewClient;
    private CommonWebChromeClient mCommonWebChromeClient;

    public CommonWebView(Context context, BaseActivity activity) {
        super(context, null, android.R.attr.webViewStyle);
        init(activity);
    }

    /**
     * Delegates to the chrome client's weak reference, so the result may be null once the activity
     * is gone.
     */
    public final BaseActivity getBaseActivity() {
        return mCommonWebChromeClient.getBaseActivity();
    }

    /**
     * Asks the subclass for cookies again and re-applies them; see
     * CommonWebViewClient.refreshCookie for when existing cookies are cleared.
     */
    public void refreshCookie(){
        mCommonInnerWebViewClient.refreshCookie();
    }

    private void init(BaseActivity activity) {

        /*
         * 设置webViewClient
         * */
        mCommonInnerWebViewClient = new CommonWebViewClient() {

            @Override
            protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
                return CommonWebView.this.onShouldOverrideUrlLoading(view, url);
            }

            protected void initCookie(HashMap<String, String> keyHashMap){
                CommonWebView.this.initCookie(keyHashMap);
            }

        };
        setWebViewClient(mCommonInnerWebViewClient);

        /*
         * 设置webChromeClient
         * */
        mCommonWebChromeClient = new CommonWebChromeClient(activity) {

            @Override
            protected String allowURIPre() {
                return CommonWebView.this.allowURIPre();
            }

            @Override
            protected boolean onJsAlert(HashMap<String, String[]> parameters, String function) {
                return CommonWebView.this.onJsAlert(parameters, function);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 hides the bar. Any lower value shows it again and sets the fill,
                // e.g. 40 fills 40% of the width.
                if (newProgress == 100) {
                    progressbar.setVisibility(GONE);
                } else {
                    if (progressbar.getVisibility() == GONE)
                        progressbar.setVisibility(VISIBLE);
                    progressbar.setPercent((float) newProgress);
                }
                // Uses the progress bar field, which is assigned a few lines below; the callback
                // only fires after a page load starts, by which time it is set.
                super.onProgressChanged(view, newProgress);
            }

        };
        setWebChromeClient(mCommonWebChromeClient);


        progressbar = new LineProgressBar(getContext());
        // WebView lays children out with AbsoluteLayout params. The bar spans the full width, is
        // 3dp tall and starts at the top-left corner.
        this.addView(progressbar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dip2px(3f), 0, 0));

        WebSettings webSettings = getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                if (url != null && url.startsWith("http://")) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    // NEW_TASK is required because getContext() may not be an Activity context.
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(viewIntent);
                }
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Moves the bar to the current scroll offset, so it stays pinned to the top of the visible
        // area rather than scrolling away with the content.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressbar.getLayoutParams();
        lp.x = l;
        lp.y = t;
        progressbar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void destroy() {
        // Detaches both clients first so no callbacks reach the subclass or activity during or
        // after destruction.
        setWebViewClient(null);
        setWebChromeClient(null);
        super.destroy();
    }

    protected abstract boolean onShouldOverrideUrlLoading(WebView view, String url);

    protected abstract boolean onJsAlert(HashMap<String, String[]> parameters, String function);

    protected abstract String allowURIPre();

    protected abstract void initCookie(HashMap<String, String> keyHashMap);


}
