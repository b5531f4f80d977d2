/*
 * Shows a map for one selected dog at a time, with its stored fence and its position, which is
 * polled from the server. It also lets the user draw a new four-corner fence by long-pressing the
 * map, or delete the existing one. Fence data comes from cached JSON in Config and is rebuilt
 * after each add or delete; it is kept in dogfencemap, keyed by pet id. Dog names map to IMEI and
 * pet id through dogimeimap and dogidmap, so every lookup starts from the name shown in
 * dognameSelPopMenu. Polling runs through timeHandler, which calls this activity's run() every 20
 * seconds; each response redraws the marker and the fence and warns when the dog lies outside the
 * fence.
 */
package com.taltatia.ddoctor.xiaoq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.XiaoqAttrGetDoc;
import com.taltatia.ddoctor.model.XiaoqFenceListDoc;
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

/**
 * The activity acts as its own Runnable for the polling loop and as the Volley listener pair for
 * position requests, so run(), onResponse and onErrorResponse all belong to that loop.
 */
public class XiaoqFence extends BaseActivity implements
		AMap.OnMapLongClickListener, Runnable,
		Response.Listener<String>, Response.ErrorListener {
	private MapView mapView;
	private AMap aMap;
	Activity mContext = null;
	PopMenuView dognameSelPopMenu = null;
	PopupWindow menulistPopMenu = null;
	Button menulistBtn = null;
	Button delBtn = null;
	private LatLngBounds fenceBounds;
	/**
	 * True while the selected dog has a stored fence; while it is true, long presses are ignored
	 * so no second fence can be drawn.
	 */
	private boolean hasfence = false;
	/**
	 * The Handler is created on the main thread, so run() and every map redraw it triggers execute
	 * there.
	 */
	private Handler timeHandler = new Handler();

	MarkerOptions dogMarker = null;
	/**
	 * Last known dog position, kept so the marker can be redrawn after initDelBtn clears the map.
	 */
	LatLng doglatlng;
	Map<String, String> dogimeimap;
	Map<String, Long> dogidmap;
	/**
	 * Keyed by FenceItem.petid, which matches the did values stored in dogidmap; at most one fence
	 * is kept per pet, and a later item with the same id replaces an earlier one.
	 */
	Map<Long, XiaoqFenceListDoc.FenceItem> dogfencemap;
	PolygonOptions options;
	/**
	 * Number of corners tapped so far, from 0 to 3; it indexes latitude and longitude and wraps to
	 * 0 after the fourth tap.
	 */
	int fenceConerIndex = 0;
	double[] latitude = new double[4];
	double[] longitude = new double[4];
	/**
	 * Mirrors the server's "gs" attribute: a value of "0" gives false, and any other value gives
	 * true.
	 */
	boolean gspmodeflg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaoq_fence);
		setTitle(R.string.fence_xq);
		mContext = this;

		menulistBtn = (Button) findViewById(R.id.menu_list);
		menulistBtn.setOnClickListener(click);
		delBtn = (Button) findViewById(R.id.del_dog);
		delBtn.setOnClickListener(click);
		mapView = (MapView) findViewById(R.id.map);
		// The MapView must receive onCreate before init() calls getMap, so this order must stay.
		mapView.onCreate(savedInstanceState);
		init();
		dogfencemap = new HashMap<Long, XiaoqFenceListDoc.FenceItem>();
		// A JsonSyntaxException leaves dogfencemap empty, and the screen then behaves as if no dog
		// had a fence.
		try {
			String fencejson = Config.getXiaoqFence(this);
			if (!fencejson.equals("")) {
				Gson gson = new Gson();
				XiaoqFenceListDoc fencelist = gson.fromJson(fencejson,
						XiaoqFenceListDoc.class);
				if (null != fencelist.data.fence
						&& fencelist.data.fence.size() > 0) {
					for (XiaoqFenceListDoc.FenceItem item : fencelist.data.fence) {
						dogfencemap.put(item.petid, item);
					}
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		dognameSelPopMenu = (PopMenuView) findViewById(R.id.selected_dog);
		UserInfo userinfo = Config.getUserInfo(this);
		List<String> list = new ArrayList<String>();
		dogimeimap = new HashMap<String, String>();
		dogidmap = new HashMap<String, Long>();
		// Only dogs with both a non-empty IMEI and a non-empty name are listed; because the name
		// is the map key, a later dog with the same name overwrites the earlier entries.
		if (userinfo.dogs != null && userinfo.dogs.size() > 0) {
			int i;
			for (i = 0; i < userinfo.dogs.size(); i++) {
				DogInfo dog = userinfo.dogs.get(i);
				if (dog.imei != null && !dog.imei.equals("") && dog.name!=null && !dog.name.equals("")) {
					dogimeimap.put(dog.name, dog.imei);
					dogidmap.put(dog.name, dog.did);
					// A main-account dog is moved to the front so it becomes the default
					// selection; for example, dogs A (main_acount 0) and B (main_acount 1) give
					// the list [B, A].
					if (dog.main_acount == 1) {
						list.add(0, dog.name);
					} else {
						list.add(dog.name);
					}
				}
			}
			if (list.size() > 0) {
				String namearry[] = new String[list.size()];
				for (i = 0; i < list.size(); i++) {
					namearry[i] = list.get(i);
				}
				dognameSelPopMenu.initData(namearry);
				dognameSelPopMenu.setText(namearry[0]);
				dognameSelPopMenu
						.setPopMenuItemClickLisntener(selectdognamelistener);
				// The attribute request, the fence drawing and the polling start only when at
				// least one dog qualifies; otherwise the map stays empty and no polling is
				// scheduled.
				requestDevGsattr(dogimeimap.get(namearry[0]));
				initDelBtn(namearry[0]);
				startLocation();
			}
		}
		fenceConerIndex = 0;
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_list:
				showListMenu();
				break;
			case R.id.del_dog:
				// The tag holds the fence id set by initDelBtn; it is null when the selected dog
				// has no fence, so the click then does nothing.
				if (v.getTag() != null)
					delfence(v.getTag().toString());
				break;
			default:
				break;
			}
		}

	};

	/**
	 * The popup is inflated once and reused on later clicks; only the display settings are
	 * reapplied each time.
	 */
	private void showListMenu() {
		if (menulistPopMenu == null) {
			View view = getLayoutInflater().inflate(
					R.layout.layout_xiaoq_listmenu, null);
			view.findViewById(R.id.xq_location).setOnClickListener(
					menulistitemclick);
			view.findViewById(R.id.xq_add_fence).setOnClickListener(
					menulistitemclick);
			view.findViewById(R.id.xq_find_route).setOnClickListener(
					menulistitemclick);
			view.findViewById(R.id.xq_follow).setOnClickListener(
					menulistitemclick);
			view.findViewById(R.id.xq_mod_gps).setOnClickListener(
					menulistitemclick);
			view.findViewById(R.id.xq_mod_wify).setOnClickListener(
					menulistitemclick);
			view.findViewById(R.id.xq_dog_manage).setOnClickListener(
					menulistitemclick);
			menulistPopMenu = new PopupWindow(view,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					true);
		}
		// A background drawable is set together with outside-touchable so that touches outside the
		// popup dismiss it.
		menulistPopMenu.setBackgroundDrawable(new BitmapDrawable());
		menulistPopMenu
				.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		menulistPopMenu.setFocusable(true);
		menulistPopMenu.setOutsideTouchable(true);
		menulistPopMenu.showAsDropDown(menulistBtn);
	}

	View.OnClickListener menulistitemclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.xq_location:
				startActivity(new Intent(mContext.getBaseContext(),
						XiaoqLocation.class));
				mContext.finish();
				break;
			case R.id.xq_follow:
				startActivity(new Intent(mContext.getBaseContext(),
						XiaoqFollow.class));
				mContext.finish();
				break;
			// Starting this same activity and finishing the current one gives a fresh instance,
			// with corner collection and map state reset.
			case R.id.xq_add_fence:
				startActivity(new Intent(mContext.getBaseContext(),
						XiaoqFence.class));
				mContext.finish();
				break;
			case R.id.xq_find_route:
				startActivity(new Intent(mContext.getBaseContext(),
						XiaoqRouteFind.class));
				mContext.finish();
				break;
			case R.id.xq_dog_manage:
				startActivity(new Intent(mContext.getBaseContext(),
						XiaoqManageDog.class));
				mContext.finish();
				break;
			case R.id.xq_mod_gps:
				// Both menu entries write the "gs" attribute: 1 selects GPS mode and 0 selects the
				// other mode.
				setGpsMode("gs", 1);
				break;
			case R.id.xq_mod_wify:
				setGpsMode("gs", 0);
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Posts the selected dog's IMEI with type=mode; a success response updates gspmodeflg from
	 * data.gs and shows a toast, and both callbacks hide the loading view that is shown after the
	 * post.
	 */
	public void setGpsMode(final String type, int mode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei", dogimeimap.get(dognameSelPopMenu.getText().toString()));
		params.put(type, "" + mode);
		NetworkRequest.post("http://203.0.113.10/xiaoq/v1/xqsetattr", params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.v("test===", response);
						if (!TextUtils.isEmpty(response)) {
							try {

								JSONObject jObj = new JSONObject(response);
								int code = jObj.optInt("errNo", -1);
								if (code == 0) {
									Utils.showToast(mContext, "设置成功");
									String wsafe = jObj.optJSONObject("data")
											.optString("gs");
									if (wsafe.equals("0"))
										gspmodeflg = false;
									else
										gspmodeflg = true;
								} else  {
									Utils.showToast(mContext, "设置失败");
								} 
							} catch (JSONException e) {
							}
						}
						hideLoadingView();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast(mContext, "设置失败");
						hideLoadingView();
					}
				});
		showLoadingView();
	}

	/**
	 * Refreshes gspmodeflg for the given IMEI without showing a loading view or any message; on a
	 * non-zero errNo or a network error the flag keeps its previous value.
	 */
	public void requestDevGsattr(String imei) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		NetworkRequest.post("http://203.0.113.10/xiaoq/v1/xqgetattr", params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (!TextUtils.isEmpty(response)) {
							try {

								JSONObject jObj = new JSONObject(response);
								int code = jObj.optInt("errNo", -1);
								if (code == 0) {
									String wsafe = jObj.optJSONObject("data")
											.optString("gs");
									if (wsafe.equals("0"))
										gspmodeflg = false;
									else
										gspmodeflg = true;
								} 
							} catch (JSONException e) {
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	PopMenuView.PopMenuItemClickLisntener selectdognamelistener = new PopMenuView.PopMenuItemClickLisntener() {

		@Override
		public void onItemClick(int position, String datastr) {
			// Switching dogs redraws the new dog's fence and refreshes its mode flag; polling
			// needs no restart because run() reads the current selection each time.
			initDelBtn(datastr);
			requestDevGsattr(dogimeimap.get(datastr));
		}

	};

	@Override
	public void onMapLongClick(LatLng latlng) {
		// Corner collection is skipped while a fence is shown.
		if (hasfence || fenceConerIndex > 3)
			return;
		aMap.addMarker(new MarkerOptions()
				.position(latlng)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
				.perspective(true));
		latitude[fenceConerIndex] = latlng.latitude;
		longitude[fenceConerIndex] = latlng.longitude;
		fenceConerIndex++;
		// After the fourth tap, the red corner markers are cleared and the index is reset before
		// the points are ordered.
		if (fenceConerIndex == 4) {
			fenceConerIndex = 0;
			aMap.clear();
			// order the four tapped points by the screen corner each lies nearest to
			VisibleRegion visibleRegion = aMap.getProjection()
					.getVisibleRegion();
			LatLng leftFar = visibleRegion.farLeft;
			LatLng leftNear = visibleRegion.nearLeft;
			LatLng rightNear = visibleRegion.nearRight;
			LatLng rightFar = visibleRegion.farRight;
			LatLng[] arrayScreen = new LatLng[4];
			arrayScreen[0] = leftFar;
			arrayScreen[1] = leftNear;
			arrayScreen[2] = rightNear;
			arrayScreen[3] = rightFar;
			LatLng[] arrayLatLng = new LatLng[4];
			boolean[] used = new boolean[4];
			// Greedy matching: each screen corner, in the order farLeft, nearLeft, nearRight,
			// farRight, takes the nearest tapped point not yet used, so the vertices follow the
			// screen's outline. For example, taps 0 at top-right, 1 at bottom-left, 2 at top-left
			// and 3 at bottom-right give the order 2, 1, 3, 0.
			for (int i = 0; i < 4; i++) {
				LatLng point0 = new LatLng(latitude[0], longitude[0]);
				LatLng point1 = new LatLng(latitude[1], longitude[1]);
				LatLng point2 = new LatLng(latitude[2], longitude[2]);
				LatLng point3 = new LatLng(latitude[3], longitude[3]);
				float dis0 = AMapUtils.calculateLineDistance(arrayScreen[i],
						point0);
				float dis1 = AMapUtils.calculateLineDistance(arrayScreen[i],
						point1);
				float dis2 = AMapUtils.calculateLineDistance(arrayScreen[i],
						point2);
				float dis3 = AMapUtils.calculateLineDistance(arrayScreen[i],
						point3);
				float disforcompare = Float.MAX_VALUE;
				int best = -1;
				if (!used[0] && dis0 < disforcompare) {
					arrayLatLng[i] = point0;
					disforcompare = dis0;
					best = 0;
				}
				if (!used[1] && dis1 < disforcompare) {
					arrayLatLng[i] = point1;
					disforcompare = dis1;
					best = 1;
				}
				if (!used[2] && dis2 < disforcompare) {
					arrayLatLng[i] = point2;
					disforcompare = dis2;
					best = 2;
				}
				if (!used[3] && dis3 < disforcompare) {
					arrayLatLng[i] = point3;
					best = 3;
				}
				// Each pass has at least one unused point, and every distance is below
				// Float.MAX_VALUE, so best is always set before it is used here.
				used[best] = true;
			}
			// The ordered points become latitude1..4 and longitude1..4 in that order.
			setfence(arrayLatLng);
		}
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// Guarded so the map and its long-press listener are set up only once per activity.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		aMap.setOnMapLongClickListener(this);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// endLocation runs before startLocation so that resuming never leaves two pending polling
		// callbacks.
		if (!dogimeimap.isEmpty()) {
			endLocation();
			startLocation();
		}
		// The warning service is stopped while this screen is visible and started again in
		// onPause, so position warnings come from one place at a time.
		Intent xqwarning = new Intent(this, XiaoqWarnService.class);
		stopService(xqwarning);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		endLocation();
		Intent xqwarning = new Intent(this, XiaoqWarnService.class);
		startService(xqwarning);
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
	}

	/**
	 * Posts the four vertices for the selected dog. On success, the response is treated as the
	 * full fence list: it is cached through Config, rebuilt into dogfencemap, and then drawn by
	 * initDelBtn.
	 */
	public void setfence(LatLng... latlng) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		params.put("petid",
				"" + String.valueOf(dogidmap.get(dognameSelPopMenu.getText())));
		params.put("latitude1", "" + latlng[0].latitude);
		params.put("longitude1", "" + latlng[0].longitude);
		params.put("latitude2", "" + latlng[1].latitude);
		params.put("longitude2", "" + latlng[1].longitude);
		params.put("latitude3", "" + latlng[2].latitude);
		params.put("longitude3", "" + latlng[2].longitude);
		params.put("latitude4", "" + latlng[3].latitude);
		params.put("longitude4", "" + latlng[3].longitude);
		NetworkRequest.post("https://api.example/xiaoq/v1/xqfenceadd", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.v("test===", response);
						if (!TextUtils.isEmpty(response)) {
							try {
								int code = new JSONObject(response).optInt(
										"errNo", -1);
								if (code == 0) {
									Config.saveXiaoqFence(XiaoqFence.this,
											response);
									Gson gson = new Gson();
									XiaoqFenceListDoc fencelistdoc = gson
											.fromJson(response,
													XiaoqFenceListDoc.class);
									// The map is cleared before refilling, so fences missing from
									// the response are also removed locally.
									dogfencemap.clear();
									if (null != fencelistdoc.data.fence
											&& fencelistdoc.data.fence.size() > 0) {
										for (XiaoqFenceListDoc.FenceItem item : fencelistdoc.data.fence) {
											dogfencemap.put(item.petid, item);
										}
									}
									initDelBtn(dognameSelPopMenu.getText()
											.toString());
								} else {
									Utils.showToast(XiaoqFence.this, "添加失败");
								}
							} catch (JSONException e) {
							}
						}
						hideLoadingView();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast(XiaoqFence.this, "添加失败");
						hideLoadingView();
					}
				});
	}

	/**
	 * Deletes the fence with this id. Its success path caches and rebuilds the fence list in the
	 * same way as setfence, so the selected dog's polygon and delete button disappear once the
	 * returned list no longer contains its fence.
	 */
	public void delfence(String fid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		params.put("fid", fid);
		NetworkRequest.post("https://api.example/xiaoq/v1/xqfencedel", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (!TextUtils.isEmpty(response)) {
							try {
								int code = new JSONObject(response).optInt(
										"errNo", -1);
								if (code == 0) {
									Config.saveXiaoqFence(XiaoqFence.this,
											response);
									Gson gson = new Gson();
									XiaoqFenceListDoc fencelistdoc = gson
											.fromJson(response,
													XiaoqFenceListDoc.class);
									dogfencemap.clear();
									if (null != fencelistdoc.data.fence
											&& fencelistdoc.data.fence.size() > 0) {
										for (XiaoqFenceListDoc.FenceItem item : fencelistdoc.data.fence) {
											dogfencemap.put(item.petid, item);
										}
									}
									initDelBtn(dognameSelPopMenu.getText()
											.toString());
								} else {
									Utils.showToast(XiaoqFence.this, "删除失败");
								}
							} catch (JSONException e) {
							}
						}
						hideLoadingView();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast(XiaoqFence.this, "删除失败");
						hideLoadingView();
					}
				});
		showLoadingView();
	}

	/**
	 * Precondition: dogname must be a key of dogidmap, because its id is unboxed for the fence
	 * lookup. The method sets hasfence, the delete button's tag and visibility, and the drawn
	 * polygon to match that dog's fence.
	 */
	public void initDelBtn(String dogname) {
		XiaoqFenceListDoc.FenceItem fence = dogfencemap.get(dogidmap
				.get(dogname).longValue());
		if (null != fence) {
			hasfence = true;
			delBtn.setTag(fence.fid);
			delBtn.setVisibility(View.VISIBLE);
			// Clearing also removes any corner markers from a partial long-press sequence.
			aMap.clear();
			options = new PolygonOptions();
			options.add(new LatLng(fence.latitude1, fence.longitude1));
			options.add(new LatLng(fence.latitude2, fence.longitude2));
			options.add(new LatLng(fence.latitude3, fence.longitude3));
			options.add(new LatLng(fence.latitude4, fence.longitude4));
			aMap.addPolygon(options
					.strokeWidth(15)
					.strokeColor(Color.RED)
					.fillColor(Color.TRANSPARENT));
		} else {
			hasfence = false;
			delBtn.setVisibility(View.INVISIBLE);
			delBtn.setTag(null);
			aMap.clear();
			options = null;
		}
		// The dog marker is re-added because clear() removed it; the true flag moves the camera to
		// fit the markers.
		if (null != doglatlng) {
			dogMarker = new MarkerOptions();
			dogMarker.position(new LatLng(doglatlng.latitude,
					doglatlng.longitude));
			dogMarker.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.dog_position_blue));
			ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
			markerOptionlst.add(dogMarker);
			aMap.addMarkers(markerOptionlst, true);
		}
	}

	/**
	 * The dog position comes from the same attribute endpoint as the mode flag; this activity's
	 * onResponse and onErrorResponse handle the reply.
	 */
	public void requestDogPosition(String imei) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		NetworkRequest.post("http://203.0.113.10/xiaoq/v1/xqgetattr", params, this, this);
	}

	@Override
	public void run() {
		requestDogPosition(dogimeimap.get(dognameSelPopMenu.getText()
				.toString()));
		// The first poll runs 500 ms after startLocation; after that, each run reschedules itself
		// 20000 ms later until endLocation removes it.
		timeHandler.postDelayed(this, 20000);
	}

	public void startLocation() {
		timeHandler.postDelayed(this, 500);
	}

	public void endLocation() {
		timeHandler.removeCallbacks(this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
	}

	/**
	 * Handles position polls: it takes the first GPS entry as the dog's position, clears the map,
	 * draws the dog marker, and then redraws the selected dog's fence if one exists.
	 */
	@Override
	public void onResponse(String response) {
		hideLoadingView();
		if (!TextUtils.isEmpty(response)) {
			try {
				int code = new JSONObject(response).optInt("errNo", -1);
				if (code == 0) {
					Gson gson = new Gson();
					XiaoqAttrGetDoc xqattr = gson.fromJson(response,
							XiaoqAttrGetDoc.class);
					// With no GPS entries, the map and doglatlng are left unchanged and no message
					// is shown.
					if (null != xqattr.data.gps && xqattr.data.gps.size() > 0) {
						aMap.clear();
						doglatlng = new LatLng(xqattr.data.gps.get(0).lat,
								xqattr.data.gps.get(0).lng);
						dogMarker = new MarkerOptions();
						dogMarker.position(new LatLng(doglatlng.latitude,
								doglatlng.longitude));
						dogMarker.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.dog_position_blue));
						ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
						markerOptionlst.add(dogMarker);
						aMap.addMarkers(markerOptionlst, true);
						XiaoqFenceListDoc.FenceItem fence = dogfencemap
								.get(dogidmap.get(dognameSelPopMenu.getText()
										.toString()).longValue());
						if (null != fence) {
							options = new PolygonOptions();
							options.add(new LatLng(fence.latitude1,
									fence.longitude1));
							options.add(new LatLng(fence.latitude2,
									fence.longitude2));
							options.add(new LatLng(fence.latitude3,
									fence.longitude3));
							options.add(new LatLng(fence.latitude4,
									fence.longitude4));
							Polygon fencepolygon = aMap.addPolygon(options
									.strokeWidth(15)
									.strokeColor(Color.RED)
									.fillColor(Color.TRANSPARENT));
							// When the polygon does not contain the position, the device vibrates
							// for 500 ms and a toast naming the dog is shown; this check runs on
							// every poll while the dog stays outside.
							if (!fencepolygon.contains(doglatlng)) {
								Utils.Vibrate(this, 500);
								Utils.showToast(
										this,
										dognameSelPopMenu.getText().toString()
												+ "超出了围栏");
							}
						}
					}
				} else {
					// A non-zero or missing errNo, or an empty response, shows the failure toast;
					// a JSONException is silently ignored.
					Utils.showToast(this, "取得宠物位置信息失败");
				}
			} catch (JSONException e) {
			}
		} else {
			Utils.showToast(this, "取得宠物位置信息失败");
		}
	}

}
