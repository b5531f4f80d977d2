/*
 * Supplies a two-page ViewPager: position 0 builds a ShowPicFragment and any other position a
 * PostFragment, each with a fixed title. Two lookup methods reach pages that already exist by
 * scanning the fragment manager passed to the constructor.
 */
package com.taltatia.ddoctor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.taltatia.ddoctor.home.PostFragment;
import com.taltatia.ddoctor.home.ShowPicFragment;

import java.util.List;

public class HomePagerAdaper extends FragmentPagerAdapter {
	private FragmentManager fragmentManager;
	public HomePagerAdaper(FragmentManager fm) {
		super(fm);
		fragmentManager = fm;
	}

	 @Override
     public CharSequence getPageTitle(int position) {
     	return (position == 0) ? "晒萌图" : "宠经验";
     }
	
	 @Override
     public Fragment getItem(int position) {
		 if(position == 0){
			 return ShowPicFragment.newInstance();
		 }
		 return PostFragment.newInstance(); 
     }
	 
	/**
	 * Returns the first ShowPicFragment in the manager's fragment list, or null when none has been
	 * added yet.
	 */
	public ShowPicFragment getShowPicFragment(){
		 List<Fragment> fragments = fragmentManager.getFragments();
		 for(Fragment frag : fragments){
			 if(frag instanceof ShowPicFragment)
				 return (ShowPicFragment)frag;
		 }
		 return null;
	}
	
	public PostFragment getPostFragment(){
		 List<Fragment> fragments = fragmentManager.getFragments();
		 for(Fragment frag : fragments){
			 if(frag instanceof PostFragment)
				 return (PostFragment)frag;
		 }
		 return null;
	}
	@Override
	public int getCount() {
		return 2;
	}
	
	@Override  
	public int getItemPosition(Object object) {  
	    // POSITION_NONE makes the ViewPager treat every page as changed, so notifyDataSetChanged
	    // re-instantiates all pages.
	    return POSITION_NONE;  
	}  

}
