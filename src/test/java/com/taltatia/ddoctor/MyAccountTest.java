/*
 * Covers the my page's account features end to end. These include registering, opening the my tab,
 * earning coins by daily sign-in, spending them in the coin market on an order that is later
 * shipped and confirmed, purchases that are refused, the settings screen and logging out. Screens
 * are reached by clicking views and then building the next activity from the intent that the
 * previous one started. Requests and refreshes finish asynchronously, so results are checked with
 * Net.await. A controller's pause and resume makes an open screen reload after the backend state
 * changes.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.child;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.account.AboutActivity;
import com.taltatia.ddoctor.account.DailyTaskActivity;
import com.taltatia.ddoctor.account.FeedBackActivity;
import com.taltatia.ddoctor.account.SettingsActivity;
import com.taltatia.ddoctor.find.DoctorInfoActivity;
import com.taltatia.ddoctor.find.HospitalInfoActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.account.GoodSubmitActivity;
import com.taltatia.ddoctor.account.MarketActivity;
import com.taltatia.ddoctor.account.OrderListActivity;
import com.taltatia.ddoctor.account.ShopDetailsActivity;
import com.taltatia.ddoctor.account.SigninActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ddoctor.backend.AppInfo;
import ddoctor.backend.Shop;
import ddoctor.backend.Store;

import static com.taltatia.ddoctor.MyPageTest.opened;
import static com.taltatia.ddoctor.MyPageTest.shows;
import static com.taltatia.ddoctor.MyPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    /**
     * Set by openMyTab and used by openTasks, openSettings and later steps; a test that never
     * calls openMyTab leaves both null.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() {
        Net.freshBackend();
    }

    private void openMyTab() {
        // the my tab alone, so that no other tab's views share its ids
        mainController = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.TAB_INDEX, MainActivity.TAB_MY)).setup();
        main = mainController.get();
        // Waits until the username is filled in, which shows that the logged-in user's info has
        // reached the page.
        Net.await(() -> text(main, R.id.username).length() > 0);
    }

    /** The rows of a list (its adapter's items as text, headers left out). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Starts after the header views so that indexes match the task rows; each row is the
        // item's String.valueOf text.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** My coins screen, opened from the my page, once it shows its tasks. */
    private ActivityController<DailyTaskActivity> openTasks() {
        // The coin area starts DailyTaskActivity, and building it from that started intent keeps
        // whatever extras the my page passed.
        main.findViewById(R.id.integral_layout).performClick();
        ActivityController<DailyTaskActivity> tasks = Robolectric.buildActivity(DailyTaskActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Three rows mean the task list has arrived from the backend.
        Net.await(() -> rows(child(tasks.get().getWindow().getDecorView(), ListView.class)).size() == 3);
        return tasks;
    }

    private void signIn(DailyTaskActivity tasks) {
        // performItemClick counts header positions, and position 1 is the task row that opens
        // SigninActivity.
        shadowOf(child(tasks.getWindow().getDecorView(), ListView.class)).performItemClick(1);
        SigninActivity signin = opened(tasks, SigninActivity.class);
        Net.await(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the first sign-in the streak of consecutive days is one.
        assertEquals("已连续签到1天", text(signin, R.id.signin_hit_txt));
    }

    @Test
    public void dailySignInEarnsCoinsShownOnTheTasksAndMyPage() {
        register("13800138000");
        openMyTab();
        ActivityController<DailyTaskActivity> tasks = openTasks();
        ListView list = child(tasks.get().getWindow().getDecorView(), ListView.class);
        // Each row joins the task name, its coin reward and its state, separated by four spaces;
        // all three tasks start unfinished and the user has zero coins.
        assertEquals("[每日签到    +1    未完成, 关注一位狗友    +2    未完成, 分享一次萌图或话题    +2    未完成]", rows(list).toString());
        assertTrue(shows(tasks.get(), "我的金币：0"));

        signIn(tasks.get());
        // A second sign-in screen on the same day is refused with a toast, and the coin count
        // shown later is still 1.
        Robolectric.buildActivity(SigninActivity.class).setup();
        Net.await(() -> "您今天已经签过到了".equals(ShadowToast.getTextOfLatestToast()));

        // Pause and resume make the tasks screen fetch again, which picks up the new coin and the
        // finished sign-in row.
        tasks.pause().resume();
        Net.await(() -> shows(tasks.get(), "我的金币：1"));
        assertEquals("每日签到    +1    已完成", rows(list).get(0));
        // Config's user info reports the new score as well.
        assertEquals(1, Config.getUserInfo(main).score);
        mainController.pause().resume();
        Net.await(() -> "1".equals(text(main, R.id.score_num)));
        assertEquals("连续签到1天", text(main, R.id.sign_num));
    }

    @Test
    public void spendEarnedCoinsOnAGoodSentToAnAddressThenConfirmItsArrival() throws Exception {
        // The second argument is the price that the detail screen shows as 1 coin, so the single
        // coin earned by signing in is enough.
        long food = Shop.addGood("狗粮", 1, 5, "天然狗粮");
        register("13800138000");
        openMyTab();
        ActivityController<DailyTaskActivity> tasks = openTasks();
        signIn(tasks.get());
        tasks.pause().resume();
        Net.await(() -> shows(tasks.get(), "我的金币：1"));

        MyPageTest.clickText(tasks.get(), "金币商城");
        MarketActivity market = opened(tasks.get(), MarketActivity.class);
        assertEquals("1", text(market, R.id.score_num));
        GridView goods = (GridView) market.findViewById(R.id.mall_grid_view);
        Net.await(() -> goods.getAdapter().getCount() == 1);
        goods.performItemClick(null, 0, 0);
        ShopDetailsActivity detail = opened(market, ShopDetailsActivity.class);
        Net.await(() -> "狗粮".equals(text(detail, R.id.item_name)));
        assertEquals("1金币", text(detail, R.id.label_coins));
        Net.click(detail.getWindow().getDecorView(), R.id.btn_coins_pay);

        GoodSubmitActivity submit = opened(detail, GoodSubmitActivity.class);
        type(submit, R.id.mall_exchange_rcvname, "张三");
        type(submit, R.id.mall_exchange_rcvphone, "13800138000");
        type(submit, R.id.mall_exchange_number, "1");
        // Submitting with the address empty is stopped by a toast, and no order row is written.
        Net.click(submit.getWindow().getDecorView(), R.id.title_bar_right);
        assertEquals(submit.getString(R.string.tip_rcv_address_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(Store.all("order").isEmpty());
        type(submit, R.id.mall_exchange_rcvaddress, "北京市朝阳区1号");
        Net.click(submit.getWindow().getDecorView(), R.id.title_bar_right);
        // A successful order finishes the submit screen and opens the order list.
        Net.await(submit::isFinishing);
        assertEquals(submit.getString(R.string.coin_pay_success), ShadowToast.getTextOfLatestToast());

        OrderListActivity orders = opened(submit, OrderListActivity.class);
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        // The order list reports two items for the one order, and row 0 holds the order itself.
        Net.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("待发货", orderRow(list, R.id.rcv_status));
        assertEquals("北京市朝阳区1号", orderRow(list, R.id.rcv_address));
        // Paying deducts the one coin, and the change reaches the cached user info asynchronously.
        Net.await(() -> Config.getUserInfo(main).score == 0);

        // Shop.ship changes the stored order directly, so onRefresh is called by hand to make the
        // list load it again.
        Shop.ship(Store.all("order").get(0).getLong("oid"));
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) orders).onRefresh();
        Net.await(() -> "已发货".equals(orderRow(list, R.id.rcv_status)));
        // btn_ok on the shipped order confirms its arrival.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_ok).performClick();
        Net.await(() -> "已收货".equals(orderRow(list, R.id.rcv_status)));
    }

    private static String orderRow(ListView list, int id) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aGoodCostingMoreCoinsThanOwnedSendsToTheTasksAndOrdersBeyondTheStockAreRefused() throws Exception {
        // The leash's price of 10 is more than the 0 coins a new user has, so paying opens a
        // dialog instead of the submit screen.
        long leash = Shop.addGood("牵引绳", 10, 3, "结实耐用");
        long food = Shop.addGood("狗粮", 1, 3, "天然狗粮");
        register("13800138000");
        ShopDetailsActivity detail = Robolectric.buildActivity(ShopDetailsActivity.class,
                new Intent().putExtra(ShopDetailsActivity.KEY_SHOP_ID, leash)).setup().get();
        Net.await(() -> "牵引绳".equals(text(detail, R.id.item_name)));
        Net.click(detail.getWindow().getDecorView(), R.id.btn_coins_pay);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Start.visibleTexts(dialog).contains(detail.getString(R.string.coin_no_enough)));
        // The dialog's earn button leads to the tasks screen.
        MyPageTest.clickText(dialog, detail.getString(R.string.coin_earn));
        opened(detail, DailyTaskActivity.class);

        // Building SigninActivity directly signs in and earns one coin, which is enough for the
        // food at a price of 1.
        Robolectric.buildActivity(SigninActivity.class).setup();
        Net.await(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        GoodSubmitActivity submit = Robolectric.buildActivity(GoodSubmitActivity.class,
                GoodSubmitActivity.createIntent(detail, food)).setup().get();
        type(submit, R.id.mall_exchange_rcvname, "张三");
        type(submit, R.id.mall_exchange_rcvphone, "13800138000");
        type(submit, R.id.mall_exchange_rcvaddress, "北京市朝阳区1号");
        // A count of 4 is above the 3 passed to addGood, so the order is refused: the screen stays
        // open, no order is stored and the score stays at 1.
        type(submit, R.id.mall_exchange_number, "4");
        Net.click(submit.getWindow().getDecorView(), R.id.title_bar_right);
        Net.await(() -> submit.getString(R.string.shop_item_not_enough).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(submit.isFinishing());
        assertTrue(Store.all("order").isEmpty());
        assertEquals(1, Store.find("user", "phone", "13800138000").getInt("score"));
    }
    private SettingsActivity openSettings() {
        main.findViewById(R.id.icon_settings).performClick();
        return opened(main, SettingsActivity.class);
    }

    /**
     * Joins the visible texts of the newest dialog into one string so that callers can search it
     * for a message.
     */
    private static String dialogText() {
        return Start.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void settingsTurnNotificationsOffSendFeedbackCheckTheVersionAndOpenAboutAndTheJoins() throws Exception {
        register("13800138000");
        openMyTab();
        SettingsActivity settings = openSettings();
        View root = settings.getWindow().getDecorView();
        // Notifications start enabled, and the checkbox turns them off at once with no request to
        // wait for.
        assertTrue(Config.isNotificationEnabled(settings));
        Net.click(root, R.id.cb_notifiy);
        assertFalse(Config.isNotificationEnabled(settings));

        Net.click(root, R.id.feedback_layout);
        FeedBackActivity feedback = opened(settings, FeedBackActivity.class);
        // Sending empty feedback only shows a tip toast; once there is content, the screen
        // finishes and the text is stored.
        Net.click(feedback.getWindow().getDecorView(), R.id.title_bar_right);
        assertEquals(feedback.getString(R.string.edit_feedback_tip), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.edit_content, "希望增加疫苗提醒");
        Net.click(feedback.getWindow().getDecorView(), R.id.title_bar_right);
        Net.await(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        assertEquals("希望增加疫苗提醒", Store.all("feedback").get(0).getString("content"));

        // With no newer release the check reports no update; after AppInfo.release publishes a
        // version code one above the installed one, the same click offers the update.
        Net.click(root, R.id.update_layout);
        Net.await(() -> dialogText().contains(settings.getString(R.string.update_not_available)));
        AppInfo.release(Utils.getVersionCode(settings) + 1, "http://download.example/ddoctor.apk");
        Net.click(root, R.id.update_layout);
        Net.await(() -> dialogText().contains(settings.getString(R.string.update_tips)));

        Net.click(root, R.id.about_dogdoctor_layout);
        AboutActivity about = opened(settings, AboutActivity.class);
        // The About screen shows the installed version name.
        assertTrue(shows(about, "版本 " + Utils.getVersionName(about)));
        Net.click(root, R.id.clear_cache);
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());

        Net.click(root, R.id.hostpital_join);
        // The hospital join carries join_type 111, the shop join opens HospitalInfoActivity with
        // 222, and the expert join opens DoctorInfoActivity.
        assertEquals(111, shadowOf(settings).getNextStartedActivity().getIntExtra("join_type", 0));
        Net.click(root, R.id.shop_join);
        Intent shopJoin = shadowOf(settings).getNextStartedActivity();
        assertEquals(HospitalInfoActivity.class.getName(), shopJoin.getComponent().getClassName());
        assertEquals(222, shopJoin.getIntExtra("join_type", 0));
        Net.click(root, R.id.expert_join);
        assertEquals(DoctorInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutEndsTheSessionAndTheMyTabAsksForALoginAgain() {
        register("13800138000");
        // The token is read before logging out so that the store can be checked for it afterwards.
        String token = Config.getUserToken();
        openMyTab();
        SettingsActivity settings = openSettings();
        Net.click(settings.getWindow().getDecorView(), R.id.btn_logout);
        Net.await(settings::isFinishing);
        assertEquals(settings.getString(R.string.logout_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(Config.isLogin(settings));
        assertEquals(null, Config.getUserInfo(settings));
        // After logout no stored user row still holds the old token, and the local session and
        // user info are cleared.
        assertEquals(null, Store.find("user", "DUID", token));

        // Handing the settings result back to main switches it to the home tab.
        MyPageTest.returnResult(main, settings);
        assertEquals(MainActivity.TAB_HOME, main.getTabIndex());
        main.findViewById(R.id.tab_my).performClick();
        // While logged out, a click on the my tab starts LoginActivity and the current tab stays
        // home.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.TAB_HOME, main.getTabIndex());
    }
}
