/*
 * A reusable confirm dialog shown as a full-screen, focusable PopupWindow centred over the
 * activity's decor view. The constructor inflates the layout, looks up the four text views, and
 * routes OK/Cancel taps to overridable no-op hooks. The setters change texts, or replace the OK
 * listener. The popup is only created when the decor view is a FrameLayout; otherwise the failure
 * is only logged.
 */
package com.taltatia.ddoctor.base.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;

public class CommonDialog {
    /**
     * Inflated without a parent, so the layout's own root layout params are not applied; the popup
     * size comes from the PopupWindow constructor.
     */
    protected View rootView;
    protected BaseTextView okView;
    protected BaseTextView cancelView;
    protected BaseTextView titleView;
    protected BaseTextView contentView;
    private View decorView;
    private PopupWindow popupWindow;

    public CommonDialog(Activity activity) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.common_dialog_view, null);

        okView = (BaseTextView) rootView.findViewById(R.id.ok);
        cancelView = (BaseTextView) rootView.findViewById(R.id.cancel);
        titleView = (BaseTextView) rootView.findViewById(R.id.title);
        contentView = (BaseTextView) rootView.findViewById(R.id.content);


        decorView = activity.getWindow().getDecorView();
        if (decorView instanceof FrameLayout) {
            popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setBackgroundDrawable(DogDoctor.instance().getResources().getDrawable(R.drawable.popup_bg_translate));
            popupWindow.setTouchable(true);
            // Focusable, so the popup takes key events such as Back while shown.
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());


            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Subclasses override onOkClick and onCancelClick; the defaults do nothing, so
                    // neither button dismisses on its own.
                    onOkClick(CommonDialog.this);
                }
            });
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClick(CommonDialog.this);
                }
            });
            // Gives the full-screen root a do-nothing click handler, so taps outside the buttons
            // are consumed.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

        }
        else{
            Log.e("CommonDialog","decorView is not FrameLayout");
        }
    }
    public void setTitle(CharSequence text){
        titleView.setText(text);
    }

    public void setOK(CharSequence text) {
        okView.setText(text);
    }

    /**
     * Replaces the listener set in the constructor, so onOkClick is no longer called afterwards.
     */
    public void setOKOnclick(View.OnClickListener onclick){
        okView.setOnClickListener(onclick);
    }

    public void setCancel(CharSequence text) {
        cancelView.setText(text);
    }

    public void setContent(CharSequence text) {
        contentView.setText(text);
    }

    /**
     * Any Throwable from showing, such as a missing window token, is swallowed, and the call
     * silently does nothing.
     */
    public void show() {
        try {
            popupWindow.showAtLocation(decorView, Gravity.CENTER, 0, 0);
        } catch (Throwable e) {

        }
    }

    public void dismiss() {
        try {
            popupWindow.dismiss();
        } catch (Throwable e) {

        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    protected void onOkClick(CommonDialog dialog) {

    }

    protected void onCancelClick(CommonDialog dialog) {

    }
}
