/*
 * Loads one expert's profile from the server and fills a profile screen with it. onCreate reads
 * the user id from the launching intent and posts it. The success callback copies the expert
 * record, the good-rating percentage and the avatar into fields, builds the views and then hides
 * the loading view; a network error switches the screen to its error state instead. The click
 * handler later reads the stored expert record to open the honours screen or the comment list, and
 * those click listeners are attached only while the views are being built after a successful load.
 */
package com.taltatia.ddoctor.member;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.ExpertDoc;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportActivity extends BaseActivity implements Response.Listener<ExpertDoc>, Response.ErrorListener, View.OnClickListener {
    private int mUserId;
    private ExpertInfo mExpertInfo;
    private String mGoodPercent;
    private String mAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_expert);
        setTitle(R.string.expert_page);

        // A missing user_id extra leaves -1, which is still sent as the uid parameter.
        mUserId = getIntent().getExtras().getInt("user_id", -1);
        request();
    }

    private void request(){
        showLoadingView();
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(mUserId));
        // This activity is both listener and error listener, so a reply arrives in onResponse and
        // a failure in onErrorResponse.
        NetworkRequest.post("https://api.service.example/expert/v1/info", params, ExpertDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        setError();
    }

    @Override
    public void onResponse(ExpertDoc data) {
        // A reply without a data payload builds no views but still hides the loading view, so the
        // layout's default contents stay visible.
        if(data != null && data.data != null){
            mExpertInfo = data.data.expert;
            mGoodPercent = data.data.goodPercent;
            mAvatar = data.data.avatar;
            setupView();
        }
        hideLoadingView();
    }

    private void setupView(){
        // With no expert record, nothing is bound and no click listeners are attached.
        if(mExpertInfo == null){
            return;
        }
        ImageLoader loader = NetworkRequest.getImageLoader();
        CircleImageView avatarIcon = (CircleImageView) findViewById(R.id.icon_avatar);
        // The placeholder image is shown while the avatar loads and again if loading fails.
        loader.get(Utils.getImageUrl(mAvatar), ImageLoader.getImageListener(avatarIcon, R.drawable.ic_placeholder, R.drawable.ic_placeholder));

        findViewById(R.id.icon_medal).setOnClickListener(this);

        String name = mExpertInfo.rname;
        if(!TextUtils.isEmpty(name)){
            TextView nameText = (TextView) findViewById(R.id.name_text);
            nameText.setText(name);
        }

        RatingView rateView = (RatingView) findViewById(R.id.rating_view);
        rateView.setRating(mExpertInfo.rate);

        TextView evaText = (TextView) findViewById(R.id.evaluate_text);
        evaText.setText(mGoodPercent);

        TextView numAsk = (TextView) findViewById(R.id.num_ask);
        numAsk.setText(getString(R.string.num_ask, mExpertInfo.questionNum));
        numAsk.setOnClickListener(this);

        TextView numAns = (TextView) findViewById(R.id.num_answer);
        numAns.setText(getString(R.string.num_answer, mExpertInfo.replyNum));
        numAns.setOnClickListener(this);

        TextView numEva= (TextView) findViewById(R.id.num_evaluate);
        numEva.setText(getString(R.string.num_evaluate, mExpertInfo.commentNum));
        numEva.setOnClickListener(this);

        String none = getString(R.string.information_none);

        String skill = mExpertInfo.skill;
        String str = null;

        // Tags of sub-type 4 supply skill names and tags of sub-type 5 supply education levels. If
        // no tags are available, both lists stay empty and the field and education rows show the
        // placeholder.
        List<TagItem> allList = Config.getItemTags(this);
        List<TagItem> eduList = new ArrayList<TagItem>();

        if(allList != null && allList.size() > 0){
            List<TagItem> skillList = new ArrayList<TagItem>();
            for(TagItem item : allList){
                if(item.subType == 4) skillList.add(item);
                if(item.subType == 5) eduList.add(item);
            }
            if(!TextUtils.isEmpty(skill)){
                // skill holds comma-separated tag ids. Each id is looked up among the skill tags,
                // and the names are joined in the order the ids appear: with tag 2 named A and tag
                // 7 named B, skill "2,7" gives "A,B". Ids with no matching tag are dropped, and if
                // none match, the row falls back to the placeholder.
                String[] arr = skill.split(",");
                List<String> list = new ArrayList<String>();
                for(String s : arr){
                    for(TagItem item : skillList){
                        if(item.itemId.equalsIgnoreCase(s)){
                            list.add(item.name);
                        }
                    }
                }
                StringBuilder builder = new StringBuilder();
                int size = list.size();
                for(int i = 0; i < size; ++i){
                    String t = list.get(i);
                    builder.append(t);
                    if(i < (size - 1)){
                        builder.append(',');
                    }
                }
                str = builder.toString();
            }
        }

        TextView text = (TextView) findViewById(R.id.field_text);
        text.setText(getString(R.string.field_format, TextUtils.isEmpty(str) ? none : str));

        str = mExpertInfo.workyears;
        text = (TextView) findViewById(R.id.years_text);
        text.setText(getString(R.string.years_format, TextUtils.isEmpty(str) ? none : str));

        str = getString(R.string.education_format, none);
        String tagId = mExpertInfo.education;
        // The literal string "null" is treated as missing, the same as an empty education id.
        if(eduList.size() > 0 && !TextUtils.isEmpty(tagId) && !tagId.equalsIgnoreCase("null")){
            int value = Integer.parseInt(tagId);
            // Id 0 maps to the first education tag in list order, not to a tag whose id is 0. Any
            // other id is matched case-insensitively against the tag ids, and with no match the
            // placeholder text set above remains.
            if(value == 0){
                str = getString(R.string.education_format, eduList.get(0).name);
            }else{
                for(TagItem item : eduList){
                    if(item.itemId.equalsIgnoreCase(tagId)){
                        str = getString(R.string.education_format, item.name);
                        break;
                    }
                }
            }
        }
        text = (TextView) findViewById(R.id.education_text);
        text.setText(str);

        str = mExpertInfo.location;
        text = (TextView) findViewById(R.id.hospital_text);
        text.setText(getString(R.string.hospital_format, TextUtils.isEmpty(str) ? none : str));

        text = (TextView) findViewById(R.id.location_text);
        text.setText(getString(R.string.location_format, none));

        str = mExpertInfo.position;
        text = (TextView) findViewById(R.id.job_text);
        text.setText(getString(R.string.job_format, TextUtils.isEmpty(str) ? none : str));

        str = mExpertInfo.introduction;
        text = (TextView) findViewById(R.id.info_text);
        text.setText(TextUtils.isEmpty(str) ? none : str);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        // Only the medal icon and the evaluation count have cases here; for any other view the
        // intent is built and nothing is started.
        switch (view.getId()){
            case R.id.icon_medal:
                extras.putString("name", mExpertInfo.rname);
                extras.putLong("update_time", mExpertInfo.updateTime);
                extras.putInt("glory_type", 10);
                intent.setClass(this, GloryActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
                break;
            case R.id.num_evaluate:
                // The comment list opens only when the expert has at least one comment.
                if(mExpertInfo.commentNum > 0){
                    extras.putInt("expert_id", mExpertInfo.eid);
                    extras.putInt("comment_type", 12);
                    intent.setClass(this, CommentListActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
                break;
        }
    }
}
