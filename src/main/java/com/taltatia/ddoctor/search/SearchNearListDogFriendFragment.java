/*
 * Shows a list of nearby users with their first dog, fetched from a server using the device
 * location and filtered locally by dog sex and dog type. onCreateView builds the dog-type name
 * map, presets both filters from the logged-in user's first dog, then starts a location request.
 * onLocationChanged stores the fix and posts it to the nearby endpoint. The response becomes
 * userList, minus the current user and sorted by straight-line distance from the stored fix, and
 * each filter change runs it through getSelectDataList into the adapter. A loading overlay waits
 * on the container view and carries the error text on failure.
 */
package com.taltatia.ddoctor.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.circle.ChattingActivity;
import com.taltatia.ddoctor.model.DogType;
import com.taltatia.ddoctor.model.SearchNearDogfriendListDoc;
import com.taltatia.ddoctor.model.SearchNearDogfriendListDoc.DogFriendItem;
import com.taltatia.ddoctor.model.SearchNearDogfriendListDoc.DogItem;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.question.KindChooseActivity;
import com.taltatia.ddoctor.utils.MyDateUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LoadingView;
import com.taltatia.ddoctor.view.PopMenuView;
import com.taltatia.ddoctor.view.PopMenuView.PopMenuItemClickLisntener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own AMap location listener, so getLocation registers this instance and stopLocation
 * removes it.
 */
public class SearchNearListDogFriendFragment extends Fragment implements OnClickListener,AMapLocationListener {

    Context mContext;
    CheckBox sameDogType;
    ViewGroup mViewGroup;
    private LocationManagerProxy mAMapLocationManager;
    public static final int SAME_DOGTYPE_BUTTON =1000;
    /**
     * Request code matched in onActivityResult to pick up the dog type chosen in
     * KindChooseActivity.
     */
    public static final int REQUEST_DOG_TYPE_CODE =2001;
    /**
     * Active dog-type filter: -1 keeps any type, any other value is compared with the family of
     * each user's first dog.
     */
    int dogtypeId = -1;
    /**
     * Active sex filter, holding a sex popup position: 0 keeps all users, other values are
     * compared with the sex of each user's first dog.
     */
    int dogSex =0;

    /**
     * Server list after the current user is removed and the rest sorted by distance; null until a
     * response with data arrives. Every filter change starts again from this list, so the adapter
     * only ever holds a filtered copy.
     */
    List<DogFriendItem> userList;

    PopMenuView dogtypeSelPopMenu;
    PopMenuView dogsexSelPopMenu;
    String [] dogtypeSelPopMenuStrArray ;
    String [] dogsexSelPopMenuStrArray ;

    Long userid;

    /**
     * Preset filter values read by setTheSameDogType from the logged-in user's first dog; -1 and 0
     * when there is no such dog.
     */
    int mDogTypeId;
    String mDogTypeName;
    int mDogTypeSex;

    SearchNearDogFriendListAdapter dogListadapter;
    /**
     * Maps a family id to its display name; built in onCreateView and used for the type popup text
     * and for each row.
     */
    Map<Integer, String> dogTypeMap ;

    /**
     * Last location fix; DisComparator and getView measure distances from it, and onResume only
     * restarts location while it is null.
     */
    AMapLocation mLocation;

    /**
     * 选择狗种类的方式
     */
    enum SelectDogTypeEnum {
        /**
         * Ordinal 0 is compared with popup position 0 in selectdogtypelistener; any other position
         * opens the type chooser.
         */
        SELECT_ALL,
        SELECT_DOGTYPE,
    }

    /**
     * Ordinals are compared both with sex popup positions and with dog sex values; getView draws
     * the male icon only for ordinal 1.
     */
    enum SelectDogSexEnum {
        SELECT_ALL,
        SELECT_MALE,
        SELECT_FEMALE,
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Density and string arrays are read here, before any view exists, so dp2px and the popups
        // are ready when onCreateView runs.
        mContext  =getActivity();
        mDensity = getResources().getDisplayMetrics().density;
        userid = Config.getUserId(mContext);

        dogtypeSelPopMenuStrArray = getResources().getStringArray(R.array.search_select_dogtype);
        // Indexed by sex value in onCreateView, so entries 1 and 2 must line up with the sex
        // values stored on dogs.
        dogsexSelPopMenuStrArray = getResources().getStringArray(R.array.search_select_dogsex);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept because the loading overlay is added to this container, not to the inflated layout.
        mViewGroup = container;
        View v = inflater.inflate(R.layout.layout_search_near_dogfriend_list, null);

        // Built before setTheSameDogType is called below, which looks up the user's dog type name
        // in this map.
        List<DogType> dogTypeList = Config.getDogTypes();
        dogTypeMap = new HashMap<Integer, String>();
        for(int i=0;i< dogTypeList.size();i++){
            DogType dogtype = dogTypeList.get(i);
            dogTypeMap.put(dogtype.id, dogtype.name);
        }

        dogtypeSelPopMenu = (PopMenuView)v.findViewById(R.id.searchselectTypePopMenu);
        dogtypeSelPopMenu.initData(dogtypeSelPopMenuStrArray);
        dogtypeSelPopMenu.setPopMenuItemClickLisntener(selectdogtypelistener);
        dogsexSelPopMenu = (PopMenuView)v.findViewById(R.id.searchselectSexPopMenu);
        dogsexSelPopMenu.initData(dogsexSelPopMenuStrArray );
        dogsexSelPopMenu.setPopMenuItemClickLisntener(selectdogsexlistener);

        final ListView listV = (ListView) v.findViewById(R.id.search_near_dogfiend_list);

        // The adapter starts with an empty list so getCount works before any server response
        // arrives.
        List<DogFriendItem> datalist = new ArrayList<DogFriendItem>();
        dogListadapter = new SearchNearDogFriendListAdapter(container.getContext(), datalist);
        listV.setAdapter(dogListadapter);
        listV.setOnItemClickListener(dogfriendlistItemClick);

        // Copies the presets into the active filters; a logged-in user with a dog sees its type
        // name and sex label in the popups, e.g. sex 2 shows array entry 2, while a value outside
        // 1..2 shows entry 0.
        setTheSameDogType();
        dogtypeId = mDogTypeId;
        dogSex = mDogTypeSex;
        if(!Config.isLogin(mContext)){
            Utils.showToast(mContext, "您还没有登录");
        }else if(mDogTypeId != -1){
            dogtypeSelPopMenu.setText(mDogTypeName);
            if(mDogTypeSex<=2&&mDogTypeSex>=1){
                dogsexSelPopMenu.setText(dogsexSelPopMenuStrArray[mDogTypeSex]);
            }else{
                dogsexSelPopMenu.setText(dogsexSelPopMenuStrArray[0]);
            }

        }
        // The overlay is shown right away, so a failed location fix has a view to put its error
        // text on.
        getLocation();
        showLoadingView();

        return v;
    }

    public OnItemClickListener dogfriendlistItemClick = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DogFriendItem item = (DogFriendItem)dogListadapter.getItem(position);
            Bundle b = new Bundle();
            b.putLong("to_user_id", item.uid);
            b.putString("user_name", item.name);
        };
    };

    /**
     * Creates the proxy lazily so a call after stopLocation gets a fresh one; fixes arrive in
     * onLocationChanged(AMapLocation).
     */
    public void getLocation() {
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(mContext);
        }
        mAMapLocationManager.requestLocationData(
                "lbs", -1, 10, this);
    }

    public void stopLocation() {
        // 停止定位并销毁
        if (mAMapLocationManager != null) {
            // Removes this listener before destroying the proxy; nulling the field afterwards lets
            // onResume's check and getLocation build a new one.
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }


    /**
     * This overload and the three status callbacks below are required by the listener interface;
     * only the AMapLocation overload does work.
     */
    @Override
    public void onLocationChanged(Location arg0) {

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

        // A null fix shows the network or server error on the overlay that onCreateView put up.
        if (location == null) {
            setError();
            return;
        }
        // Stored before the request because DisComparator reads mLocation while the response is
        // sorted.
        mLocation = location;
        requestDogFriendList(location);
    }


    private void  requestDogFriendList(AMapLocation aLocation){
        // Any overlay is removed first; a fresh one is added after the post so the callbacks have
        // an overlay to hide or to mark with an error.
        hideLoadingView();
        String  dogFriendRequestUrl ="https://app.dogclinic.example/user/v1/nearby";
        StringBuilder builder = new StringBuilder(dogFriendRequestUrl);
        Map<String,String> params = new HashMap<String,String>();
        // Latitude is sent as x and longitude as y; getDistance reads each user's x and y back in
        // the same order.
        params.put("x",aLocation.getLatitude()+"");
        params.put("y",aLocation.getLongitude()+"");
        params.put("detla","0.5");



        NetworkRequest.post(builder.toString(), params,
                SearchNearDogfriendListDoc.class,
                new Response.Listener<SearchNearDogfriendListDoc>() {
                    @Override
                    public void onResponse(
                            SearchNearDogfriendListDoc response) {
                        // Null response or missing data shows the error; a null or empty user list
                        // hides the overlay but leaves the adapter untouched, so earlier rows
                        // stay.
                        if(response!= null && response.data!=null){
                            userList  = response.data.users;
                            if(userList!=null && userList.size()>0){
                                // Only the first entry whose uid matches the current user is
                                // removed; the break stops the loop before indices shift past the
                                // removed item.
                                for(int i=0;i<userList.size();i++){
                                    if(userList.get(i).uid==userid){
                                        userList.remove(i);
                                        break;
                                    }
                                }
                                // Nearest first, then filtered with the current sex and type
                                // values, so filters picked before the response took effect now
                                // apply.
                                Collections.sort(userList, new DisComparator());
                                dogListadapter.setDogSexAndType(dogSex, dogtypeId);
                            }
                            hideLoadingView();
                        }else{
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

    /**
     * Orders users by distance from mLocation, recomputing both distances on each comparison: 300
     * m against 1200 m returns -1, so the 300 m user comes first; equal distances return 0.
     */
    public class DisComparator implements Comparator<DogFriendItem>{
        @Override
        public int compare(DogFriendItem o1, DogFriendItem o2) {
            float o1_dis = getDistanceFloat(mLocation,o1);
            float o2_dis = getDistanceFloat(mLocation,o2);
            return o1_dis<o2_dis?-1:o1_dis==o2_dis?0:1;
        }
    }

    /**
     * Only each user's first dog is tested and rawlist is not changed. With sex 1 and dogtype 5, a
     * first dog of sex 1 and family 5 is kept and one of sex 2 is dropped. A user with no dogs is
     * kept only when sex is 0, whatever the type filter; a null first dog is always dropped.
     */
    List<DogFriendItem> getSelectDataList(List<DogFriendItem> rawlist,int sex,int dogtype){
        List<DogFriendItem> datalist = new ArrayList<DogFriendItem>();
        for(int i=0;i<rawlist.size();i++){
            DogFriendItem dogfriend = rawlist.get(i);
            List<DogItem> dogs  = dogfriend.dogs;
            if(dogs!=null&&dogs.size()>0){
                DogItem dog = dogs.get(0);
                if(dog!=null){
                    if( dog.sex ==sex || sex== SelectDogSexEnum.SELECT_ALL.ordinal()){
                        if(dogtype == -1){
                            datalist.add(dogfriend);
                        }else if(dog.family==dogtype){
                            datalist.add(dogfriend);
                        }
                    }
                }
            }else{
                //没有传狗
                if( sex== SelectDogSexEnum.SELECT_ALL.ordinal()){
                    datalist.add(dogfriend);
                }
            }
        }
        return datalist;

    }

    private LoadingView mLoadingView;

    protected void showLoadingView() {
        // Hiding first nulls the field, so a new overlay is always built with this translucent
        // default background.
        hideLoadingView();
        showLoadingView(0, 0x77f1f1f1);
    }

    /**
     * The color is applied only when a new overlay is created. The top margin leaves a strip of
     * 48dp plus margin uncovered above the overlay.
     */
    protected void showLoadingView(int margin, int color) {
        if (mLoadingView == null) {
            mLoadingView = new LoadingView(mContext);
            mLoadingView.setBackgroundColor(color);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = dp2px(margin + 48);
        lp.gravity = Gravity.BOTTOM;
        mLoadingView.setLayoutParams(lp);

        // An overlay still attached elsewhere is detached first, because addView throws when the
        // child already has a parent.
        ViewParent viewParent = mLoadingView.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(mLoadingView);
        }

        mViewGroup.addView(mLoadingView);
    }

    /**
     * Dropping the reference means later setError calls do nothing until showLoadingView builds a
     * new overlay.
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
     * getString needs the fragment attached, hence the isAdded check; the text is network_invalid
     * when there is no connection, otherwise server_error.
     */
    protected void setError() {
        if (mLoadingView != null && isAdded()) {
            int resId = R.string.network_invalid;
            if (Utils.isNetworkConnected(mContext)) {
                resId = R.string.server_error;
            }
            mLoadingView.setError(getString(resId));
        }
    }


    protected float mDensity;
    /**
     * Rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    protected int dp2px(int n) {
        return (int) (n * mDensity + 0.5f);
    }


    /**
     * Position 0 clears the type filter and refilters at once; other positions only take effect
     * when the chooser returns in onActivityResult.
     */
    PopMenuItemClickLisntener selectdogtypelistener = new PopMenuItemClickLisntener() {
        @Override
        public void onItemClick(int position, String datastr) {
            if(position==SelectDogTypeEnum.SELECT_ALL.ordinal()){
                dogtypeId = -1;
                dogListadapter.setDogSexAndType(dogSex,dogtypeId);
            }else{
                Intent it = KindChooseActivity.createIntent(mContext);
                startActivityForResult(it, REQUEST_DOG_TYPE_CODE);
            }
        }
    };

    /**
     * The popup position itself becomes the sex filter value, which getSelectDataList compares
     * with dog sex.
     */
    PopMenuItemClickLisntener selectdogsexlistener = new PopMenuItemClickLisntener() {
        @Override
        public void onItemClick(int position, String datastr) {
            dogSex = position;
            dogListadapter.setDogSexAndType(dogSex, dogtypeId);
        }
    };

    /**
     * Must run after dogTypeMap is built. mDogTypeName is null when the family id has no entry in
     * the map, and it is left unchanged in the branches that reset the id to -1.
     */
    public void setTheSameDogType() {
        if (Config.isLogin(mContext)) {
            UserInfo userinfo = Config.getUserInfo(mContext);

            if (userinfo != null && userinfo.dogs != null
                    && userinfo.dogs.size() > 0) {
                mDogTypeId = userinfo.dogs.get(0).family;
                mDogTypeName = dogTypeMap.get(mDogTypeId);
                mDogTypeSex = userinfo.dogs.get(0).sex;
            } else {
                mDogTypeId =-1;
                mDogTypeSex = 0;

            }
        } else {
            mDogTypeId =-1;//not login
            mDogTypeSex = 0;
        }
    }

    @Override
    public void onClick(View v) {
int id = Integer.valueOf(v.getTag().toString());
        switch (id) {
            default:
                break;
        }
    }

    /**
     * Inner class, so it reads and writes the fragment's userList, dogSex, dogTypeMap and
     * mLocation directly.
     */
    public class SearchNearDogFriendListAdapter extends BaseAdapter{
        private Context mContext;
        private List<DogFriendItem> list = null;
        private ImageLoader mImageLoader;

        public SearchNearDogFriendListAdapter(Context mContext,
                                              List<DogFriendItem> list) {
            super();
            this.mContext = mContext;
            this.list = list;
            mImageLoader = NetworkRequest.getImageLoader();
        }

        /**
         * Replaces the list reference without copying and redraws the rows.
         */
        public void updateListView(List<DogFriendItem> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        /**
         * Also stores the sex in the fragment's dogSex. While userList is null it does nothing;
         * onResponse calls it again with the current filters once data arrives.
         */
        public void setDogSexAndType(int sex,int type){
            dogSex = sex;
            if(userList!= null){
                updateListView(getSelectDataList(userList,sex,type));
            }
        }

        /**
         * The list is never null here: the constructor gets an empty list and updateListView gets
         * getSelectDataList results.
         */
        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Builds a row and its holder once; recycled rows reuse the holder stored in the tag.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.layout_search_near_dogfriend_list_item, null);

                viewHolder.sexView = (ImageView) view
                        .findViewById(R.id.search_dogfriend_sex);
                viewHolder.dogfrindImage = (NetworkImageView) view
                        .findViewById(R.id.search_dogfriend_image);
                viewHolder.dogfrindImage.setDefaultImageResId((R.drawable.default_pic));
                viewHolder.dogfrindImage.setErrorImageResId(R.drawable.error_pic);
                viewHolder.dogfrindName = (TextView) view
                        .findViewById(R.id.search_near_list_dogfriend_title);
                viewHolder.dogfrindDogtype = (TextView) view
                        .findViewById(R.id.search_near_list_dogfriend_dogname);
                viewHolder.dogfrindyeard = (TextView) view
                        .findViewById(R.id.search_near_list_dogfriend_dogyeard);
                viewHolder.distance = (TextView) view
                        .findViewById(R.id.search_near_list_dogfriend_distance);
                viewHolder.sendMes = (Button) view
                        .findViewById(R.id.search_near_list_dogfriend_sendmessage);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
                // The no-dog branch below hides these views, so a recycled row has to make them
                // visible again before showing a user with a dog.
                viewHolder.sexView.setVisibility(View.VISIBLE );
                viewHolder.dogfrindDogtype.setVisibility(View.VISIBLE );
                viewHolder.dogfrindyeard.setVisibility(View.VISIBLE );

            }
            final DogFriendItem dogfriend = (DogFriendItem)getItem(position);
            final List<DogItem> dogs  = dogfriend.dogs;
            viewHolder.dogfrindImage.setImageUrl(Utils.getThumbImageUrl(dogfriend.avatar), mImageLoader);
            viewHolder.dogfrindName.setText(dogfriend.name);
            // Rows exist only after a response, and each request follows a stored fix, so
            // mLocation is set by now.
            viewHolder.distance.setText(getDistance(mLocation,dogfriend));
            // The uid in the tag is what sendMesClickLis reads to pick the chat partner.
            viewHolder.sendMes.setTag(dogfriend.uid);
            viewHolder.sendMes.setOnClickListener(sendMesClickLis);
            if(dogs!=null&&dogs.size()>0){
                DogItem dog = dogs.get(0);
                if(dog!=null){
                    viewHolder.dogfrindDogtype.setText(dogTypeMap.get(dog.family));
                    // The birthday is in seconds; multiplying by 1000L gives milliseconds in long
                    // arithmetic.
                    Date birthday = new Date(dog.birthday*1000L);
                    Date curentday = new Date(System.currentTimeMillis());
                    DecimalFormat df = new DecimalFormat("0.00");
                    String yeardStr = "";
                    int mouthdiff = MyDateUtils.getMonthDiff(birthday, curentday);
                    // Under a year shows months, e.g. 5 gives "5个月"; otherwise years to two
                    // places, e.g. 30 months gives 30/12 = 2.5 and "2.50岁".
                    if(mouthdiff<12){
                        yeardStr = mouthdiff+"个月";
                    }else{
                        yeardStr = df.format(mouthdiff/12f)+"岁";
                    }
                    viewHolder.dogfrindyeard.setText(yeardStr);
                    // Sex value 1 gets the male icon and any other value gets the female icon.
                    if(dog.sex ==SelectDogSexEnum.SELECT_MALE.ordinal()){
                        viewHolder.sexView.setBackground(mContext.getResources().getDrawable(R.drawable.search_near_male));
                    }else{
                        viewHolder.sexView.setBackground(mContext.getResources().getDrawable(R.drawable.search_near_feimale));
                    }
                }
            }else{
                //no dog to display
                viewHolder.sexView.setVisibility(View.INVISIBLE);
                viewHolder.dogfrindDogtype.setVisibility(View.INVISIBLE);
                viewHolder.dogfrindyeard.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        final class ViewHolder {
            ImageView sexView;
            TextView  dogfrindName;
            NetworkImageView   dogfrindImage;
            Button    sendMes ;
            TextView  distance;
            TextView  dogfrindDogtype;
            TextView  dogfrindyeard;
        }

    }

    /**
     * Straight-line distance with two decimals: under 1000 m in metres, e.g. 850.5 gives
     * "850.50米"; otherwise in kilometres, e.g. 1500 gives "1.50公里".
     */
    String getDistance(AMapLocation  currentPoint,DogFriendItem  dogfriend ){
        String distanceStr = "";
        LatLng start =new LatLng(currentPoint.getLatitude(),currentPoint.getLongitude());
        LatLng end= new LatLng(dogfriend.x , dogfriend.y);
        DecimalFormat df = new DecimalFormat("0.00");
        float distance =0f;
        distance =AMapUtils.calculateLineDistance(start, end);
        if(distance<1000){
            distanceStr = df.format(distance)+"米";
        }else {
            distanceStr = df.format(distance/1000)+"公里";
        }
        return distanceStr;
    }

    /**
     * Numeric form of getDistance, used by DisComparator for sorting.
     */
    float getDistanceFloat(AMapLocation  currentPoint,DogFriendItem  dogfriend ){
        LatLng start =new LatLng(currentPoint.getLatitude(),currentPoint.getLongitude());
        LatLng end= new LatLng(Double.valueOf(dogfriend.x) , Double.valueOf(dogfriend.y));
        float distance =0f;
        distance =AMapUtils.calculateLineDistance(start, end);
        return distance;
    }

    /**
     * Does nothing without a tag; a logged-out user or the user's own uid gets a toast instead of
     * a chat. Otherwise ChattingActivity opens with the target uid and the current user's id.
     */
    private OnClickListener sendMesClickLis =new OnClickListener(){
        public void onClick(View v) {
            if(v.getTag()!=null){
                if(!Config.isLogin(mContext)){
                    Utils.showToast(mContext, "您还没有登录");
                }else {
                    Long uid = Long.valueOf(v.getTag().toString());
                    if(!uid.equals(userid)){
                        Intent intent = new Intent(mContext, ChattingActivity.class);
                        Bundle b = new Bundle();
                        b.putLong("to_user_id", uid);
                        b.putLong("user_id", userid);
                        intent.putExtras(b);
                        mContext.startActivity(intent);

                    }else{
                        Utils.showToast(mContext, "不能给自己发送消息");
                    }

                }
            }
        }

    };

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates and destroys the proxy while the fragment is not visible.
        stopLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts location only while no fix has been stored, so resuming after a list has loaded
        // does not refresh it.
        if (mAMapLocationManager == null && mLocation == null) {
            getLocation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the chooser's "id" and "name" extras set the type filter and popup text and
        // refilter with the current sex; any other result keeps the previous type filter.
        if (requestCode == REQUEST_DOG_TYPE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                dogtypeId = data.getExtras().getInt("id");
                dogtypeSelPopMenu.setText(data.getExtras().getString("name"));
                dogListadapter.setDogSexAndType(dogSex,dogtypeId);
            }
        }
    }
}
