/*
 * Lets the user edit one profile field, a nickname, area or signature, and return the value to the
 * calling activity. onCreate builds a code-made layout from Intent extras. The save button
 * validates nicknames and sends them to the server through requestUpdate, whose success callback
 * ends the screen. Area and signature skip the server and go straight to finishWith, which sets a
 * per-type result code and finishes. dispatchTouchEvent hides the keyboard on touches that start
 * outside the field.
 */
package com.taltatia.ddoctor.user.userset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUserInfoItemActivity extends BaseActivity {
	private EditText edittext;
	private boolean isIllegal;
	private String type;
	private Rect mRect = new Rect();

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");
		String title = getIntent().getStringExtra("title");
		String descrip = getIntent().getStringExtra("descrip");
		String content = getIntent().getStringExtra("content");

		// Only nickname, area and sign are supported; a missing title or any other type returns
		// before any view is built.
		if (type == null || title == null || "".equals(type)
				|| !(type.equals("nickname") || type.equals("area") || type.equals("sign"))) {
			return;
		}

		LinearLayout l = new LinearLayout(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setPadding(dp2px(5), dp2px(5), dp2px(5), dp2px(5));
		edittext = new EditText(this);
		edittext.setTextColor(getResources().getColor(R.color.text_color));
		edittext.setBackground(null);
		if (content != null || !"".equals(content)) {
			edittext.setText(content);
		}
		l.addView(edittext, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView underline = new ImageView(this);
		underline.setBackgroundColor(getResources().getColor(R.color.main_color));
		l.addView(underline, ViewGroup.LayoutParams.MATCH_PARENT, dp2px(1));
		TextView description = new TextView(this);
		description.setText(descrip);
		description.setTextColor(getResources().getColor(R.color.text_color_light));
		l.addView(description, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		BaseTitleBar titleView = new BaseTitleBar(this);
		linearLayout.addView(titleView);
		linearLayout.addView(l);

		setContentView(linearLayout);

		titleView.setTitle(title);
		titleView.setRightViewText(R.string.save);
		titleView.setRightOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a nickname, an empty value or one over 12 characters shows a toast and stays
				// open. Otherwise requestUpdate is called, and because it returns false the
				// handler stops there and the network callback calls finishWith instead. Other
				// types reach finishWith directly.
				if ("nickname".equals(type) && "".equals(edittext.getText().toString())) {
					Utils.showToast(SetUserInfoItemActivity.this, "请输入一个好听的名字把");
					return;
				} else if ("nickname".equals(type) && edittext.getText().toString().length() > 12) {
					Utils.showToast(SetUserInfoItemActivity.this, "名字最多输入12个字符");
					return;
				} else if ("nickname".equals(type) && !requestUpdate("name", edittext.getText().toString())) {
					return;
				}
				finishWith(edittext.getText().toString());
			}

		});
	}

	/**
	 * Returns the value under "data" with a result code chosen by type: 500 for nickname, 502 for
	 * area and 503 for sign.
	 */
	private void finishWith(String data) {
		Intent it = new Intent();
		it.putExtra("data", data);
		// Empty or whitespace-only text, such as "  ", is sent back as a single space instead.
		if ("".equals(data.trim())) {
			it.putExtra("data", " ");
		}
		if ("nickname".equals(type)) {
			setResult(500, it);
		} else if ("area".equals(type)) {
			setResult(502, it);
		} else if ("sign".equals(type)) {
			setResult(503, it);
		}
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = MotionEventCompat.getActionMasked(ev);
		int location[] = new int[2];

		edittext.getLocationOnScreen(location); // 获取文本编辑框在屏幕中的位置

		mRect.left = location[0]; // 确定文本编辑框的位置
		mRect.top = location[1];
		mRect.right = location[0] + edittext.getWidth();
		mRect.bottom = location[1] + edittext.getHeight();

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		// A press starting outside the field's on-screen bounds hides the keyboard; the event is
		// still passed on to super.
		if (action == MotionEvent.ACTION_DOWN && !mRect.contains(x, y)) { // 点击的位置是否在文本编辑框内部
			InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			input.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
				.getDisplayMetrics());
	}

	/**
	 * Posts the user token, field name and new value, and returns false at once, before any reply
	 * arrives; the outcome is handled only in the callbacks.
	 */
	public boolean requestUpdate(final String type, final String infodata) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		params.put("type", type);
		params.put("infodata", infodata);
		NetworkRequest.post("https://app.example/user/v2/update", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject js = new JSONObject(response);
					// An errNo of 0 means success and finishes with the submitted value; any other
					// code shows the server's errstr and leaves the screen open for another try.
					if (js.getInt("errNo") != 0) {
						Utils.showToast(SetUserInfoItemActivity.this, js.getString("errstr"));
						isIllegal = false;
						return;
					} else {
						isIllegal = true;
						finishWith(infodata);
					}

				} catch (JSONException e) {
					// A reply that is not valid JSON or lacks these keys is only logged, so the
					// screen stays open without a message.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or server failures show a generic toast and keep the screen open.
				Utils.showToast(SetUserInfoItemActivity.this, "数据更新失败");
			}
		});
		return false;

	}
}
