/*
 * Shows a searchable, letter-indexed list of disease wiki entries, and either returns the tapped
 * entry to the caller or opens its details screen. onCreate first shows any list cached on disk,
 * then, when a network is available, posts one request (the full list, or a search by tag), and
 * this activity receives the reply as its own Volley listener. Each list, cached or fetched, goes
 * through the same path: titles and wids are turned into SortModel rows by filledData, sorted with
 * PinyinComparator and handed to SortAdapter. A fetched list is written back to the cache file,
 * and the search box and side bar work on SourceDateList.
 */
package com.taltatia.ddoctor.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.SearchWikiListModel;
import com.taltatia.ddoctor.model.Wiki;
import com.taltatia.ddoctor.model.WikiType;
import com.taltatia.ddoctor.search.searcheditbar.SearchEditText;
import com.taltatia.ddoctor.search.searcheditbar.SideBar;
import com.taltatia.ddoctor.search.searcheditbar.SortAdapter;
import com.taltatia.ddoctor.search.searcheditbar.SortModel;
import com.taltatia.ddoctor.utils.CharacterParser;
import com.taltatia.ddoctor.utils.DirectoryUtils;
import com.taltatia.ddoctor.utils.FileCacheUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.PinyinComparator;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchNormalSickActivity extends BaseActivity implements Response.Listener<SearchWikiListModel>, Response.ErrorListener {

	private ListView sortListView;
	private SearchEditText mClearEditText;
	private SearchNormalSickActivity mActivity;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Full, sorted and unfiltered row list; filterData always filters from this list, so typing
	 * never loses rows.
	 */
	private List<SortModel> SourceDateList;
	private Context mContext;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	/**
	 * Raw entries from the cache or the latest reply; wikimap indexes the same entries by wid so a
	 * tapped row can be mapped back to its full Wiki.
	 */
	List<Wiki> wikilist;
	SparseArray<Wiki> wikimap;
	boolean isByQuestion = false;
	String BY_QUESTION = "BY_QUESTION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String tag = getIntent().getStringExtra("tag");
		// isByQuestion becomes true only when the extra keyed "BY_QUESTION" holds that same
		// string.
		if(getIntent().getExtras()!=null)
			if(BY_QUESTION.equals(getIntent().getExtras().getString(BY_QUESTION)))
				this.isByQuestion = true;
		
		setContentView(R.layout.layout_search_normal_sick);
		BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		titleView.setTitle(getResources().getString(R.string.search_normal_sick));

		wikilist = new ArrayList<Wiki>();
		wikimap = new SparseArray<Wiki>();
		// initViews must run first: it sets mContext and creates the adapter and parser, which
		// readListCacheData and the network check both use.
		initViews();
		readListCacheData();

		if (Utils.isNetworkConnected(mContext) || Utils.isWifiConnected(mContext)) {
			if (tag == null || "".equals(tag)) {
				request();
			} else {
				requestByTag(tag);
			}
		} else {
			Utils.showToast(mContext, "没有网络连接 请稍后再试");
		}

	}

	private void initViews() {
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		mContext = this;
		mActivity = this;

		// 设置侧边栏触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1 && position <= sortListView.getCount()) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(isByQuestion){
					Intent it = new Intent();
					Bundle b = new Bundle();
					if (wikilist != null && wikilist.size() > position) {
						// The position indexes the adapter's current, possibly filtered, rows, so
						// the wid is read from that row and resolved through wikimap. If the size
						// check fails, the result is still RESULT_OK, but with an empty bundle.
						int wid = ((SortModel) adapter.getItem(position)).getWid();
						b.putSerializable("NormalSickItem", wikimap.get(wid));
					}
					it.putExtras(b);
					mActivity.setResult(Activity.RESULT_OK, it);
					mActivity.finish();
				}else{
					Intent it = new Intent(mContext, SearchNormalSickResultDetailsActivity.class);
					Bundle b = new Bundle();
					b.putString("sicktitile", ((SortModel) adapter.getItem(position)).getName());
					b.putInt("sickwid", ((SortModel) adapter.getItem(position)).getWid());
					it.putExtras(b);
					startActivity(it);
				}
				
			}
		});

		mClearEditText = (SearchEditText) findViewById(R.id.searchtxtEdit);

		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Empty arrays produce an empty list, so the adapter exists before any cached or network
		// data reaches it.
		SourceDateList = filledData(new String[] {}, new int[] {});
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortAdapter(this, SourceDateList);
		sortListView.setAdapter(adapter);

	}

	/**
	 * date and widdata are parallel arrays, so widdata must be at least as long as date. The sort
	 * letter is the first pinyin character in upper case: a title whose pinyin starts with "b"
	 * gets "B", and one whose pinyin starts with a digit or symbol gets "#".
	 */
	private List<SortModel> filledData(String[] date, int[] widdata) {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		for (int i = 0; i < date.length; i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(date[i]);
			sortModel.setWid(widdata[i]);
			// 汉字转换成拼音
			String sortString = characterParser.getSelling(date[i]).substring(0, 1).toUpperCase();

			// 正则表达式（正则表达是用于匹配字符串），判断字符串是不是字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * 根据输入的内容过滤列表项
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		// Clearing the box shows the full source list again.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : SourceDateList) {
				String name = sortModel.getName();
				// A row matches when its name contains the input, or when its pinyin starts with
				// it. For example, typing "b" keeps every name whose pinyin begins with "b".
				if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}
		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		setError();
	}

	@Override
	public void onResponse(SearchWikiListModel response) {
		// A reply that has data but an empty list still hides the loader; the rows shown before
		// (for example from the cache) stay on screen and the cache is not overwritten.
		if (response != null && response.data != null) {
			wikilist = response.data.wiki;
			if (wikilist != null && wikilist.size() > 0) {
				String[] strdata = new String[wikilist.size()];
				int[] widdata = new int[wikilist.size()];
				for (int i = 0; i < wikilist.size(); i++) {
					Wiki wiki = wikilist.get(i);
					strdata[i] = wiki.title;
					widdata[i] = wiki.wid;
					// wikimap is never cleared, so entries from the cache stay in it, and a
					// repeated wid replaces the earlier entry.
					wikimap.put(wiki.wid, wiki);
				}
				SourceDateList = filledData(strdata, widdata);
				// 根据a-z进行排序源数据
				Collections.sort(SourceDateList, pinyinComparator);
				adapter.updateListView(SourceDateList);
				saveListCacheData(wikilist);

			}
			hideLoadingView();
		} else {
			setError();
		}
	}

	private void request() {
		StringBuilder builder = new StringBuilder("http://app.petdoc.example/wiki/v1/list");
		// The user token and the ordinal of WikiType.DISEASE go in the query string, while the
		// POST body map stays empty.
		builder.append("?DUID=").append(Config.getUserToken(this));
		builder.append("&type=").append("" + WikiType.DISEASE.ordinal());
		Map<String, String> params = new HashMap<String, String>();
		NetworkRequest.post(builder.toString(), params, SearchWikiListModel.class, this, this);
		showLoadingView();
	}

	private void requestByTag(String tag) {
		Map<String, String> params = new HashMap<String, String>();
		// Unlike request, the tag search sends its only argument in the POST body.
		params.put("tag", tag);
		NetworkRequest.post("http://app.petdoc.example/wiki/v2/searchtag", params, SearchWikiListModel.class, this, this);
		showLoadingView();
	}

	public void readListCacheData() {
		String filename = DirectoryUtils.getDataCacheDir(mContext) + FileCacheUtils.NORMAL_SICK_LIST_FILE;
		File file = new File(filename);
		// Nothing happens without a cache file, if the stored object is not a Map, or if the list
		// under NORMAL_SICK_LIST is missing or empty.
		if (file.exists()) {
			Object obj = FileCacheUtils.getMapCacheFile(filename);
			if (obj instanceof Map<?, ?>) {
				Map<String, List<Wiki>> map = FileCacheUtils.getMapForListCacheFile(filename);
				List<Wiki> wikiList = map.get(FileCacheUtils.NORMAL_SICK_LIST);
				if (wikiList != null && wikiList.size() > 0) {
					String[] strdata = new String[wikiList.size()];
					int[] widdata = new int[wikiList.size()];
					for (int i = 0; i < wikiList.size(); i++) {
						Wiki wiki = wikiList.get(i);
						strdata[i] = wiki.title;
						widdata[i] = wiki.wid;
						wikimap.put(wiki.wid, wiki);
					}
					wikilist = wikiList;
					SourceDateList = filledData(strdata, widdata);
					// 根据a-z进行排序源数据
					Collections.sort(SourceDateList, pinyinComparator);
					adapter.updateListView(SourceDateList);
				}
			}
		}
	}

	public void saveListCacheData(List<Wiki> wikiList) {
		// Writes to the same file and key that readListCacheData reads, so the next launch shows
		// this list before the network reply arrives.
		String filename = DirectoryUtils.getDataCacheDir(mContext) + FileCacheUtils.NORMAL_SICK_LIST_FILE;
		Map<String, List<Wiki>> map = new HashMap<String, List<Wiki>>();
		map.put(FileCacheUtils.NORMAL_SICK_LIST, wikiList);
		FileCacheUtils.savaMapForListCacheFile(map, filename);
	}
}
