/*
 * Shows a labelled single-choice field: a fixed label on the left, then a framed box holding the
 * chosen tag's name and a down-arrow button. The caller supplies the options with setTitleList,
 * which also selects the first one, and may then select one by id with setTagId. Tapping the text
 * or the arrow opens a drop-down of the option names, and the chosen index is mapped back into the
 * same list. getSelectedTag returns the tag last chosen by any of these paths.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.account.DropDownMenu;
import com.taltatia.ddoctor.utils.Utils;

import java.util.List;

public class EducationView extends LinearLayout implements View.OnClickListener, DropDownMenu.DropDownMenuListener{
    /**
     * Options in menu order; indices from the drop-down are used directly as positions in this
     * list, so the two must stay aligned.
     */
    private List<TagItem> mTitles;
    private TextView mTextView;
    /**
     * Currently selected option; it stays null until setTitleList receives a non-empty list.
     */
    private TagItem mTag;
    /**
     * Created on the first click and then reused, so its entries come from the list held at that
     * first click.
     */
    private DropDownMenu mDropMenu;

    public EducationView(Context context){
        this(context, null);
    }

    public EducationView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        TextView labelView = Utils.generateTextView(context, R.string.doctor_education, 0xff333333, 15f);
        labelView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The label takes a fixed 100dp width, and the framed box added after it takes the rest of
        // the row.
        addView(labelView, new LayoutParams(dp2px(100), LayoutParams.MATCH_PARENT));

        RelativeLayout rlyt = new RelativeLayout(context);
        rlyt.setBackgroundResource(R.drawable.edit_text_bkg);

        // The arrow and the divider need ids because the views to their left are placed with
        // LEFT_OF rules that refer to them: the arrow sits at the right edge, a 2px divider sits
        // left of it, and the text fills the space left of the divider.
        int deltaId = Utils.generateViewId();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ImageView deltaView = new ImageView(context);
        deltaView.setPadding(dp2px(12), 0, dp2px(12), 0);
        deltaView.setId(deltaId);
        deltaView.setImageResource(R.drawable.delta_down);
        deltaView.setBackgroundResource(R.drawable.item_highlight_bkg);
        deltaView.setOnClickListener(this);
        rlyt.addView(deltaView, lp);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(2, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp1.addRule(RelativeLayout.LEFT_OF, deltaId);
        int dividerId = Utils.generateViewId();
        View mDividerView = new View(context);
        mDividerView.setId(dividerId);
        mDividerView.setBackgroundColor(0xffd8d8d8);
        rlyt.addView(mDividerView, lp1);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp2.addRule(RelativeLayout.LEFT_OF, dividerId);
        mTextView = Utils.generateTextView(context, "", 0xffdddddd, 15f);
        mTextView.setPadding(dp2px(8), 0, 0, 0);
        mTextView.setGravity(Gravity.CENTER_VERTICAL);
        mTextView.setOnClickListener(this);
        rlyt.addView(mTextView, lp2);

        addView(rlyt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTitleList(List<TagItem> titles){
        // A null or empty list is ignored, so the previous options and selection stay in place.
        if(titles == null || titles.size() == 0){
            return;
        }
        this.mTitles = titles;
        this.mTag = mTitles.get(0);
        mTextView.setText(mTag.name);
    }

    public void setTagId(String id){
        // Ids match case-insensitively; if no option matches, the selection and the shown text
        // stay unchanged.
        for(TagItem item : mTitles){
            if(item.itemId.equalsIgnoreCase(id)){
                this.mTag = item;
                mTextView.setText(mTag.name);
                return;
            }
        }
    }

    public TagItem getSelectedTag(){
        return mTag;
    }

    @Override
    public void onClick(View view) {
        // With no options there is nothing to show, so no menu is built.
        if(mTitles == null || mTitles.size() == 0){
            return;
        }
        if(mDropMenu == null){
            int size = mTitles.size();
            String menu[] = new String[size];
            for(int i = 0; i < size; ++i){
                menu[i] = mTitles.get(i).name;
            }
            mDropMenu = new DropDownMenu(getContext(), menu);
            mDropMenu.setDropDownMenuListener(this);
        }
        mDropMenu.showAsDropDown(mTextView);
    }

    @Override
    public void onDropMenuSelected(int index) {
        // index is a position in mTitles because the menu entries were built in that list's order.
        mTag = mTitles.get(index);
        mTextView.setText(mTag.name);
    }

    private int dp2px(int dp){
        float scale = this.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.625, 100dp gives
        // 262.5 + 0.5 = 263px.
        return (int) (dp * scale + 0.5f);
    }
}
