/*
 * Loads a subclass-supplied set of cookies into the WebView cookie store for COOKIE_DOMAIN and
 * forwards URL-loading decisions to a subclass hook. refreshCookie() runs from the constructor and
 * can be called again: initCookie() fills a name-to-value map, then syncCookie() writes it and
 * syncs the store.
 */
package com.taltatia.ddoctor.base.webview;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltatia.ddoctor.DogDoctor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

abstract class CommonWebViewClient extends WebViewClient {

    static final String COOKIE_DOMAIN = ".webhost.example";

    public CommonWebViewClient(){
        // initCookie() runs here, before subclass field initializers and constructor bodies, so it
        // cannot rely on them.
        refreshCookie();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return onShouldOverrideUrlLoading(view,url);
    }

    protected abstract boolean onShouldOverrideUrlLoading(WebView view, String url);
    public void refreshCookie() {
        HashMap<String,String> keyHashMap = new HashMap<String,String>();
        initCookie(keyHashMap);
        syncCookie(keyHashMap);
    }
    protected abstract void initCookie(HashMap<String,String> keyHashMap);

    private void syncCookie(HashMap<String,String> keyHashMap){
        // createInstance must precede CookieSyncManager.getInstance() at the end.
        CookieSyncManager.createInstance(DogDoctor.instance());
        CookieManager cookieManager = CookieManager.getInstance();
        if(keyHashMap!=null&&keyHashMap.size()>0){
            Set<String> keys = keyHashMap.keySet();
            Iterator<String> keyIterator = keys.iterator();
            String key;
            String domain = COOKIE_DOMAIN;
            // Clears cookies for every domain, but only when the map is non-empty; an empty map
            // leaves existing cookies untouched.
            cookieManager.removeAllCookie();
            while (keyIterator.hasNext()){
                key = keyIterator.next();
                String val = keyHashMap.get(key);
                cookieManager.setCookie(domain,key+"="+val);
            }

        }
        // Sync runs even when nothing was written.
        CookieSyncManager.getInstance().sync();
    }
}
