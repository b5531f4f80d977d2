/*
 * Lets page script report image taps through a JavaScript interface, forwarding non-empty URLs to
 * the callback when one exists.
 */
package com.taltatia.ddoctor.circle;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

public class JavaScriptBridge {
	private JSCallback mCallBack;

	public JavaScriptBridge(JSCallback callBack) {
		mCallBack = callBack;
	}

	@JavascriptInterface
	public void onImageClick(String url) {
		if (!TextUtils.isEmpty(url)) {
			if (mCallBack != null) {
				mCallBack.onImageClicked(url);
			}
		}
	}
}
