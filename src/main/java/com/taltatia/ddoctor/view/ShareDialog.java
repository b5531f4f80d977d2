/*
 * Copies the title, description, url and image url of a ShareOption into a ShareItem. It then
 * delegates showing, hiding and the visibility check to one SharePDPopupWindow created up front.
 */
package com.taltatia.ddoctor.view;

import android.content.Context;

import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;

/**
 * 底部弹出的分享面板（QQ、QQ空间、微信、朋友圈、微博）：把 ShareOption 交给 SharePDPopupWindow
 */
public class ShareDialog {

    private final SharePDPopupWindow mWindow;

    /**
     * The context must be a BaseActivity, or the cast throws ClassCastException. shareOption must
     * not be null, because toShareItem reads its fields.
     */
    public ShareDialog(Context context, ShareOption shareOption) {
        mWindow = new SharePDPopupWindow((BaseActivity) context, toShareItem(shareOption));
    }

    public void show() {
        mWindow.show();
    }

    public boolean isShowing() {
        return mWindow.isShown();
    }

    public void dismiss() {
        mWindow.hide();
    }

    private static ShareItem toShareItem(ShareOption option) {
        ShareItem item = new ShareItem();
        item.shareTitle = option.title;
        item.shareDesc = option.description;
        // The same description fills both description fields of the item.
        item.shareSingleDesc = option.description;
        item.shareUrl = option.url;
        item.shareImageUrl = option.imageUrl;
        return item;
    }
}
