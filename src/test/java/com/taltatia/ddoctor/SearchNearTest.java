/*
 * Robolectric tests for the nearby screen (SearchNearActivity) and the standalone nearby hospital
 * list screen. Each test seeds hospitals or registered users with positions through the FindTest
 * and Net helpers, opens the screen, feeds one location fix, waits on Net.await for the
 * asynchronous answer, then checks map markers, list order, row contents, and the intents or
 * results that clicks produce. The small helpers find the visible fragment of a type, its map,
 * markers by title, and list views. Setup order matters: the user id read from Config after the
 * last register call is the one the test treats as itself.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.root;
import static com.taltatia.ddoctor.Net.register;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.taltatia.ddoctor.circle.ChattingActivity;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.model.SearchNearDogfriendListDoc;
import com.taltatia.ddoctor.model.SearchNearHospitalListDoc;
import com.taltatia.ddoctor.search.SearchNearActivity;
import com.taltatia.ddoctor.search.SearchNearHospitalListActity;
import com.taltatia.ddoctor.search.SearchNearListDogFriendFragment;
import com.taltatia.ddoctor.search.SearchNearListHospitalFragment;
import com.taltatia.ddoctor.search.SearchNearMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nearby: hospitals and dog friends around the user's position, on the map and on a list. */
@RunWith(RobolectricTestRunner.class)
public class SearchNearTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test seeds its own hospitals and users on top of what
        // Net.freshBackend provides.
        Net.freshBackend();
    }

    private static <T extends Fragment> T fragment(SearchNearActivity near, Class<T> type) {
        // Only visible fragments count, so after a map/list or type switch the result follows what
        // is on screen; hidden fragments of the same type are skipped.
        for (Fragment fragment : near.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
        }
        // Failing here ends the test with the fragment type's name instead of a later
        // NullPointerException.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static AMap map(SearchNearActivity near) {
        // Works only while the map fragment is visible; after switching to the list, fragment
        // throws.
        return fragment(near, SearchNearMapFragment.class).mapView.getMap();
    }

    // the markers of hospitals or dog friends (the user's own marker carries nothing)
    private static List<String> markerTitles(AMap map) {
        // Titles keep the order getMapScreenMarkers returns, and the tests compare that order
        // exactly.
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMapScreenMarkers()) {
            if (marker.getObject() != null) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    private static Marker marker(AMap map, String title) {
        // Unlike markerTitles, this also matches the user's own marker; title.equals tolerates
        // markers with a null title.
        for (Marker marker : map.getMapScreenMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static ListView list(Fragment fragment, int id) {
        // getView is only non-null once the fragment's view exists, so callers look up lists after
        // setup.
        return (ListView) fragment.getView().findViewById(id);
    }

    /** The logged-in user opens the nearby map at a position (and is seen there by others). */
    private static void lookAround(double lat, double lng) {
        // setup drives create, start and resume, so the location request is pending before the fix
        // is fed.
        SearchNearActivity nearby = Robolectric.buildActivity(SearchNearActivity.class).setup().get();
        FindTest.feedLocation(lat, lng);
        // the user's own marker comes with the answer
        Net.await(() -> map(nearby).getMapScreenMarkers().size() == 1);
    }

    /** Picks hospitals or dog friends in the title bar's type menu. */
    private static void chooseType(SearchNearActivity near, int position) {
        // The type button opens a popup; the shadow of the application hands back the most recent
        // one.
        Net.click(root(near), R.id.searchrightType);
        PopupWindow popup = shadowOf(DogDoctor.instance()).getLatestPopupWindow();
        ListView types = (ListView) popup.getContentView().findViewById(R.id.editdatalist);
        // Position 0 selects hospitals and 1 dog friends, as the tests use it; the position
        // doubles as the item id.
        types.performItemClick(types.getAdapter().getView(position, null, types), position, position);
    }

    @Test
    public void hospitalsNearTheUserAreOnTheMapAndOnTheListByDistanceAndOpenTheirDetail() throws Exception {
        long near = FindTest.addHospital("13800138200", "仁心宠物医院", "北京朝阳路1号", 39.90, 116.40);
        long far = FindTest.addHospital("13800138201", "安康动物医院", "北京海淀路2号", 39.95, 116.45);
        // The Shanghai hospital sits far from the fix, so only the two Beijing hospitals are
        // expected on the map.
        FindTest.addHospital("13800138202", "申城宠物医院", "上海南京路3号", 31.23, 121.47);

        // the home header's hospital button (HomeMainLayout) opens the nearby map of hospitals
        SearchNearActivity nearby = Robolectric.buildActivity(SearchNearActivity.class).setup().get();
        // The fix lies exactly on the first hospital's coordinates.
        FindTest.feedLocation(39.90, 116.40);
        AMap map = map(nearby);
        Net.await(() -> markerTitles(map).size() == 2);
        assertEquals(Arrays.asList("仁心宠物医院", "安康动物医院"), markerTitles(map));
        Marker marker = marker(map, "安康动物医院");
        // Calling the listener directly stands in for a tap and is what brings up the info window
        // read next.
        map.getOnMarkerClickListener().onMarkerClick(marker);
        View info = map.getInfoWindow();
        assertEquals("安康动物医院", ((TextView) info.findViewById(R.id.search_near_map_hospital_title)).getText().toString());
        info.performClick();
        Intent detail = shadowOf(nearby).getNextStartedActivity();
        assertEquals(HospitalDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The hospital id travels as an int extra and is compared with the long id returned when
        // seeding.
        assertEquals(far, detail.getIntExtra("hid", 0));

        Net.click(root(nearby), R.id.searchnearlist);
        // The second fix, 39.94/116.44, is 0.01 from the second hospital in each coordinate but
        // 0.04 from the first, so the list must put 安康动物医院 first.
        FindTest.feedLocation(39.94, 116.44);
        ListView hospitals = list(fragment(nearby, SearchNearListHospitalFragment.class), R.id.search_near_hospital_list);
        Net.await(() -> hospitals.getCount() == 2);
        assertEquals("安康动物医院", ((SearchNearHospitalListDoc.HospitalItem) hospitals.getItemAtPosition(0)).name);
        View row = hospitals.getAdapter().getView(1, null, hospitals);
        // Row 1 is the farther hospital; its distance label must end in the kilometre unit.
        assertTrue(((TextView) row.findViewById(R.id.search_near_list_hospital_distance)).getText().toString().endsWith("公里"));
        hospitals.performItemClick(row, 1, 1);
        detail = shadowOf(nearby).getNextStartedActivity();
        assertEquals(near, detail.getIntExtra("hid", 0));
        // Clicking a list row passes the hospital's name as well as its id, unlike the info window
        // check above.
        assertEquals("仁心宠物医院", detail.getStringExtra("name"));
    }

    @Test
    public void dogFriendsNearTheUserAreOnTheMapWhereOneOpensTheChat() throws Exception {
        // a dog friend is near where they last looked around
        register("13800138210");
        // Each lookAround leaves the just-registered user at that position; the Shanghai user
        // stays out of range.
        long friend = Config.getUserId(DogDoctor.instance());
        lookAround(39.91, 116.41);
        register("13800138212");
        lookAround(31.23, 121.47);
        register("13800138211");
        long me = Config.getUserId(DogDoctor.instance());

        SearchNearActivity nearby = Robolectric.buildActivity(SearchNearActivity.class).setup().get();
        // The type is switched before the fix, so the first query is already for dog friends.
        chooseType(nearby, 1);
        FindTest.feedLocation(39.90, 116.40);
        AMap map = map(nearby);
        Net.await(() -> markerTitles(map).size() == 2);
        // The current user appears on the map too, placed at the fix; titles end in the last four
        // digits of each user's phone, as the assertions show.
        assertEquals(Arrays.asList("狗友8211", "狗友8210"), markerTitles(map));
        map.getOnMarkerClickListener().onMarkerClick(marker(map, "狗友8210"));
        Net.click(map.getInfoWindow(), R.id.search_near_map_dogfriend_sendmsg);
        Intent chat = shadowOf(nearby).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend, chat.getLongExtra("to_user_id", 0));
        assertEquals(me, chat.getLongExtra("user_id", 0));
        // oneself is on the map too, but takes no message
        map.getOnMarkerClickListener().onMarkerClick(marker(map, "狗友8211"));
        Net.click(map.getInfoWindow(), R.id.search_near_map_dogfriend_sendmsg);
        // The toast replaces the chat; the assertion depends on its Chinese text staying
        // unchanged.
        assertEquals("不能给自己发送消息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDogFriendListLeavesOneselfOutAndTakesMessagesFromALoggedInUserWithoutADog() throws Exception {
        register("13800138220");
        lookAround(39.91, 116.41);
        register("13800138221");

        SearchNearActivity nearby = Robolectric.buildActivity(SearchNearActivity.class,
                new Intent().putExtra("showtype", 2)).setup().get();
        // The latest toast is still the registration one, so opening the screen showed no toast of
        // its own.
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        FindTest.feedLocation(39.90, 116.40);
        ListView friends = list(fragment(nearby, SearchNearListDogFriendFragment.class), R.id.search_near_dogfiend_list);
        // The count stays at one: the current user, also placed at the fix, is left out of the
        // list.
        Net.await(() -> friends.getCount() == 1);
        SearchNearDogfriendListDoc.DogFriendItem friend = (SearchNearDogfriendListDoc.DogFriendItem) friends.getItemAtPosition(0);
        assertEquals("狗友8220", friend.name);
        View row = friends.getAdapter().getView(0, null, friends);
        // The friend registered no dog, so the dog-name view is hidden but keeps its layout space.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.search_near_list_dogfriend_dogname).getVisibility());
        row.findViewById(R.id.search_near_list_dogfriend_sendmessage).performClick();
        assertEquals(friend.uid, shadowOf(nearby).getNextStartedActivity().getLongExtra("to_user_id", 0));
    }

    @Test
    public void theNearbyHospitalListScreenListsHospitalsByDistance() throws Exception {
        FindTest.addHospital("13800138230", "仁心宠物医院", "北京朝阳路1号", 39.90, 116.40);
        FindTest.addHospital("13800138231", "安康动物医院", "北京海淀路2号", 39.95, 116.45);
        SearchNearHospitalListActity screen = Robolectric.buildActivity(SearchNearHospitalListActity.class).setup().get();
        // This fix is nearer the second hospital, so it must head the list.
        FindTest.feedLocation(39.96, 116.46);
        ListView hospitals = (ListView) screen.findViewById(R.id.search_near_hospital_list);
        Net.await(() -> hospitals.getCount() == 2);
        assertEquals("安康动物医院", ((SearchNearHospitalListDoc.HospitalItem) hospitals.getItemAtPosition(0)).name);
        // SearchTest.texts gathers the title bar's texts; the screen's heading must be among them.
        assertTrue(SearchTest.texts((ViewGroup) screen.findViewById(R.id.title_bar)).contains(screen.getString(R.string.search_near_hospital)));
    }

    @Test
    public void aVetRecommendingAHospitalPicksOneFromTheNearbyList() throws Exception {
        long hid = FindTest.addHospital("13800138240", "仁心宠物医院", "北京朝阳路1号", 39.90, 116.40);
        // the vet's reply screen (QuestionReplyDetailActivity) asks the nearby list for a hospital
        SearchNearActivity nearby = Robolectric.buildActivity(SearchNearActivity.class,
                new Intent().putExtra("showtype", 1)).setup().get();
        FindTest.feedLocation(39.91, 116.41);
        ListView hospitals = list(fragment(nearby, SearchNearListHospitalFragment.class), R.id.search_near_hospital_list);
        Net.await(() -> hospitals.getCount() == 1);
        hospitals.performItemClick(hospitals.getAdapter().getView(0, null, hospitals), 0, 0);
        // Picking finishes the screen at once and returns RESULT_OK to the caller.
        assertTrue(nearby.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(nearby).getResultCode());
        Intent picked = shadowOf(nearby).getResultIntent();
        assertEquals(hid, ((SearchNearHospitalListDoc.HospitalItem) picked.getSerializableExtra("HospitalItem")).hid);
        // The result carries the whole serialized item plus its distance text in kilometres.
        assertTrue(picked.getStringExtra("distance").endsWith("公里"));
    }

    @Test
    public void bothNearbyListsLoadWhenTheScreenWasPausedBeforeTheFirstFix() throws Exception {
        register("13800138251");
        lookAround(39.91, 116.41);
        FindTest.addHospital("13800138250", "仁心宠物医院", "北京朝阳路1号", 39.90, 116.40);
        register("13800138252");

        // the dog friend list, then the hospital list; the user switches away and comes back before any fix
        ActivityController<SearchNearActivity> controller = Robolectric.buildActivity(SearchNearActivity.class,
                new Intent().putExtra("showtype", 2)).setup();
        SearchNearActivity nearby = controller.get();
        // Switching to hospitals hides the dog-friend fragment while both stay attached.
        chooseType(nearby, 0);
        // Idling the main looper runs pending work, such as fragment transactions, before the
        // lifecycle cycle.
        ShadowLooper.idleMainLooper();
        // The full pause-to-resume round trip happens before any location fix has arrived.
        controller.pause().stop().restart().start().resume();
        FindTest.feedLocation(39.90, 116.40);

        // Lookup by tag is needed because fragment() only returns the visible one, and the
        // dog-friend list is hidden here.
        ListView hospitals = list(nearby.getSupportFragmentManager().findFragmentByTag("sHospitalfrg"),
                R.id.search_near_hospital_list);
        ListView friends = list(nearby.getSupportFragmentManager().findFragmentByTag("sDogfriendfrg"),
                R.id.search_near_dogfiend_list);
        // Both lists must fill from the single fix fed after the restart.
        Net.await(() -> hospitals.getCount() == 1 && friends.getCount() == 1);
        assertEquals("仁心宠物医院", ((SearchNearHospitalListDoc.HospitalItem) hospitals.getItemAtPosition(0)).name);
        assertEquals("狗友8251", ((SearchNearDogfriendListDoc.DogFriendItem) friends.getItemAtPosition(0)).name);
    }
}
