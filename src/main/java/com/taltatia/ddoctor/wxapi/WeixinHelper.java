/*
 * Sends WeChat share requests and checks whether WeChat is installed, both through one IWXAPI
 * client that getApi builds on first use from the application instance and WX_APP_ID and then
 * keeps in the static field, so callers need no setup step first.
 */
package com.taltatia.ddoctor.wxapi;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.share.ShareManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享
 */
public class WeixinHelper {
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static IWXAPI api;

    private static IWXAPI getApi() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(DogDoctor.instance(), WX_APP_ID);
        }
        return api;
    }

    public static boolean isWXAppInstalled() {
        return getApi().isWXAppInstalled();
    }

    // cmd: 分享给微信好友或朋友圈
    public static boolean share(int cmd, WXMediaMessage msg) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Only a cmd equal to SHARE_COMMAND_WX_FRIEND posts to the timeline; every other value,
        // unknown ones included, goes to a chat session.
        req.scene = cmd == ShareManager.SHARE_COMMAND_WX_FRIEND ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return getApi().sendReq(req);
    }
}
