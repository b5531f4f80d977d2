/*
 * Base fragment for a single list screen whose data is loaded in pages by network requests. The
 * lifecycle fixes the call order. onCreate stores the activity as mContext and runs preInit.
 * onCreateView inflates the subclass layout plus a hidden footer, then passes the root to
 * initView(View). onActivityCreated then calls initData, so subclasses can rely on their views
 * existing when loading starts. mOffset and mLimit hold paging state shared with subclasses.
 */
package com.taltatia.ddoctor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseFragment;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class NoTabFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, Response.ErrorListener,
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
	/**
	 * Page size: subclasses send it as the request limit and advance mOffset by it for each
	 * further page.
	 */
	protected static final int mLimit = 10;
	protected int mOffset = 0;
	protected RelativeLayout footerview;
	protected TextView footerviewTxt;
	protected Context mContext;
	protected int mFrom = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onCreateView, which inflates every view with it.
		mContext = getActivity();

		preInit(savedInstanceState);
	}

	@Override
	protected void initView() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = View.inflate(mContext, getLayoutId(), null);
		footerview = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.item_footer_view, null);
		footerviewTxt = (TextView) footerview.findViewById(R.id.txtData);
		footerviewTxt.setText("正在加载...");
		footerview.setVisibility(View.INVISIBLE);
		initView(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();

	}

	public int getFrom() {
		return mFrom;
	}

	public void setFrom(int from) {
		mFrom = from;
	}

	@Override
	protected abstract int getLayoutId();

	protected abstract void initView(View view);

	protected abstract void initData();

	protected void preInit(Bundle savedInstanceState) {
	}

	public void onUpdate(Object object) {
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Default error handling only hides the footer; subclasses that show more loading state
		// override this.
		footerview.setVisibility(View.INVISIBLE);
	}
}
