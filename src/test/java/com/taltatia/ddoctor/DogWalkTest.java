package com.taltatia.ddoctor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.taltatia.ddoctor.dogtrace.TraceService;
import com.taltatia.ddoctor.dogtrace.TraceUtils;
import com.taltatia.ddoctor.login.RegisterActivity;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;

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
    private static final double LAT = 39.98;
    private static final double LNG = 116.30;
    private static final double STEP = 0.00018; // about 20 m north

    private Context app;
    private long fixTime;

    @Before
    public void setUp() {
        Net.freshBackend();
        app = DogDoctor.instance();
        TraceUtils.getInstance().clear();
    }

    /** Registers and logs in a user through the app, with a dog as the dog screen saves it. */
    private void userWithDog(String phone) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.edit_phone)).setText(phone);
        Net.click(register.getWindow().getDecorView(), R.id.btn_validate);
        Net.await(() -> Backend.smsCode(phone) != null);
        ((EditText) register.findViewById(R.id.edit_code)).setText(Backend.smsCode(phone));
        ((EditText) register.findViewById(R.id.edit_password)).setText("secret1");
        Net.click(register.getWindow().getDecorView(), R.id.btn_submit);
        Net.await(register::isFinishing);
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
        assertEquals(MainActivity.TAB_WALK, main.getTabIndex());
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
        Net.click(main.findViewById(R.id.trace_layout), R.id.btn_trace);
        assertEquals(app.getString(R.string.track_stop), text(main, R.id.btn_trace));
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(TraceService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(TraceService.class, started).create().startCommand(0, 1);
    }

    /** Feeds a GPS fix, ten seconds after the last one. */
    private void moveTo(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fixTime += 10_000_000_000L;
        fix.setElapsedRealtimeNanos(fixTime);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** Walks north from the start in 20 m steps; answers the metres the walk counts. */
    private float walk(int steps) {
        moveTo(LAT, LNG);
        Net.await(() -> TraceUtils.getInstance().getTraceKey() != null
                && Store.find("walk", "key", TraceUtils.getInstance().getTraceKey()) != null);
        float metres = 0;
        for (int i = 1; i <= steps; i++) {
            moveTo(LAT + i * STEP, LNG);
            metres += AMapUtils.calculateLineDistance(new LatLng(LAT + (i - 1) * STEP, LNG), new LatLng(LAT + i * STEP, LNG));
        }
        return metres;
    }

    /** Stops the walk with the button and ends the service as the fragment asked; answers the stored walk. */
    private JSONObject stopWalk(MainActivity main, ServiceController<TraceService> service) {
        String key = TraceUtils.getInstance().getTraceKey();
        Net.click(main.findViewById(R.id.trace_layout), R.id.btn_trace);
        assertEquals(app.getString(R.string.track_start), text(main, R.id.btn_trace));
        assertEquals(TraceService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        JSONObject walk = Store.find("walk", "key", key);
        Net.await(() -> walk.optLong("end_ms") > 0);
        return walk;
    }

    @Test
    public void walkShowsDistanceAndTimeGrowingAndIsSavedWhenStopped() throws Exception {
        userWithDog("13800138001");
        MainActivity main = openWalk();
        assertEquals("00000", text(main, R.id.distance_text));
        ServiceController<TraceService> service = startWalk(main);

        float metres = walk(10);
        assertEquals(String.format("%05d", (int) metres), text(main, R.id.distance_text));
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Integer.parseInt(text(main, R.id.label_second)) >= 1);

        JSONObject walk = stopWalk(main, service);
        assertEquals(metres, walk.getDouble("distance"), 0.01);
        assertEquals(11, walk.getJSONArray("points").length());
        assertEquals(LAT + 10 * STEP, walk.getJSONArray("points").getJSONArray(10).getDouble(0), 1e-9);
        assertEquals((int) metres, Config.getTraceDistance(app));
    }
}
