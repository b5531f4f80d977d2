/*
 * Lists question search results, each row showing the question text with the search term colored,
 * the answer count and the time since creation. setSearchTag stores the term in a static field
 * that all instances share, and addData and clear each change the list and then refresh it.
 * getView builds rows from recycled views through a ViewHolder.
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
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchQstListAdapter extends BaseAdapter implements View.OnClickListener {

    private List<Question> mQstList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private static String mTag;

    public SearchQstListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public void addData(List<Question> list) {
        mQstList.addAll(list);
        notifyDataSetChanged();
    }

    public void setSearchTag(String query) {
        mTag = query;
    }

    public void clear() {
        if(mQstList != null) {
            mQstList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mQstList.size();
    }

    @Override
    public Question getItem(int i) {
        return mQstList.get(i);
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
            view = mInflater.inflate(R.layout.search_item_question, viewGroup, false);
            holder.timeText = (TextView)view.findViewById(R.id.update_time);
            holder.anscountText = (TextView)view.findViewById(R.id.answer_count);
            holder.qstContent = (TextView) view.findViewById(R.id.question_content);

            holder.half_divider = view.findViewById(R.id.half_divider);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        // Every field below is rewritten on each bind, so a recycled row never keeps text from the
        // question it showed before.
        Question QstData = getItem(position);

        holder.qstContent.setText(setContent(QstData.content));
        holder.timeText.setText(Utils.TimeSinceNow(mContext, QstData.create_time));
        holder.anscountText.setText("" + QstData.reply_num);

        // The last row hides its divider while keeping its space. Other rows must set it back to
        // visible, since a recycled view may have been the last row before.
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
        TextView timeText;
        TextView anscountText;
        TextView qstContent;
        View half_divider;

    }

    /**
     * Returns null for null content, which leaves the row text empty; otherwise it colors only the
     * first occurrence of the tag. For content "my back hurts" and tag "back", indexOf gives 3 and
     * the span covers 3 to 7. The tag must be set through setSearchTag before rows are drawn,
     * because indexOf is called on it directly.
     */
    private SpannableString setContent(final String content) {
        if(content == null) {
            return null;
        }

        SpannableString builder = new SpannableString(content);
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.main_color));
        int chageTextColor = content.indexOf(mTag);
        if(chageTextColor != -1) {
            builder.setSpan(blueSpan, chageTextColor, chageTextColor + mTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
}
