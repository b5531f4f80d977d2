package com.taltatia.ddoctor.ask;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of the ask screen: tells its listener when the soft keyboard shows or hides,
 * seen as the layout shrinking or growing by more than a keyboard's least height.
 */
public class MainLayout extends RelativeLayout {

    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    private IKeyboardListener mListener;

    public interface IKeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    public MainLayout(Context context) {
        super(context);
    }

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeyboardListener(IKeyboardListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener == null || oldh == 0 || w != oldw) {
            return;
        }
        int threshold = (int) (KEYBOARD_MIN_HEIGHT_DP * getResources().getDisplayMetrics().density);
        if (oldh - h > threshold) {
            mListener.onKeyboardShown();
        } else if (h - oldh > threshold) {
            mListener.onKeyboardHidden();
        }
    }
}
