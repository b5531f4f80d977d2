/*
 * Shows a drug search result screen in full screen with no window title. The title bar gets the
 * search label, one text view gets the drug name passed in the launching intent, a heading and a
 * body get fixed text, and a list shows three identical related-question rows through its adapter.
 * startDetails opens the details screen using the context that is stored at the end of onCreate.
 */
package com.taltatia.ddoctor.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.search.adapter.SearchNormalDrugResultListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchNormalDrugResultActivity extends BaseActivity {

	private Context mContext;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		// Window features have to be requested before content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_search_normal_drug_result);
		final BaseTitleBar titleView = (BaseTitleBar) this
				.findViewById(R.id.title_bar);
		titleView.setTitle(this.getResources().getString(R.string.search_search));
		
		Bundle extra=this.getIntent().getExtras();
		// The key is spelled "drugtitile" and has to match, letter for letter, the key that the
		// launching code puts in the extras.
		String sicktitle= extra.getString("drugtitile");
		TextView titleSickName=(TextView) this.findViewById(R.id.searchdrugname);
		titleSickName.setText(sicktitle);
		
		((TextView) this.findViewById(R.id.seachedittxttitle)).setText("乳酸钠林格氏液");
		((TextView) this.findViewById(R.id.searchedittxtarea)).setText("乳酸钠林格氏液乳酸钠林格氏液乳酸钠林格氏液乳酸钠林格氏液乳酸钠林格氏液"
				+"乳酸钠林格氏液乳酸钠林格氏液乳酸钠林格氏液乳酸钠林格氏液乳酸钠林格氏液"+"乳酸钠林格氏液乳酸钠林格氏液乳酸钠林格氏液乳酸钠林格氏液。");
		
		ListView listview=(ListView) this.findViewById(R.id.searchrelatedquestionlist);
		List<String> list=new ArrayList<String>();
		for(int i=0;i<3;i++){
			list.add("在生理盐水中假如氯化钾液可用吗?");
		}
		SearchNormalDrugResultListAdapter adp=new SearchNormalDrugResultListAdapter(this, list);
		listview.setAdapter(adp);
		
		mContext = this;
		
	}
	
	public void startDetails(View v){
		Intent it=new Intent(mContext,SearchNormalDrugResultDetailsActivity.class);
		startActivity(it);
	}

}
