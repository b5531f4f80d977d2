/*
 * Runs a daily sign-in screen. It shows a month calendar, posts a sign-in request when opened, and
 * marks each day with the points earned or, for days after today, the points a continued streak
 * would earn. onCreate builds the weekday header and the month's date list, then calls request().
 * request() checks login, loads the cached date-to-score map and posts the user token. The success
 * and error callbacks then create the day adapter, which reads the activity's signday and scoremap
 * while drawing cells, so both must be set before setAdapter runs.
 */
package com.taltatia.ddoctor.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.utils.DirectoryUtils;
import com.taltatia.ddoctor.utils.FileCacheUtils;
import com.taltatia.ddoctor.utils.MyDateUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is passed as both the success and error listener in request(), so exactly one of
 * onResponse or onErrorResponse handles each post.
 */
public class SigninActivity extends BaseActivity implements
		Response.Listener<String>, Response.ErrorListener {

	FrameLayout signin_container = null;
	Handler hander;
	TextView signindays, score;
	/**
	 * Streak count from the server's signindays field; stays 0 until a successful reply and feeds
	 * the future-day point preview in getView.
	 */
	int signday;
	/**
	 * Keys are yyyy-MM-dd date strings and values are points earned that day as strings; filled
	 * from the cache file and extended on a successful sign-in.
	 */
	Map<String, String> scoremap;
	GridView daygrid;
	SignindayAdapter adapter;
	ImageView day_backgound;
	FrameLayout.LayoutParams lp;
	/**
	 * getView parses every entry as yyyy-MM-dd, so each entry must be in that form.
	 */
	List<String> daylist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_layout);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		hander = new Handler();
		signin_container = (FrameLayout) findViewById(R.id.signin_container);
		signindays = (TextView) findViewById(R.id.signin_hit_txt);
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		TextView signin_mouth = (TextView) findViewById(R.id.signin_mouth);
		signin_mouth.setText(MyDateUtils.getToDayStr("yyyy年MM月"));

		TextView goods_change = (TextView) findViewById(R.id.goods_change);
		goods_change.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		GridView daygridheader = (GridView) findViewById(R.id.signin_calenda_header);
		List<String> listheader = new ArrayList<String>();
		listheader.add("日");
		listheader.add("一");
		listheader.add("二");
		listheader.add("三");
		listheader.add("四");
		listheader.add("五");
		listheader.add("六");
		// Type 1 puts the adapter in header mode, where cells show plain labels with no score or
		// background.
		SignindayAdapter adapterheader = new SignindayAdapter(this, listheader,
				1);
		daygridheader.setAdapter(adapterheader);
		daygrid = (GridView) findViewById(R.id.signin_calenda);
		// The day grid gets no adapter here; one is set only when the network reply or error
		// arrives.
		daylist = MyDateUtils.getMonthDaysListstr(new Date(System
				.currentTimeMillis()));
		request();
	}

	private void request() {
		// When the user is not logged in, the screen redirects to login and finishes without
		// sending any request.
		if (!Config.isLogin(this)) {
			Utils.showToast(SigninActivity.this, R.string.login_guide_tip);
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		// The cache is loaded before posting so the adapter built in the callbacks can look up
		// past scores. The fallback to an empty map keeps getView's lookups off null.
		readSoreMapCacheData();
		if (scoremap == null) {
			scoremap = new HashMap<String, String>();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		NetworkRequest.post("https://api.petclinic.example/user/v2/signin", params, SigninActivity.this,
				SigninActivity.this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// On a network error the calendar is still shown from cached scores, together with a
		// failure toast.
		adapter = new SignindayAdapter(this, daylist, 0);
		daygrid.setAdapter(adapter);
		Utils.showToast(SigninActivity.this, "签到失败");
	}

	@Override
	public void onResponse(String response) {
		// An empty body, or a JSONException, returns before any adapter is set, so the grid stays
		// empty and no toast appears.
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jObj = new JSONObject(response);
				// A missing errNo defaults to -1, which goes to the failure branch.
				int code = jObj.optInt("errNo", -1);
				if (code == 0) {
					JSONObject dataObj = jObj.optJSONObject("data");
					if (dataObj != null) {
						signday = dataObj.optInt("signindays", 0);
						signindays.setText(getResources().getString(
								R.string.sign_days, signday));
						int score = dataObj.optInt("addscore", 0);
						// A zero addscore means today was already signed; nothing is stored.
						if (score == 0) {
							signindays.setText(getResources().getString(
									R.string.sign_days, signday));
							adapter = new SignindayAdapter(this, daylist, 0);
							daygrid.setAdapter(adapter);
							Utils.showToast(SigninActivity.this, "您今天已经签过到了");
						} else {
							// Today's score is stored under today's date and the whole map is
							// written back, so later visits still show it.
							String today = MyDateUtils
									.getToDayStr("yyyy-MM-dd");
							scoremap.put(today, score + "");
							saveListCacheData(scoremap);
							adapter = new SignindayAdapter(this, daylist, 0);
							daygrid.setAdapter(adapter);
							signin_container.destroyDrawingCache();
							Utils.showToast(SigninActivity.this, "签到成功");
						}
					}
				} else {
					adapter = new SignindayAdapter(this, daylist, 0);
					daygrid.setAdapter(adapter);
					// Error code 100006 is reported as already signed today; any other non-zero
					// code is a plain failure.
					if (code == 100006) {
						Utils.showToast(SigninActivity.this, "您今天已经签过到了");
					} else {
						Utils.showToast(SigninActivity.this, "签到失败");
					}

				}
			} catch (JSONException e) {
			}
		}

	}

	public class SignindayAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> list = null;
		private String today = "";
		private int type = 0;

		public SignindayAdapter(final Context context, List<String> data,
				int datatype) {
			mContext = context;
			list = data;
			type = datatype;
			// The adapter fixes today's date when it is built; updateListView re-reads it along
			// with the new list.
			today = MyDateUtils.getToDayStr("yyyy-MM-dd");
		}

		public void updateListView(List<String> data) {
			list = data;
			today = MyDateUtils.getToDayStr("yyyy-MM-dd");
			notifyDataSetChanged();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.signin_day_item_layout, null);
				viewHolder.day = (TextView) convertView.findViewById(R.id.day);
				viewHolder.score = (TextView) convertView
						.findViewById(R.id.score);
				viewHolder.day_backgound = (ImageView) convertView
						.findViewById(R.id.day_background);
				viewHolder.day_background_unsel = (ImageView) convertView
						.findViewById(R.id.day_background_unsel);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (type == 1) {
				viewHolder.day_backgound.setVisibility(View.GONE);
				viewHolder.score.setVisibility(View.GONE);
				viewHolder.day.setText(list.get(position));
			} else {
				// Future days preview the points a continued streak would earn
				if (MyDateUtils.formatStrToDate(today, "yyyy-MM-dd").getTime() < MyDateUtils
						.formatStrToDate(list.get(position), "yyyy-MM-dd")
						.getTime()) {
					// Starting from the server streak, this adds one for each date at positions
					// 0..position that falls after today. Example: signday 2 and future days at
					// positions 10 and 11 give 4 at position 11, which shows "+2".
					int signday = SigninActivity.this.signday;
					for (int i = 0; i <= position; i++) {
						if (MyDateUtils.formatStrToDate(today, "yyyy-MM-dd").getTime() < MyDateUtils
								.formatStrToDate(list.get(i), "yyyy-MM-dd").getTime()) {
							signday++;
						}
					}
					viewHolder.score.setTextColor(Color.parseColor("#4f4e4e"));
					viewHolder.score.setVisibility(View.VISIBLE);
					viewHolder.day_background_unsel
							.setVisibility(View.VISIBLE);
					// Tiers: under 3 gives +1, 3 to 9 gives +2, 10 to 29 gives +3, and 30 or more
					// gives +4.
					if (signday < 3) {
						viewHolder.score.setText("+1");
					} else if (signday < 10) {
						viewHolder.score.setText("+2");
					} else if (signday < 30) {
						viewHolder.score.setText("+3");
					} else {
						viewHolder.score.setText("+4");
					}
				} else {
					// Today and earlier days show a red stored score only when the map holds a
					// non-empty value for that date.
					String score = scoremap.get(list.get(position));
					if (score != null && !"".equals(score)) {
						viewHolder.score
								.setTextColor(Color.parseColor("#fd0900"));
						viewHolder.day_backgound.setVisibility(View.VISIBLE);
						viewHolder.score.setVisibility(View.VISIBLE);
						viewHolder.score.setText("+" + score);
					}
				}
				// Shows only the dd part, the third dash-separated field of the date string.
				viewHolder.day.setText(list.get(position).split("-")[2]);
			}

			// Positions whose index mod 7 is 0 or 6 get red day numbers, matching the 日 and 六
			// header columns.
			if (position % 7 == 0 || position % 7 == 6) {
				viewHolder.day.setTextColor(Color.parseColor("#fd0900"));
			} else {
				viewHolder.day.setTextColor(Color.parseColor("#4f4e4e"));
			}
			return convertView;
		}

		class ViewHolder {
			TextView day, score;
			ImageView day_backgound, day_background_unsel;
		}
	}

	@SuppressWarnings("unchecked")
	public void readSoreMapCacheData() {
		// Reading and saving build the same path, so both must keep using SIGN_IN_SCORE_MAP under
		// the data cache directory.
		String path = DirectoryUtils.getDataCacheDir(this)
				+ FileCacheUtils.SIGN_IN_SCORE_MAP;
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		// If the cached object is not a Map, scoremap is left unchanged, and request() then
		// replaces a null map with an empty one.
		if (FileCacheUtils.getMapCacheFile(path) instanceof Map<?, ?>) {
			scoremap = (Map<String, String>) FileCacheUtils
					.getMapCacheFile(path);
		}

	}

	public void saveListCacheData(Map<String, String> map) {
		String path = DirectoryUtils.getDataCacheDir(this)
				+ FileCacheUtils.SIGN_IN_SCORE_MAP;
		// The entire map is rewritten on each save, not just the new entry.
		FileCacheUtils.savaMapCacheFile(map, path);
	}

	/**
	 * Takes a View so it can serve as a click handler; opens the points market screen.
	 */
	public void goodsChange(View view) {
		startActivity(new Intent(this, MarketActivity.class));
	}
}
