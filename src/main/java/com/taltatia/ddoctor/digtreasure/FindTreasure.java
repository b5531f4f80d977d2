/*
 * Shows a treasure spot on an AMap map and lets the user open it once they are within 200 metres.
 * The treasure position and identity come from the launching Intent. The user's position arrives
 * through an EventBus LatlngEvent, the stored trace point, or AMap location callbacks. Each
 * position update moves the user marker, refreshes the distance and time labels and appends the
 * point to a path list. The orientation sensor, registered in onResume and unregistered in
 * onPause, rotates the user marker. The dig button or a tap on the treasure marker opens a dialog
 * chosen by canOpen, whose open button starts OpenTreasure with the path.
 */
package com.taltatia.ddoctor.digtreasure;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.taltatia.ddoctor.Analytics;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.dogtrace.TraceLatLng;
import com.taltatia.ddoctor.dogtrace.TraceUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.PreferenceUtil;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.MaskView;
import com.android.volley.toolbox.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FindTreasure extends BaseActivity implements
        AMapLocationListener, SensorEventListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {
    private LocationManagerProxy mAMapLocationManager;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Last heading applied to the user marker, in degrees normalized to (-180, 180]. New readings
     * within 5 degrees of it are ignored.
     */
    private float mAngle;
    /**
     * Minimum gap in milliseconds after an applied rotation before the next sensor event is
     * handled.
     */
    private final int TIME_SENSOR = 100;
    private MapView mapView;
    private AMap aMap;
    private LatLng treasureLatLng;
    private TextView findtreasure_time;
    private TextView findtreasure_dis;
    private Button start_dig;

    private Dialog dialog;

    private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
    public int OPEN_TREASURE = 1;
    private int treasure_type; // 用于传递宝藏类型
    private String treasure_name;// 用于传递宝藏名字
    private String treasureId;// 宝藏id
    private double lat;
    private double lng;
    /**
     * Path of user positions as {latitude, longitude} pairs, appended on every position update
     * with duplicates kept, and sent to OpenTreasure under "data".
     */
    ArrayList<double[]> latlngListdata = new ArrayList<double[]>();
    private Marker localMarker = null;
    private Marker treasureMarker = null;
    /**
     * Trace key read once from TraceUtils at creation and forwarded to OpenTreasure as "key".
     */
    private String treasureKey;
    /**
     * Time of the last applied rotation; starting at 0 lets the first sensor event through the
     * throttle.
     */
    private long lastTime = 0;

    /**
     * Maps the display rotation to a degree offset added to the compass heading, with 0 for any
     * unlisted value. ROTATION_270 gives -90, which normalizes to the same heading as 270. For
     * example, 300 + 270 and 300 - 90 both end at -150.
     */
    public static int getScreenRotationOnPhone(Context context) {
        final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int degree = 0;

        switch(display.getRotation()) {
            case Surface.ROTATION_0:
                degree = 0; break;

            case Surface.ROTATION_90:
                degree = 90; break;

            case Surface.ROTATION_180:
                degree = 180; break;

            case Surface.ROTATION_270:
                degree = -90; break;
        }

        return degree;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findtreasure);

        BaseTitleBar barTitle = (BaseTitleBar) findViewById(R.id.title_bar);
        barTitle.setTitle(R.string.findtreasure_map);

        EventBus.getDefault().register(this);
        start_dig = (Button) findViewById(R.id.start_dig);
        start_dig.setOnClickListener(startDigClickListener);
        findtreasure_time = (TextView) findViewById(R.id.findtreasure_time);
        findtreasure_dis = (TextView) findViewById(R.id.findtreasure_dis);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // A missing type falls back to -1 and a missing name to null. Missing coordinates fall
        // back to 0, which places the treasure at latitude 0, longitude 0.
        treasure_type = getIntent().getIntExtra("type", -1);
        treasure_name = getIntent().getStringExtra("name");
        treasureId = getIntent().getExtras().getString("treasureId");
        lat = getIntent().getDoubleExtra("lat", 0);
        lng = getIntent().getDoubleExtra("lng", 0);

        treasureKey = TraceUtils.getInstance().getTraceKey();
        treasureLatLng = new LatLng(lat, lng);
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs each lifecycle call forwarded; onResume, onPause, onSaveInstanceState and
        // onDestroy below do the rest.
        mapView.onCreate(savedInstanceState);

        init();
    }

    private void init() {
        // Guard so the map and its overlays are set up only once per activity instance.
        if (aMap == null) {
            aMap = mapView.getMap();

            setUpMap();
        }
    }

    private void setUpMap() {
        aMap.setOnMarkerClickListener(this);
        aMap.setInfoWindowAdapter(this);

        // Animation frames for the treasure marker: eight distinct frames, then mapanim9 ten
        // times, 18 icons in all, so the last frame stays on screen longest in each cycle.
        ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim1));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim2));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim3));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim4));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim5));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim6));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim7));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim8));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim9));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim9));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim9));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim9));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim9));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim9));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim9));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim9));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim9));
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.mapanim9));

        treasureMarker = aMap
                .addMarker(new MarkerOptions().position(treasureLatLng).icons(giflist).period(7));
        // Anchors the icon at its horizontal centre and 65% of its height down, so that point sits
        // on the treasure coordinate.
        treasureMarker.setAnchor(0.5f, 0.65f);
        // The 200-metre circle matches the 200f threshold in canOpen, so the shaded area is
        // exactly where the open dialog is offered.
        aMap.addCircle(new CircleOptions()
                .center(treasureLatLng)
                .radius(200)
                .strokeColor(Color.argb(255, 202, 216, 234))
                .fillColor(Color.argb(200, 221, 237, 243))
                .strokeWidth(2));

        // Starts centred on the treasure at zoom 17, tilted 30 degrees, facing north.
        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(treasureLatLng, 17, 30, 0)));
        TraceLatLng traceLatLng = TraceUtils.getInstance().getCurrentTraceLatLng();
        // Uses the stored trace point only when it looks set: latitude above 1 and longitude above
        // 0. A zero or unset point leaves no user marker until a later update.
        if (traceLatLng.lat > 1 && traceLatLng.lng > 0) {
            setLocationMark(new LatLng(traceLatLng.lat, traceLatLng.lng));
        }

        // The guide runs while the flag is true, which is also the default. The second guide step
        // writes false when dismissed.
        if (PreferenceUtil.getBoolean(this, "guide_open_treasure", true)) {
            createGuideImage();
        }
    }

    /**
     * Empty callbacks the listener interface requires; only the AMapLocation overload below does
     * any work.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private LatLng localLatLng;

    /**
     * Handles AMap fixes the same way as setLocationMark. For a fix 1234.6 m away, the distance
     * label gets "1235" and the time label gets round(1234.6 / 50) = "25". A null fix is ignored.
     */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        if (aLocation != null) {
            localLatLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
            if (localMarker == null) {
                localMarker = aMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_me)));
                localMarker.setAnchor(0.5f, 0.5f);
            }
            localMarker.setPosition(localLatLng);
            float dis = Math.abs(AMapUtils.calculateLineDistance(localLatLng, treasureLatLng));
            findtreasure_dis.setText(getResources().getString(R.string.findtreasure_dis, "" + Math.round(dis)));
            findtreasure_time.setText(getResources().getString(R.string.findtreasure_time, "" + Math.round(dis / 50)));
            latlngListdata.add(new double[]{aLocation.getLatitude(), aLocation.getLongitude()});
        }
    }

    /**
     * 开始定位
     */
    public void startLocation() {
        // Creates the manager only once and asks for "lbs" fixes every 3000 ms or after 5 m of
        // movement. The lifecycle methods below register only the sensor, so AMap fixes start only
        // through this method.
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            //此方法为每3秒进行一次定位
            mAMapLocationManager.requestLocationUpdates(
                    "lbs", 3000, 5, this);
        }
        registerSensorListener();
    }

    /**
     * 销毁定位
     */
    public void stopLocation() {
        // Nulls the manager after destroying it so a later startLocation builds a new one instead
        // of reusing a destroyed instance.
        unRegisterSensorListener();
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }

    /**
     * Forwards to the MapView, then registers the heading sensor.
     */
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        startGetLocation();
    }

    /**
     * Unregisters the sensor so heading events stop while the screen is not in the foreground.
     */
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        stopGetLocation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Pairs with the register call in onCreate so no more LatlngEvent posts reach this
        // finished activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Without a position no distance check is possible, so it shows a toast and returns. Otherwise
     * canOpen picks the success or refusal layout. Both layouts wire their text and image views to
     * the same listener. The dialog field is replaced on each call, and the listener dismisses
     * whichever dialog is current.
     */
    public void openTreasureDialog() {
        if (localLatLng == null) {
            Utils.showToast(this, "定位信息取得失败,请确保遛狗功能开启中或者网络信号正常");
            return;
        }

        dialog = new Dialog(this, R.style.PopDownDialogStyle);
        ScrollView linearLayout;

        if (canOpen()) {
            linearLayout = (ScrollView) LayoutInflater.from(this).inflate(R.layout.push_up_dialog_findtreasure_ok, null);
            linearLayout.findViewById(R.id.treasure_open).setOnClickListener(openTreasureClickListener);
            linearLayout.findViewById(R.id.treasure_open_image).setOnClickListener(openTreasureClickListener);
        } else {
            linearLayout = (ScrollView) LayoutInflater.from(this).inflate(R.layout.push_up_dialog_findtreasure_deny, null);
            linearLayout.findViewById(R.id.treasure_deny).setOnClickListener(openTreasureClickListener);
            linearLayout.findViewById(R.id.treasure_deny_image).setOnClickListener(openTreasureClickListener);
        }

        dialog.setContentView(linearLayout);
        // Window attributes are set after setContentView, sizing the dialog to its content and
        // centring it.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * Allows opening only within 200 metres, inclusive: 199.9 m or exactly 200 m gives true, 200.1
     * m gives false. A null position gives false.
     */
    private boolean canOpen() {
        return localLatLng != null && Math.abs(AMapUtils.calculateLineDistance(localLatLng, treasureLatLng)) <= 200f;
    }

    public void registerSensorListener() {
        // Events arrive as fast as the sensor allows; onSensorChanged throttles them by time and
        // angle.
        mSensorManager.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void unRegisterSensorListener() {
        mSensorManager.unregisterListener(this, mSensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops events less than 100 ms after the last applied rotation. lastTime moves only when
        // a rotation is applied, so ignored small changes never extend the wait.
        if (System.currentTimeMillis() - lastTime < TIME_SENSOR) {
            return;
        }

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                // For TYPE_ORIENTATION, values[0] is the azimuth in degrees, from 0 up to 360.
                float x = event.values[SensorManager.DATA_X];

                // 加入屏幕旋转
                x = (x + getScreenRotationOnPhone(this)) % 360;
                // Normalizes into (-180, 180]. For example, azimuth 350 with rotation 0 becomes
                // -10, and azimuth 300 with rotation 90 becomes 390 % 360 = 30.
                if (x > 180.0f) {
                    x -= 360.0f;
                } else if (x < -180.0f) {
                    x += 360.0f;
                }

                // Small jitter is skipped. With mAngle 10, a reading of 13 is ignored and 16 is
                // applied. Across the wrap point, 179 against -179 differs by 358 and is applied.
                if (Math.abs(mAngle - x) < 5f) {
                    break;
                }

                mAngle = x;
                if (localMarker != null) {
                    // The marker gets the negated heading. Rotation is skipped while no user
                    // marker exists, but the angle is still stored.
                    localMarker.setRotateAngle(-mAngle);
                }
                lastTime = System.currentTimeMillis();

                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 移动镜头
     */
    private void changeCamera(CameraUpdate update) {
        aMap.moveCamera(update);
    }

    /**
     * Shared by both dialog layouts. The analytics event fires on every click, including the
     * refusal buttons. Only the open branch starts OpenTreasure, passing the treasure's type,
     * name, id, the trace key and the collected path.
     */
    private View.OnClickListener openTreasureClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(FindTreasure.this,
                    Analytics.DIG_TREASE_EVENT);// 现在所有的开挖都也统计
            switch (v.getId()) {
                case R.id.treasure_open_image:
                case R.id.treasure_open:
                    dialog.dismiss();
                    Intent it = new Intent();
                    it.putExtra("type", treasure_type);
                    it.putExtra("name", treasure_name);
                    it.putExtra("treasureId", treasureId);
                    it.putExtra("key", treasureKey);
                    Bundle bu = new Bundle();
                    // ArrayList is Serializable and so are its double[] elements, so the whole
                    // path travels in the Bundle.
                    bu.putSerializable("data", (java.io.Serializable) latlngListdata);
                    it.putExtras(bu);
                    it.setClass(FindTreasure.this, OpenTreasure.class);
                    startActivity(it);
                    break;

                case R.id.treasure_deny_image:
                case R.id.treasure_deny:
                    dialog.dismiss();
                    break;
            }
        }
    };

    private View.OnClickListener startDigClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openTreasureDialog();
        }
    };

    /**
     * Despite the name, this registers only the heading sensor; location manager updates are
     * handled by startLocation.
     */
    public void startGetLocation() {
        registerSensorListener();
    }

    public void stopGetLocation() {
        unRegisterSensorListener();
    }

    /**
     * First guide step: a full-screen MaskView is added to the window's content frame, and tapping
     * it removes it and shows the second step. Positions are computed in a global-layout callback
     * that unregisters itself, so they are computed once, after layout, when the window measures
     * are ready.
     */
    public void createGuideImage() {
        MaskView maskView = new MaskView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        maskView.setLayoutParams(lp);
        final FrameLayout fragment_container = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        fragment_container.addView(maskView);

        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment_container.removeView(maskView);

                createSencondGuide();
            }
        });

        final int statBarH = Utils.getStatusBarHeight(this);
        final int windowW = Utils.getWindowWidth(this);
        final int windowH = Utils.getWindowHeight(this);

        ViewTreeObserver vto2 = fragment_container.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fragment_container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                final int margin = 50;
                final int padding = margin / 2;

                List<MaskView.MaskInfo> list = new ArrayList<MaskView.MaskInfo>();
                List<MaskView.MaskInfo> listGuide = new ArrayList<MaskView.MaskInfo>();

                // A 400x400 mask, twice the 200 px radius, centred horizontally and raised by the
                // status bar height and 40 px. For a 1080x1920 window with a 60 px status bar,
                // maskX = 540 - 200 = 340 and maskY = 960 - 200 - 60 - 40 = 660.
                int radius = 200;
                Bitmap mask = MaskView.scaleMaskBitmap(BitmapFactory.decodeResource(FindTreasure.this.getResources(), R.drawable.mask),
                        400, 400);
                int maskX = windowW / 2 - radius;
                int maskY = windowH / 2 - radius - statBarH - 40;
                MaskView.MaskInfo maskInfo = maskView.new MaskInfo(maskX, maskY, mask);
                list.add(maskInfo);

                Bitmap maskGd = BitmapFactory.decodeResource(FindTreasure.this.getResources(), R.drawable.guide_treasure_location);
                int guideX = windowW / 2 - radius - 50;
                // The guide icon starts 50 px left of the mask's left edge, and its bottom lands
                // 40 px below the mask's top, since guideY = maskY + 40 - height. In the example
                // above, a 300 px icon gives guideY = 400.
                int guideY = windowH / 2 - radius - statBarH - maskGd.getHeight();
                MaskView.MaskInfo maskInfoGd = maskView.new MaskInfo(guideX, guideY, maskGd);
                listGuide.add(maskInfoGd);

                maskView.setmMaskList(list);
                maskView.setmIconList(listGuide);
            }
        });


    }

    /**
     * Second guide step, highlighting the dig button. Dismissing it stores false under
     * "guide_open_treasure", so neither step appears on later visits.
     */
    public void createSencondGuide() {
        MaskView maskView = new MaskView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        maskView.setLayoutParams(lp);
        final FrameLayout fragment_container = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        fragment_container.addView(maskView);

        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment_container.removeView(maskView);

                PreferenceUtil.putBoolean(FindTreasure.this, "guide_open_treasure", false);
            }
        });

        final int statBarH = Utils.getStatusBarHeight(this);
        final int windowW = Utils.getWindowWidth(this);
        final int marginRect = Utils.dp2px(this, 30);

        ViewTreeObserver vto2 = fragment_container.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fragment_container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                final int margin = 50;
                final int padding = margin / 2;

                List<MaskView.MaskInfo> list = new ArrayList<MaskView.MaskInfo>();
                List<MaskView.MaskInfo> listGuide = new ArrayList<MaskView.MaskInfo>();

                final int[] location = new int[2];
                // getLocationInWindow returns real coordinates only after layout, which is why
                // this runs inside the global-layout callback.
                start_dig.getLocationInWindow(location);

                // A band across the full window width, tall enough for the button plus a 30 dp
                // margin above and below. With the button at y 1700 and 120 px high, a 60 px
                // status bar and a 90 px margin, the band is 300 px tall and maskY = 1700 - 60 -
                // 90 = 1550.
                Bitmap mask = MaskView.scaleMaskBitmap(BitmapFactory.decodeResource(FindTreasure.this.getResources(), R.drawable.mask_rect),
                        windowW, start_dig.getHeight() + marginRect * 2);
                int maskY = location[1] - statBarH - marginRect;
                MaskView.MaskInfo maskInfo = maskView.new MaskInfo(0, maskY, mask);
                list.add(maskInfo);

                Bitmap maskGd = BitmapFactory.decodeResource(FindTreasure.this.getResources(), R.drawable.guide_open_treasure);
                // The icon is centred horizontally 25 px left of the button's left edge, and its
                // bottom sits 20 px above the band's top. In the example above, that is guideY =
                // 1530 - 20 - height.
                int guideX = location[0] - 25 - maskGd.getWidth()/2;
                int guideY = location[1] - statBarH - marginRect - 20 -  maskGd.getHeight();
                MaskView.MaskInfo maskInfoGd = maskView.new MaskInfo(guideX, guideY, maskGd);
                listGuide.add(maskInfoGd);

                maskView.setmMaskList(list);
                maskView.setmIconList(listGuide);
            }
        });


    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.equals(treasureMarker)) {
            if (aMap == null)
                return false;
            openTreasureDialog();
        }
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View view = getLayoutInflater().inflate(R.layout.my_location_window, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.my_avatar);

        mImageLoader.get(
                Utils.getThumbImageUrl(Config.getUserInfo(this).avatar),
                ImageLoader.getImageListener(imageView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small)
        );
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Builds the same avatar view as getInfoWindow.
        View view = getLayoutInflater().inflate(R.layout.my_location_window, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.my_avatar);
        mImageLoader.get(Utils.getThumbImageUrl(Config.getUserInfo(this).avatar),
                ImageLoader.getImageListener(imageView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small)
        );
        return view;
    }

    @Subscribe
    public void onEvent(LatlngEvent latlngEvent) {
          localLatLng=new LatLng(latlngEvent.lat, latlngEvent.lng);
        setLocationMark(localLatLng);
    }

    /**
     * Creates the user marker on first use, then moves it, refreshes the distance and time labels
     * with the same rounding as onLocationChanged, and appends the point to the path sent to
     * OpenTreasure. Called with the stored trace point during setup and with each LatlngEvent.
     */
    public void setLocationMark(LatLng latLng) {

        if (localMarker == null) {
            localMarker = aMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_me)));
            localMarker.setAnchor(0.5f, 0.5f);
            localMarker.setTitle("");
        }
        localMarker.setPosition(latLng);
        float dis = Math.abs(AMapUtils.calculateLineDistance(latLng, treasureLatLng));
        findtreasure_dis.setText(getResources().getString(R.string.findtreasure_dis, "" + Math.round(dis)));
        findtreasure_time.setText(getResources().getString(R.string.findtreasure_time, "" + Math.round(dis / 50)));
        latlngListdata.add(new double[]{latLng.latitude, latLng.longitude});
    }
}
