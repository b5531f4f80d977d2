/*
 * Shows nearby hospitals (data_type 0) or nearby dog owners (data_type 1) as markers on a map,
 * fetched from the server around either the user's position or the current view. Creating the view
 * registers this fragment as the map's listener and info-window adapter and asks for one location
 * fix. That fix centers the camera, sends the first list request with a radius of 0.5, and then
 * stops location updates. Each later camera settle reloads around the view center, unless a marker
 * click or the location move has just happened, which two flags track. Responses replace every
 * marker, and each marker carries its data item, which the info window and click handlers read
 * back according to data_type.
 */
package com.taltatia.ddoctor.search;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.VisibleRegion;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.circle.ChattingActivity;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.model.SearchNearDogfriendListDoc;
import com.taltatia.ddoctor.model.SearchNearHospitalListDoc;
import com.taltatia.ddoctor.utils.MyDateUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LoadingView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchNearMapFragment extends Fragment implements
        AMapLocationListener, AMap.OnMarkerClickListener,
        AMap.OnInfoWindowClickListener, AMap.OnMarkerDragListener,
        AMap.OnMapLoadedListener, AMap.InfoWindowAdapter, AMap.OnCameraChangeListener {

    /**
     * The hosting activity, captured in onCreate and used for toasts, intents and building the
     * loading overlay.
     */
    Context mContext;
    /**
     * Container passed to onCreateView; the loading overlay is added to it and removed from it.
     */
    ViewGroup mViewGroup;

    public MapView mapView;
    LayoutInflater minflater;
    MyLocationStyle myLocationStyle;
    /**
     * Latest fix from onLocationChanged; addMarkersToMap draws the own-position marker only once
     * this is non-null.
     */
    AMapLocation mALocation;
    private AMap aMap;
    private LocationManagerProxy mAMapLocationManager;
    /**
     * Current user's id, compared against a dog owner's uid so a user cannot open a chat with
     * themselves.
     */
    Long userid;
    /**
     * Selects hospitals (0) or dog owners (1); decides which request is sent, how marker objects
     * are cast and which info-window layout is built.
     */
    private int data_type = 0;

    private LoadingView mLoadingView;
    /**
     * Screen density cached in onCreate so dp2px can convert without reading resources each time.
     */
    protected float mDensity;

    private ImageLoader mImageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDensity = getResources().getDisplayMetrics().density;
        mContext = getActivity();
        userid = Config.getUserId(mContext);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        minflater = inflater;
        mViewGroup = container;
        View view = inflater.inflate(R.layout.layout_search_near_map, null);
        mapView = (MapView) view.findViewById(R.id.map);
        // The MapView has to receive onCreate with the saved state before init asks it for the
        // map.
        mapView.onCreate(savedInstanceState);
        init();
        return view;
    }

    private void init() {
        // Only the first call sets up listeners and requests a location; later calls find aMap
        // already set and do nothing.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
            getLocation();
        }
    }

    private void setUpMap() {
        aMap.setOnMarkerDragListener(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
        // Hides the built-in locate button while the own-location layer stays enabled.
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(1);

        aMap.setOnCameraChangeListener(this);

    }

    /**
     * Replaces all markers with one marker per item in datalist. The map is cleared first, so an
     * unknown type or a null list leaves it empty. Each marker's snippet holds its list index as
     * text, and the item itself is attached with setObject so the info window can read it back.
     */
    public void addMarkersToMap(List<Object> datalist, int type) {
        aMap.clear();
        if ((type == 0 || type == 1) && datalist != null) {
            this.data_type = type;
            ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
            if (type == 0) {

                for (int i = 0; i < datalist.size(); i++) {
                    // Every element must be a HospitalItem when type is 0; any other element makes
                    // this cast throw ClassCastException.
                    SearchNearHospitalListDoc.HospitalItem h = (SearchNearHospitalListDoc.HospitalItem) datalist.get(i);
                    MarkerOptions markerOption = new MarkerOptions();
                    markerOption.position(new LatLng(Double.valueOf(h.latitude).doubleValue(), Double.valueOf(h.longitude).doubleValue()));
                    markerOption.title(h.name);
                    markerOption.snippet(i + "");
                    markerOption.perspective(true);
                    markerOption.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.search_hospital_mark));
                    markerOption.setFlat(true);
                    markerOptionlst.add(markerOption);
                }
            }

            if (type == 1) {
                for (int i = 0; i < datalist.size(); i++) {
                    SearchNearDogfriendListDoc.DogFriendItem dogf = (SearchNearDogfriendListDoc.DogFriendItem) datalist.get(i);
                    MarkerOptions markerOption = new MarkerOptions();
                    // For dog owners, x is used as latitude and y as longitude.
                    markerOption.position(new LatLng(dogf.x, dogf.y));
                    markerOption.title(dogf.name);
                    markerOption.snippet(i + "");
                    markerOption.perspective(true);
                    markerOption.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.search_dog_mark));
                    markerOption.setFlat(true);
                    markerOptionlst.add(markerOption);
                }
            }

            // Options were built in datalist order, one per item, so index i here pairs each
            // marker with datalist.get(i).
            for (int i = 0; i < markerOptionlst.size(); i++) {
                Marker mark = aMap.addMarker(markerOptionlst.get(i));
                mark.setObject(datalist.get(i));
            }

            //标识自己所在位置
            if (mALocation != null) {
                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(new LatLng(mALocation.getLatitude(), mALocation.getLongitude()));
                markerOption.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.search_me));
                markerOption.setFlat(true);
                aMap.addMarker(markerOption);

            }

        }

    }

    /**
     * Platform LocationListener callbacks are left empty; the AMapLocation overload below handles
     * the fix.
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
     * Set when a fix moves the camera, so the next onCameraChangeFinish skips its reload because
     * this method already sends one.
     */
    boolean  moveTolocationFlg= false;
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        mALocation = aLocation;
        //定位成功回调信息，设置相关消息
        moveTolocationFlg = true;
        // Centers on the fix at zoom 10, with tilt and bearing 0.
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()), 10f, 0, 0));
        aMap.moveCamera(update);


        // Any data_type other than 0 takes the dog-owner branch.
        if (data_type == 0) {
            requestHospitalList(aLocation.getLatitude(), aLocation.getLongitude(), 0.5);
        } else {
            requestDogFriendList(aLocation.getLatitude(), aLocation.getLongitude(), 0.5);
        }

        // Location is one-shot: after the first fix the manager is released, and a new getLocation
        // call is needed for another fix.
        stopLocation();
    }

    public void getLocation() {

        // The proxy is created lazily because stopLocation sets the field to null after each fix.
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(mContext);
        }
        mAMapLocationManager.setGpsEnable(true);
        mAMapLocationManager.requestLocationData("lbs", -1, 10, this);

    }

    /**
     * Unregisters this listener and destroys the proxy, then clears the field so the next
     * getLocation builds a fresh one.
     */
    public void stopLocation() {
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public View getInfoWindow(Marker mark) {
        View view = null;
        mImageLoader = NetworkRequest.getImageLoader();
        if (data_type == 0) {
            SearchNearHospitalListDoc.HospitalItem h = (SearchNearHospitalListDoc.HospitalItem) mark.getObject();

            if (h != null) {
                view = minflater.inflate(R.layout.layout_search_near_map_hospital, null);

                TextView title = (TextView) view.findViewById(R.id.search_near_map_hospital_title);
                NetworkImageView image = (NetworkImageView) view.findViewById(R.id.search_near_map_hospital_image);
                image.setDefaultImageResId(R.drawable.dog_doctor_map_logo);
                image.setErrorImageResId(R.drawable.dog_doctor_map_logo);
                RatingBar rate = (RatingBar) view.findViewById(R.id.search_near_map_hospital_rate);

                title.setText(h.name);
                image.setImageUrl(h.logo, mImageLoader);
                rate.setRating(h.rate);

            }
        } else if (data_type == 1) {
            SearchNearDogfriendListDoc.DogFriendItem dogfriend = (SearchNearDogfriendListDoc.DogFriendItem) mark.getObject();
            if (dogfriend != null) {
                List<SearchNearDogfriendListDoc.DogItem> dogs = dogfriend.dogs;
                SearchNearDogfriendListDoc.DogItem dog = null;
                // Only the first dog is shown; with an empty list the dog name and age fields are
                // left unset.
                if (dogs.size() > 0) {
                    dog = dogs.get(0);
                }
                view = getActivity().getLayoutInflater().inflate(R.layout.layout_search_near_map_dogfriend, null);
                NetworkImageView image = (NetworkImageView) view.findViewById(R.id.search_near_map_dogfriend_image);
                image.setDefaultImageResId(R.drawable.default_pic);
                image.setErrorImageResId(R.drawable.error_pic);
                TextView title = (TextView) view.findViewById(R.id.search_near_map_dogfriend_title);
                TextView dogname = (TextView) view.findViewById(R.id.search_near_map_dogfriend_name);
                TextView yeard = (TextView) view.findViewById(R.id.search_near_map_dogfriend_yeard);
                Button sendmsg = (Button) view.findViewById(R.id.search_near_map_dogfriend_sendmsg);

                title.setText(dogfriend.name);
                // The uid rides on the button's tag so the shared sendDfMsgListenser knows whom to
                // message.
                sendmsg.setTag(dogfriend.uid);
                sendmsg.setOnClickListener(sendDfMsgListenser);
                image.setImageUrl(Utils.getThumbImageUrl(dogfriend.avatar), mImageLoader);

                if (dog != null) {
                    dogname.setText(dog.name);
                    // birthday is in seconds, so it is multiplied by 1000 to get milliseconds for
                    // Date.
                    Date birthday = new Date(dog.birthday * 1000L);
                    Date curentday = new Date(System.currentTimeMillis());
                    java.text.DecimalFormat df = new java.text.DecimalFormat("0.00");
                    //5个月  2.5个月

                    int mouthdiff = MyDateUtils.getMonthDiff(birthday, curentday);
                    String yeardStr ="";
                    // Under a year the age is shown in whole months, e.g. 5 gives "5个月". Otherwise
                    // it is shown in years with two decimals, e.g. 30 months gives 30 / 12.0 =
                    // 2.5, formatted as "2.50岁".
                    if(mouthdiff < 12){
                        yeardStr = mouthdiff+"个月";
                    }else{
                        yeardStr =df.format(mouthdiff / 12.0f)+"岁";
                    }

                    yeard.setText(yeardStr);
                }

            }

        }

        return view;
    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onInfoWindowClick(Marker mark) {
        // For a hospital marker, opens its detail screen with hid narrowed to int.
        if (data_type == 0) {
            SearchNearHospitalListDoc.HospitalItem h = (SearchNearHospitalListDoc.HospitalItem) mark.getObject();
            Intent it = new Intent(getActivity(), HospitalDetailActivity.class);
            it.putExtra("hid", (int) h.hid);
            startActivity(it);

        } else if (data_type == 1) {
            SearchNearDogfriendListDoc.DogFriendItem item = (SearchNearDogfriendListDoc.DogFriendItem) mark.getObject();
            Bundle args = new Bundle();
            args.putLong("to_user_id", item.uid);
            args.putString("user_name", item.name);
        }

        // The popup is hidden after the click is handled, whatever data_type is.
        mark.hideInfoWindow();
    }


    /**
     * One listener shared by every dog-owner info window; it reads the target uid from the clicked
     * view's tag.
     */
    final View.OnClickListener sendDfMsgListenser = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                // The tag is parsed through its string form, so any tag whose text is not a long
                // throws NumberFormatException.
                Long uid = Long.valueOf(v.getTag().toString());
                // Long.equals compares values; if userid is null the test never matches and the
                // chat opens.
                if (!uid.equals(userid)) {
                    Intent intent = new Intent(mContext, ChattingActivity.class);
                    Bundle b = new Bundle();
                    b.putLong("to_user_id", uid);
                    b.putLong("user_id", userid);
                    intent.putExtras(b);
                    mContext.startActivity(intent);
                } else {
                    Utils.showToast(mContext, "不能给自己发送消息");
                }
            }
        }
    };

    /**
     * Set by a marker click so the camera-finish event that follows does not reload the list.
     */
    boolean markClick = false;

    @Override
    public boolean onMarkerClick(Marker mark) {
        markClick = true;
        mark.showInfoWindow();
        // Returns false, so the click is not reported as consumed by this handler.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

    }

    public int getData_type() {
        return data_type;
    }

    /**
     * Changing the type after the map exists starts a new location request, and its fix loads the
     * list for the new type. Before that, only the value is stored, and init's own getLocation
     * uses it.
     */
    public void setData_type(int data_type) {
        this.data_type = data_type;
        if (aMap != null) {
            getLocation();
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // A reload happens only when neither flag is set; otherwise both flags are reset together,
        // so each one suppresses just one event.
        if (!(markClick) && !(moveTolocationFlg)) {

            VisibleRegion visibleRegion = aMap.getProjection().getVisibleRegion();
            LatLng farleft = visibleRegion.farLeft;
            LatLng nearleft = visibleRegion.nearLeft;

            // Half the view's height in degrees of latitude, used as the search radius. For
            // example, a far-left latitude of 39.9 and a near-left of 39.7 give 0.2 / 2 = 0.1.
            double disLatitude = (Math.abs(farleft.latitude - nearleft.latitude)) / 2;

            if (data_type == 0) {
                requestHospitalList(position.target.latitude, position.target.longitude, disLatitude);

            } else {
                requestDogFriendList(position.target.latitude, position.target.longitude, disLatitude);
            }
        } else {
            markClick = false;
            moveTolocationFlg = false;
        }

    }

    /**
     * Posts the center as x (latitude) and y (longitude) together with the radius as detla. String
     * concatenation gives Java's default double text, e.g. 0.5 becomes "0.5".
     */
    private void requestHospitalList(double Latitude, double Longitude, double detla) {
        StringBuilder builder = new StringBuilder("https://app.petvet.example/hospital/v1/nearby");
        Map<String, String> params = new HashMap<String, String>();
        params.put("x", Latitude + "");
        params.put("y", Longitude + "");
        params.put("detla", detla + "");

        NetworkRequest.post(builder.toString(), params,
                SearchNearHospitalListDoc.class,
                new Response.Listener<SearchNearHospitalListDoc>() {

                    @Override
                    public void onResponse(SearchNearHospitalListDoc response) {
                        // A response with data but no hospital list still hides the overlay and
                        // leaves the markers unchanged. A missing response or missing data leaves
                        // the overlay in place, showing an error text.
                        if (response != null && response.data != null) {
                            List<SearchNearHospitalListDoc.HospitalItem> hostpitalList = response.data.hospitals;
                            if (hostpitalList != null) {
                                List<Object> listdata = new ArrayList<Object>();
                                for (int i = 0; i < hostpitalList.size(); i++) {
                                    listdata.add(hostpitalList.get(i));
                                }
                                addMarkersToMap(listdata, 0);
                            }
                            hideLoadingView();

                        } else {
                            setError();
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setError();

                    }
                });

        // The overlay is shown once the request has been handed to NetworkRequest, and the
        // response callbacks hide it or turn it into an error.
        showLoadingView();
    }


    void dealHospitalDataFilter() {
    }

    /**
     * Same flow as requestHospitalList but reads the users list and draws markers as type 1.
     */
    private void requestDogFriendList(double Latitude, double Longitude, double detla) {
        StringBuilder builder = new StringBuilder("https://app.petvet.example/user/v1/nearby");
        Map<String, String> params = new HashMap<String, String>();
        params.put("x", Latitude + "");
        params.put("y", Longitude + "");
        params.put("detla", detla + "");

        NetworkRequest.post(builder.toString(), params,
                SearchNearDogfriendListDoc.class,
                new Response.Listener<SearchNearDogfriendListDoc>() {

                    @Override
                    public void onResponse(SearchNearDogfriendListDoc response) {
                        if (response != null && response.data != null) {
                            List<SearchNearDogfriendListDoc.DogFriendItem> userList = response.data.users;
                            if (userList != null) {
                                List<Object> listdata = new ArrayList<Object>();
                                for (int i = 0; i < userList.size(); i++) {
                                    listdata.add(userList.get(i));
                                }
                                addMarkersToMap(listdata, 1);
                            }
                            hideLoadingView();

                        } else {
                            setError();
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setError();

                    }
                });

        showLoadingView();

    }

    protected void showLoadingView() {
        // Removing any existing overlay first means a fresh one is built on every show.
        hideLoadingView();

        showLoadingView(0, 0x77F1F1F1);
    }

    protected void showLoadingView(int margin, int color) {
        // Because hideLoadingView clears the field, this branch always runs when reached through
        // the no-argument overload, so the color is applied each time.
        if (mLoadingView == null) {
            mLoadingView = new LoadingView(mContext);
            mLoadingView.setBackgroundColor(color);
        }
        mLoadingView.findViewById(R.id.progress_bar)
                .setVisibility(View.GONE);
        mLoadingView.findViewById(R.id.tv_empty_tip)
                .setVisibility(View.GONE);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin reserves 48dp plus the caller's margin. At density 2.0 with margin 0 this
        // is 96 pixels.
        lp.topMargin = dp2px(48 + margin);
        lp.gravity = Gravity.BOTTOM;
        mLoadingView.setLayoutParams(lp);

        // A view can have only one parent, and addView throws IllegalStateException otherwise, so
        // the overlay is detached before being added.
        ViewParent viewParent = mLoadingView.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(mLoadingView);
        }
        mViewGroup.addView(mLoadingView);
    }


    /**
     * Hides the tip text, detaches the overlay and drops the reference, so a later setError does
     * nothing until the overlay is shown again.
     */
    protected void hideLoadingView() {
        if (mLoadingView != null) {
            if (mLoadingView.textView != null) {
                mLoadingView.textView.setVisibility(View.GONE);
            }
            ViewParent viewParent = mLoadingView.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(mLoadingView);
            }
            mLoadingView = null;
        }
    }

    protected void setError(String tips) {
        if (mLoadingView != null) {
            mLoadingView.setError(tips);
        }
    }

    /**
     * Shows "network invalid" when there is no connection and "server error" otherwise, but only
     * while an overlay exists.
     */
    protected void setError() {
        if (mLoadingView != null) {
            int resId = R.string.network_invalid;
            if (Utils.isNetworkConnected(mContext)) {
                resId = R.string.server_error;
            }
            mLoadingView.setError(getString(resId));
        }
    }

    protected int dp2px(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 49dp at density
        // 1.5 gives 73.5 + 0.5 = 74.
        return (int) (dp * mDensity + 0.5f);
    }


}
