/*
 * Renders one card in the home feed in one of two modes chosen by the model passed to setInfo: a
 * banner header for a BannerModelList, or a post summary for a PostNewModel. The header lives in a
 * ViewStub that is inflated the first time a banner model arrives and afterwards only shown or
 * hidden, while the post body is hidden in header mode and shown in post mode. Banners of type web
 * or local are collected in one list whose indexes line up with the carousel pages, and
 * onItemClick uses that list to build the target Intent. Clicks on the question or reply area open
 * detail pages, guarded by a fast-click check; analytics events depend on the card's inherited
 * postion value.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.find.IFAWActivity;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.home.model.BannerModelList;
import com.taltatia.ddoctor.home.model.HomeBannerModel;
import com.taltatia.ddoctor.home.model.PostNewModel;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.post.PostReplyDetailActivity;
import com.taltatia.ddoctor.post.widget.PostTypeSwichView;
import com.taltatia.ddoctor.topic.ui.TopicDetailActivity;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.convenientbanner.ConvenientBanner;
import com.taltatia.ddoctor.view.convenientbanner.holder.CBViewHolderCreator;
import com.taltatia.ddoctor.view.convenientbanner.holder.NetworkImageHolderView;
import com.taltatia.ddoctor.view.convenientbanner.listener.OnItemClickListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PostCardView extends BaseCardView implements View.OnClickListener, OnItemClickListener {
    public View headerRoot;
    private ViewStub mHeaderViewStub;
    private View postLayout;
    private View postQuestionLayout;
    private View postReplyLayout;
    public PostTypeSwichView postTypeSwitchView;
    private ConvenientBanner mConvenientBanner; //顶部广告栏控件
    private Context mContext = getContext();
    private BannerModelList bannerModelList;
    /**
     * Filled in setInfo with the kept banners, in page order, so a carousel page index is also an
     * index into this list.
     */
    private ArrayList homeBannerModelList;

    private BaseTextView postTitleText;
    private AvatarImageView avatarImageView;
    private BaseTextView postReplyText;
    private BaseTextView zanText;
    private BaseTextView answerNumText;
    private AvatarImageView agreeImageView1;
    private AvatarImageView agreeImageView2;
    private AvatarImageView agreeImageView3;
    private AvatarImageView agreeImageView4;
    private AvatarImageView agreeImageView5;

    /**
     * The five agree avatars in display order; slot k shows reply_avatars entry k.
     */
    private ArrayList<AvatarImageView> avatarImageViews;

    private PostNewModel item;
    private View zanIconView;
    private int lineCount;

    public PostCardView(Context context) {
        super(context);
    }

    public PostCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cardview_post;
    }

    @Override
    protected void initView() {
        mHeaderViewStub = (ViewStub) findInnerViewById(R.id.header_viewstub);
        postLayout = findInnerViewById(R.id.post_item_body);
        postQuestionLayout = findInnerViewById(R.id.post_question_layout);
        postReplyLayout = findInnerViewById(R.id.post_reply_layout);

        postTitleText = (BaseTextView) postLayout.findViewById(R.id.post_title_text);
        avatarImageView = (AvatarImageView) postLayout.findViewById(R.id.av);
        zanText = (BaseTextView) postLayout.findViewById(R.id.post_reply_zan);
        zanIconView = postLayout.findViewById(R.id.icon_postzan);
        postReplyText = (BaseTextView) postLayout.findViewById(R.id.post_reply_content);
        answerNumText = (BaseTextView) postLayout.findViewById(R.id.answer_num);
        avatarImageViews = new ArrayList<>();
        // Added in order 1 to 5, which is the order setInfo fills them from reply_avatars.
        agreeImageView1 = (AvatarImageView) findInnerViewById(R.id.agree_av_1);
        avatarImageViews.add(agreeImageView1);
        agreeImageView2 = (AvatarImageView) findInnerViewById(R.id.agree_av_2);
        avatarImageViews.add(agreeImageView2);
        agreeImageView3 = (AvatarImageView) findInnerViewById(R.id.agree_av_3);
        avatarImageViews.add(agreeImageView3);
        agreeImageView4 = (AvatarImageView) findInnerViewById(R.id.agree_av_4);
        avatarImageViews.add(agreeImageView4);
        agreeImageView5 = (AvatarImageView) findInnerViewById(R.id.agree_av_5);
        avatarImageViews.add(agreeImageView5);

        postQuestionLayout.setOnClickListener(this);
        postReplyLayout.setOnClickListener(this);
    }

    @Override
    public void setInfo(final Object model) {
        // A card can switch between modes when reused, so each branch sets the visibility of both
        // the header and the post body.
        if (model instanceof BannerModelList) {
            bannerModelList = (BannerModelList) model;
            homeBannerModelList = new ArrayList();
            // The stub can be inflated only once, so the header views are looked up on the first
            // banner bind and reused on later ones.
            if (headerRoot == null) {
                mHeaderViewStub.inflate();
                headerRoot = findInnerViewById(R.id.post_card_header);
                postTypeSwitchView = (PostTypeSwichView) findInnerViewById(R.id.post_type_switch);
                mConvenientBanner = (ConvenientBanner) findInnerViewById(R.id.convenient_banner);
                mConvenientBanner.setOnItemClickListener(this);
            }
            headerRoot.setVisibility(View.VISIBLE);
            postLayout.setVisibility(View.GONE);
            List<String> networkImages = new ArrayList<>();
            for (int i = 0; i < bannerModelList.bannerModels.size(); i++) {
                HomeBannerModel item = bannerModelList.bannerModels.get(i);
                // Banners of any other type get neither a page nor a list entry, which keeps the
                // images and homeBannerModelList the same length and in the same order.
                if (item.type.equals("web") || item.type.equals("local")) {
                    homeBannerModelList.add(item);
                    networkImages.add(item.picurl);
                }
            }
            mConvenientBanner.setOnItemClickListener(this);
            //初始化轮播图片
            mConvenientBanner.setPages(
                    new CBViewHolderCreator<NetworkImageHolderView>() {
                        @Override
                        public NetworkImageHolderView createHolder() {
                            return new NetworkImageHolderView();
                        }
                    }, networkImages
            ).setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
            // 开始自动轮播
            if (!mConvenientBanner.isTurning()) {
                // Auto-scroll is started only when not already turning, so rebinding does not
                // restart the timer; the interval is 4000 ms.
                mConvenientBanner.startTurning(4000);
            }
            postTypeSwitchView.setSwitch(bannerModelList.postType);
        } else {
            // Any model that is not a BannerModelList is cast to PostNewModel, so another type
            // throws ClassCastException here.
            this.item = (PostNewModel) model;
            if (headerRoot != null) {
                headerRoot.setVisibility(View.GONE);
            }
            postLayout.setVisibility(View.VISIBLE);

            postTitleText.setText(item.titleSpa);
            if (item.postReplyModel == null) {
                postReplyLayout.setVisibility(View.GONE);
            } else {
                postReplyLayout.setVisibility(View.VISIBLE);
                avatarImageView.setInfo(item.postReplyModel.avatar, item.postReplyModel.uid);
                postReplyText.setText(item.postReplyModel.content);
                // The reply background cycles with the inherited position, e.g. positions 1, 2 and
                // 3 pick backgrounds 1, 2 and 3, and position 4 picks background 1 again. The
                // padding is set again afterwards because changing the background resource can
                // replace it.
                if (postion % 3 == 1) {
                    postReplyText.setBackgroundResource(R.drawable.post_replycontent_bkg1);
                } else if (postion % 3 == 2) {
                    postReplyText.setBackgroundResource(R.drawable.post_replycontent_bkg2);
                } else if (postion % 3 == 0) {
                    postReplyText.setBackgroundResource(R.drawable.post_replycontent_bkg3);
                }
                postReplyText.setPadding(Utils.dp2px(mContext, 16), Utils.dp2px(mContext, 8), Utils.dp2px(mContext, 8), Utils.dp2px(mContext, 7));
                // The line count is known only after the text has been laid out, so the check runs
                // on a later pass; the like count shows only when the reply wraps past one line.
                postReplyText.post(new Runnable() {
                    @Override
                    public void run() {
                        lineCount = postReplyText.getLineCount();
                        if (lineCount > 1) {
                            zanText.setVisibility(View.VISIBLE);
                            zanIconView.setVisibility(View.VISIBLE);
                            zanText.setText(Utils.getNumString(item.postReplyModel.agree_num));
                        } else {
                            zanText.setVisibility(View.GONE);
                            zanIconView.setVisibility(View.GONE);
                        }
                    }
                });

            }
            answerNumText.setText(Utils.getNumString(item.reply_num));
            // Slots beyond the number of reply avatars, or all five when the list is null, are
            // hidden so a reused card shows no stale faces.
            int listCount = avatarImageViews.size();
            for (int k = 0; k < listCount; k++) {
                if (item.reply_avatars != null) {
                    if (k < item.reply_avatars.size()) {
                        avatarImageViews.get(k).setVisibility(View.VISIBLE);
                        avatarImageViews.get(k).setInfo(item.reply_avatars.get(k).avatar, item.reply_avatars.get(k).uid);
                    } else {
                        avatarImageViews.get(k).setVisibility(View.GONE);
                    }
                } else {
                    avatarImageViews.get(k).setVisibility(View.GONE);
                }
            }
            // A reused header card that now shows a post stops its carousel timer.
            if (mConvenientBanner != null) {
                if (mConvenientBanner.isTurning()) {
                    mConvenientBanner.stopTurning();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated rapid taps are ignored, so at most one detail screen opens per burst.
        if (!BaseUtils.isFastClick()) {
            Intent intent = new Intent();
            if (v == postQuestionLayout && item != null) {
                Bundle bundle = new Bundle();
                bundle.putLong("post_id", item.pid);
                intent.putExtras(bundle);
                intent.setClass(mContext, PostDetailActivity.class);
                // Only the first five positions log a per-slot event; taps on later cards still
                // open the post without one.
                if (postion == 0) {
                    MobclickAgent.onEvent(getContext(), "event_tieba_post1");
                } else if (postion == 1) {
                    MobclickAgent.onEvent(getContext(), "event_tieba_post2");
                } else if (postion == 2) {
                    MobclickAgent.onEvent(getContext(), "event_tieba_post3");
                } else if (postion == 3) {
                    MobclickAgent.onEvent(getContext(), "event_tieba_post4");
                } else if (postion == 4) {
                    MobclickAgent.onEvent(getContext(), "event_tieba_post5");
                }
                mContext.startActivity(intent);
            } else if (v == postReplyLayout && item != null) {
                // This branch relies on postReplyModel being non-null, which holds while the reply
                // layout is visible.
                intent.putExtra("reply_id", item.postReplyModel.rid);
                intent.setClass(mContext, PostReplyDetailActivity.class);
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // The page index is used directly as an index into homeBannerModelList.
        HomeBannerModel data = (HomeBannerModel) homeBannerModelList.get(position);
        Intent it = new Intent();
        if (data.type.equals("web")) {
            it.putExtra("url", data.acurl);
            it.putExtra("name", data.acname);
            it.setClass(mContext, CouponWebActivity.class);
        } else if (data.type.equals("local")) {
            // The acurl is tested in a fixed order: an exact walk first, then containment of post,
            // ifaw, find and topic, so a string containing two of these words takes the earlier
            // branch.
            if (data.acurl.equals("walk")) {
                Bundle b = new Bundle();
                b.putInt("tab_index", 600);
                it.putExtras(b);
                it.setClass(mContext, MainActivity.class);
            } else if (data.acurl.contains("post")) {
                // Drops the first five characters and parses the rest as a long, so a remainder
                // that is not a number throws NumberFormatException.
                it.putExtra("post_id", Long.parseLong(data.acurl.substring(5, data.acurl.length())));
                it.setClass(mContext, PostDetailActivity.class);
            } else if (data.acurl.contains("ifaw")) {
                if (!Config.isLogin(mContext)) {
                    Utils.showToast(mContext, R.string.login_guide_tip);
                    it.setClass(mContext, LoginActivity.class);
                } else {
                    it.setClass(mContext, IFAWActivity.class);
                }
            } else if (data.acurl.contains("find")) {
                Bundle b = new Bundle();
                b.putInt("tab_index", 1);
                it.putExtras(b);
                it.setClass(mContext, MainActivity.class);
            } else if (data.acurl.contains("topic")) {
                // The topic id is everything after the first six characters and is passed on as a
                // string without parsing.
                String tid = data.acurl.substring(6, data.acurl.length());
                it.setClass(mContext, TopicDetailActivity.class);
                it.putExtra("BUNDLE_TID", tid);
            }
        }
        // No target class was set, because the type is neither web nor local or the local acurl
        // matched no branch, so nothing is started and no event is logged.
        if (it.getComponent() == null) {
            return;
        }
        mContext.startActivity(it);
        MobclickAgent.onEvent(getContext(), "event_click_tieba_banner");
    }
}
