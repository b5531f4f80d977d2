/*
 * Overlay built in code: a centred column with an indeterminate spinner above a grey hint that
 * starts as the loading string. setError hides the spinner and shows the given error text instead;
 * nothing shown here brings the spinner back.
 */
package com.taltatia.ddoctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltatia.ddoctor.R;

/**
 * 页面加载中的遮罩：转圈 + 提示文字，出错时只显示错误提示
 */
public class LoadingView extends FrameLayout {

    /**
     * Public so callers can change the hint directly. Its id tv_empty_tip, like progress_bar on
     * the spinner, allows lookup by id.
     */
    public TextView textView;
    private ProgressBar mProgressBar;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 拦截点击，避免穿透到下面的内容
        setClickable(true);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        mProgressBar = new ProgressBar(context);
        mProgressBar.setId(R.id.progress_bar);
        mProgressBar.setIndeterminate(true);
        int size = dp2px(36);
        layout.addView(mProgressBar, new LinearLayout.LayoutParams(size, size));

        textView = new TextView(context);
        textView.setId(R.id.tv_empty_tip);
        textView.setTextColor(0xff999999);
        textView.setTextSize(14f);
        textView.setGravity(Gravity.CENTER);
        textView.setText(R.string.loading);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp2px(10);
        layout.addView(textView, textParams);

        // The column wraps its content and is centred, so the frame can fill its parent while the
        // content stays in the middle.
        addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setError(String tips) {
        // GONE rather than INVISIBLE, so the column shrinks to the text and the text is
        // re-centred.
        mProgressBar.setVisibility(View.GONE);
        textView.setText(tips);
        textView.setVisibility(View.VISIBLE);
    }

    private int dp2px(int dp) {
        // Rounds to the nearest pixel, e.g. 36 dp at density 1.5 gives 54 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
