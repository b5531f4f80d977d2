/*
 * Clickable text span for a reply, drawn in the app's link colour without an underline; it stores
 * a user id and ignores rapid repeated taps.
 */
package com.taltatia.ddoctor.topic.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.utils.BaseUtils;

public class ReplySpan extends ClickableSpan {
    private long uid;
    /**
     * Resolved once, when the class first loads, from the application instance's resources.
     */
    private static final int BLUE_COLOR = DogDoctor.instance().getResources().getColor(R.color.master_text_color_link);

    public ReplySpan(long uid) {
        this.uid = uid;
    }

    @Override
    public void onClick(View widget) {
        if (BaseUtils.isFastClick()) {
            return;
        }
        if (uid > 0) {
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Clears the underline that ClickableSpan's default drawing applies, then sets the link
        // colour.
        ds.setUnderlineText(false);
        ds.setColor(BLUE_COLOR);
    }
}
