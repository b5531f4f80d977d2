/*
 * Draws a badge-style card: setTextInfo stores a type, a name cut to four characters, an optional
 * circle name and a date string, decodes a drawable chosen by type, then invalidates. onDraw uses
 * the doctor layout for type 10 and the other layout for any other type except -1. Layout
 * coordinates are given against a reference size (614x722 or 606x802) and scaled to the current
 * view width and height at draw time. Both draw paths share one Paint, so each sets the text
 * attributes it relies on before drawing.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.taltatia.ddoctor.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextInfoView extends View {

    private String mText;
    private String mCircleName;
    private String mDateText;
    private float mDensity;

    /**
     * Reference canvas sizes; every hard-coded coordinate below is divided by these and multiplied
     * by the real view size.
     */
    private final Point mDoctorSize = new Point(614, 722);
    private final Point mBangZhuSize = new Point(606, 802);

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private Bitmap mTextBitmap;

    /**
     * -1 means setTextInfo has not been called yet, so onDraw draws nothing.
     */
    private int mType = -1;

    public TextInfoView(Context context) {
        this(context, null);
    }

    public TextInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Resources res = getResources();
        mDensity = res.getDisplayMetrics().density;

        // These are only defaults. drawBangZhu overwrites color and typeface, while drawDoctor
        // resets only size and alignment, so it keeps whatever color and typeface were set last.
        mTextPaint.setColor(0xFFFFFE01);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(24 * mDensity);
    }

    public void setTextInfo(int type, String text, long createTime) {
        setTextInfo(type, text, null, createTime);
    }

    public void setTextInfo(int type, String text, String circleName, long createTime) {

        mType = type;
        mText = text;
        mCircleName = circleName;
        // Only the first four characters are kept, e.g. "abcdef" becomes "abcd".
        if (mText.length() > 4) {
            mText = mText.substring(0, 4);
        }

        if (!TextUtils.isEmpty(mCircleName) && mCircleName.length() > 4) {
            mCircleName = mCircleName.substring(0, 4);
        }

        // decode bitmap
        int id = (mType == 10) ? (R.drawable.yishi_3) : (mType == 11) ? (R.drawable.bangzhu_text) : (mType == 12) ? (R.drawable.zuohufa_text)
                : (R.drawable.youhufa_text);
        // Types 10, 11 and 12 each map to their own drawable; any other value gets the last one.
        mTextBitmap = BitmapFactory.decodeResource(getResources(), id);

        // get date
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // createTime is in seconds and is multiplied to get milliseconds. The fixed yyyy-MM-dd
        // pattern guarantees the three-part split("-") used by both draw paths.
        mDateText = dateFormat.format(new Date(createTime * 1000));

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Skips drawing before layout, when the scale factors would be zero.
        if (width == 0 || height == 0) {
            return;
        }

        if (mType == -1) {
            return;
        } else if (mType == 10) {
            drawDoctor(canvas);
        } else {
            drawBangZhu(canvas);
        }
    }

    private void drawBangZhu(Canvas canvas) {

        if (TextUtils.isEmpty(mText)) {
            return;
        }

        // draw bg
        drawBitmap(canvas, 79, 319, 449, mBangZhuSize);

        // draw text
        mTextPaint.setTextSize(12 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(0xFF303030);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Name and circle-name boxes sit on one row at reference y 360; the year, month and day
        // boxes below share reference y 677.
        drawBangZhuText(canvas, 204, 360, 95, 30, mText);
        if (!TextUtils.isEmpty(mCircleName)) {
            drawBangZhuText(canvas, 333, 360, 86, 30, mCircleName);
        }
        if (!TextUtils.isEmpty(mDateText)) {
            String[] date = mDateText.split("-");
            drawBangZhuText(canvas, 329, 677, 49, 30, date[0]);
            drawBangZhuText(canvas, 408, 677, 32, 30, date[1]);
            drawBangZhuText(canvas, 464, 677, 36, 30, date[2]);
        }

    }

    private void drawBangZhuText(Canvas canvas, float x, float y, float w, float h, String text) {

        int width = getWidth();
        int height = getHeight();

        // scale to view size
        x = x / mBangZhuSize.x * width;
        // Example: reference x 204 in a view 303 px wide gives 204 / 606 * 303 = 102 px.
        y = y / mBangZhuSize.y * height;
        w = w / mBangZhuSize.x * width;
        h = h / mBangZhuSize.y * height;

        // draw text
        x = w / 2 + x;
        // Ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // until the glyphs are vertically centered in the box.
        y = h / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2 + y;

        canvas.drawText(text, x, y, mTextPaint);
    }

    private void drawDoctor(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();

        // draw bg
        drawBitmap(canvas, 221, 72, 147, mDoctorSize);

        if (TextUtils.isEmpty(mText)) {
            return;
        }

        // draw name
        mTextPaint.setTextSize(24 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // scale to view size
        float x = 337.0f / 614.0f * width;
        float y = 161.0f / 722.0f * height;
        float w = 38.0f / 614.0f * width;
        // The 136-unit column is split into three slots, and h is the height of one slot.
        float h = 136.0f / 722.0f / 3 * height;

        // draw text
        x = w / 2 + x;
        y = h / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2 + y;

        // The name is drawn vertically: one character per slot, with y advancing by h each time.
        for (int i = 0; i < mText.length(); i++) {
            String word = mText.charAt(i) + "";
            canvas.drawText(word, x, y, mTextPaint);
            y += h;
        }

        if (TextUtils.isEmpty(mDateText)) {
            return;
        }

        // draw date
        String[] date = mDateText.split("-");
        mTextPaint.setTextSize(12 * mDensity);
        // Left alignment makes each date string start at its anchor, which the rotation then turns
        // downward.
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        drawDate(canvas, width, height, 125, 394, date[0]);
        drawDate(canvas, width, height, 125, 480, date[1]);
        drawDate(canvas, width, height, 125, 528, date[2]);
    }

    private void drawDate(Canvas canvas, int width, int height, float x, float y, String text) {

        // The save and restore keep the 90-degree rotation from affecting text drawn afterwards.
        canvas.save();

        x = x / 614.0f * width;
        y = y / 722.0f * height;
        // Rotates around the anchor itself, so the text runs downward from that point.
        canvas.rotate(90, x, y);
        canvas.drawText(text, x, y, mTextPaint);

        canvas.restore();
    }

    private void drawBitmap(Canvas canvas, float x, float y, float w, Point standardSize) {
        w = w / standardSize.x * getWidth();
        // Only the width is scaled to the view; the height follows the bitmap's aspect ratio.
        // Example: reference width 147 in a 307 px view gives 73.5, and a 200x100 bitmap then gets
        // 36.75.
        float h = w * mTextBitmap.getHeight() / mTextBitmap.getWidth();

        mRect.left = x / standardSize.x * getWidth();
        mRect.top = y / standardSize.y * getHeight();
        mRect.right = mRect.left + w;
        mRect.bottom = mRect.top + h;

        // A null source rect draws the whole bitmap, stretched into mRect.
        canvas.drawBitmap(mTextBitmap, null, mRect, null);
    }

    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Without an exact spec the size is only the padding, so the view needs a fixed or
        // match_parent size to show anything.
        if (MeasureSpec.EXACTLY == specMode) {
            result = specSize;
        } else {
            result = getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.AT_MOST == specMode) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (MeasureSpec.EXACTLY == specMode) {
            result = specSize;
        } else {
            // Same rule as measureWidth: with a non-exact spec the content adds nothing beyond the
            // vertical padding.
            result = getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.AT_MOST == specMode) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }
}
