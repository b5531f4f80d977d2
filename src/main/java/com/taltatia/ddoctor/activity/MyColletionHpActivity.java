/*
 * Lists the hospitals a user has collected, ten per page, and passes the device location to the
 * adapter with each request. The first request does not come from onCreate: initData starts a
 * location request with GPS disabled, and onLocationChanged sends the request and stores
 * mLat/mLng. onRefresh, load-more and onActivityResult all reuse those stored coordinates. onPause
 * tears the location manager down, and onResume rebuilds it only while no fix has been stored. The
 * intent's "from" value decides whose collection is shown and is also the request code for the
 * hospital-list screen.
 */
package com.taltatia.ddoctor.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.find.HospitalListActivity;
import com.taltatia.ddoctor.find.HospitalListAdapter;
import com.taltatia.ddoctor.find.HospitalListDoc;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

public class MyColletionHpActivity extends BaseActivity implements AMapLocationListener, Response.Listener<HospitalListDoc>
        , Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener{
    private View footerview;
    private ListView mListView;
    private HospitalListAdapter mListAdapter;
    private ImageView mNoThingView;
    /**
     * Index of the last visible row, set in onScroll. Because the footer follows the hospital
     * rows, it equals the adapter count exactly when the footer is on screen.
     */
    private int mLastItemIndex;
    /**
     * Copied from the server's hasMore flag; it changes only when a response carries data.
     */
    private boolean hasMore;
    private SwipeRefreshLayout mRefreshLayout;
    private int mOffset;
    protected static final int mLimit = 10;

    private LocationManagerProxy mLocationManager;
    /**
     * Both stay 0 until the first fix; onResume reads zero in both as "no fix yet".
     */
    private double mLat = 0, mLng = 0;

    /**
     * Id whose collection is listed: -1 if the extra is missing, replaced by the signed-in user's
     * id when mFrom is 203.
     */
    private long mSeeuid;
    private int mFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_10dp);
        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyColletionHpActivity.this, HospitalListActivity.class);
                // mFrom serves as the request code, and onActivityResult reloads only for 203, so
                // only the own-collection screen refreshes after returning.
                startActivityForResult(intent,mFrom);
            }
        });
        Intent intent = getIntent();
        if (null != intent){
            mSeeuid = intent.getLongExtra("seeuid",-1);
            mFrom = intent.getIntExtra("from",-1);
        }
        // 203: opened for the current user's own collection
        if (mFrom == 203){
            mSeeuid = Config.getUserId(this);
            titleView.setTitle("我收藏的医院");
            titleView.setRightViewText("附近的医院");
            titleView.showRightText(true);
        }else {
            titleView.setTitle("Ta收藏的医院");
            titleView.showRightText(true);
        }

        mNoThingView = (ImageView)findViewById(R.id.panel_kongyemian);
        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorScheme(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
        footerview = View.inflate(this, R.layout.item_footer_view, null);
        TextView txtData = (TextView)footerview.findViewById(R.id.txtData);
        txtData.setText("正在加载...");
        footerview.setVisibility(View.INVISIBLE);
        mListView = (ListView)findViewById(R.id.list_view);
        // Added as not selectable after the hospital rows, so list positions 0 to count-1 are
        // hospitals and position count is the footer.
        mListView.addFooterView(footerview, null, false);
        mListView.setOnScrollListener(this);
        showLoadingView();
        initData();
    }

    protected void initData() {
        mLocationManager = LocationManagerProxy.getInstance(this);
        // This activity is the listener, so the fix arrives in onLocationChanged(AMapLocation),
        // which sends the first page request.
        mLocationManager.requestLocationData("lbs", -1, 10, this);
        mLocationManager.setGpsEnable(false);
        // The adapter receives mFrom, and request() later passes it the coordinates.
        mListAdapter = new HospitalListAdapter(this,mListView,mFrom);

        mListView.setAdapter(mListAdapter);
    }
    /**
     * Hands the coordinates to the adapter before posting. When offline it shows the disconnected
     * image and sends nothing, so no callback runs for that attempt.
     */
    private void request(double lat,double lng){
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
        mListAdapter.setLocation(lat,lng);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", ""+mSeeuid);
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(mLimit));
        if (Utils.isNetworkConnected(this)) {
            mNoThingView.setVisibility(View.GONE);
            NetworkRequest.post("http://api.petcare.example/hospital/v1/collectionlist", params, HospitalListDoc.class, this, this);
        } else {
            mNoThingView.setVisibility(View.VISIBLE);
            mNoThingView.setImageResource(R.drawable.loading_duanwang);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLocationManager != null) {
            // The manager is set to null so that onResume knows it has to create a new one.
            mLocationManager.removeUpdates(this);
            mLocationManager.destroy();
        }
        mLocationManager = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new location request is made only if no fix has been stored yet. Once mLat/mLng hold a
        // position, returning to the screen reuses it.
        if (mLocationManager == null && mLat == 0 && mLng == 0) {
            mLocationManager = LocationManagerProxy.getInstance(this);
            mLocationManager.requestLocationData("lbs", -1, 10, this);
            mLocationManager.setGpsEnable(false);
        }
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        // Reset so onResponse clears the adapter and rechecks the empty state.
        mOffset = 0;
        request(mLat,mLng);
    }

    @Override
    public void onResponse(HospitalListDoc response) {
        if (null != response){
            if (null != response.data){
                List<Hospital> list = response.data.hospitals;
                // For the first page, old rows are dropped and the empty-collection image is shown
                // or hidden depending on whether anything came back.
                if (mOffset == 0){
                    mListAdapter.clearData();
                    if (list == null || list.size() == 0) {
                        mNoThingView.setImageResource(R.drawable.panel_kongyemian);
                        mNoThingView.setVisibility(View.VISIBLE);
                    }else {
                        mNoThingView.setVisibility(View.INVISIBLE);
                    }
                }
                if (null != list && list.size() > 0){
                    mListAdapter.addData(list);
                }
                hasMore = response.data.hasMore;
            }
        }
        mRefreshLayout.setRefreshing(false);
        footerview.setVisibility(View.INVISIBLE);
        hideLoadingView();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Steps back one page without going below zero. For example, 20 becomes 10, 10 becomes 0,
        // and 0 stays 0.
        if (mOffset >= mLimit) {
            mOffset -= mLimit;
        }
        mRefreshLayout.setRefreshing(false);
        footerview.setVisibility(View.INVISIBLE);
        hideLoadingView();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first visible row 5 with 6 rows on screen gives 10, which with 10 hospitals
        // is the footer's position.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // True only when the footer is the last visible row, as with index 10 against a count of
        // 10.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == mListAdapter.getCount()) {
            if (hasMore) {
                footerview.setVisibility(View.VISIBLE);
                if (Utils.isNetworkConnected(this)) {
                    // When offline the offset is not advanced, and request() then just shows the
                    // disconnected image.
                    mOffset += mLimit;
                }
                request(mLat,mLng);
            } else {
                Utils.showToast(this, R.string.no_more_content);
            }
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // The request uses the new fix directly; the fields store the same values right after.
        request(aMapLocation.getLatitude(),aMapLocation.getLongitude());
        mLat = aMapLocation.getLatitude();
        mLng = aMapLocation.getLongitude();
    }

    /**
     * The listener interface also requires the platform location callbacks; this screen handles
     * only the AMapLocation overload.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from the first page with the stored coordinates after returning from the
        // hospital list.
        if (requestCode == 203){
            mOffset = 0;
            request(mLat,mLng);
        }
    }
}
