/*
 * Lets the user pick JPEG or PNG images from device storage, or take a new photo, and hands the
 * choice back to the launching screen through setResult. initView finds the views and calls
 * getImages, whose backgroundTask runs searchImage to fill mAllImgs and mImageFloders; uiCallBack
 * then calls searchDir to show every image in the grid and build the folder popup. Picking a
 * folder rebuilds the adapter from that directory's files. The adapter reports taps through the
 * IImageListener methods, and EventBus ImageSelectEvents report changes made elsewhere; both
 * update mSelectedImages, and refreshCountText rewires the submit button that returns that list.
 */
package com.taltatia.ddoctor.base.imageselect;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.BaseTask;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.ui.BaseSlideActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ImageSelectActivity extends BaseSlideActivity implements IImageListener, View.OnClickListener {

    /**
     * Size floor in kilobytes: a file is listed only if it is longer than 10 * 1024 = 10240 bytes,
     * so a 10240-byte file is skipped and a 10241-byte file is kept.
     */
    private static final long FILESIZE = 10;
    private BaseTitleBar baseTitleBar;
    private GridView mGirdView;
    private ImageSelectGridAdapter mAdapter;
    /**
     * Current selection, shared by the adapter callbacks and the event handler, and sent back as
     * the result list on submit.
     */
    private final ArrayList<PicModel> mSelectedImages = new ArrayList<>();
    /**
     * Absolute paths of every image that passed the scan; data2View sorts it in place, newest
     * first.
     */
    private final List<String> mAllImgs = new ArrayList<>();
    /**
     * Items the grid shows: full paths when it shows all images, bare file names relative to
     * mImgDir when it shows a folder.
     */
    private List<String> mImgs;

    private RelativeLayout mBottomLy;
    private BaseTextView mChooseDir;
    private BaseTextView submitTextView;
    private BaseTextView countTextView;

    private ListImageDirPopupWindow mListImageDirPopupWindow;
    /**
     * Null until a specific folder is chosen, and it stays set after that; FileComparator uses it
     * to resolve bare file names.
     */
    private File mImgDir;
    /**
     * The first entry searchImage adds is the "all images" entry, and one entry follows for each
     * distinct directory.
     */
    private final List<ImageSelectFolder> mImageFloders = new ArrayList<>();
    /**
     * Output path for a camera capture, read from the launch bundle and also handed to each
     * adapter.
     */
    private String filePath = "";
    private int maxAllow;
    private String imageSelectTag;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Registers for ImageSelectEvent; onDestroy unregisters before the base class tears down.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 为View绑定数据
     */
    public void searchDir() {
        data2View();
        initListDirPopupWindw();
    }

    public void searchImage() {
        HashSet<String> mDirPaths = new HashSet<>();
        String firstImage = null;

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = this.getContentResolver();

        if (mImageUri != null) {
            // Only two MIME types are matched, ordered by DATE_MODIFIED ascending; data2View
            // re-sorts the list anyway.
            Cursor mCursor = mContentResolver.query(mImageUri, null, "mime_type=? or mime_type=?", new String[]{"image/jpeg", "image/png"},
                    MediaStore.Images.Media.DATE_MODIFIED);

            mAllImgs.clear();
            ImageSelectFolder allImageSelectFloder = new ImageSelectFolder();
            allImageSelectFloder.isAll = true;
            mImageFloders.add(allImageSelectFloder);

            // A null cursor skips the loop, which leaves only the "all" entry, with no cover image
            // or count.
            while (mCursor != null && mCursor.moveToNext()) {
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                File file = new File(path);
                if (file.exists() && file.length() > FILESIZE * 1024) {
                    mAllImgs.add(path);
                } else {
                    continue;
                }
                // Set to the first qualifying path but not read afterwards; the "all" entry takes
                // its cover from mAllImgs instead.
                if (firstImage == null) {
                    firstImage = path;
                }

                File parentFile = new File(path).getParentFile();
                if (parentFile == null) {
                    continue;
                }
                String dirPath = parentFile.getAbsolutePath();
                // Each directory gets one folder entry, and its cover is the first qualifying
                // image the cursor returned for it.
                if (mDirPaths.contains(dirPath)) {
                    continue;
                } else {
                    mDirPaths.add(dirPath);
                }
                ImageSelectFolder imageFloder = new ImageSelectFolder();
                imageFloder.setDir(dirPath);
                imageFloder.setFirstImagePath(path);

                // The count comes from listing the directory by file extension, so it ignores the
                // size floor and MIME type and can differ from how many of its images reached
                // mAllImgs.
                int picSize = parentFile.list(new ImageFileNameFilter()).length;
                imageFloder.setCount(picSize);
                mImageFloders.add(imageFloder);

            }

            if (mCursor != null) {
                mCursor.close();
            }

            // The "all" entry gets a cover and a count only when at least one image passed the
            // checks.
            if (mAllImgs.size() > 0) {
                allImageSelectFloder.setFirstImagePath(mAllImgs.get(0));
                allImageSelectFloder.setCount(mAllImgs.size());
            }
        }
    }

    @Override
    protected void getBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            filePath = bundle.getString("BUNDLE_CAMERA_PATH");
            // maxAllow defaults to 1, which puts onJustifyAdd into single-select mode.
            maxAllow = bundle.getInt("BUNDLE_IMAGESELECT_MAXALLOW", 1);
            imageSelectTag = bundle.getString("BUNDLE_IMAGESELECT_TAG", "default");
        }
        super.getBundle();
    }

    private void data2View() {
        try {
            // mImgs aliases mAllImgs, so the sort reorders mAllImgs itself, and the "all" branch
            // of onDirSelected later shows that order.
            mImgs = mAllImgs;
            // mImgDir is still null here, so FileComparator reads each entry as a full path.
            Collections.sort(mImgs, new FileComparator());
            mAdapter = new ImageSelectGridAdapter(this, getPicModels(mImgs, null), R.layout.image_select_grid_item, this, filePath, maxAllow);
            mGirdView.setAdapter(mAdapter);
            refreshCountText(0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 获得图片的model列表
     * @param images 图片列表
     * @param dir    目录
     * @return model列表
     */
    private ArrayList<PicModel> getPicModels(List<String> images, String dir) {
        ArrayList<PicModel> arrayList = new ArrayList<>();
        String s;
        PicModel picModel;
        int size = images.size();
        for (int i = 0; i < size; i++) {
            picModel = new PicModel();
            // An empty dir means the entries are already full paths; otherwise each name is joined
            // to dir, so "/sdcard/DCIM" and "a.jpg" give "/sdcard/DCIM/a.jpg". The path serves as
            // id, thumbnail and source.
            if (TextUtils.isEmpty(dir)) {
                s = images.get(i);
                picModel.thumbPath = s;
                picModel.srcPath = s;
                picModel.id = s;
            } else {
                s = dir + File.separator + images.get(i);
                picModel.thumbPath = s;
                picModel.srcPath = s;
                picModel.id = s;
            }
            arrayList.add(picModel);
        }
        return arrayList;
    }

    /**
     * 刷新底部的选中图片数量文字 包括可选图片数量
     */
    private void refreshCountText(final int count) {
        // With count 2 and maxAllow 9 this shows "2/9张"; red and main colour mark a non-empty
        // selection.
        countTextView.setText(String.format("%s/%s张", count, maxAllow));
        countTextView.setBackgroundResource(count > 0 ? R.drawable.master_btn_red_circle : R.drawable.master_btn_grey_circle);
        submitTextView.setTextColor(count > 0 ? getResources().getColor(R.color.main_color) : getResources().getColor(R.color.gray_line));
        // The listener is replaced on every refresh and captures that count, so submit does
        // nothing unless the latest refresh saw at least one selection.
        submitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (count > 0) {
                    // The launching intent is reused as the result, carrying the tag and the
                    // selected models.
                    Intent intent = getIntent();
                    if (intent != null && !TextUtils.isEmpty(imageSelectTag) && mAdapter != null) {
                        intent.putExtra("BUNDLE_IMAGESELECT_TAG", imageSelectTag);
                        intent.putParcelableArrayListExtra("BUNDLE_IMAGEARRAY", mSelectedImages);
                        setResult(RESULT_CODE_IMAGEARRAY, intent);
                        finish();
                    }
                }
            }
        });
        countTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the counter behaves the same as tapping submit.
                submitTextView.performClick();
            }
        });
    }

    /**
     * 初始化展示文件夹的popupWindw
     */
    private void initListDirPopupWindw() {
        // The folder popup fills the screen width and half the screen height.
        mListImageDirPopupWindow = new ListImageDirPopupWindow(WindowManager.LayoutParams.MATCH_PARENT,
                (int) (DeviceUtils.getScreenHeightPx() * 0.5), mImageFloders,
                LayoutInflater.from(getApplicationContext()).inflate(R.layout.image_select_list_dir, null));

        mListImageDirPopupWindow.setOnImageDirSelected(this);
    }

    private void getImages() {
        // Scanning is skipped with a toast unless external storage is mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
        } else {
            showProgress();
            new BaseTask<Integer>(netUtil.getHandler()) {

                @Override
                protected Integer backgroundTask() {
                    // Exceptions from the scan are swallowed, so uiCallBack still binds whatever
                    // was collected and hides the progress indicator.
                    try {
                        searchImage();
                    } catch (Throwable ignored) {
                    }
                    return 0;
                }

                @Override
                protected void uiCallBack(Integer integer) {
                    searchDir();
                    hideProgress();
                }
            };
        }
    }

    /**
     * 初始化View
     */
    @Override
    protected void initView() {
        setContentView(R.layout.activity_image_select);
        baseTitleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        baseTitleBar.translateHeader(this, true);
        baseTitleBar.showRightText(false);//隐藏右边字
        baseTitleBar.setTitle("相机胶卷");

        mGirdView = (GridView) findViewById(R.id.id_gridView);
        mChooseDir = (BaseTextView) findViewById(R.id.id_choose_dir);
        submitTextView = (BaseTextView) findViewById(R.id.ok);
        countTextView = (BaseTextView) findViewById(R.id.count_text);
        mBottomLy = (RelativeLayout) findViewById(R.id.id_bottom_ly);

        mBottomLy.setOnClickListener(this);
        // Called after every view is found, because searchDir writes to the grid and the count and
        // submit views.
        getImages();
        initEvent();
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        /**
         * 为选择目录按钮设置点击事件，弹出popupWindow
         */
        mChooseDir.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup exists only after the scan finishes, so taps before then do nothing.
                if (mListImageDirPopupWindow != null) {
                    mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
                    mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onDirSelected(ImageSelectFolder folder) {
        // The "all" entry reuses mAllImgs as full paths. A folder lists its own image files by
        // name, sorts them newest first against mImgDir, and getPicModels joins each name to the
        // directory's absolute path.
        if (folder.isAll) {
            mAdapter = new ImageSelectGridAdapter(this, getPicModels(mAllImgs, null), R.layout.image_select_grid_item, this, filePath, maxAllow);
        } else {
            mImgDir = new File(folder.getDir());
            mImgs = Arrays.asList(mImgDir.list(new ImageFileNameFilter()));
            Collections.sort(mImgs, new FileComparator());
            mAdapter = new ImageSelectGridAdapter(this, getPicModels(mImgs, mImgDir.getAbsolutePath()), R.layout.image_select_grid_item, this, filePath, maxAllow);
        }
        mGirdView.setAdapter(mAdapter);
        mChooseDir.setText(folder.getName());
        mListImageDirPopupWindow.dismiss();
    }

    @Override
    public boolean contains(PicModel picModel) {
        // Membership test the adapter uses on every bind to refresh each model's isSelected flag.
        return mSelectedImages.contains(picModel);
    }

    @Override
    public void remove(PicModel picModel) {
        mSelectedImages.remove(picModel);
        // The flag is cleared here as well as in the list, so a model shared with another screen
        // shows the right state.
        picModel.isSelected = false;
        refreshCountText(mSelectedImages.size());
    }

    @Override
    public void add(PicModel picModel) {
        // Guards against duplicates, because event-driven adds can repeat models that are already
        // selected.
        if (!mSelectedImages.contains(picModel)) {
            mSelectedImages.add(picModel);
        }
        picModel.isSelected = true;
        refreshCountText(mSelectedImages.size());
    }

    @Override
    public boolean onJustifyAdd(int position, PicModel picModel) {
        // In multi-select mode an add is allowed only below the limit: with maxAllow 9 and 9
        // selected it shows a toast and returns false. In single-select mode (maxAllow 1 or less)
        // it clears the earlier pick and redraws the grid, so the new pick replaces it; it returns
        // false only when there is no adapter yet.
        boolean tag = false;
        if (maxAllow > 1) {
            tag = mSelectedImages.size() < maxAllow;
            if (!tag) {
                Toast.makeText(getApplicationContext(), String.format("最多只能添加%s张图片", maxAllow), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (mAdapter != null) {
                mSelectedImages.clear();
                mAdapter.notifyDataSetChanged();
                tag = true;
            }
        }
        return tag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success is judged by the camera having written a non-empty file at filePath; the result
        // then carries only the tag, under RESULT_CODE_CAMERA.
        if (requestCode == REQUEST_CODE_CAMERA && !TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && file.length() > 0) {
                Intent intent = getIntent();
                if (intent != null) {
                    intent.putExtra("BUNDLE_IMAGESELECT_TAG", imageSelectTag);
                    setResult(RESULT_CODE_CAMERA, intent);
                    finish();
                }
            }
        }
    }

    @Subscribe
    public void ImageSelectEvent(ImageSelectEvent imageSelectEvent) {
        if (imageSelectEvent.arrayList != null) {
            int size = imageSelectEvent.arrayList.size();
            for (int i = 0; i < size; i++) {
                PicModel picModel = imageSelectEvent.arrayList.get(i);
                if (picModel.isSelected) {
                    add(picModel);
                } else {
                    remove(picModel);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
        if (imageSelectEvent.autoSubmit) {
            submitTextView.performClick();
        }
    }

    private class FileComparator implements Comparator<String> {
        public int compare(String lhs, String rhs) {
            try {
                // With no folder chosen, the entries are full paths and are used unchanged.
                String dir = mImgDir == null ? "" : mImgDir.getAbsolutePath() + File.separatorChar;
                long l = new File(dir + lhs).lastModified();
                long r = new File(dir + rhs).lastModified();
                // Sorts in descending order: if lhs changed at 200 and rhs at 100, it returns -1,
                // so lhs comes first.
                return l < r ? 1 : (l > r ? -1 : 0);
            } catch (Throwable ignored) {
            }
            return 0;
        }
    }

    private class ImageFileNameFilter implements FilenameFilter {
        /**
         * The extension check is case-sensitive, so a name ending in ".JPG" is not accepted.
         */
        public boolean accept(File dir, String filename) {
            // 获得图片和照片
            return filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg");
        }
    }
}
