/*
 * Entry screen for adding an immunity record; tapping a choice opens RecordsAddActivity with the
 * chosen adult or child type.
 */
package com.taltatia.ddoctor.health;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;

public class RecordsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_records);
		setTitle(R.string.immunity_add);
	}
	
	public void onButtonClicked(View v) {
		// Only the adult text view maps to TYPE_ADULT; any other view wired to this handler sends
		// TYPE_CHILD.
		Bundle bundle = new Bundle();
		bundle.putInt("immunity_type", 
				v.getId() == R.id.adult_text ? RecordsAddActivity.TYPE_ADULT : RecordsAddActivity.TYPE_CHILD);
		Intent intent = new Intent(this, RecordsAddActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
