/*
 * A popup menu with an evaluate entry and a share entry. Each entry carries a string tag, and a
 * click hands that tag to the listener and closes the popup. Whether the evaluate entry shows, and
 * which text it uses, depends on the logged-in user from Config. The popup width is taken from the
 * evaluate label's measured text plus padding.
 */
package com.taltatia.ddoctor.question;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.UserInfo;

public class QuestionMenuView extends PopupWindow implements View.OnClickListener{
    public OnMenuSelectListener mListener;
    /**
     * uid is compared with the logged-in user's id to decide on the owner case. reply_uid is used
     * only for a role-1 user. The listener may be null.
     */
    public QuestionMenuView(Context context, long uid, long reply_uid, OnMenuSelectListener listener){
        super(context);
        mListener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.reply_popup_layout, null);
        String evaluate = context.getString(R.string.user_comment);
        LinearLayout evaluate_view = (LinearLayout) view.findViewById(R.id.view_evaluate);
        // The tag is the exact string later passed to onMenuSelected, so it must match what
        // listeners compare against.
        evaluate_view.setTag(evaluate);
        evaluate_view.setOnClickListener(this);

        LinearLayout share_view = (LinearLayout) view.findViewById(R.id.view_share);
        share_view.setTag(context.getString(R.string.menu_share));
        share_view.setOnClickListener(this);

        TextView evaluate_label = (TextView) view.findViewById(R.id.label_evaluate);

        float density = context.getResources().getDisplayMetrics().density;
        Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size is 15 times density in pixels, so at density 2 the label text is measured at
        // 30px.
        painter.setTextSize(15 * density);

        // This starts as the width of the default label and is replaced below only when the label
        // text changes.
        int evaluate_width = (int) painter.measureText(evaluate);
        if(Config.isLogin(context)){
            long userid = Config.getUserId(context);
            if(uid == userid){
                evaluate_view.setVisibility(View.VISIBLE);
            }else{
                UserInfo info = Config.getUserInfo(context);
                // A role-1 user who is reply_uid gets the invite text: label, tag and measured
                // width all switch together.
                if(info != null && 1 == info.role && reply_uid == userid){
                    String evaluate2 = context.getString(R.string.invite_comment);
                    int width = (int) painter.measureText(evaluate2);
                    evaluate_label.setText(evaluate2);
                    evaluate_width = width;
                    evaluate_view.setVisibility(View.VISIBLE);
                    evaluate_view.setTag(evaluate2);
                }else{
                    evaluate_view.setVisibility(View.GONE);
                }
            }
        }else{
            evaluate_view.setVisibility(View.GONE);
        }
        // Adds 20 units of padding per side, scaled by density and rounded with +0.5f: at density
        // 2 that is 80px. The evaluate width is used even when that entry is hidden.
        int width = evaluate_width + (int)(20 * 2 * density + 0.5f);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A background is set together with outside-touchable so touches outside the popup can
        // dismiss it.
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.main_color)));
        setOutsideTouchable(true);
        setContentView(view);
    }

    @Override
    public void onClick(View view) {
        // Views with no tag are ignored. Otherwise the popup is dismissed even when no listener is
        // set.
        if(view.getTag() != null){
            String tag = (String) view.getTag();
            if(mListener != null){
                mListener.onMenuSelected(tag);
            }
            dismiss();
        }
    }

    public interface OnMenuSelectListener{
        public void onMenuSelected(String tag);
    }
}
