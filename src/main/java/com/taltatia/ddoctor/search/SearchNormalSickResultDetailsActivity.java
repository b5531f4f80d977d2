/*
 * Shows the detail entries of one item, whose int id arrives in the launching intent, in a list
 * backed by an adapter created before anything fills it. The list is filled first from a file
 * cache that maps the id, as a string, to its detail list. Then, when a connection is present, a
 * POST fetches fresh data. A good response replaces the list and is written back to the cache, and
 * errors go to setError.
 */
package com.taltatia.ddoctor.search;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.SearchWikiDetailModel;
import com.taltatia.ddoctor.model.SearchWikiDetailModel.Detail;
import com.taltatia.ddoctor.model.SearchWikiDetailModel.Wiki;
import com.taltatia.ddoctor.search.adapter.SearchNormalSickResultDetailsListAdapter;
import com.taltatia.ddoctor.utils.DirectoryUtils;
import com.taltatia.ddoctor.utils.FileCacheUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchNormalSickResultDetailsActivity extends BaseActivity implements Response.Listener<SearchWikiDetailModel>,Response.ErrorListener {

	/**
	 * Shared by the cache read and the network response, each of which replaces its contents, so
	 * it must exist before readListCacheData runs.
	 */
	SearchNormalSickResultDetailsListAdapter adp;
	/**
	 * Taken from the extras under "sickwid"; sent as the request parameter and, as a decimal
	 * string, used as the cache key, e.g. 42 becomes "42".
	 */
	int wid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.layout_search_normal_sick_result_details_content);
		
		BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		titleView.setTitle(getResources().getString(R.string.search_normal_sick));
		
		Bundle bundle = getIntent().getExtras();
		String sicktitle = bundle.getString("sicktitile");
		wid = bundle.getInt("sickwid");
		TextView titleview = (TextView)findViewById(R.id.searchnormalsickresultdetailstitle);
		titleview.setText(sicktitle);
		ListView listview = (ListView)findViewById(R.id.searchnormalsickresultdetailslist);
		
		
		List<Detail> list = new ArrayList<Detail>();
		adp =new SearchNormalSickResultDetailsListAdapter(this,list);
		listview.setAdapter(adp);
		
		// Cached entries appear at once; a later network response overwrites them.
		readListCacheData(""+wid);
		
		if (Utils.isNetworkConnected(this) || Utils.isWifiConnected(this)) {
			request(wid);
		} else {
			// Offline, no request is made and any cached list stays shown.
			Utils.showToast(this, "没有网络连接 请稍后再试");
		}
		
		
	}
	
	
	@Override
	public void onErrorResponse(VolleyError error) {
		setError();
	}


	@Override
	public void onResponse(SearchWikiDetailModel response) {
		// A null response or null data is handled like a network error.
		if (response != null && response.data != null) {
			Wiki wiki = response.data;
			List<Detail> contentlist = wiki.content;
			// An exception while updating or saving is only printed, and the loading view is still
			// hidden.
			try {
				adp.updateListView(contentlist);
				saveListCacheData(""+wid,contentlist);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideLoadingView();
		} else {
			setError();
		}
	}
	
	private void request(int wid) {
		StringBuilder builder = new StringBuilder("http://app.petdoc.example/wiki/v1/page");
		Map<String, String> params = new HashMap<String, String>();
		params.put("wid", ""+wid);
		NetworkRequest.post(builder.toString(), params, SearchWikiDetailModel.class, this, this);
		// Hidden again in onResponse on success; on failure setError handles the view.
		showLoadingView();
	}
	
	public void readListCacheData(String wid) {
		String filename = DirectoryUtils.getDataCacheDir(this) + FileCacheUtils.NORMAL_SICK_INFO_MAP_FILE;
		File file = new File(filename);
		// The adapter is changed only when the file exists, holds a Map, and has a non-empty list
		// for this id.
		if (file.exists()) {
			Object obj = FileCacheUtils.getMapCacheFile(filename);
			if (obj instanceof Map<?, ?>) {
				Map<String, List<Detail>> map = FileCacheUtils.getMapForListCacheFile(filename);
				List<Detail> list = map.get(wid);
				if (list!=null && list.size()>0) {
					adp.updateListView(list);
				}
				
			}
		}
	}

	public void saveListCacheData(String wid,List<Detail> infolist) {
		String filename = DirectoryUtils.getDataCacheDir(this) + FileCacheUtils.NORMAL_SICK_INFO_MAP_FILE;
		File file = new File(filename);
		// Reading the existing map first keeps other ids' entries; only this id's list is
		// replaced.
		if(file.exists()){
			Map<String, List<Detail>> map = FileCacheUtils.getMapForListCacheFile(filename);
			map.put(wid, infolist);
			FileCacheUtils.savaMapForListCacheFile(map, filename);
		}else{
			Map<String, List<Detail>> map = new HashMap<String, List<Detail>>();
			map.put(wid, infolist);
			FileCacheUtils.savaMapForListCacheFile(map, filename);
		}
	}

}
