/*
 * A fixed-height horizontal tab strip. It holds a RecyclerView with fade overlays pinned to its
 * left and right edges. Subclasses supply the height, fade widths and fade backgrounds through
 * abstract getters. init calls the background getters during construction, so those getters must
 * not depend on subclass fields. The fade views are added after the list, so they draw over it.
 */
package com.taltatia.ddoctor.base.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseTabView extends ViewGroup {
    private RecyclerView recyclerView;
    /**
     * Protected so subclasses can query visible positions; it is the same manager scrollTo uses.
     */
    protected LinearLayoutManager linearLayoutManager;

    protected View leftFadeView;
    protected View rightFadeView;

    public BaseTabView(Context context) {
        super(context);
        init(context);
    }

    public BaseTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseTabView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        recyclerView = new RecyclerView(getContext());
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        addView(recyclerView);
        leftFadeView = new View(getContext());
        leftFadeView.setBackgroundResource(getLeftFadeBgResId());
        addView(leftFadeView);
        rightFadeView = new View(getContext());
        rightFadeView.setBackgroundResource(getRightFadeBgResId());
        addView(rightFadeView);
    }

    /**
     * Smooth-scrolls to an adapter position. The RecyclerView.State is a fresh, empty one rather
     * than the list's own.
     */
    public void scrollTo(int position){
        linearLayoutManager.smoothScrollToPosition(recyclerView,new RecyclerView.State(),position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getMyHeight());
        leftFadeView.measure(MeasureSpec.makeMeasureSpec(getLeftFadeWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        rightFadeView.measure(MeasureSpec.makeMeasureSpec(getRightFadeWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        recyclerView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed from (0,0), so padding shrinks their size but does not offset them.
        recyclerView.layout(0, 0, recyclerView.getMeasuredWidth(), recyclerView.getMeasuredHeight());
        leftFadeView.layout(0, 0, leftFadeView.getMeasuredWidth(), leftFadeView.getMeasuredHeight());
        // The right fade's right edge is aligned with the view's full measured width.
        rightFadeView.layout(getMeasuredWidth() - rightFadeView.getMeasuredWidth(), 0, getMeasuredWidth(), rightFadeView.getMeasuredHeight());
    }

    protected abstract int getMyHeight();

    protected abstract int getLeftFadeBgResId();

    protected abstract int getRightFadeBgResId();

    protected abstract int getLeftFadeWidth();

    protected abstract int getRightFadeWidth();
}
