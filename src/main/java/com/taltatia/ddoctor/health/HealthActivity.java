/*
 * Health-check coupon screen. On create it requests the user's coupon list and the current check
 * activity independently. The activity response supplies the activity id, fills a radio group with
 * hospitals and then requests that activity's check items as checkboxes. The order button checks
 * the chosen hospital, items and dog name, then posts the order with the dog's sex and birthday.
 * On success it reloads the coupon list and opens the new coupon.
 */
package com.taltatia.ddoctor.health;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 体检券：我的体检券（点开看券），本期体检活动的医院和检查项目，填写狗狗信息领取体检券；
 * 以及健康档案（免疫记录）和近期活动的入口
 */
public class HealthActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mCouponList;
    private View mOrderLayout;
    private TextView mActivityTip;
    private RadioGroup mHospitalGroup;
    private LinearLayout mItemLayout;
    /**
     * Set from the activity response and sent as actid by both requestItems and order.
     */
    private int mActId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health);
        setTitle(R.string.coupons);

        mCouponList = (LinearLayout) findViewById(R.id.coupon_list);
        mOrderLayout = findViewById(R.id.order_layout);
        mActivityTip = (TextView) findViewById(R.id.activity_tip);
        mHospitalGroup = (RadioGroup) findViewById(R.id.hospital_group);
        mItemLayout = (LinearLayout) findViewById(R.id.item_layout);
        findViewById(R.id.records_entry).setOnClickListener(this);
        findViewById(R.id.recent_entry).setOnClickListener(this);
        findViewById(R.id.btn_order).setOnClickListener(this);

        // The two requests run independently, and only requestActivity shows the loading view.
        requestCoupons();
        requestActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.records_entry:
                startActivity(new Intent(this, RecordsActivity.class));
                break;
            case R.id.recent_entry:
                startActivity(new Intent(this, RecentAcActivity.class));
                break;
            case R.id.btn_order:
                order();
                break;
            default:
                // a coupon of the list
                openCoupon((Integer) v.getTag());
                break;
        }
    }

    private void openCoupon(int examineId) {
        Intent intent = new Intent(this, CouponActivity.class);
        intent.putExtra("examine_id", examineId);
        startActivity(intent);
    }

    // 我的体检券
    private void requestCoupons() {
        NetworkRequest.post("http://app.petclinic.example/hospital/v2/examineorderlist", new HashMap<String, String>(),
                ExamineOrderDoc.class, new Response.Listener<ExamineOrderDoc>() {
                    @Override
                    public void onResponse(ExamineOrderDoc response) {
                        // Rows are cleared before the null check, so a reload that returns nothing
                        // usable leaves the list empty rather than stale.
                        mCouponList.removeAllViews();
                        if (response == null || response.data == null || response.data.orderList == null) {
                            return;
                        }
                        for (ExamineOrder order : response.data.orderList) {
                            TextView view = Utils.generateTextView(HealthActivity.this,
                                    getString(R.string.coupon_item, order.examineName, order.dogName), 0xFF686767, 15);
                            view.setBackgroundResource(R.drawable.item_highlight_bkg);
                            view.setPadding(dp2px(12), dp2px(12), dp2px(12), dp2px(12));
                            // The order id stored here is read back in onClick's default branch.
                            view.setTag(order.id);
                            view.setOnClickListener(HealthActivity.this);
                            mCouponList.addView(view);
                        }
                    }
                }, null);
    }

    // 本期体检活动：参加的医院和检查项目
    private void requestActivity() {
        showLoadingView();
        NetworkRequest.post("http://app.petclinic.example/hospital/v2/examineactivity", new HashMap<String, String>(),
                HospitalListDoc.class, new Response.Listener<HospitalListDoc>() {
                    @Override
                    public void onResponse(HospitalListDoc response) {
                        // The loading view is hidden on both the success path and the error path.
                        hideLoadingView();
                        // Without activity data the tip says so, and the order form is not made
                        // visible here.
                        if (response == null || response.data == null || response.data.data == null) {
                            mActivityTip.setText(R.string.no_examine_activity);
                            return;
                        }
                        // The id must be stored before requestItems, because that method reads the
                        // field.
                        mActId = response.data.data.actId;
                        mActivityTip.setText(R.string.examine_activity_tip);
                        mOrderLayout.setVisibility(View.VISIBLE);
                        setHospitals(response.data.list);
                        requestItems();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoadingView();
                    }
                });
    }

    private void setHospitals(List<Hospital> hospitals) {
        // Clearing first means a repeated response never duplicates the buttons.
        mHospitalGroup.removeAllViews();
        if (hospitals == null) {
            return;
        }
        for (Hospital hospital : hospitals) {
            RadioButton button = new RadioButton(this);
            // Each button needs its own id so the RadioGroup keeps a single selection and reports
            // it through getCheckedRadioButtonId. The tag carries the hospital id.
            button.setId(Utils.generateViewId());
            button.setText(hospital.name);
            button.setTag(hospital.hid);
            mHospitalGroup.addView(button);
        }
    }

    private void requestItems() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("actid", String.valueOf(mActId));
        NetworkRequest.post("http://app.petclinic.example/hospital/v2/examineitem", params, CheckItemDoc.class,
                new Response.Listener<CheckItemDoc>() {
                    @Override
                    public void onResponse(CheckItemDoc response) {
                        // Cleared first so the checkboxes always match the latest response.
                        mItemLayout.removeAllViews();
                        if (response == null || response.data == null || response.data.itemList == null) {
                            return;
                        }
                        for (CheckItem item : response.data.itemList) {
                            CheckBox box = new CheckBox(HealthActivity.this);
                            box.setText(getString(R.string.check_item_price, item.name, String.valueOf(item.price)));
                            // order() joins these item id tags into the examineitems parameter.
                            box.setTag(item.id);
                            mItemLayout.addView(box);
                        }
                    }
                }, null);
    }

    // 领取体检券
    private void order() {
        String dogName = ((EditText) findViewById(R.id.edit_dog_name)).getText().toString().trim();
        // With nothing checked, getCheckedRadioButtonId returns -1 and findViewById(-1) gives
        // null. The null check below catches that case.
        View hospital = mHospitalGroup.findViewById(mHospitalGroup.getCheckedRadioButtonId());
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < mItemLayout.getChildCount(); i++) {
            CheckBox box = (CheckBox) mItemLayout.getChildAt(i);
            if (box.isChecked()) {
                // Example: checking items 3 and 7 gives "3,7", with commas only between ids.
                items.append(items.length() > 0 ? "," : "").append(box.getTag());
            }
        }
        // The checks run in order: hospital, then items, then dog name. The first failure shows a
        // toast and stops the order.
        if (hospital == null) {
            Utils.showToast(this, R.string.examine_hospital_empty);
            return;
        }
        if (items.length() == 0) {
            Utils.showToast(this, R.string.examine_items_empty);
            return;
        }
        if (TextUtils.isEmpty(dogName)) {
            Utils.showToast(this, R.string.dog_name_empty);
            return;
        }
        DatePicker picker = (DatePicker) findViewById(R.id.dog_birthday_picker);
        Calendar birthday = Calendar.getInstance();
        // clear() zeroes the time fields, so the birthday is local midnight of the picked day.
        // DatePicker months are 0-based like Calendar's, so they pass straight through.
        birthday.clear();
        birthday.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        RadioGroup sexGroup = (RadioGroup) findViewById(R.id.dog_sex_group);

        Map<String, String> params = new HashMap<String, String>();
        params.put("actid", String.valueOf(mActId));
        params.put("hid", String.valueOf(hospital.getTag()));
        params.put("examineitems", items.toString());
        params.put("dogname", dogName);
        // "2" is sent when radio_girl is checked, and "1" otherwise, including when no sex is
        // selected.
        params.put("dogsex", sexGroup.getCheckedRadioButtonId() == R.id.radio_girl ? "2" : "1");
        // The birthday is sent as whole seconds: milliseconds divided by 1000 and truncated.
        params.put("dogbirthday", String.valueOf(birthday.getTimeInMillis() / 1000));
        showLoadingView();
        NetworkRequest.post("http://app.petclinic.example/hospital/v2/examineorderadd", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideLoadingView();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing errNo counts as failure (-1). On success the coupon list reloads
                    // and the new coupon opens by data.examineid.
                    if (jObj.optInt("errNo", -1) == 0) {
                        requestCoupons();
                        openCoupon(jObj.getJSONObject("data").getInt("examineid"));
                    } else {
                        Utils.showToast(HealthActivity.this, jObj.optString("errstr"));
                    }
                } catch (JSONException e) {
                    // Invalid JSON, or a success reply without data.examineid, shows the server
                    // error toast.
                    Utils.showToast(HealthActivity.this, R.string.server_error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingView();
                // A transport failure hides the loader and shows a network error toast.
                Utils.showToast(HealthActivity.this, R.string.network_invalid);
            }
        });
    }
}
