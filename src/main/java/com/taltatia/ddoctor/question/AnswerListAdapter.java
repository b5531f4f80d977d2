/*
 * Binds a list of answer replies and lets a logged-in user cast one agree or disagree vote per
 * reply. Replies build up in an in-memory list through addData and are emptied by clearData, and
 * each call tells the list to rebind its rows from that list. getView reuses rows through a
 * ViewHolder and stores each Reply in the tags of the avatar and vote views. Two listeners shared
 * by all rows read that Reply back from the tag. A vote updates the count text and the hasagree
 * flag locally first, then requestAgreeDisQuestion posts it and reports failures only as toasts.
 */
package com.taltatia.ddoctor.question;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerListAdapter extends BaseAdapter {

	/**
	 * Endpoint for agree and disagree votes, posted as form parameters by requestAgreeDisQuestion.
	 */
	private static final String URL_QUESTION_REPLY_AGREECLICK = "http://app.vetapp.example/question/v1/replyagreedis";
	
    /**
     * Holds view lookups per row, so findViewById runs only when a row is first inflated, not on
     * every rebind.
     */
    private static final class ViewHolder {
        public CircleImageView imageView;
        public TextView nameText;
        public TextView addressText;
        public TextView dogText;
        public TextView reply_count;
        public TextView contentText;
        public TextView timeText;
        public TextView agree_up;
        public TextView disagree_up;
        public View half_divider;
        public ImageView user_rate;
        public ImageView user_role;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Backing list for every adapter method. Because getItemId returns the position, an item's id
     * changes whenever earlier items are cleared or reloaded.
     */
    private final ArrayList<Reply> mReplyList = new ArrayList<Reply>();
    private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();

    public AnswerListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Appends rather than replaces, so a reload needs clearData first; the same replies passed
     * twice are shown twice.
     */
    public void addData(List<Reply> replyList) {
        mReplyList.addAll(replyList);
        notifyDataSetChanged();
    }

    public void clearData() {
    	mReplyList.clear();
    	notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mReplyList.size();
    }

    @Override
    public Reply getItem(int position) {
        return mReplyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shared by every row's avatar and depends on getView having stored that row's Reply as the
     * tag. Tapping an avatar whose uid matches the stored user id does nothing. For role 0 or 1
     * the profile opened uses auid; for any other role it uses uid.
     */
    private final View.OnClickListener mOnIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Reply item = (Reply) v.getTag();
                if (item.uid != Config.getUserId(mContext)) {
                    Intent it = new Intent();
                    if (item.role == 0) {
                        it.putExtra("seeuid", item.auid);
                        it.setClass(mContext, UserInfoActivity.class);
                    } else if (item.role == 1) {
                        it.putExtra("seeuid", item.auid);
                        it.setClass(mContext, UserInfoActivity.class);
                    } else {
                        it.putExtra("seeuid", item.uid);
                        it.setClass(mContext, UserInfoActivity.class);
                    }
                    mContext.startActivity(it);
                }
            }
        }
    };

    /**
     * Shared by both vote buttons of every row. A user without a login gets a tip toast and the
     * login screen, and no vote is sent.
     */
    private final View.OnClickListener agreeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	if (!Config.isLogin(mContext)) {
        		Intent intent = new Intent();
                Utils.showToast(mContext, R.string.login_guide_tip);
                intent.setClass(mContext, LoginActivity.class);
                mContext.startActivity(intent);
        	} else {
        		// This listener is attached only to the two vote TextViews in getView, so the view
        		// is a TextView and its tag is that row's Reply.
        		TextView text = (TextView) v;
                Reply item = (Reply) v.getTag();
                // The check is local: hasagree equal to 1 blocks a second vote on this Reply
                // object, whichever button is tapped.
                if (item.hasagree == 1) {
                    Utils.showToast(mContext, "您已参与过!");
                } else {
                    // The view id selects the request type: 0 for agree, 1 for disagree. The shown
                    // count is the stored count plus one, e.g. agree 4 is displayed as 5.
                    switch (v.getId()) {
                        case R.id.agree_up:
                            text.setText(mContext.getResources().getString(R.string.question_agree_up, "" + (item.agree + 1)));
                            requestAgreeDisQuestion(item.qid, item.auid, 0);
                            break;
                        case R.id.disagree_up:
                            text.setText(mContext.getResources().getString(R.string.question_disagree_up, "" + (item.disagree + 1)));
                            requestAgreeDisQuestion(item.qid, item.auid, 1);
                            break;
                    }
                    // Set right after the request is started, so a second tap is refused even
                    // before the server answers.
                    item.hasagree = 1;
                }
        	}
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated without attaching it to the parent, since the list adds it itself.
        // Its holder is kept as the view's tag for later reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_answer, parent, false);
            holder = new ViewHolder();
            holder.imageView = (CircleImageView) convertView.findViewById(R.id.user_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.contentText = (TextView) convertView.findViewById(R.id.answer_content);
            holder.timeText = (TextView) convertView.findViewById(R.id.update_time);
            holder.addressText = (TextView) convertView.findViewById(R.id.address_label);
            holder.dogText = (TextView) convertView.findViewById(R.id.dog_type);
            holder.disagree_up = (TextView) convertView.findViewById(R.id.disagree_up);
            holder.agree_up = (TextView) convertView.findViewById(R.id.agree_up);
            holder.half_divider = convertView.findViewById(R.id.half_divider);
            holder.user_rate = (ImageView) convertView.findViewById(R.id.user_rate);
            holder.user_role = (ImageView) convertView.findViewById(R.id.user_role);
            holder.reply_count = (TextView) convertView.findViewById(R.id.reply_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Reply reply = getItem(position);
        String avatar = reply.avatar;
        // Loads the avatar thumbnail; the gray placeholder is shown while it loads and again if
        // loading fails.
        mImageLoader.get(Utils.getThumbImageUrl(avatar),
                ImageLoader.getImageListener(holder.imageView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
        // Tags and listeners are set on every bind because a reused row still carries the previous
        // row's Reply.
        holder.imageView.setTag(reply);
        holder.imageView.setOnClickListener(mOnIconClickListener);
        holder.timeText.setText(Utils.timeSinceNow(mContext, reply.time));
        holder.nameText.setText(reply.name);
        holder.reply_count.setText(mContext.getResources().getString(R.string.question_reply_count, reply.replycount));

        // Only role 1 shows the rate and role badges; a rate from 1 to 5 picks the matching rate
        // drawable.
        if (reply.role == 1) {
            switch (reply.rate) {
                case 1:
                    holder.user_rate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_01));
                    break;
                case 2:
                    holder.user_rate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_02));
                    break;
                case 3:
                    holder.user_rate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_03));
                    break;
                case 4:
                    holder.user_rate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_04));
                    break;
                case 5:
                    holder.user_rate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_05));
                    break;
            }

            holder.user_rate.setVisibility(View.VISIBLE);
            holder.user_role.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge space, so the row layout does not shift
            // between roles.
            holder.user_rate.setVisibility(View.INVISIBLE);
            holder.user_role.setVisibility(View.INVISIBLE);
        }

        // A blank position falls back to the address_empty string.
        String address = reply.position;
        if (TextUtils.isEmpty(address)) {
            address = mContext.getString(R.string.address_empty);
        }

        // For role 1, a non-empty title replaces the address and hides the dog line. Otherwise the
        // address and the dog line are shown.
        if (reply.role == 1) {
            String title = reply.title;
            if (!TextUtils.isEmpty(title)) {
                holder.addressText.setText(title);
                holder.dogText.setVisibility(View.GONE);
            } else {
                holder.addressText.setText(address);
                holder.dogText.setVisibility(View.VISIBLE);
            }
        } else {
            holder.addressText.setText(address);
            holder.dogText.setVisibility(View.VISIBLE);
        }

        // A family of 9999 or any value at or below zero shows dog_not_added; other values are
        // looked up through Config.
        if (reply.family == 9999 || reply.family <= 0) {
            holder.dogText.setText(R.string.dog_not_added);
        } else {
            String dogType = Config.getDogTypeName(reply.family);
            // If the lookup gives an empty name, the text stays as set by an earlier bind of this
            // reused row.
            if (!TextUtils.isEmpty(dogType)) {
                holder.dogText.setText(dogType);
            }
        }

        holder.contentText.setText(reply.content.content);
        holder.agree_up.setText(mContext.getResources().getString(R.string.question_agree_up, "" + reply.agree));
        holder.disagree_up.setText(mContext.getResources().getString(R.string.question_disagree_up, "" + reply.disagree));
        holder.agree_up.setTag(reply);
        holder.disagree_up.setTag(reply);
        holder.agree_up.setOnClickListener(agreeClickListener);
        holder.disagree_up.setOnClickListener(agreeClickListener);

        // Only the last row hides its divider, e.g. with 5 items, position 4.
        if (position == getCount() - 1) {
            holder.half_divider.setVisibility(View.INVISIBLE);
        } else {
            holder.half_divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Sends the user token under DUID, along with qid, auid and type (0 agree, 1 disagree). A
     * non-zero errNo shows errstr, and a parse or network failure shows a fixed message. None of
     * these paths undoes the local count text or hasagree.
     */
    public void requestAgreeDisQuestion(long qid, long auid, int type) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(mContext));
        params.put("qid", "" + qid);
        params.put("auid", "" + auid);
        params.put("type", "" + type);

        NetworkRequest.post(URL_QUESTION_REPLY_AGREECLICK, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt and getString throw JSONException when a key is missing, so such a
                    // reply ends in the catch block below.
                    int errorNo = jsonObject.getInt("errNo");
                    String errstr = jsonObject.getString("errstr");
                    if (errorNo != 0) {
                        Utils.showToast(mContext, errstr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(mContext, "服务器数据返回解析错误");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(mContext, "解析出错");
            }
        });
    }
}
