/*
 * Turns JavaScript alert() messages that start with the subclass prefix into native commands; any
 * other message gets the default alert handling. A message counts as a command only if the page
 * host is under CommonWebViewClient.COOKIE_DOMAIN, the activity is alive and
 * BaseUtils.isFastClick() is false. It is then split into a function name and query parameters for
 * the subclass onJsAlert(parameters, function).
 */
package com.taltatia.ddoctor.base.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.utils.RequestUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

abstract class CommonWebChromeClient extends WebChromeClient {

    /**
     * Held weakly so the client does not keep the activity alive; getBaseActivity() returns null
     * once it is collected.
     */
    private WeakReference<BaseActivity> weakReference;

    public CommonWebChromeClient(BaseActivity context) {
        weakReference = new WeakReference<BaseActivity>(context);
    }

    public final BaseActivity getBaseActivity() {
        return weakReference.get();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean b;
        // The do/while(false) lets each rejected check break to the single return of b.
        do {
            if (BaseUtils.isFastClick()) {
                b = super.onJsAlert(view, url, message, result);
                break;
            } else if (TextUtils.isEmpty(message)) {
                b = super.onJsAlert(view, url, message, result);
                break;
            } else if (!message.contains(allowURIPre())) {
                b = super.onJsAlert(view, url, message, result);
                break;
            } else if (!isAllowedPage(url)) {
                b = super.onJsAlert(view, url, message, result);
                break;
            } else if (getBaseActivity() == null
                    || getBaseActivity().isFinishing()) {
                b = super.onJsAlert(view, url, message, result);
                break;
            }
            HashMap<String, String[]> parameterMap = new HashMap<String, String[]>();
            String function = getFunction(message, parameterMap);

            if (TextUtils.isEmpty(function)) {
                b = super.onJsAlert(view, url, message, result);
                break;
            }
            // Cancelling the JsResult closes the pending alert, so no dialog appears for a command
            // message.
            result.cancel();
            b = onJsAlert(parameterMap, function);
        } while (false);
        return b;
    }

    private boolean isAllowedPage(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        // The leading dot forces whole-label matches: m.webhost.example becomes .m.webhost.example
        // and passes, while xwebhost.example becomes .xwebhost.example and fails.
        return host != null && ("." + host).endsWith(CommonWebViewClient.COOKIE_DOMAIN);
    }

    private String getFunction(String message, HashMap<String, String[]> parameterMap) {
        String function;
        // With no '?', or one at index 0, the whole message minus the prefix becomes the function.
        int begin = message.indexOf("?");
        if (begin > 0) {
            function = message.substring(0, begin).replace(allowURIPre(), "");
            try {
                String parameters = message.substring(begin + 1);
                // Parse exceptions are swallowed, so the map keeps whatever entries were added
                // before the failure.
                RequestUtil.parseParameters(parameterMap, parameters, "UTF-8");
            } catch (Exception e) {
            }
        } else {
            function = message.replace(allowURIPre(), "");
        }
        return function;
    }

    protected abstract boolean onJsAlert(HashMap<String, String[]> parameters, String function);

    protected abstract String allowURIPre();

}
