/*
 * Robolectric tests of the collar features: binding a collar to a dog by Bluetooth scan, the
 * collar home's map, calling and mode setting, the follow distance, fences and the warning
 * service, daily routes, dog management and ordering collars. setUp empties the backend through
 * Net and keeps the application context for system services. Flows chain through helpers: register
 * a phone, open the find tab's collar button with collarButton, then bind simulates a scan result
 * and fills in the dog screen, which ends on XiaoQHomeActivity. menu opens entries of a screen's
 * popup menu. Collar positions are fed in with Xiaoq.report. Net.await polls for asynchronous
 * answers, and idle moves the main looper's clock so timed work runs.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.root;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.withText;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.taltatia.ddoctor.account.GoodSubmitForXiaoQActivity;
import com.taltatia.ddoctor.account.GoodXiaoqOrderInfoActivity;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.user.DogSetActivity;
import com.taltatia.ddoctor.xiaoQ.ScanBleDeviceActivity;
import com.taltatia.ddoctor.xiaoQ.XiaoQHomeActivity;
import com.taltatia.ddoctor.xiaoq.XiaoqBind;
import com.taltatia.ddoctor.xiaoq.XiaoqFence;
import com.taltatia.ddoctor.xiaoq.XiaoqFollow;
import com.taltatia.ddoctor.xiaoq.XiaoqManageDog;
import com.taltatia.ddoctor.xiaoq.XiaoqRouteFind;
import com.taltatia.ddoctor.xiaoq.XiaoqRouteMap;
import com.taltatia.ddoctor.xiaoq.XiaoqWarnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ddoctor.backend.Xiaoq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XiaoqTest {
    /**
     * Both addresses are handed to the scan callbacks as the advertising device's address; the
     * second collar is bound only in the first test.
     */
    private static final String MAC = "C8:FD:19:3A:52:01";
    private static final String MAC2 = "C8:FD:19:3A:52:02";
    /**
     * The dog's base position; tests move it or the phone by offsets such as 0.01 degree of
     * latitude, about 1.1 km.
     */
    private static final double LAT = 39.98;
    private static final double LNG = 116.30;

    /**
     * The application context from DogDoctor.instance(), used to reach the location and
     * notification services.
     */
    private Context app;

    @Before
    public void setUp() {
        Net.freshBackend();
        app = DogDoctor.instance();
    }

    /**
     * Advancing the looper's clock runs delayed tasks and timers that come due within the given
     * time, which the screens' periodic checks need.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the view showing a text (title bar buttons have no id). */
    private static void clickText(View view, String text) {
        View found = withText(view, text);
        assertNotNull("no view shows " + text, found);
        found.performClick();
        // Idling lets work the click posted to the main thread run before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Checking the intent's target first makes a wrong navigation fail here with both class
        // names, rather than as an odd error later.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static AMap map(Activity activity) {
        // The screens' maps are read through the MapView with id map; each test asserts on its
        // markers, polylines, circles and polygons.
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /** Opens the find tab's collar button of a logged-in user. */
    private Intent collarButton() throws InterruptedException {
        // A new MainActivity on each call; the test below shows the button opens the scan screen
        // before binding and the collar home afterwards.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Net.click(root(main), R.id.tab_find);
        Thread.sleep(600); // the button ignores a click within half a second of the last one
        Net.click(root(main), R.id.btn_mall);
        // The intent the button started; open then checks its target class.
        return shadowOf(main).getNextStartedActivity();
    }

    /** A new user binds the collar MAC to a new dog: scan, pick the collar, add the dog; answers the collar home. */
    private XiaoQHomeActivity bindCollar(String phone, String dogName) throws Exception {
        register(phone);
        // With the adapter enabled, the scan screen starts scanning instead of asking to turn
        // Bluetooth on, as the refused-Bluetooth test shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return bind(open(ScanBleDeviceActivity.class, collarButton()), MAC, dogName);
    }

    /** On a bind screen, picks the collar of this address and adds a new dog for it; answers the collar home. */
    private XiaoQHomeActivity bind(XiaoqBind scan, String mac, String dogName) {
        // the collar's advertisement reaches the running scans
        for (BluetoothAdapter.LeScanCallback scanning : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Each scan callback registered on the adapter gets a device with this address, signal
            // strength -60 and an empty advertisement record.
            scanning.onLeScan(ShadowBluetoothDevice.newInstance(mac), -60, new byte[0]);
        }
        ShadowLooper.idleMainLooper();
        // The address must be listed before its row is clicked; the click below picks row 0, the
        // only device scanned.
        assertTrue(FindTest.shows(scan, mac));
        ((ListView) scan.findViewById(R.id.device_list)).performItemClick(null, 0, 0);

        DogSetActivity dogSet = open(DogSetActivity.class, shadowOf(scan).getNextStartedActivity());
        // the name and kind screens answer what they answer when one is typed or picked
        Net.click(root(dogSet), R.id.dog_name);
        // The name screen is not run; its result, code 200 with the name under "data", is handed
        // straight back to the dog screen.
        shadowOf(dogSet).receiveResult(shadowOf(dogSet).getNextStartedActivityForResult().intent, 200,
                new Intent().putExtra("data", dogName));
        Net.click(root(dogSet), R.id.dog_type);
        // The kind screen's answer likewise: RESULT_OK with the kind's id and name.
        shadowOf(dogSet).receiveResult(shadowOf(dogSet).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", 3).putExtra("name", "柯基"));
        Net.click(root(dogSet), R.id.test_heath);
        // The dog screen finishes once the backend has answered, and only then has it started the
        // collar home read below.
        Net.await(dogSet::isFinishing);
        return open(XiaoQHomeActivity.class, shadowOf(dogSet).getNextStartedActivity());
    }

    /** Opens an entry of an XiaoQ screen's menu. */
    private static Intent menu(Activity activity, int item) {
        Net.click(root(activity), R.id.menu_list);
        // The menu is a PopupWindow, recorded on the application rather than on the activity.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
        // Gives the intent the menu entry started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertAt(double lat, double lng, LatLng point) {
        // A tolerance of 1e-9 degrees, so positions must come back exactly as reported apart from
        // floating-point noise.
        assertEquals(lat, point.latitude, 1e-9);
        assertEquals(lng, point.longitude, 1e-9);
    }

    private static String dogName(Activity activity) {
        return ((TextView) activity.findViewById(R.id.selected_dog)).getText().toString();
    }

    /** The phone's own position (a GPS fix). */
    private void phoneAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // A fix with no accuracy, time or elapsed realtime counts as incomplete in Android, so all
        // three are set.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(System.nanoTime());
        // Robolectric hands the fix to the location listeners registered for GPS.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bindingACollarToANewDogShowsTheDogOnTheCollarHomeWhichTheButtonThenOpens() throws Exception {
        XiaoQHomeActivity home = bindCollar("13800138101", "旺财");
        assertEquals("旺财", dogName(home));
        // Waits for the toast the home shows while the collar has reported no position; no report
        // has been made yet in this test.
        Net.await(() -> "您的设备还没有的到上传信息".equals(ShadowToast.getTextOfLatestToast()));
        DogInfo dog = Config.getUserInfo(app).dogs.get(0);
        assertEquals("旺财", dog.name);
        // Binding stored the collar's id on the dog; unbinding clears it back to an empty string.
        assertFalse(dog.imei.isEmpty());

        XiaoqManageDog manage = open(XiaoqManageDog.class, menu(home, R.id.xq_dog_manage));
        assertTrue(FindTest.shows(manage, "旺财"));
        // After binding, the same collar button leads to the collar home instead of the scan
        // screen.
        assertEquals(XiaoQHomeActivity.class.getName(), collarButton().getComponent().getClassName());

        // a second collar for a second dog; choosing that dog on the home shows where its collar is
        Net.click(root(manage), R.id.add_dog);
        // The manage screen's add button leads to XiaoqBind, and bind drives it like the scan
        // screen, here with the second address.
        XiaoQHomeActivity both = bind(open(XiaoqBind.class, shadowOf(manage).getNextStartedActivity()), MAC2, "小黑");
        // Only the second collar reports, so a single marker can come only from it.
        Xiaoq.report(MAC2, LAT + 0.05, LNG);
        Net.click(root(both), R.id.selected_dog);
        ListView dogs = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.editdatalist);
        // The popup's order of dogs is not fixed, so the row is picked by its name.
        int second = "小黑".equals(dogs.getItemAtPosition(0)) ? 0 : 1;
        dogs.performItemClick(null, second, second);
        Net.await(() -> map(both).getMapScreenMarkers().size() == 1);
        assertAt(LAT + 0.05, LNG, map(both).getMapScreenMarkers().get(0).getPosition());
    }

    @Test
    public void theHomeShowsWhereTheCollarIsCallsItSetsItsModeAndLeadsToIt() throws Exception {
        bindCollar("13800138102", "旺财");
        // The report comes before the home opens, so its first load already has a position.
        Xiaoq.report(MAC, LAT, LNG);
        XiaoQHomeActivity home = open(XiaoQHomeActivity.class, collarButton());
        Net.await(() -> map(home).getMapScreenMarkers().size() == 1);
        assertAt(LAT, LNG, map(home).getMapScreenMarkers().get(0).getPosition());
        Button call = (Button) home.findViewById(R.id.xq_call);
        assertEquals("呼叫", call.getText().toString());

        Net.click(root(home), R.id.xq_call);
        Net.await(() -> "取消".equals(call.getText().toString()));
        menu(home, R.id.xq_mod_gps);
        Net.await(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        // A freshly opened home must also show the cancel label, so the calling state comes from
        // the backend rather than from the first screen.
        XiaoQHomeActivity again = open(XiaoQHomeActivity.class, collarButton());
        Net.await(() -> "取消".equals(((Button) again.findViewById(R.id.xq_call)).getText().toString()));

        // going to the dog: where it is, then (once the phone knows where it is) a route from the phone to it
        Net.click(root(home), R.id.xq_follow);
        Net.await(() -> {
            // The fix is repeated on every poll, so a location listener registered after the
            // follow click still gets one.
            phoneAt(LAT - 0.01, LNG);
            return map(home).getPolylines().size() == 1;
        });
        List<LatLng> route = map(home).getPolylines().get(0).getPoints();
        // The route starts at the phone, 0.01 degree south, and ends at the dog.
        assertAt(LAT - 0.01, LNG, route.get(0));
        assertAt(LAT, LNG, route.get(route.size() - 1));
    }

    @Test
    public void followWarnsWhenTheDogIsFartherFromThePhoneThanTheDistanceSet() throws Exception {
        XiaoqFollow follow = open(XiaoqFollow.class, menu(bindCollar("13800138103", "旺财"), R.id.xq_follow));
        type(follow, R.id.round_edit, "abc");
        Net.click(root(follow), R.id.set_btn);
        // A non-number is refused at once with a toast, with no wait.
        assertEquals("请输入1-600的整数", ShadowToast.getTextOfLatestToast());
        type(follow, R.id.round_edit, "700");
        Net.click(root(follow), R.id.set_btn);
        // This refusal arrives asynchronously, so it is awaited, unlike the one above.
        Net.await(() -> "添加失败".equals(ShadowToast.getTextOfLatestToast()));

        Xiaoq.report(MAC, LAT, LNG);
        type(follow, R.id.round_edit, "100");
        Net.click(root(follow), R.id.set_btn);
        // After a distance is set, the delete button appears and the field is locked until it is
        // deleted.
        Net.await(() -> follow.findViewById(R.id.del_dog).getVisibility() == View.VISIBLE);
        assertFalse(follow.findViewById(R.id.round_edit).isEnabled());
        idle(500);
        phoneAt(LAT - 0.01, LNG); // about 1.1 km from the dog
        Net.await(() -> "取得宠物超出了您设定的范围".equals(ShadowToast.getTextOfLatestToast()));
        // The circle drawn on the map has the 100 m radius that was typed in.
        assertEquals(100, map(follow).getCircles().get(0).getRadius(), 0);

        Net.click(root(follow), R.id.del_dog);
        // Deleting the distance brings the set button back and unlocks the field.
        Net.await(() -> follow.findViewById(R.id.set_btn).getVisibility() == View.VISIBLE);
        assertTrue(follow.findViewById(R.id.round_edit).isEnabled());
    }

    @Test
    public void aFenceSetOnTheMapWarnsOnTheScreenAndTheServiceWarnsOfTheFenceAndTheFollowDistance() throws Exception {
        XiaoQHomeActivity home = bindCollar("13800138104", "旺财");
        Xiaoq.report(MAC, LAT, LNG);
        XiaoqFollow follow = open(XiaoqFollow.class, menu(home, R.id.xq_follow));
        type(follow, R.id.round_edit, "100");
        Net.click(root(follow), R.id.set_btn);
        Net.await(() -> follow.findViewById(R.id.del_dog).getVisibility() == View.VISIBLE);
        ActivityController<XiaoqFence> controller = fenceAroundTheDog(home);
        XiaoqFence fence = controller.get();
        // The fence is a square of 0.002 degree around the dog's reported position, so that
        // position is inside it.
        assertTrue(map(fence).getPolygons().get(0).contains(new LatLng(LAT, LNG)));

        // Moving the dog 0.01 degree north puts it well outside the square, whose edge is 0.001
        // degree away.
        Xiaoq.report(MAC, LAT + 0.01, LNG);
        // Twenty seconds of looper time lets the fence screen's periodic check run before the
        // toast is awaited.
        idle(20000);
        Net.await(() -> "旺财超出了围栏".equals(ShadowToast.getTextOfLatestToast()));

        // away from the fence screen the warning service watches the fence
        controller.pause();
        // Pausing the fence screen starts the warning service; the test checks that service is the
        // next one started.
        Intent watch = shadowOf(fence).getNextStartedService();
        assertEquals(XiaoqWarnService.class.getName(), watch.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built and given
        // its start command here.
        Robolectric.buildService(XiaoqWarnService.class, watch).create().startCommand(0, 1);
        idle(500);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Net.await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification warning = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("旺财超出了围栏", shadowOf(warning).getContentText().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());
        // once the service knows where the phone is, about 2 km from the dog
        phoneAt(LAT - 0.01, LNG);
        // The notification list is read at index 0 and its text changes, so the same notification
        // is updated rather than a second one added.
        Net.await(() -> {
            idle(30000);
            // The dog is now 0.01 degree north and the phone 0.01 degree south, 0.02 degree apart,
            // far past the 100 m distance set earlier.
            return "旺财超出随身距离".equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
        });

        controller.resume();
        Net.click(root(fence), R.id.del_dog);
        Net.await(() -> fence.findViewById(R.id.del_dog).getVisibility() != View.VISIBLE);
        // Deleting the fence removes its polygon from the map as well as the delete button.
        assertTrue(map(fence).getPolygons().isEmpty());
    }

    @Test
    public void theFenceScreenStillWarnsAfterTheUserLeavesItAndComesBack() throws Exception {
        XiaoQHomeActivity home = bindCollar("13800138109", "旺财");
        Xiaoq.report(MAC, LAT, LNG);
        ActivityController<XiaoqFence> controller = fenceAroundTheDog(home);

        // the user switches to another app and back; then the dog leaves the fence
        controller.pause().resume();
        Xiaoq.report(MAC, LAT + 0.01, LNG);
        Net.await(() -> {
            // Each poll moves the clock by 20 s so the check can run again.
            idle(20000);
            return "旺财超出了围栏".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** Opens the fence screen from the collar menu and sets a fence by four long presses around the dog. */
    private static ActivityController<XiaoqFence> fenceAroundTheDog(XiaoQHomeActivity home) {
        // The controller is returned so callers can pause and resume the fence screen.
        ActivityController<XiaoqFence> controller = Robolectric.buildActivity(XiaoqFence.class, menu(home, R.id.xq_add_fence)).setup();
        XiaoqFence fence = controller.get();
        idle(500);
        // The screen shows the dog's marker once it has loaded the reported position.
        Net.await(() -> map(fence).getMapScreenMarkers().size() == 1);
        double d = 0.001;
        // The corners go round the dog in order: north-west, south-west, south-east, then
        // north-east, each 0.001 degree from it in both directions.
        for (double[] corner : new double[][]{{d, -d}, {-d, -d}, {-d, d}, {d, d}}) {
            // The long press is simulated by calling the map's long-click listener directly with
            // each corner.
            map(fence).getOnMapLongClickListener().onMapLongClick(new LatLng(LAT + corner[0], LNG + corner[1]));
        }
        // The delete button appears once the fence has been saved.
        Net.await(() -> fence.findViewById(R.id.del_dog).getVisibility() == View.VISIBLE);
        return controller;
    }

    @Test
    public void theRoutesOfADayAreDrawnFromThePositionsTheCollarReported() throws Exception {
        XiaoQHomeActivity home = bindCollar("13800138105", "旺财");
        Xiaoq.report(MAC, LAT, LNG);
        Xiaoq.report(MAC, LAT + 0.001, LNG);
        // Three reports in order; the route must keep them as its first, middle and last points.
        Xiaoq.report(MAC, LAT + 0.002, LNG + 0.001);
        XiaoqRouteFind find = open(XiaoqRouteFind.class, menu(home, R.id.xq_find_route));
        Net.click(root(find), R.id.end_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // An end time of 23:59 makes the day's window cover the reports just made.
        picker.updateTime(23, 59);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("23:59", ((TextView) find.findViewById(R.id.end_time)).getText().toString());

        Net.click(root(find), R.id.find_route);
        XiaoqRouteMap route = open(XiaoqRouteMap.class, shadowOf(find).getNextStartedActivity());
        Net.await(() -> map(route).getPolylines().size() == 1);
        List<LatLng> points = map(route).getPolylines().get(0).getPoints();
        // One point for each report made above.
        assertEquals(3, points.size());
        assertAt(LAT, LNG, points.get(0));
        assertAt(LAT + 0.002, LNG + 0.001, points.get(2));
    }

    @Test
    public void unbindingADogOnTheManageScreenTakesItOffTheCollarAndAddingOneScansAgain() throws Exception {
        XiaoqManageDog manage = open(XiaoqManageDog.class, menu(bindCollar("13800138106", "旺财"), R.id.xq_dog_manage));
        ListView list = (ListView) manage.findViewById(R.id.dog_list);
        // Twenty milliseconds of looper time lets the list lay out its first row so getChildAt(0)
        // finds it.
        idle(20);
        list.getChildAt(0).findViewById(R.id.del_dog).performClick();
        Net.await(() -> !FindTest.shows(manage, "旺财"));
        // Unbinding keeps the dog but clears its collar id to an empty string.
        assertEquals("", Config.getUserInfo(app).dogs.get(0).imei);

        Net.click(root(manage), R.id.add_dog);
        // With no collar left, adding a dog leads to the bind screen.
        assertEquals(XiaoqBind.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theScanAsksToTurnBluetoothOnAndEndsWhenThatIsRefused() throws Exception {
        register("13800138107");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanBleDeviceActivity scan = open(ScanBleDeviceActivity.class, collarButton());
        // With Bluetooth off, the scan screen first asks the system to turn it on.
        Intent ask = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Answering RESULT_CANCELED stands for the user refusing.
        shadowOf(scan).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("请打开蓝牙后再绑定小Q", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    /** The activity an asynchronous answer starts. */
    private static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        // Polls until the activity has started something, keeping the first intent found.
        Net.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void aCollarOrderNeedsAnAddressAndIsShownAndChangedAfterwards() throws Exception {
        register("13800138108");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ScanBleDeviceActivity scan = open(ScanBleDeviceActivity.class, collarButton());
        clickText(root(scan), "订购小Q");
        GoodSubmitForXiaoQActivity submit = open(GoodSubmitForXiaoQActivity.class, started(scan));
        type(submit, R.id.red_xq_num, "2");
        type(submit, R.id.white_xq_num, "1");
        type(submit, R.id.mall_exchange_rcvname, "张三");
        type(submit, R.id.mall_exchange_rcvphone, "13800138108");
        clickText(root(submit), "提交");
        // The address is checked locally, so the toast is there at once, with no wait.
        assertEquals("请填写收货地址", ShadowToast.getTextOfLatestToast());
        type(submit, R.id.mall_exchange_rcvaddress, "北京市海淀区中关村大街1号");
        clickText(root(submit), "提交");
        Net.await(submit::isFinishing);
        assertEquals("下单成功", ShadowToast.getTextOfLatestToast());

        // With an order placed, the same button now opens the order's details instead of the order
        // form.
        clickText(root(scan), "订购小Q");
        GoodXiaoqOrderInfoActivity info = open(GoodXiaoqOrderInfoActivity.class, started(scan));
        assertEquals("2个", ((Button) info.findViewById(R.id.red_xq)).getText().toString());
        // The blue count was never typed, so it shows zero.
        assertEquals("0个", ((Button) info.findViewById(R.id.blue_xq)).getText().toString());
        assertEquals("1个", ((Button) info.findViewById(R.id.white_xq)).getText().toString());
        clickText(root(info), "修改");
        // The change screen is the order form, filled in from the saved order, as the address
        // check below shows.
        GoodSubmitForXiaoQActivity change = open(GoodSubmitForXiaoQActivity.class, shadowOf(info).getNextStartedActivity());
        assertEquals("北京市海淀区中关村大街1号",
                ((TextView) change.findViewById(R.id.mall_exchange_rcvaddress)).getText().toString());
        type(change, R.id.blue_xq_num, "3");
        clickText(root(change), "提交");
        Net.await(change::isFinishing);
        clickText(root(scan), "订购小Q");
        info = open(GoodXiaoqOrderInfoActivity.class, started(scan));
        // The changed blue count is read back from a freshly opened details screen.
        assertEquals("3个", ((Button) info.findViewById(R.id.blue_xq)).getText().toString());
    }
}
