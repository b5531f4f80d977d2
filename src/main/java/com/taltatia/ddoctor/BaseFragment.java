/*
 * Hosts a subclass's screen inside a frame the fragment builds itself: an optional title bar at
 * the top, then the subclass layout from getLayoutId, then initView so the subclass can wire up
 * its views. The frame is kept in mContentView, and the title and loading helpers all look up or
 * add views there, so they only work after onCreateView has run. The loading view is created on
 * demand and removed again by hideLoadingView. Page start and end are reported to Umeng analytics
 * on resume, pause and hide changes.
 */
package com.taltatia.ddoctor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {
    protected LayoutInflater mInflater;
    protected FrameLayout mContentView;
    protected boolean mHideTitle;
    protected float mDensity;
    protected int mTitleResId = -1;
    private LoadingView mLoadingView;
    private boolean mInitialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDensity = getResources().getDisplayMetrics().density;
        mInflater= LayoutInflater.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the frame built earlier when it is still attached to an old parent. It is
        // detached and returned, so views set up in initView survive; a frame with no parent is
        // rebuilt from scratch.
        if (mContentView != null && mContentView.getParent() != null && !isDetached() && mInitialized) {
            ViewGroup parent = (ViewGroup)mContentView.getParent();
            parent.removeView(mContentView);
            return mContentView;
        }

        mContentView = new FrameLayout(getActivity());
        mContentView.setBackgroundColor(getResources().getColor(R.color.background_color));

        if (!mHideTitle) {
            // A value of -1 means no custom title layout was set, so the default one is used.
            int title_layout = -1 == mTitleResId ? R.layout.base_title_layout : mTitleResId;
            mInflater.inflate(title_layout, mContentView);
            // Any title layout used here must contain left_button, or this lookup returns null.
            mContentView.findViewById(R.id.left_button).setVisibility(View.GONE);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
        // Keeps the subclass layout below the 48dp title bar; at density 2.0 that is 96 px.
        lp.topMargin = mHideTitle ? 0 : dp2px(48);
        // Inflated with no root, so the layout's own root parameters are dropped and lp applies
        // instead.
        mContentView.addView(mInflater.inflate(getLayoutId(), null), lp);

        // Called last so subclasses can find their views in mContentView.
        initView(inflater, container, savedInstanceState);

        mInitialized = true;
        return mContentView;
    }

    /**
     * Defaults to a 32dp-high view centred in the right container.
     */
    protected void setRightView(View view) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, dp2px(32));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        setRightView(view, lp);
    }

    protected void setRightView(View view, LayoutParams layoutParams) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = dp2px(8);
        RelativeLayout rightView = (RelativeLayout)mContentView.findViewById(R.id.right_view);
        // Clears earlier content, so the container holds only the newest right view.
        rightView.removeAllViews();
        rightView.setLayoutParams(lp);
        rightView.addView(view, layoutParams);
        rightView.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike setRightView, this keeps the container's current layout params.
     */
    protected void setRightViewIcon(int resId){
        RelativeLayout rightView = (RelativeLayout)mContentView.findViewById(R.id.right_view);
        rightView.removeAllViews();;
        LayoutParams rightViewParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        rightViewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(resId);
        rightView.addView(imageView, rightViewParam);
        rightView.setVisibility(View.VISIBLE);
    }

    protected void setTitle(int resourceId) {
        setTitle(getString(resourceId));
    }

    /**
     * Needs the title bar, because title_label exists only when mHideTitle was false.
     */
    public void setTitle(CharSequence title) {
        TextView titleLabel = (TextView)mContentView.findViewById(R.id.title_label);
        titleLabel.setText(title);
    }

    protected abstract void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    protected abstract int getLayoutId();

    protected void showLoadingView() {
        showLoadingView(0, 0xfff1f1f1);
    }

    /**
     * The color is only applied when the view is created. Later calls reuse the existing view and
     * keep its first color.
     */
    protected void showLoadingView(int top, int color) {
        if (mLoadingView == null) {
            mLoadingView = new LoadingView(getActivity());
            mLoadingView.setBackgroundColor(color);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The offset is measured below the 48dp title, even when the title is hidden. For example,
        // top 10 at density 2.0 gives 116 px.
        lp.topMargin = dp2px(top + 48);
        lp.gravity = Gravity.BOTTOM;
        mLoadingView.setLayoutParams(lp);

        // Detaching first lets repeated calls re-add the same view without it already having a
        // parent.
        ViewParent viewParent = mLoadingView.getParent();
        if (viewParent != null) {
            ((ViewGroup)viewParent).removeView(mLoadingView);
        }

        mContentView.addView(mLoadingView);
    }

    protected void hideLoadingView() {
        if (mLoadingView != null) {
            ViewParent viewParent = mLoadingView.getParent();
            if (viewParent != null) {
                ((ViewGroup)viewParent).removeView(mLoadingView);
            }
            // Dropping the reference means the next show builds a new view and applies its color
            // again.
            mLoadingView = null;
        }
    }

    protected void setError(String tips) {
        if (mLoadingView != null) {
            mLoadingView.setError(tips);
        }
    }

    /**
     * Picks the network message when there is no connection and the server message otherwise. It
     * does nothing if no loading view is showing.
     */
    protected void setError() {
        if (mLoadingView != null) {
            int resId = R.string.network_invalid;
            if (Utils.isNetworkConnected(getActivity())) {
                resId = R.string.server_error;
            }
            mLoadingView.setError(getString(resId));
        }
    }

    //供子类使用
    protected int dp2px(int dp){
        // Adding 0.5 rounds positive values to the nearest pixel; 8dp at density 1.5 gives 12.5,
        // which becomes 13.
        return (int)(dp * mDensity + 0.5f);
    }

    // Analytics 页面开始，页面结束
    public void onResume() {
        super.onResume();
        String name = Analytics.getAnalyticName(getClass().getSimpleName());
        if (!TextUtils.isEmpty(name)) {
            MobclickAgent.onPageStart(name);
        }
    }

    public void onPause() {
        super.onPause();
        String name = Analytics.getAnalyticName(getClass().getSimpleName());
        if (!TextUtils.isEmpty(name)) {
            MobclickAgent.onPageEnd(name);
        }
    }

    /**
     * A fragment can be hidden or shown without being paused, so page end and start are reported
     * here as well.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        String name = Analytics.getAnalyticName(getClass().getSimpleName());
        if (!TextUtils.isEmpty(name)) {
            if (hidden) {
                MobclickAgent.onPageEnd(name);
            } else {
                MobclickAgent.onPageStart(name);
            }
        }
    }
}
