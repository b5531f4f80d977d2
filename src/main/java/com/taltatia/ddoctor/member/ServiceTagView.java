/*
 * Builds a hospital services panel: a title, a thin divider, and a two-column TagTableLayout with
 * one dotted label per service code. Everything is created inside setServiceTag, so the view stays
 * empty until that is called.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;

public class ServiceTagView extends LinearLayout {

    public ServiceTagView(Context context) {
        super(context);
    }

    public ServiceTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //services: int array
    public void setServiceTag(final int[] services) {
        // The same 8dp value serves as the panel's vertical padding, the divider's margins, and
        // each label's vertical padding.
        setOrientation(LinearLayout.VERTICAL);
        final Context context = getContext();
        int vPadding = Utils.dp2px(context, 8);
        int hPadding = Utils.dp2px(context, 10);
        setPadding(hPadding, vPadding, hPadding, vPadding);

        //service tag title
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title uses the main text color at size 18.
        TextView tvServiceTitle = Utils.generateTextView(context, R.string.hospital_service, getResources().getColor(R.color.main_text_color), 18);
        addView(tvServiceTitle, params1);

        //divider view
        params1 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        // The divider is 1 px tall and spans the full width, with vPadding above and below.
        params1.topMargin = vPadding;
        params1.bottomMargin = vPadding;
        View dividerView = new View(context);
        dividerView.setBackgroundColor(0xffdddddd);
        addView(dividerView, params1);

        //services tag text
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TagTableLayout tableLayout = new TagTableLayout(context);
        // With two columns, five codes give three rows, with one label in the last row.
        tableLayout.setColumns(2);
        addView(tableLayout, params2);

        //table layout's child params
        TagTableLayout.LayoutParams childParams = new TagTableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A null array throws at services.length; an empty array adds no labels.
        int serviceSize = services.length;
        for (int i = 0; i < serviceSize; i++) {
            // res starts as the shop label, so any code outside 1 to 6 falls back to it; for
            // example, code 9 shows the shop text.
            int res = R.string.search_shop;
            switch (services[i]) {
                case SERVICE_TAG_MEDICAL:
                    res = R.string.search_medical_treatment;
                    break;
                case SERVICE_TAG_IMMUNITY:
                    res = R.string.search_immune;
                    break;
                case SERVICE_TAG_EXAMINE:
                    res = R.string.search_physical_examination;
                    break;
                case SERVICE_TAG_BEAUTY:
                    res = R.string.search_hairdressing;
                    break;
                case SERVICE_TAG_ADOPT:
                    res = R.string.search_entrust;
                    break;
                case SERVICE_TAG_SHOP:
                    res = R.string.search_shop;
                    break;
            }
            // Each label is gray size-13 text with a dot drawable on its left, 8dp from the text.
            TextView serviceTxt = Utils.generateTextView(context, res, 0xff666666, 13);
            serviceTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rect_dot, 0, 0, 0);
            serviceTxt.setCompoundDrawablePadding(Utils.dp2px(context, 8));
            serviceTxt.setPadding(0, vPadding, 0, vPadding);
            // A single childParams instance is shared by every label.
            tableLayout.addView(serviceTxt, childParams);
        }
        tableLayout.requestLayout();
    }

    /**
     * Service codes as they arrive in the array passed to setServiceTag.
     */
    private static final int SERVICE_TAG_MEDICAL = 1;
    private static final int SERVICE_TAG_IMMUNITY = 2;
    private static final int SERVICE_TAG_EXAMINE = 3;
    private static final int SERVICE_TAG_BEAUTY = 4;
    private static final int SERVICE_TAG_ADOPT = 5;
    private static final int SERVICE_TAG_SHOP = 6;
}
