/*
 * Wraps a subclass's layout in a FrameLayout below an optional title bar, manages a reusable
 * loading overlay with error text, and reports page start and end to analytics. onCreate must run
 * before onCreateView, because the inflater and density it stores are used to build the view and
 * convert dp. Subclasses supply the layout through getLayoutId and set up its views in initView.
 * The loading overlay is added to mContentView, so showLoadingView needs onCreateView to have run
 * first.
 */
package com.taltatia.ddoctor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.taltatia.ddoctor.Analytics;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {

    protected FrameLayout mContentView;

    protected LayoutInflater mInflater;

    /**
     * -1 selects the default base_title_layout; a subclass sets another layout id before
     * onCreateView to use its own title.
     */
    protected int mTitleResId = -1;

    /**
     * When true no title layout is inflated and the content gets no top margin.
     */
    protected boolean mHideTitle;

    protected float mDensity;

    /**
     * Until this is set, onCreateView always builds a new view.
     */
    private boolean mInitialized;

    private LoadingView mLoadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDensity = getResources().getDisplayMetrics().density;
        mInflater = LayoutInflater.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A new view is built when there is none, it has no parent, the fragment is detached or
        // setup never finished. Otherwise the existing view is detached from its old parent so the
        // container can add it again, and initView does not run a second time.
        if (null == mContentView || null == mContentView.getParent() || isDetached() || !mInitialized) {
            mContentView = new FrameLayout(getActivity());
            mContentView.setBackgroundColor(getResources().getColor(R.color.background_color));
            if (!mHideTitle) {
                int resId = -1 == mTitleResId ? R.layout.base_title_layout : mTitleResId;
                mInflater.inflate(resId, mContentView);
                // Any title layout used must contain a view with id left_button, since the lookup
                // result is used without a null check.
                mContentView.findViewById(R.id.left_button).setVisibility(View.GONE);
            }

            LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
            // Reserves 44 dp for the title bar, e.g. 88 px at density 2.0.
            lp.topMargin = mHideTitle ? 0 : dp2px(44); // title view
            mContentView.addView(mInflater.inflate(getLayoutId(), null), lp);
            // Runs after the subclass layout is added, so initView can find its views in
            // mContentView.
            initView(inflater, container, savedInstanceState);
            mInitialized = true;
        } else {
            ViewGroup parent = (ViewGroup) mContentView.getParent();
            parent.removeView(mContentView);
        }
        return mContentView;
    }

    /**
     * Replaces every child of the title view with one centered fixed text label at 15 dp, then
     * shows it. This needs a title view, so it fails when mHideTitle is set.
     */
    protected void setTitleViewIcon(int resId){
        final RelativeLayout titleView = (RelativeLayout)mContentView.findViewById(R.id.title_view);

        titleView.removeAllViews();
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        BaseTextView baseTextView = new BaseTextView(getActivity());
        baseTextView.setText("发现");
        baseTextView.setTextColor(getResources().getColor(R.color.master_text_color_1));
        baseTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUtils.dip2px(15.0f));
        titleView.addView(baseTextView, lp);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * 设置layout的id
     */
    protected abstract int getLayoutId();

    /**
     * 这里执行{@link #getLayoutId()}获取到的layout的初始化
     */
    protected abstract void initView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState);

    /**
     * 请求数据
     */
    public abstract void request();

    protected void showLoadingView() {
        showLoadingView(0, 0xfff1f1f1);
    }

    /**
     * The overlay is created once and reused, so the color applies only on creation;
     * hideLoadingView drops it so a later call can use a new color.
     */
    protected void showLoadingView(int margin, int color) {
        if (null == mLoadingView) {
            mLoadingView = new LoadingView(getActivity());
            mLoadingView.setBackgroundColor(color);
        }

        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Offset below the top by margin plus 48 dp, e.g. margin 0 at density 2.0 gives 96 px.
        lp.topMargin = dp2px(margin + 48);
        lp.gravity = Gravity.BOTTOM;
        mLoadingView.setLayoutParams(lp);

        // A view that still has a parent cannot be added again, so it is removed from it first.
        ViewParent viewParent = mLoadingView.getParent();
        if (null != viewParent) {
            ((ViewGroup) viewParent).removeView(mLoadingView);
        }
        mContentView.addView(mLoadingView);
    }

    protected void hideLoadingView() {
        if (null != mLoadingView) {
            ViewParent viewParent = mLoadingView.getParent();
            if (null != viewParent) {
                ((ViewGroup) viewParent).removeView(mLoadingView);
            }
            // Dropping the reference makes the next showLoadingView build a fresh overlay.
            mLoadingView = null;
        }
    }

    protected void setError(String tips) {
        if (null != mLoadingView) {
            mLoadingView.setError(tips);
        }
    }

    /**
     * Shows network_invalid when there is no connection, otherwise server_error.
     */
    protected void setError() {
        if (null != mLoadingView) {
            int resId = R.string.network_invalid;
            if (Utils.isNetworkConnected(getActivity())) {
                resId = R.string.server_error;
            }
            mLoadingView.setError(getString(resId));
        }
    }

    /**
     * 将按denstiry计算过的dp转化成相应的px
     */
    protected int dp2px(int d) {
        // Adding 0.5 rounds to the nearest pixel, e.g. 15 dp at density 1.5 gives 22.5 + 0.5 = 23
        // px.
        return (int) (d * mDensity + 0.5f);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The name is looked up by simple class name; an empty result means the page is not
        // tracked.
        String analyticName = Analytics.getAnalyticName(getClass().getSimpleName());
        if (!TextUtils.isEmpty(analyticName)) {
            MobclickAgent.onPageStart(analyticName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        String analyticName = Analytics.getAnalyticName(getClass().getSimpleName());
        if (!TextUtils.isEmpty(analyticName)) {
            MobclickAgent.onPageEnd(analyticName);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        String analyticName = Analytics.getAnalyticName(getClass().getSimpleName());
        if (!TextUtils.isEmpty(analyticName)) {
            if (hidden) {
                MobclickAgent.onPageEnd(analyticName);
            } else {
                MobclickAgent.onPageStart(analyticName);
            }
        }
    }
}
