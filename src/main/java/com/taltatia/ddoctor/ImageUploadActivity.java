/*
 * Base for screens that let the user pick or shoot a photo, then post it to an upload url and
 * report the stored picture id. showPhotoChooser and showMultiPhotoChooser first set a fresh
 * camera file path and open the image picker. onActivityResult collects the returned paths from
 * the picked list or from the camera file. A single pick goes to uploadPicture, whose reply is
 * parsed for data.pid and routed to onUploadSuccess and setPreview, or to onUploadFail. A multi
 * pick is handed to onNewIntent instead, and the camera path survives recreation through the saved
 * state.
 */
package com.taltatia.ddoctor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.taltatia.ddoctor.base.PathManager;
import com.taltatia.ddoctor.base.imageselect.ImageSelectActivity;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.utils.FileUploadCallback;
import com.taltatia.ddoctor.utils.NetworkRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A screen that lets the user pick a photo (album or camera, through base.imageselect.ImageSelectActivity),
 * uploads it and hands the result to the subclass: onUploadSuccess(pid) then setPreview(path), or onUploadFail().
 * showMultiPhotoChooser() hands the picked files back through onNewIntent with the "files" extra.
 */
public abstract class ImageUploadActivity extends BaseActivity {

    private static final String DEFAULT_UPLOAD_URL = "https://app.example/question/v1/upload";
    private static final int REQUEST_CODE_PHOTO = 14001;
    private static final int REQUEST_CODE_MULTI_PHOTO = 14002;
    private static final int MAX_MULTI_PHOTO = 10;
    private static final String KEY_CAMERA_PATH = "image_upload_camera_path";

    protected String mPictureId;

    private String mPostUrl = DEFAULT_UPLOAD_URL;
    private final Map<String, String> mPostParams = new HashMap<String, String>();
    private String mCameraPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The path is read back before super.onCreate so it is already in place when a camera
        // result arrives after the screen was recreated.
        if (savedInstanceState != null) {
            mCameraPath = savedInstanceState.getString(KEY_CAMERA_PATH);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CAMERA_PATH, mCameraPath);
    }

    protected abstract void setPreview(String filePath);

    protected abstract void onUploadSuccess(String pid);

    protected abstract void onUploadFail();

    public void setPostUrl(String url) {
        mPostUrl = url;
    }

    /**
     * Replaces rather than merges the extra parameters, and null just clears them. They are added
     * after DUID in uploadPicture, so a DUID given here overrides the user token.
     */
    public void setPostParams(Map<String, String> params) {
        mPostParams.clear();
        if (params != null) {
            mPostParams.putAll(params);
        }
    }

    public void showPhotoChooser() {
        startActivityForResult(createChooserIntent(1), REQUEST_CODE_PHOTO);
    }

    public void showMultiPhotoChooser() {
        startActivityForResult(createChooserIntent(MAX_MULTI_PHOTO), REQUEST_CODE_MULTI_PHOTO);
    }

    private Intent createChooserIntent(int maxAllow) {
        // Each call makes a new file name in the temp directory, photo_ followed by the current
        // time in milliseconds and .jpg, and the picker is told to write a camera shot there.
        mCameraPath = PathManager.getTempSDDir() + "/photo_" + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent(this, ImageSelectActivity.class);
        intent.putExtra(BUNDLE_CAMERA_PATH, mCameraPath);
        intent.putExtra(BUNDLE_IMAGESELECT_MAXALLOW, maxAllow);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are left to the superclass call above.
        if (requestCode != REQUEST_CODE_PHOTO && requestCode != REQUEST_CODE_MULTI_PHOTO) {
            return;
        }
        ArrayList<String> paths = new ArrayList<String>();
        // A picked list takes priority over the camera path. Any other result code, or a camera
        // result with no path, leaves paths empty, and then nothing happens.
        if (resultCode == RESULT_CODE_IMAGEARRAY && data != null) {
            ArrayList<PicModel> models = data.getParcelableArrayListExtra(BUNDLE_IMAGEARRAY);
            if (models != null) {
                for (PicModel model : models) {
                    paths.add(model.srcPath);
                }
            }
        } else if (resultCode == RESULT_CODE_CAMERA && !TextUtils.isEmpty(mCameraPath)) {
            paths.add(mCameraPath);
        }
        if (paths.isEmpty()) {
            return;
        }
        // Single mode uploads only the first path. Multi mode passes a copy of the launching
        // intent, with the paths as the files extra, to onNewIntent and does not upload anything.
        if (requestCode == REQUEST_CODE_PHOTO) {
            uploadPicture(paths.get(0));
        } else {
            Intent intent = new Intent(getIntent());
            intent.putStringArrayListExtra("files", paths);
            onNewIntent(intent);
        }
    }

    // Posts the file to the upload url; the reply's data.pid names the stored picture
    public void uploadPicture(final String filePath) {
        File file = new File(filePath);
        // A missing file fails at once, without showing progress or making a network call.
        if (!file.exists()) {
            onUploadFail();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        if (Config.isLogin(this)) {
            params.put("DUID", Config.getUserToken(this));
        }
        params.putAll(mPostParams);
        showProgress(getString(R.string.picture_uploading));
        NetworkRequest.postImage(mPostUrl, file, "upfile", params, new FileUploadCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                hideProgress();
                String pid = null;
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Success needs errNo 0 and a data object. A missing pid, an empty pid or a
                    // reply that is not JSON all end in onUploadFail. For example,
                    // {errNo:0,data:{pid:"p1"}} gives pid p1.
                    if (jObj.optInt("errNo", -1) == 0 && jObj.optJSONObject("data") != null) {
                        pid = jObj.optJSONObject("data").optString("pid", null);
                    }
                } catch (Exception e) {
                    pid = null;
                }
                if (TextUtils.isEmpty(pid)) {
                    onUploadFail();
                } else {
                    // mPictureId is set before the callbacks, so a subclass can read it inside
                    // onUploadSuccess. setPreview comes afterwards and shows the local file path.
                    mPictureId = pid;
                    onUploadSuccess(pid);
                    setPreview(filePath);
                }
            }

            @Override
            public void onFailure(int statusCode, String response, Throwable e) {
                hideProgress();
                onUploadFail();
            }
        });
    }
}
