/*
 * Places children from left to right and starts a new line when the next child would pass the
 * available width. Spacing between items and between lines is 8dp. The constructor also works out
 * a square cell size for four columns across the screen width, minus a 15dp margin on each side,
 * and keeps it in protected fields for subclasses. onMeasure runs the wrapping pass to add up line
 * heights and find the widest line, and onLayout repeats the same pass to place each child. Both
 * passes skip GONE children.
 */
package com.taltatia.ddoctor.base.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 从左到右排列子 View，一行放不下时换行。
 * itemWidth/itemHeight 是一行放 4 个方格时每格的边长，供图片格子类子类使用
 */
public class FlowLayout extends ViewGroup {

    private static final int COLUMNS = 4;

    protected int itemWidth;
    protected int itemHeight;
    protected int horizontalSpacing;
    protected int verticalSpacing;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 3 the spacing is
        // 24px and the margin 45px.
        horizontalSpacing = (int) (8 * density + 0.5f);
        verticalSpacing = horizontalSpacing;
        int margin = (int) (15 * density + 0.5f);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Example at 1080px width and density 3: (1080 - 90 - 72) / 4 = 918 / 4, which integer
        // division gives as 229.
        itemWidth = (screenWidth - margin * 2 - horizontalSpacing * (COLUMNS - 1)) / COLUMNS;
        itemHeight = itemWidth;
    }

    // 供子类接收页面的 onActivityResult
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED width gives no wrapping limit, so every visible child stays on one line.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        boolean firstLine = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The lineWidth > 0 guard means a child wider than the line still sits alone on its
            // own line, and an empty line is never closed.
            if (lineWidth > 0 && lineWidth + horizontalSpacing + childWidth > maxLineWidth) {
                // The first closed line adds only its height. Each later line also adds one
                // verticalSpacing above it.
                totalHeight += lineHeight + (firstLine ? 0 : verticalSpacing);
                firstLine = false;
                usedWidth = Math.max(usedWidth, lineWidth);
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? horizontalSpacing : 0) + childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // This closes the last open line. With no visible children, totalHeight and usedWidth stay
        // 0 and only the padding is measured.
        if (lineWidth > 0) {
            totalHeight += lineHeight + (firstLine ? 0 : verticalSpacing);
            usedWidth = Math.max(usedWidth, lineWidth);
        }

        // An EXACTLY width keeps the parent's size. Otherwise the widest line plus padding is
        // used, capped by an AT_MOST limit through resolveSize.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // x past the left padding means the line already holds a child, so a single over-wide
            // child is placed without wrapping first.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + verticalSpacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            // x moves past the child and the spacing after it, so the next check compares the next
            // child's right edge with maxRight.
            x += childWidth + horizontalSpacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without layout params are measured at their natural wrap-content size.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
