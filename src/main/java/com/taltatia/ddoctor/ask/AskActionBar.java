/*
 * Builds, in code, a bar for the question screen: a left button that switches between keyboard and
 * photo input and, only when built with a from value of 105, a dog-type chip with an anonymity
 * checkbox on the right. The photo-mode flag lives here and is changed only by showImageMode and
 * switchMode. Button clicks pass that flag to the ActionClickListener, which must be set before
 * any click. Tapping the chip opens a PushUpDialog of the user's dogs, or the login screen when
 * logged out. The dialog reports back through onDogSelected.
 */
package com.taltatia.ddoctor.ask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 提问添加图片
 */
public class AskActionBar extends RelativeLayout implements View.OnClickListener, DogSelectListener {

    private ImageButton mSwitchButton;
    private Context mContext;

    /**
     * Family of the chosen dog. It stays 0 until init finds a first dog or onDogSelected runs.
     */
    private int mDogId;

    private boolean mIsPhotoMode;
    private CheckBox mCheckBox;
    private TextView mDogTypeText;

    private ActionClickListener mListener;

    private List<DogInfo> mDogList;
    /**
     * Integer view tags that onClick compares to tell the switch button from the dog chip.
     */
    private static final int TAG_PHOTO_CHANGE = 233;
    private static final int TAG_DOG_TYPE = 234;
    /**
     * Read once in init and reused by onClick, so dogs added later are not seen until the bar is
     * rebuilt.
     */
    private UserInfo userInfo;
    private int mFrom; //this page's function source

    public AskActionBar(Context context, int from) {
        super(context);
        init(context, from);
    }

    public AskActionBar(Context context, AttributeSet attrs, int from) {
        super(context, attrs);
        init(context, from);
    }

    public AskActionBar(Context context, AttributeSet attrs, int defStyle, int from) {
        super(context, attrs, defStyle);
        init(context, from);
    }

    /**
     * Returns the family id, not a list index; with no dogs it is 0.
     */
    public int getDogFamily() {
        return mDogId;
    }

    public void setActionListener(ActionClickListener listener) {
        mListener = listener;
    }
    private void init(Context context, int from) {
        mContext = context;

        setBackgroundResource(R.drawable.item_bkg);

        setPadding(dp2px(7), 0, dp2px(11), 0);
        //默认显示切换键盘
        mIsPhotoMode = false;
        // Square 35dp switch button, vertically centred and placed first, so it sits at the left
        // edge.
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(dp2px(35), dp2px(35));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        mSwitchButton = new ImageButton(context);
        mSwitchButton.setTag(TAG_PHOTO_CHANGE);
        mSwitchButton.setBackgroundColor(Color.TRANSPARENT);
        mSwitchButton.setImageResource(R.drawable.icon_keyboard);
        mSwitchButton.setOnClickListener(this);
        addView(mSwitchButton, lp);

        RelativeLayout.LayoutParams lp2 =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp2px(35));
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);

        // A generated id is needed because the label's LEFT_OF rule refers to the chip by id.
        int dogTypeId = Utils.generateViewId();

        String dogType = getResources().getString(R.string.dog_add);
        userInfo = Config.getUserInfo(context);
        // The first dog gives the default family and chip text; with no user or an empty list the
        // chip shows the add-dog string.
        if (userInfo != null) {
            mDogList = userInfo.dogs;
            if (mDogList != null && mDogList.size() > 0) {
                mDogId = mDogList.get(0).family;
                dogType = mDogList.get(0).name;
            }
        }

        // Only this branch creates mDogTypeText and mCheckBox, so disableAnonymity, isAnonymity
        // and onDogSelected need a bar built with 105.
        if (from == 105) {
            //if fetch dog list failed, then select nothing
            mDogTypeText =
                    Utils.generateTextView(context, dogType, getResources().getColor(R.color.text_color_light), 13);
            mDogTypeText.setId(dogTypeId);
            mDogTypeText.setTag(TAG_DOG_TYPE);
            mDogTypeText.setOnClickListener(this);
            mDogTypeText.setPadding(dp2px(6), 0, dp2px(6), 0);
            mDogTypeText.setGravity(Gravity.CENTER);
            mDogTypeText.setBackgroundResource(R.drawable.btn_dog_type);
            mDogTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_select_arrow, 0);
            addView(mDogTypeText, lp2);

            //add checkbox
            int labelId = Utils.generateViewId();

            RelativeLayout.LayoutParams lp3 =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // Chained to the left of the chip, and the checkbox below is chained to the left of
            // this label, so the three stack right to left.
            lp3.addRule(RelativeLayout.LEFT_OF, dogTypeId);
            lp3.addRule(RelativeLayout.CENTER_VERTICAL);
            lp3.rightMargin = dp2px(8);
            TextView label =
                    Utils.generateTextView(context, R.string.anonymity, getResources().getColor(R.color.text_color_light), 13);
            label.setId(labelId);
            addView(label, lp3);

            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp4.rightMargin = dp2px(4);
            lp4.addRule(RelativeLayout.CENTER_VERTICAL);
            lp4.addRule(RelativeLayout.LEFT_OF, labelId);
            mCheckBox = new CheckBox(context);
            mCheckBox.setBackgroundColor(Color.TRANSPARENT);
            mCheckBox.setButtonDrawable(R.drawable.selector_radio);
            addView(mCheckBox, lp4);
        }
    }

    public void disableAnonymity() {
        mCheckBox.setChecked(false);
    }

    public boolean isAnonymity() {
        return mCheckBox.isChecked();
    }

    private int dp2px(int dp) {
        // Converts with the screen density and truncates, e.g. 7dp at density 1.5 gives 10.5, then
        // 10 px.
        return (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void showImageMode() {
        // Acts only when not already in photo mode: it shows the keyboard icon, sets the flag and
        // tells the listener false. It does nothing if already in photo mode.
        if (!mIsPhotoMode) {
            mSwitchButton.setImageResource(R.drawable.icon_keyboard);
            mIsPhotoMode = true;
            mListener.onImageButtonClicked(false);
        }
    }

    /**
     * Sets the flag and icon without calling the listener. true means photo mode with the keyboard
     * icon.
     */
    public void switchMode(boolean isHidden) {
        if (isHidden) {
            mIsPhotoMode = true;
            mSwitchButton.setImageResource(R.drawable.icon_keyboard);
        } else {
            mIsPhotoMode = false;
            mSwitchButton.setImageResource(R.drawable.ic_show_photo);
        }
    }

    @Override
    public void onClick(View v) {
        // Both clickable children carry Integer tags, so the cast below holds. Any untagged view
        // is ignored.
        if(v.getTag() == null) {
            return;
        }
        // The flag is read but not changed here. The icon and the value sent to the listener
        // follow its current state.
        if((Integer)v.getTag() == TAG_PHOTO_CHANGE) {
            mSwitchButton.setImageResource(mIsPhotoMode? R.drawable.icon_keyboard: R.drawable.ic_show_photo);
            mListener.onImageButtonClicked(mIsPhotoMode);
        } else {
            Context context = getContext();
            if(Config.isLogin(context)) {
                List<DogInfo> dogList = new ArrayList<DogInfo>();
                if(userInfo != null) {
                    dogList = userInfo.dogs;
                }
                // userInfo.dogs may be null, which replaces the empty default list and leads to
                // the toast instead of the dialog.
                if(dogList != null) {
                    PushUpDialog dialog = new PushUpDialog(context, dogList, this);
                    dialog.show();
                } else {
                    Utils.showToast(mContext, "没有宠物信息");
                }
            } else {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
            }

        }
    }

    @Override
    public void onDogSelected(DogInfo dogInfo) {
        mDogId = dogInfo.family;
        mDogTypeText.setText(dogInfo.name);
    }

    public interface ActionClickListener {
        public void onImageButtonClicked(boolean photoMode);
    }
}
