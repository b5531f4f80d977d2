/*
 * Robolectric tests drive the dog-walk tab of MainActivity against a fresh in-process backend.
 * Each test registers a user with a dog, starts the walk with the trace button, feeds simulated
 * GPS fixes through the shadow LocationManager, and stops the walk. The stored "walk" row in Store
 * is then checked against distances summed with AMapUtils. The helpers run in a fixed order:
 * userWithDog, openWalk, startWalk, walk, stopWalk. TreasureMap carries the running service and
 * the treasure's position on to the treasure, dig, prize, points and ranking tests. The fixTime
 * field and the TraceUtils singleton are state shared between helpers.
 */
package com.taltatia.ddoctor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.taltatia.ddoctor.digtreasure.DisRank;
import com.taltatia.ddoctor.digtreasure.FindTreasure;
import com.taltatia.ddoctor.digtreasure.GetTreasureAdress;
import com.taltatia.ddoctor.digtreasure.OpenTreasure;
import com.taltatia.ddoctor.view.FallGoldCoinSurfaceView;
import com.taltatia.ddoctor.dogtrace.TraceService;
import com.taltatia.ddoctor.dogtrace.TraceUtils;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.user.DogSetActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ddoctor.backend.Backend;
import ddoctor.backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DogWalkTest {
    /**
     * Starting point of every walk in this class; walk() sends its first fix here and then moves
     * north in latitude only, so longitude never changes.
     */
    private static final double LAT = 39.98;
    private static final double LNG = 116.30;
    private static final double STEP = 0.00018; // about 20 m north

    private Context app;
    /**
     * Elapsed-realtime stamp of the last simulated fix, in nanoseconds. It starts at zero because
     * JUnit makes a new instance for each test, and each moveTo raises it by ten seconds, so fixes
     * are strictly increasing.
     */
    private long fixTime;

    @Before
    public void setUp() {
        Net.freshBackend();
        app = DogDoctor.instance();
        // Clearing the shared TraceUtils instance stops a trace key left by an earlier test from
        // satisfying walk()'s wait for a new one.
        TraceUtils.getInstance().clear();
    }

    /** Registers and logs in a user through the app, with a dog as the dog screen saves it. */
    private void userWithDog(String phone) {
        // Net.register leaves the logged-in user in Config. The dog list is then replaced, not
        // appended to, so it holds exactly one dog whatever register stored, and it is written
        // back as Gson JSON.
        Net.register(phone);
        UserInfo user = Config.getUserInfo(app);
        DogInfo dog = new DogInfo();
        dog.name = "旺财";
        user.dogs = new ArrayList<>();
        user.dogs.add(dog);
        Config.saveUserInfo(app, new Gson().toJson(user));
    }

    /** MainActivity opened on the dog walk, once the walk's day has come from the backend. */
    private MainActivity openWalk() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.TAB_INDEX, MainActivity.DOG_TRACE)).setup().get();
        // The request asks for DOG_TRACE, and the assertion fixes that this lands on the tab the
        // activity reports as TAB_WALK.
        assertEquals(MainActivity.TAB_WALK, main.getTabIndex());
        // The treasure-map button getting a click listener is taken as the sign that the day's
        // walk data has arrived. A logged-out user is not waited for.
        if (Config.isLogin(app)) {
            Net.await(() -> main.findViewById(R.id.btn_treasure_map).hasOnClickListeners());
        }
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Starts the walk with the button and runs the service the fragment started. */
    private ServiceController<TraceService> startWalk(MainActivity main) {
        // Starting is checked by the button label switching to track_stop. Robolectric only
        // records startService, so the service is built by hand from the recorded intent, created,
        // and given one start command (flags 0, start id 1).
        Net.click(main.findViewById(R.id.trace_layout), R.id.btn_trace);
        assertEquals(app.getString(R.string.track_stop), text(main, R.id.btn_trace));
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(TraceService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(TraceService.class, started).create().startCommand(0, 1);
    }

    /** Feeds a GPS fix, ten seconds after the last one. */
    private void moveTo(double lat, double lng) {
        // Five metres of accuracy keeps the fix fine enough to be counted; the first test shows
        // that a 50 m fix is left out.
        moveTo(lat, lng, 5);
    }

    private void moveTo(double lat, double lng, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        // Wall-clock time comes from the real clock. The elapsed-realtime stamp instead advances
        // by exactly 10 s per fix (10_000_000_000 ns), so the gap between fixes does not depend on
        // how fast the test runs.
        fix.setTime(System.currentTimeMillis());
        fixTime += 10_000_000_000L;
        fix.setElapsedRealtimeNanos(fixTime);
        // The shadow hands the fix to registered listeners. Idling the main looper then runs
        // whatever they posted, so views reflect the fix before moveTo returns.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** Walks north from the start in 20 m steps; answers the metres the walk counts. */
    private float walk(int steps) {
        // The first fix at the start point opens a new walk. The wait needs a trace key that
        // differs from the one held before, and a matching "walk" row in Store, so the steps are
        // not sent before the backend knows the walk.
        String lastKey = TraceUtils.getInstance().getTraceKey();
        moveTo(LAT, LNG);
        Net.await(() -> TraceUtils.getInstance().getTraceKey() != null && !TraceUtils.getInstance().getTraceKey().equals(lastKey)
                && Store.find("walk", "key", TraceUtils.getInstance().getTraceKey()) != null);
        float metres = 0;
        for (int i = 1; i <= steps; i++) {
            moveTo(LAT + i * STEP, LNG);
            // Each leg is about 20 m; for steps = 10 the sum is about 200 m. It is added leg by
            // leg with the same AMapUtils formula that the label and stored distance are compared
            // against.
            metres += AMapUtils.calculateLineDistance(new LatLng(LAT + (i - 1) * STEP, LNG), new LatLng(LAT + i * STEP, LNG));
        }
        return metres;
    }

    /** Stops the walk with the button and ends the service as the fragment asked; answers the stored walk. */
    private JSONObject stopWalk(MainActivity main, ServiceController<TraceService> service) {
        // The key is captured before stopping, so the stored walk can be found afterwards whatever
        // stopping does to TraceUtils.
        String key = TraceUtils.getInstance().getTraceKey();
        Net.click(main.findViewById(R.id.trace_layout), R.id.btn_trace);
        assertEquals(app.getString(R.string.track_start), text(main, R.id.btn_trace));
        // The fragment's stopService is only recorded by the shadow. The test checks that record,
        // then destroys the service itself so its teardown runs.
        assertEquals(TraceService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        JSONObject walk = Store.find("walk", "key", key);
        // The wait polls the same object Store.find returned, so it only ends if that row is
        // updated in place with a positive end_ms.
        Net.await(() -> walk.optLong("end_ms") > 0);
        return walk;
    }

    @Test
    public void walkShowsDistanceAndTimeGrowingAndIsSavedWhenStopped() throws Exception {
        userWithDog("13800138001");
        MainActivity main = openWalk();
        // Before any walk, the day's distance shows as five zero-padded digits.
        assertEquals("00000", text(main, R.id.distance_text));
        ServiceController<TraceService> service = startWalk(main);

        float metres = walk(10);
        // The label is %05d of the truncated float sum: 199.6 m shows as 00199.
        assertEquals(String.format("%05d", (int) metres), text(main, R.id.distance_text));
        moveTo(LAT + 11 * STEP, LNG, 50); // a GPS fix this coarse is left out
        moveTo(LAT + 0.01, LNG); // so is a jump of a kilometre
        // Neither the coarse fix nor the jump adds distance, so the label keeps the ten-step
        // total.
        assertEquals(String.format("%05d", (int) metres), text(main, R.id.distance_text));
        // A real second passes and the looper is advanced one second, so the timer label can tick
        // to at least 1.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Integer.parseInt(text(main, R.id.label_second)) >= 1);

        JSONObject walk = stopWalk(main, service);
        assertEquals(metres, walk.getDouble("distance"), 0.01);
        // Eleven points are stored: the start fix plus ten steps, without the coarse fix or the
        // jump. Index 10 is the last step's latitude.
        assertEquals(11, walk.getJSONArray("points").length());
        assertEquals(LAT + 10 * STEP, walk.getJSONArray("points").getJSONArray(10).getDouble(0), 1e-9);
        // Config keeps the day's distance as whole metres, matching the truncated label.
        assertEquals((int) metres, Config.getTraceDistance(app));
    }

    @Test
    public void reopenedWalkShowsTodaysTotalsOfTheDaysWalks() throws Exception {
        userWithDog("13800138002");
        MainActivity main = openWalk();
        ServiceController<TraceService> service = startWalk(main);
        float first = walk(10);
        Thread.sleep(1100);
        JSONObject firstWalk = stopWalk(main, service);

        MainActivity again = openWalk();
        // The expected time comes from the stored millisecond stamps: a walk of 1300 ms gives 1
        // second, shown as 00 minutes and 01 seconds.
        long seconds = (firstWalk.getLong("end_ms") - firstWalk.getLong("start_ms")) / 1000;
        assertTrue(seconds >= 1);
        assertEquals(String.format("%05d", (int) first), text(again, R.id.distance_text));
        assertEquals(String.format("%02d", seconds / 60), text(again, R.id.label_minute));
        assertEquals(String.format("%02d", seconds % 60), text(again, R.id.label_second));

        service = startWalk(again);
        float second = walk(5);
        // During the second walk, the label adds the first walk's whole metres to the live float
        // distance before truncating: 199 + 99.8 shows 00298.
        assertEquals(String.format("%05d", (int) (second + (int) first)), text(again, R.id.distance_text));
        JSONObject secondWalk = stopWalk(again, service);
        MainActivity third = openWalk();
        // After both walks, the total is the sum of the stored distances truncated once. This can
        // be one more than adding the truncated parts: 199.6 + 99.8 gives 299, not 298.
        assertEquals(String.format("%05d", (long) (firstWalk.getDouble("distance") + secondWalk.getDouble("distance"))),
                text(third, R.id.distance_text));
    }

    /** Walks until the day's treasure map opens (a second, as the test's backend says) and follows the dialog to the treasure's map. */
    private TreasureMap walkToTreasureMap(MainActivity main) throws Exception {
        TreasureMap holder = new TreasureMap();
        holder.service = startWalk(main);
        holder.metres = walk(10);
        // After a real second, the looper is advanced one second on each poll until a dialog is
        // showing, so delayed messages posted during the walk come due.
        Thread.sleep(1100);
        Net.await(() -> {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        // The first stored treasure is taken as the one the dialog offers, and the started
        // intent's latitude is checked against it.
        JSONObject treasure = Store.all("treasure").get(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.treasure_open).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FindTreasure.class.getName(), intent.getComponent().getClassName());
        assertEquals(treasure.getDouble("lat"), intent.getDoubleExtra("lat", 0), 1e-9);
        holder.find = Robolectric.buildActivity(FindTreasure.class, intent).setup().get();
        holder.lat = treasure.getDouble("lat");
        holder.lng = treasure.getDouble("lng");
        return holder;
    }

    /**
     * Carries what walkToTreasureMap produced: the running service for a later stopWalk, the
     * opened FindTreasure screen, the walked metres and the treasure's stored position.
     */
    private static final class TreasureMap {
        ServiceController<TraceService> service;
        FindTreasure find;
        float metres;
        double lat;
        double lng;
    }

    /** Digs where the walker stands: answers the dialog FindTreasure shows. */
    private Dialog dig(FindTreasure find) {
        // Clicks start_dig inside the activity's decor view and returns whatever dialog was shown
        // last, for the caller to look for deny or open buttons.
        Net.click(find.getWindow().getDecorView(), R.id.start_dig);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void treasureNearTheWalkIsFoundOnTheMapAndAPrizeAsksForAnAddress() throws Exception {
        // The one-second treasure delay and the stocked prize are set up before walking. The
        // treasure found is then named after the prize, as the open screen shows.
        Backend.walkTreasureAfter(1);
        userWithDog("13800138003");
        Backend.stockTreasure(1, "狗粮一袋");
        MainActivity main = openWalk();
        TreasureMap t = walkToTreasureMap(main);
        double placed = AMapUtils.calculateLineDistance(new LatLng(LAT + 10 * STEP, LNG), new LatLng(t.lat, t.lng));
        // The treasure lies about 100 to 300 m from the last step; the extra metre at each end
        // allows for rounding.
        assertTrue(placed >= 99 && placed <= 301);

        MapView map = (MapView) t.find.findViewById(R.id.map);
        List<Marker> markers = map.getMap().getMapScreenMarkers();
        // Marker 0 is the treasure and marker 1 the walker, and the camera is centred on the
        // treasure.
        assertEquals(t.lat, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(LAT + 10 * STEP, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals(t.lat, map.getMap().getCameraPosition().target.latitude, 1e-9);

        moveTo(t.lat + 0.0045, t.lng); // about 500 m away
        // The walker marker follows the new fix, and the distance text holds the rounded metres,
        // about 500.
        assertEquals(t.lat + 0.0045, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals(t.find.getString(R.string.findtreasure_dis, "" + Math.round(AMapUtils.calculateLineDistance(
                new LatLng(t.lat + 0.0045, t.lng), new LatLng(t.lat, t.lng)))), ((TextView) t.find.findViewById(R.id.findtreasure_dis)).getText().toString());
        // At that distance, digging gives a dialog with treasure_deny, which is dismissed by
        // clicking it.
        Dialog deny = dig(t.find);
        assertTrue(deny.findViewById(R.id.treasure_deny) != null);
        deny.findViewById(R.id.treasure_deny).performClick();

        moveTo(t.lat + 0.00045, t.lng); // about 50 m away
        dig(t.find).findViewById(R.id.treasure_open).performClick();
        Intent open = shadowOf(t.find).getNextStartedActivity();
        assertEquals(OpenTreasure.class.getName(), open.getComponent().getClassName());
        OpenTreasure opened = Robolectric.buildActivity(OpenTreasure.class, open).setup().get();
        assertEquals("狗粮一袋", ((TextView) opened.findViewById(R.id.treasure_name)).getText().toString());
        ViewGroup content = (ViewGroup) opened.findViewById(android.R.id.content);
        // The falling-coin view is the last child added to the content frame, so it draws above
        // the screen's layout.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof FallGoldCoinSurfaceView);

        Net.click(opened.getWindow().getDecorView(), R.id.treasure_get);
        Intent address = shadowOf(opened).getNextStartedActivity();
        assertEquals(GetTreasureAdress.class.getName(), address.getComponent().getClassName());
        GetTreasureAdress form = Robolectric.buildActivity(GetTreasureAdress.class, address).setup().get();
        View root = form.getWindow().getDecorView();
        // Saving with every field empty is refused, and the toast asks for the name first.
        Net.click(root, R.id.btn_save_address);
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.get_name)).setText("张三");
        ((EditText) form.findViewById(R.id.get_phone)).setText("13800138003");
        ((EditText) form.findViewById(R.id.get_adress)).setText("北京市海淀区中关村大街1号");
        Net.click(root, R.id.btn_save_address);
        Net.await(form::isFinishing);
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        JSONObject treasure = Store.all("treasure").get(0);
        assertTrue(treasure.getBoolean("earned"));
        assertEquals("北京市海淀区中关村大街1号", treasure.getJSONObject("ext").getString("addr"));
        // The main screen's four-digit treasure count already includes the claim.
        assertEquals("0001", text(main, R.id.total_treasure_count));

        // Once the day's treasure is claimed, the map button answers with tip 03.
        main.findViewById(R.id.btn_treasure_map).performClick();
        assertEquals(app.getString(R.string.dag_trance_tip_03), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pointsTreasureIsWorthTheDaysDistanceAndIsEarnedOnce() throws Exception {
        Backend.walkTreasureAfter(1);
        userWithDog("13800138004");
        MainActivity main = openWalk();
        TreasureMap t = walkToTreasureMap(main);
        // Points are whole hundreds of metres walked, with a minimum of one. The cast comes before
        // the division: 199.6 m gives 1, and 350 m would give 3.
        int points = Math.max(1, (int) t.metres / 100);
        assertEquals(points + "积分", Store.all("treasure").get(0).getString("name"));

        // This fix is about 25 m east of the treasure (0.0003 degrees of longitude at this
        // latitude), which is near enough to open it.
        moveTo(t.lat, t.lng + 0.0003);
        dig(t.find).findViewById(R.id.treasure_open).performClick();
        OpenTreasure opened = Robolectric.buildActivity(OpenTreasure.class, shadowOf(t.find).getNextStartedActivity()).setup().get();
        Net.click(opened.getWindow().getDecorView(), R.id.treasure_get);
        Net.await(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(points, Store.find("user", "phone", "13800138004").getInt("score"));
        assertEquals("0001", text(main, R.id.total_treasure_count));

        // A second claim of the same treasure is refused with a toast, and the score is unchanged.
        Net.click(opened.getWindow().getDecorView(), R.id.treasure_get);
        Net.await(() -> "宝藏已经领取过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(points, Store.find("user", "phone", "13800138004").getInt("score"));
    }

    @Test
    public void rankingsListTheDaysAndWeeksWalkersByDistance() throws Exception {
        userWithDog("13800138005");
        MainActivity first = openWalk();
        ServiceController<TraceService> service = startWalk(first);
        // The first user walks ten steps and the second, still logged in when the ranking opens,
        // walks four.
        float far = walk(10);
        stopWalk(first, service);
        userWithDog("13800138006");
        MainActivity main = openWalk();
        service = startWalk(main);
        float near = walk(4);
        stopWalk(main, service);

        main.findViewById(R.id.btn_rank).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DisRank.class.getName(), intent.getComponent().getClassName());
        DisRank rank = Robolectric.buildActivity(DisRank.class, intent).setup().get();
        ListView list = (ListView) rank.findViewById(R.id.rank_list);
        Net.await(() -> list.getAdapter().getCount() == 3); // two walkers and the footer
        View top = list.getAdapter().getView(0, null, list);
        // The top row is the first phone, 13800138005, which walked farther.
        assertEquals("狗友8005", ((TextView) top.findViewById(R.id.user_name)).getText().toString());
        // The list row formats the distance from a string, while the own-rank row below takes an
        // int; both are truncated.
        assertEquals(rank.getString(R.string.disrank_day_dis, (int) far + ""), ((TextView) top.findViewById(R.id.rank_dis)).getText().toString());
        // The logged-in nearer walker sees rank 2 and their own distance.
        assertEquals(rank.getString(R.string.disrank_tip_04, 2), ((TextView) rank.findViewById(R.id.rank)).getText().toString());
        assertEquals(rank.getString(R.string.disrank_day_dis, (int) near), ((TextView) rank.findViewById(R.id.rank_dis)).getText().toString());
        assertEquals(rank.getString(R.string.disrank_tip_02, 0, 2), ((TextView) rank.findViewById(R.id.rank_tip)).getText().toString());

        // In the week view, the same two walks keep their order, now shown in the week's distance
        // format.
        Net.click(rank.getWindow().getDecorView(), R.id.rank_week);
        Net.await(() -> rank.getString(R.string.disrank_tip_05, 2).equals(((TextView) rank.findViewById(R.id.rank)).getText().toString()));
        assertEquals(rank.getString(R.string.disrank_week_dis, (int) far + ""),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rank_dis)).getText().toString());
    }

    @Test
    public void startingAWalkNeedsALoginGpsAndADog() {
        // Nobody is logged in yet, so the trace button opens LoginActivity for a result instead of
        // starting.
        MainActivity main = openWalk();
        Net.click(main.findViewById(R.id.trace_layout), R.id.btn_trace);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        userWithDog("13800138007");
        UserInfo user = Config.getUserInfo(app);
        // Emptying the dog list leaves a logged-in user without a dog. The button then opens
        // DogSetActivity with optype 100, and the label stays track_start.
        user.dogs = null;
        Config.saveUserInfo(app, new Gson().toJson(user));
        main = openWalk();
        Net.click(main.findViewById(R.id.trace_layout), R.id.btn_trace);
        Intent dogAdd = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DogSetActivity.class.getName(), dogAdd.getComponent().getClassName());
        assertEquals(100, dogAdd.getIntExtra("optype", 0));
        assertEquals(app.getString(R.string.track_start), text(main, R.id.btn_trace));

        // With GPS turned off in the shadow, the button shows a toast and opens the location
        // settings screen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Net.click(main.findViewById(R.id.trace_layout), R.id.btn_trace);
        assertEquals("请先打开gps", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void treasureMapTellsWhenItIsNotTimeOrTheWalkIsStopped() throws Exception {
        Backend.walkTreasureAfter(1);
        userWithDog("13800138008");
        MainActivity main = openWalk();
        // Before any walk, the map button answers with tip 01. After the treasure has come and the
        // walk is stopped, it answers with tip 02.
        main.findViewById(R.id.btn_treasure_map).performClick();
        assertEquals(app.getString(R.string.dag_trance_tip_01), ShadowToast.getTextOfLatestToast());

        TreasureMap t = walkToTreasureMap(main);
        stopWalk(main, t.service);
        main.findViewById(R.id.btn_treasure_map).performClick();
        assertEquals(app.getString(R.string.dag_trance_tip_02), ShadowToast.getTextOfLatestToast());
    }
}
