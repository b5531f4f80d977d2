/*
 * Feeds a ViewPager from a fixed list of BaseFragment pages, and each page's tab title comes from
 * its fragment's getTitle. The constructor keeps the caller's list by reference rather than
 * copying it. getItemPosition reports every page as gone, so a notifyDataSetChanged call makes the
 * pager ask for its items again.
 */
package com.taltatia.ddoctor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.taltatia.ddoctor.base.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class NavViewPagerAdaper extends FragmentPagerAdapter{

    private List<BaseFragment> m_fragments = null;

    public NavViewPagerAdaper(FragmentManager fm, ArrayList<BaseFragment> fragments) {
        super(fm);
        m_fragments = fragments;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return m_fragments.get(position).getTitle();
    }

    @Override
    public Fragment getItem(int arg0) {
        return m_fragments.get(arg0);
    }

    @Override
    public int getCount() {
        return m_fragments.size();
    }
    
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
