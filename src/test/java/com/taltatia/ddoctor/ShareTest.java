/*
 * Robolectric tests of sharing a post to the chat, social and microblog services from the post's
 * share popup. Each test starts from an empty backend and drops whatever the service SDK classes
 * recorded earlier. openPost then registers a user, creates one post through NetworkRequest and
 * opens its detail screen. share walks the title-bar menu, its share item and one service button,
 * pausing before each click. The packages registered with Robolectric's package manager decide the
 * outcome: with a client installed the share reaches that SDK class and is read back through its
 * take method, and without one the app shows a toast instead.
 */
package com.taltatia.ddoctor;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.utils.NetworkRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ddoctor.backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing from the share popup (SharePDPopupWindow) to WeChat, WeChat moments, QQ, Qzone and Weibo. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String TITLE = "狗狗可以吃鸡蛋吗";
    private static final String CONTENT = "蛋黄还是蛋白";

    @Before
    public void setUp() {
        Net.freshBackend();
        // what the services received in earlier tests of this JVM
        WXAPIFactory.takeSent();
        QQShare.takeShared();
        QzoneShare.takeShared();
        WeiboShareSDK.takeSent();
    }

    /** A user registers on the app's register screen and writes a post as the app does; the post's screen opens
     *  as the home feed opens it. */
    private static PostDetailActivity openPost() {
        Net.register("13800138000");

        // A one-element array lets the response callback, a lambda, hand its result back to this
        // method.
        final String[] reply = new String[1];
        Map<String, String> form = new HashMap<>();
        form.put("title", TITLE);
        form.put("content", CONTENT);
        NetworkRequest.post("http://app.vetclinic.example/post/v1/addpost", form, response -> reply[0] = response, null);
        // Polls until the response callback has run, so the post exists before its id is read
        // below.
        Net.await(() -> reply[0] != null);

        // The backend was emptied in setUp, so the first stored post is the one just added.
        long pid = Store.all("post").get(0).optLong("pid");
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("post_id", pid)).setup().get();
        PullRefreshLayout replies = (PullRefreshLayout) detail.findViewById(R.id.list);
        // The detail screen loads its list asynchronously; the test waits for one item so later
        // clicks find a loaded screen.
        Net.await(() -> replies.getRecyclerView().getAdapter().getItemCount() == 1);
        return detail;
    }

    /** The app ignores a click that comes within half a second of the last one (BaseUtils.isFastClick). */
    private static void waitAfterClick() {
        try {
            // Sleeping moves the real clock, and idling the looper below moves Robolectric's
            // clock, so the 600 ms gap clears the half-second rule on either clock.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** The post's menu, its share item, then a service in the share popup. */
    private static void share(PostDetailActivity detail, int service) {
        waitAfterClick();
        Net.click(detail.getWindow().getDecorView(), R.id.title_bar_menu);
        // The menu is shown as a PopupWindow, which Robolectric records on the application rather
        // than in the activity's view tree.
        PopupWindow menu = shadowOf(DogDoctor.instance()).getLatestPopupWindow();
        waitAfterClick();
        menu.getContentView().findViewById(R.id.pop_share_layout).performClick();
        ViewGroup root = detail.getRootView();
        // The share popup is taken to be the view added last to the activity's root, so any other
        // view added after it would be clicked instead.
        View popup = root.getChildAt(root.getChildCount() - 1);
        waitAfterClick();
        Net.click(popup, service);
    }

    private static void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.versionName = "6.0.0";
        // Registering the package makes the app's install check find that client.
        shadowOf(DogDoctor.instance().getPackageManager()).installPackage(app);
    }

    @Test
    public void aPostIsSharedWithItsTitleTextLinkAndImageToEachService() {
        PostDetailActivity detail = openPost();
        // The link assumes the post got pid 1, the first post in an emptied backend.
        String link = "http://petshare.example/weixinh5/tiezi/share?pid=1";
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        install("com.sina.weibo");

        // The WeChat friend share is sent before the moments share, so the two requests are read
        // back below as index 0 and index 1.
        share(detail, R.id.share_wx);
        share(detail, R.id.share_wxf);
        List<BaseReq> weChat = WXAPIFactory.takeSent();
        assertEquals(2, weChat.size());
        SendMessageToWX.Req friend = (SendMessageToWX.Req) weChat.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertEquals(TITLE + "-狗大夫宠经验", friend.message.title);
        assertEquals(CONTENT, friend.message.description);
        assertEquals(link, ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
        assertTrue(friend.message.thumbData.length > 0);
        SendMessageToWX.Req moments = (SendMessageToWX.Req) weChat.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals(TITLE + "-狗大夫宠经验", moments.message.title);
        // Only the moments request is expected to carry an empty description, unlike the friend
        // share above.
        assertEquals("", moments.message.description);

        share(detail, R.id.share_qq);
        share(detail, R.id.share_qzone);
        Bundle qq = QQShare.takeShared().get(0);
        assertEquals(TITLE + "-狗大夫宠经验", qq.getString(QQShare.SHARE_TO_QQ_TITLE));
        assertEquals(CONTENT, qq.getString(QQShare.SHARE_TO_QQ_SUMMARY));
        assertEquals(link, qq.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
        // a post without pictures goes with the app's default picture
        String defaultImage = qq.getString(QQShare.SHARE_TO_QQ_IMAGE_URL);
        assertTrue(defaultImage.startsWith("http://"));
        Bundle qzone = QzoneShare.takeShared().get(0);
        assertEquals(link, qzone.getString(QzoneShare.SHARE_TO_QQ_TARGET_URL));
        // Qzone takes a list of image URLs; it must hold exactly the single default picture the QQ
        // share used.
        assertEquals(Arrays.asList(defaultImage), qzone.getStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL));

        share(detail, R.id.share_sina);
        List<BaseRequest> weibo = WeiboShareSDK.takeSent();
        WeiboMultiMessage message = ((SendMultiMessageToWeiboRequest) weibo.get(0)).multiMessage;
        assertEquals(TITLE + "-狗大夫宠经验", message.textObject.text);
        assertEquals(link, message.mediaObject.actionUrl);
        // The Weibo image goes as bytes rather than as a URL.
        assertTrue(message.imageObject.imageData.length > 0);
    }

    @Test
    public void aShareToAServiceThatIsNotInstalledIsRefused() {
        // No install calls here, so the package manager reports none of the clients.
        PostDetailActivity detail = openPost();
        share(detail, R.id.share_wx);
        assertEquals(detail.getString(R.string.wechat_not_install), ShadowToast.getTextOfLatestToast());
        share(detail, R.id.share_qq);
        // This refusal is compared with a literal text, while the other two are compared with app
        // string resources.
        assertEquals("QQ客户端未安装！", ShadowToast.getTextOfLatestToast());
        share(detail, R.id.share_sina);
        assertEquals(detail.getString(R.string.weibo_not_support), ShadowToast.getTextOfLatestToast());
        // Each refused share must leave its SDK class with nothing sent.
        assertTrue(WXAPIFactory.takeSent().isEmpty());
        assertTrue(QQShare.takeShared().isEmpty());
        assertTrue(WeiboShareSDK.takeSent().isEmpty());
    }
}
