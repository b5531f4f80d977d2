/*
 * Builds a dialog entirely in code: a rounded white panel holding an optional title, a message, a
 * thin rule and a row of two equal-width buttons with a divider between them. The constructor
 * creates every part hidden except the message and the rule, and the chained setters reveal parts
 * as they receive text. A button click goes to the caller's listener, or dismisses the dialog when
 * none was given. The divider shows only while both buttons are visible.
 */
package com.taltatia.ddoctor.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标题 + 提示 + 确定/取消 的确认对话框，setXXX 可链式调用
 */
public class ConfirmDialog extends Dialog {

    private final TextView mTitleView;
    private final TextView mMessageView;
    private final TextView mPositiveButton;
    private final TextView mNegativeButton;
    private final View mButtonDivider;

    public ConfirmDialog(Context context) {
        super(context);
        // Must run before setContentView, because the platform rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The white fill with 6 dp corners is what remains visible once the window background is
        // made transparent at the end of the constructor.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp2px(6));
        root.setBackgroundDrawable(bg);

        mTitleView = new TextView(context);
        mTitleView.setTextColor(0xff333333);
        mTitleView.setTextSize(17f);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setPadding(dp2px(20), dp2px(20), dp2px(20), 0);
        // Hidden until setTitle receives non-empty text.
        mTitleView.setVisibility(View.GONE);
        root.addView(mTitleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mMessageView = new TextView(context);
        mMessageView.setTextColor(0xff666666);
        mMessageView.setTextSize(15f);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setPadding(dp2px(20), dp2px(20), dp2px(20), dp2px(20));
        root.addView(mMessageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View line = new View(context);
        line.setBackgroundColor(0xffe5e5e5);
        // One-pixel rule above the buttons; the height is raw pixels, not dp.
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(46)));

        // Negative on the left, positive on the right. Both have zero width and weight 1, so they
        // split the row evenly; a lone visible button fills the row because GONE views take no
        // share.
        mNegativeButton = createButton(context, 0xff666666);
        mNegativeButton.setVisibility(View.GONE);
        buttons.addView(mNegativeButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        mButtonDivider = new View(context);
        mButtonDivider.setBackgroundColor(0xffe5e5e5);
        mButtonDivider.setVisibility(View.GONE);
        buttons.addView(mButtonDivider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));

        mPositiveButton = createButton(context, 0xffff5a5f);
        mPositiveButton.setVisibility(View.GONE);
        buttons.addView(mPositiveButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        // Panel width is four fifths of the screen width in pixels, e.g. 1080 * 4 / 5 = 864 px.
        // Multiplying first keeps integer division from truncating early.
        setContentView(root, new ViewGroup.LayoutParams(
                context.getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (getWindow() != null) {
            // Clears the default window background so the panel's rounded corners show through.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private TextView createButton(Context context, int color) {
        TextView button = new TextView(context);
        button.setTextColor(color);
        button.setTextSize(16f);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    public ConfirmDialog setTitle(String title) {
        mTitleView.setText(title);
        // A null or empty title hides the row, leaving the message's own top padding.
        mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public ConfirmDialog setMessage(String message) {
        // The message view stays visible even for null or empty text.
        mMessageView.setText(message);
        return this;
    }

    public ConfirmDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(mPositiveButton, text, listener);
        return this;
    }

    public ConfirmDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(mNegativeButton, text, listener);
        return this;
    }

    // 没有传监听的按钮只负责关闭对话框
    private void setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // Each call replaces the button's earlier click handler. When a listener is given, the
        // dialog stays open unless that listener dismisses it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        // Re-checked whenever a button is set. Nothing here hides a button again, so once both
        // setters have run the divider stays visible.
        boolean both = mPositiveButton.getVisibility() == View.VISIBLE
                && mNegativeButton.getVisibility() == View.VISIBLE;
        mButtonDivider.setVisibility(both ? View.VISIBLE : View.GONE);
    }

    private int dp2px(int dp) {
        // Rounds to the nearest pixel: 6 dp at density 2.75 is 16.5 + 0.5, truncated to 17 px.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
