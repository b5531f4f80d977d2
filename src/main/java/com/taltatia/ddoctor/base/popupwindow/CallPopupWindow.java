/*
 * Bottom sliding popup that shows a phone label and a line of text, and places a call when the
 * label is tapped. The constructor stores the number and the texts. initContentView binds them
 * into views found in rootView and wires the cancel and phone clicks, both of which hide the popup
 * first.
 */
package com.taltatia.ddoctor.base.popupwindow;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.BaseToast;

public class CallPopupWindow extends PDSlideBottomPopupWindow {

    private View cancelView;
    private BaseTextView phoneView;
    private BaseTextView baseTextView;
    private String phoneNumber;
    private String phoneText;
    private String text;

    public CallPopupWindow(BaseActivity baseActivity, String phoneNumber, String phoneText, String text) {
        super(baseActivity);
        this.phoneNumber = phoneNumber;
        this.phoneText = phoneText;
        this.text = text;
    }

    @Override
    public void onResume() {
    }

    protected int layoutId() {
        return R.layout.popupwindow_call;
    }

    protected void initContentView() {
        cancelView = rootView.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        phoneView = (BaseTextView)rootView.findViewById(R.id.phone);
        baseTextView = (BaseTextView)rootView.findViewById(R.id.text);
        phoneView.setText(phoneText);
        baseTextView.setText(text);
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();

                try {
                    // ACTION_CALL dials at once and needs the CALL_PHONE permission. Without it
                    // startActivity throws, and the catch shows a toast asking for the phone
                    // permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getBaseActivity().startActivity(intent);
                } catch (Exception e) {
                    BaseToast.makeToast().setToastText("请允许农医生APP电话权限").showToast();
                }
            }
        });
    }

    /**
     * Returns false to the base class's autoDismiss hook.
     */
    protected boolean autoDismiss() {
        return false;
    }
}
