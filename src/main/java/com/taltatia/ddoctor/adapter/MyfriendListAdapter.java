/*
 * Backs a friend list: addData appends friend records and clear empties them, and both refresh the
 * list. getView binds one record per row, reusing inflated rows through a holder kept in the row's
 * tag. Each row shows a dog breed label, an avatar fetched through the shared Volley image loader,
 * a location and a name. Tapping the avatar opens a profile screen for that friend's id.
 */
package com.taltatia.ddoctor.adapter;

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
import com.taltatia.ddoctor.model.MyfriendListBean;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyfriendListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Rows in display order; getItem indexes straight into this list, and getItemId returns the
     * position as the id.
     */
    private List<MyfriendListBean.FriendInfo> mMyfriendList = new ArrayList<MyfriendListBean.FriendInfo>();

    private Context mContext;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;

    public List<String> uids;

    public MyfriendListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getImageLoader();
        uids = new ArrayList<String>();
    }

    /**
     * Appends instead of replacing, so each new batch lands after the rows already shown.
     */
    public void addData(List<MyfriendListBean.FriendInfo> list) {
        mMyfriendList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        if(mMyfriendList != null) {
            mMyfriendList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMyfriendList.size();
    }

    @Override
    public MyfriendListBean.FriendInfo getItem(int i) {
        return mMyfriendList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means a fresh row: inflate it, look up its children once and keep them in a
        // holder in the tag, so recycled rows skip the lookups.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.list_item_myfriend, viewGroup, false);
            holder.imageView = (CircleImageView)view.findViewById(R.id.user_icon);
            holder.dogText = (TextView)view.findViewById(R.id.dog_name);
            holder.nameText = (TextView)view.findViewById(R.id.user_name);
            holder.addressText = (TextView) view.findViewById(R.id.user_address);
            holder.addImageView = (ImageView)view.findViewById(R.id.icon_add_yaoqing);
            holder.half_divider = view.findViewById(R.id.half_divider);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        MyfriendListBean.FriendInfo mfriendInfo = getItem(position);

        // A null doginfo, a family of 9999 or a family of 0 or below all show the not-added text.
        // A positive family, say 3, is looked up by Config.getDogTypeName(3). If that lookup gives
        // an empty name, the label is not set here.
        if (mfriendInfo.doginfo == null) {
            holder.dogText.setText(R.string.dog_not_added);
        } else if (mfriendInfo.doginfo.family == 9999) {
            holder.dogText.setText(R.string.dog_not_added);
        } else if (mfriendInfo.doginfo.family > 0) {
            String familyName = Config.getDogTypeName(mfriendInfo.doginfo.family);
            if(!TextUtils.isEmpty(familyName)) {
                holder.dogText.setText(familyName);
            }
        }else {
            holder.dogText.setText(R.string.dog_not_added);
        }
        String imgUrl = mfriendInfo.avatar;
        // A recycled row may still have a request pending from its earlier item. Cancelling it
        // stops that late image from replacing this item's avatar.
        if (holder.imageContainer != null) {
            holder.imageContainer.cancelRequest();
        }
        // The same drawable serves as both the placeholder and the error image.
        holder.imageContainer = mImageLoader.get(Utils.getThumbImageUrl(imgUrl),
                ImageLoader.getImageListener(holder.imageView,R.drawable.ic_gdf_gray_small,R.drawable.ic_gdf_gray_small));
        if(mfriendInfo.position != null && !mfriendInfo.position.isEmpty()) {
            holder.addressText.setText(mfriendInfo.position);
        } else {
            holder.addressText.setText(R.string.address_empty);
        }

        holder.nameText.setText(mfriendInfo.name);
        // The record travels on the avatar's tag, so the shared click listener finds the friend
        // without a position lookup.
        holder.imageView.setTag(mfriendInfo);
        holder.imageView.setOnClickListener(usericonOnClickListener);

        // Only the row position is stored on the add icon; no click listener is set on it here.
        holder.addImageView.setTag(position);

        // Only the final row hides its divider: with 5 items, position 4 hides it and positions 0
        // to 3 show it.
        if (position == getCount()-1){
            holder.half_divider.setVisibility(View.GONE);

        }else {
            holder.half_divider.setVisibility(View.VISIBLE);
        }


        return view;
    }

    class ViewHolder{
        CircleImageView imageView;
        TextView dogText;
        TextView nameText;
        TextView addressText;
        ImageView addImageView;
        View half_divider;
        /**
         * The pending avatar request for this row, kept so a later bind can cancel it.
         */
        ImageLoader.ImageContainer imageContainer;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * One listener shared by all avatars. It reads the friend record from the tapped view's tag
     * and starts the profile screen, passing fuid as the "seeuid" extra. It does nothing when the
     * tag is null.
     */
    private final View.OnClickListener usericonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent it = new Intent();
            MyfriendListBean.FriendInfo friendInfo = (MyfriendListBean.FriendInfo)view.getTag();
            if(friendInfo != null){
                it.putExtra("seeuid", friendInfo.fuid);
                it.setClass(mContext, UserInfoActivity.class);
                mContext.startActivity(it);
            }
        }
    };

}
