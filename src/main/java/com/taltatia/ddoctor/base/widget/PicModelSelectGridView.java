/*
 * Shows a flow of picked image thumbnails that are uploaded to OSS and can be removed, followed by
 * an add button that stays only while fewer than maxSize pictures are held. Tapping the add button
 * opens ImageSelectActivity, and its result comes back through onActivityResult. That result's
 * file paths feed uploadFileImages, which uploads them one at a time by chaining each next upload
 * through a Runnable. Each successful upload appends a PicModel to picModels and a tagged
 * thumbnail, and tapping a thumbnail opens AlbumActivity, whose delete result is applied by
 * deleteImage. uploadCount rises when a batch starts, falls per finished file in endLoading, and
 * blocks both click handlers while above zero.
 */
package com.taltatia.ddoctor.base.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.BaseTask;
import com.taltatia.ddoctor.base.PathManager;
import com.taltatia.ddoctor.base.album.AlbumActivity;
import com.taltatia.ddoctor.base.image.PDGlide;
import com.taltatia.ddoctor.base.imageselect.ImageSelectActivity;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.net.OssUploadRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The add button is kept as the last child by removing it and adding it back after every change,
 * since addView appends at the end.
 */
public class PicModelSelectGridView extends FlowLayout {

    /**
     * Holds the models in the same order their thumbnails were added; getData hands out this same
     * list, so callers see later changes.
     */
    private ArrayList<PicModel> picModels = new ArrayList<>();

    private View addBtn;
    /**
     * Once picModels.size() reaches this, the add button is left out; it also caps how many images
     * the selector may return.
     */
    private int maxSize = 6;
    /**
     * Files of the current batch not yet finished; while above zero, taps on the add button or a
     * thumbnail only show a toast.
     */
    private int uploadCount = 0;
    // Identifies this view in results returned to the hosting activity
    private String tag;
    /**
     * Camera output path built on each add-button tap and read back when the camera result code
     * arrives.
     */
    private String filePath = "";
    /**
     * Shared by all instances, so each constructed view gets a distinct tag, e.g.
     * "PicModelSelectGridView:0" and then "PicModelSelectGridView:1".
     */
    private static long tagIndex = 0 ;

    /**
     * The other two constructors delegate here, so the add button and tag are set up once per
     * view.
     */
    public PicModelSelectGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        tag = String.format("%s:%s", PicModelSelectGridView.class.getSimpleName(), tagIndex++);
    }

    public PicModelSelectGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PicModelSelectGridView(Context context) {
        this(context, null);
    }

    public ArrayList<PicModel> getData() {
        return picModels;
    }

    /**
     * Builds a JSON-style array of quoted ids; with ids a and b the result is ["a","b"], and an
     * empty list gives "[]".
     */
    public String getArrayString() {
        if (picModels.size() == 0)
            return "[]";

        StringBuilder builder = new StringBuilder("[");
        int size = picModels.size();
        for (int i = 0; i < size; i++) {
            PicModel model = picModels.get(i);
            builder.append("\"").append(model.id).append("\"");
            if (i + 1 < size) {
                builder.append(",");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    public String getString() {
        if (picModels.size() == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        int size = picModels.size();
        for (int i = 0; i < size; i++) {
            PicModel model = picModels.get(i);
            builder.append(model.id).append("@ali");
            if (i + 1 < size) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    public void setImageSelectInterface(IImageSelectInterface imageSelectInterface) {
        this.iImageSelectInterface = imageSelectInterface;
    }

    public interface IImageSelectInterface {
        void onItemClick(int index, PicModel picModel);

        void onDeleteSuccess();

        void onAddBtnClick();

        void onAddSuccess(PicModel picModel);

        void onAllFinish();
    }

    /**
     * A do-nothing default, so every callback can be called without a null check until
     * setImageSelectInterface replaces it.
     */
    private IImageSelectInterface iImageSelectInterface = new IImageSelectInterface() {
        @Override
        public void onItemClick(int index, PicModel picModel) {

        }

        @Override
        public void onDeleteSuccess() {

        }

        @Override
        public void onAddBtnClick() {

        }

        @Override
        public void onAddSuccess(PicModel picModel) {

        }

        @Override
        public void onAllFinish() {

        }
    };

    private void initView() {
        addBtn = initAddBtn();
        addView(addBtn);
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }


    /**
     * The list is filled before the loop, so the add-button check compares the full final count
     * with maxSize on every pass. Thumbnail source order is local thumbPath, then thumbLink, then
     * a grey background.
     */
    public void addImages(final ArrayList<PicModel> models) {
        picModels.clear();
        picModels.addAll(models);
        for (final PicModel model : picModels) {
            ImageView imageView = getItemView(model);
            addView(imageView);
            if (!TextUtils.isEmpty(model.thumbPath)) {
                PDGlide.loadFileImage(imageView, model.thumbPath);
            } else if (!TextUtils.isEmpty(model.thumbLink)) {
                PDGlide.loadNetImage(imageView, model.thumbLink);
            } else {
                imageView.setBackgroundResource(R.drawable.master_bg_grey);
            }
            removeView(addBtn);
            if (picModels.size() < maxSize) {
                addView(addBtn);
            }
        }
    }

    /**
     * Uploads the head path and, when it finishes, removes it and recurses on the rest. The index
     * is totalCount minus remaining, so three files get indexes 0, 1 and 2.
     */
    private void uploadFileImages(final ArrayList<String> fileArray, final int totalCount) {
        if (fileArray == null || fileArray.size() == 0) {
            return;
        }
        final String filePath = fileArray.get(0);

        this.uploadFileImage(filePath, totalCount - fileArray.size(), totalCount, new Runnable() {
            @Override
            public void run() {
                fileArray.remove(filePath);
                uploadFileImages(fileArray, totalCount);
                // Runs after the next upload has already been started, so uploadCount reaches zero
                // only after the last file. That happens when the recursive call finds the list
                // empty and returns at once.
                endLoading();
            }
        });
    }

    /**
     * Every early exit still runs okRun, so the batch moves on and uploadCount is lowered even for
     * a skipped or failed file.
     */
    private void uploadFileImage(final String srcPath, final int index, final int size, final Runnable okRun) {
        final PicModel picModel = new PicModel();

        if (!(getContext() instanceof BaseActivity)) {
            Log.e("Tag", "uploadFileImage error");
            if (okRun != null) {
                okRun.run();
            }
            return;
        }

        File file = new File(srcPath);
        if (!file.exists() || file.length() <= 0) {
            if (okRun != null) {
                okRun.run();
            }
            return;
        }

        // The background step scales the image, and the scaled path replaces both thumbPath and
        // srcPath. The UI step then uploads that scaled file.
        BaseTask task = new BaseTask<Integer>(((BaseActivity) getContext()).netUtil.getHandler()) {

            @Override
            protected Integer backgroundTask() {
                String file = PDGlide.scaleImage(srcPath);
                picModel.thumbPath = file;
                picModel.srcPath = file;
                return 0;
            }

            @Override
            protected void uiCallBack(Integer value) {
                // An empty srcPath means scaling gave no file, so a toast is shown and the batch
                // continues without this image.
                if (TextUtils.isEmpty(picModel.srcPath)) {
                    System.gc();
                    BaseToast.makeToast().setToastText("读取上传文件失败").showToast();
                    if (okRun != null) {
                        okRun.run();
                    }
                    return;
                }
                File fileyuan = new File(picModel.srcPath);
                ((BaseActivity) getContext()).netUtil.UploadFileToOSS(fileyuan, new OssUploadRequestCallBack() {
                    @Override
                    public void onOssUploadFileSuccess(String key) {
                        super.onOssUploadFileSuccess(key);
                        // The OSS key becomes the id that getArrayString and getString emit.
                        picModel.id = key;

                        picModels.add(picModel);

                        ImageView imageView = getItemView(picModel);
                        addView(imageView);
                        if (!TextUtils.isEmpty(picModel.thumbPath)) {
                            PDGlide.loadFileImage(imageView, picModel.thumbPath);
                        } else if (!TextUtils.isEmpty(picModel.thumbLink)) {
                            PDGlide.loadNetImage(imageView, picModel.thumbLink);
                        } else {
                            imageView.setBackgroundResource(R.drawable.master_bg_grey);
                        }
                        // Re-adding puts the button back after the new thumbnail, unless the limit
                        // is now reached.
                        removeView(addBtn);
                        if (picModels.size() < maxSize) {
                            addView(addBtn);
                        }
                        iImageSelectInterface.onAddSuccess(picModel);

                        if (okRun != null) {
                            okRun.run();
                        }
                    }

                    @Override
                    public void onOssUploadFileProgress(long oldSize, long fileSize, String key, int percent) {
                        super.onOssUploadFileProgress(oldSize, fileSize, key, percent);
                        // Shows the batch position rather than byte progress: the second of four
                        // files (index 1, size 4) shows 25 for its whole upload.
                        startLoading(index * 100 / size);
                    }

                    @Override
                    public void onOssUploadFileFailure(String key) {
                        super.onOssUploadFileFailure(key);
                        // On failure no model is added, but the chain still advances.
                        if (okRun != null) {
                            okRun.run();
                        }
                    }
                });
            }
        };
    }

    /**
     * Thumbnails are matched with equals against the PicModel that getItemView stored under
     * R.id.dog_add. The add button carries no such tag and is never matched.
     */
    public void deleteImage(PicModel picModel) {

        // 列表中删除
        picModels.remove(picModel);

        // 布局中删除
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            Object object = view.getTag(R.id.dog_add);

            if (object!= null &&picModel.equals(object)){
                removeView(view);
            }

        }
        removeView(addBtn);
        if (picModels.size() < maxSize) {
            addView(addBtn);
        }
    }

    /**
     * FIT_XY stretches the add icon to the item size, while thumbnails use CENTER_CROP.
     */
    private View initAddBtn() {
        ImageView imageView = new ImageView(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundResource(R.drawable.icon_image_add);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadCount > 0) {
                    BaseToast.makeToast().setToastText("上传中,请稍后").showToast();
                } else {
                    iImageSelectInterface.onAddBtnClick();
                    // The pattern uses hh, a 12-hour clock, for the temp JPEG name under the temp
                    // directory.
                    String string = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
                    filePath = PathManager.getTempSDDir() + "/" + string;
                    Intent intent = new Intent();
                    intent.setClass(getContext(), ImageSelectActivity.class);
                    intent.putExtra("BUNDLE_CAMERA_PATH", filePath);
                    intent.putExtra("BUNDLE_IMAGESELECT_TAG", tag);
                    // Remaining room, e.g. maxSize 6 with 2 pictures allows 4 more.
                    intent.putExtra("BUNDLE_IMAGESELECT_MAXALLOW", maxSize - getData().size());
                    ((BaseActivity) getContext()).startActivityForResult(intent, BaseActivity.REQUEST_CODE_IMAGE);

                }
            }
        });

        return imageView;

    }

    /**
     * Goes through the same click handler, so it is refused with a toast while uploads are
     * running.
     */
    public void performAddClick() {
        addBtn.performClick();
    }

    /**
     * Results carrying another instance's tag are ignored, so several of these views can share one
     * activity. Any exception raised while handling the result is caught and dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (data == null) {
                return;
            }

            String tag = data.getStringExtra("BUNDLE_IMAGESELECT_TAG");
            if (!this.tag.equals(tag)) {
                return;
            }

            if (requestCode == BaseActivity.REQUEST_CODE_IMAGE) {
                ArrayList<String> uploadPaths = new ArrayList<>();
                // A gallery result supplies the srcPath of each returned model, and a camera
                // result supplies the path stored when the add button was tapped. Any other result
                // code leaves the list empty, so nothing is uploaded.
                if (resultCode == BaseActivity.RESULT_CODE_IMAGEARRAY) {
                    ArrayList<PicModel> modelArrayList = data.getParcelableArrayListExtra("BUNDLE_IMAGEARRAY");
                    if (modelArrayList != null) {
                        int size = modelArrayList.size();
                        for (int i = 0; i < size; i++) {
                            PicModel picModel = modelArrayList.get(i);
                            uploadPaths.add(picModel.srcPath);
                        }
                    }
                } else if (resultCode == BaseActivity.RESULT_CODE_CAMERA) {
                    uploadPaths.add(filePath);

                }

                // Raised before the uploads start, so clicks are blocked for the whole batch.
                uploadCount += uploadPaths.size();
                uploadFileImages(uploadPaths, uploadPaths.size());
            } else if (requestCode == BaseActivity.REQUEST_CODE_ALBUM_DELETE) {
                if (resultCode == BaseActivity.RESULT_CODE_ALBUM_DELETE) {
                    // This local list shadows the field; the field is still updated through
                    // deleteImage.
                    ArrayList<PicModel> picModels = data.getParcelableArrayListExtra("BUNDLE_ALBUM_DELETE");
                    for (PicModel picModel : picModels) {
                        deleteImage(picModel);

                    }
                    iImageSelectInterface.onDeleteSuccess();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The model stored as a tag lets deleteImage find this view later. The position sent to
     * AlbumActivity comes from indexOf at click time, so it follows earlier deletions.
     */
    private ImageView getItemView(final PicModel picModel) {
        final ImageView imageView = new ImageView(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setTag(R.id.dog_add, picModel);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (uploadCount > 0) {
                    BaseToast.makeToast().setToastText("上传中,请稍后").showToast();
                } else {
                    iImageSelectInterface.onItemClick(picModels.indexOf(picModel), picModel);
                    Intent intent = new Intent();
                    intent.setClass(getContext(), AlbumActivity.class);
                    intent.putExtra("BUNDLE_IMAGESELECT_TAG", tag);
                    intent.putParcelableArrayListExtra("BUNDLE_PICS", getData());
                    intent.putExtra("BUNDLE_ISEDITMODE", true);
                    intent.putExtra("BUNDLE_POSITION", picModels.indexOf(picModel));
                    ((BaseActivity) getContext()).startActivityForResult(intent, BaseActivity.REQUEST_CODE_ALBUM_DELETE);
                }
            }
        });

        return imageView;

    }

    /**
     * Casts without a check; it is reached only from upload progress, which runs only after
     * uploadFileImage confirmed a BaseActivity context.
     */
    private void startLoading(int percent) {
        BaseActivity baseActivity = (BaseActivity) getContext();
        baseActivity.showProgress("正在上传", percent);
    }

    /**
     * Called once per finished file. When the count reaches zero or below, the progress is hidden
     * and onAllFinish fires once for the batch.
     */
    private void endLoading() {
        uploadCount--;
        if (uploadCount <= 0) {
            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).hideProgress();
            }
            iImageSelectInterface.onAllFinish();
        }


    }
}
