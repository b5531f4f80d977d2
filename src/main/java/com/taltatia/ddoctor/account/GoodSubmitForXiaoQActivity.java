/*
 * Lets a user order red, blue and white quantities with receiver details, then posts the order to
 * the shop service. onCreate builds the screen and can prefill the fields from a JSON order passed
 * in the content extra. It then lays saved receiver details from the default shared preferences
 * over those fields. The toolbar submit button runs checkData, shows the progress view and calls
 * doSubmit. doSubmit either redirects to login or posts the map from buildParam, and onResponse or
 * onErrorResponse then hides the progress view or finishes the screen.
 */
package com.taltatia.ddoctor.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.EmptyDate;
import com.taltatia.ddoctor.model.XiaoqOrderDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

/**
 * Serves as its own Volley success and error listener, so every submit comes back to onResponse or
 * onErrorResponse on this instance.
 */
public class GoodSubmitForXiaoQActivity extends BaseActivity implements Response.Listener<EmptyDate>, Response.ErrorListener{
    private static final String EXTRA_SHOP_ID = "sid";
    private static final String KEY_ADDRESS="rcv_address";
    private static final String KEY_NAME="rcv_name";
    private static final String KEY_PHONE="rcv_phone";
    private EditText mReceiverName;
    private EditText mReceiverAddress;
    private EditText mReceiverTel;
    private EditText mSendMsg;
    private EditText red_xq_num;
    private EditText blue_xq_num;
    private EditText white_xq_num;
    /**
     * Progress view that stays visible while a request is in flight; it is hidden at start, on the
     * login redirect, on an error and on a failed response.
     */
    private View mcommite;
    private String sid;
    private SharedPreferences sp;
    private String xq_content;

    /**
     * Stores the shop id as a string under the sid extra; a null shopId becomes the text "null"
     * through String.valueOf.
     */
    public static Intent createIntent(Context context, Long shopId) {
        Intent intent = new Intent(context, GoodSubmitForXiaoQActivity.class);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_SHOP_ID, String.valueOf(shopId));
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_submit_for_xiaoq);
        setTitle(R.string.xiaoq_order);
        getIntent().getExtras();
        // The content extra holds a JSON order whose own content field is itself a JSON string, so
        // parsing it below takes two stages.
        xq_content = getIntent().getStringExtra("content");
        setTitle(R.string.order_xiaoq);
        mcommite = findViewById(R.id.commiting);
        mcommite.setVisibility(View.GONE);
        Button button = Utils.generateButton(this, R.string.submit);
        setRightView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkData()){
                    mcommite.setVisibility(View.VISIBLE);
                    doSubmit();
                }
            }
        });
        mReceiverAddress = (EditText) findViewById(R.id.mall_exchange_rcvaddress);
        mReceiverName = (EditText) findViewById(R.id.mall_exchange_rcvname);
        mReceiverTel = (EditText) findViewById(R.id.mall_exchange_rcvphone);
        mSendMsg=(EditText) findViewById(R.id.mall_exchange_sendmsg);
        red_xq_num = (EditText) findViewById(R.id.red_xq_num);
        blue_xq_num = (EditText) findViewById(R.id.blue_xq_num);
        white_xq_num = (EditText) findViewById(R.id.white_xq_num);

        // Prefills only when content is non-empty: the outer Order supplies the receiver fields
        // and msg, and the inner XiaoqOrder supplies the three counts, shown as text such as "2".
        if(xq_content!=null && !"".equals(xq_content)){
            Gson gs = new Gson();
            XiaoqOrderDoc.Order order = gs.fromJson(xq_content, XiaoqOrderDoc.Order.class);
            String content = order.content;
            XiaoqOrderDoc.XiaoqOrder xq = gs.fromJson(content, XiaoqOrderDoc.XiaoqOrder.class);
            red_xq_num.setText(""+xq.red);
            blue_xq_num.setText(""+xq.blue);
            white_xq_num.setText(""+xq.white);
            mReceiverTel.setText(order.phone);
            mReceiverName.setText(order.name);
            mReceiverAddress.setText(order.address);
            mSendMsg.setText(order.msg);
        }

        // Runs after the JSON prefill, so any non-empty saved phone, address or name replaces what
        // the passed order supplied.
        initData();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    private void initData(){
        sp=PreferenceManager.getDefaultSharedPreferences(this);
        String getPhone = sp.getString(KEY_PHONE,null);
        String getaddress = sp.getString(KEY_ADDRESS,null);
        String getName= sp.getString(KEY_NAME,null);
        if(!TextUtils.isEmpty(getPhone))mReceiverTel.setText(getPhone);
        if(!TextUtils.isEmpty(getaddress))mReceiverAddress.setText(getaddress);
        if(!TextUtils.isEmpty(getName))mReceiverName.setText(getName);
    }

    /**
     * Returns true only when at least one count is nonzero and phone, address and name are all
     * filled, checked in that order. Otherwise it shows the toast for the first rule that fails.
     */
    private boolean checkData(){
        if (TextUtils.isEmpty(red_xq_num.getText().toString())
                && TextUtils.isEmpty(blue_xq_num.getText().toString())
                && TextUtils.isEmpty(white_xq_num.getText().toString())){
            Utils.showToast(this, R.string.tip_xq_num_empty);
        } else if((!TextUtils.isEmpty(red_xq_num.getText().toString()) && (TextUtils.isEmpty(red_xq_num.getText()) || Integer.valueOf(red_xq_num.getText().toString()) != 0))
                || (!TextUtils.isEmpty(blue_xq_num.getText().toString()) && (TextUtils.isEmpty(blue_xq_num.getText()) || Integer.valueOf(blue_xq_num.getText().toString()) != 0))
                || (!TextUtils.isEmpty(white_xq_num.getText().toString()) && (TextUtils.isEmpty(white_xq_num.getText()) || Integer.valueOf(white_xq_num.getText().toString()) != 0))){
            // Reached when some count field holds a nonzero number. With red "", blue "0" and
            // white "", every clause is false and the final else shows the empty-count toast
            // instead, while red "2" comes here.
            if (TextUtils.isEmpty(mReceiverTel.getText())){
                Utils.showToast(this, R.string.tip_rcv_telephone_empty);
            } else if (TextUtils.isEmpty(mReceiverAddress.getText())){
                Utils.showToast(this, R.string.tip_rcv_address_empty);
            } else if (TextUtils.isEmpty(mReceiverName.getText())){
                Utils.showToast(this, R.string.tip_rcv_name_empty);
            } else {
                return true;
            }
        } else {
            Utils.showToast(this, R.string.tip_xq_num_empty);
        }
        return false;
    }

    /**
     * An empty token means no login: the progress view is hidden and LoginActivity opens with a
     * toast asking the user to log in first. Otherwise the order is posted and the result arrives
     * through the callbacks.
     */
    private void doSubmit(){
        String duid = Config.getUserToken(this);
        if ("".equals(duid)) {
        	mcommite.setVisibility(View.GONE);
        	Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            Utils.showToast(this, "您还没有登录,请先登录");
        } else {
            NetworkRequest.post("https://app.petclinic.example/shop/v2/qadd", buildParam(), EmptyDate.class, this, this);
        }
    }

    /**
     * Empty count fields become 0 before parsing. For example, red "", blue "3" and white "0" give
     * red 0, blue 3 and white 0, which Gson writes into the content JSON string sent beside the
     * token and the plain receiver fields.
     */
    private HashMap<String, String> buildParam() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("DUID", Config.getUserToken(this));
        map.put("name",mReceiverName.getText().toString());
        map.put("phone",mReceiverTel.getText().toString());
        map.put("address",mReceiverAddress.getText().toString());
        map.put("msg", mSendMsg.getText().toString());

        XiaoqOrderDoc.XiaoqOrder xq = new XiaoqOrderDoc.XiaoqOrder();
        xq.red = Integer.valueOf("".equals(red_xq_num.getText().toString())?"0":red_xq_num.getText().toString());
        xq.blue = Integer.valueOf("".equals(blue_xq_num.getText().toString())?"0":blue_xq_num.getText().toString());
        xq.white = Integer.valueOf("".equals(white_xq_num.getText().toString())?"0":white_xq_num.getText().toString());
        Gson gs = new Gson();
        String content = gs.toJson(xq);
        map.put("content", content);
        return map;
    }

	@Override
	public void onErrorResponse(VolleyError error) {
		// Hiding the progress view here leaves the form ready for another submit.
		mcommite.setVisibility(View.GONE);
		Utils.showToast(this, R.string.order_failed);
	}

	@Override
	public void onResponse(EmptyDate response) {
		// Success needs a non-null body with errNo 0; the screen then finishes with RESULT_OK for
		// the caller.
		if (response != null && response.errNo == 0) {
            Utils.showToast(this, R.string.order_success);
            this.setResult(Activity.RESULT_OK);
            finish();
        } else {
        	mcommite.setVisibility(View.GONE);
            Utils.showToast(this, R.string.order_failed);
        }
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Back also finishes with RESULT_OK, the same code that a successful order sets.
	 */
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		finish();
	}
}
