/*
 * Draws a row of five star bitmaps that shows a rating as full, half and empty stars. Callers may
 * set drawable ids and a height, then call setRating. setRating decodes the bitmaps, sizes one
 * star from the full star's aspect ratio and requests layout. onMeasure then sizes the view from
 * that star size, and onDraw fills each star slot from left to right.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.taltatia.ddoctor.R;

public class RatingView extends View {
    private static final int MAX_STAR_COUNT = 5;
    private int mStarId;
    private int mHalfStarId;
    private int mGrayStarId;
    private Bitmap mStar;
    private Bitmap mHalfStar;
    private Bitmap mGrayStar;
    private int mWidth;
    private int mHeight;
    private float mRating;
    private float mDensity;
    /**
     * Reused by every onDraw pass, so drawing allocates no new rectangle per star.
     */
    private final Rect rect = new Rect();

    public RatingView(Context context) {
        this(context, null);
    }

    public RatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final Resources resources = getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Cached once here so that dp2px can convert dp to pixels without looking up resources
        // again.
        mDensity = displayMetrics.density;
    }

    /**
     * Only stores the ids; no bitmaps are loaded until setRating runs.
     */
    public void setImageResource(int starId, int halfStarId, int grayStarId) {
        mStarId = starId;
        mHalfStarId = halfStarId;
        mGrayStarId = grayStarId;
    }

    public void setRating(float rating) {
        if (rating < 0) {
            mRating = 0;
        }
        if (rating > MAX_STAR_COUNT) {
            mRating = MAX_STAR_COUNT;
        }

        // A zero id means none was set, so a built-in drawable is used instead.
        if (mStarId == 0) {
            mStarId = R.drawable.ic_rate_yellow_full;
        }
        if (mHalfStarId == 0) {
            mHalfStarId = R.drawable.ic_rate_yellow_full;
        }
        if (mGrayStarId == 0) {
            mGrayStarId = R.drawable.ic_rate_yellow_empty;
        }

        final Resources resources = getResources();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // do not scale the bitmap
        options.inScaled = false;
        mStar = BitmapFactory.decodeResource(resources, mStarId, options);
        mHalfStar = BitmapFactory.decodeResource(resources, mHalfStarId, options);
        mGrayStar = BitmapFactory.decodeResource(resources, mGrayStarId, options);

        final int w = mStar.getWidth();
        final int h = mStar.getHeight();
        // With the built-in full star, the height is always reset to 12dp, so a value from
        // setHeight is ignored. With a custom star, setHeight must be called before setRating to
        // take effect.
        if (mStarId == R.drawable.ic_rate_yellow_full) {
            mHeight = dp2px(12);
            // The width keeps the bitmap's aspect ratio. For example, a 40x32 bitmap at a height
            // of 24px gives a width of 24*40/32 = 30.
            mWidth = (int) (mHeight * w * 1.0f / h);
        } else {
            if (mHeight == 0) {
                mHeight = dp2px(12);
            }
            mWidth = (int) (mHeight * w * 1.0f / h);
        }
        mRating = rating;
        requestLayout();
    }

    public void setHeight(int height){
        mHeight = dp2px(height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
    }

    private int measureLong(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);

        int specSize = MeasureSpec.getSize(measureSpec);

        int result;

        if (MeasureSpec.EXACTLY == specMode) {

            result = specSize;

        } else {

            // Five star widths plus padding plus 2px for each of the four gaps. At a width of 30
            // with no padding, this gives 158.
            result = getPaddingLeft() + getPaddingRight() + mWidth * MAX_STAR_COUNT + 2 * (MAX_STAR_COUNT -
                    1);

            if (MeasureSpec.AT_MOST == specMode) {

                result = Math.min(result, specSize);

            }

        }

        return result;
    }

    private int measureShort(int measureSpec) {

        int specMode = MeasureSpec.getMode(measureSpec);

        int specSize = MeasureSpec.getSize(measureSpec);

        int result;

        if (MeasureSpec.EXACTLY == specMode) {

            result = specSize;

        } else {

            result = getPaddingTop() + getPaddingBottom() + mHeight;

            if (MeasureSpec.AT_MOST == specMode) {

                result = Math.min(result, specSize);

            }

        }

        return result;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mStar is still null until setRating has decoded the bitmaps.
        if (mStar == null) {
            return;
        }

        int left = 0;
        // For a rating of 3.5, stars 0 to 2 are full, star 3 gets the half bitmap and star 4 is
        // gray. For a rating of 5, fullCount is 5, so every star is full.
        final int fullCount = (int) Math.floor(mRating);
        for (int i = 0; i < MAX_STAR_COUNT; i++) {
            rect.left = left;
            rect.top = 0;
            rect.right = left + mWidth;
            rect.bottom = mHeight;

            if (i < fullCount) {
                canvas.drawBitmap(mStar, null, rect, null);
            } else if (i == fullCount) {
                // A fraction of 0.1 or less shows as an empty star, so a rating of 3.05 draws
                // three full stars.
                canvas.drawBitmap(mRating - fullCount > 0.1 ? mHalfStar : mGrayStar, null, rect, null);
            } else {
                canvas.drawBitmap(mGrayStar, null, rect, null);
            }
            left += mWidth;
        }
    }

    private int dp2px(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 12dp at a
        // density of 1.5 gives 18.
        return (int) (dp * mDensity + 0.5f);
    }
}
