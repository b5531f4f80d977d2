/*
 * Fetches the recent promotional activities for the current user token and shows each as a
 * tappable banner image. onResponse parses the JSON with Gson into the nested AcList, AcData and
 * RecentAc classes and adds one ImageView per entry, storing the entry and its name as view tags.
 * onClick reads those tags back and picks a destination from the entry's type and acurl: a web
 * page, a tab of MainActivity, a post, or the IFAW screen behind a login check.
 */
package com.taltatia.ddoctor.health;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.find.IFAWActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentAcActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener, View.OnClickListener {
    /**
     * Banners are appended here one per activity, in the order the response lists them.
     */
    LinearLayout rootview;
    private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();

    /**
     * Sent as the "from" extra when a web activity is opened.
     */
    private int mRecentAcActivity = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_ac);
        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        rootview = (LinearLayout) findViewById(R.id.linear_layout);
        titleView.setTitle(R.string.recent_activity);
        request();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoadingView();
    }

    @Override
    public void onResponse(String response) {
        hideLoadingView();
        // Malformed JSON is only logged, so the screen stays empty; the loading view is already
        // hidden before parsing starts.
        try {
            Gson gson = new Gson();
            AcList aclist = gson.fromJson(response, AcList.class);
            List<RecentAc> acs = aclist.data == null ? null : aclist.data.activity;
            if (acs != null && acs.size() > 0) {
                for (int i = 0; i < acs.size(); i++) {
                    ImageView iv = new ImageView(this);
                    iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_highlight_bkg));
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    // The whole RecentAc travels in the recent_ac_url tag and its name in
                    // recent_ac_name; onClick reads both back.
                    iv.setTag(R.id.recent_ac_url, acs.get(i));
                    iv.setTag(R.id.recent_ac_name, acs.get(i).acname);
                    iv.setOnClickListener(this);
                    // Shows the gray placeholder while the picture loads and also if loading
                    // fails.
                    mImageLoader.get(acs.get(i).picurl, ImageLoader.getImageListener(iv, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
                    // Each banner spans the full width, is 150 dp tall and sits 10 dp below the
                    // previous one.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(150));
                    lp.topMargin = dp2px(10);
                    rootview.addView(iv, lp);
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    private void request() {
        showLoadingView();
        Map<String, String> params = new HashMap<>();
        // Concatenating with "" turns a null token into the text "null" rather than omitting the
        // parameter.
        params.put("DUID", "" + Config.getUserToken(this));
        NetworkRequest.post("https://app.petclinic.example/app/v2/recentactivity", params, this, this);
    }

    /**
     * Gson fills these public fields by matching JSON keys to field names.
     */
    public class AcList {
        public int errNo;
        public String errstr;
        public AcData data;
    }

    // v2 的活动列表在 data.activity 中
    public class AcData {
        public List<RecentAc> activity;
    }

    public class RecentAc {
        public String acname;
        public String acurl;
        public String picurl;
        public String type;
    }

    /**
     * Opens nothing unless the banner has a non-empty name; the intent is started only if a class
     * was set, so unknown types or acurl values do nothing.
     */
    @Override
    public void onClick(View v) {
        RecentAc data = (RecentAc) v.getTag(R.id.recent_ac_url);
        if (data != null) {
            String name = (String) v.getTag(R.id.recent_ac_name);
            if (name != null && !"".equals(name)) {
                Intent it = new Intent();
                if (data.type.equals("web")) {
                    it.putExtra("from", mRecentAcActivity);
                    it.putExtra("url", data.acurl);
                    it.putExtra("name", data.acname);
                    it.setClass(this, CouponWebActivity.class);
                } else if (data.type.equals("local")) {
                    // An acurl of exactly "walk" opens MainActivity with tab_index 600.
                    if (data.acurl.equals("walk")) {
                        Bundle b = new Bundle();
                        b.putInt("tab_index", 600);
                        it.putExtras(b);
                        it.setClass(this, MainActivity.class);
                    } else if (data.acurl.contains("post")) {
                        // Drops the first five characters and parses the rest as the id, so an
                        // acurl like "post/42" opens post 42; a non-numeric remainder throws
                        // NumberFormatException.
                        it.putExtra("post_id", Long.parseLong(data.acurl.substring(5, data.acurl.length())));
                        it.setClass(this, PostDetailActivity.class);
                    } else if (data.acurl.contains("ifaw")) {
                        // Logged-out users get a toast and the login screen instead of
                        // IFAWActivity.
                        if (!Config.isLogin(this)) {
                            Utils.showToast(this, R.string.login_guide_tip);
                            it.setClass(this, LoginActivity.class);
                        } else {
                            it.setClass(this, IFAWActivity.class);
                        }
                    }
                }
                if (it.getComponent() != null) {
                    startActivity(it);
                }
            }
        }
    }
}
