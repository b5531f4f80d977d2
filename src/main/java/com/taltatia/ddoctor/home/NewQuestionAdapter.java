/*
 * Backs a list of dog-health questions mixed with topic header entries, giving each kind its own
 * row layout. addData appends questions as they are and turns each entry whose qid is -1 into a
 * topic row by parsing its content as JSON. getView inflates or reuses a row per view type, caches
 * its child views in a ViewHolder and binds the Question at that position. The listeners read the
 * row's position or Question back from view tags to open the answer screen, the login screen or a
 * user profile.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.question.ReplyChatActivity;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewQuestionAdapter extends BaseAdapter {
    
    /**
     * Values returned by getItemViewType; they must stay below MAX_TYPE_COUNT, since the list
     * keeps its pool of recycled rows by type.
     */
    private static final int ITEM_TYPE_QUESTION = 0;
    private static final int ITEM_TYPE_TOPIC = 1;
    
    /**
     * Holds questions and topic entries in arrival order; an index here is the position used by
     * getView, getItem and the answer button's tag.
     */
    private final ArrayList<Question> mQuestionList = new ArrayList<Question>();
    
    private static final int MAX_TYPE_COUNT = 2;
    private static final int MAX_IMAGE_COUNT = 3;
    
    private Context mContext;
    private ImageLoader mImageLoader;
    private final ImageClickedListener mImageClickListener;
    
    private LayoutInflater mInflater;
    
    /**
     * Only the fields for the inflated layout are filled: the question-only views stay null in a
     * topic holder and the topic-only views stay null in a question holder, which holds up because
     * a recycled row is only handed back for its own view type.
     */
    private static final class ViewHolder {
        public TextView nameText;
        public TextView timeText;
        public TextView contentText;
        public TextView countText;
        public TextView dogText;
        public TextView addressText;
        public RelativeLayout imageContainer;
        public TextView imageCountText;
        public LinearLayout imageLayout;
        public CircleImageView imageView;
        public Button answerButton;
        public VoteLayout voteStripLayout;
        // for topic
        public TextView blueText;
        public TextView redText;
    }
    
    /**
     * Side length in pixels of each square thumbnail, so that three fit across one row.
     */
    private int mImageWidth;
    
    public NewQuestionAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getImageLoader();
        
        mImageClickListener = new ImageClickedListener(mContext);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        int screenWidth = dm.widthPixels;
        // For example, a 1080-pixel-wide screen at density 3 gives (1080 - 132) / 3 = 316 pixels
        // per thumbnail.
        mImageWidth = (int) ((screenWidth - 44 * density) * 1f / 3);
    }
    
    /**
     * Entries with qid -1 carry a JSON object in content, which is unpacked into a fresh Question;
     * all other entries are kept as given. The list is appended to, not replaced, so call clear
     * first to start over.
     */
    public void addData(List<Question> list) {
        
        for (Question q : list) {
            
            if (q.qid != -1) {
                mQuestionList.add(q);
            }
            else {
                // header
                String content = q.content;
                try {
                    // A content string that is not a JSON object throws here and that entry is
                    // dropped; missing keys fall back to empty strings and zeros through the opt
                    // getters.
                    JSONObject jObj = new JSONObject(content);
                    
                    Question headerq = new Question();
                    headerq.qid = -1;
                    headerq.name = jObj.optString("blue_content");
                    headerq.redContent = jObj.optString("red_content");
                    headerq.avatar = jObj.optString("turl");
                    headerq.content = jObj.optString("title");
                    headerq.reply_num = jObj.optInt("reply_num");
                    headerq.create_time = jObj.optLong("create_time");
                    headerq.update_time = jObj.optLong("update_time");
                    // Topic counts are stored in unrelated Question fields: see_num goes in sex,
                    // blue_num in rate and red_num in isread, which getView reads back to sum the
                    // participants.
                    headerq.sex = jObj.optInt("see_num");
                    headerq.rate = jObj.optInt("blue_num");
                    headerq.isread = jObj.optInt("red_num");
                    headerq.tid = jObj.optInt("tid");
                    
                    mQuestionList.add(headerq);
                } catch (JSONException e) {
                    // malformed header entries are skipped
                }
            }
        }
        // Notified once after the whole batch, so the list redraws a single time per call.
        notifyDataSetChanged();
    }
    
    public void clear() {
        mQuestionList.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }
    
    @Override
    public int getItemViewType(int position) {
        // A qid of -1 marks a topic row; every other qid, including 0, is shown as a question.
        return getItem(position).qid != -1 ? ITEM_TYPE_QUESTION : ITEM_TYPE_TOPIC;
    }

    @Override
    public int getCount() {
        return mQuestionList.size();
    }

    @Override
    public Question getItem(int position) {
        return mQuestionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        int type = getItemViewType(position);
        
        ViewHolder holder;
        
        // Only a new row inflates a layout; a recycled row already holds a ViewHolder in its tag
        // from an earlier call.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == ITEM_TYPE_QUESTION) {
                convertView = mInflater.inflate(R.layout.list_item_question, parent, false);
                
                holder.imageContainer = (RelativeLayout) convertView.findViewById(R.id.image_layout);
                holder.dogText = (TextView) convertView.findViewById(R.id.dog_type);
                holder.addressText = (TextView) convertView.findViewById(R.id.address_label);
                holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.dog_pic_container);
                holder.answerButton = (Button) convertView.findViewById(R.id.btn_answer);
                
                holder.imageCountText = (TextView) convertView.findViewById(R.id.image_count);
            }
            else {
                convertView = mInflater.inflate(R.layout.list_item_topic, parent, false);
                holder.blueText = (TextView) convertView.findViewById(R.id.blue_content);
                holder.redText = (TextView) convertView.findViewById(R.id.red_content);
                holder.voteStripLayout = (VoteLayout) convertView.findViewById(R.id.vote_strip_layout);
            }
            // These views exist in both layouts, so they are looked up for either type.
            holder.imageView = (CircleImageView) convertView.findViewById(R.id.user_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.timeText = (TextView) convertView.findViewById(R.id.update_time);
            holder.countText = (TextView) convertView.findViewById(R.id.answer_count);
            holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final Question q = getItem(position);
        
        // Topic rows always show the assistant name and a fixed red icon instead of the poster's
        // avatar.
        if (type == ITEM_TYPE_TOPIC) {
            // header item, set icons
            holder.nameText.setText(R.string.dog_assistant);
            holder.imageView.setImageResource(R.drawable.ic_gdf_red_small);
            // Blue plus red vote counts, e.g. 12 and 8 show 20 joined people.
            int cnt = q.rate + q.isread;
            holder.countText.setText(mContext.getString(R.string.joined_people, cnt));
            holder.blueText.setText(q.name);
            holder.redText.setText(q.redContent);
        }
        else {
            holder.nameText.setText(q.name);
            String imageUrl = Utils.getThumbImageUrl(q.avatar);
            mImageLoader.get(imageUrl, ImageLoader.getImageListener(holder.imageView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
            String address = q.position;
            if (!TextUtils.isEmpty(address)) {
                holder.addressText.setText(address);
            }
            else {
                holder.addressText.setText(R.string.address_empty);
            }
            
            holder.imageView.setTag(q);
            holder.imageView.setOnClickListener(usericonOnClickListener);
            
            // Both 9999 and non-positive family values count as no dog added.
            if (q.family == 9999 || q.family <= 0) {
                holder.dogText.setText(R.string.dog_not_added);
            }
            else {
                String name = Config.getDogTypeName(q.family);
                if (!TextUtils.isEmpty(name)) {
                    holder.dogText.setText(name);
                }
            }
            
            // image layout
            List<String> imagePaths = q.pics;
            // The thumbnails are rebuilt on every bind, since a recycled row may still hold the
            // previous question's images; with no pictures the whole container is hidden instead.
            if (imagePaths != null && imagePaths.size() > 0) {
                holder.imageLayout.removeAllViews();
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(mImageWidth, mImageWidth);
                param.rightMargin = Utils.dp2px(mContext, 10);
                int cnt = imagePaths.size();
                // More than three pictures shows the full count in the label but draws only three,
                // e.g. 5 pictures show a count of 5 and thumbnails 0 to 2.
                if (cnt > MAX_IMAGE_COUNT) {
                    holder.imageCountText.setText(mContext.getString(R.string.image_count_text, cnt));
                    holder.imageCountText.setVisibility(View.VISIBLE);
                    cnt = MAX_IMAGE_COUNT;
                }
                else {
                    holder.imageCountText.setVisibility(View.GONE);
                }
                
                // Thumbnails are created for each bind and not reused, each sized mImageWidth
                // square with a 10 dp right margin.
                for (int i=0; i<cnt; ++i) {
                    String url = Utils.getThumbImageUrl(imagePaths.get(i));
                    NetworkImageView image = new NetworkImageView(mContext);
                    image.setImageUrl(url, mImageLoader);
                    // Each thumbnail carries its own path and, under a second key, the full path
                    // list, so the shared click listener can tell which picture was tapped within
                    // the whole set.
                    image.setTag(imagePaths.get(i));
                    image.setTag(R.id.image_list_tag, imagePaths);
                    image.setOnClickListener(mImageClickListener);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setDefaultImageResId(R.drawable.ic_placeholder);
                    image.setErrorImageResId(R.drawable.ic_placeholder);
                    
                    holder.imageLayout.addView(image, param);
                }
                
                holder.imageContainer.setVisibility(View.VISIBLE);
            }
            else {
                holder.imageContainer.setVisibility(View.GONE);
            }
            
            holder.countText.setText(String.valueOf(q.reply_num));
            
            // The answer button is hidden on the signed-in user's own questions.
            if (q.uid == Config.getUserId(mContext)) {
                holder.answerButton.setVisibility(View.GONE);
            }
            else {
                holder.answerButton.setVisibility(View.VISIBLE);
                // The position is stored so the click listener can look the question up again with
                // getItem.
                holder.answerButton.setTag(Integer.valueOf(position));
                holder.answerButton.setOnClickListener(mStartAnswerClickListener);
            }
        }
        
        // Empty content is set to an empty string explicitly so a recycled row does not keep the
        // previous text.
        if (!TextUtils.isEmpty(q.content)) {
            holder.contentText.setText(q.content);
        }
        else {
            holder.contentText.setText("");
        }
        holder.timeText.setText(Utils.timeSinceNow(mContext, q.create_time));
        
        return convertView;
    }

    private final View.OnClickListener mDelItemClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                int index = ((Integer) v.getTag()).intValue();
                Question removed = mQuestionList.remove(index);
                notifyDataSetChanged();
                
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("DUID", Config.getUserToken(mContext));
                params.put("collecid", removed.qid + "");
                
                NetworkRequest.post("http://api.service.example/question/v1/collectioncancel", params, null, null);
            }
        }
    };
    
    /**
     * Sends users who are not logged in to the login screen; otherwise opens the reply chat with
     * the question's qid and the current user's uid, then logs an analytics event.
     */
    private final View.OnClickListener mStartAnswerClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // answer question
            
            if (!Config.isLogin(mContext)) {
                mContext.startActivity(new Intent(mContext, LoginActivity.class));
            }
            else if (v.getTag() != null) {
                int index = ((Integer) v.getTag()).intValue();
                Bundle bundle = new Bundle();
                Question q = getItem(index);
                bundle.putLong("question_id", q.qid);
                bundle.putLong("answer_id", Config.getUserInfo(mContext).uid);
                Intent intent = new Intent(mContext, ReplyChatActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                MobclickAgent.onEvent(mContext, "event_click_wolaidada");
            }
        }
    };
    
    /**
     * Reads the Question stored on the avatar; the profile opens only for another user's question
     * that is not marked with anonymity 1, otherwise the tap does nothing.
     */
    private final View.OnClickListener usericonOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Intent it = new Intent();
            Question q = (Question) v.getTag();
            if (q.uid != Config.getUserId(mContext) && q.anonymity != 1) {
                it.putExtra("seeuid", q.uid);
                it.setClass(mContext, UserInfoActivity.class);
                mContext.startActivity(it);
            }
        }
    };
}
