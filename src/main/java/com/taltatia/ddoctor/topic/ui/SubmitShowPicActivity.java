/*
 * Compose screen for posting pictures with text and an optional topic tag. On start it opens the
 * picture picker, and it closes if the first result brings back no images. It loads up to 6 tags
 * into a flow layout. Tag choices arrive as TopicTagSelectEvent on EventBus and are tracked as
 * current and last. The current tag's title is kept as a colored prefix in the text field,
 * followed by a non-breaking space, and a TextWatcher blocks partial edits to it. submit strips
 * the prefix before sending, and finish asks for confirmation while text or pictures remain.
 */
package com.taltatia.ddoctor.topic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.popupwindow.ConfirmPopupWindow;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.BaseEditText;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.BaseToast;
import com.taltatia.ddoctor.base.widget.FlowLayout;
import com.taltatia.ddoctor.base.widget.PicModelSelectGridView;
import com.taltatia.ddoctor.topic.event.TopicSubmitSuccessEvent;
import com.taltatia.ddoctor.topic.event.TopicTagSelectEvent;
import com.taltatia.ddoctor.topic.model.TopicTagModel;
import com.taltatia.ddoctor.topic.request.SubmitPicRequest;
import com.taltatia.ddoctor.topic.request.TopicTagListRequest;
import com.taltatia.ddoctor.topic.widget.TopicTagTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitShowPicActivity extends BaseActivity {

    private BaseEditText baseEditText;

    private PicModelSelectGridView picModelSelectGridView;

    /**
     * Chip showing the selected tag. Clicking it posts an event with a null model, which clears
     * the selection.
     */
    private View currentTagView;
    private BaseTextView currentTagTextView;

    private FlowLayout flowLayout;

    private View moreTagView;
    private ArrayList<TopicTagModel> topicTagModels = new ArrayList<>();

    private TopicTagModel currentTopicTagModel;
    /**
     * The previously selected tag, kept so notifyDataChange can find and replace or strip that
     * tag's old prefix in the text.
     */
    private TopicTagModel lastTopicTagModel;

    private ConfirmPopupWindow confirmPopupWindow;

    /**
     * Defaults to true when the extra is absent. If the intent has no extras at all, it stays
     * false and the tag rows are hidden.
     */
    private boolean showTag;//是否显示tag

    @Override
    protected void getBundle() {
        super.getBundle();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A tag passed in with selected set gets its prefix inserted once the tag list arrives
            // and notifyDataChange runs.
            currentTopicTagModel = bundle.getParcelable("BUNDLE_TOPIC_TAG_MODEL");
            showTag = bundle.getBoolean("BUNDLE_SHOW_TAG", true);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_submit_showpic);
        // Reads showTag, so it depends on getBundle having already filled that field.
        showTagRoot();
        confirmPopupWindow = new ConfirmPopupWindow(this);
        BaseTitleBar title_bar = (BaseTitleBar) findViewById(R.id.title_bar);
        title_bar.setLeftIconToClose();
        title_bar.showRightText(true);
        title_bar.setTitle("晒萌图");
        title_bar.setRightTextOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        baseEditText = (BaseEditText) findViewById(R.id.edittext);
        baseEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (currentTopicTagModel != null && currentTopicTagModel.selected) {
                    boolean ban = false;
                    // An edit starting at index 1 through title.length() touches the title or its
                    // separator. For "Cats" that is starts 1 to 4.
                    if (start < currentTopicTagModel.title.length() + 1 && start > 0) { //删除其中的文字
                        ban = true;
                    }
                    if (!ban && start == 0 && count > after) {//从开头删除时，检查话题前缀是否保留
                        try {
                            // If substring throws here, ban stays false and the edit goes through.
                            ban = !s.toString().substring(count - after).startsWith(currentTopicTagModel.title);
                        } catch (Throwable e) {

                        }
                    }
                    if (ban) {
                        baseEditText.setText(s);
                        baseEditText.setSelection(s.length());
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        picModelSelectGridView = (PicModelSelectGridView) findViewById(R.id.pic);
        // At most 9 pictures can be chosen.
        picModelSelectGridView.setMaxSize(9);
        currentTagView = findViewById(R.id.selected_tag_root);
        currentTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TopicTagSelectEvent(null));
            }
        });
        currentTagTextView = (BaseTextView) findViewById(R.id.selected_tag_text);
        flowLayout = (FlowLayout) findViewById(R.id.tags);
        moreTagView = findViewById(R.id.more);
        moreTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SubmitShowPicActivity.this, TagListActivity.class);
                intent.putExtra("BUNDLE_TOPIC_TAG_MODEL", currentTopicTagModel);
                startActivity(intent);
            }
        });
        getTopicTags();
        showProgress();
        // Opens the picker immediately, and its result comes back through onActivityResult.
        picModelSelectGridView.performAddClick();
    }

    /**
     * True only until the first activity result, so only the initial picker can close the screen.
     */
    private boolean needClose = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the first result carries no data or an empty BUNDLE_IMAGEARRAY, the screen finishes.
        // Through the overridden finish, this closes directly when the text is empty and no
        // pictures are held. Every other result goes to the grid.
        if (needClose && (data == null || (data != null && (data.getParcelableArrayListExtra("BUNDLE_IMAGEARRAY") != null && data.getParcelableArrayListExtra("BUNDLE_IMAGEARRAY").size() == 0)))) {
            finish();
        } else {
            picModelSelectGridView.onActivityResult(requestCode, resultCode, data);
        }
        needClose = false;
    }

    private void showTagRoot() {
        findViewById(R.id.more_root).setVisibility(showTag ? View.VISIBLE : View.GONE);
        findViewById(R.id.tags).setVisibility(showTag ? View.VISIBLE : View.GONE);
    }

    private void submit() {
        SubmitPicRequest submitPicRequest = new SubmitPicRequest();
        submitPicRequest.addPostParam("uid", "" + Config.getUserId(DogDoctor.getInstance()));

        if (currentTopicTagModel != null && currentTopicTagModel.selected) {
            submitPicRequest.addPostParam("tid", currentTopicTagModel.tid);
            String content = baseEditText.getText().toString();
            if (content.startsWith(currentTopicTagModel.title + '\u00a0')) {
                content = content.substring(currentTopicTagModel.title.length() + 1);
            }
            submitPicRequest.addPostParam("content", content);
        } else {
            submitPicRequest.addPostParam("content", baseEditText.getText().toString());
        }
        // Nothing is sent without at least one picture; a toast asks for images instead.
        if (picModelSelectGridView.getData().size() > 0) {
            submitPicRequest.addPostParam("pics", picModelSelectGridView.getString());
            netUtil.AsyncString(submitPicRequest, new StringRequestCallBack() {
                @Override
                public void updateUI(String response, boolean fromCache) {
                    super.updateUI(response, fromCache);
                    // On errNo 0, text and pictures are cleared before finish, so the overridden
                    // finish skips the confirmation and closes.
                    if (errNo == 0) {
                        BaseToast.makeToast().setToastText("发布成功!").showToast();
                        EventBus.getDefault().post(new TopicSubmitSuccessEvent());
                        baseEditText.setText("");
                        picModelSelectGridView.getData().clear();
                        finish();
                    }
                }
            });
        } else {
            BaseToast.makeToast().setToastText("请添加图片").showToast();
        }
    }

    private void getTopicTags() {
        TopicTagListRequest topicTagListRequest = new TopicTagListRequest();
        // At most 6 tags are requested for the flow layout.
        topicTagListRequest.addPostParam("limit", "6");
        netUtil.AsyncString(topicTagListRequest, new StringRequestCallBack() {
            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);
                // Cleared first so a second parse, such as a cached then a network response,
                // replaces the tags rather than appending.
                topicTagModels.clear();
                JSONArray jsonArray = jsonObject.optJSONObject("data").optJSONArray("topics");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    topicTagModels.add(new TopicTagModel(jsonArray.optJSONObject(i)));
                }
            }

            @Override
            public void updateUI(String response, boolean fromCache) {
                super.updateUI(response, fromCache);
                initTagView();
                hideProgress();
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                hideProgress();
            }
        });
    }

    private void initTagView() {
        // Exactly one child view is created per model, because notifyDataChange binds children to
        // models by index.
        flowLayout.removeAllViews();
        int length = topicTagModels.size();
        for (int i = 0; i < length; i++) {
            TopicTagTextView topicTagTextView = new TopicTagTextView(this);
            flowLayout.addView(topicTagTextView);
        }
        notifyDataChange();
    }

    /**
     * Binds each tag view to its model, then rewrites the text so its prefix matches the current
     * selection. The text is rebuilt as a spannable with the title colored.
     */
    private void notifyDataChange() {
        int length = topicTagModels.size();
        for (int i = 0; i < length; i++) {
            ((TopicTagTextView) flowLayout.getChildAt(i)).setTagModel(topicTagModels.get(i));
        }
        if (currentTopicTagModel != null && currentTopicTagModel.selected) {
            if (showTag) {
                currentTagView.setVisibility(View.VISIBLE);
            }
            currentTagTextView.setText(currentTopicTagModel.title);
            String text = baseEditText.getText().toString();
            if (lastTopicTagModel != null) {
                if (text.startsWith(lastTopicTagModel.title)) {
                    text = currentTopicTagModel.title + '\u00a0' + text.substring(lastTopicTagModel.title.length() + 1);
                    baseEditText.setText(text);
                } else {
                    // Text without the old prefix, for example one the user cleared by deleting
                    // from the start, gets the new prefix prepended.
                    text = currentTopicTagModel.title + '\u00a0' + text;
                    baseEditText.setText(text);
                }
            } else {
                text = currentTopicTagModel.title + '\u00a0' + text;
                baseEditText.setText(text);
            }
        } else {
            currentTagView.setVisibility(View.GONE);
            String text = baseEditText.getText().toString();
            if (lastTopicTagModel != null) {
                if (text.startsWith(lastTopicTagModel.title)) {
                    // On deselection, the old title and its separator are removed from the front
                    // of the text.
                    text = text.substring(lastTopicTagModel.title.length() + 1);
                    baseEditText.setText(text);
                } else {
                    baseEditText.setText(text);
                }
            } else {
                baseEditText.setText(text);
            }
        }
        SpannableString spannableString = new SpannableString(baseEditText.getText());
        if (currentTopicTagModel != null && currentTopicTagModel.selected) {
            // Only characters 0 to title.length() are colored, so the separator and the user's
            // text keep the normal color.
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.master_text_color_link)), 0, currentTopicTagModel.title
                    .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        baseEditText.setText(spannableString);
        // setText resets the cursor, so it is moved to the end here.
        baseEditText.setSelection(baseEditText.getText().length());
    }


    /**
     * The event's model becomes current and the previous one becomes last. Each list entry not
     * equal to it is unselected, and the matching entry takes the event's selected flag. A null
     * model matches nothing, so all tags end up unselected.
     */
    @Subscribe
    public void TopicTagSelectEvent(TopicTagSelectEvent topicTagSelectEvent) {
        lastTopicTagModel = currentTopicTagModel;
        currentTopicTagModel = topicTagSelectEvent.topicTagModel;
        int length = topicTagModels.size();
        for (int i = 0; i < length; i++) {
            TopicTagModel topicTagModel = topicTagModels.get(i);
            if (!topicTagModel.equals(topicTagSelectEvent.topicTagModel)) {
                topicTagModel.selected = false;
            } else {
                topicTagModel.selected = topicTagSelectEvent.topicTagModel.selected;
            }
        }
        notifyDataChange();
    }


    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Registered here and unregistered in onDestroy, so tag events reach this screen only
        // while it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Pending text or pictures trigger a confirmation instead of closing; a tag prefix alone
        // counts as text. OK clears both and calls finish again, which then reaches super.finish.
        if (!TextUtils.isEmpty(baseEditText.getText().toString()) || picModelSelectGridView.getData().size() > 0) {
            confirmPopupWindow.show();
            confirmPopupWindow.setTitleText("确认要退出本次编辑么？").setOkOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseEditText.setText("");
                    picModelSelectGridView.getData().clear();
                    finish();
                }
            });
        } else {
            super.finish();
        }
    }
}
