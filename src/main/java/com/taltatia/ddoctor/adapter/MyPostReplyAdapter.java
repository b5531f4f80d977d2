/*
 * Shows a user's replies as a ListView of cards, each with the replied post's title, the replier's
 * avatar, the reply text and its agree count. Data enters through addData, which appends, and
 * clear, which empties; both call notifyDataSetChanged so the list redraws. getView recycles rows
 * through ViewHolder tags, builds the title with setContentText and gives each row one of three
 * rotating reply backgrounds.
 */
package com.taltatia.ddoctor.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.model.DataReply;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyPostReplyAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Backing list in display order; positions passed to getItem and getView index straight into
     * it.
     */
    List<DataReply> replyList = new ArrayList<DataReply>();
    MyPostReplyAdapter.ViewHolder holder = null;

    public MyPostReplyAdapter(Context mContext) {
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return replyList.size();
    }

    @Override
    public DataReply getItem(int position) {
        return replyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift when data is cleared and reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (replyList == null || replyList.size() == 0) {
            return view;
        }
        DataReply replyData = replyList.get(position);
        // A fresh row is inflated and its child views looked up once, then stored as the tag;
        // recycled rows reuse that tag to skip findViewById.
        if (convertView == null) {
            holder = new MyPostReplyAdapter.ViewHolder();
            convertView = mInflater.inflate(R.layout.my_post_card_view, parent, false);
            holder.postTitleView = (BaseTextView) convertView.findViewById(R.id.post_title_text);
            holder.userAvarView = (AvatarImageView) convertView.findViewById(R.id.av);
            holder.zanIconView = (ImageView) convertView.findViewById(R.id.icon_postzan);
            holder.replyZanText = (BaseTextView) convertView.findViewById(R.id.post_reply_zan);
            holder.replyContentText = (BaseTextView) convertView.findViewById(R.id.post_reply_content);
            convertView.setTag(holder);
        } else {
            holder = (MyPostReplyAdapter.ViewHolder) convertView.getTag();
        }

        holder.postTitleView.setText(setContentText(replyData));
        holder.userAvarView.setInfo(replyData.avatar, replyData.uid);
        holder.replyContentText.setText(replyData.content);

        //动态根据第几条而变化背景
        if (position % 3 == 1) {
            // Backgrounds rotate every three rows: positions 1, 4, 7 get bkg1, positions 2, 5, 8
            // get bkg2, and positions 0, 3, 6 get bkg3.
            holder.replyContentText.setBackgroundResource(R.drawable.post_replycontent_bkg1);
        } else if (position % 3 == 2) {
            holder.replyContentText.setBackgroundResource(R.drawable.post_replycontent_bkg2);
        } else if (position % 3 == 0) {
            holder.replyContentText.setBackgroundResource(R.drawable.post_replycontent_bkg3);
        }
        // Padding is set after the background because setting a background resource can replace
        // the view's padding with the drawable's own.
        holder.replyContentText.setPadding(Utils.dp2px(mContext, 16), Utils.dp2px(mContext, 8), Utils.dp2px(mContext, 8), Utils
                .dp2px(mContext, 7));
        holder.replyZanText.setText(Utils.getNumString(replyData.agree_num));
        return convertView;
    }

    /**
     * 清除所有数据
     */
    public void clear() {
        if (replyList != null) {
            replyList.clear();
        }
        this.notifyDataSetChanged();
    }

    /**
     * @param list
     */
    public void addData(List<DataReply> list) {
        // Appends after existing rows rather than replacing them; call clear() first to reload.
        replyList.addAll(list);
        this.notifyDataSetChanged();
    }


    //处理标题前的图标
    private SpannableString setContentText(DataReply replydata) {
        // Types 2 and 3 keep three leading spaces and lay an icon over the first two, leaving one
        // space before the title; for title "abc", type 2 shows the icon, then " abc". Types 0 and
        // 1 return the bare title, and any other type returns the padded title with no icon.
        SpannableString spanStr = new SpannableString("   " + replydata.post_title);
        if (replydata.post_type == 0 || replydata.post_type == 1) {
            SpannableString spanStr1 = new SpannableString(replydata.post_title);
            spanStr = spanStr1;
        } else if (replydata.post_type == 2) {
            ImageSpan spanJ = new ImageSpan(mContext, R.drawable.icon_jing, ImageSpan.ALIGN_BASELINE);
            spanStr.setSpan(spanJ, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else if (replydata.post_type == 3) {
            ImageSpan spanD = new ImageSpan(mContext, R.drawable.icon_ding, ImageSpan.ALIGN_BASELINE);
            spanStr.setSpan(spanD, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spanStr;
    }

    public class ViewHolder {
        public BaseTextView postTitleView;    //标题
        public ImageView zanIconView;             //点赞icon
        public AvatarImageView userAvarView; //用户头像
        public BaseTextView replyZanText;  //赞数目
        public BaseTextView replyContentText;    //回复内容
    }
}
