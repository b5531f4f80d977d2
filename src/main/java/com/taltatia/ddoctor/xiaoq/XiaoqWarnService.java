/*
 * Runs in the background to warn the user when a tracked dog leaves its fence or strays too far
 * from the phone. onStartCommand builds name, IMEI and id lookup maps from the stored user info
 * and parses the stored fence and follow settings into maps keyed by dog name. It then schedules
 * run only if there is a dog and at least one setting. run requests each dog's position and one
 * phone fix, and repeats every 30 seconds until onDestroy removes it. onResponse checks each
 * position against the fence polygon and against the phone position last stored by
 * onLocationChanged, and alerts on a breach.
 */
package com.taltatia.ddoctor.xiaoq;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.mapcore.ac;
import com.amap.api.mapcore.ad;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.XiaoqAttrGetDoc;
import com.taltatia.ddoctor.model.XiaoqFenceListDoc;
import com.taltatia.ddoctor.model.XiaoqFenceListDoc.FenceItem;
import com.taltatia.ddoctor.model.XiaoqFollowListDoc;
import com.taltatia.ddoctor.model.XiaoqFollowListDoc.FollowItem;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoqWarnService extends Service implements AMapLocationListener,Runnable,
Response.Listener<String>, Response.ErrorListener{
	/**
	 * Phone position from the latest AMap fix; it stays null until the first fix arrives, and
	 * while null the follow-distance check is skipped.
	 */
	private LatLng mLatlng = null;
	/**
	 * IMEI from the most recent position reply; each reply overwrites it, so it only has meaning
	 * inside onResponse.
	 */
	private String mImei = "";
	
	/**
	 * Drives the polling loop by posting this Runnable; a no-argument Handler binds to the looper
	 * of the thread that creates the service.
	 */
	private Handler timeHandler = new Handler();
	private LocationManagerProxy aMapLocManager = null;
	//狗的名称列表
	private List<String> dognamelist;
	//狗名到imei的映射
	private Map<String,String> dogimeimap;
	/**
	 * Reverse of dogimeimap, used in onResponse to turn the IMEI in a reply back into a dog name.
	 */
	private Map<String,String> imeidognamemap;
	/**
	 * Used only while loading settings, to key fence and follow items by dog name through their
	 * petid.
	 */
	private Map<Long,String> iddognamemap;
	/**
	 * A dog with no entry here or in dogfollowmap gets no check of that kind.
	 */
	private Map<String,FenceItem> dogfencemap;
	private Map<String,FollowItem> dogfollowmap;
	AMapLocation mylocation;
		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Obtained before the user check, so onDestroy has a manager to release even when no user
		// is stored.
		aMapLocManager = LocationManagerProxy.getInstance(this);
		
		UserInfo userinfo = Config.getUserInfo(this);
		// Without a stored user nothing is loaded and polling never starts.
		if (userinfo == null)
			return super.onStartCommand(intent, flags, startId);
		

		// Every start command rebuilds these maps, replacing any from an earlier call.
		dognamelist = new ArrayList<String>();
		dogimeimap = new HashMap<String, String>();
		imeidognamemap = new HashMap<String, String>();
		iddognamemap = new HashMap<Long, String>();
		if (userinfo.dogs != null && userinfo.dogs.size() > 0) {
			for (int i = 0; i < userinfo.dogs.size(); i ++) {
				DogInfo dog = userinfo.dogs.get(i);
				// Only dogs with both a non-empty IMEI and a non-empty name are tracked; a
				// repeated name overwrites the earlier dog's IMEI mapping.
				if (dog.imei != null && !dog.imei.equals("") &&
					dog.name != null && !dog.name.equals("")) {
					dogimeimap.put(dog.name, dog.imei);
					imeidognamemap.put(dog.imei, dog.name);
					iddognamemap.put(dog.did, dog.name);
					// The main-account dog goes to the front so it is polled first: dogs A, B
					// (main account), C give the list [B, A, C].
					if(dog.main_acount == 1){
						dognamelist.add(0, dog.name);
					}else{
						dognamelist.add(dog.name);
					}					
				}
			}
		}
		
		dogfencemap = new HashMap<String, FenceItem>();
		try{
			// An empty string means no saved fence settings; malformed JSON is logged and leaves
			// the map empty.
			String fencejson = Config.getXiaoqFence(this);
			if (!fencejson.equals("")) {
				Gson gson = new Gson();
				XiaoqFenceListDoc fencelist = gson.fromJson(fencejson, XiaoqFenceListDoc.class);
				if (fencelist.data.fence != null && fencelist.data.fence.size() > 0) {
					for(FenceItem item : fencelist.data.fence){
						// petid is turned into a dog name here, so onResponse finds the fence by
						// IMEI to name to fence.
						dogfencemap.put(iddognamemap.get(item.petid), item);
					}
				}
			}
		}catch(JsonSyntaxException e){
			e.printStackTrace();
		}
		
		dogfollowmap = new HashMap<String, FollowItem>();
		try{
			String followjson = Config.getXiaoqFollow(this);
			// Same parsing as the fences, for the follow-distance settings.
			if (!followjson.equals("")) {
				Gson gson = new Gson();
				XiaoqFollowListDoc followlist = gson.fromJson(followjson, XiaoqFollowListDoc.class);
				if (followlist.data.followmod != null && followlist.data.followmod.size() > 0) {
					for(FollowItem item : followlist.data.followmod){
						dogfollowmap.put(iddognamemap.get(item.petid), item);
					}
				}
			}
		}catch(JsonSyntaxException e){
			e.printStackTrace();
		}
		
		// Polling starts only when there is a dog to query and at least one fence or follow
		// setting to check it against.
		if(dognamelist.size() > 0 && (!dogfencemap.isEmpty() || !dogfollowmap.isEmpty()))
			startLocation();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops further posts of run before the manager is released, because run calls
		// aMapLocManager.
		endLocation();
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}
	
	/**
	 * The reply goes to onResponse or onErrorResponse of this service; only the IMEI inside the
	 * reply ties it back to a dog.
	 */
	private void requestDogPosition(String imei) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		NetworkRequest.post("http://203.0.113.10/xiaoq/v1/xqgetattr", params, this, this);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
	
	}

	@Override
	public void onResponse(String response) {
		if (TextUtils.isEmpty(response))
			return;
		
		try {
			JSONObject json = new JSONObject(response);
			// A missing errNo defaults to -1, so only an explicit zero counts as success.
			int errno = json.optInt("errNo", -1);
			if (errno == 0) {
				Gson gson = new Gson();
				XiaoqAttrGetDoc xqattr = gson.fromJson(response, XiaoqAttrGetDoc.class);
				if (xqattr.data.gps != null && xqattr.data.gps.size() > 0) {
					// Only the first GPS entry of the reply is used.
					LatLng doglatlng = new LatLng(xqattr.data.gps.get(0).lat, xqattr.data.gps.get(0).lng);
					mImei = xqattr.data.imie;
					FenceItem fence = dogfencemap.get(imeidognamemap.get(mImei));					
					if(fence != null){
						List<LatLng> plist = new ArrayList<LatLng>();
						// Corners are added in order 1 to 4, so the polygon's edges follow that
						// order.
						plist.add(new LatLng(fence.latitude1,fence.longitude1));
					    plist.add(new LatLng(fence.latitude2,fence.longitude2));
					    plist.add(new LatLng(fence.latitude3,fence.longitude3));
					    plist.add(new LatLng(fence.latitude4,fence.longitude4));
					    // Every method of this anonymous delegate returns false, null or zero, or
					    // does nothing.
					    Polygon polygon = new Polygon(new ad(){
									
								@Override
								public boolean a(LatLng latLng) throws RemoteException {
									return false;
								}
								
								@Override
								public boolean a(ac other) throws RemoteException {
									return false;
								}
								
								@Override
								public void a(boolean flag) throws RemoteException {
									
								}
								
								@Override
								public void a(List<LatLng> points) throws RemoteException {
									
								}
								
								@Override
								public void a(int value) throws RemoteException {
									
								}
								
								@Override
								public void a(GL10 gl) throws RemoteException {
									
								}
								
								@Override
								public void a(float value) throws RemoteException {
									
								}
								
								@Override
								public boolean a() {
									return false;
								}
								
								@Override
								public void b(int value) throws RemoteException {
									
								}
								
								@Override
								public void b() throws RemoteException {
									
								}
								
								@Override
								public void b(float value) throws RemoteException {
									
								}
								
								@Override
								public String c() throws RemoteException {
									return null;
								}
								
								@Override
								public float d() throws RemoteException {
									return 0;
								}
								
								@Override
								public boolean e() throws RemoteException {
									return false;
								}
								
								@Override
								public int f() throws RemoteException {
									return 0;
								}
								
								@Override
								public void g() throws RemoteException {
									
								}
								
								@Override
								public float h() throws RemoteException {
									return 0;
								}
								
								@Override
								public int i() throws RemoteException {
									return 0;
								}

								@Override
								public void j() {
									
								}

								@Override
								public boolean k() {
									return false;
								}

								@Override
								public List<LatLng> l() throws RemoteException {
									return null;
								}

								@Override
								public int m() throws RemoteException {
									return 0;
								}
						});
					    polygon.setPoints(plist);
					    
					    // A position outside the fence calls Utils.Vibrate and posts a
					    // notification made of the dog's name and a fixed message.
					    if (!polygon.contains(doglatlng)) {
					    	Utils.Vibrate(this, 500);
							showNotification(this, "", imeidognamemap.get(mImei) + "\u8d85\u51fa\u4e86\u56f4\u680f");
						}
				    }
					
					// Runs independently of the fence check, so one reply can raise both alerts,
					// the second replacing the first because both use NOTIFY_ID.
					FollowItem follow = dogfollowmap.get(imeidognamemap.get(mImei));
					if (follow != null && mLatlng!=null) {
						// An equal distance counts as out of range: with radius 100, a distance of
						// 100 alerts.
						if(AMapUtils.calculateLineDistance(doglatlng, mLatlng) >= follow.radius){
							Utils.Vibrate(this, 500);
							showNotification(this, "", imeidognamemap.get(mImei) + "\u8d85\u51fa\u968f\u8eab\u8ddd\u79bb");
						}
					}

				}
			}
		} catch (JSONException e) {
		}
		
	}
	
	public void startLocation() {
		// The first poll runs after 500 ms; run then reschedules itself.
		timeHandler.postDelayed(this, 500);
	}
	
	public void endLocation() {
		timeHandler.removeCallbacks(this);
	}
	/**
	 * Each tick requests every dog in list order, asks for one phone fix, and reposts itself 30
	 * seconds later; the replies and the fix arrive later, in any order.
	 */
	@Override
	public void run() {
		
		for (int i = 0; i < dognamelist.size(); i ++){
			requestDogPosition(dogimeimap.get(dognamelist.get(i)));
		}
		
		aMapLocManager.requestLocationData(
				"lbs", -1, 10, this);
		
		timeHandler.postDelayed(this, 30 * 1000);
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
	
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Stores the phone position for the follow check in onResponse; replies that arrive before
		// the first fix skip that check.
		mLatlng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
	}
	
	private  void showNotification(Context context, String title, String content) {

		// The alert opens MainActivity when tapped and is removed once tapped.
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 100,
				intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(title)
		        .setContentText(content)
		        .setContentIntent(contentIntent)
		        .setAutoCancel(true)
		        .setWhen(System.currentTimeMillis());
		Notification notification = mBuilder.build();
		
		NotificationManager mNotifyMgr =
        		(NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// With one fixed id, each new alert replaces the previous one instead of stacking.
		mNotifyMgr.notify(NOTIFY_ID, notification);
	}
	
	private static final int NOTIFY_ID = 10020;
}
