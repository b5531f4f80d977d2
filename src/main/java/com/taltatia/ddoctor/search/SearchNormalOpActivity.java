/*
 * Shows a list of wiki entries of one type, chosen by an int intent extra, first from a per-type
 * file cache and then from a network fetch that replaces it. onCreate builds the list, fills it
 * from the cache, then posts a request if a connection exists. onResponse parses the reply, sorts
 * the entries by sub_type, shows them and rewrites the cache. Tapping a row opens a detail screen
 * with the entry's wid and title, while onResume and onPause report page start and end to
 * analytics.
 */
package com.taltatia.ddoctor.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.SearchWikiListModel;
import com.taltatia.ddoctor.model.Wiki;
import com.taltatia.ddoctor.model.WikiType;
import com.taltatia.ddoctor.search.adapter.SearchNormalOpListAdapter;
import com.taltatia.ddoctor.utils.DirectoryUtils;
import com.taltatia.ddoctor.utils.FileCacheUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchNormalOpActivity extends BaseActivity implements Response.Listener<String>,Response.ErrorListener{
	SearchNormalOpListAdapter opAdapter;
	Context mContext;
	ListView oplist;
	/**
	 * Holds the "wiky" extra, or 0 when it is absent. It is compared with WikiType ordinals,
	 * appended to the cache file name and sent as the request's type parameter.
	 */
	int wikytype;
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search_normal_op);
		final BaseTitleBar titleView = (BaseTitleBar) this
				.findViewById(R.id.title_bar);
		titleView.setTitle(R.string.search_normal_op);
		wikytype = this.getIntent().getIntExtra("wiky",0);
		// The title starts as the normal-op string and is replaced only for the PHY or MAINTAIN
		// ordinals, so any other value keeps the default.
		if(wikytype == WikiType.PHY.ordinal()){
			titleView.setTitle(R.string.search_phy);
		}
		if(wikytype == WikiType.MAINTAIN.ordinal()){
			titleView.setTitle(R.string.search_maintain);
		}
		List<Wiki> list = new ArrayList<Wiki>();
		opAdapter = new SearchNormalOpListAdapter(this,list);
		oplist = (ListView)findViewById(R.id.searchnormaloplist);
		oplist.setAdapter(opAdapter);
		mContext = this;
		oplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Wiki item = (Wiki) opAdapter.getItem(position);
				Intent it=new Intent(mContext,SearchNormalOpResultDetailsActivity.class);
				it.putExtra("wid", item.wid);
				// The title extra is added only when non-empty, so the detail screen gets no title
				// key otherwise.
				if(!TextUtils.isEmpty(item.title)){
					it.putExtra("title", item.title);
				}
				startActivity(it);
			}
		});
		// The cache is read before the request so stored entries show while loading, and a later
		// successful response replaces them.
		readCacheData();
		
		// With no connection, only cached data is shown and no request is made.
		if(Utils.isNetworkConnected(mContext) || Utils.isWifiConnected(mContext)){
			request();
		}else{
			Utils.showToast(mContext, "没有网络连接 请稍后再试");
		}
		
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Any type other than PHY, including MAINTAIN and the default 0, is reported under the
		// second page name.
		if(wikytype == WikiType.PHY.ordinal()){
			MobclickAgent.onPageStart("page_xinweixinli_list");
		}else{
			MobclickAgent.onPageStart("page_yanghu_list");
		}
	}

	@Override
    protected void onPause() {
		super.onPause();
		if(wikytype == WikiType.PHY.ordinal()){
			MobclickAgent.onPageEnd("page_xinweixinli_list");
		}else{
			MobclickAgent.onPageEnd("page_yanghu_list");
		}
	}
	
	public void readCacheData() {
		// The type number is appended to the name, so each type has its own cache file; for
		// example, type 2 ends in "2".
		String filename = DirectoryUtils.getDataCacheDir(mContext)
				+ FileCacheUtils.NORMAL_OP_LIST_FILE + wikytype;
		File file = new File(filename);
		if (file.exists()) {
			Object obj = FileCacheUtils.getMapCacheFile(filename);
			// Entries are shown only if the file reads as a map and holds a non-empty list under
			// the list key.
			if (obj instanceof Map<?, ?>) {
				Map<String, List<Wiki>> map = (Map<String, List<Wiki>>) FileCacheUtils.getMapForListCacheFile(filename);
				List<Wiki> wikiList = map
						.get(FileCacheUtils.NORMAL_OP_LIST);
				if (wikiList != null && wikiList.size() > 0) {
					opAdapter.updateListView(wikiList);
				}
			}
		}
	}
	
	public void saveCacheData(List<Wiki> wikiList) {
		String filename = DirectoryUtils.getDataCacheDir(mContext)
				+ FileCacheUtils.NORMAL_OP_LIST_FILE + wikytype;
		Map<String, List<Wiki>> map = new HashMap<String, List<Wiki>>();
		map.put(FileCacheUtils.NORMAL_OP_LIST, wikiList);
		FileCacheUtils.savaMapForListCacheFile(map, filename);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// A failed request only hides the loading view, so the list keeps whatever the cache
		// supplied.
		hideLoadingView();
	}

	@Override
	public void onResponse(String response) {
		hideLoadingView();
		if (!TextUtils.isEmpty(response)) {

			try {
				JSONObject jsonResponse = new JSONObject(response);
				// A missing errNo defaults to -1, so only an explicit 0 counts as success.
				int code = jsonResponse.optInt("errNo", -1);
				if (code == 0) {
					
					Gson gson = new Gson();
					SearchWikiListModel searchwiky= gson.fromJson(response, SearchWikiListModel.class);
					List<Wiki> wikiList = searchwiky.data.wiki;
					if (wikiList != null) {
						Collections.sort(wikiList,new OpComparator());
					}
					// An empty list is neither shown nor saved, so an empty reply leaves the
					// earlier cache in place.
					if (wikiList != null && wikiList.size() > 0) {
						opAdapter.updateListView(wikiList);
						saveCacheData(wikiList);
					}
					
				}
			} catch (JSONException e) {
			}

		}

	}
	
	private void request() {

		// The token and type go in the query string, and the params map stays empty.
		StringBuilder builder = new StringBuilder("https://app.vetdoctor.example/wiki/v1/list");
		builder.append("?DUID=").append(
				Config.getUserToken(this));
		builder.append("&type=").append(
				""+wikytype);
		Map<String, String> params = new HashMap<String, String>();
		NetworkRequest.post(builder.toString(), params, this, this);
		this.showLoadingView();
	}
	
	public class OpComparator implements Comparator<Wiki> {
		@Override
		public int compare(Wiki o1, Wiki o2) {
			// Orders entries by ascending sub_type; for example, 1 against 3 gives -1, so 1 comes
			// first. Equal values return 0, and Collections.sort is stable, so they keep the
			// server's order.
			return o1.sub_type < o2.sub_type ? -1 : o1.sub_type == o2.sub_type ? 0
					: 1;
		}

	}
}
