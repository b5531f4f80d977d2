/*
 * Lets the user write a circle post with a title, body text and pictures, then sends it to the
 * server. Files arrive as a "files" list in onNewIntent and upload one at a time. Each successful
 * upload in onUploadSuccess records the returned picture id, appends a placeholder line to the
 * body, queues an HTML image tag and starts the next file. Thumbnails added by setPreview carry
 * their picture index as a view tag, which the delete dialog uses to undo that bookkeeping. On
 * submit the body is HTML-encoded, split at the placeholders and rebuilt with the queued image
 * tags, then posted with the comma-joined picture ids.
 */
package com.taltatia.ddoctor.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the success and the error listener of the submit request, and both callbacks close
 * the submit progress dialog.
 */
public class PostCreateActivity extends ImageUploadActivity implements Response.Listener<String>,
        Response.ErrorListener {
    /**
     * Target circle; stays 0 when the intent has no extras, and becomes -1 when extras exist
     * without circle_id.
     */
    private long mCid;
    private EditText mTitleEdit;
    private EditText mContentEdit;
    /**
     * Thumbnails per grid row, used in onCreate to divide the usable screen width.
     */
    private static final int COUNT_PER_ROW = 5;
    /**
     * Caps the picture index accepted by setPreview and the size of one incoming files list.
     */
    private static final int MAX_PICTURE_LIMIT = 10;
    /**
     * Handed back to the caller only after the server answers errNo 0.
     */
    public static final int RESULT_CODE_SUCCESS = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_create);

        setTitle(R.string.edit_post_thread);
        Button button = Utils.generateButton(this, R.string.post_thread);
        button.setOnClickListener(onPostButtonClickListener);
        setRightView(button);

        mTitleEdit = (EditText)findViewById(R.id.edit_title);
        mContentEdit = (EditText)findViewById(R.id.edit_content);
        pre_pic_container = (GridView) findViewById(R.id.pre_pic_container);
        // The adapter holds this same list object, so adding to it and calling updateListView
        // refreshes the grid.
        pre_pic_list = new ArrayList<ImageView>();
        preGridAdp = new PreViewAdapter(pre_pic_list);
        pre_pic_container.setAdapter(preGridAdp);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCid = bundle.getLong("circle_id", -1);
        }

        // Preview thumbnail size derived from screen width, with a 4:3 aspect ratio
        final int paddingLeft = dp2px(8);
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        // Ten paddings are taken off before dividing by five; for example, if dp2px(8) gave 24 on
        // a 1080-pixel screen, (1080 - 240) / 5 = 168.
        mImageWidth = (int)((widthPixels - paddingLeft * 4 * 2 - paddingLeft * 2) * 1F / COUNT_PER_ROW);
        // Keeps a 4:3 shape, so a width of 168 gives a height of 126.
        mImageHeight = (int)(mImageWidth * 60F / 80F);
    }

    private final View.OnClickListener onPostButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String title = mTitleEdit.getText().toString();
            // Title and body are both required; the first empty one gets a hint toast and nothing
            // is sent.
            if (TextUtils.isEmpty(title)) {
                Utils.showToast(PostCreateActivity.this, R.string.edit_title_hint);
                return;
            }
            String text = mContentEdit.getText().toString();
            if (TextUtils.isEmpty(text)) {
                Utils.showToast(PostCreateActivity.this, R.string.edit_text_hint);
                return;
            }
            submit(text);
        }
    };

    private final View.OnClickListener onPreViewonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(v);
        }
    };

    private void submit(String text) {
        // Created lazily and reused on later submits.
        if (mProgress == null) {
            mProgress = new ProgressingDialog(this);
        }
        mProgress.setMessage(getString(R.string.post_submitting));
        mProgress.show();

        // Split on the [imageN] placeholders and interleave the uploaded image tags
        text = TextUtils.htmlEncode(text);
        text = text.replaceAll("(\r\n|\n)", "<br />");
        // For example "a[image1]b" splits into "a" and "b", giving <p>a</p>, the first image tag,
        // <p>b</p>, then a closing empty paragraph.
        String[] texts = text.split("\\[image\\d+?\\]");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            builder.append("<p>");
            builder.append(texts[i]);
            builder.append("</p>");
            // The i-th segment is followed by the i-th tag in upload order, whatever number sits
            // inside the placeholder; segments beyond the tag count get no tag.
            if (i < mImageTagList.size()) {
                builder.append(mImageTagList.get(i));
            }
        }
        text = builder.toString() + "<p></p>";

        String title = mTitleEdit.getText().toString();

        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("cid", String.valueOf(mCid));
        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        params.put("title", title);
        params.put("content", text);
        String pids = "";
        // Joins pids in ascending index order, e.g. {0:"p1", 2:"p3"} becomes "p1,p3".
        if (mPictureIds.size() > 0) {
            int len = mPictureIds.size();
            builder = new StringBuilder();
            int key;
            String value;
            for (int i = 0;i < len; i++) {
                key = mPictureIds.keyAt(i);
                value = mPictureIds.get(key);
                builder.append(value);
                if (i < (len - 1)) {
                    builder.append(",");
                }
            }
            pids = builder.toString();
        }
        // pids is sent only when at least one picture id is still recorded.
        if(!TextUtils.isEmpty(pids)) {
            params.put("pids", pids);
        }
        NetworkRequest.post("http://app.petclinic.example/circle/v1/postadd", params, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.showToast(this, R.string.post_submit_fail);
        mProgress.dismiss();
    }

    @Override
    public void onResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            JSONObject jObj;
            try {
                jObj = new JSONObject(response);
                // A missing errNo reads as -1, so such a response counts as a failure.
                int code = jObj.optInt("errNo", -1);
                if (code == 0) {
                    Utils.showToast(this, R.string.post_submit_success);
                    setResult(RESULT_CODE_SUCCESS);
                    finish();
                } else {
                    // Shows the server's errstr when present, otherwise the generic failure text.
                    Utils.showToast(this, jObj.optString("errstr",
                            getString(R.string.post_submit_fail)));
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.post_submit_fail);
            }
        } else {
            Utils.showToast(this, R.string.post_submit_fail);
        }
        // Reached on every outcome, so the dialog closes whether or not the post succeeded.
        mProgress.dismiss();
    }

    public void onPhotoButtonClicked(View view) {
        showMultiPhotoChooser();
    }

    @Override
    protected void onUploadSuccess(String pid) {
        // Keyed by the current mIndex, the value setPreview also stores as a thumbnail's tag,
        // which the delete dialog reads back.
        mPictureIds.put(mIndex, pid);
        String currentContent = mContentEdit.getText().toString();
        // The placeholder number is one-based: index 0 is formatted with 1.
        String imgContent = getString(R.string.picture_tag, mIndex + 1);
        mPidTags.put(mIndex, imgContent);
        // This newline is what the delete dialog first tries to remove along with the placeholder.
        currentContent += imgContent;
        currentContent += "\n";
        mContentEdit.setText(currentContent);
        // Queued in upload order for submit to place between body segments.
        mImageTagList.add("<p style=\"text-align:center\"><a>" + "<img src=\""
                + Utils.getImageUrl(pid) + "\"/>" + "</a></p>");
        // With three files: onNewIntent starts file 0 (cursor 1); success starts file 1 (cursor
        // 2), then file 2 (cursor 3, list set to null); the third success finds no list and closes
        // the dialog.
        if (((filesStr == null) || (filesStr != null && filesStr.size() <= mIndexForUpPic))
                && mPicUpProgress != null) {
            mPicUpProgress.dismiss();
        }
        // Continues the chain by uploading the next file and advancing the cursor, dropping the
        // list once its last file has been started.
        if (filesStr != null && filesStr.size() > mIndexForUpPic) {
            uploadPicture(filesStr.get(mIndexForUpPic));
            mIndexForUpPic++;
            if (filesStr.size() <= mIndexForUpPic) {
                filesStr = null;
            }
        }
    };

    @Override
    protected void onUploadFail() {
        // Only closes the dialog; no further file is started, so the rest of the list is not
        // uploaded.
        if(mPicUpProgress != null) {
            mPicUpProgress.dismiss();
        }
    }

    AlertDialog dialog = null;
    PreViewAdapter preGridAdp;
    private GridView pre_pic_container;
    private List<ImageView> pre_pic_list;
    private int mImageWidth;
    private int mImageHeight;
    private SparseIntArray mImageViewIds = new SparseIntArray();
    /**
     * Picture index to server pid; SparseArray keeps keys sorted, which fixes the order of pids in
     * submit.
     */
    private SparseArray<String> mPictureIds = new SparseArray<String>();
    /**
     * Picture index to the placeholder text inserted into the body.
     */
    private SparseArray<String> mPidTags = new SparseArray<String>();
    /**
     * Starts at -1 so the first setPreview yields index 0; nothing in this class lowers it.
     */
    private int mIndex = -1;
    /**
     * Paths still waiting to upload, or null when none are left.
     */
    ArrayList<String> filesStr = null;
    /**
     * Position in filesStr of the next file to upload.
     */
    private int mIndexForUpPic = 0;
    /**
     * HTML image tags consumed by position in submit.
     */
    private List<String> mImageTagList = new ArrayList<String>();

    @Override
    protected void setPreview(String filePath) {
        // Advanced before the check, so a rejected call still uses up an index.
        mIndex++;
        if(mIndex > (MAX_PICTURE_LIMIT-1)) {
            Utils.showToast(this, R.string.max_picture_limit);
            return;
        }
        final int margin = dp2px(8);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mImageWidth, mImageHeight);
        lp.setMargins(margin, margin / 2, margin, margin / 2);
        int id = Utils.generateViewId();
        ImageView imageView = new ImageView(this);
        imageView.setId(id);
        // The delete dialog parses this tag to find the picture's pid and placeholder.
        imageView.setTag(mIndex);
        mImageViewIds.put(mIndex, id);
        Utils.setPreview(filePath, imageView, mImageWidth);
        imageView.setOnClickListener(onPreViewonClickListener);
        pre_pic_list.add(imageView);
        preGridAdp.updateListView(pre_pic_list);
    }

    private void showDialog(final View v){
        dialog = new android.app.AlertDialog.Builder(PostCreateActivity.this)
                .setTitle(getString(R.string.confirm))
                .setMessage("您确定要删除这张图片吗")
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Undoes one picture: its thumbnail, its placeholder text, its pid
                                // and its image tag.
                                pre_pic_list.remove(v);
                                preGridAdp.updateListView(pre_pic_list);
                                int indexP = Integer.valueOf(v.getTag().toString());
                                String currentContent = mContentEdit.getText().toString();
                                String picTag = mPidTags.get(indexP);
                                // Prefers removing the placeholder with the newline
                                // onUploadSuccess put after it, and falls back to the bare
                                // placeholder when that line was edited.
                                if(currentContent.contains(picTag + "\n")){
                                    currentContent = currentContent.replace(picTag + "\n", "");
                                }else if(currentContent.contains(picTag)){
                                    currentContent = currentContent.replace(picTag, "");
                                }
                                mContentEdit.setText(currentContent);
                                // Puts the cursor back at the end after the text is replaced.
                                mContentEdit.setSelection(currentContent.length());
                                String pid = mPictureIds.get(indexP);
                                mPictureIds.remove(indexP);
                                // Removes only the first tag containing the pid, then stops.
                                for(int i = 0 ; i < mImageTagList.size() ;i++){
                                    if (mImageTagList.get(i).contains(pid)){
                                        mImageTagList.remove(i);
                                        break;
                                    }
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                                int which) {}
                        }).create();
        dialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the one that started
        // the activity.
        setIntent(intent);
        filesStr = intent.getStringArrayListExtra("files");

        if (filesStr != null) {
            // A list longer than ten is rejected with a toast before any upload starts.
            if (filesStr.size() > MAX_PICTURE_LIMIT) {
                Utils.showToast(this, R.string.max_picture_limit);
                return;
            }
            // Only the first file is uploaded here; onUploadSuccess starts each following one.
            mIndexForUpPic = 0;
            if (filesStr.size() > mIndexForUpPic) {
                if (mPicUpProgress == null) {
                    mPicUpProgress = new ProgressingDialog(this);
                }
                mPicUpProgress.setMessage("图片上传中");
                mPicUpProgress.show();
                uploadPicture(filesStr.get(mIndexForUpPic));
                mIndexForUpPic++;
            }
        }
    }

    /**
     * Upload progress dialog, created on first use in onNewIntent.
     */
    ProgressingDialog mPicUpProgress;

    /**
     * Serves the ready-made thumbnail views directly instead of inflating rows.
     */
    public class PreViewAdapter extends BaseAdapter {
        List<ImageView> mlist;

        public PreViewAdapter(List<ImageView> list) {
            this.mlist = list;
        }

        public void updateListView(List<ImageView> list) {
            this.mlist = list;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mlist.size();
        }

        @Override
        public Object getItem(int position) {
            return mlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns the stored view and ignores convertView, so each position keeps its own
            // ImageView; grid layout params are set again on every call.
            View v = mlist.get(position);
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            return v;
        }
    }
}
