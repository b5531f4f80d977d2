/*
 * Tests the find tab and the hospital features behind it. These are banners and topics with
 * pull-down reload, the tab's buttons, the nearby list sorted by distance and by rating, search,
 * detail and replies, favourites, tag icons and reviews. Data is published through Find, or sent
 * by post with the same requests the screens make; post waits for NetworkRequest's reply.
 * Locations are fed through the shadowed LocationManager. Screens are read with shows, which lets
 * the main looper run 20 ms before collecting the visible texts. The static helpers are also used
 * by FindAccountsTest.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.root;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.withText;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taltatia.ddoctor.activity.TopicDetailsListActivity;
import com.taltatia.ddoctor.find.FindFragment;
import com.taltatia.ddoctor.find.HospitalDetailActivity2;
import com.taltatia.ddoctor.find.HospitalListActivity;
import com.taltatia.ddoctor.find.HospitalSearchActivity;
import com.taltatia.ddoctor.find.HospitalTabGroupView;
import com.taltatia.ddoctor.find.IFAWActivity;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.member.CommentActivity;
import com.taltatia.ddoctor.member.CommentListActivity;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.view.LineGridView;
import com.taltatia.ddoctor.view.convenientbanner.ConvenientBanner;
import com.taltatia.ddoctor.xiaoQ.ScanBleDeviceActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ddoctor.backend.Find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindTest {

    @Before
    public void setUp() {
        Net.freshBackend();
    }

    static boolean shows(Activity activity, String text) {
        // let a frame pass so that lists lay out what they were handed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // contains compares whole entries, so the text must equal a shown string exactly, label
        // included, as in "从业年限：8".
        return Start.visibleTexts(root(activity)).contains(text);
    }

    private static MainActivity openFindTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Net.click(root(main), R.id.tab_find);
        assertEquals(MainActivity.TAB_FIND, main.getTabIndex());
        return main;
    }

    @Test
    public void findTabShowsThePublishedBannersAndTopicsAndPullingDownReloadsThem() throws Exception {
        Find.publishBanner("web", "春季义诊", "http://app.example/page/clinic", "banner1");
        Find.publishTopic("狗狗营养", "topic1");
        MainActivity main = openFindTab();
        Net.await(() -> shows(main, "狗狗营养"));

        Find.publishTopic("夏季驱虫", "topic2");
        // Each FindFragment's onRefresh is called directly, as the pull-down gesture would call
        // it.
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FindFragment) {
                ((FindFragment) fragment).onRefresh();
            }
        }
        Net.await(() -> shows(main, "夏季驱虫"));
        // Reloading keeps the topic published before it.
        assertTrue(shows(main, "狗狗营养"));
        // a topic entry (the grid's first cell under the full-width header row of three) opens the topic
        LineGridView grid = (LineGridView) main.findViewById(R.id.find_headergrid_view);
        // With three columns, position getNumColumns() is 3, the first cell below the header row.
        grid.performItemClick(null, grid.getNumColumns(), 0);
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicDetailsListActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("1", topic.getStringExtra("topic_id"));

        ConvenientBanner banner = (ConvenientBanner) main.findViewById(R.id.convenient_banner);
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        // The banner's first page is the first child of its ViewPager. Clicking it opens the web
        // page with the banner's link and title.
        pager.getChildAt(0).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(CouponWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://app.example/page/clinic", web.getStringExtra("url"));
        assertEquals("春季义诊", web.getStringExtra("name"));
    }

    /** Clicks a button whose handler ignores a second click within half a second (Utils.isFastClick). */
    private static void clickButton(View root, int id) throws InterruptedException {
        // 600 ms is past the 500 ms window, so every click in the test is taken.
        Thread.sleep(600);
        Net.click(root, id);
    }

    @Test
    public void findTabButtonsOpenTheDogWalkTheIfawPageAfterLoginAndTheCollarBinding() throws Exception {
        Find.publishWeal("流浪狗救助", "捐积分救助流浪狗", "http://app.example/weal/1", "weal1", 0);
        Find.publishWealDescription("http://app.example/weal/about");
        MainActivity main = openFindTab();
        // The dog-walk button switches tabs instead of opening a screen, and back returns to the
        // find tab.
        clickButton(root(main), R.id.btn_dogtrace);
        assertEquals(MainActivity.TAB_WALK, main.getTabIndex());
        main.onBackPressed();
        assertEquals(MainActivity.TAB_FIND, main.getTabIndex());

        // Logged out, the donate button shows the login toast and starts the login screen.
        clickButton(root(main), R.id.btn_donate);
        assertEquals(main.getString(R.string.login_guide_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The same main screen, now logged in, opens the donation page.
        register("13800138001");
        clickButton(root(main), R.id.btn_donate);
        Intent ifawIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(IFAWActivity.class.getName(), ifawIntent.getComponent().getClassName());
        IFAWActivity ifaw = Robolectric.buildActivity(IFAWActivity.class, ifawIntent).setup().get();
        Net.await(() -> shows(ifaw, "捐积分救助流浪狗"));
        // 说明 (the title bar's right icon) opens the activity description's page
        Net.click(root(ifaw), R.id.title_bar_menu);
        assertEquals("http://app.example/weal/about", shadowOf(ifaw).getNextStartedActivity().getStringExtra("url"));

        // The mall button starts ScanBleDeviceActivity.
        clickButton(root(main), R.id.btn_mall);
        assertEquals(ScanBleDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A hospital account (a new user) adds its hospital with the request the hospital join screen makes. */
    static long addHospital(String phone, String name, String address, double lat, double lng) throws Exception {
        // Registering logs the new phone in, so the uid sent below is that user's.
        register(phone);
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(Config.getUserId(DogDoctor.instance())));
        params.put("name", name);
        params.put("address", address);
        params.put("latitude", String.valueOf(lat));
        params.put("longitude", String.valueOf(lng));
        // The hid is read from data.hid in the reply. An error reply isn't that JSON and makes the
        // call throw.
        return new JSONObject(post("https://api.petclinic.example/hospital/v2/hospitaladd", params))
                .getJSONObject("data").getLong("hid");
    }

    /** The logged-in user reviews a hospital with the request the review screen makes. */
    static void review(long hid, int rate, String content) {
        // The review is sent as whichever user was logged in last.
        Map<String, String> params = new HashMap<>();
        params.put("hid", String.valueOf(hid));
        params.put("rate", String.valueOf(rate));
        params.put("content", content);
        post("http://service.example/hospital/v1/commentadd", params);
    }

    static String post(String url, Map<String, String> params) {
        // A one-element array lets both lambdas store the reply. An error is stored through
        // String.valueOf, which never returns null, so an error also ends the wait.
        final String[] reply = new String[1];
        NetworkRequest.post(url, params, response -> reply[0] = response, error -> reply[0] = String.valueOf(error));
        Net.await(() -> reply[0] != null);
        return reply[0];
    }

    static void feedLocation(double lat, double lng) {
        // Permissions are granted and the network provider enabled first, so the simulated fix is
        // delivered to the app.
        shadowOf(DogDoctor.instance()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) DogDoctor.instance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        // Idling runs the location listeners and what they post before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    static ListView hospitalList(HospitalListActivity activity, int tab) {
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
        return (ListView) fragment.getView().findViewById(R.id.list_view);
    }

    static List<String> names(ListView listView) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each adapter item must be a Hospital, or the cast throws.
            names.add(((Hospital) listView.getAdapter().getItem(i)).name);
        }
        return names;
    }

    @Test
    public void hospitalListShowsNearbyHospitalsByDistanceAndByRatingFindsThemBySearchAndOpensTheirDetail() throws Exception {
        long near = addHospital("13800138010", "仁心宠物医院", "北京朝阳路1号", 39.90, 116.40);
        long far = addHospital("13800138011", "安康动物医院", "北京海淀路2号", 39.95, 116.45);
        // The Shanghai hospital must stay out of both lists, whose count is 2 at the Beijing
        // location.
        addHospital("13800138012", "申城宠物医院", "上海南京路3号", 31.23, 121.47);
        register("13800138013");
        // One user rates the far hospital 5 and the near one 2, so the rating tab puts the far one
        // first and the distance tab the near one.
        review(far, 5, "医生很耐心");
        review(near, 2, "排队太久");

        HospitalListActivity list = Robolectric.buildActivity(HospitalListActivity.class).setup().get();
        feedLocation(39.90, 116.40);
        Net.await(() -> hospitalList(list, 0).getCount() == 2 && hospitalList(list, 1).getCount() == 2);
        assertEquals(Arrays.asList("仁心宠物医院", "安康动物医院"), names(hospitalList(list, 0)));
        assertEquals(Arrays.asList("安康动物医院", "仁心宠物医院"), names(hospitalList(list, 1)));
        Hospital best = (Hospital) hospitalList(list, 1).getAdapter().getItem(0);
        assertEquals(5f, best.rate, 0.01f);
        assertEquals(1, best.commentNum);
        HospitalTabGroupView tabs = (HospitalTabGroupView) list.findViewById(R.id.tab_group_view);
        // The tab views carry their index as tag. Clicking tag 1 moves the pager to page 1.
        tabs.findViewWithTag(1).performClick();
        assertEquals(1, ((ViewPager) list.findViewById(R.id.view_pager)).getCurrentItem());

        Net.click(root(list), R.id.title_bar_menu);
        Intent searchIntent = shadowOf(list).getNextStartedActivity();
        // The search screen gets the fed latitude as an extra.
        assertEquals(39.90, searchIntent.getDoubleExtra("lat", 0), 1e-9);
        HospitalSearchActivity search = Robolectric.buildActivity(HospitalSearchActivity.class, searchIntent).setup().get();
        Net.click(root(search), R.id.btn_search);
        // Searching with an empty box is refused with a toast.
        assertEquals(search.getString(R.string.search_empty_tip), ShadowToast.getTextOfLatestToast());
        // "海淀" matches only the far hospital's address.
        type(search, R.id.edit_search, "海淀");
        Net.click(root(search), R.id.btn_search);
        ListView found = (ListView) search.findViewById(R.id.list_view);
        Net.await(() -> found.getCount() == 1);
        assertEquals(Arrays.asList("安康动物医院"), names(found));

        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Intent detailIntent = shadowOf(search).getNextStartedActivity();
        assertEquals(far, detailIntent.getLongExtra(HospitalDetailActivity2.HOSPITAL_ID, 0));
        HospitalDetailActivity2 detail = Robolectric.buildActivity(HospitalDetailActivity2.class, detailIntent).setup().get();
        Net.await(() -> shows(detail, "北京海淀路2号") && shows(detail, "医生很耐心"));
        Net.click(root(detail), R.id.btn_send);
        // An empty reply is refused.
        assertEquals(detail.getString(R.string.comment_empty_tip), ShadowToast.getTextOfLatestToast());
        type(detail, R.id.edit_send, "环境干净");
        Net.click(root(detail), R.id.btn_send);
        // the newest review first, above the earlier one (the list holds the header, two reviews and the footer)
        Net.await(() -> ((ListView) detail.findViewById(R.id.list_view)).getCount() == 4);
        // The send box is emptied once the reply has been added.
        assertEquals("", ((EditText) detail.findViewById(R.id.edit_send)).getText().toString());
        assertTrue(shows(detail, "环境干净"));
    }

    @Test
    public void aHospitalIsKeptAmongTheFavouritesUntilCancelled() throws Exception {
        addHospital("13800138015", "仁心宠物医院", "北京朝阳路1号", 39.90, 116.40);
        register("13800138016");
        HospitalListActivity list = Robolectric.buildActivity(HospitalListActivity.class).setup().get();
        feedLocation(39.90, 116.40);
        Net.await(() -> hospitalList(list, 0).getCount() == 1);
        ListView listView = hospitalList(list, 0);
        TextView favorite = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.btn_favorite);
        assertEquals(list.getString(R.string.favorite), favorite.getText().toString());
        favorite.performClick();
        // The label flips only after the request answers. The success toast follows.
        Net.await(() -> list.getString(R.string.cancel_favorite).contentEquals(favorite.getText()));
        assertEquals(list.getString(R.string.favorite_success), ShadowToast.getTextOfLatestToast());
        // the row redrawn still shows the hospital favourited
        TextView redrawn = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.btn_favorite);
        assertEquals(list.getString(R.string.cancel_favorite), redrawn.getText().toString());

        HospitalListActivity again = Robolectric.buildActivity(HospitalListActivity.class).setup().get();
        feedLocation(39.90, 116.40);
        Net.await(() -> hospitalList(again, 0).getCount() == 1);
        // A newly built list loads the favourite state from the server, with hasCollec 1.
        assertEquals(1, ((Hospital) hospitalList(again, 0).getAdapter().getItem(0)).hasCollec);
        // The old row's button, clicked again, cancels the favourite and flips back.
        favorite.performClick();
        Net.await(() -> list.getString(R.string.favorite).contentEquals(favorite.getText()));
    }

    @Test
    public void aHospitalWhoseServiceTagsHoldADoubledCommaIsListedWithItsTagIcons() throws Exception {
        register("13800138025");
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(Config.getUserId(DogDoctor.instance())));
        params.put("name", "仁心宠物医院");
        params.put("address", "北京朝阳路1号");
        params.put("latitude", "39.90");
        params.put("longitude", "116.40");
        // "1,,4" holds an empty entry between the commas. The row shows 2 tag icons, one for each
        // non-empty entry.
        params.put("serviceTags", "1,,4");
        post("https://api.petclinic.example/hospital/v2/hospitaladd", params);
        HospitalListActivity list = Robolectric.buildActivity(HospitalListActivity.class).setup().get();
        feedLocation(39.90, 116.40);
        Net.await(() -> hospitalList(list, 0).getCount() == 1);
        ListView listView = hospitalList(list, 0);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(2, ((android.view.ViewGroup) row.findViewById(R.id.tag_layout)).getChildCount());
    }

    /** Writes a review on the review screen: rating, then text, then the title bar's submit. */
    static void writeReview(CommentActivity comment, int rate, String content) {
        ((RatingBar) comment.findViewById(R.id.rating_bar)).setRating(rate);
        // The rating is set before the text, since the screen checks the rating first, as the
        // review test shows.
        type(comment, R.id.edit_comment, content);
        Net.click(root(comment), R.id.title_bar_right);
        Net.await(comment::isFinishing);
        // Precondition: the rating and text are valid. Otherwise the screen never finishes and the
        // await doesn't end.
        assertEquals(CommentActivity.RESULT_CODE_FINISH, shadowOf(comment).getResultCode());
    }

    @Test
    public void aReviewNeedsARatingAndTextThenShowsInTheHospitalsReviewsAndCountsInItsRating() throws Exception {
        long hid = addHospital("13800138020", "仁心宠物医院", "北京朝阳路1号", 39.90, 116.40);
        register("13800138021");
        HospitalListActivity list = Robolectric.buildActivity(HospitalListActivity.class).setup().get();
        feedLocation(39.90, 116.40);
        Net.await(() -> hospitalList(list, 0).getCount() == 1);
        ListView listView = hospitalList(list, 0);
        // The row's comment button starts the review screen on the list activity.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.btn_comment).performClick();
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // An empty submit is refused for the rating first. With a rating set, it is refused for
        // the empty text.
        Net.click(root(comment), R.id.title_bar_right);
        assertEquals(comment.getString(R.string.rate_empty_tip), ShadowToast.getTextOfLatestToast());
        ((RatingBar) comment.findViewById(R.id.rating_bar)).setRating(4);
        Net.click(root(comment), R.id.title_bar_right);
        assertEquals(comment.getString(R.string.comment_empty_tip), ShadowToast.getTextOfLatestToast());
        writeReview(comment, 4, "服务周到");
        assertEquals(comment.getString(R.string.comment_success), ShadowToast.getTextOfLatestToast());

        // the hospital's page leads to its reviews, where another review is written
        HospitalDetailActivity detail = Robolectric.buildActivity(HospitalDetailActivity.class,
                new Intent().putExtra("hid", (int) hid).putExtra("name", "仁心宠物医院")).setup().get();
        Net.await(() -> shows(detail, "北京朝阳路1号"));
        Net.click(root(detail), R.id.comment_layout);
        Intent listIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        CommentListActivity reviews = Robolectric.buildActivity(CommentListActivity.class, listIntent).setup().get();
        Net.await(() -> shows(reviews, "服务周到"));
        // The second review comes from a new user, registered after the first.
        register("13800138022");
        clickText(root(reviews), reviews.getString(R.string.user_comment));
        Intent writeIntent = shadowOf(reviews).getNextStartedActivityForResult().intent;
        CommentActivity second = Robolectric.buildActivity(CommentActivity.class, writeIntent).setup().get();
        writeReview(second, 2, "排队太久");
        // Handing RESULT_CODE_FINISH back makes the review list reload with both reviews.
        shadowOf(reviews).receiveResult(writeIntent, CommentActivity.RESULT_CODE_FINISH, null);
        Net.await(() -> shows(reviews, "排队太久") && shows(reviews, "服务周到"));

        ListView again = hospitalList(Robolectric.buildActivity(HospitalListActivity.class).setup().get(), 0);
        feedLocation(39.90, 116.40);
        Net.await(() -> again.getCount() == 1);
        Hospital hospital = (Hospital) again.getAdapter().getItem(0);
        // The rating 3 is the average of the two reviews, (4 + 2) / 2, over a commentNum of 2.
        assertEquals(3f, hospital.rate, 0.01f);
        assertEquals(2, hospital.commentNum);
    }

    /** Clicks the visible view showing exactly this text, or the row holding it that takes the click. */
    static void clickText(View root, String text) {
        View view = withText(root, text);
        // A missing text fails here with its name, rather than with a null pointer below.
        assertTrue("no view shows " + text, view != null);
        // The climb stops at the first view with a click listener or at a CompoundButton, which
        // handles its own clicks, or else at the root.
        while (!view.hasOnClickListeners() && !(view instanceof android.widget.CompoundButton)
                && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling runs the handlers that the click posted.
        ShadowLooper.idleMainLooper();
    }

}
