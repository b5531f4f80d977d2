/*
 * Shows a wiki page in a WebView that serves as the content of a left SlidingMenu, whose list
 * holds the page's catalog entries. The page is first loaded in cache-else-network mode. When it
 * finishes loading and a connection is up, it is reloaded with no cache, and in no-cache mode the
 * script getCatalog is called. The page answers through alert() with a JSON array, which the
 * chrome client parses into the menu adapter. Tapping a menu row calls goCatalog with that row's
 * position, and the title bar's right icon opens or closes the menu.
 */
package com.taltatia.ddoctor.search;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.WikiType;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.slidingmenu.SlidingMenu;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchNormalOpResultDetailsActivity extends BaseActivity {

	private int mMenuWidth;
	WebView contentView;
	SearchMenuListAdapter menuAdp;
	View leftMenu;
	List<String> listmenudata;
    private SlidingMenu mSlidingMenu;
    /**
     * Holds a WikiType ordinal read from the "wiky" extra, which defaults to 0.
     */
    int wikytype;
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search_normal_op_result_details_slideleftmenu);
		final BaseTitleBar titleView = (BaseTitleBar) this
				.findViewById(R.id.title_bar);
		titleView.setTitle(R.string.search_normal_op);
		
		// Title precedence is set by call order: each later setTitle wins. For example, a PHY
		// ordinal together with a non-empty "title" extra ends with that extra as the title.
		wikytype = this.getIntent().getIntExtra("wiky",0);
		if(wikytype == WikiType.PHY.ordinal()){
			titleView.setTitle(R.string.search_phy);
		}
		if(wikytype == WikiType.MAINTAIN.ordinal()){
			titleView.setTitle(R.string.search_maintain);
		}
		Bundle bun = this.getIntent().getExtras();
		if(bun != null){
			String title = bun.getString("title");
			if(!TextUtils.isEmpty(title)){
				titleView.setTitle(title);
			}
		}
		
		titleView.setRightIcon(R.drawable.icon_more_sandian);
		//Content View
		contentView=(WebView) this.getLayoutInflater().inflate(R.layout.layout_search_normal_op_result_details_content, null);  
		// JavaScript must be enabled because the catalog is fetched through the javascript: calls
		// and the alert() bridge.
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		contentView.getSettings().setAppCacheEnabled(true);
		// 50*1024*1024 is 52,428,800 bytes.
		contentView.getSettings().setAppCacheMaxSize(50*1024*1024);
		contentView.setWebViewClient(new MyWebClient());
		contentView.setWebChromeClient(new MyWebChromeClient());
		
		// With no "wid" extra the value stays -1, so nothing is loaded, and the content and the
		// menu stay empty.
		int wid = this.getIntent().getIntExtra("wid",-1);
		if(wid != -1){
			getUrlData("http://app.vetdoctor.example/wiki/v1/page?wid="+wid);
		}
		//Menu View
		leftMenu=getLayoutInflater().inflate(R.layout.layout_search_result_details_menu, null);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// The menu takes 450/640 of the screen width. For example, 1080 px gives 759.375, which is
		// truncated to 759.
		mMenuWidth = (int) (screenWidth * 450.0f / 640.0f);
		mSlidingMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
		float density = getResources().getDisplayMetrics().density;
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setMenu(leftMenu);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow_left);
		// Converts 8 dp to pixels, rounding to nearest. With density 2, 16.5 becomes 16.
		mSlidingMenu.setShadowWidth((int) (8 * density + 0.5f));
		mSlidingMenu.setBehindWidth(mMenuWidth);
		mSlidingMenu.setContent(contentView);
		
		ListView listMenu=(ListView) leftMenu.findViewById(R.id.searchsickleftmenulist);
		listmenudata=new ArrayList<String>();
		menuAdp=new SearchMenuListAdapter(this, listmenudata);
		
		listMenu.setAdapter(menuAdp);
		
		listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is passed as a quoted string, so the third row sends
				// goCatalog('2').
				contentView.loadUrl("javascript:goCatalog('"+position+"')");
			}
		});
		
	}

	@Override
	public void onRightViewClicked(View v) {
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.toggle();
		} else {
			mSlidingMenu.showMenu();
		}
	}
	
	public void getUrlData(String url){
		
		// The cache mode is set before loading, and onPageFinished reads this mode to tell the
		// first pass from the reload.
		contentView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		contentView.loadUrl(url);    
	}
	
	
	class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
			// the page reports its catalog entries as a JSON array through alert()
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<String>>(){}.getType();
			// The message replaces the list reference, and the adapter is given the new list.
			listmenudata = gson.fromJson(message, listType);
			menuAdp.updateListView(listmenudata);
			// Confirming and returning true keeps the WebView from showing its own dialog and lets
			// the page's alert() return.
			result.confirm();
			return true;
		}
	}
	
	class MyWebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView webview, String url) {

			// 第一次网络不好时处理
			super.onPageFinished(webview, url);

			// On the first pass with a connection, the mode switches to no-cache and the same URL
			// reloads. The check below then also passes in this same call, so getCatalog runs on
			// both passes. Offline, the mode never changes and getCatalog is never called.
			if (webview.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
				if (Utils.isNetworkConnected(SearchNormalOpResultDetailsActivity.this) 
						|| Utils.isWifiConnected(SearchNormalOpResultDetailsActivity.this)) {
					webview.getSettings()
							.setCacheMode(
									WebSettings.LOAD_NO_CACHE);
					webview.loadUrl(url);
				}
			}
			// js方法执行。
			if (webview.getSettings().getCacheMode() == WebSettings.LOAD_NO_CACHE) {
				
				webview.loadUrl("javascript:getCatalog('true')");
				
			}
		}
	}
	
	public final class SearchMenuListAdapter extends BaseAdapter {
		private List<String> list = null;
		private Context mContext;

		public SearchMenuListAdapter(Context mContext, List<String> list) {
			this.mContext = mContext;
			this.list = list;

		}

		/**
		 * Swaps in the given list rather than copying it, then asks the list view to redraw.
		 */
		public void updateListView(List<String> list) {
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {
			ViewHolder viewHolder = null;
			// A recycled row already carries its ViewHolder as its tag, so only new rows are
			// inflated and looked up.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_search_result_details_menu_item, null);
				viewHolder.dataitem = (TextView) convertView.findViewById(R.id.searchmenuitem);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.dataitem.setText((String) getItem(position));
			return convertView;
		}
		
		final class ViewHolder {
			TextView dataitem;
			
		}		

	}
}
