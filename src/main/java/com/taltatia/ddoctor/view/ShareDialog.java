package com.taltatia.ddoctor.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.widget.BaseToast;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.ShareManager;

/**
 * 底部弹出的分享面板（QQ、QQ空间、微信、朋友圈、微博），分享交给 ShareManager
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private final Context mContext;
    private final ShareOption mShareOption;
    private final ShareManager mShareManager = new ShareManager();

    public ShareDialog(Context context, ShareOption shareOption) {
        super(context);
        mContext = context;
        mShareOption = shareOption;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_dialog_layout);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.share_qzone).setOnClickListener(this);
        findViewById(R.id.share_wx).setOnClickListener(this);
        findViewById(R.id.share_wxf).setOnClickListener(this);
        findViewById(R.id.share_sina).setOnClickListener(this);
        findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int cmd = -1;
        switch (v.getId()) {
            case R.id.share_qq:
                cmd = ShareManager.SHARE_COMMAND_QQ;
                break;
            case R.id.share_qzone:
                cmd = ShareManager.SHARE_COMMAND_QZONE;
                break;
            case R.id.share_wx:
                cmd = ShareManager.SHARE_COMMAND_WX;
                break;
            case R.id.share_wxf:
                cmd = ShareManager.SHARE_COMMAND_WX_FRIEND;
                break;
            case R.id.share_sina:
                cmd = ShareManager.SHARE_COMMAND_WEIBO;
                break;
            default:
                break;
        }
        dismiss();
        if (cmd < 0) {
            return;
        }
        if (mContext instanceof BaseActivity) {
            mShareManager.share(cmd, toShareItem(mShareOption), (BaseActivity) mContext);
        } else {
            // 分享执行器需要 base.ui.BaseActivity 作为宿主
            BaseToast.makeToast().setToastText("当前页面不支持分享").showToast();
        }
    }

    private static ShareItem toShareItem(ShareOption option) {
        ShareItem item = new ShareItem();
        item.shareTitle = option.title;
        item.shareDesc = option.description;
        item.shareSingleDesc = option.description;
        item.shareUrl = option.url;
        item.shareImageUrl = option.imageUrl;
        return item;
    }
}
