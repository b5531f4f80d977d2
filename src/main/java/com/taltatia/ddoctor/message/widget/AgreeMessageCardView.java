/*
 * Post message card that changes only the action text after the sender's name.
 */
package com.taltatia.ddoctor.message.widget;

import android.content.Context;

public class AgreeMessageCardView extends PostMessageCardView {

    public AgreeMessageCardView(Context context) {
        super(context);
    }

    @Override
    protected String getAction() {
        return "赞了你";
    }
}
