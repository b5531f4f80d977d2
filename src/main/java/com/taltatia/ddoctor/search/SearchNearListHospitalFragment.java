/*
 * Shows nearby hospitals in a list, nearest first. The fragment asks the AMap location proxy for a
 * position and posts the latitude and longitude to a nearby-hospital endpoint through Volley. It
 * sorts the returned hospitals by straight-line distance from that position and hands them to the
 * inner adapter. A loading overlay is added to the host container while the request runs, and on
 * failure it shows an error text. Tapping a row either returns the hospital to the calling
 * activity, when launched with the BY_QUESTION argument, or opens its detail screen.
 */
package com.taltatia.ddoctor.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.model.SearchNearHospitalListDoc;
import com.taltatia.ddoctor.model.SearchNearHospitalListDoc.HospitalItem;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LoadingView;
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

public class SearchNearListHospitalFragment extends Fragment implements
		AMapLocationListener {

	Context mContext = null;
	ListView listV = null;
	/**
	 * Starts as an empty list so the adapter can be bound before data arrives; updateListView
	 * later swaps in the response's list, so this reference no longer backs the adapter.
	 */
	List<HospitalItem> datalist;
	SearchNearHospitalListAdapter hopitalAdapter;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Last fix, null until the first AMap callback; the comparator, the row distance text and
	 * onResume all read it.
	 */
	AMapLocation mLocation;
	/**
	 * Container from onCreateView; the loading overlay is added here, not to the fragment's own
	 * view.
	 */
	ViewGroup mViewGroup;
	private LoadingView mLoadingView;
	protected float mDensity;

	/**
	 * Set in onCreate only when the argument stored under the key BY_QUESTION holds that same
	 * text.
	 */
	boolean isByQuestion = false;
	String BY_QUESTION = "BY_QUESTION";

	int hid_for_hospital_info;
	int id_for_hospital_pics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity; onCreate runs before onCreateView, so the adapter receives a non-null
		// context.
		mContext = getActivity();
		mDensity = getResources().getDisplayMetrics().density;

		Bundle b = getArguments();
		if (b != null) {
			String flag = b.getString(BY_QUESTION);
			// Calling equals on the constant makes a missing argument simply count as false.
			if (BY_QUESTION.equals(flag)) {
				isByQuestion = true;
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mViewGroup = container;
		View v = inflater.inflate(R.layout.layout_search_near_hospital_list,
				null);

		datalist = new LinkedList<HospitalItem>();

		hopitalAdapter = new SearchNearHospitalListAdapter(mContext, datalist);

		listV = (ListView) v.findViewById(R.id.search_near_hospital_list);
		listV.setAdapter(hopitalAdapter);

		listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter holds the sorted list, so the position maps to the row the user
				// sees.
				HospitalItem item = (HospitalItem) hopitalAdapter
						.getItem(position);

				if (isByQuestion) {
					Intent it = new Intent();
					Bundle b = new Bundle();
					b.putSerializable("HospitalItem", item);

					// The caller receives the same formatted text shown in the row; if the row
					// lacks that view, no distance extra is sent.
					TextView distanceView = (TextView) (view
							.findViewById(R.id.search_near_list_hospital_distance));
					if (distanceView != null) {
						b.putString("distance", distanceView.getText()
								.toString());
					}

					it.putExtras(b);
					// Hands the chosen hospital to whichever activity started the host, then
					// closes the host.
					getActivity().setResult(Activity.RESULT_OK, it);
					getActivity().finish();
				} else {
					Intent it = new Intent(getActivity(),
							HospitalDetailActivity.class);
					Bundle b = new Bundle();
					// The id is narrowed to int by the cast.
					b.putInt("hid", (int) item.hid);
					b.putString("name", item.name);
					it.putExtras(b);
					startActivity(it);
				}
			}

		});
		// Results arrive later in onLocationChanged(AMapLocation), which starts the network
		// request.
		getLocation();

		showLoadingView();

		return v;

	}

	/**
	 * Creates the proxy lazily and registers this fragment as its listener.
	 */
	public void getLocation() {
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(mContext);
		}

		mAMapLocationManager.requestLocationData(
				"lbs", -1, 10, this);

	}

	/**
	 * Nulls the field after destroying the proxy so the next getLocation builds a fresh one.
	 */
	public void stopLocation() {
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		stopLocation();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts location only when the proxy was torn down and no fix was ever received; once a
		// fix exists, resuming does not refetch the list.
		if (mAMapLocationManager == null && mLocation == null) {
			getLocation();
		}
	}

	/**
	 * Platform callback required by the interface; only the AMap overload below does any work.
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
	public void onLocationChanged(AMapLocation location) {
		// A null fix turns the loading overlay into an error message.
		if (location == null) {
			setError();
			return;
		}
		mLocation = location;
		// Stored before the request so the comparator and the rows measure from this fix; each
		// non-null fix sends a new request.
		requestHospitalList(location);
	}

	private void requestHospitalList(AMapLocation aLocation) {
		StringBuilder builder = new StringBuilder(
				"https://api.petclinic.example/hospital/v1/nearby");

		Map<String, String> params = new HashMap<String, String>();
		params.put("x", "" + aLocation.getLatitude());
		params.put("y", "" + aLocation.getLongitude());
		// Fixed value sent under the key as spelled here.
		params.put("detla", "0.5");

		String query = builder.toString();

		NetworkRequest.post(query, params, SearchNearHospitalListDoc.class,
				new Response.Listener<SearchNearHospitalListDoc>() {

					@Override
					public void onResponse(SearchNearHospitalListDoc response) {
						// A null body or data leaves the overlay in place showing the error text.
						if (response == null || response.data == null) {
							setError();
							return;
						}

						List<HospitalItem> hostpitalList = response.data.hospitals;

						// Ascending distance from mLocation, so the closest hospital is the first
						// row.
						Collections.sort(hostpitalList, new DisComparator());

						hopitalAdapter.updateListView(hostpitalList);
						hideLoadingView();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						setError();
					}
				});
		// showLoadingView removes any overlay already shown (for example the one from
		// onCreateView) and attaches a new one.
		showLoadingView();
	}

	public class SearchNearHospitalListAdapter extends BaseAdapter {

		private List<HospitalItem> list = null;
		private Context mContext;
		private ImageLoader mImageLoader;

		public SearchNearHospitalListAdapter(Context mContext,
				List<HospitalItem> list) {
			this.mContext = mContext;
			this.list = list;
			mImageLoader = NetworkRequest.getImageLoader();
		}

		/**
		 * Replaces the reference rather than copying, then redraws the rows.
		 */
		public void updateListView(List<HospitalItem> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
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
			// Only new rows are inflated and looked up; recycled rows carry their holder in the
			// tag.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.layout_search_near_hospital_list_item, null);
				viewHolder.hospitalImage = (NetworkImageView) view
						.findViewById(R.id.search_hospital_image);
				viewHolder.hospitalImage
						.setDefaultImageResId(R.drawable.dog_doctor_map_logo);
				viewHolder.hospitalImage
						.setErrorImageResId(R.drawable.dog_doctor_map_logo);
				viewHolder.hospitalTitle = (TextView) view
						.findViewById(R.id.search_near_list_hospital_title);
				viewHolder.hospitalTxt = (TextView) view
						.findViewById(R.id.search_near_list_hospital_txt);
				viewHolder.hospitalDistance = (TextView) view
						.findViewById(R.id.search_near_list_hospital_distance);
				viewHolder.retingbar = (RatingBar) view
						.findViewById(R.id.search_near_map_hospital_rate);
				viewHolder.search_hospital_advise = (ImageView) view
						.findViewById(R.id.search_hospital_advise);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			HospitalItem item = (HospitalItem) getItem(position);
			// The default and error images set at creation show while the logo loads or if it
			// fails.
			viewHolder.hospitalImage.setImageUrl("https://www.petclinic.example/a/app/upload/"+item.logo, mImageLoader);
			viewHolder.hospitalTitle.setText(item.name);
			viewHolder.hospitalTxt.setText(item.info);

			// Computed on every bind from the current fix, so rows match the order DisComparator
			// produced.
			viewHolder.hospitalDistance.setText(getDistance(mLocation, item));

			viewHolder.retingbar.setRating(item.rate);
			if (item.is_recommend == 1) {
				viewHolder.search_hospital_advise.setVisibility(View.VISIBLE);
			} else {
				// Explicit GONE is needed because a recycled row may still show the icon from its
				// previous item.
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

	public class DisComparator implements Comparator<HospitalItem> {

		@Override
		public int compare(HospitalItem o1, HospitalItem o2) {

			float o1_dis = getDistanceFloat(mLocation, o1);
			float o2_dis = getDistanceFloat(mLocation, o2);

			// Compares rather than subtracting and casting to int, which would treat hospitals 0.4
			// m apart as equal; for example 120.5 against 980 returns -1.
			return o1_dis < o2_dis ? -1 : (o1_dis == o2_dis ? 0 : 1);
		}

	}

	/**
	 * Always discards the current overlay first, so the two-argument version below builds a new
	 * LoadingView each time.
	 */
	protected void showLoadingView() {
		hideLoadingView();
		int margin = 0;
		int color = 0x77F1F1F1;
		showLoadingView(margin, color);
	}

	protected void showLoadingView(int margin, int color) {
		if (null == mLoadingView) {
			mLoadingView = new LoadingView(mContext);
			mLoadingView.setBackgroundColor(color);
		}

		View emptyView = mLoadingView
				.findViewById(R.id.tv_empty_tip);
		emptyView.setVisibility(View.GONE);

		// Fills the container except a top margin: with margin 0 at density 2.0, dp2px(48) gives
		// 96 px.
		android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.topMargin = dp2px(margin + 48);
		lp.gravity = Gravity.BOTTOM;
		mLoadingView.setLayoutParams(lp);

		// A view can have only one parent; addView would throw if it were still attached
		// elsewhere.
		ViewParent viewParent = mLoadingView.getParent();
		if (null != viewParent) {
			ViewGroup parent = (ViewGroup) viewParent;
			parent.removeView(mLoadingView);
		}
		mViewGroup.addView(mLoadingView);
	}

	protected void hideLoadingView() {
		if (mLoadingView != null) {
			if (mLoadingView.textView != null) {
				mLoadingView.textView.setVisibility(View.GONE);
			}
			ViewParent viewParent = mLoadingView.getParent();
			if (null != viewParent) {
				ViewGroup parent = (ViewGroup) viewParent;
				parent.removeView(mLoadingView);
			}
			// Dropped so the next show creates a new overlay.
			mLoadingView = null;
		}
	}

	protected void setError(String tips) {
		if (mLoadingView != null) {
			mLoadingView.setError(tips);
		}
	}

	protected void setError() {
		// isAdded guards getString, which needs an attached fragment; with no connection the
		// network message is shown, otherwise the server message.
		if (mLoadingView != null && isAdded()) {
			int msgId = R.string.network_invalid;
			if (Utils.isNetworkConnected(mContext)) {
				msgId = R.string.server_error;
			}
			mLoadingView.setError(getString(msgId));
		}
	}

	/**
	 * Rounds to the nearest pixel: 48 dp at density 1.5 gives 72 + 0.5, truncated to 72.
	 */
	protected int dp2px(int dpValue) {
		return (int) (dpValue * mDensity + 0.5f);
	}

	/**
	 * Straight-line distance in metres from AMapUtils, formatted with at most two decimals. Under
	 * 1000 it keeps metres with the 米 suffix; otherwise it divides by 1000 and adds 公里. For
	 * example, 850.456 gives "850.46米" and 1234.5 gives "1.23公里".
	 */
	String getDistance(AMapLocation currentPoint, HospitalItem hospital) {
		LatLng start = new LatLng(currentPoint.getLatitude(),
				currentPoint.getLongitude());
		LatLng end = new LatLng(Double.valueOf(hospital.latitude),
				Double.valueOf(hospital.longitude));

		DecimalFormat df = new DecimalFormat(".##");

		float distance = AMapUtils.calculateLineDistance(start, end);
		String distanceStr = "";
		if (distance < 1000) {
			distanceStr = df.format(distance) + "米";
		} else {
			distanceStr = df.format(distance / 1000) + "公里";
		}
		return distanceStr;
	}

	/**
	 * Same measurement as getDistance but unformatted, for sorting.
	 */
	float getDistanceFloat(AMapLocation currentPoint, HospitalItem hospital) {
		LatLng start = new LatLng(currentPoint.getLatitude(),
				currentPoint.getLongitude());
		LatLng end = new LatLng(Double.valueOf(hospital.latitude),
				Double.valueOf(hospital.longitude));

		float distance = AMapUtils.calculateLineDistance(start, end);
		return distance;
	}

}
