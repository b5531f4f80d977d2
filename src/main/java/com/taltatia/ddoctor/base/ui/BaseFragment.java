/*
 * Base fragment that inflates getLayoutId() in onCreateView, creates its own loading popup, then
 * calls initView(). It turns setUserVisibleHint and the resume/pause callbacks into
 * onRealResume/onRealPause hooks that fire only while the fragment is flagged visible to the user.
 * The loading methods use the popup created in onCreateView, so they need the view to have been
 * created.
 */
package com.taltatia.ddoctor.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.taltatia.ddoctor.base.popupwindow.PDLoadingPopupWindow;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment implements PDLoadingPopupWindow.LoadingViewCallback {

    protected static final int RN = 10;
    public int mOffset = 0;
    private String mTitle = null;
    private View mView;
    private boolean isVisibleToUser;
    private PDLoadingPopupWindow loadingPopupWindow;

    protected void setContext(Context context) {
    }

    public Context mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext stays null until onCreate runs.
        mContext = getActivity();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the returned view becomes the fragment's root and the target
        // of findViewById.
        mView = inflater.inflate(getLayoutId(), container, false);
        loadingPopupWindow = new PDLoadingPopupWindow(this);
        initView();
        return mView;
    }

    public ViewGroup getContentView() {
        // Any other root type throws, so callers adding children need one of these two layouts as
        // root.
        if (mView instanceof FrameLayout || mView instanceof RelativeLayout)
            return (ViewGroup) mView;
        else
            throw new RuntimeException("BaseFragment's rootview must be FrameLayout or RelativeLayout!");
    }

    public boolean isVisibleToUser() {
        return isVisibleToUser;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Valid only after onCreateView; before that mView is null.
     */
    protected View findViewById(int id) {
        return mView.findViewById(id);
    }

    /**
     * 可以判断Fragment可见不可见的方法：setUserVisibleHint(boolean isVisibleToUser)
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The hooks fire on every hint change, whatever the lifecycle state. A hint of true
        // followed by onResume calls onRealResume twice.
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser)
            onRealResume();
        else
            onRealPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        // Hidden pages do not get onRealResume from the lifecycle; they get it when their hint
        // turns true.
        if (isVisibleToUser)
            onRealResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        if (isVisibleToUser)
            onRealPause();
    }


    protected void onRealResume() {
    }

    protected void onRealPause() {
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showProgress() {
        // The popup exists only after onCreateView, so progress calls must come after the view is
        // created.
        loadingPopupWindow.onStartLoading();
    }

    @Override
    public void showProgress(CharSequence charSequence) {
        loadingPopupWindow.onStartLoading(charSequence);
    }

    @Override
    public void showProgress(CharSequence charSequence, int resid) {
        loadingPopupWindow.onStartLoading(charSequence, resid);
    }

    @Override
    public void hideProgress() {
        loadingPopupWindow.onEndLoading();
    }

    @Override
    public boolean isLoadingComplete() {
        return loadingPopupWindow.isLoadingComplete();
    }
}
