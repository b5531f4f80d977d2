/*
 * Loads the topic tag list from the server, shows one tag view per tag in a flow layout, and
 * tracks which tag is selected. Any TopicTagSelectEvent on the EventBus, including ones posted by
 * this screen, replaces the current selection and repaints the tag views and the selected-tag
 * banner. The initial selection comes from the launching intent's bundle and is applied once the
 * tags have loaded. The activity is registered on the bus from onCreate until onDestroy.
 */
package com.taltatia.ddoctor.topic.ui;

import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.FlowLayout;
import com.taltatia.ddoctor.topic.event.TopicTagSelectEvent;
import com.taltatia.ddoctor.topic.model.TopicTagModel;
import com.taltatia.ddoctor.topic.request.TopicTagListRequest;
import com.taltatia.ddoctor.topic.widget.TopicTagTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class TagListActivity extends BaseActivity {

    private View currentTagView;
    private BaseTextView currentTagTextView;

    private ArrayList<TopicTagModel> topicTagModels = new ArrayList<>();
    private FlowLayout flowLayout;

    private TopicTagModel currentTopicTagModel;

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_tag_list);
        BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle("添加话题");

        currentTagView = findViewById(R.id.selected_tag_root);
        currentTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner posts a null model, so the current selection becomes null,
                // the banner hides, and any tag not equal to null is unselected.
                EventBus.getDefault().post(new TopicTagSelectEvent(null));
            }
        });
        currentTagTextView = (BaseTextView) findViewById(R.id.selected_tag_text);
        flowLayout = (FlowLayout) findViewById(R.id.tags);

        getTopicTags();
        showProgress();
    }

    @Override
    protected void getBundle() {
        super.getBundle();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentTopicTagModel = bundle.getParcelable("BUNDLE_TOPIC_TAG_MODEL");
        }
    }


    private void getTopicTags() {
        TopicTagListRequest topicTagListRequest = new TopicTagListRequest();
        topicTagListRequest.addPostParam("limit", "0");
        netUtil.AsyncString(topicTagListRequest, new StringRequestCallBack() {
            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);
                // The old list is cleared before refilling, so a second parse, such as a cached
                // result followed by a network one, replaces the tags instead of appending to
                // them.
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
                // Views are built only after parseJson has filled topicTagModels, so the children
                // line up with the models by index.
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
        flowLayout.removeAllViews();
        int length = topicTagModels.size();
        for (int i = 0; i < length; i++) {
            // The views are created blank; notifyDataChange binds a model to each one afterwards.
            TopicTagTextView topicTagTextView = new TopicTagTextView(this);
            flowLayout.addView(topicTagTextView);
        }
        // The handler is called directly to apply the bundle's initial tag to the freshly loaded
        // models; it already calls notifyDataChange.
        TopicTagSelectEvent(new TopicTagSelectEvent(currentTopicTagModel));
        notifyDataChange();

    }

    private void notifyDataChange() {
        int length = topicTagModels.size();
        for (int i = 0; i < length; i++) {
            ((TopicTagTextView) flowLayout.getChildAt(i)).setTagModel(topicTagModels.get(i));
        }
        // The banner shows only when there is a current tag and its selected flag is set.
        if (currentTopicTagModel != null && currentTopicTagModel.selected) {
            currentTagView.setVisibility(View.VISIBLE);
            currentTagTextView.setText(currentTopicTagModel.title);
        } else {
            currentTagView.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void TopicTagSelectEvent(TopicTagSelectEvent topicTagSelectEvent) {
        currentTopicTagModel = topicTagSelectEvent.topicTagModel;
        int length = topicTagModels.size();
        for (int i = 0; i < length; i++) {
            TopicTagModel topicTagModel = topicTagModels.get(i);
            // Every other tag is unselected, while the matching tag copies the event model's
            // selected flag, so one event type can both select and unselect a tag.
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
        // Registering here and unregistering in onDestroy keeps the subscriber active for the
        // activity's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
