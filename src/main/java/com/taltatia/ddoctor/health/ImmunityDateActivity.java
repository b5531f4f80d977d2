/*
 * Screen opened by the next-step button of RecordsAddActivity; it inflates its layout and reuses
 * the add-immunity title.
 */
package com.taltatia.ddoctor.health;

import android.os.Bundle;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;

public class ImmunityDateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_immunity_date);
		setTitle(R.string.immunity_add);
	}
}
