/*
 * Base for card widgets whose layout comes from a subclass via getLayoutId. The constructor
 * inflates that layout, tags the inner view with this card, finds an optional loading text view,
 * then calls initView. When built in code (no attrs, zero style) the layout stays detached so
 * getInnerViewForRecyclerView can hand it to a RecyclerView. When built from XML it is inflated
 * into this frame. initView runs inside the superclass constructor, so it runs before any subclass
 * field initializers.
 */
package com.taltatia.ddoctor.base.widget.refreshlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.widget.BaseTextView;

public abstract class BaseCardView extends FrameLayout {
    /**
     * Resource id used as a view-tag key, so code holding only the inner view can recover its
     * owning card with getTag(TAG).
     */
    public static final int TAG = R.id.card_loading;
    protected BaseTextView mCardLoadingView;
    protected int postion;
    protected View mInnerView;
    protected Context mContext = getContext();

    public BaseCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The one-argument constructor lands here. The layout is inflated with a null root, so it
        // is not attached and its root layout params are dropped. The else branch attaches it, and
        // inflate then returns this frame itself, not the layout root.
        if (attrs == null && defStyle == 0)
            mInnerView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        else
            mInnerView = LayoutInflater.from(context).inflate(getLayoutId(), this);
        mInnerView.setTag(TAG, this);
        // Null when the layout has no card_loading view. A view of another type with that id fails
        // this cast.
        mCardLoadingView = (BaseTextView) findInnerViewById(R.id.card_loading);
        if (mCardLoadingView != null)
            mCardLoadingView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        // Called last so subclasses can already use findInnerViewById and mCardLoadingView.
        initView();
    }

    public BaseCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCardView(Context context) {
        this(context, null, 0);
    }


    public abstract int getLayoutId();

    protected abstract void initView();

    public abstract void setInfo(Object o);

    public final View findInnerViewById(int id) {
        return mInnerView.findViewById(id);
    }

    public final View getInnerView() {
        return mInnerView;
    }

    /**
     * Replaces any existing params with full width and wrapped height. A detached inner view has
     * none, and RecyclerView needs its own params type.
     */
    public final View getInnerViewForRecyclerView() {
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        mInnerView.setLayoutParams(lp);
        return mInnerView;
    }

    public final void setInnerViewForRecyclerViewWidth(int width) {
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.WRAP_CONTENT);
        mInnerView.setLayoutParams(lp);
    }


    protected String getRefreshLoadingText() {
        return "加载中...";
    }

    protected String getRefreshNoMoreText() {
        return "暂无更多";
    }

    /**
     * The show flag sets visibility, and isEnd chooses the no-more text over the loading text. The
     * call does nothing when the layout has no loading view.
     */
    public void showRefreshView(boolean show, boolean isEnd) {
        if (mCardLoadingView != null) {
            mCardLoadingView.setText(isEnd ? getRefreshNoMoreText() : getRefreshLoadingText());
            mCardLoadingView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Throws ClassCastException if the view's context is not a BaseActivity, for example a wrapped
     * context.
     */
    public final BaseActivity getBaseActivity() {
        return (BaseActivity) getContext();
    }
}
