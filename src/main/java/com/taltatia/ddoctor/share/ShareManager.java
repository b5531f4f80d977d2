/*
 * Chooses the share executor for a command, runs the share, and then reports topic or showpic
 * shares to the server. The five command constants are the values the UI passes in;
 * QQShareExecutor tells QQ from Qzone by 0 and 1. The executor from the latest share is kept in
 * se, so release only reaches that one.
 */
package com.taltatia.ddoctor.share;

import android.app.Activity;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.base.net.NetUtil;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.share.shareCallbackRequest.ShareShowpicCallbackRequest;
import com.taltatia.ddoctor.share.shareCallbackRequest.ShareTopicCallbackRequest;

public class ShareManager {
    public static final int SHARE_COMMAND_QQ = 0;
    public static final int SHARE_COMMAND_QZONE = 1;
    public static final int SHARE_COMMAND_WX = 2;
    public static final int SHARE_COMMAND_WX_FRIEND = 3;
    public static final int SHARE_COMMAND_WEIBO = 4;

    private ShareExecutor se = null;
    private AbstractRequest shareCallbackRequest;

    /**
     * A new executor is built on every call, replacing the earlier one in se. shareCallback runs
     * as soon as the executor's share returns, whether or not the share went ahead. Any other cmd
     * does nothing.
     */
    public void share(int cmd, ShareItem item, BaseActivity baseContext) {
        switch (cmd) {
            case SHARE_COMMAND_QQ:
            case SHARE_COMMAND_QZONE:
                se = new QQShareExecutor(baseContext);
                se.share(cmd, item, baseContext);
                shareCallback(item);
                break;
            case SHARE_COMMAND_WEIBO:
                se = new WeiboShareExecutor(baseContext);
                se.share(cmd, item, baseContext);
                shareCallback(item);
                break;
            case SHARE_COMMAND_WX:
            case SHARE_COMMAND_WX_FRIEND:
                se = new WXShareExecutor(baseContext);
                se.share(cmd, item, baseContext);
                shareCallback(item);
                break;
            default:
                break;
        }

    }

    public void release(Activity activity) {
        if (se != null)
            se.release(activity);
    }

    public void shareCallback(ShareItem shareItem) {
        // Calling equals on the constant means a null shareType falls through to the return
        // without an exception. Both request types send the user token as DUID; the item id goes
        // out as tid for topic shares and as sid for showpic shares.
        if("topic_share".equals(shareItem.shareType)){
            shareCallbackRequest = new ShareTopicCallbackRequest();
            shareCallbackRequest.addPostParam("DUID", Config.getUserToken());
            shareCallbackRequest.addPostParam("tid", shareItem.id);
        }else if("showpic_share".equals(shareItem.shareType)){
            shareCallbackRequest = new ShareShowpicCallbackRequest();
            shareCallbackRequest.addPostParam("DUID",Config.getUserToken());
            shareCallbackRequest.addPostParam("sid",shareItem.id);
        }else {
            return;
        }

        NetUtil netUtil = new NetUtil();
        // The request is sent asynchronously with a plain StringRequestCallBack, and this method
        // does not act on the response.
        netUtil.AsyncString(shareCallbackRequest, new StringRequestCallBack());
    }
}
