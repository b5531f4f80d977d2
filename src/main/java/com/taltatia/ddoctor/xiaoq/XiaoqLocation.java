/*
 * Shows where a selected pet's tracker is on an AMap map, lets the user toggle the tracker's call
 * and positioning mode, and draws a driving route from the phone to the pet. Each pet's device ID
 * comes from the stored user info, keyed by pet name. Position and settings are fetched with a
 * Volley POST whose reply sets the call and mode flags and draws the pet marker. When the user
 * asked to follow, that reply starts phone location. Each location fix redraws both markers and
 * requests a driving route, whose result replaces the markers with a route overlay.
 */
package com.taltatia.ddoctor.xiaoq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.maps.overlay.WalkRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.google.gson.Gson;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.XiaoqAttrGetDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.PopMenuView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoqLocation extends BaseActivity implements AMapLocationListener,Response.Listener<String>,Response.ErrorListener, RouteSearch.OnRouteSearchListener {

	private LocationManagerProxy aMapLocManager = null;
	private AMap aMap;
	private MapView mapView;
	Activity mContext;
	

	/**
	 * Holds the selectable pet names; its current text is the key used to look up the device ID
	 * for every request.
	 */
	PopMenuView dognameSelPopMenu = null;
	PopupWindow menulistPopMenu = null;
	Button menulistBtn = null;
	RadioButton gpsmode = null;
	RadioButton wifymode = null; 
	Button xq_call = null;
	
	MarkerOptions mMarker = null;
	MarkerOptions dogMarker = null;
	
	/**
	 * Set by the follow button and read by the next position reply with GPS data, which starts
	 * phone location and then clears it; a reply without GPS points leaves it set.
	 */
	boolean followflg = false;
	/**
	 * True when the device reports lm other than "1", meaning the next press of the call button
	 * sends lm=1; false means it sends lm=0.
	 */
	boolean callflg = false;
	/**
	 * Mirrors the device's gs value ("1" gives true) and picks which radio button is checked, but
	 * only when the popup menu is first built.
	 */
	boolean gspmodeflg = false;

	/**
	 * Maps pet name to device ID, so a later entry with the same name overwrites an earlier one's
	 * ID.
	 */
	Map<String,String>dogimeimap;
	LatLng mylocation;
	/**
	 * Set from the first GPS point of a position reply and used as the route's end point.
	 */
	LatLng doglatlng;        // 狗位置信息

	private WalkRouteResult walkRouteResult;// 步行路径规划结果对象
	private DriveRouteResult driveRouteResult;// 驾车路径规划结果对象

	private RouteSearch routeSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaoq_location);
		setTitle(R.string.location_xq);
		mContext = this;
		menulistBtn = (Button) findViewById(R.id.menu_list);
		menulistBtn.setOnClickListener(click);
		findViewById(R.id.xq_follow).setOnClickListener(click);
		xq_call = (Button)findViewById(R.id.xq_call);
		xq_call.setOnClickListener(click);;
		dognameSelPopMenu = (PopMenuView)findViewById(R.id.selected_dog);
		
		UserInfo userinfo = Config.getUserInfo(this);
		List<String> list = new ArrayList<String>();
		dogimeimap = new HashMap<String,String>();
		// Pets with an empty or null device ID or name are skipped. The main-account pet is
		// inserted at index 0 so it is shown and queried first; if several qualify, the last one
		// seen ends up first.
		if (userinfo.dogs != null && userinfo.dogs.size() > 0) 
		{
			for (int i = 0; i < userinfo.dogs.size(); i++) 
			{
				DogInfo dog = userinfo.dogs.get(i);
				if(dog.imei == null || dog.imei.equals("")||dog.name == null || dog.name.equals(""))
					continue;
				
				dogimeimap.put(dog.name, dog.imei);
				if(dog.main_acount == 1)
				{
					// need default show dog at first
					list.add(0,dog.name);
				}
				else
					list.add(dog.name);
			}
			
			if(list.size()>0)
			{
				String namearry[] = new String[list.size()];
				for(int index = 0; index < list.size();index++)
				{
					namearry[index] = list.get(index);
				}
				
				dognameSelPopMenu.initData(namearry);
				dognameSelPopMenu.setText(namearry[0]);
				dognameSelPopMenu.setPopMenuItemClickLisntener(selectdognamelistener);
				// get the first dog position info
				requestDogPosition(dogimeimap.get(namearry[0]));
			}
		}
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		init();
	}
	
	View.OnClickListener click = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			case R.id.menu_list: 
				showListMenu();
				break;
	
			case R.id.xq_follow: 
				followDog();
				break;
			case R.id.xq_call: 
				callDog();
				break;
			default:
				break;
			}
		}
	};
	
	public void followDog()
	{
		followflg = true;
		requestDogPosition(dogimeimap.get(dognameSelPopMenu.getText().toString()));
	}
	
	/**
	 * Toggles the device's call state: with callflg true it sends lm=1, otherwise lm=0; the button
	 * text and flag change only when the server reply confirms.
	 */
	public void callDog()
	{
		if(callflg)
			setGpsMode("lm",1);
		else
			setGpsMode("lm",0);
	}
	
	View.OnClickListener menulistitemclick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{

			// Page entries start another activity and finish this one, so the location entry
			// restarts this screen; the two radio entries instead send gs=1 (GPS) or gs=0 (Wi-Fi)
			// for the selected pet.
			menulistPopMenu.dismiss();
			switch (v.getId())
			{
			case R.id.xq_follow: 
				startActivity(new Intent(mContext.getBaseContext(),XiaoqFollow.class));
				mContext.finish();
				break;
			case R.id.xq_location:
				startActivity(new Intent(mContext.getBaseContext(),XiaoqLocation.class));
				mContext.finish();
			
				break;
			case R.id.xq_add_fence:
				
				startActivity(new Intent(mContext.getBaseContext(),XiaoqFence.class));
				mContext.finish();
				break;
			case R.id.xq_find_route: 
				startActivity(new Intent(mContext.getBaseContext(),XiaoqRouteFind.class));
				mContext.finish();
				break;
			case R.id.xq_dog_manage: 
				startActivity(new Intent(mContext.getBaseContext(),XiaoqManageDog.class));
				mContext.finish();
				break;
			case R.id.xq_mod_gps: 
				setGpsMode("gs",1);
				break;
			case R.id.xq_mod_wify: 
				setGpsMode("gs",0);
				break;
			default:
				break;
			}
		}
	};
	
	private void showListMenu() 
	{
		// The popup and its radio state are built once and reused, so later changes to gspmodeflg
		// do not re-check the radios.
		if(null == menulistPopMenu)
		{
			View view = getLayoutInflater().inflate(R.layout.layout_xiaoq_listmenu, null);
			view.findViewById(R.id.xq_location).setOnClickListener(menulistitemclick);
			view.findViewById(R.id.xq_add_fence).setOnClickListener(menulistitemclick);
			view.findViewById(R.id.xq_find_route).setOnClickListener(menulistitemclick);
			view.findViewById(R.id.xq_follow).setOnClickListener(menulistitemclick);
			view.findViewById(R.id.xq_dog_manage).setOnClickListener(menulistitemclick);
			gpsmode = (RadioButton) view.findViewById(R.id.xq_mod_gps);
			gpsmode.setOnClickListener(menulistitemclick);
			wifymode = (RadioButton) view.findViewById(R.id.xq_mod_wify);
			wifymode.setOnClickListener(menulistitemclick);
			if(gspmodeflg)
				gpsmode.setChecked(true);
			else
				wifymode.setChecked(true);
			menulistPopMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);		
		}
		
		// A background drawable is set on each show because PopupWindow needs one to dismiss on
		// outside touches and the back key.
		menulistPopMenu.setBackgroundDrawable(new BitmapDrawable());
		menulistPopMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		menulistPopMenu.setFocusable(true);
		menulistPopMenu.setOutsideTouchable(true);
		menulistPopMenu.showAsDropDown(menulistBtn);
	}
	
	/**
	 * Posts one attribute (type) with value mode for the currently selected pet's device ID. A
	 * successful reply updates both callflg and gspmodeflg from the returned data; a JSON parse
	 * error is ignored, but the loading view is still hidden because that call follows the try
	 * block.
	 */
	public void setGpsMode(String type,int mode)
	{
		Map<String,String> params = new HashMap<String, String>();
		params.put("imei", dogimeimap.get(dognameSelPopMenu.getText().toString()));
		params.put(type, ""+mode);
		NetworkRequest.post("http://203.0.113.10/xiaoq/v1/xqsetattr", params,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								Log.v("test===", response);

								if (!TextUtils.isEmpty(response)) {
									try {
										JSONObject jObj = new JSONObject(response);

										int code = jObj.optInt("errNo", -1);
										if(code == 0)
										{
											Utils.showToast(XiaoqLocation.this, "设置成功");
											String lm = jObj.optJSONObject("data").optString("lm");
											String gs = jObj.optJSONObject("data").optString("gs");
											
											if(lm.equals("0"))
											{
												callflg = true;
												xq_call.setText("呼叫");
											}
											else
											{
												callflg = false;
												xq_call.setText("取消");
											}
											
											if(gs.equals("0"))
											{
												gspmodeflg = false;
											}
											else
												gspmodeflg = true;
										}
										else
										{
											Utils.showToast(XiaoqLocation.this, "设置失败");
										}
										
									} catch (JSONException jsonEx) {
									}
								}
								
								hideLoadingView();

							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Utils.showToast(XiaoqLocation.this, "设置失败");
								hideLoadingView();
							}
						});

				showLoadingView();
	}
	PopMenuView.PopMenuItemClickLisntener selectdognamelistener = new PopMenuView.PopMenuItemClickLisntener()
	{

		@Override
		public void onItemClick(int index,String datastr) 
		{
			// Picking another pet only requests its position; followflg is not changed, so phone
			// location starts only if follow was pressed earlier.
			requestDogPosition(dogimeimap.get(datastr));
		}
	};
	/**
	 * 初始化AMap对象
	 */
	private void init() 
	{
		// Builds the map, location proxy and route search only once, even if init is called again.
		if (aMap == null) 
		{
			aMap = mapView.getMap();
			aMapLocManager = LocationManagerProxy.getInstance(this);
			routeSearch = new RouteSearch(this);
			routeSearch.setRouteSearchListener(this);
		}
	}


	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops phone location updates while the screen is hidden; they restart only through a
		// later follow request.
		endLocation();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		if (aMapLocManager != null)
			aMapLocManager.destory();
		aMapLocManager = null;
	}

	
	/**
	 * Adds a single pet marker to the map without clearing what is already drawn.
	 */
	public void addDogPositionMaker(LatLng latlng)
	{
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(latlng);
		markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.dog_position_blue));

		ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
		markerOptionlst.add(markerOption);
		aMap.addMarkers(markerOptionlst, true);
	}
	
	/**
	 * Replies go to this activity's onResponse and onErrorResponse, which hide the loading view
	 * shown here.
	 */
	public void requestDogPosition(String imei)
	{
		Map<String,String> params = new HashMap<String, String>();
		params.put("imei",imei);
		NetworkRequest.post("http://203.0.113.10/xiaoq/v1/xqgetattr", params, this, this);
		showLoadingView();
	}

	@Override
	public void onErrorResponse(VolleyError error) 
	{
		hideLoadingView();
		Utils.showToast(this, "取得宠物位置信息失败");
	}

	@Override
	public void onResponse(String response) 
	{
		hideLoadingView();
		if (!TextUtils.isEmpty(response)) 
		{
			try 
			{
				JSONObject jObj = new JSONObject(response);
				int code = jObj.optInt("errNo", -1);
				if(code == 0)
				{
					// hasflg false means the device has no uploaded data yet, so the map is left
					// untouched.
					boolean hasflg = jObj.optJSONObject("data").optBoolean("hasflg");
					if(!hasflg)
					{
						Utils.showToast(this, "您的设备还没有的到上传信息");
					}
					else
					{
						Gson gson = new Gson();
						// The whole reply is parsed again with Gson into the typed document to
						// read attr and gps. Any exception other than JSONException, such as
						// missing fields, is printed and the reply is dropped.
						XiaoqAttrGetDoc xqattr = gson.fromJson(response, XiaoqAttrGetDoc.class);
						// lm "1" means a call is active, so the button offers to cancel it; any
						// other value, including null, offers to call.
						if(xqattr.data.attr.lm!=null&&xqattr.data.attr.lm.equals("1"))
						{
							callflg = false;
							xq_call.setText("取消");
						}
						else
						{
							callflg = true;
							xq_call.setText("呼叫");
						}
						
						if(xqattr.data.attr.gs!=null&&xqattr.data.attr.gs.equals("1"))
						{
							gspmodeflg = true;
						}
						else
							gspmodeflg = false;
						
						if(xqattr.data.gps!= null&&xqattr.data.gps.size() > 0)
						{
							// Clearing removes the previous pet marker and any route overlay
							// before only the first GPS point is drawn.
							aMap.clear();
							doglatlng = new LatLng(xqattr.data.gps.get(0).lat, xqattr.data.gps.get(0).lng);
							dogMarker = new MarkerOptions();
							dogMarker.position(new LatLng(doglatlng.latitude, doglatlng.longitude));
							dogMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.dog_position_blue));

							ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
							markerOptionlst.add(dogMarker);
							aMap.addMarkers(markerOptionlst, true);
							
							// startLocation is reached only from here, after doglatlng has been
							// assigned, so the route search in onLocationChanged always has an end
							// point.
							if(followflg)
								startLocation();
							
							followflg = false;
						}
					}
				}
				else
				{
					Utils.showToast(this, "取得宠物位置信息失败");
				}
			} 
			catch (JSONException jsonEx) 
			{
				
			}
			catch (Exception o) 
			{
				o.printStackTrace();
			}

		}
		else
		{
			Utils.showToast(this, "取得宠物位置信息失败");
		}
	}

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
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) 
	{
		// On each fix the map is cleared and redrawn with the phone marker plus the saved pet
		// marker, then a new route search is issued. A moving phone therefore triggers repeated
		// searches until endLocation runs in onPause.
		mylocation = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
		aMap.clear();
		// add my location mark
		mMarker = new MarkerOptions();
		mMarker.position(new LatLng(mylocation.latitude, mylocation.longitude));
		mMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.search_me));
		
		ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
		markerOptionlst.add(mMarker);
		
		if(dogMarker!=null)
			markerOptionlst.add(dogMarker);
		aMap.addMarkers(markerOptionlst, true);

		// search the route from my location to the dog
		searchRouteResult(new LatLonPoint(mylocation.latitude, mylocation.longitude),
				new LatLonPoint(doglatlng.latitude, doglatlng.longitude));
	}

	/**
	 * 启动定位
	 */
	public void startLocation() {
		// Callbacks for each fix arrive in onLocationChanged(AMapLocation).
		aMapLocManager.requestLocationData("lbs", -1, 10, this);
	}

	/**
	 * 停止定位
	 */
	public void endLocation() {
		aMapLocManager.removeUpdates(this);
	}


	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {

	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		// Only rCode 0 draws a route; 27 and 32 get their own messages and every other code a
		// generic failure message.
		if (rCode == 0) 
		{
			if (result != null && result.getPaths() != null&& result.getPaths().size() > 0) 
			{
				driveRouteResult = result;
				DrivePath drivePath = driveRouteResult.getPaths().get(0);
				// Clearing drops the separate markers, so only the overlay for the first returned
				// path is shown, and the camera is zoomed to fit it.
				aMap.clear();// 清理地图上的所有覆盖物
				DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
						this, aMap, drivePath, driveRouteResult.getStartPos(),
						
				driveRouteResult.getTargetPos());
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
				drivingRouteOverlay.zoomToSpan();
			}else
			{
				Utils.showToast(this,"没有查询结果");
			}
		} else if (rCode == 27) 
		{
			Utils.showToast(this, "网络错误");
		} 
		else if (rCode == 32) {
			Utils.showToast(this,	"非法的api key");
		}
		else 
		{
			Utils.showToast(this, "查询失败");
		}
	}


	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		// Any non-zero rCode, or a result with no paths, gets the same failure message.
		if (rCode == 0) 
		{
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) 
			{				
				walkRouteResult = result;
				WalkPath walkPath = walkRouteResult.getPaths().get(0);
				aMap.clear();// 清理地图上的所有覆盖物
				WalkRouteOverlay walkRouteOverlay = new WalkRouteOverlay(this, aMap, walkPath,walkRouteResult.getStartPos(),walkRouteResult.getTargetPos());
				walkRouteOverlay.removeFromMap();
				walkRouteOverlay.addToMap();
				walkRouteOverlay.zoomToSpan();
			}
			else 
			{
				Utils.showToast(this, "查询失败");
			}
		} 
		else
		{
			Utils.showToast(this, "查询失败");
		}		
	}

	public void searchRouteResult(LatLonPoint startPoint, LatLonPoint endPoint) 
	{
		  final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);		
		 
			 // A drive query is the only search issued here, so results arrive in
			 // onDriveRouteSearched.
			 RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 0,null, null, "");
				routeSearch.calculateDriveRouteAsyn(query);
		
	}
	
}
