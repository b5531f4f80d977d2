package com.taltatia.ddoctor;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ddoctor.backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in with a WeChat, QQ or Facebook account from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

    @Before
    public void setUp() throws Exception {
        Net.freshBackend();
        // Drains WeChat requests left by earlier tests, so sent.get(0) is this test's sign-in.
        WXAPIFactory.takeSent();
        // a new default bus: login screens that earlier tests left started (Android would have stopped them)
        // would each sign in again with WeChat's answer
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the field null, EventBus.getDefault() builds a new bus on its next call.
        bus.set(null, null);
    }

    /** The my tab of a logged-out user opens the login screen. */
    private static LoginActivity openLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_my).performClick();
        // The login screen is only recorded as started for a result, so the test builds it from
        // that intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.versionName = "6.5.8";
        shadowOf(DogDoctor.instance().getPackageManager()).installPackage(weChat);
    }

    private static JSONObject weChatAccount(String openId, String nickname) throws Exception {
        return new JSONObject().put("openid", openId).put("unionid", "u-" + openId).put("nickname", nickname)
                .put("headimgurl", "http://wx.qlogo.example/" + openId + ".png").put("sex", 1);
    }

    /** WeChat answers the sign-in by starting the app's WeChat callback screen, which the test runs. */
    private static WXEntryActivity weChatAnswer() {
        // skips what an earlier login's late replies started (a login screen for a cleared token)
        Intent[] answer = {null};
        Net.await(() -> {
            // Each poll consumes one started intent. Those that are not the WeChat callback are
            // dropped.
            Intent next = shadowOf(DogDoctor.instance()).getNextStartedActivity();
            if (next != null && WXEntryActivity.class.getName().equals(next.getComponent().getClassName())) {
                answer[0] = next;
            }
            return answer[0] != null;
        });
        // Robolectric does not run a started activity, so the test builds it here.
        return Robolectric.buildActivity(WXEntryActivity.class, answer[0]).setup().get();
    }

    private static List<JSONObject> thirdPartyUsers(String service) {
        List<JSONObject> users = new ArrayList<>();
        for (JSONObject user : Store.all("user")) {
            // optString gives "" for users without thirdpartname, so those never match.
            if (service.equals(user.optString("thirdpartname"))) {
                users.add(user);
            }
        }
        return users;
    }

    @Test
    public void weChatLoginExchangesTheCodeForTheProfileAndLogsTheUserIn() throws Exception {
        installWeChat();
        WXAPIFactory.setNextSignIn(weChatAccount("wx-openid-1", "旺财妈妈"));
        LoginActivity login = openLogin();
        Net.click(login.getWindow().getDecorView(), R.id.btn_wechat);

        List<BaseReq> sent = WXAPIFactory.takeSent();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        // The callback screen finishes right after handing the answer on. The login screen
        // finishes only once the code exchange completes, hence the wait below.
        assertTrue(weChatAnswer().isFinishing());
        Net.await(login::isFinishing);
        assertEquals(LoginActivity.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
        UserInfo user = Config.getUserInfo(DogDoctor.instance());
        assertEquals("旺财妈妈", user.name);
        assertEquals("platform_weixin", user.thirdpartname);
        assertEquals("wx-openid-1", user.thirdpartuid);
        assertEquals("http://wx.qlogo.example/wx-openid-1.png", user.avatar);
        assertEquals("u-wx-openid-1", thirdPartyUsers("platform_weixin").get(0).getString("thirdpartuionid"));
    }

    @Test
    public void qqLoginReadsTheQqProfileAndLogsTheUserIn() throws Exception {
        Tencent.setNextLoginResult(new JSONObject().put("openid", "qq-openid-1").put("access_token", "qq-token")
                .put("expires_in", "7776000"));
        com.tencent.connect.UserInfo.setNextUserInfo(new JSONObject().put("nickname", "小黑的主人").put("figureurl_qq_2", "http://qzapp.qlogo.example/100"));
        LoginActivity login = openLogin();
        Net.click(login.getWindow().getDecorView(), R.id.btn_qq);

        Net.await(login::isFinishing);
        UserInfo user = Config.getUserInfo(DogDoctor.instance());
        assertEquals("小黑的主人", user.name);
        assertEquals("platform_qq", user.thirdpartname);
        assertEquals("qq-openid-1", user.thirdpartuid);
        assertEquals("http://qzapp.qlogo.example/100", user.avatar);
    }

    @Test
    public void facebookLoginReadsTheGraphProfileAndLogsTheUserIn() throws Exception {
        LoginManager.setNextLoginResult(new LoginResult(new AccessToken("fb-token", "fb-app", "1000042"),
                Collections.<String>emptySet(), Collections.<String>emptySet()));
        GraphRequest.setNextMeResult(new JSONObject().put("id", "1000042").put("name", "Lucy Wang"));
        LoginActivity login = openLogin();
        Net.click(login.getWindow().getDecorView(), R.id.btn_facebook);

        Net.await(login::isFinishing);
        UserInfo user = Config.getUserInfo(DogDoctor.instance());
        assertEquals("Lucy Wang", user.name);
        assertEquals("platform_facebook", user.thirdpartname);
        // The avatar is built from the Graph id 1000042, not read from the "me" reply.
        assertEquals("http://graph.facebook.com/1000042/picture?type=large", user.avatar);
    }

    @Test
    public void withTheDefaultAnswersTheUserStaysLoggedOut() {
        LoginActivity login = openLogin();
        // WeChat is not installed yet, so the tap is refused before any request is sent.
        Net.click(login.getWindow().getDecorView(), R.id.btn_wechat);
        assertEquals(login.getString(R.string.wechat_not_install), ShadowToast.getTextOfLatestToast());

        installWeChat();
        Net.click(login.getWindow().getDecorView(), R.id.btn_wechat);
        // No sign-in was set, so WeChat's answer is the default one.
        weChatAnswer();
        assertEquals("操作取消", ShadowToast.getTextOfLatestToast());

        Net.click(login.getWindow().getDecorView(), R.id.btn_facebook);
        assertEquals("操作取消", ShadowToast.getTextOfLatestToast());

        // QQ's cancel reaches LoginActivity.onCancel, which says nothing
        int toasts = ShadowToast.shownToastCount();
        Net.click(login.getWindow().getDecorView(), R.id.btn_qq);
        // Runs any queued main-thread work, so a late toast would be counted.
        ShadowLooper.idleMainLooper();
        assertEquals(toasts, ShadowToast.shownToastCount());

        assertFalse(login.isFinishing());
        assertFalse(Config.isLogin(DogDoctor.instance()));
        // No cancelled attempt leaves a stored user behind.
        assertTrue(Store.all("user").isEmpty());
    }

    @Test
    public void theSameAccountLogsInAsTheSameUserAndAWeChatCodeServesOnce() throws Exception {
        installWeChat();
        Intent answer = null;
        // Two full logins with the same WeChat account.
        for (int i = 0; i < 2; i++) {
            WXAPIFactory.setNextSignIn(weChatAccount("wx-openid-2", "来福"));
            LoginActivity login = openLogin();
            Net.click(login.getWindow().getDecorView(), R.id.btn_wechat);
            answer = weChatAnswer().getIntent();
            Net.await(login::isFinishing);
            // Clearing the token lets the next round start logged out, so the my tab opens the
            // login screen again.
            Config.saveUserToken(DogDoctor.instance(), "");
        }
        // Both logins map to the one stored user.
        assertEquals(1, Store.all("user").size());

        // the last answer once more: its code was used, so WeChat's web API refuses it
        LoginActivity login = openLogin();
        // Replays the second round's callback intent, whose code was already exchanged.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        // Waits for the failure toast instead of a fixed time.
        Net.await(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(Config.isLogin(DogDoctor.instance()));
    }
}
