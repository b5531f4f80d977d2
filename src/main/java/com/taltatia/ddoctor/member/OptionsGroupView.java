/*
 * Builds a vertical grid of checkboxes from a tag list and tracks which ones are checked. setTags
 * lays out rows of up to colCount boxes, tags each with its list index and registers this view as
 * its listener. onCheckedChanged then keeps a sparse map from index to the item's itemId, which
 * getSelectedTags reads back in index order. restoreCheckbox re-checks boxes whose itemId matches
 * a comma-separated id, so it relies on setTags having run first.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OptionsGroupView extends LinearLayout implements CompoundButton.OnCheckedChangeListener
{
    private static final int ITEMS_PER_ROW = 4;
    private List<TagItem> mTagList;
    /**
     * Keys are list indices of checked boxes. SparseArray keeps its keys sorted, so selections
     * come back in list order rather than click order.
     */
    private SparseArray<String> mTagArray = new SparseArray<String>();

    public OptionsGroupView(Context context)
    {
        super(context);
    }

    public OptionsGroupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setTags(List<TagItem> tagList)
    {
        setTags(tagList, ITEMS_PER_ROW);
    }

    public void setTags(List<TagItem> tagList, int colCount)
    {
        setOrientation(LinearLayout.VERTICAL);
        mTagList = tagList;
        Context context = getContext();
        int count = tagList.size();
        // Rounds the row count up, e.g. 10 tags in 4 columns gives 2 rows plus a remainder of 2,
        // so 3 rows with len = 10 - 2*4 = 2 boxes on the last row. With 8 tags, len is 4, and an
        // empty list adds no rows.
        int row = count / colCount;
        int rest = count % colCount;
        if (rest > 0)
        {
            row++;
        }
        int len = count - (row - 1) * colCount;
        LinearLayout rowLayout;
        // All boxes share these params; weight 1 against a weightSum of colCount keeps the columns
        // equal in width even in a short last row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp.weight = 1.0f;
        for (int i = 0; i < row; i++)
        {
            rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setWeightSum(colCount);
            int cols = i == row - 1 ? len : colCount;
            for (int j = 0; j < cols; j++)
            {
                int index = i * colCount + j;
                int id = Utils.generateViewId();
                CheckBox checkBox = generateCheckBox(context, tagList.get(index).name);
                checkBox.setId(id);
                // The boxed index is the key used by onCheckedChanged and by findViewWithTag in
                // restoreCheckbox.
                checkBox.setTag(index);
                checkBox.setOnCheckedChangeListener(this);
                rowLayout.addView(checkBox, lp);
            }
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (i > 0)
            {
                layoutParams.topMargin = dp2px(16);
            }
            addView(rowLayout, layoutParams);
        }
        requestLayout();
    }

    public List<String> getSelectedTags()
    {
        List<String> retList;
        // Returns null, not an empty list, when nothing is checked.
        if (mTagArray.size() == 0)
        {
            retList = null;
        }
        else
        {
            retList = new ArrayList<String>();
            for (int i = 0; i < mTagArray.size(); i++)
            {
                int key = mTagArray.keyAt(i);
                retList.add(mTagArray.get(key));
            }
        }
        return retList;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        int index = (Integer) buttonView.getTag();
        if (isChecked)
        {
            mTagArray.put(index, mTagList.get(index).itemId);
        }
        else
        {
            if (!TextUtils.isEmpty(mTagArray.get(index)))
            {
                mTagArray.remove(index);
            }
        }
    }

    public void restoreCheckbox(String text)
    {
        String[] arr = text.split(",");
        if (arr == null || arr.length == 0)
        {
            return;
        }
        for (int i = 0; i < arr.length; i++)
        {
            String label = arr[i];
            for (int j = 0; j < mTagList.size(); j++)
            {
                // j autoboxes to an Integer that equals the tag set in setTags.
                CheckBox checkBox = (CheckBox) findViewWithTag(j);
                String itemTag = mTagList.get(j).itemId;
                if (itemTag.equalsIgnoreCase(label))
                {
                    checkBox.setChecked(true);
                    // setChecked may already have stored itemId through onCheckedChanged; this
                    // overwrites it with the label as given, whose case can differ.
                    mTagArray.put(j, label);
                }
            }
        }
    }

    private CheckBox generateCheckBox(Context context, String text)
    {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(text);
        checkBox.setTextColor(getResources().getColor(R.color.text_color));
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        checkBox.setPadding((int) getResources().getDimension(R.dimen.padding_checkbox), 0, 0, 0);
        checkBox.setButtonDrawable(R.drawable.cb_selector);
        return checkBox;
    }

    private int dp2px(int dip)
    {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 16 dp at density 2.6 is
        // 41.6 and becomes 42 instead of 41.
        return (int) (dip * density + 0.5f);
    }
}
