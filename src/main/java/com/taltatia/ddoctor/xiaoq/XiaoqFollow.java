/*
 * Shows a map with the user's own position and the selected dog's last reported GPS fix, and lets
 * the user set or remove a follow radius for that dog. Follow entries are cached as JSON in
 * Config, loaded into dogfollowmap keyed by pet id, and replaced from each set or delete response
 * before initSetDelBtn resyncs the buttons. While the selected dog has an entry, a Handler loop in
 * run asks for a location fix every 20 seconds. Each fix in onLocationChanged redraws the user's
 * marker and circle, then requests the dog's position, and onResponse compares the distance with
 * the radius. onPause stops this loop and starts XiaoqWarnService; onResume stops the service and
 * restarts the loop.
 */
package com.taltatia.ddoctor.xiaoq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.XiaoqAttrGetDoc;
import com.taltatia.ddoctor.model.XiaoqFollowListDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.PopMenuView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own location listener, Handler runnable and Volley listener for dog-position
 * requests, so run, onLocationChanged and onResponse form one polling cycle.
 */
public class XiaoqFollow extends BaseActivity implements AMapLocationListener, Runnable,
        Response.Listener<String>, Response.ErrorListener
{

    private AMap aMap;
    private MapView mapView;
    /**
     * Created in init and released in onDestroy; endLocation uses it to stop updates.
     */
    private LocationManagerProxy aMapLocManager = null;

    /**
     * Its text is the selected dog's name, which is the key into dogimeimap and dogidmap for every
     * request below.
     */
    PopMenuView dognameSelPopMenu = null;
    PopupWindow menulistPopMenu = null;
    Activity mContext;
    /**
     * Keyed by the follow item's petid and looked up with the dog's did, so a dog has at most one
     * active follow entry.
     */
    Map<Long, XiaoqFollowListDoc.FollowItem> dogfollowmap;
    /**
     * Both maps are keyed by dog name, so two dogs with the same name keep only the later dog's
     * imei and id.
     */
    Map<String, String> dogimeimap;
    Map<String, Long> dogidmap;
    /**
     * Holds the radius; when it is disabled a follow exists, and that state decides whether a
     * circle is drawn.
     */
    EditText round_edit;

    Button menulistBtn = null;
    Button setBtn = null;
    Button delBtn = null;

    /**
     * Drives the repeating run loop; startLocation and endLocation post and remove this activity
     * on it.
     */
    private Handler timeHandler = new Handler();

    /**
     * Both markers are kept so each redraw after aMap.clear can add the other one back.
     */
    MarkerOptions  mMarker = null;
    MarkerOptions dogMarker = null;
    /**
     * Set only by a location fix; it is the circle centre and the origin of the distance check.
     */
    LatLng mylocation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaoq_follow);
        setTitle(R.string.fence_xq);

        mContext = this;

        menulistBtn = (Button)findViewById(R.id.menu_list);
        menulistBtn.setOnClickListener(click);
        setBtn = (Button)findViewById(R.id.set_btn);
        setBtn.setOnClickListener(click);

        delBtn = (Button)findViewById(R.id.del_dog);
        delBtn.setOnClickListener(click);

        round_edit = (EditText)findViewById(R.id.round_edit);

        // Rebuilt from the cached follow list; malformed JSON is caught and leaves the map empty.
        dogfollowmap = new HashMap<Long, XiaoqFollowListDoc.FollowItem>();
        try {
            String followjson=Config.getXiaoqFollow(this);
            // An empty cache string means nothing has been saved yet, so parsing is skipped.
            if(!followjson.equals("")) {
                Gson gson = new Gson();
                XiaoqFollowListDoc followlist = gson.fromJson(followjson, XiaoqFollowListDoc.class);
                if(followlist.data.followmod!=null &&followlist.data.followmod.size()>0){
                    for (XiaoqFollowListDoc.FollowItem item : followlist.data.followmod){
                        dogfollowmap.put(item.petid,item);
                    }
                }
            }

        }catch(JsonSyntaxException e){
            e.printStackTrace();
        }


        dognameSelPopMenu = (PopMenuView)findViewById(R.id.selected_dog);
        UserInfo userinfo = Config.getUserInfo(this);
        List<String> list = new ArrayList<String>();
        dogimeimap = new HashMap<String ,String >();
        dogidmap = new HashMap<String ,Long>();
        if(userinfo.dogs!= null && userinfo.dogs.size() > 0)
        {
            for (int i = 0; i < userinfo.dogs.size(); i++)
            {
                DogInfo dog = userinfo.dogs.get(i);
                // Dogs without an imei or a name are skipped, because the name is the lookup key
                // and the imei is needed for requests.
                if (dog.imei != null && !dog.imei.equals("") && dog.name!=null && !dog.name.equals("")){

                    dogimeimap.put(dog.name,dog.imei);
                    dogidmap.put(dog.name,dog.did);


                    // The main-account dog goes to the front so it becomes the default selection
                    // shown below.
                    if (dog.main_acount == 1) {
                        // 此狗是您的主要记录宝贝（对应设备）
                        list.add(0, dog.name);
                    } else {
                        list.add(dog.name);
                    }
                }
            }

            if (list.size() > 0)
            {
                String[] namearry = new String[list.size()];

                for(int i=0;i<list.size();i++){
                    namearry[i]=list.get(i);
                }

                // The first name becomes the initial selection, and everything below is set up for
                // it.
                dognameSelPopMenu.initData(namearry);
                dognameSelPopMenu.setText(namearry[0]);
                dognameSelPopMenu.setPopMenuItemClickLisntener(selectdognamelistener);

                requestDevGsattr(dogimeimap.get(namearry[0]));

                // Same button setup as initSetDelBtn, but without endLocation, since no loop can
                // be running yet in onCreate.
                XiaoqFollowListDoc.FollowItem follow = dogfollowmap.get(dogidmap.get(namearry[0]).longValue());
                if(follow !=null){
                    delBtn.setTag(follow.fid);
                    delBtn.setVisibility(View.VISIBLE);
                    setBtn.setVisibility(View.INVISIBLE);
                    round_edit.setText(""+follow.radius);
                    round_edit.setEnabled(false);
                    // Tracking starts only for a dog that already has a follow entry.
                    startLocation();
                }else {
                    delBtn.setVisibility(View.INVISIBLE);
                    setBtn.setVisibility(View.VISIBLE);
                    delBtn.setTag(null);
                    round_edit.setEnabled(true);
                }

            }
        }

        mapView = (MapView) findViewById(R.id.map);
        // MapView must get its lifecycle onCreate before init calls getMap.
        mapView.onCreate(savedInstanceState);
        init();

        // 判断 GPS 是否开启
        if(!Utils.isGpsOpened(this))
        {
            Utils.showToast(this,"精确定位需要打开gps,否则有距离偏差!");
            Utils.showGpsSet(this);
        }
    }

    /**
     * The popup is built once and reused; only its display settings are reapplied on each call.
     */
    private void showListMenu()
    {
        if (menulistPopMenu == null)
        {
            View content =  XiaoqFollow.this.getLayoutInflater().inflate(R.layout.layout_xiaoq_listmenu, null);

            content.findViewById(R.id.xq_location).setOnClickListener(menulistitemclick);
            content.findViewById(R.id.xq_add_fence).setOnClickListener(menulistitemclick);
            content.findViewById(R.id.xq_find_route).setOnClickListener(menulistitemclick);
            content.findViewById(R.id.xq_follow).setOnClickListener(menulistitemclick);
            content.findViewById(R.id.xq_mod_gps).setOnClickListener(menulistitemclick);
            content.findViewById(R.id.xq_mod_wify).setOnClickListener(menulistitemclick);
            content.findViewById(R.id.xq_dog_manage).setOnClickListener(menulistitemclick);

            menulistPopMenu = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        }
        // A background drawable is set so that touching outside the popup dismisses it.
        menulistPopMenu.setBackgroundDrawable(new BitmapDrawable());
        menulistPopMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        menulistPopMenu.setFocusable(true);
        menulistPopMenu.setOutsideTouchable(true);
        menulistPopMenu.showAsDropDown(menulistBtn);
    }

    /**
     * Routes the three on-screen buttons; del_dog carries the follow id in its tag.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.menu_list:
                {
                    showListMenu();
                }
                break;
                case R.id.del_dog:
                {
                    // The tag is null when the selected dog has no follow, so the click then does
                    // nothing.
                    if(v.getTag()!=null){
                        delfollow(v.getTag().toString());
                    }

                }
                    break;
                case R.id.set_btn:
                {
                    setfollow();
                }
                break;
            }
        }
    };

    /**
     * Dismisses the popup first; each navigation entry starts another screen and finishes this
     * one, and xq_follow restarts this same screen.
     */
    View.OnClickListener menulistitemclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menulistPopMenu.dismiss();
            switch (v.getId())
            {
                case R.id.xq_follow:
                {
                    XiaoqFollow.this.startActivity(new Intent(XiaoqFollow.this.mContext.getBaseContext(),XiaoqFollow.class));
                    XiaoqFollow.this.mContext.finish();
                }
                break;
                case R.id.xq_location:
                {
                    XiaoqFollow.this.startActivity(new Intent(XiaoqFollow.this.mContext.getBaseContext(),XiaoqLocation.class));
                    XiaoqFollow.this.mContext.finish();

                }
                break;
                case R.id.xq_add_fence:
                {
                    XiaoqFollow.this.startActivity(new Intent(XiaoqFollow.this.mContext.getBaseContext(),XiaoqFence.class));
                    XiaoqFollow.this.mContext.finish();
                }
                break;
                case R.id.xq_find_route:
                {
                    XiaoqFollow.this.startActivity(new Intent(XiaoqFollow.this.mContext.getBaseContext(),XiaoqRouteFind.class));
                    XiaoqFollow.this.mContext.finish();
                }
                break;
                case R.id.xq_dog_manage:
                {
                    XiaoqFollow.this.startActivity(new Intent(XiaoqFollow.this.mContext.getBaseContext(),XiaoqManageDog.class));
                    XiaoqFollow.this.mContext.finish();
                }
                break;
                case R.id.xq_mod_gps:
                {
                    // Sends gs=1 for GPS mode, and the next case sends gs=0 for the other mode.
                    setGpsMode("gs",1);
                }
                break;
                case R.id.xq_mod_wify:
                {
                    setGpsMode("gs",0);
                }
                break;
            }
        }
    };

    /**
     * On a new dog choice the map is cleared, the buttons are resynced, and the device mode is
     * queried again.
     */
    PopMenuView.PopMenuItemClickLisntener selectdognamelistener = new PopMenuView.PopMenuItemClickLisntener() {
        @Override
        public void onItemClick(int position, String datastr)
        {
            XiaoqFollow.this.aMap.clear();
            initSetDelBtn(datastr);
            requestDevGsattr(dogimeimap.get(datastr));
        }
    };


    /**
     * True unless the server reports gs as "0"; updated by both setGpsMode and requestDevGsattr.
     */
    boolean gspmodeflg = false;
    /**
     * Posts the selected dog's imei with the given key and mode, for example type "gs" and mode 1
     * becomes gs=1. The loading view is shown after queuing the post, and both callbacks hide it.
     */
    public void setGpsMode(String type,int mode)
    {
        Map<String,String> params = new HashMap<String,String>();
        params.put("imei", dogimeimap.get(dognameSelPopMenu.getText().toString()));
        params.put(type, "" + mode);
        NetworkRequest.post("http://203.0.113.10/xiaoq/v1/xqsetattr", params, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                Log.v("test===",response);
                if(!TextUtils.isEmpty(response)) {
                    JSONObject jObj;
                    try {
                        jObj = new JSONObject(response);
                        int code = jObj.optInt("errNo", -1);
                        if(code == 0) {
                            Utils.showToast(mContext,"设置成功");
                            // The flag follows the value echoed back in data, not the mode that
                            // was sent.
                            if(jObj.optJSONObject("data").optString("gs").equals("0")){
                                gspmodeflg = false;
                            }else{
                                gspmodeflg = true;
                            }
                        }else{
                            Utils.showToast(mContext,"设置失败");
                        }

                    }catch(JSONException e) {
                    }
                }
                hideLoadingView();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Utils.showToast(mContext,"设置失败");
                hideLoadingView();
             }
        });

        showLoadingView();

    }


    /**
     * Queries the same mode attribute quietly, with no loading view, and any error leaves
     * gspmodeflg unchanged.
     */
    public void requestDevGsattr(String imei)
    {
        Map<String,String> params = new HashMap<String,String>();
        params.put("imei",imei);
        NetworkRequest.post("http://203.0.113.10/xiaoq/v1/xqgetattr", params, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                boolean empty = TextUtils.isEmpty(response);
                JSONObject jObj;
                try
                {
                    if(empty == false)
                    {
                        jObj = new JSONObject(response);
                        int code = jObj.optInt("errNo", -1);
                        if(code == 0)
                        {
                            if(jObj.optJSONObject("data").optString("gs").equals("0")){
                                gspmodeflg = false;
                            }else{
                                gspmodeflg = true;
                            }

                        }

                    }
                }catch(JSONException e) {
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){

            }
        });
    }
    /**
     * Syncs the buttons, radius field and tracking to the named dog's follow entry. endLocation
     * comes before startLocation because posting this Runnable twice would start two overlapping
     * 20-second loops.
     */
    public void initSetDelBtn(String dogname){

        XiaoqFollowListDoc.FollowItem follow = dogfollowmap.get(dogidmap.get(dogname).longValue());
        if(follow !=null){
            delBtn.setTag(follow.fid);
            delBtn.setVisibility(View.VISIBLE);
            setBtn.setVisibility(View.INVISIBLE);
            round_edit.setText(""+follow.radius);
            round_edit.setEnabled(false);
            endLocation();
            startLocation();
        }else {
            delBtn.setVisibility(View.INVISIBLE);
            setBtn.setVisibility(View.VISIBLE);
            delBtn.setTag(null);
            round_edit.setEnabled(true);
            endLocation();
        }
    }

    /**
     * The null check makes repeated calls harmless, so the map and location proxy are fetched only
     * once.
     */
    private void init()
    {
        if (aMap == null)
        {
            aMap = mapView.getMap();
            aMapLocManager = LocationManagerProxy.getInstance(this);
        }
    }

    /**
     * Tracking restarts only while a follow is active, shown by a non-null delete tag. The warning
     * service is stopped while this screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if(delBtn.getTag() != null){
            endLocation();
            startLocation();
        }

        Intent  xqwarning = new Intent(this, XiaoqWarnService.class);
        stopService(xqwarning);
    }

    /**
     * Tracking stops in the background, and XiaoqWarnService is started to take over warnings.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();

        endLocation();

        Intent  xqwarning = new Intent(this, XiaoqWarnService.class);
        startService(xqwarning);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    /**
     * Releases the location proxy and nulls it, so later code must not call endLocation after
     * destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if(aMapLocManager != null)
        {
            aMapLocManager.destory();
        }
        aMapLocManager = null;
    }

    /**
     * These four platform LocationListener callbacks are left empty; fixes arrive through the
     * AMapLocation overload.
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

    /**
     * Draws a fresh user marker, re-adds the last dog marker and, while a follow is active, a red
     * circle of the entered radius. Each fix then triggers one dog-position request.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation)
    {
        mylocation = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
        aMap.clear();
        mMarker = new MarkerOptions();
        mMarker.position(new LatLng( mylocation.latitude, mylocation.longitude));
        mMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.search_me));


        ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();

        markerOptionlst.add(mMarker);
        if(dogMarker != null){
            markerOptionlst.add(dogMarker);
        }
        aMap.addMarkers(markerOptionlst,true);

        if(!round_edit.isEnabled())
        {
            // The radius text is parsed as an integer number of metres, for example "200" gives a
            // 200 m circle around mylocation.
            aMap.addCircle(new CircleOptions()
                    .center(mylocation)
                    .radius(Integer.valueOf(round_edit.getText().toString()))
                    .strokeColor(Color.RED)
                    .strokeWidth(15));
        }

        // Chains into the network request whose answer is handled by onResponse below.
        requestDogPosition(dogimeimap.get(dognameSelPopMenu.getText()));
    }

    /**
     * Asks for location data through the "lbs" provider and schedules itself again 20000 ms later,
     * so it keeps repeating until endLocation removes it.
     */
    @Override
    public void run()
    {
        aMapLocManager.requestLocationData(
                "lbs", -1, 10, this);
        timeHandler.postDelayed(this, 20000);
    }

    /**
     * The first run happens after 500 ms; later runs are scheduled by run itself.
     */
    public void startLocation(){
        timeHandler.postDelayed(this, 500);
    }
    /**
     * Both calls are needed: the first cancels the pending run, and the second stops fixes already
     * requested.
     */
    public void endLocation(){
        timeHandler.removeCallbacks(this);
        aMapLocManager.removeUpdates(this);
    }

    /**
     * Passes this activity as both listeners, so onResponse and onErrorResponse below handle the
     * result.
     */
    public void requestDogPosition(String imei)
    {
        Map<String,String> params = new HashMap<String,String>();
        params.put("imei",imei);
        NetworkRequest.post("http://203.0.113.10/xiaoq/v1/xqgetattr", params, this, this);
        showLoadingView();

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.showToast(this,"取得宠物位置信息失败");
        hideLoadingView();
    }

    /**
     * On errNo 0, maps the response to XiaoqAttrGetDoc and uses the first gps entry as the dog's
     * position. If no gps entries come back, the map is left as it is.
     */
    @Override
    public void onResponse(String response) {
        hideLoadingView();
        if (!TextUtils.isEmpty(response)) {
            JSONObject jObj;
            try {
                jObj = new JSONObject(response);
                int code = jObj.optInt("errNo", -1);
                if(code == 0) {
                    Gson gson = new Gson();
                    XiaoqAttrGetDoc xqattr = gson.fromJson(response, XiaoqAttrGetDoc.class);
                    if(xqattr.data.gps != null && xqattr.data.gps.size() > 0)
                    {
                        // Clears what onLocationChanged drew and draws both markers and the circle
                        // again, with the new dog marker.
                        aMap.clear();
                        LatLng doglatlng = new LatLng(xqattr.data.gps.get(0).lat,xqattr.data.gps.get(0).lng);
                        dogMarker = new MarkerOptions();
                        dogMarker.position(new LatLng(doglatlng.latitude, doglatlng.longitude));
                        dogMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.dog_position_blue));

                        ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
                        markerOptionlst.add(dogMarker);
                        if(mMarker != null){
                            markerOptionlst.add(mMarker);
                        }
                        aMap.addMarkers(markerOptionlst,true);
                        if(!round_edit.isEnabled()) {

                            aMap.addCircle(new CircleOptions()
                                    .center(mylocation)
                                    .radius(Integer.valueOf(round_edit.getText().toString()))
                                    .strokeColor(Color.RED)
                                    .strokeWidth(15));
                        }

                        //超出电子围栏
                        if( !round_edit.getText().toString().equals("")) {
                             // Straight-line distance in metres against the radius, for example
                             // radius 100 and distance 150.3 gives a toast and a 500 ms vibration.
                             if(AMapUtils.calculateLineDistance(mylocation, doglatlng) > Integer.valueOf(round_edit.getText().toString())){
                                 Utils.showToast(this,"取得宠物超出了您设定的范围");
                                 Utils.Vibrate(this,500);
                             }
                        }
                    }
                }
                else
                {
                    Utils.showToast(this,"取得宠物位置信息失败");
                }

            }catch(JSONException e) {
            }
        }
        else
        {
                //空
            Utils.showToast(this,"取得宠物位置信息失败");
        }
    }

    /**
     * The pattern allows zero or more digits, so "" and "120" pass while "12a" and "-5" fail.
     */
    public boolean isNumeric(String str)
    {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * Rejects only non-digit text, then posts the user token, the radius and the selected dog's
     * id.
     */
    public void setfollow(){

        if(!round_edit.getText().toString().equals("") &&
                !isNumeric(round_edit.getText().toString())){
            Utils.showToast(this, "请输入1-600的整数");
            return;
        }else {

            Map<String, String> params = new HashMap<String, String>();
            params.put("DUID", Config.getUserToken(this));
            params.put("radius", round_edit.getText().toString());
            params.put("petid", "" + String.valueOf(dogidmap.get(dognameSelPopMenu.getText())));
            NetworkRequest.post("https://app.petservice.example/xiaoq/v1/xqfollowdmodadd", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.v("test===", response);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jObj;
                        try {
                            jObj = new JSONObject(response);
                            int code = jObj.optInt("errNo", -1);
                            if (code == 0) {
                                // The response is cached as the new follow list, so the next
                                // onCreate starts from it.
                                Config.saveXiaoqFollow(XiaoqFollow.this, response);
                                Gson gson = new Gson();
                                XiaoqFollowListDoc followlistdoc = gson.fromJson(response, XiaoqFollowListDoc.class);
                                // The map is cleared before refilling so entries the server no
                                // longer returns disappear.
                                dogfollowmap.clear();
                                if(followlistdoc.data.followmod!=null &&followlistdoc.data.followmod.size()>0){
                                    for (XiaoqFollowListDoc.FollowItem item : followlistdoc.data.followmod){
                                        dogfollowmap.put(item.petid,item);
                                    }
                                }
                                // Disables the radius field, shows delete and starts tracking if
                                // the new list has the selected dog.
                                initSetDelBtn(dognameSelPopMenu.getText().toString());

                            } else {
                                Utils.showToast(XiaoqFollow.this, "添加失败");
                            }
                        } catch (JSONException e) {
                        }
                    }
                    hideLoadingView();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.showToast(XiaoqFollow.this, "添加失败");
                    hideLoadingView();
                }
            });

            showLoadingView();
        }

    }

    /**
     * Posts the follow id from the delete button's tag; on success it caches the returned list,
     * rebuilds dogfollowmap and clears the radius field.
     */
    public void delfollow(String fid){

        Map<String,String> params = new HashMap<String,String>();
        params.put("DUID",Config.getUserToken(this));
        params.put("fid", fid);
        NetworkRequest.post("https://app.petservice.example/xiaoq/v1/xqfollowdmoddel", params,new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                if(!TextUtils.isEmpty(response)) {
                    JSONObject jObj;
                    try {
                        jObj = new JSONObject(response);
                        int code = jObj.optInt("errNo", -1);
                        if (code == 0) {
                            aMap.clear();
                            Config.saveXiaoqFollow(XiaoqFollow.this,response);
                            Gson gson = new Gson();
                            XiaoqFollowListDoc followlistdoc = gson.fromJson(response, XiaoqFollowListDoc.class);
                            dogfollowmap.clear();
                            if(followlistdoc.data.followmod!=null &&followlistdoc.data.followmod.size()>0){
                                for (XiaoqFollowListDoc.FollowItem item : followlistdoc.data.followmod){
                                    dogfollowmap.put(item.petid,item);
                                }
                            }
                            round_edit.setText("");
                            // If the returned list has no entry for this dog, the resync shows the
                            // set button again and stops tracking.
                            initSetDelBtn(dognameSelPopMenu.getText().toString());

                        }else{
                            Utils.showToast(XiaoqFollow.this, "删除失败");
                        }
                    }catch(JSONException e) {
                    }
                }

                hideLoadingView();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Utils.showToast(XiaoqFollow.this,"删除失败");
                hideLoadingView();
            }
        });

        showLoadingView();
    }
}
