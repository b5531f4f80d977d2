/*
 * Shows one user's emergency posts in a tabbed pager. It picks which user from the launching
 * intent, hands that id to the pager adapter, and then binds the tab strip to the pager.
 */
package com.taltatia.ddoctor.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.MyJizhenPagerAdaper;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.view.widget.MyNavTabView;

public class MyJizhenActivity extends BaseActivity {

	private MyNavTabView mTabGroupView;
	private ViewPager mViewPager;
	MyJizhenPagerAdaper navViewPagerAdaper = null;
	/**
	 * User whose posts are listed. It is -1 when the intent has no seeuid extra, and it is
	 * replaced by the logged-in user's id when mFrom is 203.
	 */
	private long seeuid;

	private int mFrom;

	@Override
	protected void initView() {

		setContentView(R.layout.activity_my_favorite);
		BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		Intent intent = getIntent();
		if (intent != null) {
			seeuid = intent.getLongExtra("seeuid", -1);
			mFrom = intent.getIntExtra("from", -1);
		}
		// 203: opened from the current user's own page
		if (mFrom == 203) {
			seeuid = Config.getUserId(MyJizhenActivity.this);
			titleView.setTitle("我的急诊");
		} else {
			titleView.setTitle("Ta的急诊");
		}

        mTabGroupView = (MyNavTabView) findViewById(R.id.myfavorite_indicator);
        mViewPager = (ViewPager) findViewById(R.id.myfavorite_viewpager);
		// Keeps up to two pages on each side of the current one alive, so switching tabs does not
		// rebuild their fragments.
		mViewPager.setOffscreenPageLimit(2);
		// The null check means the adapter, and the seeuid handed to it, is created at most once
		// per activity instance even if initView runs again.
		if (navViewPagerAdaper == null) {
			navViewPagerAdaper = new MyJizhenPagerAdaper(
					getSupportFragmentManager(), seeuid);
			mViewPager.setAdapter(navViewPagerAdaper);

		}
		mTabGroupView.setViewPager(mViewPager);
		mTabGroupView.setOnPageChangeListener(null);
	}

}
