/*
 * Feeds a two-page ViewPager with one user's posts: page 0, "发帖", is MyPostFragment and page 1,
 * "回帖", is MyPostReplyFragment, each created from the stored uid.
 */
package com.taltatia.ddoctor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.taltatia.ddoctor.fragment.MyPostFragment;
import com.taltatia.ddoctor.fragment.MyPostReplyFragment;

public class MyPostPagerAdaper extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    private long seeuid;

    public MyPostPagerAdaper(FragmentManager fm, long uid) {
        super(fm);
        this.fragmentManager = fm;
        this.seeuid = uid;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "发帖" : "回帖";
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? MyPostFragment.newInstance(seeuid) : MyPostReplyFragment.newInstance(seeuid);
    }

    /**
     * The count of 2 pairs with the ternaries in getPageTitle and getItem, which send every
     * position other than 0 to the reply page.
     */
    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
