/*
 * Circular avatar view that loads a network image and, on tap, opens the user info screen for a
 * given user id. Taps do nothing when the avatar is marked anonymous or belongs to the logged-in
 * user.
 */
package com.taltatia.ddoctor.base.image;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.user.UserInfoActivity;

public class AvatarImageView extends CircleImageView {
    public AvatarImageView(Context context) {
        this(context, null);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call loads the image and installs a fresh click listener that replaces any earlier one,
     * so a recycled view can be rebound to another user.
     */
    public void setInfo(String avatar, final long uid, final boolean anonymity) {
        PDGlide.loadNetImage(this, avatar);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!anonymity) {
                    //匿名时不能看别人
                    if (uid != Config.getUserId(getContext())) {
                        //自己看自己不跳转
                        Intent it = new Intent();
                        // The user id is passed under the "seeuid" extra key.
                        it.putExtra("seeuid", uid);
                        it.setClass(getContext(), UserInfoActivity.class);
                        getContext().startActivity(it);
                    }
                }
            }
        });
    }

    /**
     * Treats the user as not anonymous, so a tap can navigate.
     */
    public void setInfo(String avatar, final long uid) {
        setInfo(avatar, uid, false);
    }
}
