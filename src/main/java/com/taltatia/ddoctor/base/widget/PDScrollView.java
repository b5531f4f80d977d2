/*
 * A ScrollView that passes each scroll position change to one optional listener, after the
 * standard ScrollView handling has run. Setting the listener to null stops the callbacks, because
 * the call is skipped when no listener is set.
 */
package com.taltatia.ddoctor.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PDScrollView extends ScrollView {

	public interface IScrollListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	private IScrollListener iScrollListener;

	public PDScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PDScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PDScrollView(Context context) {
		this(context, null, 0);
	}

	public void setIScrollListener(IScrollListener iScrollListener) {
		this.iScrollListener = iScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (null != this.iScrollListener) {
			iScrollListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

}
