/*
 * Shows a grid of image thumbnails for a list of ids passed in the launching intent, and opens a
 * full image viewer when one is tapped. onCreate hands the ids to PhotoGridAdapter and builds
 * mLargeImageList from the same ids in the same order. onItemClick reads the tapped id back from
 * the adapter and passes its URL and the whole list to ImageActivity.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.ImageActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Intent extra key under which callers put the ArrayList of image ids.
     */
    public static final String KEY_IMAGE_LIST = "image_list";
    private PhotoGridAdapter mPhotoAdapter;
    /**
     * URL from Utils.getImageUrl for each id, in grid order; it stays empty when no ids arrive,
     * and it is sent whole on every tap.
     */
    private ArrayList<String> mLargeImageList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_grid);
        mRootView.setBackgroundColor(0x00000000);
        setTitle(R.string.photo_browser);
        Bundle args = getIntent().getExtras();
        ArrayList<String> pidList = args.getStringArrayList(KEY_IMAGE_LIST);
        mPhotoAdapter = new PhotoGridAdapter(this);
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setAdapter(mPhotoAdapter);
        gridView.setOnItemClickListener(this);
        // A null or empty list leaves the adapter with zero items, so the grid shows nothing and
        // no click can happen.
        if (pidList != null && pidList.size() > 0) {
            mPhotoAdapter.addData(pidList);
            for (String pid : pidList) {
                mLargeImageList.add(Utils.getImageUrl(pid));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are appended in order, so a grid position indexes the same id here and in
        // mLargeImageList.
        String url = Utils.getImageUrl(mPhotoAdapter.getItem(position));
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("imgsrc", url);
        intent.putStringArrayListExtra("images", mLargeImageList);
        startActivity(intent);
    }

    private static class PhotoGridAdapter extends BaseAdapter {

        private static final int MAX_IMAGE_PER_ROW = 4;

        private Context mContext;

        private List<String> mImageList = new ArrayList<String>();
        private ImageLoader mImageLoader;

        /**
         * One params instance is shared by every cell, so all cells get the same square size.
         */
        private AbsListView.LayoutParams mLayoutParams;

        public PhotoGridAdapter(Context context) {
            mContext = context;
            mImageLoader = NetworkRequest.getImageLoader();

            DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();
            int widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            // 10 dp in pixels, rounded to nearest: at density 3 this is 30.
            int screenPadding = (int) ((10) * density + 0.5f);
            // Fits four cells and five gaps across the screen: at 1080 px with padding 30, (1080 -
            // 5*30) / 4 = 232.5, truncated to 232 px per side.
            int size = (int) ((widthPixels - (MAX_IMAGE_PER_ROW + 1) * screenPadding)
                    * 1.f / MAX_IMAGE_PER_ROW);
            mLayoutParams = new AbsListView.LayoutParams(size, size);
        }

        /**
         * Appends rather than replaces, then tells the grid to redraw.
         */
        public void addData(List<String> imageList) {
            mImageList.addAll(imageList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public String getItem(int position) {
            return mImageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NetworkImageView itemView;
            // Cells are built once and reused; a recycled view keeps its params and scale type and
            // only gets a new URL below.
            if (convertView == null) {
                itemView = new NetworkImageView(mContext);
                itemView.setLayoutParams(mLayoutParams);
                itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                itemView = (NetworkImageView) convertView;
            }

            String pid = getItem(position);
            // Cells load the thumbnail URL for the id, while the viewer gets the Utils.getImageUrl
            // value.
            String imageUrl = Utils.getThumbImageUrl(pid);
            itemView.setImageUrl(imageUrl, mImageLoader);
            itemView.setDefaultImageResId(R.drawable.default_pic);
            return itemView;
        }

    }
}
