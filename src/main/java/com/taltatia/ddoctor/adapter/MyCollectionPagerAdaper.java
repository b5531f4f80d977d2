/*
 * Supplies a two-page ViewPager for the user id passed in. Position 0 builds a PostFollowFragment
 * and any other position a PostReplyFragment, both created with that seeuid, and each page has a
 * fixed title.
 */
package com.taltatia.ddoctor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.taltatia.ddoctor.fragment.PostFollowFragment;
import com.taltatia.ddoctor.fragment.PostReplyFragment;

public class MyCollectionPagerAdaper extends FragmentPagerAdapter {
	private FragmentManager fragmentManager;
	private long seeuid;
	public MyCollectionPagerAdaper(FragmentManager fm,long seeuid) {
		super(fm);
		fragmentManager = fm;
		this.seeuid=seeuid;
	}

	 @Override
     public CharSequence getPageTitle(int position) {
     	return (position == 0) ? "贴子" : "回复";
     }
	
	 @Override
     public Fragment getItem(int position) {
		 if(position == 0){
			 return PostFollowFragment.newInstance(seeuid);
		 }
		 return PostReplyFragment.newInstance(seeuid); 
     }
	
	@Override
	public int getCount() {
		return 2;
	}
	
	@Override  
	public int getItemPosition(Object object) {  
	    // POSITION_NONE makes every page count as changed, so notifyDataSetChanged re-instantiates
	    // both pages.
	    return POSITION_NONE;  
	}  

}
