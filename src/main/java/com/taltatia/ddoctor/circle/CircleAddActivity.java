/*
 * Shows two tabs, recommended and hottest, each a CircleListFragment told which list to show by
 * circle_type 100 or 101. The tab strip and ViewPager mirror each other: a tab click moves the
 * pager, and a page change selects the tab. The header's right icon opens circle search.
 * TabsPagerAdapter keeps tabs in the order added, so the titles array and the addTab calls must
 * stay in the same order.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.view.OnTabClickedListener;

import java.util.ArrayList;

public class CircleAddActivity extends BaseActivity implements OnTabClickedListener {
    private TabGroupView mTabGroupView;
    private ViewPager mViewPager;

    private TabsPagerAdapter mPageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_add);
        setTitle(R.string.add_circle);

        setRightViewIcon(R.drawable.icon_search_blue);

        String[] titles = new String[]{
                getString(R.string.recommends),
                getString(R.string.hottest)
        };
        mTabGroupView = (TabGroupView) findViewById(R.id.tab_group);
        mTabGroupView.setOnTabSelectedListener(this);
        mTabGroupView.setBackgroundColor(Color.WHITE);
        mTabGroupView.setTitles(titles);

        // Tabs are added before setAdapter so the pager reads the full count; addTab itself does
        // not call notifyDataSetChanged.
        mPageAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this);
        Bundle b = new Bundle();
        b.putInt("circle_type", 100);
        mPageAdapter.addTab(CircleListFragment.class, b);
        Bundle b1 = new Bundle();
        b1.putInt("circle_type", 101);
        mPageAdapter.addTab(CircleListFragment.class, b1);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step when the user swipes instead of tapping.
                mTabGroupView.setTabSelected(position);
            }
        });
    }

    @Override
    public void onTabSelected(int position) {
        Log.i("test", "## index " + position);
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onRightViewClicked(View v) {
        Intent intent = new Intent(this, CircleSearchActivity.class);
        startActivity(intent);
    }

    /**
     * Pairs a fragment class with the arguments it is created with; both are fixed at
     * construction.
     */
    private static final class TabInfo {
        private final Class<?> clazz;
        private final Bundle args;

        public TabInfo(Class<?> _clazz, Bundle _args) {
            clazz = _clazz;
            args = _args;
        }
    }

    private static class TabsPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private final Context mContext;

        public TabsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        public void addTab(Class<?> clazz, Bundle args) {
            TabInfo tabInfo = new TabInfo(clazz, args);
            mTabs.add(tabInfo);
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
         * position yet; instantiate creates the class through its no-argument constructor and
         * attaches the args Bundle.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo tabInfo = mTabs.get(position);
            return Fragment.instantiate(mContext, tabInfo.clazz.getName(), tabInfo.args);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }
    }
}
