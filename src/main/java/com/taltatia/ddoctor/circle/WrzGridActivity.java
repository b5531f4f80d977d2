/*
 * Shows a grid of badge icons, one per CircleManager passed in the image_list extra, and opens
 * GloryActivity with that manager's details when a badge is tapped. onCreate attaches the adapter
 * and click listener to the grid before loading the list into it. The adapter computes one square
 * cell size from the screen width in its constructor and reuses it for every cell.
 */
package com.taltatia.ddoctor.circle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.member.GloryActivity;
import com.taltatia.ddoctor.model.CircleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of img for wrz
 * 
 */
public class WrzGridActivity extends BaseActivity implements OnItemClickListener {
	/**
	 * Shared with UserPageActivity.onWrzMoreClicked; the value is a serialized list of
	 * CircleManager, not image URLs.
	 */
	public static final String KEY_IMAGE_LIST = "image_list";
	
	private WrzGridAdapter mWrzAdapter;

	private ArrayList<String> mImageList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrz_grid);
		mRootView.setBackgroundColor(Color.TRANSPARENT);
		setTitle(R.string.wrz_browser);
		
		@SuppressWarnings("unchecked")
		List<CircleManager> managerList = (List<CircleManager>)getIntent().getExtras().getSerializable(KEY_IMAGE_LIST);
		mWrzAdapter = new WrzGridAdapter(this);
		GridView gridView = (GridView) findViewById(R.id.grid_view);
		gridView.setAdapter(mWrzAdapter);
		gridView.setOnItemClickListener(this);
		if (managerList != null && managerList.size() > 0) {
			mWrzAdapter.addData(managerList);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		CircleManager manager = mWrzAdapter.getItem(position);
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		// Same role mapping as UserPageActivity: roles 0 to 2 become glory_type 11 to 13, and any
		// other role sends no glory_type.
		switch(manager.role){
		case 0:
			extras.putInt("glory_type", 11);
			break;
		case 1:
			extras.putInt("glory_type", 12);
			break;
		case 2:
			extras.putInt("glory_type", 13);
			break;
		}
		extras.putString("name", manager.name);
		extras.putString("circle_name", manager.circlename);
		extras.putLong("update_time", manager.updatetime);
		intent.setClass(WrzGridActivity.this, GloryActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
	}
	
	
	private static class WrzGridAdapter extends BaseAdapter {
		
		/**
		 * Used only to size cells, with seven paddings reserved for six columns.
		 */
		private static final int MAX_IMAGE_PER_ROW = 6;
		
		private List<CircleManager> mImageList = new ArrayList<CircleManager>();
		private Context mContext;
		private AbsListView.LayoutParams mLayoutParams;
		
		public WrzGridAdapter(Context context) {
			mContext = context;
			final Resources res = mContext.getResources();
			final DisplayMetrics dm = res.getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			final float scale = dm.density;
			// Converts 10 dp to pixels with rounding, for example 30 px at density 3.
			int padding = (int) (10 * scale + 0.5f);
			// With a 1080 px screen, (1080 - 30 * 7) / 6 gives 145 px square cells.
			int width = (int) ((screenWidth - padding * (MAX_IMAGE_PER_ROW + 1)) * 1.0f / MAX_IMAGE_PER_ROW);
			mLayoutParams = new AbsListView.LayoutParams(width, width);
		}
		
		public void addData(List<CircleManager> imageList) {
			// Appends rather than replaces, then notifies the grid to redraw.
			mImageList.addAll(imageList);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public CircleManager getItem(int position) {
			return mImageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		@SuppressLint("NewApi") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView itemView;
			// A recycled view keeps the layout params and scale type it was given when created.
			if (convertView == null) {
				itemView = new ImageView(mContext);
				itemView.setLayoutParams(mLayoutParams);
				itemView.setScaleType(ScaleType.CENTER_INSIDE);
			} else {
				itemView = (ImageView) convertView;
			}
			// Roles 0, 1 and 2 pick the wrz1, wrz2 and wrz3 backgrounds.
			if(getItem(position).role==0){
				itemView.setBackground(mContext.getResources().getDrawable(R.drawable.wrz1));
			}
			if(getItem(position).role==1)
				itemView.setBackground(mContext.getResources().getDrawable(R.drawable.wrz2));
			if(getItem(position).role==2)
				itemView.setBackground(mContext.getResources().getDrawable(R.drawable.wrz3));
			return itemView;
		}
	}
}
