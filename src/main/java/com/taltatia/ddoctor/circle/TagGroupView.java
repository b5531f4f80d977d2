/*
 * Lays out a list of text tags as a grid of TagView children inside a RelativeLayout and tracks
 * one selected tag. setTags creates one TagView per string, chains them with RIGHT_OF within a row
 * and BELOW across rows using the generated ids kept in mIdsArray, and stores the tag index as
 * each view's tag object. A click marks that child selected, unselects the rest and reports the
 * tag's text to the listener from setOnTagClickedListener.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.taltatia.ddoctor.utils.Utils;

import java.util.List;

public class TagGroupView extends RelativeLayout implements View.OnClickListener {

    private static final int ITEMS_PER_ROW = 4;

    private List<String> mTagList;
    /**
     * Maps tag index to generated view id, so later tags can anchor to earlier ones.
     */
    private SparseIntArray mIdsArray;
    private OnTagClickedListener mListener;
    /**
     * Index of the last clicked tag.
     */
    private int mIndex;

    public TagGroupView(Context context) {
        super(context);
    }

    public TagGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTagClickedListener(OnTagClickedListener listener) {
        mListener = listener;
    }

    /**
     * Set tags for group view, the default items per row is {@link #ITEMS_PER_ROW}.
     *
     * @param tagList the tags data.
     */
    public void setTags(List<String> tagList) {
        setTags(tagList, ITEMS_PER_ROW);
    }

    /**
     * Set tags for group view.
     *
     * @param tagList the tags data.
     * @param itemsPerRow the number of every row for tag view.
     */
    public void setTags(List<String> tagList, int itemsPerRow) {
        mTagList = tagList;
        Context context = getContext();
        int tagCount = tagList.size();
        int padding = dp2px(15);
        mIdsArray = new SparseIntArray(tagCount);
        // Example with 6 tags and 4 per row: 6 / 4 = 1 line, raised to 2 below.
        int line = tagCount / itemsPerRow;
        if (tagCount % itemsPerRow >= 0) {
            line++; // need add one line.
        }
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        // Tag width leaves room for two outer paddings and itemsPerRow - 1 gaps: at 1080 px and
        // density 3 (padding 45), (1080 - 5*45) / 4 = 213 px.
        int size = (int) ((widthPixels - (2 + (itemsPerRow - 1)) * padding)
                * 1.f / itemsPerRow);
        // Tags on the last line: with 6 tags, 4 per row and 2 lines, 6 - 4 = 2.
        int remainder = tagCount - (line - 1) * itemsPerRow;
        for (int i = 0; i < line; i++) {
            int count = (i == line - 1) ? remainder : itemsPerRow;
            for (int j = 0; j < count; j++) {
                int index = i * itemsPerRow + j;
                TagView tagView = new TagView(context);
                tagView.setPadding(0, dp2px(10), 0, dp2px(10));
                int tagId = Utils.generateViewId();
                tagView.setId(tagId);
                mIdsArray.put(index, tagId);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        size, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (i > 0) {
                    // Each tag in a later row sits below the first tag of the row above.
                    params.addRule(BELOW, mIdsArray.get((i - 1) * itemsPerRow));
                    params.topMargin = dp2px(10);
                }
                if (j > 0) {
                    params.addRule(RIGHT_OF, mIdsArray.get(index - 1));
                }
                // Last column index in this row; only tags before it get a right margin, so the
                // row's final tag has none.
                int maxJ = i == (line - 1) ? (remainder - 1) : (itemsPerRow - 1);
                if (j < maxJ) {
                    params.rightMargin = padding;
                }
                tagView.setTagText(tagList.get(index));
                // The index stored here is read back as an Integer in onClick.
                tagView.setTag(index);
                tagView.setOnClickListener(this);
                addView(tagView, params);
            }
        }
        requestLayout();
    }

    private void setSelectedAt(int selected) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            TagView tagView = (TagView) getChildAt(i);
            // Children are added in index order, so child position i is tag index i.
            tagView.setSelected(i == selected);
        }
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        setSelectedAt(index);
        mIndex = index;
        if (mListener != null) {
            mListener.onTagClicked(mTagList.get(mIndex));
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 15 dp at density 3 gives 45.
     */
    private int dp2px(int dp) {
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }
}
