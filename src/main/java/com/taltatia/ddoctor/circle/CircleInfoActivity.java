/*
 * Shows the details of one circle. It reads a circle id from the launching intent and posts it to
 * a server endpoint. From the JSON reply it fills the avatar, name, creation date, member count,
 * introduction and up to three manager rows. The activity is both Volley listeners for that
 * request, so either callback closes the loading view that requestInfo opens. Each manager row
 * keeps its update time as a view tag and its name in rolename, and the shared click listener
 * reads both to open GloryActivity. Rows that no manager fills are removed from the container.
 */
package com.taltatia.ddoctor.circle;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.member.GloryActivity;
import com.taltatia.ddoctor.model.CircleInfoDoc;
import com.taltatia.ddoctor.model.CircleManager;
import com.taltatia.ddoctor.utils.MyDateUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleInfoActivity extends BaseActivity implements Response.Listener<String>,Response.ErrorListener {

    TextView label_title,label_create_time,user_name_bangzhu,user_name_zuoshi,user_name_youshi;
    TextView wrz1_title,wrz2_title,wrz3_title,circle_member,circle_info_txt;

    NetworkImageView image_view;
    /**
     * Circle id from the "circle_id" extra, or -1 when the extra is absent. It is sent as-is both
     * to the server and to the member screen.
     */
    Long  cid;
    ImageView wrz1_view,wrz2_view,wrz3_view;
    ImageView right_arrow_wrz1,right_arrow_wrz2,right_arrow_wrz3;
    private ImageLoader mImageLoader;
    RelativeLayout member_group,bangzhu_group,zuoshi_group,youshi_group;
    LinearLayout group_container;
    /**
     * Keyed by "bangzhu", "zuoshi" and "youshi", written in onResponse and read by the click
     * listener. A missing key yields a null "name" extra.
     */
    Map<String,String> rolename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_info);
        setTitle(R.string.circle_info);

        // Views and rolename must exist before the request goes out, because onResponse writes
        // into both.
        initViews();
        rolename = new HashMap<String,String>();
        mImageLoader = NetworkRequest.getImageLoader();
        cid = getIntent().getLongExtra("circle_id", -1);

        requestInfo(cid);

    }
    /**
     * Caches the views and attaches the same click listener to all three manager rows, so onClick
     * tells them apart by view id.
     */
    public void initViews(){

        image_view = (NetworkImageView)findViewById(R.id.image_view);
        label_title = (TextView)findViewById(R.id.label_title);
        label_create_time = (TextView)findViewById(R.id.label_create_time);
        wrz1_view = (ImageView)findViewById(R.id.wrz1_view);
        wrz1_title = (TextView)findViewById(R.id.wrz1_title);
        user_name_bangzhu = (TextView)findViewById(R.id.user_name_bangzhu);
        right_arrow_wrz1 =(ImageView)findViewById(R.id.right_arrow_wrz1);
        wrz2_view = (ImageView)findViewById(R.id.wrz2_view);
        wrz2_title = (TextView)findViewById(R.id.wrz2_title);
        user_name_zuoshi = (TextView)findViewById(R.id.user_name_zuoshi);
        right_arrow_wrz2 =(ImageView)findViewById(R.id.right_arrow_wrz2);
        wrz3_view = (ImageView)findViewById(R.id.wrz3_view);
        wrz3_title = (TextView)findViewById(R.id.wrz3_title);
        user_name_youshi = (TextView)findViewById(R.id.user_name_youshi);
        right_arrow_wrz3 =(ImageView)findViewById(R.id.right_arrow_wrz3);
        circle_member = (TextView)findViewById(R.id.circle_member);
        circle_info_txt = (TextView)findViewById(R.id.circle_info_txt);
        bangzhu_group = (RelativeLayout)findViewById(R.id.bangzhu_group);
        zuoshi_group = (RelativeLayout)findViewById(R.id.zuoshi_group);
        youshi_group = (RelativeLayout)findViewById(R.id.youshi_group);
        bangzhu_group.setOnClickListener(mWrzClickListener);
        zuoshi_group.setOnClickListener(mWrzClickListener);
        youshi_group.setOnClickListener(mWrzClickListener);
        member_group = (RelativeLayout)findViewById(R.id.member_group);
        group_container = (LinearLayout)findViewById(R.id.group_container);

    }
    /**
     * The id is sent as a decimal string, so 42 becomes "42" and a missing id becomes "-1". The
     * loading view shown here is hidden by whichever callback fires.
     */
    public  void  requestInfo(Long cid){

        Map<String, String> params = new HashMap<String, String>();

        params.put("cid", ""+cid);

        NetworkRequest.post("http://app.service.example/circle/v2/circlemanagerbycidget", params, this,this);
        showLoadingView();

    }


    /**
     * Failure only hides the loading view. The manager rows stay in the layout with no tag, so
     * tapping them does nothing.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoadingView();

    }

    /**
     * The body is parsed twice: once as a JSONObject just to read errNo (-1 when absent), then
     * whole with Gson. An empty body or a non-zero errNo leaves the screen untouched, and
     * malformed JSON is caught and ignored.
     */
    @Override
    public void onResponse(String response) {
        hideLoadingView();

        if (!TextUtils.isEmpty(response)){

            try {
                JSONObject obj = new JSONObject(response);

                final int result = obj.optInt("errNo", -1);
                if (result == 0) {
                    Gson gson = new Gson();
                    CircleInfoDoc circleinfo =  gson.fromJson(response,CircleInfoDoc.class);

                    // A null avatar is passed on as an empty string rather than null.
                    image_view.setImageUrl(Utils.getThumbImageUrl(circleinfo.data.circle.avatar==null ?"":circleinfo.data.circle.avatar), mImageLoader);
                    label_title.setText(circleinfo.data.circle.name==null?"":circleinfo.data.circle.name);


                    // createTime is in seconds, and multiplying by the long 1000L keeps the
                    // product from overflowing int. For example, 1500000000 becomes 1500000000000
                    // milliseconds before it is formatted as yyyy-MM-dd.
                    Date createdate = new Date(circleinfo.data.circle.createTime * 1000L);
                    label_create_time.setText(getString(R.string.circle_create_time, MyDateUtils.formatDateToStr(createdate,"yyyy-MM-dd")));
                    circle_member.setText(getString(R.string.circle_member,circleinfo.data.circle.memberNum));
                    circle_info_txt.setText(circleinfo.data.circle.introduction==null ?"":circleinfo.data.circle.introduction);

                    List<CircleManager> managerlist = circleinfo.data.managerlist;

                    // A null or empty manager list removes all three role rows.
                    if(managerlist !=null && managerlist.size()>0){

                        // The flags record which roles arrived. Roles other than 0, 1 and 2 are
                        // ignored, and a repeated role overwrites the earlier entry's name, tag
                        // and title.
                        Boolean bangzhuflg = false;
                        Boolean zuoshiflg = false;
                        Boolean youshiflg = false;

                        // role 0/1/2 map to the three manager groups
                        for (int i=0;i<managerlist.size();i++){
                            CircleManager manager = managerlist.get(i);
                            if(manager.role ==0){
                                rolename.put("bangzhu",manager.name);
                                // The click handler reads this tag back through toString and
                                // Long.valueOf, so it must print as a plain integer.
                                bangzhu_group.setTag(manager.updatetime);
                                wrz1_title.setText(getResources().getString(R.string.circle_bangzhu,manager.name));
                                bangzhuflg =true;
                            }
                            if(manager.role ==1){
                                rolename.put("zuoshi",manager.name);
                                zuoshi_group.setTag(manager.updatetime);
                                wrz2_title.setText(getResources().getString(R.string.circle_zuoshi,manager.name));
                                zuoshiflg =true;
                            }
                            if(manager.role ==2){
                                rolename.put("youshi",manager.name);
                                youshi_group.setTag(manager.updatetime);
                                wrz3_title.setText(getResources().getString(R.string.circle_youshi,manager.name));
                                youshiflg =true;
                            }

                        }
                        // Rows are removed only after the loop, so the order of managers in the
                        // list does not matter.
                        if(!bangzhuflg) group_container.removeView(bangzhu_group);
                        if(!zuoshiflg) group_container.removeView(zuoshi_group);
                        if(!youshiflg) group_container.removeView(youshi_group);

                    }else{

                        group_container.removeView(bangzhu_group);
                        group_container.removeView(zuoshi_group);
                        group_container.removeView(youshi_group);
                    }

                }

            } catch (JSONException e) {
            }

        }

    }

    /**
     * As a field initializer, this listener exists before initViews attaches it to the rows.
     */
    View.OnClickListener mWrzClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A row gets a tag only in onResponse, so taps before a successful reply are ignored.
            if (v.getTag() == null) return;
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            // The three cases send the same extras and differ only in the rolename key and the
            // glory_type value: 11, 12 or 13.
            switch (v.getId()) {

                case R.id.bangzhu_group:

                    extras.putString("name",rolename.get("bangzhu"));
                    extras.putLong("update_time",Long.valueOf(v.getTag().toString()));
                    extras.putInt("glory_type", 11);
                    // The circle name is read back from the title view, which onResponse has
                    // filled whenever a tag exists.
                    extras.putString("circle_name",label_title.getText().toString());
                    intent.setClass(CircleInfoActivity.this, GloryActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);

                    break;
                case R.id.zuoshi_group:

                    extras.putString("name",rolename.get("zuoshi"));
                    extras.putLong("update_time",Long.valueOf(v.getTag().toString()));
                    extras.putInt("glory_type", 12);
                    extras.putString("circle_name",label_title.getText().toString());
                    intent.setClass(CircleInfoActivity.this, GloryActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                    break;
                case R.id.youshi_group:

                    extras.putString("name",rolename.get("youshi"));
                    extras.putLong("update_time",Long.valueOf(v.getTag().toString()));
                    extras.putInt("glory_type", 13);
                    extras.putString("circle_name",label_title.getText().toString());
                    intent.setClass(CircleInfoActivity.this, GloryActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passes the circle id as a String extra under "cid", unlike the long "circle_id" this screen
     * receives. An id of 42 is sent as "42", and a missing id as "-1".
     */
    public void onMembergroupClick(View  view){

        Intent intent = new  Intent(this,CircleMemberActivity.class);
        intent.putExtra("cid",""+cid);
        startActivity(intent);
    }
}
