/*
 * Backs a list of followed accounts or followers, where each row is either an expert or an
 * ordinary user, and lets the viewer follow or unfollow from the row's button. getView binds a row
 * from the item's type and its hasfallow state, and stores the row position in the button's tag.
 * onClick reads that tag into the shared position field. It then either posts a follow request at
 * once or opens a confirm dialog whose yes and no buttons route back into the same onClick. A
 * successful response changes hasfallow on the item in mList and calls notifyDataSetChanged, so
 * getView redraws the button from the new state.
 */
package com.taltatia.ddoctor.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.user.model.FollowFansModel;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的关注列表,我的粉丝列表
 */
public class MyFollowListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Row inflater, created once from the context passed to the constructor.
     */
    private LayoutInflater mInflater;
    /**
     * Shared Volley image loader from NetworkRequest, used for the avatar thumbnails in both row
     * types.
     */
    private ImageLoader mImageLoader;
    private Context mContext;
    /**
     * Backing rows in display order; getView binds FollowFansModel.Expert and FollowFansModel.User
     * objects, and rows of any other type get no per-type binding.
     */
    public List<Object> mList = new ArrayList<Object>();
    public List<String> uids;
    /**
     * Position of the row whose follow button was last tapped, -1 until the first tap; the
     * dialog's confirm button reads it, which links showDialog to requestDelFollow.
     */
    int position = -1;
    /**
     * Only setFromUid sets this, and only to true; getView reads it when a row view is first
     * inflated.
     */
    private boolean isMyFragment = false;
    /**
     * Most recent dialog from showDialog; onClick cancels it when either dialog button is tapped.
     */
    private Dialog dialog;
    /**
     * Chooses the mutual-follow label for experts (0 shows the cancel text, anything else shows
     * the mutual text) and is added to hasfallow after a successful follow.
     */
    private int index;

    /**
     * Keeps the context for inflating, resources, dialogs and starting the login screen; index is
     * stored as given.
     */
    public MyFollowListAdapter(Context context ,int index) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getImageLoader();
        uids = new ArrayList<String>();
        this.index = index;
    }


    /**
     * Appends to the current rows rather than replacing them, then redraws the list; call clear
     * first to reload.
     */
    public void addData(Collection<? extends Object> list) {
        mList.addAll(list);
        this.notifyDataSetChanged();
    }

    /**
     * Empties the rows and redraws, leaving an empty list.
     */
    public void clear() {
        if (mList != null) {
            mList.clear();
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row, reusing convertView through a ViewHolder kept in its tag; both item types
     * share one layout, and each branch shows or hides the views its type needs so a recycled row
     * does not keep the other type's visibility.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object data = getItem(position);
        ViewHolder holder;
        // A new row view: look up the child views once and attach the adapter as the follow
        // button's listener, so each row's button reaches onClick.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_myfollow, parent, false);
            holder.imageView = (CircleImageView) convertView.findViewById(R.id.user_icon);
            holder.dogText = (TextView) convertView.findViewById(R.id.dog_name);
            holder.positionText = (TextView) convertView.findViewById(R.id.expert_position);
            holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.addressText = (TextView) convertView.findViewById(R.id.user_address);
            holder.roleImageView = (ImageView) convertView.findViewById(R.id.user_role);
            holder.rateImageView = (ImageView) convertView.findViewById(R.id.user_rate);
            holder.followBtn = (Button) convertView.findViewById(R.id.follow_btn);
            holder.followBtn.setOnClickListener(this);
            // Visibility is fixed here at inflation and not reset on reuse, so setFromUid has to
            // run before rows are created for the button to appear.
            if (isMyFragment) {//自己个人页面（关注列表和粉丝列表）
                holder.followBtn.setVisibility(View.VISIBLE);
            } else {//不是自己的个人页面（关注列表和粉丝列表没有加关注按钮）
                holder.followBtn.setVisibility(View.GONE);
            }

            holder.half_divider = convertView.findViewById(R.id.half_divider);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (data instanceof FollowFansModel.Expert) {//专家
            FollowFansModel.Expert expertData = (FollowFansModel.Expert) data;

            holder.dogText.setVisibility(View.GONE);
            holder.roleImageView.setVisibility(View.VISIBLE);
            holder.rateImageView.setVisibility(View.VISIBLE);
            holder.positionText.setVisibility(View.VISIBLE);

            String ravatar = expertData.ravatar;
            // Cancels the avatar load still pending for the row this recycled view showed before,
            // so a late image does not land on the wrong row.
            if (holder.avatarRequest != null) {
                holder.avatarRequest.cancelRequest();
            }
            // Loads the thumbnail URL built from the avatar; the same grey drawable is shown while
            // loading and on error.
            holder.avatarRequest = mImageLoader.get(Utils.getThumbImageUrl(ravatar), ImageLoader.getImageListener(holder.imageView, R.drawable.ic_gdf_gray_small, R
                    .drawable.ic_gdf_gray_small));

            holder.nameText.setText(expertData.rname);
            holder.addressText.setText(expertData.location);
            // A null or empty position falls back to a fixed title text.
            if (expertData.position != null && !expertData.position.isEmpty()) {
                holder.positionText.setText(expertData.position);
            } else {
                holder.positionText.setText("主治医生");
            }
            // expert_type 0 to 3 each pick an icon; any other value gets the same icon as 0.
            if (expertData.expert_type == 0) {//兽医
                holder.roleImageView.setImageResource(R.drawable.ic_doctor);
            } else if (expertData.expert_type == 1) {//训练师
                holder.roleImageView.setImageResource(R.drawable.icon_xunlianshi);
            } else if (expertData.expert_type == 2) {//美容师
                holder.roleImageView.setImageResource(R.drawable.icon_meirongshi);
            } else if (expertData.expert_type == 3) {//营养师
                holder.roleImageView.setImageResource(R.drawable.icon_yingyangshi);
            } else {//默认兽医
                holder.roleImageView.setImageResource(R.drawable.ic_doctor);
            }
            // The rate is truncated to int before matching, so 4.8 becomes 4 and shows rate_04;
            // values outside 1 to 5 leave the image as it is.
            switch ((int) expertData.rate) {
                case 1:
                    holder.rateImageView.setImageResource(R.drawable.rate_01);
                    break;
                case 2:
                    holder.rateImageView.setImageResource(R.drawable.rate_02);
                    break;
                case 3:
                    holder.rateImageView.setImageResource(R.drawable.rate_03);
                    break;
                case 4:
                    holder.rateImageView.setImageResource(R.drawable.rate_04);
                    break;
                case 5:
                    holder.rateImageView.setImageResource(R.drawable.rate_05);
                    break;
                default:
                    break;
            }
            // hasfallow 1 and 2 both get the grey outlined style; anything else, including 0, gets
            // the red add-follow style.
            if (expertData.hasfallow == 1) {//0=未关注、1=已关注、2=相互关注
                holder.followBtn.setText(mContext.getResources().getString(R.string.cancel_follow));
                holder.followBtn.setTextColor(mContext.getResources().getColor(R.color.master_text_color_hint));
                holder.followBtn.setBackgroundResource(R.drawable.master_btn_line_grey);
            }else if (expertData.hasfallow  == 2){
                // With index 0 a mutual follow shows the cancel text; otherwise it shows the
                // mutual label.
                if (index == 0){
                    holder.followBtn.setText("取消关注");
                }else{
                    holder.followBtn.setText("相互关注");
                }
                holder.followBtn.setTextColor(mContext.getResources().getColor(R.color.master_text_color_hint));
                holder.followBtn.setBackgroundResource(R.drawable.master_btn_line_grey);
            }else {
                holder.followBtn.setText(mContext.getResources().getString(R.string.add_follow));
                holder.followBtn.setTextColor(mContext.getResources().getColor(R.color.master_text_color_nav));
                holder.followBtn.setBackgroundResource(R.drawable.master_btn_line_red);
            }
        } else if (data instanceof FollowFansModel.User) {//普通用户
            FollowFansModel.User userData = (FollowFansModel.User) data;

            holder.dogText.setVisibility(View.VISIBLE);
            holder.roleImageView.setVisibility(View.GONE);
            holder.rateImageView.setVisibility(View.GONE);
            holder.positionText.setVisibility(View.GONE);

            holder.nameText.setText(userData.name);
            String avatar = userData.avatar;
            if (holder.avatarRequest != null) {
                holder.avatarRequest.cancelRequest();
            }
            holder.avatarRequest = mImageLoader.get(Utils.getThumbImageUrl(avatar), ImageLoader.getImageListener(holder.imageView, R.drawable.ic_gdf_gray_small, R
                    .drawable.ic_gdf_gray_small));

            // Breed text is shown only for a family above 0 and not equal to 9999; for example,
            // family 0 or 9999 hides the text view.
            if (userData.family != 9999 && userData.family > 0) {
                String dogType = Config.getDogTypeName(userData.family);
                if (!TextUtils.isEmpty(dogType)) {
                    holder.dogText.setText(dogType);
                }
            }else{
                holder.dogText.setVisibility(View.GONE);
            }

            // For users the address view shows the position field, or a string resource when that
            // field is null or empty.
            if (userData.position != null && !userData.position.isEmpty()) {
                holder.addressText.setText(userData.position);
            } else {
                holder.addressText.setText(R.string.address_empty);
            }

            // Unlike experts, a mutual user row shows the mutual label whatever index is.
            if (userData.hasfallow == 1) {//0=未关注、1=已关注、2=相互关注
                holder.followBtn.setText(mContext.getResources().getString(R.string.cancel_follow));
                holder.followBtn.setTextColor(mContext.getResources().getColor(R.color.master_text_color_hint));
                holder.followBtn.setBackgroundResource(R.drawable.master_btn_line_grey);
            }else if (userData.hasfallow == 2) {
                holder.followBtn.setText("相互关注");
                holder.followBtn.setTextColor(mContext.getResources().getColor(R.color.master_text_color_hint));
                holder.followBtn.setBackgroundResource(R.drawable.master_btn_line_grey);
            }else {
                holder.followBtn.setText(mContext.getResources().getString(R.string.add_follow));
                holder.followBtn.setTextColor(mContext.getResources().getColor(R.color.master_text_color_nav));
                holder.followBtn.setBackgroundResource(R.drawable.master_btn_line_red);
            }
        }
        // Hides the divider on the last row only; the else branch restores it, because a recycled
        // last-row view can be reused for an earlier row.
        if (position == getCount()-1){//最后一条没有分割线
            holder.half_divider.setVisibility(View.GONE);
        }else{
            holder.half_divider.setVisibility(View.VISIBLE);
        }
        // The tag is refreshed on each bind, so onClick reads the row this view currently shows,
        // not the one it was inflated for.
        holder.followBtn.setTag(position);
        return convertView;
    }

    /**
     * Caches the child views and the row's pending avatar request; inner class, not static.
     */
    class ViewHolder {
        CircleImageView imageView;
        ImageView addImageView;
        ImageView roleImageView;
        ImageView rateImageView;
        Button followBtn;
        TextView dogText;
        TextView positionText;
        TextView nameText;
        TextView addressText;
        View half_divider;
        ImageLoader.ImageContainer avatarRequest;
    }

    /**
     * Handles the row follow buttons and the two dialog buttons from showDialog, each of which
     * registers this adapter as its listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.follow_btn:
                // Stores the row in the shared field so the dialog's confirm branch later knows
                // which item to unfollow.
                position = (Integer) v.getTag();
                if (getItem(position) instanceof FollowFansModel.Expert) {//专家
                    FollowFansModel.Expert ExpData = (FollowFansModel.Expert) getItem(position);
                    // A hasfallow above 0 (1 followed, 2 mutual) asks for confirmation before
                    // unfollowing; 0 or below follows immediately.
                    if (ExpData.hasfallow > 0){//专家，已关注或相互关注
                        showDialog();
                    }else{//未关注
                        requestAddFollow(position);//专家，未关注
                    }
                } else if (getItem(position) instanceof FollowFansModel.User) {//用户
                    FollowFansModel.User userData = (FollowFansModel.User) getItem(position);
                    if (userData.hasfallow > 0){//用户，已关注或相互关注
                        showDialog();
                    }else{//未关注
                        requestAddFollow(position);//用户，未关注
                    }
                }
                break;
            case R.id.icon_yes:
                // Guard for the initial -1; the dialog only opens after a button tap has set
                // position.
                if (position != -1) {
                    requestDelFollow(position);
                }
                // dialog is non-null here because these buttons exist only inside a dialog built
                // by showDialog.
                dialog.cancel();
                break;
            case R.id.icon_no:
                dialog.cancel();
                break;
        }
    }

    /**
     * 显示取消关注Dialog
     */
    public void showDialog() {
        // Builds a fresh dialog on each call and overwrites the field with it, so onClick cancels
        // the one now showing.
        dialog = new Dialog(mContext, R.style.cmmtdialog);
        View dialogView = View.inflate(mContext, R.layout.myfollow_dialog_layout, null);
        dialogView.findViewById(R.id.icon_yes).setOnClickListener(this);
        dialogView.findViewById(R.id.icon_no).setOnClickListener(this);
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * 添加专家&用户关注按钮
     *
     * @param position
     */
    public void requestAddFollow(final int position) {
        String uid = "";//关注者ID
        // When not logged in, shows a hint and starts LoginActivity.
        if (!Config.isLogin(mContext)) {
            Intent intent = new Intent();
            Utils.showToast(mContext, R.string.login_guide_tip);
            intent.setClass(mContext, LoginActivity.class);
            mContext.startActivity(intent);
        }
        // Takes the target uid from the tapped item; uid stays empty if the item is neither type.
        if (getItem(position) instanceof FollowFansModel.Expert) {
            FollowFansModel.Expert ExpData = (FollowFansModel.Expert) getItem(position);
            uid = String.valueOf(ExpData.uid);
        } else if (getItem(position) instanceof FollowFansModel.User) {
            FollowFansModel.User userData = (FollowFansModel.User) getItem(position);
            uid = String.valueOf(userData.uid);
        }
        // fuid is the account to follow and DUID carries the stored user token.
        HashMap<String, String> params = new HashMap<>();
        params.put("fuid", uid);
        params.put("DUID", Config.getUserToken(mContext));
        NetworkRequest.post("https://app.petclinic.example/user/v1/followadd", params, new Response
                .Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The response must be JSON with errNo and errstr; a missing key or bad JSON
                    // throws JSONException and shows a parse-error toast.
                    int errorNo = jsonObject.getInt("errNo");
                    String errstr = jsonObject.getString("errstr");
                    if (errorNo == 0) {
                        // position is the final parameter captured when the request was sent, so
                        // the update goes to whatever item sits at that index when the response
                        // arrives.
                        if (getItem(position) instanceof FollowFansModel.Expert) {//专家，添加关注
                            FollowFansModel.Expert ExpData = (FollowFansModel.Expert) getItem(position);
                            // Raises hasfallow by one and then by index: from 0, index 0 gives 1
                            // (followed) and index 1 gives 2 (mutual).
                            ExpData.hasfallow ++;
                            ExpData.hasfallow = ExpData.hasfallow+index;
                        } else if (getItem(position) instanceof FollowFansModel.User) {//用户，添加关注
                            FollowFansModel.User userData = (FollowFansModel.User) getItem(position);
                            userData.hasfallow++;
                            userData.hasfallow = userData.hasfallow+index;
                        }
                        // Rebinds visible rows so the button text and colours follow the new
                        // hasfallow.
                        notifyDataSetChanged();
                    } else {
                        // A non-zero errNo shows the server's errstr as the toast text.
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
                // Network or HTTP failures reported by Volley end here with a short toast, leaving
                // the item unchanged.
                Utils.showToast(mContext, "解析出错");
            }
        });
    }

    /**
     * 取消专家&用户关注
     *
     * @param position
     */
    public void requestDelFollow(final int position) {
        // Mirrors requestAddFollow except for the endpoint and the success update.
        String uid = "";//关注者ID
        if (!Config.isLogin(mContext)) {
            Intent intent = new Intent();
            Utils.showToast(mContext, R.string.login_guide_tip);
            intent.setClass(mContext, LoginActivity.class);
            mContext.startActivity(intent);
        }
        if (getItem(position) instanceof FollowFansModel.Expert) {
            FollowFansModel.Expert ExpData = (FollowFansModel.Expert) getItem(position);
            uid = String.valueOf(ExpData.uid);
        } else if (getItem(position) instanceof FollowFansModel.User) {
            FollowFansModel.User userData = (FollowFansModel.User) getItem(position);
            uid = String.valueOf(userData.uid);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("fuid", uid);
        params.put("DUID", Config.getUserToken(mContext));
        NetworkRequest.post("https://app.petclinic.example/user/v1/followcancel", params, new Response
                .Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorNo = jsonObject.getInt("errNo");
                    String errstr = jsonObject.getString("errstr");
                    if (errorNo == 0) {
                        if (getItem(position) instanceof FollowFansModel.Expert) {
                            FollowFansModel.Expert ExpData = (FollowFansModel.Expert) getItem(position);
                            // Any success resets hasfallow to 0 (not followed), whether the row
                            // was followed or mutual, so the button returns to the red add style.
                            ExpData.hasfallow = 0;
                        } else if (getItem(position) instanceof FollowFansModel.User) {
                            FollowFansModel.User userData = (FollowFansModel.User) getItem(position);
                            userData.hasfallow = 0;
                        }
                        notifyDataSetChanged();
                    } else {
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

    /**
     * 判断打开的UID是否是自己的UID（不是自己的个人页面时隐藏关注按钮）
     */
    public void setFromUid(long mSeeuid){
        // Compares the viewed account's id with the logged-in user's; a mismatch leaves the flag
        // unchanged rather than clearing it.
        if (mSeeuid == Config.getUserId(mContext)){
            isMyFragment = true;
        }
    }
}
