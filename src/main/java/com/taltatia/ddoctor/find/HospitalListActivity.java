/*
 * Lists nearby hospitals in a two-page ViewPager of HospitalListFragment pages, kept in step with
 * a tab strip in both directions. onCreate asks the AMap location proxy for a single network fix.
 * When the fix arrives, its coordinates go to each page fragment already attached and are kept so
 * the search button can pass them on. The proxy is released in onPause and recreated in onResume
 * only while no fix has been stored.
 */
package com.taltatia.ddoctor.find;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.OnTabClickedListener;
import com.umeng.analytics.MobclickAgent;

public class HospitalListActivity extends BaseActivity implements
		AMapLocationListener, OnTabClickedListener {

	private final int MAX_TAB_COUNT = 2;
	private ViewPager mViewPager;
	private HospitalTabGroupView mTabGroupView;
	private LocationManagerProxy mLocationManager;
	private boolean hasLocation = false;

	private double mLat;
	private double mLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital_list);

		BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		titleView.setTitle(R.string.hospital_nearby);
		titleView.setRightIcon(R.drawable.icon_search);
		// Search needs coordinates, so until a fix is stored the button only shows a toast. After
		// that it opens HospitalSearchActivity with lat and lng extras.
		titleView.setRightOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hasLocation) {
					Intent it = new Intent();
					it.setClass(HospitalListActivity.this,
							HospitalSearchActivity.class);
					it.putExtra("lat", mLat);
					it.putExtra("lng", mLng);
					startActivity(it);
				} else {
					Utils.showToast(HospitalListActivity.this, "未取到定位信息");
				}
			}

		});

		mLocationManager = LocationManagerProxy.getInstance(this);
		// 在定位结束后，在合适的生命周期调用destroy()方法
		// 其中如果间隔时间为-1，则定位只定一次
		mLocationManager.requestLocationData("lbs", -1, 10, this);
		// With GPS disabled, the fix comes from network positioning.
		mLocationManager.setGpsEnable(false);

		mTabGroupView = (HospitalTabGroupView) findViewById(R.id.tab_group_view);
		mTabGroupView.setOnTabClickedListener(this);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(new HospitalPagerAdapter(getSupportFragmentManager()));
		// Swiping a page updates the tab strip, and onTabSelected moves the pager, so each control
		// keeps the other in step.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTabGroupView.setSelectedAt(position);
			}
		});
	}

	@Override
	public void onTabSelected(int index) {
		mViewPager.setCurrentItem(index);
		if (index == 0) {
			MobclickAgent.onEvent(this, "event_nearby_hospital_search");
		} else if (index == 1) {
			MobclickAgent.onEvent(this, "event_hospital_tap_haoping");
		}
	}

	@Override
	public void onTabClicked(int index) {
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Looks up pages by the tag FragmentPagerAdapter assigns, "android:switcher:" plus the
		// pager id and position, so only pages already created receive the coordinates.
		// hasLocation and lat/lng are stored only if at least one such fragment exists. Otherwise
		// the fix is dropped, and onResume asks again after the next pause.
		for (int i = 0; i < MAX_TAB_COUNT; i++) {
			String tagName = "android:switcher:" + R.id.view_pager + ":" + i;
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					tagName);
			if (fragment != null && fragment instanceof HospitalListFragment) {
				((HospitalListFragment) fragment).request(
						aMapLocation.getLatitude(), aMapLocation.getLongitude());
				this.hasLocation = true;
				this.mLat = aMapLocation.getLatitude();
				this.mLng = aMapLocation.getLongitude();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	/**
	 * Stops updates, destroys the proxy and then sets it to null, which tells onResume that a new
	 * request is needed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager.destroy();
		}
		mLocationManager = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requests again only when the proxy was released and no fix is stored yet. On the first
		// resume after onCreate the proxy is still non-null, so no second request is made.
		if (mLocationManager == null && !hasLocation) {
			mLocationManager = LocationManagerProxy.getInstance(this);
			mLocationManager.requestLocationData("lbs", -1, 10, this);
			mLocationManager.setGpsEnable(false);
		}
	}

	private class HospitalPagerAdapter extends FragmentPagerAdapter {

		public HospitalPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Page 0 and page 1 get different list_type values in their arguments.
			Bundle extras = new Bundle();
			extras.putInt("list_type", i == 0 ? 233 : 234);
			return Fragment.instantiate(HospitalListActivity.this,
					HospitalListFragment.class.getName(), extras);
		}

		@Override
		public int getCount() {
			return MAX_TAB_COUNT;
		}
	}
}
