/*
 * Background service that takes location fixes, filters them by accuracy and by jump size, and
 * adds up the walked distance. The first valid fix posts a start request and seeds the trace
 * buffer. Each later accepted fix updates the shared TraceUtils singleton and posts a LatlngEvent
 * and a DistanceChangeEvent on the event bus; fixes at least 1 m from the last buffered point are
 * also buffered. When the buffer reaches 20 points it is uploaded and cleared. On destroy the rest
 * of the buffer and the total are posted as a stop request. The key from the start response is
 * sent with later uploads.
 */
package com.taltatia.ddoctor.dogtrace;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.taltatia.ddoctor.Analytics;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.digtreasure.LatlngEvent;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置采集上报服务
 */
public class TraceService extends Service
			implements AMapLocationListener, Response.Listener<String>, Response.ErrorListener {
	
	private static final long MIN_TIME_UPDATE = 5000;
	/**
	 * Minimum movement in metres between fixes, passed to the location request.
	 */
	private static final long MIN_DISTANCE_UPDATE = 5;
	// 批量累计的上限，集满了就清空上报。
	private static final int MAX_REPORT_POINT = 20;
	// 两个有效定位点间的最小累计距离，达到此值后才缓存。
	private static final int MIN_REPORT_DISTANCE =  1;
	
	/**
	 * Shared singleton whose buffer, distance and position other readers also see.
	 */
	private TraceUtils mTrace;
	/**
	 * The pair -1/-1 means no previous fix; onLocationChanged treats that as the first point.
	 */
	private double mLat;
	private double mLng;
	/**
	 * Total metres since onCreate; it is never reset while the service lives.
	 */
	private float mDistance; // 计步用
	/**
	 * Metres since the last buffered point; reset to 0 each time a point is buffered.
	 */
	private float mReportDistance; // 坐标收集用
	private LocationManagerProxy mLocationManager;
	//结果数组
	private float[] mResults = new float[3];
	
	@Override
	public void onCreate() {
		super.onCreate();
		mLat = -1;
		mLng = -1;
		mDistance = 0f;
		mReportDistance = 0f;
		mTrace = TraceUtils.getInstance();
		// 初始化定位，只采用网络定位
		mLocationManager = LocationManagerProxy.getInstance(this);
		// Requests network ("lbs") fixes with a 10000 ms minimum interval and MIN_DISTANCE_UPDATE
		// metres. Results arrive in onLocationChanged(AMapLocation).
		mLocationManager.requestLocationUpdates("lbs", 10000L, MIN_DISTANCE_UPDATE, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the process is killed, the system does not restart the service by itself.
		return Service.START_NOT_STICKY;
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is only started and stopped.
		return null;
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (null == aMapLocation) {
			return;
		}
		// 定位结果
		double lat = aMapLocation.getLatitude();//获取纬度
		double lng = aMapLocation.getLongitude();//获取经度
		// A zero coordinate counts as no fix and leaves mLat/mLng unchanged.
		if ((lat != 0) && (lng != 0)) {
			// The first point skips the accuracy filters and becomes the reference for the next
			// delta.
			if (-1 == mLat && -1 == mLng) { // first point
				// 首个点一定要记录
				traceStart(lat, lng);
			}else {
				float accuracy = aMapLocation.getAccuracy();//获取精度信息  当前精度
				// The early returns skip updating mLat/mLng, the batch check and setDistance. The
				// next delta is then measured from the last accepted fix.
				if("gps".equals(aMapLocation.getProvider()) && accuracy > 30F) {
					// do nothing
					return;
				}
				if("lbs".equals(aMapLocation.getProvider()) && accuracy > 600F) {
					// do nothing
					return;
				}
				if(lat != 0 && lng != 0){
					mTrace.setCurrentTraceLatLng(lat, lng);
					// Straight-line distance in metres from the previous accepted fix.
					float delta = AMapUtils.calculateLineDistance(new LatLng(mLat, mLng), new LatLng(lat, lng));// 两点间的物理距离,单位是米
					LatlngEvent latlngEvent = new LatlngEvent();
					latlngEvent.lat = lat;
					latlngEvent.lng = lng;
					// Posted for every accepted fix, including jumps larger than 30 m.
					EventBus.getDefault().post(latlngEvent);
					// A jump over 30 m adds no distance and is not buffered, yet it still becomes
					// the reference at mLat/mLng. Example: moves of 10 m, then 50 m, then 5 m give
					// a distance of 15.
					if(delta <= 30){//过滤速度过快的瞬时坐标
						// 统计累积步长
						mDistance += delta;
						// 广播距离变化
						DistanceChangeEvent event = new DistanceChangeEvent();
						event.mDistance = mDistance;
						EventBus.getDefault().post(event);

						// 收集轨迹点
						mReportDistance += delta;//为了不采集连续的重复点
						// Example: deltas of 0.4 and 0.7 reach 1.1, so the second fix is buffered
						// and the counter drops to 0, losing the 0.1 remainder.
						if (mReportDistance >= MIN_REPORT_DISTANCE) {
							mTrace.addLocation(new TraceLatLng(lat, lng));
							mReportDistance = 0;
						}
					}
				}
			}
			
			mLat = lat;
			mLng = lng;
			
			// 上报
			if (mTrace.getLocationSize() >= MAX_REPORT_POINT) {
				reportLocation();
			}

			// Publishes the total so readers of the singleton can show it.
			mTrace.setDistance(mDistance);
		}
	}

	/**
	 * Posts the buffered points as JSON, the running total, the trace key and the user token.
	 * Replies are ignored, and errors go to onErrorResponse.
	 */
	private void reportLocation() {
		Map<String, String> map = new HashMap<String, String>();
		String data = mTrace.format();
		map.put("data", data);
		map.put("distance", String.valueOf(mDistance));
		map.put("key", mTrace.getTraceKey());
		map.put("DUID", Config.getUserToken(this));
		NetworkRequest.post("https://app.petclinic.example/walk/v1/pos", map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			}
		}, this);
		// The buffer is cleared as soon as the request is queued, whatever the outcome. The
		// formatted string was taken before this point.
		mTrace.clear();
	}

	/**
	 * Only the AMapLocation overload handles fixes.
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

	@Override
	public void onDestroy() {
		// stop locate
		traceStop();
		super.onDestroy();
		if (null != mLocationManager) {
			mLocationManager.removeUpdates(TraceService.this);
			mLocationManager.destroy();
		}
		mLocationManager = null;
	}

	private void traceStop() {	
		// Adds the session distance, truncated to an int, to the stored total. Example: stored
		// 1200 plus 345.8 gives 1545.
		int myDistance = Config.getTraceDistance(this);
		Config.saveTraceDistance(this, (int)(myDistance + mDistance));
		// format returns null when the buffer is empty.
		String data = mTrace.format();
		Map<String, String> map = new HashMap<String, String>();
		map.put("data", data);
		map.put("distance", String.valueOf(mDistance));
		map.put("key", mTrace.getTraceKey());
		map.put("DUID", Config.getUserToken(this));
		NetworkRequest.post("https://app.petclinic.example/walk/v1/stop", map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			}
		}, this);
		// The trace key and the current position stay in the singleton.
		mTrace.clear();
		MobclickAgent.onEvent(this, Analytics.END_TRACE_EVENT);
	}

	private void traceStart(double lat, double lng) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("lat", String.valueOf(lat));
		map.put("lng", String.valueOf(lng));
		map.put("DUID", Config.getUserToken(this));
		// Uses this service as the listener so that onResponse receives the trace key.
		NetworkRequest.post("https://app.petclinic.example/walk/v1/start", map, this, this);
		// 记录一次出发点
		mTrace.addLocation(new TraceLatLng(lat, lng));
		MobclickAgent.onEvent(this, Analytics.START_TRACE_EVENT);
	}

	/**
	 * Errors from the start, batch and stop requests all arrive here.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		// ignored
	}

	/**
	 * Only the start request uses this listener; the other two use empty listeners.
	 */
	@Override
	public void onResponse(String response) {
		// 开启服务，解析唯一标示
		if (!TextUtils.isEmpty(response)) {
			String key;
			try {
				JSONObject json = new JSONObject(response);
				JSONObject data = json.getJSONObject("data");
				if (null != data) {
					// A missing or empty key leaves any previous key in place.
					key = data.optString("key", "");
					if (!TextUtils.isEmpty(key)) {
						TraceUtils.getInstance().setTraceKey(key);
					}
				}
			} catch (JSONException e) {
			}
		}
	}
}
