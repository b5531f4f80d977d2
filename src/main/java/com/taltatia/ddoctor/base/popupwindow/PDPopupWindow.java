/*
 * Base for in-page layers that attach their own view to a host page instead of using a system
 * window. Each instance registers with its BaseActivity when it is built and creates rootView
 * through initLayout on the first show. It then adds that view full-size to the fragment's content
 * view or the activity's root view, moving it there if it sits elsewhere. The shown flag turns
 * repeated show or hide calls into no-ops. isAnimating, set by subclasses, decides whether the
 * back key may dismiss the layer.
 */
package com.taltatia.ddoctor.base.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseFragment;

/**
 * 页面内的浮层：rootView 在第一次 show() 时由子类 initLayout() 创建，
 * 盖在页面（或 Fragment）的根布局上，显示/隐藏的动画由子类实现
 */
public abstract class PDPopupWindow {

    protected View rootView;

    private BaseActivity baseActivity;
    private BaseFragment baseFragment;
    private boolean shown = false;
    private boolean isAnimating = false;

    public PDPopupWindow(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
        // Registration happens in the constructor, so the activity knows every instance from
        // creation.
        baseActivity.addPDPopupWindow(this);
    }

    public PDPopupWindow(BaseFragment baseFragment) {
        this.baseFragment = baseFragment;
        Activity activity = baseFragment.getActivity();
        // A fragment that is not yet attached to a BaseActivity leaves the layer unregistered.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).addPDPopupWindow(this);
        }
    }

    public BaseActivity getBaseActivity() {
        // A fragment host takes precedence, so the activity is taken from the fragment at call
        // time.
        return baseFragment != null ? baseFragment.getBaseActivity() : baseActivity;
    }

    public boolean inBaseFragment() {
        return baseFragment != null;
    }

    public boolean baseFragmentVisible() {
        return baseFragment != null && baseFragment.isVisibleToUser();
    }

    // 宿主页面 onResume 时回调
    public abstract void onResume();

    protected abstract void initLayout(Context context);

    protected abstract void showAnimation();

    protected abstract void hideAnimation();

    protected void setIsAnimating(boolean isAnimating) {
        this.isAnimating = isAnimating;
    }

    protected boolean isAnimating() {
        return isAnimating;
    }

    // 按返回键时是否关闭浮层
    public boolean backPressDismiss() {
        // The back key dismisses the layer unless a subclass has marked an animation as running.
        return !isAnimating;
    }

    public boolean isShown() {
        return shown;
    }

    public void show() {
        if (shown) {
            return;
        }
        if (rootView == null) {
            // Fragment hosts use the fragment's activity as the context; initLayout is expected to
            // assign rootView, which the next lines read.
            initLayout(baseFragment != null ? baseFragment.getActivity() : baseActivity);
        }
        ViewGroup container = baseFragment != null ? baseFragment.getContentView() : baseActivity.getRootView();
        ViewParent parent = rootView.getParent();
        // A view can have only one parent, so it is detached from any other container before being
        // added here.
        if (parent != container) {
            if (parent != null) {
                ((ViewGroup) parent).removeView(rootView);
            }
            container.addView(rootView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // When it is already attached here, bringToFront moves it above siblings added after
            // it, so it draws and takes touches on top.
            rootView.bringToFront();
        }
        // 浮层显示时不让点击穿透到下面的页面
        rootView.setClickable(true);
        // The flag is set before showAnimation, so a hide() called from within it already takes
        // effect.
        shown = true;
        showAnimation();
    }

    public void hide() {
        if (!shown) {
            return;
        }
        // Only the flag and hideAnimation change; rootView stays attached, so the next show reuses
        // it.
        shown = false;
        hideAnimation();
    }
}
