/*
 * Lays out children in a grid with a set column count, filling each row left to right in child
 * order. onMeasure works out the row count, measures each child, then gives every child an equal
 * column width and a row height. onLayout places the children at those sizes, and onDraw can draw
 * divider lines between rows and columns. onMeasure writes mRows and onDraw reads it, so the
 * dividers follow the last measurement. Children must carry TagTableLayout.LayoutParams, because
 * measure and layout cast to that type.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TagTableLayout extends ViewGroup {
    /**
     * Default row and column counts; onMeasure replaces the row count and setColumns replaces the
     * column count.
     */
    protected static final int ROW_COUNT = 2;
    protected static final int COLUMN_COUNT = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mNeedDivider;
    private int mColumns = COLUMN_COUNT;
    private int mRows = ROW_COUNT;
    /**
     * Insets divider lines from the edges, in pixels; setLineMargin does not invalidate, so a
     * change shows on the next draw.
     */
    private int mLineMargin;

    public TagTableLayout(Context context) {
        super(context);
        init();
    }

    public TagTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagTableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setNeedDivider(boolean needDivider) {
        mNeedDivider = needDivider;
        invalidate();
    }

    public void setLineMargin(int lineMargin) {
        mLineMargin = lineMargin;
    }

    /**
     * Columns must be positive, because onMeasure and onLayout divide by this value.
     */
    public void setColumns(int columns) {
        mColumns = columns;
        requestLayout();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Children inflated from XML get this class's LayoutParams, so the casts in measure and layout
     * hold.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    private void init() {
        // A ViewGroup skips onDraw by default; clearing this flag lets the dividers draw.
        setWillNotDraw(false);
        mPaint.setColor(0xffe3e3e3);
        mPaint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 0;
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int desiredHeight = 0;
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int childCount = getChildCount();
        // Rounds up. For example, 5 children in 2 columns give 2 rows plus 1, so 3 rows, and the
        // last row holds 5 - 2*2 = 1 child. With no children the row count is 0 and the loops
        // below do not run.
        mRows = childCount / mColumns;
        if (childCount % mColumns > 0) {
            mRows++;
        }
        final int lastRowChildCount = childCount - (mRows - 1) * mColumns;

        int total = 0;
        for (int i = 0; i < mRows; i++) {
            int childrenHeight = 0;
            int childrenWidth = 0;
            final int lastRow = mRows - 1;
            for (int c = 0; c < (i == lastRow ? lastRowChildCount : mColumns); c++) {
                int index = mColumns * i + c;
                final View childView = getChildAt(index);
                // The params are read even for GONE children, because the equal-width measure
                // below runs for them too.
                final LayoutParams layoutParams = (LayoutParams) childView.getLayoutParams();
                if (childView.getVisibility() != GONE) {
                    // The first measure, against the parent's specs, finds each child's natural
                    // size for the row's height and width.
                    measureChildWithMargins(childView, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    int childMeasuredWidth = childView.getMeasuredWidth();
                    int childMeasuredHeight = childView.getMeasuredHeight();

                    // The row height is the tallest child including its vertical margins.
                    final int tempHeight = childMeasuredHeight + layoutParams.topMargin + layoutParams.bottomMargin;
                    if (childrenHeight < tempHeight) {
                        childrenHeight = tempHeight;
                    }
                    childrenWidth += childMeasuredWidth;
                }
                // each child gets an equal share of the width left after margins
                int oldWidthSize = widthSize;
                // For example, a width of 600 with 2 columns and left and right margins of 10
                // leaves 580, so each child is measured at exactly 290.
                if (layoutParams.rightMargin > 0) {
                    oldWidthSize -= (mColumns - 1) * layoutParams.rightMargin;
                }
                if (layoutParams.leftMargin > 0) {
                    oldWidthSize -= (mColumns - 1) * layoutParams.leftMargin;
                }
                int widthSpec = MeasureSpec.makeMeasureSpec((int) (oldWidthSize * 1.0f / mColumns), MeasureSpec.EXACTLY);
                // The height is the row maximum reached up to and including this child, margins
                // included.
                int heightSpec = MeasureSpec.makeMeasureSpec(childrenHeight, MeasureSpec.EXACTLY);
                childView.measure(widthSpec, heightSpec);
            }
            // The desired width is the widest row's sum of natural widths from the first measure,
            // not the forced column widths.
            if (childrenWidth > desiredWidth) {
                desiredWidth = childrenWidth;
            }
            total += childrenHeight;
        }
        desiredHeight = total;

        // Under EXACTLY the parent's size wins; otherwise padding is added and AT_MOST caps the
        // result at the given size.
        if (MeasureSpec.EXACTLY == widthMode) {
            desiredWidth = widthSize;
        } else {
            desiredWidth = getPaddingLeft() + desiredWidth + getPaddingRight();
            if (MeasureSpec.AT_MOST == widthMode) {
                desiredWidth = Math.min(desiredWidth, widthSize);
            }
        }
        if (MeasureSpec.EXACTLY == heightMode) {
            desiredHeight = heightSize;
        } else {
            desiredHeight = getPaddingTop() + desiredHeight + getPaddingBottom();
            if (MeasureSpec.AT_MOST == heightMode) {
                desiredHeight = Math.min(desiredHeight, heightSize);
            }
        }
        desiredWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());
        desiredHeight = Math.max(desiredHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // onLayout recomputes the row count locally with the same round-up math instead of reading
        // mRows.
        int height = getPaddingTop();
        final int childCount = getChildCount();
        int rows = childCount / mColumns;
        if (childCount % mColumns > 0) {
            rows++;
        }
        final int lastRowChildCount = childCount - (rows - 1) * mColumns;
        for (int i = 0; i < rows; i++) {
            int left = getPaddingLeft();
            int childrenHeight = 0;
            final int lastRow = rows - 1;
            for (int c = 0; c < (i == lastRow ? lastRowChildCount : mColumns); c++) {
                int index = i * mColumns + c;
                final View childView = getChildAt(index);
                // A GONE child is skipped without advancing left, so the next child takes its
                // place in the row.
                if (childView.getVisibility() == GONE) {
                    continue;
                }
                final LayoutParams layoutParams = (LayoutParams) childView.getLayoutParams();
                int childMeasuredWidth = childView.getMeasuredWidth();
                int childMeasuredHeight = childView.getMeasuredHeight();

                final int tempHeight = childMeasuredHeight + layoutParams.topMargin + layoutParams.bottomMargin;
                if (childrenHeight < tempHeight) {
                    childrenHeight = tempHeight;
                }

                int childLeft = left + layoutParams.leftMargin;
                int childTop = height + layoutParams.topMargin;
                int childRight = childLeft + childMeasuredWidth;
                int childBottom = childTop + childMeasuredHeight;

                // left moves past the child's width plus both margins; because onMeasure gave
                // every child the same width, the columns line up.
                left = left + layoutParams.leftMargin + childMeasuredWidth + layoutParams.rightMargin;

                childView.layout(childLeft, childTop, childRight, childBottom);
            }
            // Each row is placed below the previous one by that row's tallest child including
            // margins.
            height += childrenHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // mRows comes from the last onMeasure call.
        final int row = mRows;
        final int column = mColumns;
        if (width == 0 || height == 0) {
            return;
        }

        if (!mNeedDivider) {
            return;
        }

        // Dividers split the whole view evenly rather than following the real row heights. For
        // example, a height of 300 with 3 rows puts horizontal lines at y=100 and 200, and a width
        // of 400 with 2 columns puts a vertical line at x=200 in each row, inset by mLineMargin.
        final float averageH = height * 1.0f / row;
        final float averageW = width * 1.0f / column;
        for (int i = 0; i < row; i++) {
            float startY = i * averageH;
            // No horizontal line is drawn above the first row.
            if (i > 0) {
                canvas.drawLine(mLineMargin, startY, width - mLineMargin, startY, mPaint);
            }
            for (int j = 0; j < column - 1; j++) {
                float startX = (j + 1) * averageW;
                canvas.drawLine(startX, startY + mLineMargin, startX, startY + averageH - mLineMargin, mPaint);
            }
        }
    }

    /**
     * Margin-aware params, so measureChildWithMargins and the margin arithmetic in measure and
     * layout apply.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
