/*
 * Runs the dog-walk screen. It lays out a day or night scene sized to the screen width, starts and
 * stops a walk by flipping the trace button's tag and the TraceService, and shows elapsed time,
 * distance and treasure count. On creation it registers with EventBus and, when logged in, posts
 * the user token to the walk init endpoint; onResponse fills the counters, picks treasure_status
 * and the map icon, then passes todayInfo to setTraceInfo. During a walk TraceView calls
 * timeElapsed, which updates the clock, calls openMap once the wait is reached, vibrates
 * periodically and restarts the walk when the day of month changes. treasure_status, written by
 * the init, open-map and TreasureGetEvent paths, decides what a tap on the map button does.
 */
package com.taltatia.ddoctor.dogtrace;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.taltatia.ddoctor.Analytics;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.digtreasure.DisRank;
import com.taltatia.ddoctor.digtreasure.FindTreasure;
import com.taltatia.ddoctor.digtreasure.OpenTreasure;
import com.taltatia.ddoctor.event.LoginStatusChangeEvent;
import com.taltatia.ddoctor.event.TreasureGetEvent;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.user.DogSetActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.PreferenceUtil;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.MaskView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button, as the TraceView listener, and as the success
 * and error listener of the init request.
 */
public class TraceFragment extends Fragment implements View.OnClickListener, OnTraceListener, Response.Listener<TraceInfoDoc>, Response.ErrorListener {

    private View mContainerView;
    private TextView mHourText;
    private TextView mMinuteText;
    private TextView mSecondText;
    private Button mTraceButton;
    private ImageView mDogView;
    private ImageButton mTreasureButton;
    private TextView mDistanceText;
    private TextView mCountText;
    private GroundView mGroundView;
    private TraceView mTraceView;
    /**
     * Guards openMap so timeElapsed calls it only once; cleared in onCreate and setTraceInfo, set
     * after the timed open or a successful openMap.
     */
    private boolean mIsMapOpened;
    /**
     * Seconds of walking still needed before a surprise, taken from the server's surpriseLeft;
     * zero or less means no timed open in timeElapsed.
     */
    private int mWaitTime;

    /**
     * Refreshed from getActivity on each click; hasDog uses it for its toast and is only reached
     * through onClick.
     */
    private Context context;

    /**
     * Compared with elapsed milliseconds divided by 1000, so the value is in seconds: at most one
     * vibration per 600 s of walking.
     */
    private static final long SPEECH_TIME_GAP = 600;
    private long mLastTime; //后台服务运行时间
    /**
     * Distance walked earlier today, from Config or the server; DistanceChangeEvent adds the
     * session distance to it for display.
     */
    private float mLastDistance;
    /**
     * Session distance from the latest DistanceChangeEvent; timeElapsed uses it to pick the
     * vibration tip bucket.
     */
    private float mDistance;
    private long mResetTime; //上次发提示语的时间
    /**
     * Treasure that the map button and the popup dialog act on; set from the init response or from
     * a successful openMap.
     */
    private TreasureInfo mTreasureInfo;
    private View backView;

    /**
     * onActivityResult reacts only to this request code, refreshing the avatar after a dog is
     * added.
     */
    private static final int REQUEST_CODE_DOG_ADD = 233;

    /**
     * These values live in mTraceButton's tag; onClick and isDogRunning read the tag to tell
     * whether a walk is running.
     */
    private static final int TRACE_STATE_IDLE = 100;    //散步状态0 未开始
    private static final int TRACE_STATE_RUNNING = 101; //散步状态1 已开始


    /**
     * Day of month when the fragment was created; timeElapsed compares it with the current day to
     * detect crossing midnight.
     */
    private int mToday;

    /**
     * Created only by openTreasurePage with type 1; openTreasureClickListener dismisses it, so
     * that listener relies on the dialog having been built first.
     */
    private Dialog dialog;

    /*是否登录标识*/
    boolean isLogin = false;


    /*0：未到时间，未开宝藏。1：已到时间，未开宝藏。
    * 2：已开宝藏，未到时间。3：宝藏失败。*/
    private int treasure_status = 0;

    private int openTimes = 0;

    /**
     * Reads the TreasureInfo that openTreasurePage stored as the tag of both dialog buttons;
     * either button dismisses the dialog and opens FindTreasure with the treasure's type, name, id
     * and coordinates. Any other id only dismisses, and an untagged view does nothing.
     */
    private View.OnClickListener openTreasureClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TreasureInfo info = (TreasureInfo) v.getTag();
            if (info != null) {
                switch (v.getId()) {
                    case R.id.treasure_open_image:
                    case R.id.treasure_open:
                        dialog.dismiss();

                        Intent it = new Intent();
                        it.putExtra("type", info.stype);
                        it.putExtra("name", info.name);
                        it.putExtra("treasureId", info.id);
                        it.putExtra("lat", info.lat);
                        it.putExtra("lng", info.lng);
                        it.setClass(getActivity(), FindTreasure.class);
                        startActivity(it);
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        mIsMapOpened = false;
        mToday = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * setupView fills every view field, so it must run before any callback that touches those
     * fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainerView = inflater.inflate(R.layout.fragment_dog_trace, container, false);
        setupView();
        return mContainerView;
    }

    /**
     * The guide is shown while the "guide_trace" preference is true (default true); only
     * dismissing the second guide clears it. The saved trace time is zeroed first, so a walk
     * started before the init response arrives counts from zero.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(true == PreferenceUtil.getBoolean(getActivity(), "guide_trace", true))
            createGuideImage();

        Config.saveTraceTime(getActivity(), 0);
        if(Config.isLogin(getActivity())) {
            request();
        }
    }

    /**
     * The fragment itself receives both outcomes: onResponse on success, onErrorResponse on
     * failure.
     */
    private void request() {
        Map<String, String> params = new HashMap<>();
        params.put("DUID", Config.getUserToken(getActivity()));
        NetworkRequest.post("https://api.petwalk.example/walk/v1/init", params, TraceInfoDoc.class, this, this);
    }


    /**
     * Only intervals up to 86400 are stored and shown; a larger value is reported in a toast and
     * mLastTime keeps its old value. Distance is always stored, truncated to int in Config but
     * kept as a float in mLastDistance. Clearing mIsMapOpened lets the timed open fire again for
     * the new data.
     */
    private void setTraceInfo(final TodayInfo info) {
        if (info != null) {
            mIsMapOpened = false;
            if (info.interval <= 86400) {
                mLastTime = info.interval;
                Config.saveTraceTime(getActivity(), info.interval);
                formatTime(info.interval);
            } else {
                Utils.showToast(getActivity(), "初始数据异常超标" + info.interval);
            }
            Config.saveTraceDistance(getActivity(), (int) info.distance);
            mLastDistance = info.distance;
            // View updates are posted so they run on the UI thread after any pending layout.
            mDistanceText.post(new Runnable() {
                @Override
                public void run() {
                    mDistanceText.setText(formatDistance(info.distance));
                }
            });
            mTraceView.post(new Runnable() {
                @Override
                public void run() {
                    mTraceView.refreshAvatar();
                    mTraceView.restore();
                }
            });
        }
    }

    /**
     * Any failure of the init request only shows a toast; counters and treasure_status keep their
     * previous values.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.showToast(getActivity(), "服务器错误");
    }

    /**
     * Example: with no surprise, surpriseLeft 300 and todayInfo.interval 450, the 450 >= 300 check
     * gives status 3 with the enabled icon; with interval 100 it gives status 0 with the disabled
     * icon; with surpriseLeft 0 it gives status 2. A surprise with a non-empty id always gives
     * status 1.
     */
    @Override
    public void onResponse(TraceInfoDoc response) {
        if (response != null && response.data != null) {
            TraceInfo info = response.data;
            mWaitTime = info.surpriseLeft;
            mTraceView.setTimeLeft(mWaitTime);
            int count = info.totalSurp;
            mCountText.setText(formatCount(count));
            Calendar ca = Calendar.getInstance();
            int hour = ca.get(Calendar.HOUR_OF_DAY);
            TreasureInfo surprise = response.data.surprise;
            if (surprise != null && !TextUtils.isEmpty(surprise.id)) {
                mTreasureInfo = surprise;
                // Day icons are used from 06:00 to 17:59, night icons otherwise; the same hour
                // window chooses every day/night resource in this file.
                mTreasureButton.setImageResource(hour >= 6 && hour < 18 ? R.drawable.lucky_map_day_enable : R.drawable.lucky_map_enable);
                mTreasureButton.setOnClickListener(this);
                treasure_status = 1;
            } else {
                mTreasureButton.setImageResource(hour >= 6 && hour < 18 ? R.drawable.lucky_map_day_disable : R.drawable.lucky_map_disable);
                mTreasureButton.setOnClickListener(this);
                if (mWaitTime > 0) {
                    if (info.todayInfo.interval >= mWaitTime) {
                        mTreasureButton.setImageResource(hour >= 6 && hour < 18 ? R.drawable.lucky_map_day_enable : R.drawable.lucky_map_enable);
                        mTreasureButton.setOnClickListener(this);
                        treasure_status = 3;
                    } else {
                        treasure_status = 0;
                    }
                } else {
                    treasure_status = 2;
                }
            }
            mCountText.setText(formatCount(info.totalSurp));

            mTraceView.setTimeLeft(mWaitTime);
            // setTraceInfo runs last, after the wait time and status are set, and also clears
            // mIsMapOpened.
            setTraceInfo(response.data.todayInfo);
        }
    }

    /**
     * Sizes the scene layers from the screen width using the artwork ratios. No click listener
     * goes on the treasure button here; onResponse, openMap and TreasureGetEvent attach it, so the
     * button ignores taps until one of them runs.
     */
    private void setupView() {
        //排行榜
        mContainerView.findViewById(R.id.btn_rank).setOnClickListener(this);
        backView = mContainerView.findViewById(R.id.btn_back);
        backView.setOnClickListener(this);

        FrameLayout traceLayout = (FrameLayout) mContainerView.findViewById(R.id.trace_layout);
        Calendar ca = Calendar.getInstance();
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        if (hour >= 6 && hour < 18) {
            traceLayout.setBackgroundResource(R.drawable.trace_day);
        } else {
            traceLayout.setBackgroundResource(R.drawable.trace_night);
        }
        // 宝藏地图
        mTreasureButton = (ImageButton) mContainerView.findViewById(R.id.btn_treasure_map);
        
        mHourText = (TextView) mContainerView.findViewById(R.id.label_hour);
        mMinuteText = (TextView) mContainerView.findViewById(R.id.label_minute);
        mSecondText = (TextView) mContainerView.findViewById(R.id.label_second);

        mTraceView = (TraceView) mContainerView.findViewById(R.id.trace_view);
        mTraceView.setOnTraceListener(this);

        mTraceButton = (Button) mContainerView.findViewById(R.id.btn_trace);
        // The walk starts in the idle state; onClick toggles it through initStartTrace and
        // traceEnd.
        mTraceButton.setTag(TRACE_STATE_IDLE);
        mTraceButton.setOnClickListener(this);

        mDogView = (ImageView) mContainerView.findViewById(R.id.dog_view);
        // initStartTrace and traceEnd cast this background to AnimationDrawable, so the resource
        // has to be an animation list.
        mDogView.setBackgroundResource(R.drawable.dog_list_drawable);

        //屏幕宽度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;

        // Shows 00:00:00 until the server or a running walk supplies a time.
        formatTime(0);

        // The saved distance is shown at once, before the init response arrives.
        mLastDistance = Config.getTraceDistance(getActivity());
        mDistanceText = (TextView) mContainerView.findViewById(R.id.distance_text);
        mDistanceText.setText(formatDistance(mLastDistance));

        mCountText = (TextView) mContainerView.findViewById(R.id.total_treasure_count);
        mCountText.setText("0000");

        // 地面高度，背景有一定比例，这里设置的比例是359/750
        mGroundView = (GroundView) mContainerView.findViewById(R.id.ground_view);
        // Example: width 1080 gives 359 * 1080 / 750 = 516.96, truncated to 516 px.
        int groundHeight = (int) (359.0f * width / 750.0f);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mGroundView.getLayoutParams();
        lp.width = width;
        lp.height = groundHeight;
        lp.gravity = Gravity.BOTTOM;
        mGroundView.setLayoutParams(lp);

        // 定义dogview的位置，根据地面的高度主要是dogview在地面背景的阴影位置上
        LinearLayout dogLayout = (LinearLayout) mContainerView.findViewById(R.id.dog_layout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dogLayout
                .getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // With groundHeight 516: 516 * 4 / 7 = 294.857, truncated to 294, so the margin is 516 -
        // 294 = 222 px, placing the dog about three sevenths up the ground strip.
        params.bottomMargin = groundHeight - (int) (groundHeight * 4.0f / 7);
        dogLayout.setLayoutParams(params);

        // 乌云高度，背景有一定比例，这里设置的比例是206/750
        View cloudView = mContainerView.findViewById(R.id.cloud_view);
        // Example: width 1080 gives 206 * 1080 / 750 = 296.64, truncated to 296 px.
        int cloudHeight = (int) (206.0f * width / 750.0f);
        lp = (FrameLayout.LayoutParams) cloudView.getLayoutParams();      
        lp.width = width;
        lp.height = cloudHeight;
        lp.gravity = Gravity.BOTTOM;
        cloudView.setLayoutParams(lp);
        cloudView.setBackgroundResource(R.drawable.cloud);

        // 云，位于乌云之上
        View lightCloudView = mContainerView.findViewById(R.id.light_cloud_view);
        lp = (FrameLayout.LayoutParams) lightCloudView.getLayoutParams();      
        lp.width = width;
        // Example: width 1080 gives 277 * 1080 / 750 = 398.88, truncated to 398 px.
        lp.height = (int) (277.0f * width / 750.0f);
        lp.gravity = Gravity.BOTTOM;
        // A bottom margin equal to the dark cloud's height stacks this layer directly on top of
        // it.
        lp.bottomMargin = cloudHeight;
        lightCloudView.setLayoutParams(lp);

        if (hour >= 6 && hour < 18) {
            lightCloudView.setBackgroundResource(R.drawable.cloud_day);
            mTreasureButton.setBackgroundResource(R.drawable.lucky_map_bkg);
        } else {
            lightCloudView.setBackgroundResource(R.drawable.cloud_night);
            mTreasureButton.setBackgroundResource(R.drawable.lucky_map_bkg_night);
        }

    }

    /**
     * The tag is set in setupView, so the Integer cast has a value once the view exists.
     */
    public boolean isDogRunning() {
        return ((Integer) mTraceButton.getTag()) == TRACE_STATE_RUNNING;
    }

    /**
     * Stops only TraceView; the button state, ground animation, service and dog animation are left
     * alone, unlike traceEnd.
     */
    public void stopTrace() {
        mTraceView.stop();
    }

    /**
     * since is in seconds, as formatTime shows. Example: mLastTime 3500 and since 200 display 3700
     * s as 01:01:40. The open check compares since alone with mWaitTime, so only time walked in
     * this session counts toward it.
     */
    @Override
    public void timeElapsed(long since) {
        formatTime(mLastTime + since);
        if (mWaitTime > 0 && since >= mWaitTime && !mIsMapOpened) {
            openMap();
            mTraceView.resetTreasure();
            mIsMapOpened = true;
        }

        // Example: mLastTime + since = 4000 gives minute 66, so the hour form is used with hour 1
        // and minute 6; a distance of 2500 selects speech_tip2, and one entry from that array is
        // chosen at random. The phone vibrates for 2000 ms and mResetTime restarts the 600 s gap.
        if ((System.currentTimeMillis() - mResetTime) / 1000 >= SPEECH_TIME_GAP) {
            long minute = (int) ((mLastTime + since) / 60);
            int distance = (int) mDistance;

            String duration = "";
            if (minute < 60) {
                duration = getString(R.string.speech_tip, getString(R.string.speech_tip_minute, minute), distance);
            } else {
                int hour = (int) (minute / 60);
                minute = minute % 60;
                duration = getString(R.string.speech_tip, getString(R.string.speech_tip_hour, hour, minute), (int) mDistance);
            }

            // Buckets by session meters: below 1000, 3000, 5000, 8000 and 12000, else the last
            // array.
            int resId;
            if (distance < 1000) {
                resId = R.array.speech_tip1;
            } else if (distance < 3000) {
                resId = R.array.speech_tip2;
            } else if (distance < 5000) {
                resId = R.array.speech_tip3;
            } else if (distance < 8000) {
                resId = R.array.speech_tip4;
            } else if (distance < 12000) {
                resId = R.array.speech_tip5;
            } else {
                resId = R.array.speech_tip6;
            }

            String[] array = getResources().getStringArray(resId);
            int length = array.length;
            Random rand = new Random();
            int num = rand.nextInt(length);
            String speech = duration + array[num];
            ((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(2000);
            mResetTime = System.currentTimeMillis();
        }
        // Each performClick toggles the walk through onClick, so on a running walk the first click
        // ends it and the delayed click starts it again. request runs between them; if its
        // response arrives within the 2 s, initStartTrace reloads the new day's time and distance
        // from Config.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        if (today != mToday) {
            mToday = today;
            mTraceButton.performClick();
            request();
            mTraceButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTraceButton.performClick();
                }
            }, 2000);
        }
    }

    /**
     * 监听登录变化状态
     */
    @Subscribe
    public void onEvent(LoginStatusChangeEvent event) {
        // Both branches post their resets through mCountText so the view changes run on the UI
        // thread.
        isLogin = event.isLogin();
        if (!isLogin) {
            mCountText.post(new Runnable() {
                @Override
                public void run() {
                    traceEnd();
                    mTraceView.reset();
                    // Five zeros match the width produced by formatDistance.
                    mDistanceText.setText("00000");
                    formatTime(0);
                    mCountText.setText("0000");
                }
            });
        } else {
            mCountText.post(new Runnable() {
                @Override
                public void run() {
                    mTraceView.resetTreasure();
                    mTraceView.reset();
                    mTraceView.refreshAvatar();
                    mDistanceText.setText("00000");
                    formatTime(0);
                    mCountText.setText("0000");
                    // On login, request is sent right away and again from the posted runnable
                    // after the views are reset.
                    request();
                }
            });
            request();
        }
    }

    @Subscribe
    public void onEvent(TreasureGetEvent event) {
        boolean isSuccess = event.isSuccess();
        if (isSuccess) {
            Calendar ca = Calendar.getInstance();
            int hour = ca.get(Calendar.HOUR_OF_DAY);
            mTreasureButton.setImageResource(hour >= 6 && hour < 18 ? R.drawable.lucky_map_day_disable : R.drawable.lucky_map_disable);
            mTreasureButton.setOnClickListener(this);
            int count = Integer.valueOf(mCountText.getText().toString()) + 1;
            mCountText.setText("" + formatCount(count));
            treasure_status = 2;
        }
    }

    /**
     * Sends the recorded trace points from the TraceUtils singleton, the distance, the trace key
     * and the user token; an empty point list is sent as "[]". On success with a surprise id,
     * status becomes 1 and the popup is shown. Every failure path sets status 3, so the next tap
     * on the map button calls openMap again through openTreasurePage.
     */
    private void openMap() {
        TraceUtils trace = TraceUtils.getInstance();
        Map<String, String> params = new HashMap<>();
        String data = trace.format();
        if (TextUtils.isEmpty(data)) 
            data = "[]";
        params.put("data", data);
        params.put("distance", String.valueOf(trace.getDistance()));
        params.put("key", trace.getTraceKey());
        params.put("DUID", Config.getUserToken(getActivity()));
        NetworkRequest.post("https://api.petwalk.example/walk/v1/openmap", params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Calendar ca = Calendar.getInstance();
                int hour = ca.get(Calendar.HOUR_OF_DAY);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt and getString throw when a field is missing, which lands in the catch
                    // and takes the failure path.
                    int errorNo = jsonObject.getInt("errNo");
                    String errstr = jsonObject.getString("errstr");
                    if (errorNo == 0) {
                        Gson gson = new GsonBuilder().create();
                        TreasureOpenDoc treasureOpenDoc = gson.fromJson(response, TreasureOpenDoc.class);
                        if (treasureOpenDoc != null && treasureOpenDoc.data != null) {
                            TreasureInfo info = treasureOpenDoc.data.surprise;
                            if (info != null && !TextUtils.isEmpty(info.id)) {
                                mIsMapOpened = true;
                                mTreasureInfo = info;
                                mTreasureButton.setImageResource(hour >= 6 && hour < 18 ? R.drawable.lucky_map_day_enable : R.drawable.lucky_map_enable);
                                //宝藏已打开，需要重置一次宝藏数据
                                mTreasureButton.setOnClickListener(TraceFragment.this);
                                // Status 1 must be set before openTreasurePage, because status 3
                                // there would call openMap again instead of showing the dialog.
                                treasure_status = 1;

                                //开始寻宝
                                openTreasurePage(info, 1);

                                mTraceView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mTraceView.resetTreasure();
                                    }
                                });


                            } else {
                                Utils.showToast(getActivity(), "打开宝藏失败");
                                mTreasureButton.setOnClickListener(TraceFragment.this);
                                treasure_status = 3;
                            }
                        } else {
                            Utils.showToast(getActivity(), "打开宝藏失败");
                            mTreasureButton.setOnClickListener(TraceFragment.this);
                            mTreasureButton.setImageResource(hour >= 6 && hour < 18 ? R.drawable.lucky_map_day_enable : R.drawable.lucky_map_enable);
                            treasure_status = 3;
                        }
                    } else {
                        Utils.showToast(getActivity(), errstr);
                        mTreasureButton.setOnClickListener(TraceFragment.this);
                        mTreasureButton.setImageResource(hour >= 6 && hour < 18 ? R.drawable.lucky_map_day_enable : R.drawable.lucky_map_enable);
                        treasure_status = 3;
                    }

                } catch (Exception e) {
                    Utils.showToast(getActivity(), "打开宝藏失败");
                    mTreasureButton.setOnClickListener(TraceFragment.this);
                    mTreasureButton.setImageResource(hour >= 6 && hour < 18 ? R.drawable.lucky_map_day_enable : R.drawable.lucky_map_enable);
                    treasure_status = 3;
                    return;
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Calendar ca = Calendar.getInstance();
                int hour = ca.get(Calendar.HOUR_OF_DAY);
                mTreasureButton.setImageResource(hour >= 6 && hour < 18 ? R.drawable.lucky_map_day_enable : R.drawable.lucky_map_enable);
                Utils.showToast(getActivity(), "打开宝藏失败");
                treasure_status = 3;
            }
        });
    }

    @Subscribe
    public void onEvent(DistanceChangeEvent event) {
        if (event != null && mDistanceText != null) {
            mDistanceText.post(new Runnable() {
                @Override
                public void run() {
                    mDistance = event.mDistance;
                    mDistanceText.setText(formatDistance(mDistance + mLastDistance));
                }
            });
        }
    }

    /**
     * Status 3 always retries openMap whatever the type. Otherwise type 1 shows the "map found"
     * popup, and type 0 (map button during a walk) opens OpenTreasure when the stored "diggedtid"
     * equals info.id, else FindTreasure.
     */
    private void openTreasurePage(
            TreasureInfo info, int type) {
        if (treasure_status == 3) {
            openMap();
        } else {
            if (type == 1) {

                            //打开宝藏成功时气泡选项
                            dialog = new Dialog(getActivity(), R.style.PopDownDialogStyle);
                            // Both buttons get openTreasureClickListener and carry info as their
                            // tag, which is how the listener knows which treasure to open.
                            ScrollView rl = (ScrollView) View.inflate(getActivity(), R.layout.push_up_dialog_findtreasure_ok, null);
                            //给Button添加单击事件  添加Dialog对象

                            rl.findViewById(R.id.treasure_open).setOnClickListener(openTreasureClickListener);
                            rl.findViewById(R.id.treasure_open_image).setOnClickListener(openTreasureClickListener);
                            rl.findViewById(R.id.treasure_open_image).setBackgroundDrawable(getResources().getDrawable(R.drawable.dogwalk_mapfound));
                            rl.findViewById(R.id.treasure_open_word).setVisibility(View.GONE);
                            rl.findViewById(R.id.treasure_open).setTag(info);
                            rl.findViewById(R.id.treasure_open_image).setTag(info);
                            ((Button) rl.findViewById(R.id.treasure_open)).setText(getResources().getString(R.string.dog_trace_look_map));

                            dialog.setContentView(rl);
                            // Touching outside dismisses the dialog; the window is then sized to
                            // its content and centred.
                            dialog.setCanceledOnTouchOutside(true);
                            //调整dialog背景大小

                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

                            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            lp.gravity = Gravity.CENTER;
                            
                            dialog.getWindow().setAttributes(lp);
                            dialog.show();
            } else {
                //从地图点击宝藏
                Intent it = new Intent();

                
                String tid = PreferenceUtil.getString(getActivity(), "diggedtid", "");
                if (tid.equals(info.id)) {
                    Gson gson = new Gson();

                    // Reads the same "diggedtid" preference as tid, so the "key" extra carries the
                    // stored treasure id.
                    String tkey = PreferenceUtil.getString(getActivity(), "diggedtid", "");

                    // Stored as a JSON array of coordinate arrays; Gson needs the TypeToken to
                    // rebuild ArrayList<double[]>, which is then passed as a Serializable extra.
                    String latlngListstr = PreferenceUtil.getString(getActivity(), "diggedpoit", "");

                    it.putExtra("type", info.stype);
                    it.putExtra("name", info.name);
                    it.putExtra("treasureId", info.id);
                    it.putExtra("key", tkey);

                    ArrayList<double[]> latlngListdata = gson.fromJson(latlngListstr, new TypeToken<ArrayList<double[]>>() {
                    }.getType());

                    Bundle b = new Bundle();

                    b.putSerializable("data", latlngListdata);

                    it.putExtras(b);

                    it.setClass(getActivity(), OpenTreasure.class);
                } else {

                    it.putExtra("type", info.stype);
                    it.putExtra("name", info.name);
                    it.putExtra("treasureId", info.id);
                    it.putExtra("lat", info.lat);
                    it.putExtra("lng", info.lng);
                    it.setClass(getActivity(), FindTreasure.class);
                }
                startActivity(it);
            }
        }
    }

    /**
     * The branches are separate if statements, not else-if; the back view is matched by reference
     * rather than by id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        context = getActivity();

        if(v == backView) {
            MainActivity activity = (MainActivity) getActivity();
            activity.onBackPressed();
        }

        // 挖宝排行榜
        if (id == R.id.btn_rank) {
            Intent intent = new Intent(context, DisRank.class);
            startActivity(intent);
            MobclickAgent.onEvent(context, "event_dogwalk_rank");
        }

        // 宝藏地图
        if (id == R.id.btn_treasure_map) {
            // Status 0 and 2 only show tips. Status 1 opens the map (type 0) only while a walk is
            // running, otherwise it shows a tip. Status 3 retries the open. The map-click
            // analytics event is logged on every tap.
            if (treasure_status == 0) {
                Utils.showToast(getActivity(), getResources().getString(R.string.dag_trance_tip_01));
            } else if (treasure_status == 1) {
                if (((Integer) mTraceButton.getTag()) == TRACE_STATE_RUNNING) {
                    openTreasurePage(mTreasureInfo, 0);
                    MobclickAgent.onEvent(context, "event_dogwalk_entermap");

                } else {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dag_trance_tip_02));
                }
            } else if (treasure_status == 2) {
                Utils.showToast(getActivity(), getResources().getString(R.string.dag_trance_tip_03));
            } else if (treasure_status == 3) {
                openTreasurePage(mTreasureInfo, 1);
                MobclickAgent.onEvent(context, "event_dogwalk_entermap");
            }
            MobclickAgent.onEvent(context, "event_dogwalk_mapclick");
        }

        // 开始、结束散步
        if (id == R.id.btn_trace) {
            // onActivityResult ignores code 111; a login reaches this fragment through
            // LoginStatusChangeEvent instead.
            if (!Config.isLogin(getActivity())) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivityForResult(intent, 111);
                return;
            }

            // A walk never starts or stops without GPS; the user is sent to the GPS settings and
            // must tap again.
            if (!Utils.isGpsOpened(context)){
            	Utils.showToast(context, "请先打开gps");
            	Utils.openGPS(getActivity());
            	return;
            }
           
            // Users without a dog are sent to add one; the result returns through
            // REQUEST_CODE_DOG_ADD.
            if (hasDog()) {
                int state = (Integer) v.getTag();
                if (state == TRACE_STATE_IDLE) {
                    // 开始本次散步
                    initStartTrace();
                } else {
                    // 结束本次散步
                    traceEnd();
                }
            } else {
                Intent intent = new Intent(context, DogSetActivity.class);
                intent.putExtra("optype", DogSetActivity.DOG_OP_ADD);
                startActivityForResult(intent, REQUEST_CODE_DOG_ADD);
            }
            // Logged for every tap that passes the login and GPS checks, including stops and the
            // dog-add redirect.
            MobclickAgent.onEvent(context, "event_dogwalk_start");
        }
    }


    /**
     * Reloads time and distance from Config, which setTraceInfo keeps current, so the clock and
     * distance continue from today's totals instead of zero. The service start is posted so it
     * runs after the view-state changes above.
     */
    public void initStartTrace() {
        mResetTime = System.currentTimeMillis();
        // 初始化地面
        mGroundView.start();
        // 初始化时间
        mLastTime = Config.getTraceTime(getActivity());
        mLastDistance = Config.getTraceDistance(getActivity());
        // 初始化散步按钮
        mTraceButton.setText(R.string.track_stop);
        mTraceButton.setBackgroundResource(R.drawable.btn_trace_enabled);
        mTraceButton.setTag(TRACE_STATE_RUNNING);
        mTraceView.start();

        mTraceView.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), TraceService.class);
                getActivity().startService(intent);
            }
        });
        ((AnimationDrawable) mDogView.getBackground()).start();
    }

    
    /**
     * Mirrors initStartTrace: restores the start label and idle tag, stops TraceView and the
     * ground, stops the service on a posted runnable, and halts the dog animation. No time or
     * distance is saved here.
     */
    private void traceEnd() {
        mTraceButton.setText(R.string.track_start);
        mTraceButton.setBackgroundResource(R.drawable.btn_trace_normal);
        mTraceButton.setTag(TRACE_STATE_IDLE);
        mTraceView.stop();
        mGroundView.stop();
        mTraceView.post(new Runnable() {
            @Override
            public void run() {
				Intent intent = new Intent(getActivity(), TraceService.class);
				getActivity().stopService(intent);
            }
        });
        ((AnimationDrawable) mDogView.getBackground()).stop();
    }

    /**
     * True only for a logged-in user whose cached info lists at least one dog. Missing user info
     * shows a toast and returns false, so onClick then opens DogSetActivity.
     */
    private boolean hasDog() {
        if (Config.isLogin(getActivity())) {
            UserInfo info = Config.getUserInfo(getActivity());
            if (info == null) {
                Utils.showToast(context, R.string.user_info_lose);
                return false;
            }
            List<DogInfo> dogList = info.dogs;
            if (dogList != null && dogList.size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_DOG_ADD == requestCode && DogSetActivity.DOG_OP_ADD_COMPLETE == resultCode) {
            mTraceView.refreshAvatar();
        }
    }

    /**
     * Truncates to int and zero-pads to five digits, capping at 99999. Example: 1551.9 gives
     * "01551" and 123456 gives "99999".
     */
    private String formatDistance(float f) {
        String distance;
        int d = (int) f;
        if (d < 10) {
            distance = "0000" + d;
        } else if (d < 100) {
            distance = "000" + d;
        } else if (d < 1000) {
            distance = "00" + d;
        } else if (d < 10000) {
            distance = "0" + d;
        } else if (d < 100000) {
            distance = String.valueOf(d);
        } else {
            distance = "99999";
        }
        return distance;
    }

    /**
     * Posted through the hour label so all three labels are updated together on the UI thread,
     * wherever the caller runs.
     */
    private void setTimeText(final long h, final long m, final long s) {
        mHourText.post(new Runnable() {
            @Override
            public void run() {
                mHourText.setText(h < 10 ? "0" + h : String.valueOf(h));
                mMinuteText.setText(m < 10 ? "0" + m : String.valueOf(m));
                mSecondText.setText(s < 10 ? "0" + s : String.valueOf(s));
            }
        });
    }

    /**
     * Zero-pads to four digits and caps at 9999. Example: 37 gives "0037".
     */
    private String formatCount(int n) {
        String ds;
        if (n < 10) {
            ds = "000" + n;
        } else if (n < 100) {
            ds = "00" + n;
        } else if (n < 1000) {
            ds = "0" + n;
        } else if (n < 10000) {
            ds = String.valueOf(n);
        } else {
            ds = "9999";
        }
        return ds;
    }

    /**
     * Splits seconds into hours, minutes and seconds. Example: 3725 gives 62 minutes, so hours 1
     * and minutes 2, with seconds 3725 % 60 = 5, shown as 01:02:05. Hours have no cap, so 100
     * hours or more shows three digits.
     */
    private void formatTime(long time) {
        long minutes = time / 60;
        long hours = 0;
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }
        long seconds = time % 60;
        setTimeText(hours, minutes, seconds);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    
    /**
     * Overlays a MaskView on the activity's content frame. Positions are computed in a one-shot
     * global layout listener, because view locations and heights are only valid after layout. The
     * mask is a full-width strip around the hour label, padded by 30 dp above and below, with the
     * guide image placed just above it. A tap removes the overlay and starts the second guide.
     */
    public void createGuideImage() {
        final MaskView maskView = new MaskView(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        maskView.setLayoutParams(lp);
    	FrameLayout fragment_container = (FrameLayout)getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    	fragment_container.addView(maskView);
    	maskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment_container.removeView(maskView);
				createSencondGuide();
			}
    	});
    	
    	final int statBarH = Utils.getStatusBarHeight(getActivity());
    	final int windowW = Utils.getWindowWidth(getActivity());
    	final int marginRect = Utils.dp2px(getActivity(), 30);
		fragment_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				fragment_container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				final int margin = 50;
				final int halfMargin = margin / 2;
				final List<MaskView.MaskInfo> list = new ArrayList<MaskView.MaskInfo>();
				final List<MaskView.MaskInfo> listGuide = new ArrayList<MaskView.MaskInfo>();
				int[] location = new int[2];
				mHourText.getLocationInWindow(location);
				Bitmap mask = MaskView.scaleMaskBitmap(BitmapFactory.decodeResource(getResources(),
				        R.drawable.mask_rect), windowW, mHourText.getHeight() + marginRect * 2);
				// Window y minus the status bar height converts to content-frame coordinates, and
				// the 30 dp margin lifts the strip above the label.
				MaskView.MaskInfo maskInfo = maskView.new MaskInfo(0,
						location[1] - statBarH - marginRect,
				        mask);
				list.add(maskInfo);

				Bitmap maskGd = BitmapFactory.decodeResource(getResources(), R.drawable.guide_trace_time);
				// halfMargin + margin - 50 cancels to -25, so the image starts 25 px left of the
				// hour label.
				MaskView.MaskInfo maskInfoGd = maskView.new MaskInfo(location[0] - halfMargin + margin - 50,
						location[1] - statBarH - marginRect - maskGd.getHeight(),
				        maskGd);
				listGuide.add(maskInfoGd);

				maskView.setmMaskList(list);
				maskView.setmIconList(listGuide);
			}
		});
    }

    /**
     * Second guide step: one hole around the treasure button, padded 25 px on each side, with its
     * image to the right, and one full-width strip around the trace button with its image above.
     * Dismissing it sets "guide_trace" to false, so neither guide appears again.
     */
    public void createSencondGuide() {
        final MaskView maskView = new MaskView(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        maskView.setLayoutParams(lp);
    	FrameLayout fragment_container = (FrameLayout)getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    	fragment_container.addView(maskView);
    	maskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment_container.removeView(maskView);
				PreferenceUtil.putBoolean(getActivity(), "guide_trace", false);
			}
    	});
    	
    	final int statBarH = Utils.getStatusBarHeight(getActivity());
    	final int windowW = Utils.getWindowWidth(getActivity());
    	final int marginRect = Utils.dp2px(getActivity(), 30);
		fragment_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				fragment_container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				final int margin = 50;
				final int halfMargin = margin / 2;
				final List<MaskView.MaskInfo> list = new ArrayList<MaskView.MaskInfo>();
				final List<MaskView.MaskInfo> listGuide = new ArrayList<MaskView.MaskInfo>();
				int[] location = new int[2];
				mTreasureButton.getLocationInWindow(location);
				Bitmap mask = MaskView.scaleMaskBitmap(BitmapFactory.decodeResource(getResources(),
				        R.drawable.mask), mTreasureButton.getWidth() + margin, mTreasureButton.getHeight() + margin);
				MaskView.MaskInfo maskInfo = maskView.new MaskInfo(location[0] - halfMargin,
						location[1] - statBarH - halfMargin,
				        mask);
				list.add(maskInfo);

				Bitmap maskGd = BitmapFactory.decodeResource(getResources(), R.drawable.guide_open_map);
				MaskView.MaskInfo maskInfoGd = maskView.new MaskInfo(location[0] - halfMargin + mTreasureButton.getWidth() + margin + 20,
						location[1] - statBarH - halfMargin + 20,
				        maskGd);
				listGuide.add(maskInfoGd);

				// location is reused: its contents are overwritten with the trace button's
				// position after the treasure-button entries were built.
				mTraceButton.getLocationInWindow(location);
				Bitmap maskStart = MaskView.scaleMaskBitmap(BitmapFactory.decodeResource(getResources(),
				        R.drawable.mask_rect), windowW, mTraceButton.getHeight() + marginRect * 2);
				MaskView.MaskInfo maskInfoStart = maskView.new MaskInfo(0,
				        location[1] - statBarH - marginRect,
				        maskStart);
				list.add(maskInfoStart);

				Bitmap maskStartGd = BitmapFactory.decodeResource(getResources(), R.drawable.guide_start_trace);
				MaskView.MaskInfo maskInfoStartGd = maskView.new MaskInfo(location[0] - halfMargin - 50,
						location[1] - statBarH - marginRect - maskStartGd.getHeight(),
				        maskStartGd);
				listGuide.add(maskInfoStartGd);

				maskView.setmMaskList(list);
				maskView.setmIconList(listGuide);
			}
		});
    }

	/**
	 * Reports page start and end to analytics as the fragment is shown or hidden, but only when
	 * Analytics maps this class name to a non-empty page name.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
        String pageName = Analytics.getAnalyticName(getClass().getSimpleName());
        if (!TextUtils.isEmpty(pageName)) {
	        if (hidden) {
	            MobclickAgent.onPageEnd(pageName);
	        } else {
	            MobclickAgent.onPageStart(pageName);
	        }
        }
	}

}
