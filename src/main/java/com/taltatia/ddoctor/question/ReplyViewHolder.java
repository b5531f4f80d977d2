/*
 * Bundles public references to widgets: a circular image, two text views, a Volley network image,
 * an image view and a rating view. It has no logic, so callers fill and read the fields directly.
 */
package com.taltatia.ddoctor.question;

import android.widget.ImageView;
import android.widget.TextView;

import com.taltatia.ddoctor.member.RatingView;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.NetworkImageView;

public class ReplyViewHolder {
    public CircleImageView avatarView;
    public TextView textView;
    public TextView timeText;
    public NetworkImageView imageView;
    public ImageView evaluateImageView;
    public RatingView rating_view;
}
