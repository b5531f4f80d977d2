/*
 * Builds a vertical stack of views for one question at the top of a chat. updateHeaderView clears
 * the stack and then adds, in order, an optional pet-info card, a text bubble, and an optional
 * image bubble. Both bubbles go through setInfoView for the time label and avatar. The shared
 * mAvatarClickListener reads the Question stored in each avatar's tag to decide whether to open a
 * profile. dp2px depends on mDensity, which init sets in every constructor.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatHeaderView extends LinearLayout {

    /**
     * One image loader shared by all avatar and thumbnail requests made by this view.
     */
    private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
    /**
     * Screen density cached by init so that dp2px can convert sizes without looking up resources
     * each time.
     */
    private float mDensity;

    public ChatHeaderView(Context context) {
        super(context);
        init();
    }

    public ChatHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        mDensity = getResources().getDisplayMetrics().density;
    }

    /**
     * Starts by removing all child views, so calling this again for another question replaces the
     * old content instead of adding to it.
     */
    public void updateHeaderView(Question question, long uid) {
        removeAllViews();

        final Context context = getContext();

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // The pet card is added only when the question carries a non-empty dogName.
        if (!TextUtils.isEmpty(question.dogName)) {
            View view = getDogInfoView(question, uid);
            addView(view, lp);
        }

        // The bubble layout depends on whether the given uid equals the stored user id. The same
        // test picks the image bubble's layout below, so both bubbles use the same side.
        View textContentView = LayoutInflater.from(context)
                .inflate(uid == Config.getUserId(context) ? R.layout.chat_item_other : R.layout.chat_item_mine, null);
        addView(textContentView, lp);
        setTextContent(textContentView, question);

        List<String> pics = question.pics;
        // An image bubble is added only for a non-null, non-empty picture list, which is what
        // setImageContent's pics.get(0) requires.
        if (pics != null && pics.size() > 0) {
            View imageContentView = LayoutInflater.from(context)
                    .inflate(uid == Config.getUserId(context) ? R.layout.chat_item_other : R.layout.chat_item_mine, null);
            addView(imageContentView, lp);
            setImageContent(imageContentView, question);
        }
    }

    private void setInfoView(View view, Question question) {
        TextView timeLabel = (TextView) view.findViewById(R.id.time_label);
        // create_time is in seconds, so it is multiplied by 1000 to give the milliseconds
        // setupTimeLabel expects.
        setupTimeLabel(timeLabel, question.create_time * 1000L);

        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.image_view);
        mImageLoader.get(Utils.getThumbImageUrl(question.avatar),
                ImageLoader.getImageListener(imageView,
                        R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
        // The Question is kept in the tag so the shared avatar click listener can read its uid and
        // anonymity.
        imageView.setTag(question);
        imageView.setOnClickListener(mAvatarClickListener);
    }

    private void setTextContent(View view, Question question) {

        setInfoView(view, question);

        // The chat image view is hidden because this bubble shows only the question's text.
        view.findViewById(R.id.chat_image).setVisibility(View.GONE);
        TextView textView = (TextView) view.findViewById(R.id.chat_text);
        textView.setText(question.content);
    }

    /**
     * Shows only the first picture, as a 118dp square thumbnail. Tapping it hands both that URL
     * and the full list to ImageClickedListener. With more than one picture, a count label is laid
     * over the thumbnail.
     */
    private void setImageContent(View view, Question question) {

        setInfoView(view, question);

        final Context context = getContext();

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.content_layout);

        List<String> pics = question.pics;

        // Clears the bubble's inflated content so that only the thumbnail frame built below
        // remains.
        layout.removeAllViews();

        ImageClickedListener imageClickedListener
                = new ImageClickedListener(context);

        RelativeLayout imageLayout = new RelativeLayout(context);
        layout.addView(imageLayout, new LinearLayout.LayoutParams(dp2px(118), dp2px(118)));

        final int len = pics.size();

        NetworkImageView imageView = new NetworkImageView(context);
        imageView.setImageUrl(Utils.getThumbImageUrl(pics.get(0)), mImageLoader);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setTag(pics.get(0));
        // The whole list is stored under a separate tag key, next to the single URL in the default
        // tag, so the click handler can reach all pictures.
        imageView.setTag(R.id.image_list_tag, pics);
        imageView.setOnClickListener(imageClickedListener);
        imageView.setDefaultImageResId(R.drawable.ic_placeholder);
        imageView.setErrorImageResId(R.drawable.ic_placeholder);

        imageLayout.addView(imageView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // For example, with 3 pictures a label built from image_count_text with 3 sits at the
        // bottom-right corner on a translucent black background.
        if (len > 1) {
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            TextView text = Utils.generateTextView(context,
                    getResources().getString(R.string.image_count_text, len), Color.WHITE, 12);
            text.setBackgroundColor(0x60000000);
            text.setPadding(dp2px(6), 0, dp2px(6), 0);
            imageLayout.addView(text, lp2);
        }
    }

    /**
     * Hides the label when createTime is at most 10 minutes (600000 ms) before now, and that also
     * covers future times. Otherwise it shows "MM-dd HH:mm". For today, substring(5) drops the
     * "MM-dd" part, so "03-14 09:05" becomes "09:05". For yesterday, the " HH:mm" part goes into
     * the yesterday_time string. Any other day keeps the full date.
     */
    private void setupTimeLabel(TextView timeLabel, long createTime) {
        final Date date = new Date(createTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

        if (System.currentTimeMillis() - createTime <= 10 * 60 * 1000) {
            timeLabel.setVisibility(View.GONE);
        } else {
            String time = dateFormat.format(date);
            boolean isToday = DateUtils.isToday(createTime);
            if (isToday) {
                time = time.substring(5).trim();
            } else {
                // Yesterday is found by subtracting one day from now and comparing both year and
                // day-of-year. This stays correct across a year boundary.
                Calendar c1 = Calendar.getInstance();
                c1.add(Calendar.DAY_OF_YEAR, -1);

                Calendar c2 = Calendar.getInstance();
                c2.setTime(date);

                if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                        && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
                    time = getResources().getString(R.string.yesterday_time, time.substring(5));
                }
            }
            timeLabel.setText(time);
            timeLabel.setVisibility(View.VISIBLE);
        }
    }

    private int dp2px(int d) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 6dp at density
        // 2.75 gives 16.5 + 0.5 = 17.
        return (int) (d * mDensity + 0.5f);
    }

    private View getDogInfoView(Question question, long uid) {
        final Context context = getContext();
        // The card's side follows the same uid test that updateHeaderView uses for the bubbles.
        boolean isLeft = (uid == Config.getUserId(context));
        View view = LayoutInflater.from(context).inflate(isLeft ? R.layout.dog_info_left : R.layout.dog_info_right, null);

        final TextView wormkilltext = (TextView) view.findViewById(R.id.wormkill_text);
        TextView immunetext = (TextView) view.findViewById(R.id.immune_text);

        if (question.worm_kill == 1) {
            wormkilltext.setVisibility(View.VISIBLE);
        }
        if (question.immune == 1) {
            // The immune label is re-anchored to dog_type's left edge, with an 8dp top margin,
            // only when the worm-kill label is still INVISIBLE after the worm_kill check.
            if (wormkilltext.getVisibility() == View.INVISIBLE) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) immunetext.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.dog_type);
                params.setMargins(0, dp2px(8), 0, 0);
                immunetext.setLayoutParams(params);
            }
            immunetext.setVisibility(View.VISIBLE);
        }
        CircleImageView userImageView = (CircleImageView) view.findViewById(R.id.user_avatar);
        userImageView.setTag(question);
        userImageView.setOnClickListener(mAvatarClickListener);

        mImageLoader.get(Utils.getThumbImageUrl(question.avatar),
                ImageLoader.getImageListener(userImageView,
                        R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));

        TextView nameText = (TextView) view.findViewById(R.id.dog_name);
        nameText.setText(question.dogName);
        nameText.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, (question.sex == 2 ? R.drawable.femail_icon : R.drawable.mail_icon), 0);

        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.dog_avatar);
        String avatar = Utils.getThumbImageUrl(question.dogAvatar);
        // The pet avatar is requested only when the thumbnail URL is non-empty. Otherwise the
        // image view keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(avatar)) {
            mImageLoader.get(avatar,
                    ImageLoader.getImageListener(imageView,
                            R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
        }

        String dogType = Config.getDogTypeName(question.family);
        TextView typeText = (TextView) view.findViewById(R.id.dog_type);
        typeText.setText(dogType);

        String age = getResources().getString(R.string.age_unknown);
        // age is in seconds and is converted to milliseconds for Utils.ageSinceNow. A value of 0
        // or less keeps the age_unknown text.
        if (question.age > 0) {
            age = Utils.ageSinceNow(context, question.age * 1000L);
        }

        TextView ageText = (TextView) view.findViewById(R.id.dog_age);
        ageText.setText(age);

        return view;
    }

    private final OnClickListener mAvatarClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = getContext();
            Question question = (Question) v.getTag();
            // Taken together, a profile opens only when the question's uid differs from the stored
            // user id and anonymity is not 1. The uid is passed to UserInfoActivity as the
            // "seeuid" extra.
            if (question.uid == Config.getUserId(context) ||
                    (question.uid != Config.getUserId(context) && question.anonymity == 1)) {
                // own or anonymous questions don't open a profile
            } else {
                Intent it = new Intent();
                it.putExtra("seeuid", question.uid);
                it.setClass(context, UserInfoActivity.class);
                context.startActivity(it);
            }
        }
    };
}
