/*
 * Draws a single text label centered on a filled rectangle, switching to a highlight fill and
 * white text when selected. setTagText sets the text and requests a new layout; onMeasure sizes
 * the view from the text's width and font height plus padding unless the parent gives an exact
 * size; onDraw paints the fill, then the text. The normal fill comes from mFillColor, while
 * selection is kept in mSelected and only changes what onDraw paints.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class TagView extends View {

    private static final int FILL_COLOR_SELECTED = 0xFF28CCD7; // blue
    private static final int FILL_COLOR_NORMAL = 0xFFF3F3F3; // gray

    private static final int TEXT_COLOR_NORMAL = 0xFF999999;

    /**
     * Center alignment makes the x passed to drawText the middle of the text.
     */
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String mText; // text to draw
    private int mFillColor = FILL_COLOR_NORMAL;
    private boolean mSelected;

    public TagView(Context context) {
        super(context);
        init();
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Sets the view background once from the initial fill; later setFillColor calls only
        // change what onDraw paints.
        setBackgroundColor(mFillColor);
        float density = getResources().getDisplayMetrics().density;
        mTextPaint.setColor(TEXT_COLOR_NORMAL);
        // 15 scaled by display density, so 45 px at density 3.
        mTextPaint.setTextSize(15 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setFillColor(int color) {
        // Read in onDraw when not selected; no redraw is requested here.
        mFillColor = color; // only support bg-color for now.
    }

    public void setTagText(String text) {
        mText = text;
        requestLayout();
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets a default size first; setMeasuredDimension then replaces it with the
        // text-based one.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no text nothing is painted here, so only the background set in init shows, whatever
        // the selection.
        if (TextUtils.isEmpty(mText)) {
            return;
        }

        int color = mSelected ? FILL_COLOR_SELECTED : mFillColor;
        canvas.drawColor(color); // fill background color

        // draw content
        int width = getWidth();
        int height = getHeight();
        float x = width / 2.f;
        // Places the baseline so the text box is centered vertically: with height 100, ascent -40
        // and descent 10, y = 50 - (-30 / 2) = 65.
        float y = height / 2.f - (mTextPaint.descent() + mTextPaint.ascent()) / 2.f;
        mTextPaint.setColor(mSelected ? 0xFFFFFFFF : TEXT_COLOR_NORMAL);
        canvas.drawText(mText, x, y, mTextPaint);
    }

    private int measureWidth(int widthSpec) {
        int width = 0;
        int specMode = MeasureSpec.getMode(widthSpec);
        int specSize = MeasureSpec.getSize(widthSpec);
        if (MeasureSpec.EXACTLY == specMode) {
            // We were told how big to be
            width = specSize;
        } else {
            // Measure the text
            int textWidth = 0;
            if (!TextUtils.isEmpty(mText)) {
                textWidth = (int) mTextPaint.measureText(mText);
            }
            // For example, text 90 px wide with no side padding under AT_MOST 60 gives min(90, 60)
            // = 60.
            width = textWidth + getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.AT_MOST == specMode) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                width = Math.min(width, specSize);
            }
        }
        return width;
    }

    private int measureHeight(int heightMeasureSpec) {
        int height;

        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.EXACTLY == specMode) {
            // We were told how big to be
            height = specSize;
        } else {
            // Measure the text (beware: ascent is a negative number)
            int textHeight = 0;
            if (!TextUtils.isEmpty(mText)) {
                // Font height as descent plus the magnitude of ascent, each truncated to int; it
                // depends on text size only, not on the characters.
                textHeight = ((int) Math.abs(mTextPaint.descent())) + ((int) Math.abs(mTextPaint.ascent()));
            }
            // TagGroupView sets 10 dp top and bottom padding, which is added here.
            height =  textHeight + getPaddingTop() + getPaddingBottom();

            if (MeasureSpec.AT_MOST == specMode) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                height = Math.min(height, specSize);
            }
        }
        return height;
    }
}
