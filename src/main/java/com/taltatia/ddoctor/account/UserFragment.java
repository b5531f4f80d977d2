/*
 * Shows the signed-in user's avatar, name and coin count above a column of entry rows and buttons,
 * each opening another screen. Every clickable view carries an Integer tag, and one onClick
 * switches on it, routing most taps through handleClick so that screens needing a login send
 * signed-out users to the login screen instead. The fragment listens on the default EventBus from
 * onCreate to onDestroy. A login change redraws the header from stored data, then fetches fresh
 * user info, which is saved to Config, redrawn and rebroadcast as a UserInfoChangeEvent.
 */
package com.taltatia.ddoctor.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.BaseFragment;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.GuideActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.event.LoginStatusChangeEvent;
import com.taltatia.ddoctor.event.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import com.taltatia.ddoctor.health.HealthActivity;
import com.taltatia.ddoctor.login.thirdpartlogin.LoginWithThirdPartActivity;
import com.taltatia.ddoctor.member.EditDoctorActivity;
import com.taltatia.ddoctor.member.EditHospitalActivity;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.UserInfoDoc;
import com.taltatia.ddoctor.question.QuestionAnswerActivity;
import com.taltatia.ddoctor.question.QuestionHistoryActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ConfirmDialog;
import com.taltatia.ddoctor.view.ShareDialog;
import com.taltatia.ddoctor.view.ShareOption;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class UserFragment extends BaseFragment implements View.OnClickListener,
        Response.Listener<UserInfoDoc>, Response.ErrorListener {
    /**
     * View tags read by onClick. The entry rows get i + TAG_MY_QUESTION, so 233 to 238 follow the
     * order of textIds: index 0 is 233, index 2 is 235 (TAG_HEALTH_CHECK), index 4 is 237
     * (TAG_DOCTOR) and index 5 is 238. Index 3 would be 236, which no constant names.
     */
    private static final int TAG_MY_QUESTION = 233;
    private static final int TAG_MY_TASK = 234;
    private static final int TAG_HEALTH_CHECK = 235;
    private static final int TAG_DOCTOR = 237;
    private static final int TAG_HOSPITAL = 238;
    private static final int TAG_SETTINGS = 239;
    private static final int TAG_INFO = 240;
    private static final int TAG_SMART_Q = 241;
    private static final int TAG_MARKET = 242;

    private ImageView mImageView;
    private TextView mNameLabel;
    private TextView mCoinsLabel;

    /**
     * Held so that a second confirm in the invite dialog can dismiss a share dialog that is still
     * showing before opening a new one.
     */
    private ShareDialog mShareDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; EventBus delivers LoginStatusChangeEvent and
        // UserInfoChangeEvent to the onEvent methods below.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        mImageView = (ImageView) view.findViewById(R.id.image_view);
        mNameLabel = (TextView) view.findViewById(R.id.label_name);
        mCoinsLabel = (TextView) view.findViewById(R.id.label_coins);

        mImageView.setTag(TAG_INFO);
        mImageView.setOnClickListener(this);

        LinearLayout contentView = (LinearLayout) view.findViewById(R.id.item_content_view);
        int[] textIds = new int[]{
                R.string.my_question,
                R.string.daily_task,
                R.string.coupons,
                R.string.immunity,
                R.string.doctor_join,
                R.string.hospital_join
        };

        Context context = getActivity();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(context, 48));
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        int len = textIds.length;
        for (int i = 0; i < len; i++) {
            // Looks up the drawables ic_entry_1 to ic_entry_6 by name; getIdentifier returns 0
            // when no such resource exists, and an id of 0 leaves the row without an icon.
            int drawableId = getResources().getIdentifier(
                    String.format("ic_entry_%d", i + 1), "drawable", context.getPackageName());
            TextView textView = generateItemView(context, textIds[i], drawableId, i + TAG_MY_QUESTION);
            // The fourth entry is not added, only its divider
            if (i != 3) {
                contentView.addView(textView, lp);
            }
            // Dividers follow indices 0 to 4, including the skipped index 3, so two dividers sit
            // together between the rows for indices 2 and 4.
            if (i < len - 1) {
                contentView.addView(Utils.getDividerView(context), lp1);
            }
        }

        ImageButton settingsBtn = (ImageButton) view.findViewById(R.id.btn_settings);
        settingsBtn.setTag(TAG_SETTINGS);
        settingsBtn.setOnClickListener(this);

        TextView smartView = (TextView) view.findViewById(R.id.btn_smart_q);
        smartView.setTag(TAG_SMART_Q);
        smartView.setOnClickListener(this);

        TextView marketView = (TextView) view.findViewById(R.id.btn_market);
        marketView.setTag(TAG_MARKET);
        marketView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the header views exist and the fragment is attached, so the header matches the
        // stored login state when first shown.
        refreshUserInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(LoginStatusChangeEvent event) {
        boolean isLogin = Config.isLogin(getActivity());
        refreshUserInfo();
        if (isLogin) {
            requestInfo();

            // The saved flag makes the invite dialog appear only the first time a login event
            // finds it unset.
            if (!Config.getHomeDialogFlag(getActivity())) {
                showDialog();
                Config.saveHomeDialogFlag(getActivity(), true);
            }
        }
    }

    public void onEvent(UserInfoChangeEvent event) {
        refreshUserInfo();
    }

    /**
     * Handles three cases. Signed in with stored UserInfo shows avatar, name and score. Signed in
     * without it falls back to the stored phone number and 0 coins. Signed out resets the avatar
     * to the placeholder and clears both labels. An empty avatar URL or name leaves that view as
     * it was.
     */
    private void refreshUserInfo() {
        Context context = getActivity();
        boolean isLogin = Config.isLogin(context);
        if (isLogin) {
            UserInfo userInfo = Config.getUserInfo(context);
            if (userInfo != null) {
                String imageUrl = userInfo.avatar;
                if (!TextUtils.isEmpty(imageUrl)) {
                    mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // ImageLoader fetches the avatar asynchronously, and the listener shows
                    // ic_avatar both while loading and if the request fails.
                    NetworkRequest.getImageLoader().get(Utils.getImageUrl(imageUrl),
                            ImageLoader.getImageListener(mImageView, R.drawable.ic_avatar, R.drawable.ic_avatar));
                }
                String userName = userInfo.name;
                if (!TextUtils.isEmpty(userName)) {
                    mNameLabel.setText(userName);
                }

                mCoinsLabel.setText(context.getString(R.string.coins_count, userInfo.score));
            } else {
                mNameLabel.setText(Config.getUserPhone(context));

                mCoinsLabel.setText(context.getString(R.string.coins_count, 0));
            }
        } else {
            mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mImageView.setImageResource(R.drawable.ic_avatar);
            mNameLabel.setText("");

            mCoinsLabel.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Every view given this listener gets an Integer tag first, which is what lets this
        // unboxing cast hold.
        int tag = (Integer) v.getTag();
        Context context = getActivity();
        Intent intent = new Intent();
        switch (tag) {
            case TAG_INFO:
                handleClick(InfoActivity.class, true);
                break;

            case TAG_MY_QUESTION:
                // Unlike handleClick, this entry also needs stored UserInfo: role 1 opens
                // QuestionAnswerActivity, any other role opens QuestionHistoryActivity, and with
                // no stored UserInfo the tap does nothing.
                if (!Config.isLogin(context)) {
                    Utils.showToast(context, R.string.login_guide_tip);
                    intent.setClass(context, LoginWithThirdPartActivity.class);
                    startActivity(intent);
                } else {
                    if (Config.getUserInfo(context) != null) {
                        int role = Config.getUserInfo(context).role;
                        if (role == 1) {
                            intent.setClass(context, QuestionAnswerActivity.class);
                        } else {
                            intent.setClass(context, QuestionHistoryActivity.class);
                        }
                        startActivity(intent);
                    }
                }
                break;

            case TAG_MY_TASK:
                handleClick(DailyTaskActivity.class, true);
                break;

            case TAG_SETTINGS:
                handleClick(SettingsActivity.class, false);
                break;

            case TAG_DOCTOR:
                handleClick(EditDoctorActivity.class, true);
                break;

            case TAG_HOSPITAL:
                handleClick(EditHospitalActivity.class, true);
                break;

            case TAG_SMART_Q:
                // Opens without a login check and passes guide_type 101 for GuideActivity to read.
                intent.setClass(context, GuideActivity.class);
                intent.putExtra("guide_type", 101);
                startActivity(intent);
                break;

            case TAG_HEALTH_CHECK:
                handleClick(HealthActivity.class, true);
                break;
            case TAG_MARKET:
                handleClick(MarketActivity.class, true);
                break;
            default:
                break;
        }
    }

    /**
     * Always starts an activity: the target itself when needLogin is false or the user is signed
     * in, otherwise a toast plus the login screen. For example, a signed-out tap on settings still
     * opens SettingsActivity, while one on the market button opens login.
     */
    private void handleClick(Class<?> clazz, boolean needLogin) {
        Context context = getActivity();
        Intent intent = new Intent();
        if (!needLogin) {
            intent.setClass(context, clazz);
        } else if (!Config.isLogin(context)) {
            Utils.showToast(context, R.string.login_guide_tip);
            intent.setClass(context, LoginWithThirdPartActivity.class);
        } else {
            intent.setClass(context, clazz);
        }
        startActivity(intent);
    }

    /**
     * Sends the stored user token as DUID; the reply is parsed into UserInfoDoc and delivered to
     * onResponse or onErrorResponse on this fragment.
     */
    private void requestInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(getActivity()));

        NetworkRequest.post("http://app.vetservice.example/user/v1/info", params, UserInfoDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(UserInfoDoc response) {
        if (response != null && response.data != null) {
            UserInfo userInfo = response.data.user;
            if (userInfo != null) {
                // Stores the user as JSON so that refreshUserInfo, which reads it back through
                // Config.getUserInfo, shows the new values.
                Gson gson = new GsonBuilder().create();
                Config.saveUserInfo(getActivity(), gson.toJson(userInfo));

                refreshUserInfo();

                // This fragment is subscribed too, so its own UserInfoChangeEvent handler redraws
                // the header again; other subscribers receive the fresh UserInfo.
                UserInfoChangeEvent event = new UserInfoChangeEvent(userInfo);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Builds one entry row: grey text at size 15, the icon on the left with 12 dp between icon and
     * text, 20 dp left padding, vertically centred, and the tag that onClick routes on.
     */
    private TextView generateItemView(Context context, int textId, int iconId, int tag) {
        TextView view = Utils.generateTextView(context, textId, 0xFFA3A3A3, 15);
        view.setTag(tag);
        view.setBackgroundResource(R.drawable.item_highlight_bkg);
        view.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        view.setCompoundDrawablePadding(Utils.dp2px(context, 12));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(Utils.dp2px(context, 20), 0, 0, 0);
        view.setOnClickListener(this);

        return view;
    }

    /**
     * Confirming builds a share of an invite link carrying the user id, closes any share dialog
     * still showing, opens a new one and closes this confirm dialog; the negative button is given
     * no listener.
     */
    private void showDialog() {
        final Context context = getActivity();
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage(getString(R.string.invite_friends)).
                setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareOption shareOption = new ShareOption();
                        shareOption.title = getString(R.string.app_invite_friend);
                        shareOption.description = getString(R.string.app_downlad);
                        shareOption.url = "http://app.vetservice.example//task/v1/invitefinish?uid=" + Config.getUserId(context);
                        if (mShareDialog != null && mShareDialog.isShowing()) {
                            mShareDialog.dismiss();
                            mShareDialog = null;
                        }
                        mShareDialog = new ShareDialog(context, shareOption);
                        mShareDialog.show();
                        dialog.dismiss();
                    }
                }).
                setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
    }
}
