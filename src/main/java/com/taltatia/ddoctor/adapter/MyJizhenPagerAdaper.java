/*
 * Feeds a two-page ViewPager for one user: page 0, titled "提问", is a new MyJizhenFragment, and
 * page 1, titled "回答", is a new MyJizhenReplyFragment, both built from the constructor's uid.
 */
package com.taltatia.ddoctor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.taltatia.ddoctor.fragment.MyJizhenFragment;
import com.taltatia.ddoctor.fragment.MyJizhenReplyFragment;

public class MyJizhenPagerAdaper extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    private long seeuid;

    public MyJizhenPagerAdaper(FragmentManager fm, long uid) {
        super(fm);
        this.fragmentManager = fm;
        this.seeuid = uid;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "提问" : "回答";
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? MyJizhenFragment.newInstance(seeuid) : MyJizhenReplyFragment.newInstance(seeuid);
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * POSITION_NONE marks every page as gone whenever notifyDataSetChanged runs, so the pager
     * tears down and re-instantiates its pages.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
