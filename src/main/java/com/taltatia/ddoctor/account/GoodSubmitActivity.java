/*
 * Lets a signed-in user redeem a shop item. It reads the item id from the launch extras and
 * prefills the receiver's phone, address, name and quantity from default shared preferences. It
 * then validates those fields and posts an order. The activity is itself the listener for the
 * order request: on success it refreshes the cached user info with a second request, closes, and
 * opens the order list; on any other result code it shows a matching toast. Whatever is in the
 * fields is written back to preferences when the activity is destroyed, whether or not an order
 * went through.
 */
package com.taltatia.ddoctor.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.EmptyDate;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.UserInfoDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class GoodSubmitActivity extends BaseActivity implements
		Response.Listener<EmptyDate>, Response.ErrorListener {

	/**
	 * Result codes compared against errNo in onResponse; each has its own toast except
	 * not-enough-score, which reuses the generic pay-failed message.
	 */
	private static final int SHOP_USER_NOT_ENOUGH_SCORE = 100103;
	private static final int SHOP_ITEM_SOLD_OUT = 100102;
	private static final int SHOP_ITEM_NOT_EXISTS = 100101;
	private static final int SHOP_ITEM_SOLD_NOT_ENOUGH = 100104;

	private EditText mReceiverTel;
	private EditText mReceiverAddress;
	private EditText mReceiverName;
	private EditText mall_exchange_number;
	private View mCommit;
	private String sid;
	private SharedPreferences sp;
	private static final String EXTRA_SHOP_ID = "sid";
	private static final String KEY_NUMBER = "rcv_number";
	private static final String KEY_PHONE = "rcv_phone";
	private static final String KEY_ADDRESS = "rcv_address";
	private static final String KEY_NAME = "rcv_name";

	/**
	 * The id is stored as a string, so a null Long becomes the text "null" rather than a missing
	 * extra.
	 */
	public static Intent createIntent(Context context, Long id) {
		Intent intent = new Intent(context, GoodSubmitActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_SHOP_ID, String.valueOf(id));
		intent.putExtras(bundle);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good_submit);
		Bundle extras = getIntent().getExtras();
		final BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		// Without the extra, no views are bound and sp stays null before the activity finishes,
		// which is what lets onDestroy skip saving.
		if (extras != null && extras.containsKey(EXTRA_SHOP_ID)) {
			sid = extras.getString(EXTRA_SHOP_ID);
			titleView.setTitle(R.string.good_coin_pay);
			mCommit = findViewById(R.id.commiting);
			// The progress view stays hidden until a valid submit, and both response callbacks
			// hide it again.
			mCommit.setVisibility(View.GONE);

			titleView.setRightViewText(R.string.submit);
			titleView.setRightOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Validation runs first, so a request with an empty field is never sent.
					if (checkData()) {
						mCommit.setVisibility(View.VISIBLE);
						doSubmit();
					}
				}
			});
			mReceiverAddress = (EditText) findViewById(R.id.mall_exchange_rcvaddress);
			mReceiverName = (EditText) findViewById(R.id.mall_exchange_rcvname);

			mReceiverTel = (EditText) findViewById(R.id.mall_exchange_rcvphone);
			mall_exchange_number = (EditText) findViewById(R.id.mall_exchange_number);
			// Must run after the EditText lookups above, since it writes into those fields.
			initData();
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} else {
			finish();
		}
	}

	private void initData() {
		// Assigning sp here is also what later lets onDestroy save the fields.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		String rcvphone = sp.getString(KEY_PHONE, null);
		String rcvaddress = sp.getString(KEY_ADDRESS, null);
		String rcvname = sp.getString(KEY_NAME, null);
		String rcvnumber = sp.getString(KEY_NUMBER, null);

		if (!TextUtils.isEmpty(rcvphone)) {
			mReceiverTel.setText(rcvphone);
		}
		if (!TextUtils.isEmpty(rcvaddress)) {
			mReceiverAddress.setText(rcvaddress);
		}
		if (!TextUtils.isEmpty(rcvname)) {
			mReceiverName.setText(rcvname);
		}
		if (!TextUtils.isEmpty(rcvnumber)) {
			mall_exchange_number.setText(rcvnumber);
		}
	}

	/**
	 * Checks run in order and only the first failing field gets a toast; for the quantity, "0" or
	 * "00" both parse to 0 and are rejected.
	 */
	private boolean checkData() {
		boolean b = false;
		if (TextUtils.isEmpty(mReceiverTel.getText())) {
			Utils.showToast(this, R.string.tip_rcv_telephone_empty);
		} else if (TextUtils.isEmpty(mReceiverAddress.getText())) {
			Utils.showToast(this, R.string.tip_rcv_address_empty);
		} else if (TextUtils.isEmpty(mReceiverName.getText())) {
			Utils.showToast(this, R.string.tip_rcv_name_empty);
		// the exchange quantity must be given and must not be zero
		} else if (TextUtils.isEmpty(mall_exchange_number.getText()) || (!TextUtils.isEmpty(mall_exchange_number.getText())&&Integer.valueOf(mall_exchange_number.getText().toString())==0)) {
			Utils.showToast(this, R.string.tip_rcv_number_empty);
		} else {
			b = true;
		}
		return b;
	}

	private void doSubmit() {
		// The reply is parsed as EmptyDate, and this activity handles both the parsed result and
		// network errors.
		NetworkRequest.post("http://api.petclinic.example/shop/v2/orderadd", buildParam(), EmptyDate.class, this, this);

	}

	private HashMap<String, String> buildParam() {
		HashMap<String, String> param = new HashMap<>();
		// The user token under DUID identifies the account; the user-info refresh after a
		// successful order sends it the same way.
		param.put("DUID", Config.getUserToken(this));
		param.put("sid", sid);
		param.put("name", mReceiverName.getText().toString());
		param.put("phone", mReceiverTel.getText().toString());
		param.put("address", mReceiverAddress.getText().toString());
		param.put("number", mall_exchange_number.getText().toString());

		return param;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mCommit.setVisibility(View.GONE);

		Utils.showToast(this, R.string.coin_pay_failed);
	}

	@Override
	public void onResponse(EmptyDate response) {
		// Starting at -1 means a null response falls through to the generic failure toast.
		int errNo = -1;
		mCommit.setVisibility(View.GONE);
		if (response != null) {
			errNo = response.errNo;
		}
		if (errNo == 0) {
			Utils.showToast(this, R.string.coin_pay_success);
			String url = "http://api.petclinic.example/user/v1/info";
			Map<String, String> param = new HashMap<>();
			String duid = Config.getUserToken(this);
			param.put("DUID", duid);
			// The refresh's callback stores the returned user as JSON through Config, even if it
			// arrives after this activity has finished. Its errors also go to this activity's
			// onErrorResponse.
			NetworkRequest.post(url, param, UserInfoDoc.class,
					new Response.Listener<UserInfoDoc>() {

						@Override
						public void onResponse(UserInfoDoc response) {
							if (response != null && response.data != null) {
								UserInfo info = response.data.user;
								if (info != null) {
									Gson gson = new GsonBuilder().create();
									String user = gson.toJson(info);
									Config.saveUserInfo(
											GoodSubmitActivity.this, user);
								}
							}
						}

					}, this);
			// The form is finished before the order list starts, so backing out of the list does
			// not return to this form.
			finish();
			Intent intent = new Intent(this, OrderListActivity.class);
			startActivity(intent);
		} else if (errNo == SHOP_ITEM_NOT_EXISTS) {
			Utils.showToast(this, R.string.good_no_exist);
		} else if (errNo == SHOP_ITEM_SOLD_OUT) {
			Utils.showToast(this, R.string.good_sale_out);
		} else if (errNo == SHOP_USER_NOT_ENOUGH_SCORE) {
			Utils.showToast(this, R.string.coin_pay_failed);
		} else if (errNo == SHOP_ITEM_SOLD_NOT_ENOUGH) {
			Utils.showToast(this, R.string.shop_item_not_enough);
		} else
			Utils.showToast(this, R.string.gold_no_pay);
	}

	/**
	 * Only non-empty fields are written, so a cleared field keeps its previously stored value
	 * instead of being erased.
	 */
	private void saveDate() {
		//存储手机号
		if(!TextUtils.isEmpty(mReceiverTel.getText())) {
			commitPrefrence(mReceiverTel, KEY_PHONE);
		}
		//存储收货地址
		if(!TextUtils.isEmpty(mReceiverAddress.getText())) {
			commitPrefrence(mReceiverAddress, KEY_ADDRESS);
		}
		//存储收货人
		if(!TextUtils.isEmpty(mReceiverName.getText())) {
			commitPrefrence(mReceiverName, KEY_NAME);
		}
		//存储兑换数量
		if(!TextUtils.isEmpty(mall_exchange_number.getText())) {
			commitPrefrence(mall_exchange_number, KEY_NUMBER);
		}

	}

	/**
	 * The value is trimmed before storing. apply writes asynchronously, and each call makes its
	 * own editor.
	 */
	private void commitPrefrence(EditText edit, String key) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, edit.getText().toString().trim());
		editor.apply();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// sp is null when the activity was launched without an item id, because initData never
		// ran.
		if (sp != null) {
			saveDate();
		}
	}
}
