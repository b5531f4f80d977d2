/*
 * Lists post search results as rows, each showing the title with the search term colored, the
 * reply count and the time since creation. Callers set the term with setSearchTag, then append
 * pages with addData or empty the list with clear, and both of those refresh the list view. The
 * term is held in a static field, so every instance of this adapter shares it, and it must be set
 * before any row is drawn.
 */
package com.taltatia.ddoctor.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Post;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchPostListAdapter extends BaseAdapter implements View.OnClickListener {

    private List<Post> mPostList = new ArrayList<>();
    private Context mContext;

    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;

    public List<String> uids;
    private static String mTag;
    public SearchPostListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getImageLoader();

    }

    /**
     * Colors the first match of the search term in the post title. The match offset is taken from
     * query, so the offsets only line up when query is the title itself, which is what getView
     * passes. For title "cold and flu" and term "flu", indexOf gives 9 and the span covers 9 to
     * 12. With no match, the title comes back uncolored.
     */
    public static SpannableString setPostText(Context context, Post postdata, String query) {
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.main_color));
        SpannableString spanStr = new SpannableString(postdata.title);

        int chageTextColor = query.indexOf(mTag);
        if (chageTextColor != -1) {
            spanStr.setSpan(blueSpan, chageTextColor, chageTextColor + mTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spanStr;
    }
    public void addData(List<Post> list) {
        mPostList.addAll(list);
        notifyDataSetChanged();
    }

    public void setSearchTag(String query) {
        mTag = query;
    }

    public void clear() {
        if(mPostList != null) {
            mPostList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPostList.size();
    }

    @Override
    public Post getItem(int i) {
        return mPostList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Rows are recycled: a row is inflated and its views cached in a ViewHolder only when no
        // old view is offered, and otherwise the cached holder is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.search_item_post, viewGroup, false);

            holder.tzText = (TextView)view.findViewById(R.id.tz_question);
            holder.replyText = (TextView)view.findViewById(R.id.tz_huifu);
            holder.timeView = (TextView)view.findViewById(R.id.create_time);

            holder.half_divider = view.findViewById(R.id.half_divider);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        Post postData = getItem(position);

        holder.tzText.setText(setPostText(mContext, postData,postData.title));
        holder.replyText.setText(postData.reply_num);
        holder.timeView.setText(Utils.TimeSinceNow(mContext, postData.create_time));


        // Hides the divider under the last row, and INVISIBLE keeps its space. The else branch is
        // needed because a recycled view may have been the last row before.
        if (position == getCount()-1){
            holder.half_divider.setVisibility(View.INVISIBLE);

        }else {
            holder.half_divider.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {

    }

    class ViewHolder{
        TextView tzText;
        TextView replyText;
        TextView timeView;
        View half_divider;
    }
}
