/*
 * Draws the letters A to Z and "#" evenly down the view's height, and maps touches to letters. A
 * touch reports a letter to the listener only when it moves onto a different letter, and shows
 * that letter in the optional text view. Lifting or cancelling the touch clears the highlight and
 * hides the text view. The highlighted letter, mChoose, is shared between dispatchTouchEvent,
 * which sets it, and onDraw, which paints it white.
 */
package com.taltatia.ddoctor.search.searcheditbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index at the side of a pinyin-sorted list: touching a letter tells the listener and shows the
 * letter in the given text view while the finger is down.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    /**
     * 27 entries. Both drawing and touch mapping divide the height by this count, so adding a
     * letter changes both together.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener mListener;
    private TextView mTextDialog;
    /**
     * Index into LETTERS of the highlighted letter; -1 when nothing is pressed.
     */
    private int mChoose = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12sp-like sizing in pixels. For example, a density of 2.0 gives a text size of 24.
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textDialog) {
        mTextDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a height of 540 gives slots of 20 px. "A" has its baseline at 20 - 5 = 15
        // and "#" at 540 - 5 = 535, which puts each letter in the lower part of its slot.
        float itemHeight = getHeight() * 1f / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChoose ? Color.WHITE : Color.GRAY);
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 1) - itemHeight / 4, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Maps y to a slot. For example, y = 100 in a 540 px view gives 100 / 540 * 27 = 5, which
        // is "F". A zero height gives -1, and the range check below ignores it.
        int index = getHeight() == 0 ? -1 : (int) (event.getY() / getHeight() * LETTERS.length);
        // Up or cancel always clears the selection, whatever the position, so the text view does
        // not stay visible.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
        } else if (index != mChoose && index >= 0 && index < LETTERS.length) {
            mChoose = index;
            if (mListener != null) {
                mListener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (mTextDialog != null) {
                mTextDialog.setText(LETTERS[index]);
                mTextDialog.setVisibility(View.VISIBLE);
            }
        }
        // Redraws so the highlight follows mChoose, including its clearing on release.
        invalidate();
        // Claiming every event keeps the move and up events coming to this view after the first
        // down.
        return true;
    }
}
