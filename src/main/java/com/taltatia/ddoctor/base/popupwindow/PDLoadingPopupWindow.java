/*
 * Loading overlay that shows a text with either a rotating icon and logo or a numeric progress
 * bar. Callers use onStartLoading to schedule the shared LoadingViewTask on the activity's net
 * handler, and onEndLoading to cancel the task and hide the window. When the task runs, it shows
 * the window if needed and then applies the text and percent. Because one task object is reused,
 * each onStartLoading call overwrites the values of any pending run.
 */
package com.taltatia.ddoctor.base.popupwindow;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseFragment;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.NumberProgressBar;

public class PDLoadingPopupWindow extends PDPopupWindow {
    private BaseTextView baseTextView;
    private NumberProgressBar percentTextView;
    private View icon;
    private View logo;

    public PDLoadingPopupWindow(BaseActivity baseActivity) {
        super(baseActivity);
    }

    public PDLoadingPopupWindow(BaseFragment baseFragment) {
        super(baseFragment);
    }

    protected void showAnimation() {
        rootView.setVisibility(View.VISIBLE);
        // The LinearInterpolator replaces any interpolator from the animation resource, so the
        // icon moves at a constant rate.
        Animation operatingAnim = AnimationUtils.loadAnimation(getBaseActivity(), R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        icon.startAnimation(operatingAnim);
    }

    protected void hideAnimation() {
        icon.clearAnimation();
        rootView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
    }

    protected int layoutId() {
        return R.layout.popupwindow_loading;
    }

    protected void initContentView() {
    }

    public PDLoadingPopupWindow setText(int resId) {
        baseTextView.setText(resId);
        return this;
    }

    public PDLoadingPopupWindow setText(CharSequence charSequence) {
        baseTextView.setText(charSequence);
        return this;
    }

    /**
     * show true displays the progress bar and hides both the logo and the icon; false does the
     * reverse. For example, setPercent(false, 0) shows the spinning icon and the logo.
     */
    public PDLoadingPopupWindow setPercent(boolean show, int percent) {
        percentTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        logo.setVisibility(!show ? View.VISIBLE : View.GONE);
        icon.setVisibility(show ? View.GONE : View.VISIBLE);
        percentTextView.setPercent(percent);
        return this;
    }

    /**
     * Caches the text, progress, icon and logo views before initContentView runs. A layout missing
     * bg or content is only logged, not rejected.
     */
    protected final void initLayout(Context context) {
        rootView = LayoutInflater.from(context).inflate(layoutId(), null);
        baseTextView = (BaseTextView)rootView.findViewById(R.id.text);
        percentTextView = (NumberProgressBar)rootView.findViewById(R.id.percent);
        icon = rootView.findViewById(R.id.icon);
        logo = rootView.findViewById(R.id.logo);

        View bg = rootView.findViewById(R.id.bg);
        View content = rootView.findViewById(R.id.content);
        if (bg == null || content == null) {
            Log.e("PDPopupWindow", "layout must has id bg and content");
        }

        initContentView();
    }

    public final void onStartLoading() {
        onStartLoading("加载中...");
    }

    public final void onStartLoading(CharSequence charSequence) {
        // Passes 250 to runWithDelay. If onEndLoading calls removeCallbacks before the task runs,
        // the task is dropped and the window may never appear.
        getBaseActivity().netUtil.getHandler().runWithDelay(loadingViewTask.setText(charSequence).setPercent(false, 0),
                250);
    }

    public final void onStartLoading(CharSequence charSequence, int percent) {
        getBaseActivity().netUtil.getHandler().runWithDelay(loadingViewTask.setText(charSequence).setPercent(true, percent),
                250);
    }

    public final void onEndLoading() {
        // Removing the pending task before hiding stops a delayed run from showing the window
        // again after hide.
        getBaseActivity().netUtil.getHandler().removeCallbacks(loadingViewTask);
        hide();
    }

    public final boolean isLoadingComplete() {
        return !isShown();
    }

    /**
     * A single instance serves every onStartLoading call, so removeCallbacks in onEndLoading
     * always targets the same task.
     */
    private LoadingViewTask loadingViewTask = new LoadingViewTask();

    private class LoadingViewTask implements Runnable {

        private CharSequence charSequence;
        private boolean showPercent;
        private int percent;

        public LoadingViewTask setText(CharSequence charSequence) {
            this.charSequence = charSequence;
            return this;
        }

        public LoadingViewTask setPercent(boolean showPercent, int percent) {
            this.showPercent = showPercent;
            this.percent = percent;
            // When the window is already visible, the new percent shows at once; the text is only
            // applied when the task runs.
            if (isShown()) {
                PDLoadingPopupWindow.this.setPercent(showPercent, percent);
            }
            return this;
        }

        @Override
        public void run() {
            if (!isShown()) {
                show();
            }
            PDLoadingPopupWindow.this.setText(charSequence).setPercent(showPercent, percent);
        }
    }

    /**
     * Progress contract whose methods match the onStartLoading overloads, onEndLoading and
     * isLoadingComplete here.
     */
    public interface LoadingViewCallback {
        void showProgress();

        void showProgress(CharSequence charSequence);

        void showProgress(CharSequence charSequence, int percent);

        void hideProgress();

        boolean isLoadingComplete();
    }
}
