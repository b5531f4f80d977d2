/*
 * Draws a dog's reported positions for a time range on an AMap map. The imei and the start and end
 * seconds come from the intent and are posted as one report-list request. Each report with a
 * non-empty lat and lng becomes a marker, and the points are joined by a dotted line. The MapView
 * is driven by the activity's lifecycle callbacks, which forward to it.
 */
package com.taltatia.ddoctor.xiaoq;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.XiaoqReprotListDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoqRouteMap extends BaseActivity implements Response.Listener<String>, Response.ErrorListener  {

	private MapView mapView;
	private AMap aMap;

	private String imei, startTime, endTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaoq_route_map);
		setTitle(R.string.find_xq);

		mapView = (MapView) findViewById(R.id.map);
		// The MapView must get onCreate with the saved state before its map is fetched in init.
		mapView.onCreate(savedInstanceState);
		init();
		imei=getIntent().getStringExtra("imei");
		// Long extras are sent as decimal strings, and a missing extra becomes "0".
		startTime=getIntent().getLongExtra("startTime", 0)+"";
		endTime=getIntent().getLongExtra("endTime", 0)+"";
		requestRoute();
	}

	private void init() {
		// The map object is fetched only once.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}

	/**
	 * The MapView is told about each of resume, pause, save and destroy so it stays in step with
	 * the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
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
	}
	
	/**
	 * 添加线
	 */
	public void addDogRoute(LatLng[] rlist) {
		ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
		for (LatLng latlng : rlist) {
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.position(latlng);
			markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.dog_position_blue));
			markerOptionlst.add(markerOption);
		}

		// The true flag asks the map to move the camera so the markers are shown.
		aMap.addMarkers(markerOptionlst, true);
		// Points are joined in the server's order by a 10-pixel, black, dotted, geodesic line.
		aMap.addPolyline((new PolylineOptions()).add(rlist).width(10).setDottedLine(true)
				.geodesic(true).color(Color.argb(255, 1, 1, 1)));
	}
	
	public void requestRoute(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei",imei);
		params.put("stime",startTime);
		params.put("etime",endTime);
		params.put("offset","0");
		// One request asks for at most 300 reports, starting at offset 0.
		params.put("limit","300");
		NetworkRequest.post("http://203.0.113.10" + "/xiaoq/v1/reportlist", params, this,this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
		Utils.showToast(this, "查询失败");
	}

	@Override
	public void onResponse(String response) {
		Log.v("test===",response);
		if (!TextUtils.isEmpty(response)) {
			JSONObject obj;
			try {
				obj = new JSONObject(response);
				// A body without errNo reads as -1 and is shown as a failed query.
				int errNo = obj.optInt("errNo", -1);
				if (errNo==0) {
					Gson gson=new Gson();
					XiaoqReprotListDoc datalist=gson.fromJson(response, XiaoqReprotListDoc.class);
					
					if(datalist.data==null||datalist.data.size()==0){
						Utils.showToast(this, "没有查询数据");
					}else{
						// The array is sized for every report, but only valid ones are written;
						// index counts them. With 5 reports, 2 of them with an empty lat, the
						// route has 3 points.
						LatLng[] array = new LatLng[datalist.data.size()];
						
						// Markers and lines from any earlier result are removed first.
						aMap.clear();
						
						int index=0;
						for(int i=0;i<datalist.data.size();i++){
							if(!datalist.data.get(i).lat.equals("")&&!datalist.data.get(i).lng.equals("")){
								array[index] = new LatLng(Double.valueOf(datalist.data.get(i).lat), Double.valueOf(datalist.data.get(i).lng));
								index++;
							}
						}
						// The valid points are copied into an array of the exact size, so
						// addDogRoute gets no null entries.
						LatLng[] arraydata=new LatLng[index];
						for(int i=0;i<index;i++){
							arraydata[i]=array[i];
						}
						addDogRoute(arraydata);
					}
				} else {
					Utils.showToast(this, "查询失败");
				}
			} catch (JSONException e) {
			}
		}
		// The loading view is hidden on every success-path outcome, empty body included.
		hideLoadingView();
	}
	
}
