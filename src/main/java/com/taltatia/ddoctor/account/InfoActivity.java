/*
 * Shows and edits the user's profile and the first dog's sex, birthday and breed, then submits
 * them to the server. The form is filled from the cached profile in Config, or else from the info
 * endpoint through onResponse. The fields mSex, mBirthTime and mDogType are changed by the radio
 * group, the date picker and the breed chooser result, and updateInfo sends them. After an update
 * succeeds, mInfoEditSuccess is set and the profile is fetched again. The next onResponse then
 * caches it, posts a UserInfoChangeEvent and closes the screen. The avatar is handled by the
 * ImageUploadActivity base class through setPreview and the upload callbacks.
 */
package com.taltatia.ddoctor.account;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.event.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.UserInfoDoc;
import com.taltatia.ddoctor.question.KindChooseActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends ImageUploadActivity implements DatePickerDialog.OnDateSetListener,
        Response.Listener<UserInfoDoc>, Response.ErrorListener,RadioGroup.OnCheckedChangeListener {

    /**
     * Dog sex code sent as dog_sex: 1 for male, 2 for female; onCheckedChanged keeps it matched to
     * the radio group.
     */
    private int mSex = 1;
    /**
     * Breed id sent as dog_family; it comes from the stored dog or from the breed chooser result.
     */
    private int mDogType;
    /**
     * Birthday in Unix seconds, not milliseconds; it starts at the time the screen opened, so a
     * birthday left untouched equals currentTime and passes the submit check.
     */
    private long mBirthTime;
    private TextView mDateLabel;
    private NetworkImageView mImageView;
    private SimpleDateFormat mDateFormat;
    private EditText mNicknameEdit;
    private RadioGroup mRadioGroup;
    /**
     * Set only after the update endpoint returns errNo 0; the next profile response clears it and
     * finishes the activity.
     */
    private boolean mInfoEditSuccess;
    private TextView mFamilyLabel;
    /**
     * Time the screen opened, in seconds; used as the upper bound for a chosen birthday.
     */
    private long currentTime;
    private ProgressingDialog mProgress;
    /**
     * A non-empty "register" extra marks the registration flow, which shows the skip link.
     */
    String register;
    TextView skipview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);
        setTitle(R.string.info_settings);
        register = getIntent().getStringExtra("register");
        if(register != null && !"".equals(register)){
            skipview = (TextView) findViewById(R.id.skip);
            skipview.setVisibility(View.VISIBLE);
        }


        // Upload target used by the ImageUploadActivity base class for the avatar.
        setPostUrl("https://app.example/user/v1/upload");
        Button button = Utils.generateButton(this, R.string.submit);
        button.setOnClickListener(mOnSubmitClickListener);
        setRightView(button);

        mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        mRadioGroup = (RadioGroup) findViewById(R.id.sex_group);
        mRadioGroup.setOnCheckedChangeListener(this);
        // Also fires onCheckedChanged, so mSex is 1 until a stored dog replaces it.
        mRadioGroup.check(R.id.radio_male);
        mImageView = (NetworkImageView) findViewById(R.id.image_avatar);
        mNicknameEdit = (EditText) findViewById(R.id.edit_nickname);
        mDateLabel = (TextView) findViewById(R.id.date_label);
        mFamilyLabel = (TextView) findViewById(R.id.label_family);
        TextView nameLabel = (TextView) findViewById(R.id.label_name);
        nameLabel.setText(Config.getUserPhone(this));
        mBirthTime = System.currentTimeMillis() / 1000;
        currentTime = mBirthTime;
        // Uses the cached profile when there is one and only goes to the network when nothing is
        // cached.
        UserInfo userInfo = Config.getUserInfo(this);
        if (userInfo != null) {
            setInfoView(userInfo);
        } else {
            request();
        }

    }

    /**
     * Only the first dog in the list is shown and edited; any sex other than 2 shows as male, and
     * a birthday of 0 or less leaves the date label unchanged.
     */
    private void setInfoView(UserInfo userInfo) {

        String imageUrl = userInfo.avatar;
        if (!TextUtils.isEmpty(imageUrl)) {
            mImageView.setImageUrl(Utils.getThumbImageUrl(imageUrl), NetworkRequest.getImageLoader());
        }
        String nickName = userInfo.name;
        if (!TextUtils.isEmpty(nickName)) {
            // The header label shows the phone number set in onCreate until a nickname exists.
            TextView textView = (TextView) findViewById(R.id.label_name);
            textView.setText(nickName);
            mNicknameEdit.setText(nickName);
        }
        List<DogInfo> dogList = userInfo.dogs;
        if (dogList != null && dogList.size() != 0) {
            DogInfo dogInfo = dogList.get(0);
            if (dogInfo != null) {
                mSex = dogInfo.sex;
                mRadioGroup.check(mSex == 2 ? R.id.radio_female : R.id.radio_male);

                mBirthTime = dogInfo.birthday;
                if (mBirthTime > 0) {
                    mDateLabel.setText(mDateFormat.format(new Date(mBirthTime * 1000)));
                }

                mDogType = dogInfo.family;
                mFamilyLabel.setText(Config.getDogTypeName(mDogType));
            }
        }
    }

    public void onFamilyTextClicked(View view) {
        Intent intent = KindChooseActivity.createIntent(this);
        // Request code 100 is matched in onActivityResult to read the chosen breed.
        startActivityForResult(intent, 100);
    }

    private void request() {
        Map<String, String> params = new HashMap<>();
        params.put("DUID", Config.getUserToken(this));
        // The result arrives in this activity's onResponse, and a failure arrives in its empty
        // onErrorResponse.
        NetworkRequest.post("https://app.example/user/v1/info", params, UserInfoDoc.class, this, this);
    }

    public void showTimePickerDialog(View view) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // The picker opens on today's date rather than the stored birthday; the choice comes back
        // through onDateSet.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, year, month, day);

        datePickerDialog.show();

    }

    private void updateInfo(String userName) {
        if (mProgress == null) {
            mProgress = new ProgressingDialog(this);
        }
        mProgress.setMessage(getString(R.string.submitting));
        mProgress.show();

        Map<String, String> params = new HashMap<>();
        params.put("name", userName);
        // The nickname is sent as both the user name and the dog name.
        params.put("dog_name", userName);
        params.put("dog_sex", String.valueOf(mSex));
        params.put("dog_birthday", String.valueOf(mBirthTime));
        params.put("dog_family", String.valueOf(mDogType));
        params.put("DUID", Config.getUserToken(this));
        NetworkRequest.post("https://app.example/user/v1/update", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                int resId = R.string.submit_fail;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        // A missing errNo reads as -1, so only an explicit 0 counts as success;
                        // unparseable JSON keeps the fail message.
                        int code = jObj.optInt("errNo", -1);
                        if (code == 0) {
                            mInfoEditSuccess = true;
                            // The refetch lets onResponse cache the new profile and, since
                            // mInfoEditSuccess is now true, finish the activity.
                            request();
                            resId = R.string.submit_success;
                            if (register != null && !"".equals(register)){
                                // The profile now exists, so skipping is no longer offered.
                                skipview.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
                mProgress.dismiss();
                request();
                Utils.showToast(InfoActivity.this, resId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mProgress.dismiss();
                Utils.showToast(InfoActivity.this, R.string.submit_fail);
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(UserInfoDoc doc) {
        // A null doc, data or user leaves the screen and cache unchanged.
        if (doc != null && doc.data != null) {
            UserInfo userInfo = doc.data.user;
            if (userInfo != null) {
                setInfoView(userInfo);

                Gson gson = new GsonBuilder().create();
                // Stored as JSON so that the next onCreate can fill the form from Config without a
                // request.
                Config.saveUserInfo(this, gson.toJson(userInfo));

                UserInfoChangeEvent event = new UserInfoChangeEvent(userInfo);
                // Broadcasts the new profile to EventBus subscribers.
                EventBus.getDefault().post(event);
                // Closes only for the response that follows a successful update; plain loads and
                // avatar refreshes keep the screen open.
                if(mInfoEditSuccess) {
                    mInfoEditSuccess = false;
                    finish();
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than radio_male maps to 2.
        mSex = (checkedId == R.id.radio_male) ? 1 : 2;
    }

    @Override
    protected void setPreview(String filePath) {

        if (!TextUtils.isEmpty(filePath)) {
            // Shows the locally picked image at 40dp converted to pixels.
            Utils.setPreview(filePath, mImageView, dp2px(40));
        }

    }

    @Override
    protected void onUploadSuccess(String result) {
        Utils.showToast(this, R.string.avatar_upload_success);
        // Fetches the profile again to pick up the new avatar URL.
        request();
    }

    @Override
    protected void onUploadFail() {
        Utils.showToast(this, R.string.avatar_upload_fail);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Calendar keeps the current hour, minute and second, so the stored value includes the
        // time of day at which the date was picked.
        calendar.set(year, monthOfYear, dayOfMonth);
        mDateLabel.setTextColor(0xff333333);
        mDateLabel.setText(mDateFormat.format(calendar.getTime()));

        // Divided by 1000 to match the seconds the server uses and the multiply by 1000 in
        // setInfoView.
        mBirthTime = calendar.getTimeInMillis() / 1000;
    }

    public void onImageButtonClicked(View view) {
        showPhotoChooser();

    }

    private final View.OnClickListener mOnSubmitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String nickname = mNicknameEdit.getText().toString().trim();

            // The empty nickname is checked first, then the rule that the birthday must not be
            // later than the time the screen opened.
            if (TextUtils.isEmpty(nickname)) {
                Utils.showToast(InfoActivity.this, R.string.nickname_null_tip);
            } else if (currentTime < mBirthTime) {
                Utils.showToast(InfoActivity.this, "生日必须小于当前日期");
            } else {
                updateInfo(nickname);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String name;
        int id;
        switch (requestCode) {
            case 100:
                if (RESULT_OK == resultCode) {
                    // The breed chooser returns its display name in "name" and its numeric id in
                    // "id".
                    name = data.getExtras().getString("name");
                    id = data.getExtras().getInt("id");
                    mFamilyLabel.setTextColor(0xff333333);
                    mFamilyLabel.setText(name);
                    mDogType = id;
                }
                break;
        }
    }
    public void skipClick(View view) {
        // Calling finish after starting MainActivity removes this screen from the back stack.
        Intent intent =  new Intent(this, MainActivity.class);
        intent.putExtra("tomy", 2);
        startActivity(intent);
        finish();
    }
}
