/*
 * Renders one row of the home question list in one of three mutually exclusive layouts, chosen in
 * setInfo by the bound model's qid: a topic vote card (qid -1), a header of shortcut buttons (qid
 * -2), or an ordinary question with avatar, location, dog type, up to three thumbnails and an
 * answer button. initView must run before setInfo, because setInfo writes into the views it looks
 * up. Clicks go through this class's onClick, which reads the model last stored by setInfo and
 * starts the matching screen, gating some of them on login. Thumbnail and answer-button clicks use
 * their own listeners, which carry their data through captured locals or the view tag.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.HotDoctorActivity;
import com.taltatia.ddoctor.ask.AskActivity;
import com.taltatia.ddoctor.base.album.AlbumActivity;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.image.PDGlide;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.find.HospitalListActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.QuestionModel;
import com.taltatia.ddoctor.question.QuestionDetailsActivity;
import com.taltatia.ddoctor.question.ReplyChatActivity;
import com.taltatia.ddoctor.slide.IntentUtils;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionCardView extends BaseCardView implements View.OnClickListener {

    /**
     * Caps how many thumbnails are shown; when a question has more pictures, the total goes into
     * imageCountText instead.
     */
    private static final int MAX_IMAGE_COUNT = 3;
    private LinearLayout imageLayout;
    private TextView imageCountText;
    private RelativeLayout imageContainer;
    private TextView dogText;
    private TextView addressText;
    private Button answerButton;
    private AvatarImageView imageView;
    private CircleImageView imageViewTopic;
    private TextView nameText;
    private TextView timeText;
    private TextView countText;
    private TextView contentText;
    private View headerLayout;
    private View nearbyHospital;
    private View fastAskdoctor;
    private View hotDoctor;
    private View questionTopic;
    private View itemLayout;
    /**
     * Model from the most recent setInfo call, which onClick reads, so a click always acts on the
     * item currently bound. For topic rows it is replaced by the model repacked from JSON.
     */
    private QuestionModel itemData;
    /**
     * Side length in pixels of each square thumbnail, converted from 80dp; only the Context-only
     * constructor assigns it.
     */
    private int mImageWidth;

    //话题相关的控件
    private VoteLayout voteStripLayout;
    private TextView blueText;
    private TextView redText;
    private TextView contentTextTopic;
    private TextView countTextTopic;
    private TextView nameTextTopic;
    private TextView timeTextTopic;
    /**
     * Taken from getContext() during field initialisation and used for every string lookup and
     * activity start below.
     */
    private Context mContext = getContext();

    public QuestionCardView(Context context) {
        super(context);
        mImageWidth = DeviceUtils.dip2px(80);
    }

    public QuestionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.question_card_view;
    }

    /**
     * Question and topic sections reuse the same child ids (user_icon, user_name, update_time and
     * so on), so each lookup is scoped to its own section's subtree to get two separate sets of
     * views.
     */
    @Override
    protected void initView() {
        headerLayout = findInnerViewById(R.id.question_list_header);
        nearbyHospital = findInnerViewById(R.id.nearby_hospital_layout);
        fastAskdoctor = findInnerViewById(R.id.fast_askdoctor_layout);
        hotDoctor = findInnerViewById(R.id.hot_doctor_layout);
        nearbyHospital.setOnClickListener(this);
        fastAskdoctor.setOnClickListener(this);
        hotDoctor.setOnClickListener(this);
        questionTopic = findInnerViewById(R.id.question_topic_layout);


        itemLayout = findInnerViewById(R.id.question_item_layout);
        itemLayout.setOnClickListener(this);

        questionTopic.setOnClickListener(this);
        imageContainer = (RelativeLayout) itemLayout.findViewById(R.id.image_layout);
        dogText = (TextView) itemLayout.findViewById(R.id.dog_type);
        addressText = (TextView) itemLayout.findViewById(R.id.address_label);
        imageLayout = (LinearLayout) itemLayout.findViewById(R.id.dog_pic_container);
        answerButton = (Button) itemLayout.findViewById(R.id.btn_answer);
        imageCountText = (TextView) itemLayout.findViewById(R.id.image_count);
        imageView = (AvatarImageView) itemLayout.findViewById(R.id.user_icon);
        nameText = (TextView) itemLayout.findViewById(R.id.user_name);

        timeText = (TextView) itemLayout.findViewById(R.id.update_time);
        countText = (TextView) itemLayout.findViewById(R.id.answer_count);
        contentText = (TextView) itemLayout.findViewById(R.id.content_text);

        //狗蛋儿话题
        blueText = (TextView) questionTopic.findViewById(R.id.blue_content);
        redText = (TextView) questionTopic.findViewById(R.id.red_content);
        voteStripLayout = (VoteLayout) questionTopic.findViewById(R.id.vote_strip_layout);
        imageViewTopic = (CircleImageView) questionTopic.findViewById(R.id.user_icon);
        nameTextTopic = (TextView) questionTopic.findViewById(R.id.user_name);
        timeTextTopic = (TextView) questionTopic.findViewById(R.id.update_time);
        countTextTopic = (TextView) questionTopic.findViewById(R.id.answer_count);
        contentTextTopic = (TextView) questionTopic.findViewById(R.id.content_text);

    }

    /**
     * Shared by every answer button. It reads the question from the button's tag, which setInfo
     * sets, so it needs no per-row listener.
     */
    private final OnClickListener mStartAnswerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logged-out users go to the login screen instead; the reply screen needs the current
            // user's uid from Config.
            if (!Config.isLogin(mContext)) {
                mContext.startActivity(new Intent(mContext, LoginActivity.class));
            } else {
                // With no tag set, the click does nothing.
                if (v.getTag() != null) {
                    QuestionModel item = (QuestionModel)v.getTag();
                    Bundle b = new Bundle();
                    b.putLong("question_id", item.qid);
                    // The current user's own uid is passed as answer_id, so the reply screen opens
                    // as this user answering the question.
                    b.putLong("answer_id", Config.getUserInfo(mContext).uid);
                    final Intent intent = new Intent(mContext,
                            ReplyChatActivity.class);
                    intent.putExtras(b);
                    mContext.startActivity(intent);
                    MobclickAgent.onEvent(mContext,"event_click_wolaidada");
                }
            }
        }
    };

    @Override
    public void setInfo(Object model) {
        if (model instanceof QuestionModel) {
            itemData = (QuestionModel) model;
            // For a topic, the JSON sits in content and its fields are repacked into reused model
            // fields. name holds blue_content, avatar holds turl, content holds title, sex holds
            // see_num, rate holds blue_num and isread holds red_num. onClick reads the same fields
            // back under these names.
            if (itemData.qid == -1) {
                try {
                    JSONObject jObj = new JSONObject(itemData.content);
                    QuestionModel item = new QuestionModel();
                    item.qid = -1;
                    item.name = jObj.optString("blue_content");
                    item.redContent = jObj.optString("red_content");
                    item.avatar = jObj.optString("turl");
                    item.content = jObj.optString("title");
                    item.reply_num = jObj.optInt("reply_num");
                    item.create_time = jObj.optLong("create_time");
                    item.update_time = jObj.optLong("update_time");
                    item.sex = jObj.optInt("see_num");
                    item.rate = jObj.optInt("blue_num");
                    item.isread = jObj.optInt("red_num");
                    item.tid = jObj.optInt("tid");
                    itemData = item;
                } catch (JSONException e) {
                    //显示空
                }
                headerLayout.setVisibility(GONE);
                itemLayout.setVisibility(GONE);
                questionTopic.setVisibility(VISIBLE);
                nameTextTopic.setText(R.string.dog_assistant);
                imageViewTopic.setImageResource(R.drawable.ic_gdf_red_small);
                // Participant count is the sum of both vote tallies. For example, blue_num 12 and
                // red_num 8 display 20.
                int count = itemData.rate + itemData.isread;
                countTextTopic.setText(
                        mContext.getString(R.string.joined_people, count));
                blueText.setText(itemData.name);
                redText.setText(itemData.redContent);
                // With empty content the text view is left as it was, so it can still show text
                // from an earlier binding.
                if (!TextUtils.isEmpty(itemData.content)) {
                    contentTextTopic.setText(itemData.content);
                }
                timeTextTopic.setText(Utils.timeSinceNow(mContext, itemData.create_time));
                voteStripLayout.setVote(itemData);
            } else if (itemData.qid == -2) {
                headerLayout.setVisibility(VISIBLE);
                itemLayout.setVisibility(GONE);
                questionTopic.setVisibility(GONE);
            } else {
                headerLayout.setVisibility(GONE);
                itemLayout.setVisibility(VISIBLE);
                questionTopic.setVisibility(GONE);
                nameText.setText(itemData.name);
                if (!TextUtils.isEmpty(itemData.content)) {
                    contentText.setText(itemData.content);
                }
                String time = Utils.timeSinceNow(mContext, itemData.create_time);
                timeText.setText(time);
                String avatarUrl = Utils.getThumbImageUrl(itemData.avatar);
                // Thumbnail avatar URL plus the poster's uid; anonymity == 1 is passed as a flag
                // to AvatarImageView.
                imageView.setInfo(avatarUrl, itemData.uid, itemData.anonymity == 1);
                String address = itemData.position;
                if (!TextUtils.isEmpty(address)) {
                    addressText.setText(address);
                } else {
                    addressText.setText(R.string.address_empty);
                }
                // A family of 9999, or of zero or less, shows the "not added" text. Any other
                // value is looked up by name, and an empty name leaves the previous text
                // unchanged.
                if (itemData.family == 9999
                        || itemData.family <= 0) {
                    dogText.setText(R.string.dog_not_added);
                } else {
                    String dogType = Config.getDogTypeName(itemData.family);
                    if (!TextUtils.isEmpty(dogType)) {
                        dogText.setText(dogType);
                    }
                }
                final List<String> pics = itemData.pics;
                if (pics != null && pics.size() > 0) {
                    // The three ImageViews are created only on the first binding that has
                    // pictures. Later bindings reuse them and only toggle their visibility.
                    if (imageLayout.getChildCount() == 0) {
                        for (int i = 0; i < MAX_IMAGE_COUNT; i++) {
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mImageWidth,
                                    mImageWidth);
                            lp.rightMargin = Utils.dp2px(mContext, 3);
                            ImageView imageView = new ImageView(mContext);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageLayout.addView(imageView, lp);
                            // Shows one view per picture up to the cap. With 2 pictures, views 0
                            // and 1 are visible and view 2 is gone.
                            imageView.setVisibility(i < pics.size() ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        for (int i = 0; i < MAX_IMAGE_COUNT; i++) {
                            ImageView imageView = (ImageView)imageLayout.getChildAt(i);
                            imageView.setVisibility(i < pics.size() ? View.VISIBLE : View.GONE);
                        }
                    }
                    int size = pics.size();
                    // With 5 pictures, the label shows 5 and size drops to 3, so only three
                    // thumbnails are loaded below.
                    if (size > MAX_IMAGE_COUNT) {
                        imageCountText.setText(mContext.getString(R.string.image_count_text, size));
                        imageCountText.setVisibility(View.VISIBLE);
                        size = MAX_IMAGE_COUNT;
                    } else
                        imageCountText.setVisibility(View.GONE);

                    // Built from every picture, not just the shown ones, so the album can page
                    // through all of them. The thumbnail URL fills the thumb, source and id fields
                    // alike.
                    final ArrayList<PicModel> picModels = new ArrayList<>();
                    for (int i = 0; i < pics.size(); i++) {
                        PicModel picModel = new PicModel();
                        String thumbImageUrl = Utils.getThumbImageUrl(pics.get(i));
                        picModel.thumbLink = thumbImageUrl;
                        picModel.srcLink = thumbImageUrl;
                        picModel.id = thumbImageUrl;
                        picModels.add(picModel);
                    }
                    // Only the first size views get an image and a click listener. finalI captures
                    // the index so the album opens on the tapped picture.
                    for (int i = 0; i < size; i++) {
                        ImageView imageView = (ImageView)imageLayout.getChildAt(i);
                        PDGlide.loadNetImage(imageView, Utils.getThumbImageUrl(pics.get(i)));
                        final int finalI = i;
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), AlbumActivity.class);
                                intent.putParcelableArrayListExtra(
                                        "BUNDLE_PICS", picModels);
                                intent.putExtra("BUNDLE_POSITION", finalI);
                                getContext().startActivity(intent);
                            }
                        });
                    }
                    imageContainer.setVisibility(View.VISIBLE);
                } else {
                    imageContainer.setVisibility(View.GONE);
                }
                countText.setText(String.valueOf(itemData.reply_num));

                // Hidden on the user's own questions. Otherwise the tag gives
                // mStartAnswerClickListener the model to answer.
                if (itemData.uid == Config.getUserId(mContext)) {
                    answerButton.setVisibility(View.GONE);
                } else {
                    answerButton.setVisibility(View.VISIBLE);
                    answerButton.setTag(itemData);
                    answerButton.setOnClickListener(mStartAnswerClickListener);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (BaseUtils.isFastClick()) {
            return;
        }

        if (itemData != null) {
            if (v == itemLayout) {
                Intent intent = new Intent(mContext, QuestionDetailsActivity.class);
                intent.putExtra("question_id", itemData.qid);
                intent.putExtra("related_show", true);
                IntentUtils.getInstance()
                        .startActivity(mContext, intent);
                // Analytics events are sent only for postion 1, 3, 4 or 5; other positions open
                // the details without one.
                if (postion == 1) {
                    MobclickAgent.onEvent(mContext, "event_qlist_1");
                } else if (postion == 3) {
                    MobclickAgent.onEvent(mContext, "event_qlist_3");
                } else if (postion == 4) {
                    MobclickAgent.onEvent(mContext, "event_qlist_4");
                } else if (postion == 5) {
                    MobclickAgent.onEvent(mContext, "event_qlist_5");
                }
            } else if (v == questionTopic) {
                Intent intent = new Intent(mContext, TopicActivity.class);
                String url = itemData.avatar;
                // One leading slash is stripped before the base address is prepended, so the
                // joined URL does not get a double slash.
                if (!TextUtils.isEmpty(url) && url.charAt(0) == '/') {
                    url = url.substring(1);
                }
                url = "http://app.petclinic.example/" + url;
                Bundle bundle = new Bundle();
                bundle.putString("topic_url", url);
                // Counts come back out of the repacked fields: member_count from sex (see_num),
                // blue_count from rate and red_count from isread.
                bundle.putLong("update_time", itemData.create_time);
                bundle.putInt("member_count", itemData.sex);
                bundle.putInt("blue_count", itemData.rate);
                bundle.putInt("red_count", itemData.isread);
                bundle.putLong("topic_id", itemData.tid);
                bundle.putString("red_content", itemData.redContent);
                bundle.putString("blue_content", itemData.name);
                intent.putExtras(bundle);
                IntentUtils.getInstance()
                        .startActivity(mContext, intent);
                MobclickAgent.onEvent(mContext, "event_topic_detail");
            } else if (v == fastAskdoctor) {
                Intent intent = new Intent();
                // Logged-out users get a toast and the login screen instead of the ask screen; the
                // same gate is used for nearby hospitals.
                if (!Config.isLogin(mContext)) {
                    Utils.showToast(mContext, R.string.login_guide_tip);
                    intent.setClass(mContext, LoginActivity.class);
                } else {
                    intent.setClass(mContext, AskActivity.class);
                }
                mContext.startActivity(intent);
                // The slide-up transition is set right after starting the ask or login screen, so
                // it replaces that launch's default animation.
                getBaseActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.animation_no);

            } else if (v == nearbyHospital) {
                Intent intent = new Intent();
                if (!Config.isLogin(mContext)) {
                    Utils.showToast(mContext, R.string.login_guide_tip);
                    intent.setClass(mContext, LoginActivity.class);

                } else {
                    intent.setClass(mContext, HospitalListActivity.class);
                }
                mContext.startActivity(intent);
            } else if (v == hotDoctor) {
                MobclickAgent.onEvent(mContext, "event_home_moredoctor");
                Intent it = new Intent();

                it.setClass(getContext(), HotDoctorActivity.class);
                mContext.startActivity(it);
            }
        }
    }
}
