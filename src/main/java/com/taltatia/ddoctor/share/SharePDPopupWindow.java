/*
 * A bottom slide-up popup holding a cancel button and five share buttons. initContentView wires
 * the cancel button to hide and all five share buttons to one listener. That listener maps the
 * clicked view's id to a ShareManager command and runs the share with the ShareItem given at
 * construction. The same ShareManager is reused for every click in this popup.
 */
package com.taltatia.ddoctor.share;

import android.view.View;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.popupwindow.PDSlideBottomPopupWindow;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.widget.BaseToast;

public class SharePDPopupWindow extends PDSlideBottomPopupWindow {

    private ShareManager shareManager;

    private ShareItem shareItem;

    private View cancelView;

    @Override
    protected int layoutId() {
        return R.layout.share_dialog_layout;
    }

    /**
     * shareItem is read only inside the click listener when a button is pressed, not while the
     * views are being wired.
     */
    public SharePDPopupWindow(BaseActivity context, ShareItem shareItem) {
        super(context);
        this.shareItem = shareItem;
    }

    @Override
    protected void initContentView() {


        cancelView = rootView.findViewById(R.id.share_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });


        shareManager = new ShareManager();
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that BaseUtils.isFastClick reports as too fast is dropped entirely, and
                // the popup stays open.
                if (!BaseUtils.isFastClick()) {
                    // -1 marks a view id with no matching command, so that click shares nothing.
                    int cmd = -1;
                    switch (v.getId()) {
                        case R.id.share_qq:
                            cmd = ShareManager.SHARE_COMMAND_QQ;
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
                        case R.id.share_qzone:
                            cmd = ShareManager.SHARE_COMMAND_QZONE;
                            break;
                        default:
                            break;
                    }
                    if (cmd >= 0) {
                        BaseToast.makeToast().setToastText("加载中，请稍后～").showToast();
                        // The toast is shown before the share starts. QQShareExecutor may then
                        // show its own toast when QQ is not installed.
                        shareManager.share(cmd, shareItem, getBaseActivity());
                    }
                    // Once a click gets past the fast-click check, the popup hides whether or not
                    // a command matched.
                    hide();
                }
            }
        };

        View mShareWeibo = rootView.findViewById(R.id.share_sina);
        mShareWeibo.setOnClickListener(mClickListener);
        View mShareQQ = rootView.findViewById(R.id.share_qq);
        mShareQQ.setOnClickListener(mClickListener);
        View mShareQZONE = rootView.findViewById(R.id.share_qzone);
        mShareQZONE.setOnClickListener(mClickListener);
        View mShareWX = rootView.findViewById(R.id.share_wx);
        mShareWX.setOnClickListener(mClickListener);

        View mShareWXF = rootView.findViewById(R.id.share_wxf);
        mShareWXF.setOnClickListener(mClickListener);

    }



    @Override
    protected boolean autoDismiss() {
        return false;
    }

    @Override
    public void onResume() {
    }



}
