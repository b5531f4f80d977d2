/*
 * Base activity for the app's screens. onCreate takes the window's content FrameLayout as
 * rootView, creates the loading popup and a NetUtil, and forces portrait. It then calls
 * getBundle() and initView() for subclasses. setContentView(View) adds views into that root
 * instead of replacing it. Registered popups are resumed in onResume, and on back key-up the first
 * shown popup that allows it is hidden and the key is consumed. finish() stops network work and
 * hides the keyboard and loading popup before closing. A quick swipe right from the left edge
 * closes the screen when slideFinish() is enabled.
 */
package com.taltatia.ddoctor.base.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.PDPreferenceHelper;
import com.taltatia.ddoctor.base.net.NetUtil;
import com.taltatia.ddoctor.base.popupwindow.PDLoadingPopupWindow;
import com.taltatia.ddoctor.base.popupwindow.PDPopupWindow;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity implements PDLoadingPopupWindow.LoadingViewCallback {

    public static final int RN = 10;
    public static final int DELAY_TIME = 250;
    public static final int REQUEST_CODE_IMAGE = 1;
    public static final int REQUEST_CODE_CAMERA = REQUEST_CODE_IMAGE + 1;
    /**
     * Request codes chain to 1, 2 and 4 (2 + 2).
     */
    public static final int REQUEST_CODE_ALBUM_DELETE = REQUEST_CODE_CAMERA + 2;
    public static final int RESULT_CODE_IMAGEARRAY = 1;
    public static final int RESULT_CODE_CAMERA = RESULT_CODE_IMAGEARRAY + 1;
    /**
     * Result codes chain to 1, 2 and 6 (2 + 4).
     */
    public static final int RESULT_CODE_ALBUM_DELETE = RESULT_CODE_CAMERA + 4;
    public static final String BUNDLE_IMAGESELECT_MAXALLOW = "BUNDLE_IMAGESELECT_MAXALLOW";
    public static final String BUNDLE_IMAGEARRAY = "BUNDLE_IMAGEARRAY";
    public static final String BUNDLE_ALBUM_CHECKED = "BUNDLE_ALBUM_CHECKED";
    public static final String BUNDLE_ALBUM_DELETE = "BUNDLE_ALBUM_DELETE";
    public static final String BUNDLE_IMAGESELECT_TAG = "BUNDLE_IMAGESELECT_TAG";
    public static final String BUNDLE_CAMERA_PATH = "BUNDLE_CAMERA_PATH";
    public static final String BUNDLE_PICS = "BUNDLE_PICS";
    public static final String BUNDLE_POSITION = "BUNDLE_POSITION";
    public static final String BUNDLE_SID = "BUNDLE_SID";
    public static final String BUNDLE_MID = "BUNDLE_MID";
    public static final String BUNDLE_TID = "BUNDLE_TID";
    public static final String BUNDLE_TITLE = "BUNDLE_TITLE";
    public static final String BUNDLE_SHOW_TAG = "BUNDLE_SHOW_TAG";
    public static final String BUNDLE_SHOW_INPUT = "BUNDLE_SHOW_INPUT";
    public static final String BUNDLE_TOPIC_TAG_MODEL = "BUNDLE_TOPIC_TAG_MODEL";

    protected LayoutInflater mInflater;

    protected FrameLayout rootView;

    private PDLoadingPopupWindow loadingPopupWindow;

    public NetUtil netUtil;

    public int mOffset = 0;
    protected boolean mHideTitle;
    protected int mTitleResId = -1;
    protected BaseTitleBar baseTitleBar;
    private int goldScrore;

    /**
     * Registration order matters: back handling hides the first matching popup. Nothing in this
     * class removes entries.
     */
    private ArrayList<PDPopupWindow> pdPopupWindows = new ArrayList<>();

    public final String getTag() {
        return toString();
    }

    public final void addPDPopupWindow(PDPopupWindow pdPopupWindow) {
        pdPopupWindows.add(pdPopupWindow);
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public final BaseTitleBar getBaseTitleBar() {
        return baseTitleBar;
    }

    private static final long SLIDE_FINISH_DURATION = 500;
    /**
     * Swipe thresholds are converted from 100dp to pixels once, when the class loads.
     */
    private static final int SLIDE_FINISH_Y_MAX_LENGTH = DeviceUtils.dip2px(100);
    private static final int SLIDE_FINISH_X_MIN_LENGTH = DeviceUtils.dip2px(100);
    private static final int SLIDE_FINISH_X_START = DeviceUtils.dip2px(100);

    private long startTime;
    private float startX;
    private float startY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position and time are the reference point that ACTION_UP compares
                // against.
                startTime = System.currentTimeMillis();
                startX = ev.getX();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                long endTime = System.currentTimeMillis();
                float endX = ev.getX();
                float endY = ev.getY();
                // Suppose 100dp is 300px. A press at x=120 released at x=480 within 400ms with
                // 40px of vertical drift passes every test: start 120<300, move 360>300, drift
                // 40<300, 400<500ms. The activity then finishes.
                if (slideFinish() && startX < SLIDE_FINISH_X_START && endX - startX > SLIDE_FINISH_X_MIN_LENGTH && Math.abs(endY - startY) < SLIDE_FINISH_Y_MAX_LENGTH && endTime - startTime < SLIDE_FINISH_DURATION) {
                    finish();
                }
                break;
        }
        // The event is always passed on, even after a finishing swipe, so views still receive the
        // touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Swipe-to-close is off unless a subclass returns true.
     */
    protected boolean slideFinish() {
        return false;
    }

    @Override
    public void setContentView(View view) {
        // The view is added on top of whatever is already in the root, so repeated calls stack
        // views rather than replace them.
        rootView.setBackgroundColor(getResources().getColor(R.color.background_color));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
        rootView.addView(view, lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(this);
        // rootView is the window content FrameLayout; the setContentView override and finish()
        // depend on it.
        rootView = (FrameLayout) findViewById(Window.ID_ANDROID_CONTENT);
        loadingPopupWindow = new PDLoadingPopupWindow(this);
        overrideStartPendingTransition(R.anim.activity_oncreate_enter, R.anim.activity_oncreate_exit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        netUtil = new NetUtil();
        // getBundle runs before initView so views can be built from the intent's extras.
        getBundle();
        initView();
    }

    public void overrideStartPendingTransition(int entercode, int exitcode) {
        overridePendingTransition(entercode, exitcode);
    }

    public void overrideEndPendingTransition(int entercode, int exitcode) {
        overridePendingTransition(entercode, exitcode);
    }

    protected void initView() {

    }

    protected void getBundle() {
    }

    public void onLeftButtonClicked(View view) {
        finish();
    }

    public void onRightViewClicked(View view) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the new intent before getBundle re-reads it. initView
        // is not run again.
        setIntent(intent);
        getBundle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
        // A popup hosted in a fragment is resumed only if that fragment reports itself visible;
        // other popups always resume.
        for (PDPopupWindow pdPopupWindow : pdPopupWindows) {
            if (pdPopupWindow.inBaseFragment()) {
                if (pdPopupWindow.baseFragmentVisible()) {
                    pdPopupWindow.onResume();
                }
            } else {
                pdPopupWindow.onResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    /**
     * Super is not called, so no instance state, view state included, is saved for this activity
     * or its subclasses.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Deprecated
    public void showLoadingView() {
        showProgress();
    }

    @Deprecated
    public void hideLoadingView() {
        hideProgress();
    }

    @Override
    public void showProgress() {
        loadingPopupWindow.onStartLoading();
    }

    @Override
    public void showProgress(CharSequence charSequence) {
        loadingPopupWindow.onStartLoading(charSequence);
    }

    public void showProgress(int resid) {
        loadingPopupWindow.onStartLoading(getResources().getString(resid));
    }

    @Override
    public void showProgress(CharSequence charSequence, int rightRes) {
        loadingPopupWindow.onStartLoading(charSequence, rightRes);
    }

    @Override
    public void hideProgress() {
        loadingPopupWindow.onEndLoading();
    }

    @Override
    public boolean isLoadingComplete() {
        return loadingPopupWindow.isLoadingComplete();
    }

    protected int dp2px(int dip) {
        return DeviceUtils.dip2px(dip);
    }

    protected boolean checkBaseActivity(int keyCode, KeyEvent event) {
        // Only the back key is handled; if no popup is both shown and back-dismissable, the key
        // goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            for (PDPopupWindow pdPopupWindow : pdPopupWindows) {
                if (pdPopupWindow.isShown() && pdPopupWindow.backPressDismiss()) {
                    pdPopupWindow.hide();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up, and super only runs when no popup took the key.
        return checkBaseActivity(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    public final void hideKeyBoard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding through both the given view's token and the decor view's token covers the case
        // where the view is not the focused one.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public final void showKeyBoard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void finish() {
        // Cleanup happens before super.finish(). The exit transition is set right after finish,
        // where overridePendingTransition takes effect.
        netUtil.stop();
        hideKeyBoard(rootView);
        hideProgress();
        super.finish();
        overrideEndPendingTransition(R.anim.activity_finish_enter, R.anim.activity_finish_exit);
    }

    public void showGuide(String prefkey, View guide) {
        // The guide is visible until hideGuide stores true under the same key, so each guide
        // appears until dismissed once.
        boolean hasShow = PDPreferenceHelper.getInstance().getBoolean(prefkey, false);
        guide.setVisibility(hasShow ? View.GONE : View.VISIBLE);
    }

    public void hideGuide(String prefkey, View guide) {
        PDPreferenceHelper.getInstance().putBoolean(prefkey, true);
        guide.setVisibility(View.GONE);
    }

    protected void setError(String tips) {
    }

    protected void setError() {
    }
}
