/*
 * Shows the screen for an opened treasure chest and lets the user claim its prize. onCreate reads
 * the treasure id, key, type, name and coordinate list from the launching Intent, plays a
 * falling-coin animation over the layout, and saves the id, key and coordinates to preferences.
 * The claim button branches on the type. Score prizes post the claim at once, physical prizes open
 * an address form, and money prizes first request WeChat authorization, whose WeChatLoginEvent
 * then posts the claim with the openid. The server reply reaches onResponse, which on errNo 0
 * broadcasts TreasureGetEvent and returns to MainActivity.
 */
package com.taltatia.ddoctor.digtreasure;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltatia.ddoctor.Analytics;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.account.WeChatInfo;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.event.TreasureGetEvent;
import com.taltatia.ddoctor.event.WeChatLoginEvent;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.PreferenceUtil;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.FallGoldCoinSurfaceView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class OpenTreasure extends BaseActivity implements
        Response.Listener<String>, Response.ErrorListener
{
    /**
     * Created in onCreate and used by getWeixinINfo to check that WeChat is installed and to send
     * the auth request.
     */
    private IWXAPI mWXAPI;
    private String treasureId;
    private String treasureKey;
    private TextView treasure_name_txtView;
    private String treasureName;
    /**
     * Holds one of the TREASURE_SCORE, TREASURE_THING or TREASURE_MONEY codes, or -1 when the
     * Intent carries no type extra.
     */
    private int treasuretype;
    /**
     * Each element is a double array of coordinates; the list is serialized to JSON both for
     * preferences and for the "data" request parameter.
     */
    ArrayList<double[]> latlnglist;
    private Button treasure_get;
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private ScrollView mScrollView;
    public static final int TREASURE_SCORE = 0;
    public static final int TREASURE_THING = 1;
    public static final int TREASURE_MONEY = 2;
    /**
     * Intent extra keys that the launching screen must use so onCreate can read the treasure.
     */
    public static final String TREASURE_ID = "treasureId";
    public static final String TREASURE_KEY = "key";
    public static final String TREASURE_TYPE = "type";
    public static final String TREASURE_NAME = "name";
    public static final String TREASURE_DATA = "data";
    public static final String TREASURE_LAT = "lat";
    public static final String TREASURE_LNG = "lng";

    /**
     * Preference keys under which onCreate records the last opened treasure, written before any
     * claim is attempted.
     */
    public static final String TREASURE_DIGGED_TID = "diggedtid";
    public static final String TREASURE_DIGGED_POINT = "diggedpoit";
    public static final String TREASURE_DIGGED_KEY = "diggedkey";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_opentreasure);
        BaseTitleBar bar = (BaseTitleBar) findViewById(R.id.title_bar);
        bar.setTitle(R.string.findtreasure_open);

        treasureId = getIntent().getStringExtra(TREASURE_ID); // 获取宝物ID
        treasureKey = getIntent().getStringExtra(TREASURE_KEY);
        treasure_get = (Button) findViewById(R.id.treasure_get);
        ImageView treasureImage = (ImageView) findViewById(R.id.treasure_image);

        // A missing extra gives -1, which falls to the default branch below; getTreasue later
        // answers that case with a toast instead of a request.
        treasuretype = getIntent().getIntExtra(TREASURE_TYPE, -1);
        switch (treasuretype)
        {
            case TREASURE_SCORE:
                treasureImage.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.icon_baoxiang));
                treasure_get.setText(getResources().getString(R.string.findtreasure_get));
                break;
            case TREASURE_THING:
                treasureImage.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.icon_baoxiang));
                treasure_get.setText(getResources().getString(R.string.findtreasure_get));
                break;
            case TREASURE_MONEY:
                treasureImage.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.icon_baoxiang));
                treasure_get.setText(getResources().getString(R.string.findtreasure_weixin_get));
                break;
            default:
                treasure_get.setText(getResources().getString(R.string.findtreasure_get));
                break;
        }
        treasureName = getIntent().getStringExtra(TREASURE_NAME);

        // The unchecked cast requires the TREASURE_DATA extra to be an ArrayList of double arrays,
        // or null.
        latlnglist = (ArrayList<double[]>) getIntent().getExtras().getSerializable(TREASURE_DATA);

        treasure_name_txtView = (TextView) findViewById(R.id.treasure_name);
        treasure_name_txtView.setText(treasureName);

        // 打开宝箱时金币落下，落完后移除
        final FallGoldCoinSurfaceView coinView = new FallGoldCoinSurfaceView(this);
        // Z-order on top plus a translucent surface format lets the coins draw above the window
        // while transparent areas still show the layout beneath.
        coinView.setZOrderOnTop(true);
        coinView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        coinView.setDrawTxt(treasureName == null ? "" : treasureName);
        coinView.setFallFinishListener(new FallGoldCoinSurfaceView.FallFinishListener()
        {
            @Override
            public void onFallFinished()
            {
                // Posting defers removal to the view's message queue rather than detaching the
                // view inside the listener callback itself.
                coinView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((ViewGroup) coinView.getParent()).removeView(coinView);
                    }
                });
            }
        });
        addContentView(coinView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mScrollView = (ScrollView) findViewById(R.id.scroll_container);
        // Posted so the scroll runs after layout; called directly in onCreate, the content would
        // not yet be measured and there would be nothing to scroll to.
        mScrollView.post(new Runnable()
        {
            @Override
            public void run()
            {
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        mWXAPI = WXAPIFactory.createWXAPI(this, WX_APP_ID);

        // Stored with putString whatever the values are, so a null id or key is saved as given,
        // and a null list serializes to JSON null.
        PreferenceUtil.putString(this, TREASURE_DIGGED_TID, treasureId);
        Gson gson = new Gson();
        PreferenceUtil
                .putString(this, TREASURE_DIGGED_POINT, gson.toJson(latlnglist));
        PreferenceUtil.putString(this, TREASURE_DIGGED_KEY, treasureKey);

    }

    /**
     * Click handler with a View parameter. It uses one string for title and both descriptions, and
     * appends treasureId to the share URL.
     */
    public void treasureShare(View v)
    {
        ShareItem shareItem = new ShareItem();
        shareItem.shareTitle = getString(R.string.treasure_open_share);
        shareItem.shareSingleDesc = getString(R.string.treasure_open_share);
        shareItem.shareDesc = getString(R.string.treasure_open_share);
        shareItem.shareUrl = "http://api.example/share/v1/surprise?sid=" + treasureId;
        SharePDPopupWindow shareDialog = new SharePDPopupWindow(this, shareItem);
        shareDialog.show();
    }

    /**
     * Click handler for the claim button; the analytics event is logged before the type check, so
     * it counts every press, including invalid types.
     */
    public void getTreasue(View v)
    {
        // 友盟统计
        MobclickAgent.onEvent(this, Analytics.GET_TREASE_EVENT);

        switch (treasuretype)
        {
            case TREASURE_SCORE:
                try
                {
                    // Score prizes need no extra data, so ext is sent empty.
                    request("");
                }
                catch (Exception e)
                {

                }

                break;
            case TREASURE_THING:
                Intent it = new Intent();
                it.setClass(this, GetTreasureAdress.class);
                // The literal key equals TREASURE_ID's value, so the address screen reads it the
                // same way this screen does.
                it.putExtra("treasureId", treasureId);
                startActivity(it);
                break;
            case TREASURE_MONEY:
                getWeixinINfo();
                break;
            default:
                Utils.showToast(this, "奖品类型错误");
                break;
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the two calls balanced, so
        // events posted while this activity is stopped are not delivered to it.
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(WeChatLoginEvent event)
    {
        // With no WeChat info, no claim request is made.
        WeChatInfo info = event.getWeChatInfo();
        if (info == null)
        {
            Utils.showToast(this, "奖品类型错误");
        }
        else
        {
            try
            {
                // For money prizes ext becomes a JSON object such as {"openid":"abc"}, carrying
                // the WeChat user id to the server.
                JSONObject json = new JSONObject();
                json.putOpt("openid", info.openid);
                request(json.toString());
            }
            catch (Exception e)
            {

            }

        }
    }

    public void getWeixinINfo()
    {
        if (!mWXAPI.isWXAppInstalled())
        {
            Utils.showToast(this, R.string.wechat_not_install);
        }
        else
        {
            // Asks WeChat for user-info authorization; the reply is expected back as a
            // WeChatLoginEvent handled by onEvent.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo"; // 验证
            req.state = "doctor_dog";
            mWXAPI.sendReq(req);

        }

    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        // Both response paths hide the loading view shown in request, so it never stays up after a
        // reply or a failure.
        hideLoadingView();
        Utils.showToast(this, "领取失败");
    }

    @Override
    public void onResponse(String response)
    {
        hideLoadingView();

        try
        {
            JSONObject json = new JSONObject(response);
            // getInt throws when errNo is absent or not numeric, which lands in the catch below
            // with the parse-failure toast.
            int errnum = json.getInt("errNo");
            if (errnum == 0)
            {
                // 2 is TREASURE_MONEY's value; after a successful money claim the WeChat launcher
                // screen is opened by explicit component in a new task.
                if (treasuretype == 2)
                {
                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm",
                            "com.tencent.mm.ui.LauncherUI");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    startActivity(intent);
                }
                TreasureGetEvent event = new TreasureGetEvent(true);
                EventBus.getDefault().post(event);
                Utils.showToast(this, "领取成功");
                // Returns to MainActivity with CLEAR_TOP so activities above it are dropped, then
                // finishes this screen.
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else
            {
                // Any non-zero errNo shows the server's errstr text to the user.
                Utils.showToast(this, json.getString("errstr"));
            }
        }
        catch (Exception e)
        {
            Utils.showToast(this, "数据解析失败");
        }

    }

    /**
     * Builds the claim form and posts it, with this activity as both listener and error listener.
     * Concatenating with "" turns a null key or id into the text "null"; for example, a missing
     * key is sent as key=null.
     */
    private void request(String ext)
    {
        showLoadingView();
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        Gson gson = new Gson();
        params.put("data", gson.toJson(latlnglist));
        params.put("distance", "");
        params.put("key", "" + treasureKey);
        params.put("id", "" + treasureId);
        params.put("ext", ext);
        // showLoadingView above is undone only by onResponse or onErrorResponse, so every request
        // must reach one of them.
        NetworkRequest.post("https://api.example/walk/v1/earnsurprise", params, this, this);
    }
}
