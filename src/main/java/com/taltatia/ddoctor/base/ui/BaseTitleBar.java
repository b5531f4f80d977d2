/*
 * A reusable title bar that inflates a layout, wires a left back button and left text, right text,
 * a right icon container and a centre title, and lets screens replace the default click handling.
 * The constructors call initView, which inflates getLayoutId() into this view and looks up every
 * child once, so subclasses change only the layout. The default left listeners finish the hosting
 * Activity, and the public setters replace them. The right text and right container are shown one
 * at a time by the setters. translateHeader sizes a spacer view to the status bar height and
 * delegates status bar hiding to DeviceUtils.
 */
package com.taltatia.ddoctor.base.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.RefreshLayout;

public class BaseTitleBar extends RelativeLayout {

    private BaseTextView leftText;
    private BaseTextView rightText;
    private BaseTextView titleText;
    /**
     * Public so callers can reach the back icon directly; setLeftIcon and showLeftText change the
     * same view.
     */
    public ImageView leftIcon;
    private ImageView rightIcon;
    private RelativeLayout rightRootView;
    private RelativeLayout rootView;
    /**
     * Spacer whose height translateHeader sets so content can sit below a status bar drawn over
     * the layout.
     */
    private View translateHeader;

    public BaseTitleBar(Context context) {
        super(context);
        initView(context);
    }

    public BaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are set
     * and should only return a constant.
     */
    protected int getLayoutId() {
        return R.layout.title_bar;
    }

    private void initView(final Context context) {
        // Passing this as root attaches the inflated children to this layout; the layout must
        // contain every id looked up below, because the casts and listeners use the results
        // without null checks.
        View view = LayoutInflater.from(context).inflate(getLayoutId(), this);
        translateHeader = view.findViewById(R.id.translate_header);
        rootView = (RelativeLayout) view.findViewById(R.id.title_bar_root);
        leftIcon = (ImageView) view.findViewById(R.id.title_bar_left_icon);
        leftText = (BaseTextView) view.findViewById(R.id.title_bar_left);
        rightRootView = (RelativeLayout) view.findViewById(R.id.title_bar_menu);
        rightText = (BaseTextView) view.findViewById(R.id.title_bar_right);
        titleText = (BaseTextView) view.findViewById(R.id.title_bar_title);
        rightIcon = (ImageView) view.findViewById(R.id.title_bar_menu_icon);
        // Default back behaviour: rapid repeat taps are ignored, and the Activity finishes only
        // when the context is an Activity. setLeftIconOnClick replaces this listener.
        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseUtils.isFastClick()) {
                    return;
                }
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        leftText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseUtils.isFastClick()
                        || !(context instanceof Activity)) {
                    return;
                }

                ((Activity) context).finish();
            }
        });
    }

    /**
     * With true, each view keeps its current visibility; with false, each of the four views is set
     * to GONE. leftIcon is not changed either way.
     */
    public void show(boolean show) {
        leftText.setVisibility(show ? leftText.getVisibility() : GONE);
        titleText.setVisibility(show ? titleText.getVisibility() : GONE);
        rightText.setVisibility(show ? rightText.getVisibility() : GONE);
        rightRootView.setVisibility(show ? rightRootView.getVisibility()
                : GONE);
    }

    /**
     * From KitKat on, the spacer height becomes 0 when isShowHeaderBackArea is true and the status
     * bar height otherwise; below KitKat the spacer is untouched and hideStatusBar returns without
     * changes.
     */
    public void translateHeader(Activity activity, boolean isShowHeaderBackArea) {
        if (DeviceUtils.shouldHideStatusBar()) {
            // LayoutParams here is RelativeLayout.LayoutParams, so this cast needs the spacer's
            // parent in the layout to be a RelativeLayout.
            LayoutParams layoutParams = (LayoutParams) translateHeader
                    .getLayoutParams();
            layoutParams.height = isShowHeaderBackArea ? 0 : DeviceUtils
                    .getStatusBarHeight();
        }
        DeviceUtils.hideStatusBar(activity);
    }

    public void translateHeader(Activity activity) {
        translateHeader(activity, false);
    }

    public View getBackGroundView() {
        return rootView;
    }

    public void setleftTextOnClick(OnClickListener onClickListener) {
        leftText.setOnClickListener(onClickListener);
    }

    public void setRightTextOnClick(OnClickListener onClickListener) {
        rightText.setOnClickListener(onClickListener);
    }

    public void setLeftIconOnClick(OnClickListener onClickListener) {
        leftIcon.setOnClickListener(onClickListener);
    }

    /**
     * A click on the bar itself scrolls the given list to position 0 with no offset.
     */
    public void setGotoTop(final RefreshLayout refreshLayout) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.scrollToPositionWithOffset(0, 0);
            }
        });
    }

    /**
     * Also makes the title visible, so a title hidden by show(false) comes back.
     */
    public void setTitle(CharSequence title) {
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    public void setTitle(int titleID) {
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(getContext().getText(titleID));
    }

    public BaseTextView getTitleView() {
        return titleText;
    }

    /**
     * Right text and right container are exclusive: this hides the container, and setRightIcon
     * does the reverse.
     */
    public void setRightViewText(CharSequence text) {
        rightRootView.setVisibility(View.GONE);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(text);
    }

    public void setRightViewText(int textID) {
        rightRootView.setVisibility(View.GONE);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(getContext().getText(textID));
    }

    public void showRightText(boolean isShow) {
        rightText.setVisibility(isShow ? VISIBLE : GONE);
    }

    /**
     * Icon and text swap: true shows the text and hides the icon, false the opposite.
     */
    public void showLeftText(boolean isShow) {
        leftIcon.setVisibility(isShow ? GONE : VISIBLE);
        leftText.setVisibility(isShow ? VISIBLE : GONE);
    }

    public void setLeftIconToClose() {
        setLeftIcon(R.drawable.icon_close);
    }

    public void setLeftIcon(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void setRightIcon(int resId) {
        rightText.setVisibility(View.GONE);
        rightRootView.setVisibility(View.VISIBLE);
        rightIcon.setImageResource(resId);
    }

    /**
     * Sets the same listener on the right container and the right text, so it fires whichever of
     * them is visible.
     */
    public void setRightOnClick(OnClickListener onClickListener) {
        rightRootView.setOnClickListener(onClickListener);
        rightText.setOnClickListener(onClickListener);
    }

    /**
     * Removes whatever the container held and centres the new view in it; the container's
     * visibility is not changed, so call setRightViewVisible(true) if it is hidden.
     */
    public void setRightView(View view) {
        rightText.setVisibility(View.GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        rightRootView.removeAllViews();
        rightRootView.addView(view, lp);
    }

    public void setRightViewVisible(boolean visiable) {
        rightRootView.setVisibility(visiable ? View.VISIBLE : View.GONE);
    }
}
