/*
 * Shows hospitals near the device's position in a swipe-to-refresh list. Creating the screen asks
 * the AMap location manager for network fixes. Each fix is stored in mLocation and posted through
 * NetworkRequest to the nearby-hospital service. The reply is sorted by straight-line distance
 * from mLocation and handed to the inner adapter, which formats each row's distance from that same
 * fix. Tapping a row returns the chosen hospital to the caller when the screen was started with
 * the BY_QUESTION extra, and otherwise opens the hospital detail screen.
 */
package com.taltatia.ddoctor.search;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.model.SearchNearHospitalListDoc;
import com.taltatia.ddoctor.model.SearchNearHospitalListDoc.HospitalItem;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchNearHospitalListActity extends BaseActivity implements AMapLocationListener, Response.Listener<SearchNearHospitalListDoc>, Response.ErrorListener,
		SwipeRefreshLayout.OnRefreshListener {

	ListView listV;
	List<HospitalItem> datalist;
	ViewGroup mViewGroup;
	SearchNearHospitalListAdapter hopitalAdapter;
	int hid_for_hospital_info;
	int id_for_hospital_pics;
	private Context mContext;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Last fix received. Both the comparator and every row's distance text read it, so sorting and
	 * display measure from the same point until the next fix arrives.
	 */
	AMapLocation mLocation;
	/**
	 * Set in onCreate only when the launching intent's BY_QUESTION extra holds the string
	 * BY_QUESTION itself; it decides whether a tap returns a result or opens details.
	 */
	boolean isByQuestion = false;
	String BY_QUESTION = "BY_QUESTION";
	private SwipeRefreshLayout mRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHideTitle = false;
		setContentView(R.layout.activity_search_near_hospital_list);
		setTitle(R.string.search_near_hospital);

		mContext = this;

		// Starts the fix that drives the first hospital request; nothing is requested before a fix
		// arrives, so the list stays empty until then.
		getLocation();

		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
		mRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		mRefreshLayout.setOnRefreshListener(this);

		mDensity = getResources().getDisplayMetrics().density;

		if (BY_QUESTION.equals(getIntent().getStringExtra(BY_QUESTION))) {
			isByQuestion = true;
		}

		// Empty list so the adapter has something to count before the first reply; updateListView
		// later swaps in the reply's list rather than filling this one.
		datalist = new LinkedList<HospitalItem>();

		hopitalAdapter = new SearchNearHospitalListAdapter(mContext, datalist);
		listV = (ListView) findViewById(R.id.search_near_hospital_list);
		listV.setAdapter(hopitalAdapter);
		listV.setOnItemClickListener(onItemClickListener);
	}

	private void requestHospitalList(AMapLocation aLocation) {
		StringBuilder builder = new StringBuilder("http://app.petclinic.example/hospital/v1/nearby");

		Map<String, String> params = new HashMap<String, String>();
		// The service receives latitude under x and longitude under y, turned into strings by
		// concatenation; detla is always sent as the same fixed value.
		params.put("x", "" + aLocation.getLatitude());
		params.put("y", "" + aLocation.getLongitude());
		params.put("detla", "0.5");
		NetworkRequest.post(builder.toString(), params, SearchNearHospitalListDoc.class, this, this);

	}

	/**
	 * Creates the manager only when none exists, so after stopLocation has cleared it a later
	 * refresh builds a new one; GPS is switched off so that only the lbs provider is asked.
	 */
	public void getLocation() {
		if (null == mAMapLocationManager) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
		}
		mAMapLocationManager.setGpsEnable(false);
		// network-based location, no time interval, 10 m minimum distance
		mAMapLocationManager.requestLocationData("lbs", -1, 10, this);
	}

	/**
	 * Unregisters this listener and destroys the manager, then clears the reference so that
	 * getLocation knows to create a fresh one.
	 */
	public void stopLocation() {
		if (null != mAMapLocationManager) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * The plain Android location callbacks do nothing; only the AMap overload below acts on fixes.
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
	 * Every fix, including ones caused by moving at least 10 m, sends a new hospital request, so
	 * the list can reload without a swipe.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		mLocation = aLocation;
		requestHospitalList(aLocation);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopLocation();
	}

	/**
	 * Matches only when every character of str is a digit, e.g. "123" gives true and "12a" gives
	 * false.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}

	/**
	 * Straight-line distance from the fix to the hospital's latitude and longitude strings, parsed
	 * with Double.valueOf, so a non-numeric value throws. Under 1000 m it shows meters with up to
	 * two decimals, e.g. 850.456 becomes 850.46; otherwise it shows kilometers, e.g. 1534.2
	 * becomes 1.53.
	 */
	String getDistance(AMapLocation currentPoint, HospitalItem hospital) {
		LatLng start = new LatLng(currentPoint.getLatitude(), currentPoint.getLongitude());
		LatLng end = new LatLng(Double.valueOf(hospital.latitude), Double.valueOf(hospital.longitude));
		DecimalFormat df = new DecimalFormat(".##");
		float distance = AMapUtils.calculateLineDistance(start, end);
		String distanceStr;
		if (distance < 1000) {
			distanceStr = df.format(distance) + "米";
		} else {
			distanceStr = df.format(distance / 1000) + "公里";
		}
		return distanceStr;
	}

	/**
	 * Same measurement as getDistance, left as raw meters for sorting.
	 */
	float getDistanceFloat(AMapLocation currentPoint, HospitalItem hospital) {
		LatLng start = new LatLng(currentPoint.getLatitude(), currentPoint.getLongitude());
		LatLng end = new LatLng(Double.valueOf(hospital.latitude), Double.valueOf(hospital.longitude));
		float distance = AMapUtils.calculateLineDistance(start, end);
		return distance;
	}

	/**
	 * Orders hospitals nearest first by recomputing both distances from mLocation on each
	 * comparison; equal distances compare as 0.
	 */
	public class DisComparator implements Comparator<SearchNearHospitalListDoc.HospitalItem> {

		@Override
		public int compare(HospitalItem o1, HospitalItem o2) {
			float o1_dis = getDistanceFloat(mLocation, o1);
			float o2_dis = getDistanceFloat(mLocation, o2);
			return o1_dis < o2_dis ? -1 : ((o1_dis == o2_dis) ? 0 : 1);
		}

	}

	public class SearchNearHospitalListAdapter extends BaseAdapter {
		private Context mContext;
		private List<HospitalItem> list = null;
		private ImageLoader mImageLoader;

		public SearchNearHospitalListAdapter(Context mContext, List<HospitalItem> list) {
			this.mContext = mContext;
			this.list = list;
			mImageLoader = NetworkRequest.getImageLoader();
		}

		/**
		 * Replaces the adapter's list reference with the reply's list and redraws, so the
		 * activity's original datalist is no longer shown after the first reply.
		 */
		public void updateListView(List<HospitalItem> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			ViewHolder viewHolder = null;
			// A row is inflated only when no recycled view is offered. Its child views are looked
			// up once and kept in a ViewHolder stored as the view's tag, so recycled rows skip
			// findViewById.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.layout_search_near_hospital_list_item, null);
				viewHolder.hospitalImage = (NetworkImageView) view.findViewById(R.id.search_hospital_image);
				// The map logo shows while the image loads and also when loading fails.
				viewHolder.hospitalImage.setDefaultImageResId(R.drawable.dog_doctor_map_logo);
				viewHolder.hospitalImage.setErrorImageResId(R.drawable.dog_doctor_map_logo);

				viewHolder.hospitalTitle = (TextView) view.findViewById(R.id.search_near_list_hospital_title);
				viewHolder.hospitalTxt = (TextView) view.findViewById(R.id.search_near_list_hospital_txt);
				viewHolder.hospitalDistance = (TextView) view.findViewById(R.id.search_near_list_hospital_distance);
				viewHolder.retingbar = (RatingBar) view.findViewById(R.id.search_near_map_hospital_rate);

				viewHolder.search_hospital_advise = (ImageView) view.findViewById(R.id.search_hospital_advise);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			HospitalItem item = (HospitalItem) getItem(position);

			viewHolder.hospitalImage.setImageUrl("http://petclinic.example/a/app/upload/" + item.logo, mImageLoader);
			viewHolder.hospitalTitle.setText(item.name);
			viewHolder.hospitalTxt.setText(item.info);
			viewHolder.hospitalDistance.setText(getDistance(mLocation, item));
			viewHolder.retingbar.setRating(item.rate);
			// Both branches set visibility because a recycled row may still show the recommend
			// badge from an earlier item.
			if (item.is_recommend == 1) {
				viewHolder.search_hospital_advise.setVisibility(View.VISIBLE);
			} else {
				viewHolder.search_hospital_advise.setVisibility(View.GONE);
			}

			return view;
		}

		final class ViewHolder {
			NetworkImageView hospitalImage;
			TextView hospitalTitle;
			TextView hospitalTxt;
			TextView hospitalDistance;
			RatingBar retingbar;
			ImageView search_hospital_advise;

		}
	}

	@Override
	public void onResponse(SearchNearHospitalListDoc response) {
		// The spinner is stopped before the null checks, so it also stops on a null reply or one
		// without data.
		mRefreshLayout.setRefreshing(false);
		if (null == response || null == response.data) {
			return;
		}
		List<HospitalItem> hostpitalList = response.data.hospitals;
		// Sorting in place uses mLocation, which onLocationChanged sets before sending the
		// request.
		Collections.sort(hostpitalList, new DisComparator());
		hopitalAdapter.updateListView(hostpitalList);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mRefreshLayout.setRefreshing(false);
		// Shows a fixed failure toast; the list keeps whatever it last displayed.
		Utils.showToast(this, "取得附近医院失败");
	}

	@Override
	public void onRefresh() {
		// Asks for a new fix rather than resending the old position. The hospital request follows
		// from onLocationChanged, and onResponse or onErrorResponse turns the spinner off.
		mRefreshLayout.setRefreshing(true);
		getLocation();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			HospitalItem item = (HospitalItem) hopitalAdapter.getItem(position);
			// The result carries the serialized item under HospitalItem's simple class name and,
			// when the tapped row has it, the distance text as displayed; then this screen closes.
			if (isByQuestion) {
				Intent it = new Intent();
				Bundle b = new Bundle();
				b.putSerializable(HospitalItem.class.getSimpleName(), item);
				TextView distanceView = (TextView) view.findViewById(R.id.search_near_list_hospital_distance);
				if (null != distanceView) {
					b.putString("distance", distanceView.getText().toString());
				}
				it.putExtras(b);
				setResult(RESULT_OK, it);
				finish();
			} else {
				Intent it = new Intent(mContext, HospitalDetailActivity.class);
				Bundle b = new Bundle();
				// hid is cast to int for the detail screen and passed with the hospital name.
				b.putInt("hid", (int) item.hid);
				b.putString("name", item.name);
				it.putExtras(b);
				startActivity(it);
			}

		}
	};

}
