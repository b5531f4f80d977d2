/*
 * Runs a search over wiki entries and opens the matching detail screen for a chosen result. A term
 * typed in the SearchEditText or picked from its history list is posted as a "tag" parameter
 * through NetworkRequest, with this activity as both response and error listener. Each response
 * replaces the adapter's list, and the item click handler routes by the entry's type. Callers call
 * showLoadingView when a request starts; only a response that carries data calls hideLoadingView,
 * and any other outcome calls setError.
 */
package com.taltatia.ddoctor.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.model.SearchWikiSearchListModel;
import com.taltatia.ddoctor.model.WikiType;
import com.taltatia.ddoctor.search.searcheditbar.SearchEditText;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the Volley listeners itself, so each request reports back to onResponse or
 * onErrorResponse. The history callback lets a tapped history entry start a search.
 */
public class SearchSearchActivity extends BaseActivity
	implements Response.Listener<SearchWikiSearchListModel>, Response.ErrorListener
,SearchEditText.ClickHisListItemCallBack{
	
	Context mContext;
	
	SearchEditText searchedit;

	/**
	 * Created in onCreate with an empty list. Each response swaps in a whole new list rather than
	 * appending to it.
	 */
	SearchSearchListAdapter searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mContext=this;
        setContentView(R.layout.layout_search_search);
		setTitle(getResources().getString(R.string.search_search));
		
		searchedit=(SearchEditText)findViewById(R.id.searchtxtEdit);
		// Turns on the history list and registers this activity, so that tapping an entry reaches
		// listItemclick.
		searchedit.setShowhislogList(true);
		searchedit.setClickHisListItemCallBack(this);

        List<SearchWikiSearchListModel.WikiSearch> list = new ArrayList<SearchWikiSearchListModel.WikiSearch>();
        searchAdapter = new SearchSearchListAdapter(this,list);
		
		ListView searchlist=(ListView)findViewById(R.id.search_search_list);
		searchlist.setAdapter(searchAdapter);
		searchlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The type is compared with WikiType ordinals in separate if statements, so a type
				// matching none of them opens nothing. Hospitals pass hid instead of wid. PHY and
				// MAINTAIN reuse the operation screen and add "wiky" with their own ordinal, which
				// OPERATION leaves out.
				SearchWikiSearchListModel.WikiSearch item= (SearchWikiSearchListModel.WikiSearch) searchAdapter.getItem(position);
				
				if(WikiType.DISEASE.ordinal()==item.type){
					Intent it = new Intent(mContext, SearchNormalSickResultDetailsActivity.class);
					Bundle b = new Bundle();
					b.putString("sicktitile", item.title);
					b.putInt("sickwid", item.wid);
					it.putExtras(b);
					startActivity(it);
				}
				if(WikiType.OPERATION.ordinal()==item.type){
					Intent it = new Intent(mContext, SearchNormalOpResultDetailsActivity.class);
					it.putExtra("wid", item.wid);
					startActivity(it);
				}
				if(WikiType.HOSPITAL.ordinal()==item.type){
					Intent it = new Intent(mContext, HospitalDetailActivity.class);
					Bundle b = new Bundle();
					b.putInt("hid", item.hid);
					it.putExtras(b);
					startActivity(it);
				}
				if(WikiType.PHY.ordinal()==item.type){
					Intent it = new Intent(mContext, SearchNormalOpResultDetailsActivity.class);
					it.putExtra("wid", item.wid);
					it.putExtra("wiky",WikiType.PHY.ordinal());
					startActivity(it);
				}
				if(WikiType.MAINTAIN.ordinal()==item.type){
					Intent it = new Intent(mContext, SearchNormalOpResultDetailsActivity.class);
					it.putExtra("wid", item.wid);
					it.putExtra("wiky",WikiType.MAINTAIN.ordinal());
					startActivity(it);
				}
			}
		});
		
		Button searchbutton=(Button)findViewById(R.id.searchFindButton);
		searchbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Trimming means input of only spaces does nothing. Otherwise the term is saved to
				// history before the request is sent.
				String searchdata=searchedit.getText().toString().trim();
				if(!searchdata.equals("")) {
					searchedit.saveHisData();
					request(searchdata);
				}
			}
		});
    }

	/**
	 * Keeps the list reference it is given. updateListView replaces that reference and redraws the
	 * rows.
	 */
	public class SearchSearchListAdapter extends BaseAdapter {
		private List<SearchWikiSearchListModel.WikiSearch> list = null;

		private Context mContext;

		public SearchSearchListAdapter(Context mContext, List<SearchWikiSearchListModel.WikiSearch> list) {
			this.mContext = mContext;
			this.list = list;
		}

		public void updateListView(List<SearchWikiSearchListModel.WikiSearch> list){
			this.list = list;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, because entries carry no stable id that the adapter uses
			// here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates a row only when there is no recycled view to reuse. The ViewHolder kept in
			// the tag saves a findViewById call on each later bind.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.layout_search_search_list_item, null);
				viewHolder.datatitle=(TextView)convertView.findViewById(R.id.search_search_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			SearchWikiSearchListModel.WikiSearch item = (SearchWikiSearchListModel.WikiSearch) getItem(position);

			viewHolder.datatitle.setText(item.title);
			return convertView;
		}

		final class ViewHolder {
			TextView datatitle;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		setError();
	}

	@Override
	public void onResponse(SearchWikiSearchListModel response) {
		// A missing response or missing data goes to setError, and the loading view is left as it
		// is.
		if(response != null && response.data != null) {
			List<SearchWikiSearchListModel.WikiSearch> wikiList = response.data.wiki;
			if(wikiList != null && wikiList.size() > 0) {
				searchAdapter.updateListView(wikiList);
			} else {
				Utils.showToast(this, R.string.search_no_result_tips);
				// An empty list replaces the earlier results, so rows from a previous search do
				// not stay on screen under the no-result toast.
				searchAdapter.updateListView(new ArrayList<SearchWikiSearchListModel.WikiSearch>());
			}
			hideLoadingView();
		} else {
			setError();
		}
	}

	private void request(String tag) {
		// Every search goes to this one endpoint with a single "tag" parameter.
		StringBuilder builder=new StringBuilder("http://api.service.example/wiki/v1/search"); 
		Map<String,String> params = new HashMap<String,String>();
		String tagdata=tag;
		// a trailing underscore makes every underscore in the tag escaped
		if(tag.endsWith("_"))
			tagdata=tag.replace("_", "[_]1");
		params.put("tag", tagdata);
		NetworkRequest.post(builder.toString(), params, SearchWikiSearchListModel.class, this, this);
		// Shown after the post is queued. The result arrives later through onResponse or
		// onErrorResponse.
		showLoadingView();
	}

	@Override
	public void listItemclick(String itemStr) {
		request(itemStr);
	}
}
