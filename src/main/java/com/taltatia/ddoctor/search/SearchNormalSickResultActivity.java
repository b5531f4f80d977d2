/*
 * Shows a result screen for one disease: the title comes from the launching intent, while the
 * heading, the description text and a list of 30 identical drug rows are set in code. startDetails
 * opens the details activity and passes on every extra this screen received.
 */
package com.taltatia.ddoctor.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.SearchNormalSickResultItem;
import com.taltatia.ddoctor.search.adapter.SearchNormalSickResultListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchNormalSickResultActivity extends BaseActivity {
	private Context mContext;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, so it comes first here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_search_normal_sick_result);
		
		BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		titleView.setTitle(getResources().getString(R.string.search_search));
		
		// The launching intent must carry extras, because getExtras() returning null would throw
		// here.
		String sicktitle = getIntent().getExtras().getString("sicktitile");
		TextView titleSickName = (TextView) findViewById(R.id.searchsickname);
		titleSickName.setText(sicktitle);
		
		TextView title = (TextView) findViewById(R.id.seachedittxttitle);
		title.setText("犬细小病");
		TextView area = (TextView) findViewById(R.id.searchedittxtarea);
		area.setText("犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病犬细小病。");
		ListView listview = (ListView)findViewById(R.id.searchuseabledruglist);
		List<SearchNormalSickResultItem> list = new ArrayList<SearchNormalSickResultItem>();
		for(int i=0;i<30;i++){
			SearchNormalSickResultItem item = new SearchNormalSickResultItem();
			item.drupname = "乳酸钠林格式液150m";
			item.advise = "(20个专家推荐)";
			list.add(item);
		}
		SearchNormalSickResultListAdapter adp = new SearchNormalSickResultListAdapter(this,list);
		listview.setAdapter(adp);
		// mContext is only assigned at the end of onCreate, and startDetails relies on it having
		// been set.
		mContext = this;
	}

	public void startDetails(View v){
		Intent it = new Intent(mContext,SearchNormalSickResultDetailsActivity.class);
		// This copies every extra of the incoming intent, including "sicktitile", onto the new
		// intent.
		it.putExtras(getIntent());
		startActivity(it);
	}
}
