/*
 * Shows a tabbed pager of posts collected by one user. initView reads the viewed user's id and an
 * origin code from the launching intent. When the origin is 203 it swaps in the signed-in user's
 * id and a first-person title. It then builds the pager adapter for that id and binds the tab
 * strip to the pager.
 */
package com.taltatia.ddoctor.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.MyCollectionPagerAdaper;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.view.widget.MyNavTabView;

public class MyCollectionPostActivity extends BaseActivity{
    private MyNavTabView mTabGroupView;
    private ViewPager mViewPager;
    MyCollectionPagerAdaper navViewPagerAdaper = null;
    private long mSeeuid;
    private int mFrom;
    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_favorite);
        BaseTitleBar titleView = (BaseTitleBar)findViewById(R.id.title_bar);
        Intent intent = getIntent();
        if (null != intent){
            // If the extra is missing, the id stays -1 and goes to the adapter unchanged unless
            // the origin is 203.
            mSeeuid = intent.getLongExtra("seeuid",-1);
            mFrom = intent.getIntExtra("from",-1);
        }
        // 203: opened for the current user's own collection
        if (mFrom == 203){
            mSeeuid = Config.getUserId(this);
            titleView.setTitle("我收藏的帖子");
        }else {
            titleView.setTitle("Ta收藏的帖子");
        }
        mTabGroupView = (MyNavTabView) findViewById(R.id.myfavorite_indicator);
        mViewPager = (ViewPager) findViewById(R.id.myfavorite_viewpager);
        // Keeps up to two pages on each side of the current one attached, so swiping between
        // nearby tabs does not recreate their fragments.
        mViewPager.setOffscreenPageLimit(2);
        if (navViewPagerAdaper == null) {
            // The adapter takes the id resolved above, so the override for origin 203 must happen
            // first.
            navViewPagerAdaper = new MyCollectionPagerAdaper(getSupportFragmentManager(),mSeeuid);
            mViewPager.setAdapter(navViewPagerAdaper);
        }
        mTabGroupView.setViewPager(mViewPager);
        mTabGroupView.setOnPageChangeListener(null);
    }

}
