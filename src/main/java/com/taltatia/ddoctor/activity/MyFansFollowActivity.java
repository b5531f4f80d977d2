/*
 * Shows a tabbed pager of a user's fans and follows, opened on the tab named by the intent.
 * initView reads the starting tab, the viewed user's id and an origin code from the intent. When
 * the origin is 203 it replaces the id with the signed-in user's id and sets a first-person title.
 * It then creates the adapter for that id and attaches the tab strip to the pager.
 */
package com.taltatia.ddoctor.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.MyFansPagerAdaper;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseFragment;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.view.widget.MyNavTabView;

import java.util.ArrayList;

/**
 * 粉丝 和关注
 */
public class MyFansFollowActivity extends BaseActivity {

    private MyNavTabView mTabGroupView;
    private ViewPager mViewPager;
    MyFansPagerAdaper navViewPagerAdaper = null;
    private ArrayList<BaseFragment> listFragments = new ArrayList<BaseFragment>();
    private int index;
    private long seeuid;
    private int mFrom;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_favorite);
        BaseTitleBar titleBarView = (BaseTitleBar) findViewById(R.id.title_bar);
        Intent intent = getIntent();
        if (null != intent){
            // With no "index" extra the screen starts on tab 0, the first one.
            index = intent.getIntExtra("index",0);
            // Defaults to -1 when absent; that value reaches the adapter unless the origin is 203.
            seeuid = intent.getLongExtra("seeuid",-1);
            mFrom = intent.getIntExtra("from",-1);
        }
        // 203: opened for the current user's own friends
        if (mFrom == 203){
            seeuid = Config.getUserId(this);
            titleBarView.setTitle("我的好友");
        }else {
            titleBarView.setTitle("Ta的好友");
        }
        mTabGroupView = (MyNavTabView) findViewById(R.id.myfavorite_indicator);
        mViewPager = (ViewPager) findViewById(R.id.myfavorite_viewpager);
        mViewPager.setOffscreenPageLimit(listFragments.size());
        mViewPager.setCurrentItem(index);
        if (navViewPagerAdaper == null) {
            // Built with the id chosen above, so changing the order of the origin check and this
            // call would give the adapter the raw intent value.
            navViewPagerAdaper = new MyFansPagerAdaper(getSupportFragmentManager(),seeuid);
            mViewPager.setAdapter(navViewPagerAdaper);
        }
        mTabGroupView.setViewPager(mViewPager);
        // Selects the starting tab on the strip as well, so the highlighted tab matches the index
        // read from the intent.
        mTabGroupView.setCurrentItem(index);
        mTabGroupView.setOnPageChangeListener(null);
    }

}
