/*
 * Lets the user pick JPEG and PNG images from external storage in a grid, up to a requested count,
 * and hands the chosen paths back to the launching screen. initView starts a worker thread that
 * queries MediaStore, keeps existing files over 1024 bytes and builds one folder entry per parent
 * directory. The worker then messages mHandler, which on the main thread dismisses the progress
 * dialog and builds the grid in data2View. The grid adapter asks onJustifyAdd before each
 * selection and reports through onImageSelected, which keeps the title count current. Tapping the
 * right title view returns the selected paths; a non-empty file at the camera path after an
 * activity result finishes with result code 98.
 */
package com.taltatia.ddoctor.imageselect;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Toast;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.imageselect.ImageSelectFolder;
import com.taltatia.ddoctor.utils.DogConstans;
import com.taltatia.ddoctor.utils.weakReference.WeakHandler;
import com.taltatia.ddoctor.utils.weakReference.WeakRunnable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class ImageSelectActivity extends BaseActivity implements
        IImageListener, AbsListView.OnScrollListener {
    private static final long FILESIZE = 1L;
    /**
     * Filled on the worker thread and read on the main thread only after the handler message is
     * delivered.
     */
    private final List<String> mAllImgs = new ArrayList<String>();
    /**
     * The first entry is always the synthetic "all images" folder, followed by one entry per
     * distinct parent directory.
     */
    private final List<ImageSelectFolder> mImageFloders = new ArrayList<ImageSelectFolder>();
    private File mImgDir;
    private List<String> mImgs;
    private GridView mGirdView;
    private ImageGridAdapter mAdapter;
    private String filePath = "";
    private String imageSelectTag;
    private ProgressDialog mProgressDialog;
    /**
     * Defaults to 1 when the extra is missing, but stays 0 when no extras bundle exists at all;
     * both values take the single-select branch of onJustifyAdd.
     */
    private int maxAllow;
    /**
     * Tracks directories already turned into folder entries so each directory appears once.
     */
    private HashSet<String> mDirPaths = new HashSet<String>();
    /**
     * Holds the activity weakly; if it is gone, getRef fails and the exception is swallowed.
     */
    private final WeakHandler<ImageSelectActivity> mHandler = new WeakHandler<ImageSelectActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            try {
                getRef().searchDir();
            } catch (Throwable ignored) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Touches the dialog and views, so it must run on the main thread; it is reached through
     * mHandler.
     */
    public void searchDir() {
        mProgressDialog.dismiss();
        data2View();
    }

    /**
     * Runs on the worker thread started in getImages.
     */
    public void searchImage() {
        String firstImage = null;

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = getContentResolver();

        if (mImageUri != null) {
            // Only rows whose MIME type is image/jpeg or image/png are returned, oldest
            // modification date first.
            Cursor mCursor = mContentResolver.query(mImageUri, null,
                    MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=?",
                    new String[]{"image/jpeg", "image/png"},
                    MediaStore.Images.Media.DATE_MODIFIED);

            mAllImgs.clear();
            ImageSelectFolder allImageSelectFloder = new ImageSelectFolder();
            allImageSelectFloder.isAll = true;
            mImageFloders.add(allImageSelectFloder);

            while (mCursor != null && mCursor.moveToNext()) {
                String path = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                File file = new File(path);
                // Files missing on disk or of 1024 bytes or less are skipped entirely and never
                // reach the grid.
                if (file.exists() && file.length() > 1024L) {
                    mAllImgs.add(path);
                    if (firstImage == null) {
                        firstImage = path;
                    }
                    File parentFile = new File(path).getParentFile();

                    if (parentFile == null) {
                        continue;
                    }

                    String dirPath = parentFile.getAbsolutePath();
                    if (mDirPaths.contains(dirPath)) {
                        continue;
                    } else {
                        mDirPaths.add(dirPath);

                        ImageSelectFolder imageFloder = new ImageSelectFolder();
                        imageFloder.setDir(dirPath);
                        imageFloder.setFirstImagePath(path);

                        // The count is every file in the directory whose name passes
                        // ImageFileNameFilter, so it can include files the size check above
                        // rejected.
                        int picSize = parentFile
                                .list(new ImageFileNameFilter()).length;
                        imageFloder.setCount(picSize);
                        mImageFloders.add(imageFloder);
                    }
                }
            }
            mCursor.close();
            if (mAllImgs.size() > 0) {
                // Uses the first kept path in cursor order, taken before data2View re-sorts the
                // list.
                allImageSelectFloder.setFirstImagePath(mAllImgs.get(0));
                allImageSelectFloder.setCount(maxAllow);
            }
            mDirPaths = null;

            // The handler ignores the message code and always calls searchDir.
            mHandler.sendEmptyMessage(0x0110);

        }
    }

    @Override
    protected void getBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            filePath = bundle.getString("BUNDLE_CAMERA_PATH");
            maxAllow = bundle.getInt(DogConstans.BUNDLE_IMAGESELECT_MAXALLOW, 1);
            imageSelectTag = bundle.getString(DogConstans.BUNDLE_IMAGESELECT_TAG,"default");
        }
        super.getBundle();
    }

    private void data2View() {
        try {
            mImgs = mAllImgs;
            // mImgs aliases mAllImgs, so this in-place sort reorders both lists, newest first.
            Collections.sort(mImgs, new FileComparator());
            mAdapter = new ImageGridAdapter(ImageSelectActivity.this, mImgs,
                    R.layout.image_select_grid_item,null, this, filePath);
            mGirdView.setAdapter(mAdapter);
            // Starting with an empty selection keeps the adapter in step with the "0/max" title
            // set below.
            mAdapter.getSelectedImage().clear();
            mAdapter.setSeleteCount(maxAllow);
            refreshTitleUi(0);
        } catch (Throwable ignored) {

        }
    }

    private void refreshTitleUi(int count) {
        // For example, 2 selected with maxAllow 9 gives the title "2/9张".
        setTitle(String.format("%s/%s张", count, maxAllow));
    }

    private void getImages() {
        // Without mounted storage no dialog or thread is started and the grid stays empty.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }

        mProgressDialog = ProgressDialog.show(this, null, "正在加载...");

        new Thread(new WeakRunnable<ImageSelectActivity>(this) {
            @Override
            public void run() {
                try {
                    getRef().searchImage();
                } catch (Throwable ignored) {
                    // Still signals the main thread so the progress dialog is dismissed even when
                    // the scan fails.
                    mHandler.sendEmptyMessage(0x0110);
                }
            }
        }).start();
    }


    @Override
    public void onRightViewClicked(View view) {
        super.onRightViewClicked(view);

        final Intent intent = getIntent();
        // Nothing is returned and the screen stays open until the grid adapter exists and a tag is
        // present.
        if (null != intent && !TextUtils.isEmpty(imageSelectTag) && mAdapter != null && mAdapter.getSelectedImage() != null) {
            intent.putExtra(DogConstans.BUNDLE_IMAGESELECT_TAG, imageSelectTag);
            intent.putStringArrayListExtra(DogConstans.BUNDLE_IMAGEARRAY, mAdapter.getSelectedImage());
            setResult(DogConstans.RESULT_CODE_IMAGEARRAY, intent);
            finish();
        }
    }

    protected void initView() {
        setContentView(R.layout.activity_image_select);
        setRightViewText("确定");
        mGirdView = (GridView) findViewById(R.id.id_gridView);
        mGirdView.setOnScrollListener(this);
        getImages();
    }

    @Override
    public void onImageSelected(int pos, String path, ArrayList<String> selectedImage) {
        refreshTitleUi(selectedImage.size());
    }

    @Override
    public boolean onJustifyAdd(int pos, String path, ArrayList<String> selectedImage) {
        // Returns whether the adapter may add the tapped image.
        boolean tag = false;

        // With maxAllow 3 and 3 already selected the add is refused and a toast shows the limit;
        // with 2 selected it is allowed.
        if (maxAllow > 1) {
            if (!tag && selectedImage.size() < maxAllow) {
                tag = true;
            } else {
                tag = false;
            }
            if (!tag) {
                Toast.makeText(getApplicationContext(), String.format("最多只能添加%s张图片", maxAllow), Toast.LENGTH_SHORT).show();
            }
        } else {
            // In single-select mode the previous pick is cleared so the new one replaces it; if
            // the adapter is not built yet the add is refused.
            if (mAdapter != null) {
                mAdapter.getSelectedImage().clear();
                mAdapter.notifyDataSetChanged();
                tag = true;
            }
        }

        return tag;
    }

    private class ImageFileNameFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            // Matching is case-sensitive, so a name ending in ".JPG" is not counted.
            return filename.endsWith(".jpg") || filename.endsWith(".png")
                    || filename.endsWith(".jpeg");
        }

    }

    private class FileComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            // Orders newest modification time first; equal times or any failure yield 0.
            int compare = 0;
            try {
                long lhsModified = new File(lhs).lastModified();
                long rhsModified = new File(rhs).lastModified();
                if (lhsModified < rhsModified) {
                    compare = 1;
                } else if (lhsModified > rhsModified) {
                    compare = -1;
                }
            } catch (Throwable ignored) {
            }
            return compare;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // filePath comes from the BUNDLE_CAMERA_PATH extra; null and empty both skip this check.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && file.length() > 0) {
                final Intent intent = getIntent();
                if (null != intent) {
                    intent.putExtra(DogConstans.BUNDLE_IMAGESELECT_TAG, imageSelectTag);
                    setResult(98, intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Drop cached item views that lie far outside the visible range
        if (mAdapter.viewMap.size() > 20) {
            synchronized (view) {
                // Removes cached entries from position 3 up to four rows before the first visible
                // one, keeping the first three; with the first visible position 20, keys 3 through
                // 16 go.
                for (int i = 3; i < view.getFirstVisiblePosition() - 3; i++) {
                    mAdapter.viewMap.remove(i);
                }
                // Removes entries from six past the last visible position to the end; with the
                // last visible position 30 and 100 items, keys 36 through 99 go.
                for (int i = view.getLastVisiblePosition() + 6; i < mAdapter.getCount(); i++) {
                    mAdapter.viewMap.remove(i);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
