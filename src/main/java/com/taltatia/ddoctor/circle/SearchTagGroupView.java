/*
 * Lays out a grid of tappable tag cells, four per row, that are sized to a square fitting the
 * screen width. setTags builds one TagView per string, gives each a generated id and places it
 * with RelativeLayout rules that point at earlier cells' ids. A click marks that single cell as
 * selected and reports its string to the listener.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.taltatia.ddoctor.utils.Utils;

import java.util.List;

public class SearchTagGroupView extends RelativeLayout implements View.OnClickListener {
    private static final int ITEMS_PER_ROW = 4;
    /**
     * Maps each tag's offset in the list to the generated view id, which the BELOW and RIGHT_OF
     * rules need.
     */
    private SparseIntArray mIdsArray;
    private List<String> mTagList;
    private OnTagClickedListener mListener;
    private float mDensity;

    public SearchTagGroupView(Context context) {
        this(context, null);
    }

    public SearchTagGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchTagGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mDensity = getResources().getDisplayMetrics().density;
        setPadding(dp2px(10), 0, dp2px(10), 0);
    }

    /**
     * Example cell size with density 2 and widthPixels 720: 720 − 60 − 40 = 620 usable, margin 36,
     * so width = (620 − 3·36) / 4 = 128 px square.
     */
    public void setTags(List<String> tagList) {
        mTagList = tagList;
        int margin = dp2px(18);
        int i, j;
        int count = tagList.size();
        mIdsArray = new SparseIntArray(count);

        int row = count / ITEMS_PER_ROW;
        if (count % ITEMS_PER_ROW >= 0) {
            row += 1;
        }

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenWidth = screenWidth - dp2px(15) * 2 - dp2px(10) * 2;
        int width = (int) ((screenWidth - margin * (ITEMS_PER_ROW - 1)) * 1f / ITEMS_PER_ROW);
        int height = width;
        int offset;
        // For six tags, row becomes 2 and lastRowSize = 6 − 4 = 2, so the inner loop draws two
        // cells in the second row.
        int lastRowSize = count - (row - 1) * ITEMS_PER_ROW;
        for (i = 0; i < row; i++) {
            for (j = 0; j < (i == row - 1 ? lastRowSize : ITEMS_PER_ROW); j++) {
                offset = i * ITEMS_PER_ROW + j;
                TagView tagView = new TagView(getContext());
                int id = Utils.generateViewId();
                tagView.setId(id);
                tagView.setFillColor(0xffe0e0e0);
                mIdsArray.put(offset, id);
                LayoutParams lp = new LayoutParams(width, height);
                if (i > 0) {
                    // Every cell in a later row anchors below the first cell of the row above it.
                    lp.addRule(BELOW, mIdsArray.get((i - 1) * ITEMS_PER_ROW));
                    lp.topMargin = margin;
                }
                if (j > 0) {
                    lp.addRule(RelativeLayout.RIGHT_OF, mIdsArray.get(offset - 1));
                }

                // Gives every cell but the last in its row a right margin, which spaces the cells
                // in a row with equal gaps.
                if (j < ((i == row - 1) ? lastRowSize - 1 : ITEMS_PER_ROW - 1)) {
                    lp.rightMargin = margin;
                }
                tagView.setTagText(tagList.get(offset));
                // The offset is stored as the view tag, so onClick can map the view back to its
                // string in mTagList.
                tagView.setTag(offset);
                tagView.setOnClickListener(this);
                addView(tagView, lp);
            }
        }
    }

    /**
     * Relies on setTags adding children in offset order, so the child index matches the offset
     * stored in the tag.
     */
    private void setSelectedAt(int index) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            TagView tagView = (TagView) getChildAt(i);
            tagView.setSelected(i == index);
        }
    }

    public void setOnTagClickedListener(OnTagClickedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        setSelectedAt(index);
        if (mListener != null) {
            mListener.onTagClicked(mTagList.get(index));
        }
    }

    /**
     * Rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5, which becomes 23.
     */
    private int dp2px(int d) {
        return (int) (d * mDensity + 0.5f);
    }
}
