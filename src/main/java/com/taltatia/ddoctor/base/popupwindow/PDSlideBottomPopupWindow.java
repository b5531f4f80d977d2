/*
 * A bottom-sheet style popup whose layout must contain views with ids bg and content. Showing
 * fades the background in while the content slides in; hiding plays the reverse and makes the root
 * view GONE once the fade-out ends. The final initLayout inflates the subclass layout and makes a
 * tap on the root call hide() when autoDismiss() allows it. It then looks up bg and content and
 * finally hands over to initContentView. Only the background fade's listener drives the animating
 * flag, so it tracks that animation and not the content slide.
 */
package com.taltatia.ddoctor.base.popupwindow;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;

public abstract class PDSlideBottomPopupWindow extends PDPopupWindow {

    public PDSlideBottomPopupWindow(BaseActivity context) {
        super(context);
    }

    private View bg;
    private View content;

    @Override
    protected void showAnimation() {
        // The root must be visible before either animation starts, or neither would be seen.
        rootView.setVisibility(View.VISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(DogDoctor.instance(), R.anim.popup_bg_fadein);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setIsAnimating(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setIsAnimating(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation slideIn = AnimationUtils.loadAnimation(DogDoctor.instance(), R.anim.popup_content_slidein);
        content.startAnimation(slideIn);
        bg.startAnimation(fadeIn);
    }

    @Override
    protected void hideAnimation() {
        Animation fadeOut = AnimationUtils.loadAnimation(DogDoctor.instance(), R.anim.popup_bg_fadeout);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setIsAnimating(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The root becomes GONE only when the background fade ends, so the content
                // slide-out plays in full first.
                rootView.setVisibility(View.GONE);
                setIsAnimating(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation slideOut = AnimationUtils.loadAnimation(DogDoctor.instance(), R.anim.popup_content_slideout);
        content.startAnimation(slideOut);
        bg.startAnimation(fadeOut);
    }

    @Override
    protected final void initLayout(Context context) {
        rootView = LayoutInflater.from(context).inflate(layoutId(), null);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that reach the root itself dismiss the popup only when the subclass opts
                // in.
                if (autoDismiss())
                    hide();
            }
        });
        bg = rootView.findViewById(R.id.bg);
        content = rootView.findViewById(R.id.content);
        // A missing id is only logged and setup continues; both animation methods call
        // startAnimation on these fields without a null check.
        if (bg == null || content == null) {
            Log.e("PDPopupWindow", "layout must has id bg and content");
        }
        // Runs last so subclasses can rely on rootView, bg and content already being assigned.
        initContentView();
    }

    //autoDismiss on click root view
    protected abstract boolean autoDismiss();

    protected abstract int layoutId();

    protected abstract void initContentView();
}
