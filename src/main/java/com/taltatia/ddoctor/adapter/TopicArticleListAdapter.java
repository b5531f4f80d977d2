/*
 * Shows a topic's articles with a favorite icon on each row, and toggles the favorite on the
 * server when that icon is tapped. getView stamps each icon with its row position, and onClick
 * reads it back to either post an add request or open a confirmation dialog. The dialog's yes and
 * no buttons route to the same onClick, and the chosen row is kept in the position field between
 * the two taps. Server replies update the row's hasfavor value and refresh the list, while
 * failures show as toasts.
 */
package com.taltatia.ddoctor.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.TopiclDetailListModel;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicArticleListAdapter extends BaseAdapter implements View.OnClickListener {

    private List<TopiclDetailListModel.DetailsData> mList = new ArrayList<>();
    private Dialog dialog;
    private Context mContext;

    private LayoutInflater mInflater;
    /**
     * Holds the row last chosen by an icon tap, which the dialog's yes button reads; it stays -1
     * until the first tap.
     */
    int position = -1;
    public List<String> uids;
    /**
     * Set once per adapter; when it equals 400, the favorite icon is hidden on every row.
     */
    private int mFrom;


    public TopicArticleListAdapter(Context context, int from) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        uids = new ArrayList<>();
        mFrom = from;
    }

    public void addData(List<TopiclDetailListModel.DetailsData> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        if(mList != null) {
            mList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public TopiclDetailListModel.DetailsData getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.topic_details_listitem, viewGroup, false);
            holder.topoicDetailText = (TextView)view.findViewById(R.id.topic_detail_name);
            holder.addImageView = (ImageView) view.findViewById(R.id.icon_topicdetail_collotion);
            holder.half_divider = view.findViewById(R.id.half_divider);
            holder.addImageView.setOnClickListener(this);
            view.setTag(holder);
            // Visibility is set only when a row is inflated, which is enough because mFrom never
            // changes after construction.
            if(mFrom == 400) {
                holder.addImageView.setVisibility(View.GONE);
            } else {
                holder.addImageView.setVisibility(View.VISIBLE);
            }
        } else {
            holder = (ViewHolder)view.getTag();
        }

        TopiclDetailListModel.DetailsData data = getItem(position);
        // Re-stamped on every bind so that a recycled icon reports the row it now shows, not the
        // one it was created for.
        holder.addImageView.setTag(position);

        holder.topoicDetailText.setText(data.title);
        // Only a value of exactly 1 picks the favorited drawable and any other value shows the
        // plain one, while onClick treats any positive value as already favorited.
        if (data.hasfavor == 1){
            holder.addImageView.setImageResource(R.drawable.icon_faxian_shoucang2);
        }else {
            holder.addImageView.setImageResource(R.drawable.icon_faxian_shoucang1);
        }
        if (position == getCount()-1){
            holder.half_divider.setVisibility(View.GONE);

        }else {
            holder.half_divider.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every tap, including the dialog's yes and no, first needs a network connection; without
        // one, only a toast is shown and the dialog stays open.
        if (!Utils.isNetworkConnected(mContext)) {
            Utils.showToast(mContext, R.string.network_invalid);
            return;
        }
        switch (v.getId()) {
            case R.id.icon_topicdetail_collotion:
                // Read back from the tag set in getView and saved in the field, so the dialog's
                // yes button knows which row to remove.
                position = (int)v.getTag();

                TopiclDetailListModel.DetailsData itemData = getItem(position);
                // A row that is already favorited asks for confirmation instead of being removed
                // at once. Returning here skips the analytics event, so that event is logged only
                // on the add path.
                if (itemData.hasfavor > 0) {
                    showDialog();
                    return;
                } else {
                    requestAddFollow(position);
                }
                MobclickAgent.onEvent(mContext, "event_zhuanti_collection");
                break;
            case R.id.icon_yes:
                // Guards against a yes tap arriving before any icon tap has set the position.
                if (position != -1) {
                    requestDelFollow(position);
                }
                // This adapter is set as the listener on these buttons only in showDialog, so
                // dialog is assigned whenever these branches run.
                dialog.cancel();
                break;
            case R.id.icon_no:
                dialog.cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Users who are not logged in get a hint toast and are sent to LoginActivity, and nothing is
     * posted. Otherwise it posts the article id, topic id, title, both urls, type "0" and the user
     * token. On errNo 0 the row's hasfavor goes up by one and the list refreshes. Any other errNo
     * toasts the server's errstr, and unparsable replies or network errors show fixed toasts.
     */
    public void requestAddFollow(final int position) {
        if (!Config.isLogin(mContext)) {
            Intent intent = new Intent();
            Utils.showToast(mContext, R.string.login_guide_tip);
            intent.setClass(mContext, LoginActivity.class);
            mContext.startActivity(intent);
            return;
        }

        TopiclDetailListModel.DetailsData data = getItem(position);
        String wid = null;
        // The id sent falls back to wid when id is 0: id 0 with wid 57 sends "57", while id 12
        // sends "12" whatever wid holds.
        if(data.id == 0) {
            wid = String.valueOf(data.wid);
        } else {
            wid = String.valueOf(data.id);
        }
        String topicid = String.valueOf(data.topic_id);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("wid", wid);
        params.put("topicid", topicid);
        params.put("title", data.title);
        params.put("url", data.url);
        params.put("wxurl", data.weixin_url);
        params.put("type", "0");
        params.put("DUID", Config.getUserToken(mContext));
        NetworkRequest.post("https://app.service.example/wiki/v1/favor?", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int errorNo = jsonObject.getInt("errNo");
                            String errstr = jsonObject.getString("errstr");
                            if(errorNo == 0) {
                                // The row is fetched again by position when the reply arrives, so
                                // the list must still hold the same item at that index.
                                TopiclDetailListModel.DetailsData itemData = getItem(position);
                                itemData.hasfavor += 1;
                                notifyDataSetChanged();
                            } else {
                                Utils.showToast(mContext, errstr);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showToast(mContext, "服务器数据返回解析错误");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast(mContext, "解析出错");
                    }
                });
    }

    /**
     * Uses the same login check and id choice as requestAddFollow, but sends only the id, type "1"
     * and the token. Success sets hasfavor back to 0, so the row shows the plain icon again.
     */
    public void requestDelFollow(final int position) {
        if (!Config.isLogin(mContext)) {
            Intent intent = new Intent();
            Utils.showToast(mContext, R.string.login_guide_tip);
            intent.setClass(mContext, LoginActivity.class);
            mContext.startActivity(intent);
            return;
        }

        TopiclDetailListModel.DetailsData data = getItem(position);
        String wid = null;
        if(data.id == 0) {
            wid = String.valueOf(data.wid);
        } else {
            wid = String.valueOf(data.id);
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("wid", wid);
        params.put("type", "1");
        params.put("DUID", Config.getUserToken(mContext));
        NetworkRequest.post("https://app.service.example/wiki/v1/favor?", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int errorNo = jsonObject.getInt("errNo");
                            String errstr = jsonObject.getString("errstr");
                            if(errorNo == 0) {
                                TopiclDetailListModel.DetailsData itemData = getItem(position);
                                itemData.hasfavor = 0;
                                notifyDataSetChanged();
                            } else {
                                Utils.showToast(mContext, errstr);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showToast(mContext, "服务器数据返回解析错误");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast(mContext, "解析出错");
                    }
                });
    }

    /**
     * Builds a new dialog on each call and keeps it in the dialog field for onClick to cancel. Its
     * yes and no buttons report to this adapter's onClick, and its text asks whether to remove the
     * article from favorites.
     */
    public void showDialog(){
        dialog = new Dialog(mContext, R.style.cmmtdialog);
        View view = View.inflate(mContext, R.layout.myfollow_dialog_layout, null);
        view.findViewById(R.id.icon_yes).setOnClickListener(this);
        view.findViewById(R.id.icon_no).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.dialog_content)).setText("是否要取消对该文章的收藏？");
        dialog.setContentView(view);
        dialog.show();
    }

    class ViewHolder{
        TextView topoicDetailText;
        ImageView addImageView;
        View half_divider;
    }

}
