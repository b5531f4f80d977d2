/*
 * Displays a review result as a vertically stacked, centred group: an icon, a status line and an
 * optional reason line. setVerifyStatus chooses the icon, text and colour from a status code, and
 * its one-argument form passes no reason.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;

public class ReviewStatusView extends LinearLayout{
    /**
     * Status codes for setVerifyStatus; any value other than the success and fail codes is shown
     * as verifying, including values not listed here.
     */
    public static final int REVIEW_VERIFYING = 100;
    public static final int REVIEW_SUCUCESS = 101;
    public static final int REVIEW_FAIL = 102;

    private ImageView mImageView;
    private TextView mStatusText;
    private TextView mReasonText;

    public ReviewStatusView(Context context) {
        super(context);
        init(context);
    }

    public ReviewStatusView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundResource(R.drawable.edit_text_bg);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        int padH = Utils.dp2px(context, 16);
        int padV = Utils.dp2px(context, 38);
        this.setPadding(padH, padV, padH, padV);

        mImageView = new ImageView(context);
        this.addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Utils.dp2px(context, 33);
        mStatusText = Utils.generateTextView(context, "", 0xff4ccc0e, 20f);

        this.addView(mStatusText, lp);

        LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp1.topMargin = Utils.dp2px(context, 25);
        mReasonText = Utils.generateTextView(context, "", 0xff666666, 18f);
        // Hidden until a failure status arrives with a non-empty reason.
        mReasonText.setVisibility(GONE);
        this.addView(mReasonText, lp1);
    }

    public void setVerifyStatus(int status){
       setVerifyStatus(status, null);
    }

    public void setVerifyStatus(int status, String reason){
        // The reason line and the green colour are reset first so that a view reused after a
        // failure does not keep the red text or the old reason.
        mReasonText.setVisibility(GONE);
        mStatusText.setTextColor(0xff4ccc0e);
        if(status == REVIEW_SUCUCESS){
            mImageView.setImageResource(R.drawable.status_ok);
            mStatusText.setText(R.string.verify_ok);
        }else if(status == REVIEW_FAIL){
            mImageView.setImageResource(R.drawable.status_fail);
            mStatusText.setTextColor(0xfffb3434);
            mStatusText.setText(R.string.verify_fail);
            // A failure with a null or empty reason shows only the icon and the status text.
            if(!TextUtils.isEmpty(reason)){
                mReasonText.setText(reason);
                mReasonText.setVisibility(VISIBLE);
            }
        } else{
            mImageView.setImageResource(R.drawable.status_verifying);
            mStatusText.setText(R.string.verifying);
        }
    }
}
