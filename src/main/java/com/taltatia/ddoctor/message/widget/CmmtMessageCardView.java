/*
 * Post message card that changes only the action text after the sender's name.
 */
package com.taltatia.ddoctor.message.widget;

import android.content.Context;

public class CmmtMessageCardView extends PostMessageCardView {

    public CmmtMessageCardView(Context context) {
        super(context);
    }

    @Override
    protected String getAction() {
        return "评论了你";
    }
}
