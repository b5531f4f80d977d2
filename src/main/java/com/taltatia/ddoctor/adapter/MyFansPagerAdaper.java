/*
 * Supplies a two-page ViewPager for the given user id. Position 0 builds a MyFollowFragment and
 * any other position a MyFansFragment, both created with that seeuid, and each page has a fixed
 * title.
 */
package com.taltatia.ddoctor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.taltatia.ddoctor.fragment.MyFansFragment;
import com.taltatia.ddoctor.fragment.MyFollowFragment;

public class MyFansPagerAdaper extends FragmentPagerAdapter {
	private FragmentManager fragmentManager;
	private long seeuid;
	public MyFansPagerAdaper(FragmentManager fm,long seeuid) {
		super(fm);
		fragmentManager = fm;
		this.seeuid=seeuid;
	}

	 @Override
     public CharSequence getPageTitle(int position) {
     	return (position == 0) ? "关注" : "粉丝";
     }
	
	 @Override
     public Fragment getItem(int position) {
		 if(position == 0){
			 return MyFollowFragment.newInstance(seeuid);
		 }
		 return MyFansFragment.newInstance(seeuid); 
     }
	
	@Override
	public int getCount() {
		return 2;
	}
	
	@Override  
	public int getItemPosition(Object object) {  
	    // Reporting every page as changed makes notifyDataSetChanged re-instantiate both pages.
	    return POSITION_NONE;  
	}  

}
