/*
 * Abstract card container that inflates the layout named by the subclass during construction, then
 * calls initView so the subclass can look up its views; setInfo is the subclass's entry point for
 * binding data.
 */
package com.taltatia.ddoctor.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseCardView extends FrameLayout {

	protected View mInnerView;

	public BaseCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// With a non-null root, inflate attaches the layout to this card and returns the card
		// itself, so mInnerView is this view, not the layout's root.
		mInnerView = LayoutInflater.from(context).inflate(getLayoutId(), this);
		initView();
	}

	public BaseCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInnerView = LayoutInflater.from(context).inflate(getLayoutId(), this);
		initView();
	}

	public BaseCardView(Context context) {
		super(context);
		// With no parent, inflate returns the detached layout root, which callers must place
		// themselves through getInnerView.
		mInnerView = LayoutInflater.from(context).inflate(getLayoutId(), null);
		initView();
	}

	public final View findInnerViewById(int id) {
		return mInnerView.findViewById(id);
	}

	public final View getInnerView() {
		return mInnerView;
	}

	public final View getInnerViewForRecyclerView() {
		RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mInnerView.setLayoutParams(lp);
		return mInnerView;
	}

	/**
	 * Called from the constructors before subclass field initializers run, so implementations must
	 * not depend on subclass fields.
	 */
	public abstract int getLayoutId();

	protected abstract void initView();

	public abstract void setInfo(Object o);
}
