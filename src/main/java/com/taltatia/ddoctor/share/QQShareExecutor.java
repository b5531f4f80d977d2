/*
 * Shares a ShareItem to QQ when cmd is 0 and to Qzone when cmd is 1, through the Tencent SDK. For
 * each target it builds a Bundle of title, link, optional summary and image URL. Each instance
 * makes its own QQAuth from the app key and the application object, and both the QQShare and
 * QzoneShare objects use its token. The executor registers itself as the IUiListener for both
 * share calls. release frees the QQShare's resources.
 */
package com.taltatia.ddoctor.share;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.base.KeyConstants;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.widget.BaseToast;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.open.utils.SystemUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQShareExecutor extends ShareExecutor implements IUiListener {
    private QQShare mQQShare = null;

    /**
     * Overwritten on each share with the type for the chosen target before it goes into the
     * Bundle.
     */
    private int shareType = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;

    private String defImageUrl = "http://img.petclinic.example/96ec65c2611aa2a80972fe7f241703b6.png";

    /**
     * Field initialisers run before the constructor body, so mQQAuth already exists when the
     * constructor asks for its token.
     */
    private QQAuth mQQAuth = QQAuth.createInstance(KeyConstants.getQQAppKey(), DogDoctor.instance());

    private final QzoneShare qzoneShare;

    public QQShareExecutor(Activity activity) {
        qzoneShare = new QzoneShare(activity, mQQAuth.getQQToken());
        mQQShare = new QQShare(activity, mQQAuth.getQQToken());
    }

    private void doShareToQzone(final Bundle params, BaseActivity baseActivity) {
        qzoneShare.shareToQzone(baseActivity, params, this);
    }

    private void doShareToQQ(final Bundle params, BaseActivity baseActivity) {
        mQQShare.shareToQQ(baseActivity, params, this);
    }

    @Override
    public void share(int cmd, ShareItem shareInfo, BaseActivity baseActivity) {
        // The check comes first, so when QQ is missing the method only shows a toast, even for a
        // null item or an unknown cmd.
        if (!isInstalled(baseActivity)) {
            BaseToast.makeToast().setToastText("QQ客户端未安装！").showToast();
            return;
        }
        if (shareInfo != null) {
            // Only 0 and 1 do anything; other cmd values are ignored. These match SHARE_COMMAND_QQ
            // and SHARE_COMMAND_QZONE in ShareManager.
            if (cmd == 0) {
                shareType = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;
                Bundle params = new Bundle();
                params.putString(QQShare.SHARE_TO_QQ_TITLE, shareInfo.shareTitle);
                params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareInfo.getShareWebUrl());
                // The summary key is left out entirely when shareDesc is null, rather than set to
                // null.
                if (shareInfo.shareDesc != null) {
                    params.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareInfo.shareDesc);
                }
                // An empty or null shareImageUrl falls back to defImageUrl.
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, TextUtils.isEmpty(shareInfo.shareImageUrl) ? defImageUrl : shareInfo.shareImageUrl);
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, shareType);
                doShareToQQ(params, baseActivity);
            } else if (cmd == 1) {
                shareType = QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT;
                Bundle params = new Bundle();
                params.putInt(QzoneShare.SHARE_TO_QQ_KEY_TYPE, shareType);
                params.putString(QzoneShare.SHARE_TO_QQ_TITLE, shareInfo.shareTitle);
                if (shareInfo.shareDesc != null) {
                    params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, shareInfo.shareDesc);
                }
                params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, shareInfo.getShareWebUrl());
                // The Qzone image key takes a list of URLs, so the single image URL, or the
                // default one, is wrapped in a one-element list.
                ArrayList<String> imageUrls = new ArrayList<String>();
                imageUrls.add(TextUtils.isEmpty(shareInfo.shareImageUrl) ? defImageUrl : shareInfo.shareImageUrl);
                params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
                doShareToQzone(params, baseActivity);
            }
        }
    }

    @Override
    public void release(Activity activity) {
        if (mQQShare != null) {
            mQQShare.releaseResource();
        }
    }

    public boolean isInstalled(Activity activity) {
        String va = SystemUtils.getAppVersionName(activity, "com.tencent.mobileqq");
        // When the version name is null, the method returns false without calling checkMobileQQ.
        // Otherwise that check decides the result.
        return va == null ? false : SystemUtils.checkMobileQQ(activity);
    }

    @Override
    public void onComplete(Object o) {

    }

    @Override
    public void onError(UiError uiError) {

    }

    @Override
    public void onCancel() {

    }
}
