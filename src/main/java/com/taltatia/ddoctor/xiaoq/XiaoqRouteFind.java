/*
 * Collects a day, a start time, an end time and a dog, then opens XiaoqRouteMap with that dog's
 * imei and the start and end as Unix seconds. The dog menu is filled from stored user info, and
 * dogimeimap maps each shown name back to its imei. The date and time dialogs write formatted text
 * into the three TextViews. findRoute later joins that text and parses it, so the formats written
 * and the pattern parsed must agree.
 */
package com.taltatia.ddoctor.xiaoq;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.MyDateUtils;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.PopMenuView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XiaoqRouteFind extends BaseActivity implements DatePickerDialog.OnDateSetListener {

	TextView dayselect, starttime, endtime;
	PopMenuView dognameSelPopMenu = null;
	
	/**设备号*/
	Map<String,String> dogimeimap;

	/**
	 * Each of the three fields opens its own picker dialog.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.day_select:
				showSeldayPicker();
				break;
			case R.id.start_time:
				showStarttimePicker();
				break;
			case R.id.end_time:
				showEndtimePicker();
				break;
			}

		}
	};
	/**
	 * The output patterns "yyyy-MM-dd" and "HH:mm" together match the "yyyy-MM-dd HH:mm" pattern
	 * that findRoute parses.
	 */
	private SimpleDateFormat mDateFormat;
	private SimpleDateFormat mTimeFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaoq_route_find);
		setTitle(R.string.find_xq);

		mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		mTimeFormat = new SimpleDateFormat("HH:mm");
		dayselect = (TextView) findViewById(R.id.day_select);
		// The default range runs from 00:00 today to the current time.
		dayselect.setText(MyDateUtils.getToDayStr("yyyy-MM-dd"));
		dayselect.setOnClickListener(click);

		starttime = (TextView) findViewById(R.id.start_time);
		starttime.setText("00:00");
		starttime.setOnClickListener(click);

		endtime = (TextView) findViewById(R.id.end_time);
		endtime.setText(MyDateUtils.getToDayStr("HH:mm"));
		endtime.setOnClickListener(click);

		dognameSelPopMenu = (PopMenuView) findViewById(R.id.selected_dog);
		UserInfo userinfo = Config.getUserInfo(this);
		List<String> list = new ArrayList<String>();
		dogimeimap=new HashMap<String, String>();
		if (userinfo.dogs != null && userinfo.dogs.size() > 0) {
			for (int i = 0; i < userinfo.dogs.size(); i++) {
				DogInfo dog = userinfo.dogs.get(i);
				// Only dogs with both a non-empty imei and a non-empty name are offered. When two
				// dogs share a name, the later imei overwrites the earlier one in the map, while
				// the name is listed twice.
				if (dog.imei != null && !dog.imei.equals("") && dog.name != null && !dog.name.equals("")) {
					dogimeimap.put(dog.name, dog.imei);
					if (dog.main_acount == 1) {
						// A dog with main_acount 1 goes to the front and becomes the default
						// selection; if several qualify, the last one found ends up first.
						list.add(0, dog.name);
					} else {
						list.add(dog.name);
					}
				}
			}
			// When no dog qualifies, the menu stays empty, and findRoute treats empty text as "no
			// pet added".
			if (list.size() > 0) {
				String[] namearry = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					namearry[i] = list.get(i);
				}
				dognameSelPopMenu.initData(namearry);
				dognameSelPopMenu.setText(namearry[0]);
				dognameSelPopMenu.setPopMenuItemClickLisntener(selectdognamelistener);
			}
		}
	}

	/**
	 * The selection is read back from the menu's text in findRoute rather than kept here.
	 */
	PopMenuView.PopMenuItemClickLisntener selectdognamelistener = new PopMenuView.PopMenuItemClickLisntener() {
		@Override
		public void onItemClick(int position, String datastr) {
		}
	};

	public void findRoute(View v) {
		if(dognameSelPopMenu.getText().toString().equals("")){
			Utils.showToast(this, "请先添加宠物");
		}else{
			String date=dayselect.getText().toString();
			String start=starttime.getText().toString();
			String end =endtime.getText().toString();
			
			// The day and time texts are joined with a space, for example day text plus " 08:30",
			// and parsed with the combined pattern.
			Date startday=MyDateUtils.formatStrToDate(date+" "+start, "yyyy-MM-dd HH:mm");
			Date endday=MyDateUtils.formatStrToDate(date+" "+end, "yyyy-MM-dd HH:mm");
			
			Intent it = new Intent(XiaoqRouteFind.this, XiaoqRouteMap.class);
			// The shown name is looked up in dogimeimap to get the device imei.
			it.putExtra("imei",dogimeimap.get(dognameSelPopMenu.getText()));
			// Milliseconds are divided by 1000 with integer division, so 1500 ms becomes 1 s.
			it.putExtra("startTime",startday.getTime()/1000);
			it.putExtra("endTime",endday.getTime()/1000);
			startActivity(it);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// The month from the picker is 0-based, which is what Calendar.set expects.
		calendar.set(year, monthOfYear, dayOfMonth);
		// Once a value is picked, the text is shown in a dark color.
		dayselect.setTextColor(0xff333333);
		dayselect.setText(mDateFormat.format(calendar.getTime()));
	}

	public void showSeldayPicker() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// The dialog opens on today's date.
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, seldaylst, year, month, day);
		datePickerDialog.show();
	}
	
	public DatePickerDialog.OnDateSetListener seldaylst = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, monthOfYear, dayOfMonth);
			dayselect.setTextColor(0xff333333);
			dayselect.setText(mDateFormat.format(calendar.getTime()));
		}
	};
	

	public void showStarttimePicker() {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// The true flag gives a 24-hour dialog, matching the HH:mm format.
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, starttimelst, hour, minute, true);
		timePickerDialog.show();
	}
	
	public TimePickerDialog.OnTimeSetListener starttimelst=new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar calendar = Calendar.getInstance();
			// Only the hour and minute matter, since mTimeFormat prints just HH:mm; for example, 7
			// and 5 become "07:05".
			calendar.set(0, 0, 0, hourOfDay, minute);
			starttime.setTextColor(0xff333333);
			starttime.setText(mTimeFormat.format(calendar.getTime()));
		}
	};

	public void showEndtimePicker() {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, endtimelst, hour, minute, true);
		timePickerDialog.show();
	}
	
	public TimePickerDialog.OnTimeSetListener endtimelst=new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar calendar = Calendar.getInstance();
			// Same as the start-time handler, but writes into endtime.
			calendar.set(0, 0, 0, hourOfDay, minute);
			endtime.setTextColor(0xff333333);
			endtime.setText(mTimeFormat.format(calendar.getTime()));
		}
	};
}
