/*
 * Shows a hospital's photos as a grid of square thumbnails and, in edit mode, lets a logged-in
 * user upload more. onCreate reads the hospital id and edit flag from the intent extras and wires
 * the title bar's right button to the inherited upload flow. It then starts the first fetch with
 * request(). The picture list comes back through onResponse or onErrorResponse and fills
 * ImageListAdapter, and a successful upload calls request() again so the grid reloads. Tapping a
 * cell opens ImageActivity with that photo's full-size URL.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageActivity;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own Volley success and error listener for the picture list, and the grid's
 * item click listener.
 */
public class PhotoGridActivity extends ImageUploadActivity implements
                                                          Response.Listener<ImageListDoc>,
                                                          Response.ErrorListener,
                                                          AdapterView.OnItemClickListener {
    public static final String KEY_HOSPITAL_ID = "hospital_id";
    public static final String KEY_EDIT_MODE = "edit_mode";
    private ImageListAdapter mListAdapter;
    /**
     * Stays 0 when no extras are passed; it is sent as "id" when fetching and as "hid" when
     * uploading.
     */
    private int mHospitalId;
    /**
     * Stays false unless the intent extras set it; it gates both the add icon and the upload
     * click.
     */
    private boolean mIsEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);

        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle(R.string.search_hospitalimage);
        titleView.setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside edit mode the click does nothing, and no add icon is shown either.
                if (mIsEditMode) {
                    if (!Config.isLogin(PhotoGridActivity.this)) {
                        Utils.showToast(PhotoGridActivity.this, R.string.login_tips);
                        return;
                    }
                    // The upload URL and the "hid" parameter are set again on each click, ahead of
                    // showPhotoChooser.
                    setPostUrl("http://app.clinicpets.example/hospital/v2/hospitalphotosupload");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("hid", String.valueOf(mHospitalId));
                    setPostParams(params);
                    showPhotoChooser();
                }
            }
        });

        // init params
        Bundle extras = getIntent().getExtras();
        // Without extras the id stays 0 and edit mode stays off.
        if (extras != null) {
            mHospitalId = extras.getInt(KEY_HOSPITAL_ID);
            mIsEditMode = extras.getBoolean(KEY_EDIT_MODE, false);
            if (mIsEditMode) {
                titleView.setRightIcon(R.drawable.ic_add);
            }
        }

        mListAdapter = new ImageListAdapter(this);
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setAdapter(mListAdapter);
        gridView.setOnItemClickListener(this);

        // onResponse hides this progress indicator, and so does onErrorResponse when photos are
        // already shown.
        showProgress();
        request();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the tapped photo is passed, so the viewer gets a one-element list; it uses the
        // full-size URL, while the grid cells use the thumbnail URL.
        PhotoItem photoItem = mListAdapter.getItem(position);
        String imageUrl = Utils.getImageUrl(photoItem.path);
        final ArrayList<String> imageList = new ArrayList<String>();
        imageList.add(imageUrl);
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("imgsrc", imageUrl);
        intent.putStringArrayListExtra("images", imageList);
        startActivity(intent);
    }

    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(mHospitalId));
        // The activity is passed twice, once as the listener for the parsed ImageListDoc and once
        // as the error listener.
        NetworkRequest.post("http://app.clinicpets.example/hospital/v2/picture", params, ImageListDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed refresh, such as the reload after an upload, keeps the photos already shown;
        // setError runs only when the grid is empty.
        if (mListAdapter.getCount() > 0) {
            // keep current list as it is
            hideProgress();
        } else {
            setError();
        }
    }

    @Override
    public void onResponse(ImageListDoc response) {
        hideProgress();
        // A null response or null data returns after hiding progress and leaves the grid
        // unchanged.
        if (response == null || response.data == null) {
            return;
        }
        List<PhotoItem> photoItemList = response.data.pictures;
        if (photoItemList != null && photoItemList.size() > 0) {
            // Clearing before adding makes a reload replace the list instead of appending
            // duplicates.
            mListAdapter.clear();
            mListAdapter.addData(photoItemList);
        } else {
            // An empty result keeps any existing photos; with none, the grid is hidden and a
            // centered gray message is added to the container.
            if (mListAdapter.getCount() == 0) {
                findViewById(R.id.grid_view).setVisibility(View.GONE);
                FrameLayout container = (FrameLayout) findViewById(R.id.container_view);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                TextView textView = Utils.generateTextView(this, R.string.search_no_hospital_pics_tips, 0xff999999, 20);
                container.addView(textView, params);
            }
        }
    }


    /**
     * Holds the PhotoItem list shown in the grid; each cell is a NetworkImageView that loads the
     * photo's thumbnail.
     */
    private static class ImageListAdapter extends BaseAdapter {
        private Context mContext;
        private AbsListView.LayoutParams mLayoutParams;
        private final List<PhotoItem> mPhotoList = new ArrayList<PhotoItem>();
        private final ImageLoader mImageLoader;

        public ImageListAdapter(Context context) {
            mContext = context;
            mImageLoader = NetworkRequest.getImageLoader();
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            final float density = displayMetrics.density;
            final int screenWidth = displayMetrics.widthPixels;
            // The 10dp gap is rounded to the nearest pixel, and three gaps are subtracted: two
            // outer edges and one between the two cells. For example, density 3.0 and width 1080
            // give a gap of (int)30.5 = 30, so each cell is (1080 - 90) / 2 = 495 px square.
            int wh = (int) (density * 10 + 0.5f);
            wh = (screenWidth - wh * 3) / 2;
            mLayoutParams = new AbsListView.LayoutParams(wh, wh);
        }

        public void addData(List<PhotoItem> data) {
            mPhotoList.addAll(data);
            notifyDataSetChanged();
        }

        public void clear() {
            mPhotoList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mPhotoList.size();
        }

        @Override
        public PhotoItem getItem(int position) {
            return mPhotoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NetworkImageView imageView;
            // Scale type and size are set only on new views; recycled views already carry them.
            if (convertView == null) {
                imageView = new NetworkImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(mLayoutParams);
            } else {
                imageView = (NetworkImageView) convertView;
            }

            PhotoItem photoItem = getItem(position);
            imageView.setImageUrl(Utils.getThumbImageUrl(photoItem.path), mImageLoader);
            // The same placeholder is used both while the thumbnail loads and when it fails.
            imageView.setDefaultImageResId(R.drawable.ic_placeholder);
            imageView.setErrorImageResId(R.drawable.ic_placeholder);

            return imageView;
        }
    }

    @Override
    protected void setPreview(String imgPath) {
    }

    @Override
    protected void onUploadSuccess(String imgId) {
        Utils.showToast(this, R.string.photo_upload_success);
        request();
    }

    @Override
    protected void onUploadFail() {

    }
}
