/*
 * Lets the user edit a receiver's phone, address and name, which are kept in the app's default
 * shared preferences. onCreate wires the title bar's right button and the three EditTexts, then
 * calls initData to fill the fields from stored values. Pressing the button calls saveDate, which
 * writes each non-empty field under its key, and then closes the screen.
 */
package com.taltatia.ddoctor.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;

public class EditAddressActivity extends BaseActivity {

	private EditText mReceiverTel;
	private EditText mReceiverAddress;
	private EditText mReceiverName;
	/**
	 * Assigned only in initData, and commitPreference uses it, so initData must run before any
	 * save.
	 */
	private SharedPreferences sp;
	private String sid;
	private static final String EXTRA_SHOP_ID = "sid";
	/**
	 * These keys are shared by initData and saveDate; renaming one leaves values already stored
	 * under the old key unread.
	 */
	private static final String KEY_PHONE = "rcv_phone";
	private static final String KEY_ADDRESS = "rcv_address";
	private static final String KEY_NAME = "rcv_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_address);

		Bundle extras = getIntent().getExtras();

			BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
			titleView.setTitle(R.string.edit_good_coin_pay);
			titleView.setRightViewText(R.string.submit);
			titleView.setRightOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saving comes before finish, because finish alone would discard the edits.
					saveDate();
					finish();
				}
			});
			mReceiverAddress = (EditText) findViewById(R.id.mall_exchange_rcvaddress);
			mReceiverName = (EditText) findViewById(R.id.mall_exchange_rcvname);


			mReceiverTel = (EditText) findViewById(R.id.mall_exchange_rcvphone);

			// Runs after all three findViewById calls, since initData writes into those fields.
			initData();

	}

	private void initData() {
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		String rcvphone = sp.getString(KEY_PHONE, null);
		String rcvaddress = sp.getString(KEY_ADDRESS, null);
		String rcvname = sp.getString(KEY_NAME, null);

		// A missing key yields null, and isEmpty treats null and "" alike, so the field is left as
		// inflated.
		if (!TextUtils.isEmpty(rcvphone)) {
			mReceiverTel.setText(rcvphone);
		}
		if (!TextUtils.isEmpty(rcvaddress)) {
			mReceiverAddress.setText(rcvaddress);
		}
		if (!TextUtils.isEmpty(rcvname)) {
			mReceiverName.setText(rcvname);
		}
	}

	private void saveDate() {

		//存储手机号

		if(!TextUtils.isEmpty(mReceiverTel.getText())) {
			commitPreference(mReceiverTel, KEY_PHONE);
		}
		//存储收货地址
		if(!TextUtils.isEmpty(mReceiverAddress.getText())) {
			commitPreference(mReceiverAddress, KEY_ADDRESS);
		}
		//存储收货人
		if(!TextUtils.isEmpty(mReceiverName.getText())) {
			commitPreference(mReceiverName, KEY_NAME);
		}

	}

	private void commitPreference(EditText edit, String key) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, edit.getText().toString().trim());
		// apply writes in the background and returns no result; each field gets its own editor and
		// its own apply.
		editor.apply();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
