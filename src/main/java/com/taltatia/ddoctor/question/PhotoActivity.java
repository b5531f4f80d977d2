/*
 * Shows a list of images passed in through the intent as full-screen pages of a ViewPager, each
 * loaded through the Volley ImageLoader into a TouchImageView. The rotate buttons turn the bitmap
 * on the current page by 90 degrees on a background task. When the caller allows it, the delete
 * button removes the current page. Three lists stay in step: mImageList holds the pages still
 * shown, mImageIndex maps each page to its original slot, and returnValue holds the original
 * entries. A deleted entry's slot in returnValue is blanked, and the list is sent back as the
 * "list" result extra when the screen is left after any deletion.
 */
package com.taltatia.ddoctor.question;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片浏览，可旋转和删除
 */
public class PhotoActivity extends FragmentActivity implements View.OnClickListener {

    private ViewPager mViewPager;

    /**
     * Entries for the pages still shown, in page order. getCount and instantiateItem read it
     * directly, so removing an entry removes its page.
     */
    private ArrayList<String> mImageList;

    // 每张当前显示的图片在 returnValue 中的位置
    private ArrayList<Integer> mImageIndex;

    private ImageAdapter mAdpater;

    private View mRootView;
    private View mTransparentView;

    private View mBackBtn;
    private View mDelete;
    private View mButtonsLayout;
    private View mBigPicLayout;
    private View mSaveBtn;
    private View mDeleteBtn;
    private View mRotateLeftBtn;
    private View mRotateRightBtn;

    private String url;

    private Bitmap mCurrentBitmap;

    private RotateImageTask mRotateImageTask;

    private int mCurrentRotate = 0;

    private static final long MIN_LOADING_TIME = 60 * 15;

    private boolean isChange;

    /**
     * Same length and order as the incoming "pics" list for the whole session. A deleted entry
     * becomes "" instead of being removed, so the caller can match results to its own positions.
     */
    private ArrayList<String> returnValue;

    /**
     * Volley loader taken from NetworkRequest when the activity is created and shared by every
     * page.
     */
    private ImageLoader imageLoader = NetworkRequest.getImageLoader();

    public static Intent createIntent(Context context, ArrayList picList) {
        return createIntent(context, picList, false);
    }

    /**
     * The extra keys "pics" and "isDelete" must match the ones onCreate and initView read back.
     * The two-argument overload passes false, which keeps the delete button hidden.
     */
    public static Intent createIntent(Context context, ArrayList picList, boolean isDelete) {
        Intent intent = new Intent(context, PhotoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("pics", picList);
        bundle.putBoolean("isDelete", isDelete);
        intent.putExtras(bundle);
        return intent;
    }

    private static final int REQUEST_CODE_CAMERA = 101;
    private static final int REQUEST_CODE_GALLERY = 102;
    public static final int REQUEST_CODE_CROP_IMAGE = 103;

    private String filepath;
    long beginLoadingTime = -1;
    private String mCurrentFilePath;

    private static Bitmap getCompressedBitmap(String filePath) throws Exception {
        long size = 640000;
        Bitmap bitmap = null;
        boolean lowScale = false;
        try {
            bitmap = getThumbnailBitmapFromFile(new File(filePath), size);
        } catch (OutOfMemoryError e) {
            if (bitmap != null && lowScale) {
                bitmap.recycle();
            }
            try {
                bitmap = getThumbnailBitmapFromFile(new File(filePath), size / 2);
            } catch (OutOfMemoryError e2) {
                throw new Exception();
            }
        }
        return bitmap;
    }

    private static Bitmap getThumbnailBitmapFromFile(File file, long size)
            throws Exception {
        Bitmap result = null;
        if (size > 0 && file != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(),
                    options);
            int width = options.outWidth;
            int height = options.outHeight;
            options.inJustDecodeBounds = false;
            long area = width * height;
            int temp_scale = 1;
            int i = 0;
            // 采样倍数逐次翻倍，直到估算面积不超过 size
            for (long newSize = area; newSize > size; newSize = area / (int) Math.pow(2, temp_scale)) {
                i++;
                temp_scale = (int) Math.pow(2, i);
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = temp_scale;
            try {
                result = BitmapFactory.decodeFile(file.getAbsolutePath(),
                        options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                options.inSampleSize = options.inSampleSize / 2;
                try {
                    result = BitmapFactory.decodeFile(file.getAbsolutePath(),
                            options);
                } catch (OutOfMemoryError e1) {
                    e1.printStackTrace();
                    options.inSampleSize = options.inSampleSize / 2;
                    try {
                        result = BitmapFactory.decodeFile(file.getAbsolutePath(),
                                options);
                    } catch (OutOfMemoryError e2) {
                        e2.printStackTrace();
                        throw new Exception();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Passing 0 for both animations closes the screen with no transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The delete button starts as GONE and is shown only when the launching intent set "isDelete"
     * to true. Rotate and back clicks all go to onClick.
     */
    private void initView() {
        mRootView = findViewById(R.id.lyPortraitPreRoot);
        mTransparentView = findViewById(R.id.common_photo_view_transparent);
        mBackBtn = findViewById(R.id.common_photo_bt_back);
        mBackBtn.setOnClickListener(this);
        mDeleteBtn = findViewById(R.id.common_photo_bt_delete);
        mDeleteBtn.setVisibility(View.GONE);
        mDeleteBtn.setOnClickListener(this);
        mRotateRightBtn = findViewById(R.id.common_photo_bt_rotate_right);
        mRotateRightBtn.setOnClickListener(this);
        mRotateLeftBtn = findViewById(R.id.common_photo_bt_rotate_left);
        mRotateLeftBtn.setOnClickListener(this);
        boolean isDelete = getIntent().getBooleanExtra("isDelete", false);
        if (isDelete) {
            mDeleteBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * way is +1 for right and -1 for left. mCurrentRotate is kept in the range 0..3; for example,
     * 0 plus -1 gives -1, and -1 % 4 + 4 = 3.
     */
    private void doRotate(int way, int degree) {
        mCurrentRotate += way;

        if (mCurrentRotate < 0)
            mCurrentRotate = mCurrentRotate % 4 + 4;
        else
            mCurrentRotate = mCurrentRotate % 4;

        // Pages are tagged with their position in instantiateItem, so the current item number
        // finds the page being shown. The lookup returns null if that page has no view yet, and
        // then nothing is rotated.
        int current = mViewPager.getCurrentItem();;
        TouchImageView view = (TouchImageView) mViewPager.findViewWithTag(current);
        if (view != null) {
            mCurrentBitmap = view.getBitmap();
            mRotateImageTask = new RotateImageTask();
            // Only the step (+1 or -1) is passed, so each click rotates the bitmap already on
            // screen by one more quarter turn.
            mRotateImageTask.execute(way);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_photo_bt_back:
                // A result is set only after a deletion. Rotation never sets isChange, so rotated
                // bitmaps are not reported back.
                if (isChange) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("list", returnValue);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                break;
            case R.id.common_photo_bt_rotate_left:
                doRotate(-1, 0);
                break;
            case R.id.common_photo_bt_rotate_right:
                doRotate(1, 0);
                break;
            case R.id.common_photo_bt_delete:
                // Example with pics [a, b, c]: deleting page 1 gives mImageIndex [0, 2],
                // mImageList [a, c] and returnValue [a, "", c]. Deleting page 1 again looks up
                // original slot 2, giving returnValue [a, "", ""].
                int current = mViewPager.getCurrentItem();
                returnValue.set(mImageIndex.remove(current), "");
                mImageList.remove(current);
                isChange = true;
                // Once the last page is deleted, the result is sent at once and the screen closes.
                if (mImageList.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("list", returnValue);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                // Works with getItemPosition returning POSITION_NONE: every page is rebuilt and
                // retagged with its new position, so later tag lookups stay correct.
                mAdpater.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same result handling as the back button, so the system back key also returns deletions.
        if (isChange) {
            if (isChange) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("list", returnValue);
                setResult(Activity.RESULT_OK, intent);
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_photo_crop);
        initView();

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeps up to three pages on each side of the current one alive, so neighbouring images
        // are not reloaded on every swipe.
        mViewPager.setOffscreenPageLimit(3);
        // Assumes the intent carries extras with a "pics" list, as createIntent provides.
        mImageList = getIntent().getExtras().getStringArrayList("pics");
        returnValue = new ArrayList();
        returnValue.addAll(mImageList);
        mImageIndex = new ArrayList<Integer>();
        // At the start each page maps to its own slot: 0, 1, 2, and so on.
        for (int i = 0; i < mImageList.size(); i++) {
            mImageIndex.add(i);
        }
        mAdpater = new ImageAdapter(this);
        mViewPager.setAdapter(mAdpater);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The value 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, which locks this screen to
        // portrait each time it resumes.
        setRequestedOrientation(1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a fresh TouchImageView for each page and removes it when the pager drops the page. It
     * holds no state of its own and reads mImageList from the activity.
     */
    class ImageAdapter extends PagerAdapter {

        public ImageAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView v = new TouchImageView(PhotoActivity.this);
            // The Integer tag is what doRotate and onPostExecute use to find the page with
            // findViewWithTag.
            v.setTag(position);
            // The entry is turned into a URL by Utils.getImageUrl. The listener shows default_pic
            // both while the image loads and if loading fails.
            imageLoader.get(Utils.getImageUrl(mImageList.get(position)), ImageLoader.getImageListener(v,
                    R.drawable.default_pic, R.drawable.default_pic));
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returning POSITION_NONE makes the pager treat every page as changed, so
         * notifyDataSetChanged rebuilds all pages after a deletion.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /**
     * Takes the bitmap doRotate stored in mCurrentBitmap, replaces it with a rotated copy in the
     * background, and then shows the copy on the current page on the UI thread.
     */
    private class RotateImageTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... param) {
            int degree = param[0];
            Matrix mat = new Matrix();
            // param[0] is +1 or -1, giving a rotation of +90 or -90 degrees.
            mat.setRotate(degree * 90);
            try {
                // The rotated copy replaces mCurrentBitmap. If this copy fails with
                // OutOfMemoryError, the next attempt in the catch block starts again from the same
                // source bitmap.
                mCurrentBitmap = Bitmap.createBitmap(mCurrentBitmap, 0, 0, mCurrentBitmap.getWidth(),
                        mCurrentBitmap.getHeight(), mat, false);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                try {
                    mCurrentBitmap = Bitmap.createBitmap(mCurrentBitmap, 0, 0, mCurrentBitmap.getWidth() / 2,
                            mCurrentBitmap.getHeight() / 2, mat, false);

                } catch (OutOfMemoryError e1) {
                    e1.printStackTrace();
                    try {
                        mCurrentBitmap = Bitmap.createBitmap(mCurrentBitmap, 0, 0, mCurrentBitmap.getWidth() / 4,
                                mCurrentBitmap.getHeight() / 4, mat, false);

                    } catch (OutOfMemoryError e2) {
                        e2.printStackTrace();

                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Made visible while the rotation runs and hidden again in onPostExecute.
            mTransparentView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mTransparentView.setVisibility(View.GONE);
            // Runs only if a bitmap is held and has not been recycled. The page is looked up again
            // by its tag, so the bitmap goes to whichever page is current when the task finishes.
            if (mCurrentBitmap != null && !mCurrentBitmap.isRecycled()) {
                int current = mViewPager.getCurrentItem();
                TouchImageView view = (TouchImageView) mViewPager.findViewWithTag(current);
                if (view != null) {
                    view.setImageBitmap(mCurrentBitmap);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }
}
