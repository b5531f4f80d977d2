/*
 * Backs a ListView of hospital rows and starts every action a row offers. Callers fill it with
 * addData or clearData and set the user's position with setLocation; getView then binds each
 * Hospital into a recycled row. The mFrom code picks the row layout and what the favorite button
 * does. In the 203 mode the button opens a confirm dialog, and the adapter's own onClick handles
 * both the dialog and the list removal. Otherwise a shared listener toggles the favorite on the
 * server and flips the button label. The other buttons open the comment, map or phone-dial screens
 * from values stored in view tags.
 */
package com.taltatia.ddoctor.find;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.member.CommentActivity;
import com.taltatia.ddoctor.member.LocationPickerActivity;
import com.taltatia.ddoctor.member.RatingView;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HospitalListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Backing rows for the list; getView reads it by position, and the favorite and cancel flows
     * change it in place.
     */
    private final ArrayList<Hospital> mHospitalList = new ArrayList<Hospital>();

    private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
    private LayoutInflater mInflater;
    private Context mContext;
    private final LinearLayout.LayoutParams mLayoutParams;
    private String mFavoriteText;
    private String mUnFavoriteText;
    /**
     * Screen code from the constructor; getView checks it (203, 300, 301 or anything else) to pick
     * the layout and the favorite-button behavior.
     */
    private int mFrom;
    /**
     * Maps a service-tag number to its icon drawable, filled once in the constructor with keys 1,
     * 4, 5 and 6.
     */
    private SparseIntArray mIconArray;

    /**
     * The user's position used for row distances; it stays 0,0 until setLocation is called.
     */
    private double mLat;
    private double mLng;

    /**
     * Registers itself as the list's item-click handler, so the ListView passed in must be the one
     * this adapter is attached to. The right margin on mLayoutParams spaces out the tag icons
     * added in getView.
     */
    public HospitalListAdapter(Context context, ListView listView, int from) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mFrom = from;

        listView.setOnItemClickListener(this);

        mLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutParams.rightMargin = Utils.dp2px(context, 4f);

        mFavoriteText = mContext.getString(R.string.favorite);
        mUnFavoriteText = mContext.getString(R.string.cancel_favorite);

        mIconArray = new SparseIntArray(4);
        mIconArray.put(1, R.drawable.tag_diagnose);
        mIconArray.put(4, R.drawable.tag_meirong);
        mIconArray.put(5, R.drawable.tag_jiyang);
        mIconArray.put(6, R.drawable.tag_shop);
    }

    /**
     * Appends rows after any already present, for paged loading, then redraws the list.
     */
    public void addData(List<Hospital> dataList) {
        mHospitalList.addAll(dataList);

        notifyDataSetChanged();
    }

    public void clearData() {
        mHospitalList.clear();

        notifyDataSetChanged();
    }

    /**
     * Stores the position without calling notifyDataSetChanged, so rows already on screen keep
     * their old distance until they are bound again.
     */
    public void setLocation(double lat, double lng) {
        mLat = lat;
        mLng = lng;
    }

    /**
     * Opens the detail screen with the hospital's id and name. It logs an analytics event only for
     * positions 0, 1 and 2, one event name each; taps further down log nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Hospital hospital = getItem(position);
        Intent intent = new Intent(mContext, HospitalDetailActivity2.class);
        final Bundle bundle = new Bundle();
        bundle.putLong("hospital_id", hospital.hid);
        bundle.putString("hospital_name", hospital.name);
        intent.putExtras(bundle);
        mContext.startActivity(intent);

        if (position == 0) {
            MobclickAgent.onEvent(mContext, "event_hospital_distance_1");
        } else if (position == 1) {
            MobclickAgent.onEvent(mContext, "event_hospital_distance_2");
        } else if (position == 2) {
            MobclickAgent.onEvent(mContext, "event_hospital_distance_3");
        }
    }

    @Override
    public int getCount() {
        return mHospitalList.size();
    }

    @Override
    public Hospital getItem(int position) {
        return mHospitalList.get(position);
    }

    /**
     * Uses the position as the id, so ids shift whenever rows are removed or the list is cleared.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates and caches views only when convertView is null. Every field is set again on each
     * call, so nothing from a recycled row's earlier hospital is left showing.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // 203 uses the favorites layout, 300 and 301 the plain hospital cell
            if (mFrom == 203) {
                convertView = mInflater.inflate(R.layout.list_item_collectionhp, parent, false);
                holder.commentNumText = (TextView) convertView
                        .findViewById(R.id.btn_comment);
            } else if (mFrom == 300
                    || mFrom == 301) {
                convertView = mInflater.inflate(R.layout.cell_hospital, parent,
                        false);
                holder.commentNumText = (TextView) convertView
                        .findViewById(R.id.comment_num);
            } else {
                // In any other mode the favorites layout is reused with its collection section
                // hidden. In this branch and in the 203 branch, commentNumText is the btn_comment
                // view, so the comment count is written onto the comment button.
                convertView = mInflater.inflate(R.layout.list_item_collectionhp, parent, false);
                convertView.findViewById(R.id.collection_layout).setVisibility(View.GONE);
                holder.commentNumText = (TextView) convertView
                        .findViewById(R.id.btn_comment);
            }

            holder.imageView = (NetworkImageView) convertView
                    .findViewById(R.id.icon_view);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.label_text);
            holder.timeText = (TextView) convertView
                    .findViewById(R.id.label_time);
            holder.addressText = (TextView) convertView
                    .findViewById(R.id.label_address);
            holder.ratingView = (RatingView) convertView
                    .findViewById(R.id.rating_view);
            holder.commentBtn = (TextView) convertView
                    .findViewById(R.id.btn_comment);
            holder.favoriteBtn = (TextView) convertView
                    .findViewById(R.id.btn_favorite);
            holder.phoneBtn = (TextView) convertView
                    .findViewById(R.id.btn_phone);
            holder.distanceText = (TextView) convertView
                    .findViewById(R.id.label_distance);
            holder.tagLayout = (LinearLayout) convertView
                    .findViewById(R.id.tag_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Hospital hospital = getItem(position);

        holder.imageView.setImageUrl(hospital.logo, mImageLoader);

        String name = hospital.name;
        // Names longer than 14 characters are cut to their first 13. A 20-character name shows 13
        // characters, while a 14-character name is kept whole.
        if (!TextUtils.isEmpty(name) && name.length() > 14) {
            name = name.substring(0, 13);
        }
        holder.nameText.setText(name);

        String time = hospital.openTime;
        if (TextUtils.isEmpty(time)) {
            time = mContext.getString(R.string.information_none);
        }
        holder.timeText.setText(time);

        String address = hospital.address;
        if (TextUtils.isEmpty(address)) {
            address = mContext.getString(R.string.address_empty);
        }
        holder.addressText.setText(address);

        // Computes the distance from the stored user position each time a row is bound. The
        // hospital's coordinates go into the tag as "lat,lng", for example "31.2,121.5", which
        // mLocationClickedListener splits back into two doubles.
        double lat = hospital.latitude;
        double lng = hospital.longitude;
        float distance = Utils.distance(mLat, mLng, lat, lng);
        String distanceText = Utils.formatDistance(mContext, distance);
        holder.distanceText.setText(distanceText);
        holder.distanceText.setTag(lat + "," + lng);
        holder.distanceText.setOnClickListener(mLocationClickedListener);

        holder.ratingView.setRating(hospital.rate);
        holder.commentNumText.setText(mContext.getString(R.string.comment_num,
                hospital.commentNum));

        // serviceTag is a comma-separated list of numbers, such as "1,2,4". The old icons are
        // cleared first, because a recycled row may still hold the previous hospital's icons.
        String serviceTag = hospital.serviceTag;
        if (!TextUtils.isEmpty(serviceTag)) {
            String[] arr = serviceTag.split(",");
            if (arr != null && arr.length > 0) {
                holder.tagLayout.removeAllViews();
                for (String s : arr) {
                    // Parts that are empty or not all digits are skipped, so "1,,x,4" yields icons
                    // only for 1 and 4.
                    if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
                        int itemId = Integer.parseInt(s);
                        // Numbers 2 and 3 never get an icon. Any other number missing from
                        // mIconArray gets 0 from SparseIntArray.get, so an ImageView is still
                        // added with resource 0.
                        if (itemId != 2 && itemId != 3) {
                            ImageView imageView = new ImageView(mContext);
                            imageView.setImageResource(mIconArray.get(itemId));
                            holder.tagLayout.addView(imageView, mLayoutParams);
                        }
                    }
                }
                holder.tagLayout.setVisibility(View.VISIBLE);
            } else {
                holder.tagLayout.setVisibility(View.GONE);
            }
        } else {
            holder.tagLayout.setVisibility(View.GONE);
        }

        // The hospital id is kept in the tag for mCommentClickedListener, which casts it back to
        // Integer.
        holder.commentBtn.setTag(hospital.hid);
        holder.commentBtn.setOnClickListener(mCommentClickedListener);

        // In mode 203 the tag holds the row position and clicks go to onClick, which asks for
        // confirmation before removing the row. The label is a fixed text and does not come from
        // hasCollec.
        if (mFrom == 203) {
            holder.favoriteBtn.setTag(position);
            holder.favoriteBtn.setOnClickListener(this);
            holder.favoriteBtn.setText("取消收藏");
        } else {
            // In other modes the tag holds the hospital id. The label follows hasCollec (0 shows
            // mFavoriteText), and mFavoriteClickedListener later reads that label to decide
            // whether to add or cancel.
            holder.favoriteBtn.setTag(hospital.hid);
            holder.favoriteBtn.setOnClickListener(mFavoriteClickedListener);
            holder.favoriteBtn.setText(hospital.hasCollec == 0 ? mFavoriteText : mUnFavoriteText);
        }

        holder.phoneBtn.setTag(hospital.phone);
        holder.phoneBtn.setOnClickListener(mPhoneClickedListener);

        return convertView;
    }

    /**
     * Opens the comment screen for the hospital id in the tag, passing comment type 11. A click on
     * a view with no tag does nothing.
     */
    private final View.OnClickListener mCommentClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                int hospitalId = (Integer) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putInt("comment_type", 11);
                bundle.putInt("hospital_id", hospitalId);
                Intent intent = new Intent(mContext, CommentActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }

        }
    };

    /**
     * A missing tag and an empty phone string both give the same toast, so only a non-empty number
     * reaches the dialer.
     */
    private final View.OnClickListener mPhoneClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                Utils.showToast(mContext, R.string.telephone_empty);
            } else {
                String phone = (String) v.getTag();
                if (TextUtils.isEmpty(phone)) {
                    Utils.showToast(mContext, R.string.telephone_empty);
                } else {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + phone));
                    // FLAG_ACTIVITY_NEW_TASK lets the dialer start even when mContext is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        }
    };

    /**
     * Parses the "lat,lng" tag set in getView and opens the location picker centered on those
     * coordinates.
     */
    private final View.OnClickListener mLocationClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                String[] locations = ((String) v.getTag()).split(",");
                double lat = Double.parseDouble(locations[0]);
                double lng = Double.parseDouble(locations[1]);

                Intent intent = new Intent(mContext, LocationPickerActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Toggles the favorite state of the hospital id in the tag.
     */
    private final View.OnClickListener mFavoriteClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.getTag() != null) {
                // The current state comes from the button label, not from the model: a label equal
                // to mUnFavoriteText, ignoring case, means the hospital is already a favorite, so
                // the cancel endpoint is called.
                final String text = ((TextView)v).getText().toString();
                final boolean isFavorite = text.equalsIgnoreCase(mUnFavoriteText);
                final int hid = (Integer)v.getTag();

                Map<String, String> params = new HashMap<String, String>();
                params.put("DUID", Config.getUserToken(mContext));
                params.put("hid", String.valueOf(hid));
                String url = isFavorite ?
                        "https://app.petclinic.example/hospital/v1/collectioncancel"
                        : "https://app.petclinic.example/hospital/v1/collectionadd";
                NetworkRequest.post(url,
                        params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty response gives no feedback at all, and the button label stays
                        // unchanged.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // A missing errNo counts as -1, so a reply without it is shown as
                                // an error using its errstr, which is an empty string if absent.
                                int code = jObj.optInt("errNo", -1);
                                if (code == 0) {
                                    Utils.showToast(mContext, isFavorite?R.string.cancel_favorite
                                            :R.string.favorite_success);
                                    ((TextView)v).setText(isFavorite?mFavoriteText:mUnFavoriteText);
                                    // Updates hasCollec on every row with this id, so a recycled
                                    // view bound later by getView shows the same label the button
                                    // now shows.
                                    for (Hospital hospital : mHospitalList) {
                                        if (hospital.hid == hid) {
                                            hospital.hasCollec = isFavorite ? 0 : 1;
                                        }
                                    }
                                } else {
                                    Utils.showToast(mContext, jObj.optString("errstr"));
                                }
                            } catch (JSONException e) {
                                Utils.showToast(mContext, R.string.favorite_fail);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast(mContext, R.string.favorite_fail);
                    }
                });
            }
        }
    };



    // 弹框
    private Dialog dialog;
    private View favoriteView;
    /**
     * Row index saved when a favorite button is tapped in mode 203 and read when the dialog is
     * confirmed. It is shared by all rows, so it always holds the last row tapped.
     */
    int position;

    /**
     * Does the same add-or-cancel toggle as mFavoriteClickedListener, choosing the endpoint from
     * the button label and flipping the label on success. Unlike that listener, it does not update
     * hasCollec in mHospitalList.
     */
    private void favoriteClicked(final View v) {
        if (v.getTag() != null) {
            final String text = ((TextView)v).getText().toString();
            final boolean isFavorite = text.equalsIgnoreCase(mUnFavoriteText);
            int hid = (Integer)v.getTag();

            Map<String, String> params = new HashMap<String, String>();
            params.put("DUID", Config.getUserToken(mContext));
            params.put("hid", String.valueOf(hid));
            String url = isFavorite ?
                    "https://app.petclinic.example/hospital/v1/collectioncancel"
                    : "https://app.petclinic.example/hospital/v1/collectionadd";
            NetworkRequest.post(url,
                    params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            int code = jObj.optInt("errNo", -1);
                            if (code == 0) {
                                Utils.showToast(mContext, isFavorite?R.string.cancel_favorite
                                        :R.string.favorite_success);
                                ((TextView)v).setText(isFavorite?mFavoriteText:mUnFavoriteText);
                            } else {
                                Utils.showToast(mContext, jObj.optString("errstr"));
                            }
                        } catch (JSONException e) {
                            Utils.showToast(mContext, R.string.favorite_fail);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.showToast(mContext, R.string.favorite_fail);
                }
            });
        }

    }



    /**
     * Builds a new confirmation dialog on each call and replaces the dialog field. The yes and no
     * buttons route back to this adapter's onClick.
     */
    public void showDialog(){
        dialog = new Dialog(mContext,R.style.cmmtdialog);
        View dialogView = View.inflate(mContext, R.layout.myfollow_dialog_layout, null);
        dialogView.findViewById(R.id.icon_yes).setOnClickListener(this);
        dialogView.findViewById(R.id.icon_no).setOnClickListener(this);
        TextView dialog_content = (TextView)dialogView.findViewById(R.id.dialog_content);
        dialog_content.setText("是否要取消对该医院的收藏？");
        dialog.setContentView(dialogView);
        dialog.show();

    }

    /**
     * Handles three views by id: the mode-203 favorite button opens the dialog, and the dialog's
     * yes and no buttons either cancel the favorite or just close it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_favorite:
                position = (Integer)v.getTag();
                showDialog();
                break;
            case R.id.icon_yes:
                // The hid is read before the row is removed, because removal shifts every later
                // item down by one. The row leaves the local list at once, before the server
                // replies, and stays removed even if the cancel request fails.
                requestCancelCollecH(getItem(position).hid);
                mHospitalList.remove(position);
                notifyDataSetChanged();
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
     * Posts a cancel-favorite request for the given id with the user token and reports the result
     * only through a toast. It never changes mHospitalList, so callers remove the row themselves,
     * as onClick does.
     */
    public void requestCancelCollecH(long id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(mContext));
        params.put("hid", String.valueOf(id));
        NetworkRequest.post("https://app.petclinic.example/hospital/v1/collectioncancel",
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        int code = jObj.optInt("errNo", -1);
                        if (code == 0) {
                            Utils.showToast(mContext, R.string.favorite_delete_success);
                        } else {
                            Utils.showToast(mContext, jObj.optString("errstr"));
                        }
                    } catch (JSONException e) {
                        Utils.showToast(mContext, R.string.favorite_fail);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(mContext, R.string.favorite_fail);
            }
        });
    }


    /**
     * Holds the views found once for an inflated row, stored in the row's tag so recycled rows
     * skip findViewById. In mode 203 and the default mode, commentNumText and commentBtn refer to
     * the same view.
     */
    private static final class ViewHolder {
        public NetworkImageView imageView;
        public TextView nameText;
        public TextView timeText;
        public TextView addressText;
        public RatingView ratingView;
        public TextView commentNumText;
        public TextView commentBtn;
        public TextView favoriteBtn;
        public TextView phoneBtn;
        public TextView distanceText;
        public LinearLayout tagLayout;
    }
}
