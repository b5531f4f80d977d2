/*
 * Single shared instance used by the location service and its readers. It buffers trace points for
 * upload and holds the latest accepted position, the running distance and the trace key from the
 * server. The service adds points, format turns them into a JSON array of [lat, lng] pairs, and
 * clear empties the buffer after each upload.
 */
package com.taltatia.ddoctor.dogtrace;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟踪坐标采集上传的公共单例，分发记录和获取跟踪坐标，以适应界面显示和上传的不同需求。
 *
 */
public class TraceUtils {
	/**
	 * Created eagerly when the class loads.
	 */
	private static final TraceUtils INSTANCE = new TraceUtils();
	/**
	 * getLocationList returns this list itself, so callers see later adds and clears.
	 */
	private final List<TraceLatLng> mLocationList; // 轨迹点列表
	/**
	 * A single object updated in place; holders of it see every later change. It stays at -1/-1
	 * until a non-first fix is accepted.
	 */
	private final TraceLatLng currentTraceLatLng; //当前轨迹点
	private Gson mGson; // 格式化用
	private String traceKey; //从服务器获取的唯一标识，跟踪的时候使用。
	private float distance; // 任务距离
	
	private TraceUtils() {
		// Capacity 20 matches the service's batch size.
		mLocationList = new ArrayList<TraceLatLng>(20);
		currentTraceLatLng = new TraceLatLng();
		currentTraceLatLng.lat = -1;
		currentTraceLatLng.lng = -1;
		mGson = new GsonBuilder().create();
	}
	
	public static TraceUtils getInstance() {
		return INSTANCE;
	}
	
	public String getTraceKey() {
		return traceKey;
	}
	
	public void setTraceKey(String key) {
		traceKey = key;
	}
	
	public void addLocation(TraceLatLng location) {
		mLocationList.add(location);
	}
	
	public void clear() {
		mLocationList.clear();
	}
	
	public List<TraceLatLng> getLocationList() {
		return mLocationList;
	}
	
	public int getLocationSize() {
		return mLocationList.size();
	}
	
	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	/**
	 * Example: two points give [[31.2,121.4],[31.3,121.5]]. An empty buffer returns null, not
	 * "[]".
	 */
	public String format() {
		String json = null;
		final int size = mLocationList.size();
		if ( 0 != size ) {
			List<double[]> doubles = new ArrayList<double[]>(size);
			for (TraceLatLng latlng : mLocationList) {
				doubles.add(new double[]{ latlng.lat, latlng.lng });
			}
			json = mGson.toJson(doubles);
		}
		return json;
	}
	
	public TraceLatLng getCurrentTraceLatLng() {
		return currentTraceLatLng;
	}
	
	/**
	 * Mutates the shared object instead of replacing it.
	 */
	public void setCurrentTraceLatLng(double lat, double lng) {
		currentTraceLatLng.lat = lat;
		currentTraceLatLng.lng = lng;
	}
}
