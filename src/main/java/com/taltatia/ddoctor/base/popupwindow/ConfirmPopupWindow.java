/*
 * Builds in code a dimmed full-screen layer with a centred white card holding a title, a divider
 * and a cancel/ok button row. PDPopupWindow calls initLayout on the first show and attaches the
 * result as rootView. The title can be set before or after the layout exists. Tapping the dim
 * area, cancel or ok hides the layer, and ok then also runs the listener from setOkOnClick.
 * Showing fades in over 200 ms, while hiding is instant.
 */
package com.taltatia.ddoctor.base.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.base.ui.BaseActivity;

/**
 * 居中的确认浮层：标题 + 取消/确定，确定的动作由 setOkOnClick 指定
 */
public class ConfirmPopupWindow extends PDPopupWindow {

    private TextView titleView;
    /**
     * Kept so that text set before initLayout runs is applied when the title view is created.
     */
    private CharSequence titleText = "";
    private View.OnClickListener okOnClickListener;

    public ConfirmPopupWindow(BaseActivity baseActivity) {
        super(baseActivity);
    }

    public ConfirmPopupWindow setTitleText(CharSequence text) {
        titleText = text;
        if (titleView != null) {
            titleView.setText(text);
        }
        return this;
    }

    public ConfirmPopupWindow setOkOnClick(View.OnClickListener listener) {
        okOnClickListener = listener;
        return this;
    }

    /**
     * Empty: the layer does nothing when the host page resumes.
     */
    @Override
    public void onResume() {
    }

    @Override
    protected void initLayout(Context context) {
        // Sizes below are in dp times this factor. At density 3 the 46 dp button row is 138 px
        // tall and the corners are 18 px.
        float density = context.getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(context);
        // Half-transparent black covering the page; its click listener makes any tap outside the
        // card close the layer.
        root.setBackgroundColor(0x80000000);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Clickable so taps on the card are consumed here and do not reach the root's hide
        // listener.
        content.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(6 * density);
        content.setBackgroundDrawable(bg);

        titleView = new TextView(context);
        titleView.setTextColor(0xff333333);
        titleView.setTextSize(16f);
        titleView.setGravity(Gravity.CENTER);
        int padding = (int) (24 * density);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setText(titleText);
        content.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View line = new View(context);
        line.setBackgroundColor(0xffe5e5e5);
        content.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (46 * density)));

        TextView cancel = createButton(context, "取消", 0xff666666);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // Zero width with weight 1 on both buttons splits the row evenly around the 1 px divider.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        View divider = new View(context);
        divider.setBackgroundColor(0xffe5e5e5);
        buttons.addView(divider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView ok = createButton(context, "确定", 0xffff5a5f);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layer is hidden first, so the listener runs with it already gone and may
                // show this or another layer again.
                hide();
                if (okOnClickListener != null) {
                    okOnClickListener.onClick(v);
                }
            }
        });
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        // The card width is four fifths of the screen width, so 1080 px gives 864 px.
        int width = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        root.addView(content, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Assigned last; PDPopupWindow.show reads rootView right after initLayout returns.
        rootView = root;
    }

    private TextView createButton(Context context, String text, int color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(16f);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    @Override
    protected void showAnimation() {
        rootView.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(200);
        rootView.startAnimation(fadeIn);
    }

    @Override
    protected void hideAnimation() {
        // Any running fade-in is cancelled before the view is hidden.
        rootView.clearAnimation();
        rootView.setVisibility(View.GONE);
    }
}
