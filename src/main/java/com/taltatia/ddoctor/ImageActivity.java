/*
 * Shows a list of image urls full screen in a swipeable pager on a black background, opening at
 * the page whose url equals the imgsrc extra. The inner adapter makes one ImageView per page,
 * loads its url with Glide and finishes the activity when the image is tapped.
 */
package com.taltatia.ddoctor;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Full screen pictures: "images" (urls) paged, starting at "imgsrc"; a tap closes it.
 */
public class ImageActivity extends AppCompatActivity {

    private ArrayList<String> mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String imgsrc = null;
        if (extras != null) {
            mImages = extras.getStringArrayList("images");
            imgsrc = extras.getString("imgsrc");
        }
        // Missing extras or a missing images list leave an empty list, so the adapter never sees
        // null.
        if (mImages == null) {
            mImages = new ArrayList<String>();
        }
        // With no list but an imgsrc, that one url becomes the only page.
        if (mImages.isEmpty() && imgsrc != null) {
            mImages.add(imgsrc);
        }

        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new ImagePagerAdapter());
        // indexOf returns -1 when imgsrc is null or not in the list, and the clamp then opens the
        // first page.
        int index = mImages.indexOf(imgsrc);
        pager.setCurrentItem(index < 0 ? 0 : index);
        setContentView(pager);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its ImageView itself, which instantiateItem returns and
            // destroyItem removes.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Glide.with(ImageActivity.this).load(mImages.get(position)).into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
