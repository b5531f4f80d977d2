/*
 * Second step of adding an immunity record: it reads the adult or child type from the launching
 * intent, sets up a date picker that writes the chosen day into a text view, and requests the list
 * of immunity types from the server. Volley then calls back onResponse, which turns each type's
 * name into a tag in the tag group, or onErrorResponse; both hide the loading view shown before
 * the request. The right-hand next-step button opens ImmunityDateActivity.
 */
package com.taltatia.ddoctor.health;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.calendar.CalendarPickerView;
import com.taltatia.ddoctor.circle.OnTagClickedListener;
import com.taltatia.ddoctor.circle.TagGroupView;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordsAddActivity extends BaseActivity implements Response.Listener<ImmunityDoc>, Response.ErrorListener,
	OnTagClickedListener, CalendarPickerView.OnDateSelectedListener {

	/**
	 * Values carried in the immunity_type extra set by RecordsActivity.
	 */
	public static final int TYPE_ADULT = 1;
	public static final int TYPE_CHILD = 2;
	
	private int mImmunityType;
	
	private TextView mDateText;
	
	private SimpleDateFormat mDateFormat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_records_add);
		// Expects the extras bundle from RecordsActivity; a missing immunity_type key reads as 0
		// and so picks the child title.
		mImmunityType = getIntent().getExtras().getInt("immunity_type");
		setTitle(mImmunityType == TYPE_ADULT ? R.string.adult : R.string.child);
		Button rightButton = Utils.generateButton(this, R.string.next_step);
		setRightView(rightButton);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});
		mDateText = (TextView) findViewById(R.id.time_text);
		// Formats selected dates as year-month-day, for example 2 March becomes 03-02 after the
		// year.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// The first date passed to the picker is two years before now and the second is tomorrow,
		// with today preselected.
		Calendar max = Calendar.getInstance();
		max.add(Calendar.YEAR, -2);
		Calendar min = Calendar.getInstance();
		min.add(Calendar.DAY_OF_MONTH, 1);
		CalendarPickerView picker = (CalendarPickerView) findViewById(R.id.calendar_view);
		picker.init(max.getTime(), min.getTime()).withSelectedDate(new Date());
		picker.setOnDateSelectedListener(this);
		// The loading view stays up until one of the two Volley callbacks hides it.
		showLoadingView();
		String url = "http://app.petclinic.example/hospital/v2/immunitytype";
		NetworkRequest.get(url, ImmunityDoc.class, this, this);
	}
	
	private void nextStep() {
		Intent intent = new Intent(this, ImmunityDateActivity.class);
		startActivity(intent);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
	}

	@Override
	public void onResponse(ImmunityDoc response) {
		// A null response, missing data, or an empty type list leaves the tag group untouched, but
		// the loading view is still hidden.
		if (response != null && response.data != null) {
			List<Immunity> items = response.data.list;
			if (items != null && items.size() > 0) {
				ArrayList<String> tags = new ArrayList<String>();
				for (Immunity i : items) {
					tags.add(i.name);
				}
				TagGroupView group = (TagGroupView)findViewById(R.id.tag_group_view);
				group.setTags(tags, 2);
				group.setOnTagClickedListener(this);
			}
		}
		hideLoadingView();
	}

	@Override
	public void onTagClicked(String tag) {
		Log.i("test", "#tag " + tag);
	}

	@Override
	public void onDateSelected(Date date) {
	    // Replaces the date label on each selection; unselecting leaves the last shown date in
	    // place.
	    mDateText.setText(mDateFormat.format(date));
	}

	@Override
	public void onDateUnselected(Date date) {
	}
}
