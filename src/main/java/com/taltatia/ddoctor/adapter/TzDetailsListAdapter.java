/*
 * Drives the reply list of a post detail screen: row 0 is a fixed action row with invite and
 * add-reply buttons, and each later row shows one DataReply with avatar, name, text, agree and
 * comment counts and a strip of thumbnail images. Replies are appended through addData and cleared
 * with clearData, while addPostData supplies the post that the action buttons need, and until it
 * is set those buttons do nothing. getView dispatches on getItemViewType to one of two row
 * builders that share one ViewHolder class, and getCmmtView maps list position p to reply p - 1.
 * Taps lead to login, the friend list, the reply editor or a user profile, and
 * requestAgreeDisQuestion posts an agree or disagree vote and reports server errors as toasts.
 */
package com.taltatia.ddoctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.EditReplyPostActivity;
import com.taltatia.ddoctor.activity.MyfriendlistActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.DataReply;
import com.taltatia.ddoctor.model.PostDetailBean;
import com.taltatia.ddoctor.question.Reply;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TzDetailsListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Replies in display order below the action row; addData appends, so the first batch sits
     * directly under row 0.
     */
    private final ArrayList<DataReply> mReplyList = new ArrayList<DataReply>();

    /**
     * View type ids must lie in 0..MAX_TYPE_COUNT - 1 so the list view keeps a separate pool of
     * recycled views per type, which means an action row is never handed to getCmmtView and a
     * reply row is never handed to getInviteView.
     */
    private static final int ITEM_TYPE_INVITE_REPLY = 0;
    private final int ITEM_TYPE_CMMT_LIST = 1;
    private static final int MAX_TYPE_COUNT = 2;

    private Activity mContext;
    private LayoutInflater mInflater;
    private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
    /**
     * Post shown by this screen; it is set by addPostData and read only by onClick for the action
     * row.
     */
    private PostDetailBean.DataPost postdata;

    public TzDetailsListAdapter(Activity context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public void addData(final List<DataReply> replyList) {
        mReplyList.addAll(replyList);
        notifyDataSetChanged();
    }

    public void clearData(){
        mReplyList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Adds one row for the action row, so an empty reply list still yields a count of 1 and
        // the buttons stay visible.
        return mReplyList.size() + 1;
    }

    @Override
    public DataReply getItem(int position) {
        // Indexes the reply list directly rather than by list position, which is why getCmmtView
        // passes position - 1.
        return mReplyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Only position 0 is the action row; every other position is a reply.
        if (position == 0)
            return ITEM_TYPE_INVITE_REPLY;
        else
            return ITEM_TYPE_CMMT_LIST;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);
        switch (type) {
        case ITEM_TYPE_INVITE_REPLY:
            view = getInviteView(position, convertView, parent);
            break;
        case ITEM_TYPE_CMMT_LIST:
            view = getCmmtView(position, convertView, parent);
            break;
        default:
            break;

        }
        return view;
    }

    private View getInviteView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_invite, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.inviteReply = (LinearLayout) convertView.findViewById(R.id.icon_invite_reply);
            viewHolder.addReply = (LinearLayout) convertView.findViewById(R.id.icon_add_reply);
            viewHolder.imageViewline = (ImageView) convertView.findViewById(R.id.post_line_right);

            // Both buttons carry the holder as a tag and share this adapter's onClick, which tells
            // them apart by view id.
            viewHolder.inviteReply.setTag(viewHolder);
            viewHolder.addReply.setTag(viewHolder);

            viewHolder.inviteReply.setOnClickListener(this);
            viewHolder.addReply.setOnClickListener(this);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Chooses one divider drawable when no replies follow the action row and another when
        // replies do.
        if (mReplyList == null || mReplyList.size() == 0) {
            viewHolder.imageViewline.setBackgroundResource(R.drawable.line_all);
        } else {
            viewHolder.imageViewline.setBackgroundResource(R.drawable.post_line_right);
        }

        return convertView;
    }

    private View getCmmtView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_tzreply, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.userView = (CircleImageView) convertView.findViewById(R.id.user_icon);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            viewHolder.contentText = (TextView) convertView.findViewById(R.id.reply_content);
            viewHolder.agreeText = (TextView) convertView.findViewById(R.id.tz_reply_zan);
            viewHolder.imageLayout = (LinearLayout) convertView.findViewById(R.id.dog_pic_container);
            viewHolder.half_divider = convertView.findViewById(R.id.half_divider);
            viewHolder.cmmtNumText = (TextView) convertView.findViewById(R.id.icon_pinglun);
            viewHolder.userView.setOnClickListener(mOnIconClickListener);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The last row, at getCount() - 1, hides its half divider; with 3 replies that row is at
        // position 3 and shows reply index 2.
        if (position == getCount() - 1) {
            viewHolder.half_divider.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.half_divider.setVisibility(View.VISIBLE);
        }

        // position 0 is the invite row, so replies start at index position - 1
        final DataReply reply = getItem(position - 1);
        // The reply is stored on the avatar so that mOnIconClickListener, which is attached once
        // per inflated row, finds the current uid after recycling.
        viewHolder.userView.setTag(reply);
        String avatar = reply.avatar;
        // Cancels the recycled holder's previous request so that its late response cannot
        // overwrite this row's avatar.
        if (viewHolder.avatarRequest != null) {
            viewHolder.avatarRequest.cancelRequest();
        }
        viewHolder.avatarRequest = mImageLoader.get(Utils.getThumbImageUrl(avatar),
                ImageLoader.getImageListener(viewHolder.userView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
        viewHolder.nameText.setText(reply.name);
        viewHolder.contentText.setText(reply.content);
        // The counts are concatenated into strings because an int passed to TextView.setText would
        // be read as a resource id.
        viewHolder.agreeText.setText("" + reply.agree_num);
        viewHolder.cmmtNumText.setText("" + reply.comment_num);
        // A null list hides the strip entirely (GONE), while an empty list reaches setImageLayout,
        // which makes it INVISIBLE and so keeps its space.
        if (reply.pics == null) {
            viewHolder.imageLayout.setVisibility(View.GONE);
        } else {
            setImageLayout(reply.pics, viewHolder.imageLayout);
        }

        return convertView;
    }

    /**
     * One holder class serves both row types: getInviteView fills inviteReply, addReply and
     * imageViewline, and getCmmtView fills userView, nameText, contentText, agreeText,
     * imageLayout, half_divider, cmmtNumText and avatarRequest.
     */
    private static final class ViewHolder {
        public CircleImageView userView;
        public TextView nameText;
        public TextView followText;
        public TextView addressText;
        public TextView dogText;
        public TextView tzText;
        public TextView agreeText;

        public TextView kanguoText;
        public TextView inviteText;

        public TextView contentText;

        public LinearLayout addReply;
        public LinearLayout inviteReply;

        public LinearLayout imageLayout;
        public View half_divider;

        public ImageView imageViewline;

        public TextView cmmtNumText;

        public ImageLoader.ImageContainer avatarRequest;
    }

    private final View.OnClickListener mOnIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent it = new Intent();
            DataReply reply = (DataReply)v.getTag();
            // Anonymous replies (anonymity == 1) and views without a reply tag do not open a
            // profile.
            if (reply != null && reply.anonymity != 1) {
                it.putExtra("seeuid", reply.uid);
                it.setClass(mContext, UserInfoActivity.class);
                mContext.startActivity(it);
            }
        }
    };

    private void setImageLayout(List<String> pics, LinearLayout imageLayout) {
        final ImageLoader imageLoader = NetworkRequest.getImageLoader();
        if (pics != null && pics.size() > 0) {
            // The container is recycled with the row, so the old thumbnails are removed before the
            // new ones are added.
            imageLayout.removeAllViews();

            int size = pics.size();

            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            float density = dm.density;
            int screenWidth = dm.widthPixels;

            // The thumbnail side is a third of the screen width after 44 dp is taken off, then 15
            // dp less; for a 1080 px screen at density 3.0 the first step gives (1080 - 132) / 3 =
            // 316 px before the 15 dp is subtracted.
            int width = (int) ((screenWidth - 44 * density) * 1.0f / 3);
            width = width - Utils.dp2px(mContext, 15);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
            // A single LayoutParams instance is shared by every thumbnail in this row, making each
            // one square with a 4 dp right margin.
            lp.rightMargin = Utils.dp2px(mContext, 4);

            for (int i = 0; i < size; i++) {
                String pid = pics.get(i);
                NetworkImageView imageView = new NetworkImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageUrl(Utils.getThumbImageUrl(pid), imageLoader);
                imageView.setErrorImageResId(R.drawable.error_pic);
                imageView.setDefaultImageResId(R.drawable.error_pic);
                // Each thumbnail carries its own id as the plain tag and the full list under
                // R.id.image_list_tag, for use by ImageClickedListener.
                imageView.setTag(pid);
                imageView.setTag(R.id.image_list_tag, pics);
                imageView.setOnClickListener(new ImageClickedListener(mContext));
                imageLayout.addView(imageView, lp);
            }

            imageLayout.setVisibility(View.VISIBLE);
        } else {
            imageLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Until addPostData has been called the action buttons are ignored, since both actions
        // need the post's ids.
        if (postdata == null)
            return;
        // Users who are not logged in are sent to the login screen instead of the chosen action.
        if (!Config.isLogin(mContext)) {
            Intent intent = new Intent(mContext, LoginActivity.class);
            mContext.startActivity(intent);
        } else {
            Intent intent = null;
            Bundle extras;
            switch (v.getId()) {
            case R.id.icon_invite_reply:
                intent = new Intent(mContext, MyfriendlistActivity.class);
                intent.putExtra("pid", postdata.pid);
                mContext.startActivity(intent);
                break;
            case R.id.icon_add_reply:
                extras = new Bundle();
                extras.putLong("post_user_id", postdata.uid);
                extras.putString("post_title", postdata.title);
                extras.putLong("post_id", postdata.pid);
                intent = new Intent(mContext, EditReplyPostActivity.class);
                intent.putExtras(extras);
                // Started for a result with request code 106, which the hosting Activity receives
                // in onActivityResult; this call needs mContext to be an Activity, which is why
                // the constructor takes one.
                mContext.startActivityForResult(intent, 106);
                break;
            default:
                break;

            }

        }
    }

    public void addPostData(PostDetailBean.DataPost postdata) {
        this.postdata = postdata;
    }

    private final View.OnClickListener agreeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!Config.isLogin(mContext)) {
                Intent intent = new Intent();
                Utils.showToast(mContext, R.string.login_guide_tip);
                intent.setClass(mContext, LoginActivity.class);
                mContext.startActivity(intent);
            } else {
                TextView text = (TextView) v;
                Reply reply = (Reply) text.getTag();
                if (reply.hasagree == 1)
                    Utils.showToast(mContext, "您已参与过!");
                else {
                    switch (v.getId()) {
                    case R.id.agree_up:
                        text.setText(mContext.getResources().getString(R.string.question_agree_up, (reply.agree + 1) + ""));
                        requestAgreeDisQuestion(reply.qid, reply.auid, 0);
                        break;
                    case R.id.disagree_up:
                        text.setText(mContext.getResources().getString(R.string.question_disagree_up, (reply.agree + 1) + ""));
                        requestAgreeDisQuestion(reply.qid, reply.auid, 1);
                        break;
                    }
                    reply.hasagree = 1;
                }
            }
        }

    };

    /**
     * Sends the vote as form fields: the user token as DUID, the question id and answer-author id,
     * and the type, which the listener above passes as 0 for agree and 1 for disagree. A response
     * with errNo 0 produces no feedback, a nonzero errNo shows the server's errstr, malformed JSON
     * or a missing field shows a parse-error toast, and a network failure shows another toast.
     */
    public void requestAgreeDisQuestion(long qid, long auid, int type) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(mContext));
        params.put("qid", qid + "");
        params.put("auid", auid + "");
        params.put("type", type + "");
        NetworkRequest.post("https://app.service.example/question/v1/replyagreedis", params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject jsonObject = new JSONObject(response);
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
