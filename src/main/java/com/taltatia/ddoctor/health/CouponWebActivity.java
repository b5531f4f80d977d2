/*
 * Shows a web page in an in-app WebView whose title bar depends on the integer "from" extra: code
 * 500 adds favorite and share buttons for a topic article, and every other code hides the right
 * view. onCreate reads the extras, builds the title bar and calls getUrlData. Page scripts reach
 * the screen through the "Android" bridge object, which can share, open the ask or post screens,
 * open topic lists and articles, or close the screen. The favorite button toggles hasfavor through
 * requestAddFollow and requestDelFollow, which post to the same endpoint with different "type"
 * values and report the change with setResult.
 */
package com.taltatia.ddoctor.health;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.EditPostActivity;
import com.taltatia.ddoctor.activity.TopicDetailsListActivity;
import com.taltatia.ddoctor.ask.AskActivity;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.TopiclDetailListModel;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.widget.CustomSwipeToRefresh;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponWebActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	private Context mContext;
	private String url;
	private int mfrom;
	private WebView mWebView;
	/**
	 * The "from" codes 100 and 102 are compared against these fields, while 101 and 500 appear as
	 * literals in onCreate.
	 */
	private int mIfawActivity = 100;
	private int mRecentAcActivity = 102;
	private CustomSwipeToRefresh mRefreshLayout;
	private ImageView noNet;
	private String name;
	private ImageView colletionView;
	private String wid;
	private long uid;
	private Dialog dialog;

	/**
	 * -1 until onCreate sets it for code 500; 0 means not favorited and 1 means favorited, and
	 * onClick treats any value above 0 as favorited.
	 */
	private int hasfavor = -1;
	private String wxurl;
	private String topicid;

	@SuppressLint("JavascriptInterface") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_coupon_web);
		
		BaseTitleBar titleObj = (BaseTitleBar) findViewById(R.id.title_bar);
		mRefreshLayout = (CustomSwipeToRefresh) findViewById(R.id.swipe_fresh_layout);
		mRefreshLayout.setColorScheme(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);
		Intent intent = getIntent();
		// -1 when the extra is missing, which falls through to the final else and hides the right
		// view.
		mfrom = intent.getIntExtra("from", -1);
		
		url = intent.getStringExtra("url");
		name = intent.getStringExtra("name");

		titleObj.setRightIcon(R.drawable.icon_share_nav);

		if(mfrom == mIfawActivity) {
			titleObj.setRightViewVisible(false);
		} else if(mfrom == 101){
			titleObj.setRightViewVisible(false);
		} else if(mfrom == mRecentAcActivity){
			titleObj.setRightViewVisible(false);
			
		} else if(mfrom == 500){
			// topic article: show favorite and share buttons
			titleObj.setRightViewVisible(true);
			View rightView = View.inflate(mContext, R.layout.topic_web_title_rightview, null);
			colletionView = (ImageView) rightView.findViewById(R.id.icon_topicdetail_collotion);
			colletionView.setOnClickListener(this);
			rightView.findViewById(R.id.icon_share_view).setOnClickListener(this);
			titleObj.setRightView(rightView);
			
			// With a serialized item, its fields override the url and name extras read above;
			// without one, the loose extras are used and hasfavor starts at 0.
			TopiclDetailListModel.DetailsData itemData = (TopiclDetailListModel.DetailsData) intent.getSerializableExtra("topic_detail_item");
			if(itemData != null) {
				topicid = String.valueOf(itemData.topic_id);
				// A wid of 0 counts as unset, so the item id becomes the article key, e.g. wid 0
				// with id 57 gives "57".
				if(itemData.wid == 0) {
					wid = String.valueOf(itemData.id);
				}else{
					wid = String.valueOf(itemData.wid);
				}
				hasfavor = itemData.hasfavor;
				url = itemData.url;
				wxurl = itemData.weixin_url;
				name = itemData.title;
			}else {
				url = intent.getStringExtra("url");
				name = intent.getStringExtra("name");
				wxurl = intent.getStringExtra("wxurl");
				wid = intent.getStringExtra("wid");
				topicid = intent.getStringExtra("topicid");
				hasfavor = 0;
			}
			// Only 0 and 1 pick an icon; any other value leaves the default icon from the inflated
			// layout.
			if(hasfavor == 0) {
				colletionView.setImageResource(R.drawable.icon_shoucang_title_1);
			}else if(hasfavor == 1){
				colletionView.setImageResource(R.drawable.icon_shoucang_title_2);
			}
		} else {
			titleObj.setRightViewVisible(false);
		}
		
		mWebView = (WebView) findViewById(R.id.coupon_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setAppCacheEnabled(true);
        // 1024*1024*50 = 52,428,800 bytes, a 50 MB app cache.
        mWebView.getSettings().setAppCacheMaxSize(1024*1024*50);
		mWebView.addJavascriptInterface(new WebAppInterface(), "Android");

		mWebView.setWebViewClient(new MyWebClient());
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //alert
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
                // The dialog uses a fixed centered title and one button with no listener; it is
                // not cancelable, so the button is the way to close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                TextView tv=new TextView(view.getContext());
                tv.setGravity(Gravity.CENTER);
                tv.setText("提示");
                tv.setTextSize(20);
                builder.setCustomTitle(tv).setMessage(message).setPositiveButton("确定", null);
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                // The alert is confirmed at once, so the page script resumes right away instead of
                // waiting for the dialog to close.
                result.confirm();
                return true;
            }
        });
		// The fallback title is only needed when neither the extras nor the topic item gave a
		// name.
		if(name == null) {
			name = getResources().getString(R.string.recent_activity);
		}
		
		// Code 500 leaves the title unset and uses the custom right view instead.
		if(mfrom != 500){
			titleObj.setTitle(name);
		}
		// A null or empty url skips loading, which leaves the WebView blank.
		if(url != null && !"".equals(url)) {
			getUrlData(url);
		}
		
	}
	
	class MyWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// the bridge only for pages of the host the screen opened; other pages still open here
			if(isSameOrigin(url)) {
				view.addJavascriptInterface(new WebAppInterface(), "Android");
			} else {
				view.removeJavascriptInterface("Android");
			}
			view.loadUrl(url);
			// Returning true tells the WebView that this method handled the navigation, because it
			// calls loadUrl itself.
			return true;
		}

		/**
		 * Compares the target with the url field of the activity rather than the page now shown.
		 * Hosts must match ignoring case, and the target scheme must be https or match the
		 * starting scheme.
		 */
		private boolean isSameOrigin(String target) {
			if(CouponWebActivity.this.url == null || target == null) {
				return false;
			}
			Uri base = Uri.parse(CouponWebActivity.this.url);
			Uri dest = Uri.parse(target);
			String scheme = dest.getScheme();
			return base.getHost() != null && base.getHost().equalsIgnoreCase(dest.getHost())
					&& scheme != null && ("https".equalsIgnoreCase(scheme) || scheme.equalsIgnoreCase(base.getScheme()));
		}
	}

	@Override 
	public void onClick(View v) {
		switch(v.getId()) {
		// icon_no and icon_yes only exist in the view built by showDialog, so dialog is set before
		// either click can arrive.
		case R.id.icon_no:
			dialog.cancel();
			break;
		case R.id.icon_yes:
			// The delete request is queued before the dialog closes, and the icon changes later in
			// the response callback.
			requestDelFollow();
			dialog.cancel();
			break;
		case R.id.icon_topicdetail_collotion:
			// A favorited article asks for confirmation before removal; adding happens at once.
			if(hasfavor > 0) {
				showDialog();
			}else {
				requestAddFollow();
			}
			break;
		case R.id.icon_share_view:
			ShareItem shareItem = new ShareItem();
			shareItem.shareTitle = "我分享了一篇狗大夫专题的文章";
			shareItem.shareSingleDesc = "我分享了一篇狗大夫专题的文章";
			shareItem.shareDesc = name +"_狗大夫";
			// The shared link is the weixin_url or "wxurl" value, not the page url, and the
			// description appends a fixed suffix to the article name.
			shareItem.shareUrl = wxurl;
			SharePDPopupWindow shareDialog = new SharePDPopupWindow(this,shareItem);
			shareDialog.show();
			break;
		default:
			break;
		}
	}
	
	public void showDialog() {
		dialog = new Dialog(mContext,R.style.cmmtdialog);
		View dialogView = View.inflate(mContext, R.layout.myfollow_dialog_layout, null);
		dialogView.findViewById(R.id.icon_yes).setOnClickListener(this);
		dialogView.findViewById(R.id.icon_no).setOnClickListener(this);
		((TextView)dialogView.findViewById(R.id.dialog_content)).setText("是否要取消对该文章的收藏？");
		dialog.setContentView(dialogView);
		dialog.show();
	}
	
	
	/**
	 * When logged out, opens LoginActivity and sends nothing; the user must tap again after
	 * logging in.
	 */
	public void requestAddFollow(){
		if(!Config.isLogin(mContext)){
			Intent intent = new Intent();
			Utils.showToast(mContext, R.string.login_guide_tip);
			intent.setClass(mContext, LoginActivity.class);
			mContext.startActivity(intent);
		}else{
			if(!Utils.isNetworkConnected(this)){
				Utils.showToast(mContext, R.string.network_invalid);
				return ;
			}
					
			HashMap<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("wid", wid); 
			requestParams.put("topicid", topicid); 
			requestParams.put("title", name);
			requestParams.put("url", url); 
			requestParams.put("wxurl", wxurl);
			// Type "0" marks an add here, and requestDelFollow sends "1" to the same endpoint.
			requestParams.put("type", "0"); 
            requestParams.put("DUID", Config.getUserToken(mContext));
			NetworkRequest.post("http://app.petclinic.example/wiki/v1/favor?", requestParams , new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int errorNo = jsonObject.getInt("errNo");
						String errstr = jsonObject.getString("errstr");
						if(errorNo != 0){
							// 103000: already in favorites, treated as success
							if( errorNo == 103000){
								 hasfavor = 1;
								 setResult(1, null);
								 colletionView.setImageResource(R.drawable.icon_shoucang_title_2);
							}else {
								Utils.showToast(mContext, errstr);
							}
						}else {
							hasfavor = 1;
							setResult(1, null);
							colletionView.setImageResource(R.drawable.icon_shoucang_title_2);
						}				
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showToast(mContext, "服务器数据返回解析错误");
					}

				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Utils.showToast(mContext, "解析出错");
				}
			});
			// The analytics event fires as soon as the request is queued, whatever the server
			// later answers.
			MobclickAgent.onEvent(this, "event_zhuanti_detail_collection");
		}
	}
	
	public void requestDelFollow(){
		if(!Config.isLogin(mContext)){
			Intent intent = new Intent();
			Utils.showToast(mContext, R.string.login_guide_tip);
			intent.setClass(mContext, LoginActivity.class);
			mContext.startActivity(intent);
		}else{
			if(!Utils.isNetworkConnected(this)){
				Utils.showToast(mContext, R.string.network_invalid);
				return ;
			}
			HashMap<String, String> requestParams = new HashMap<String, String>();
			// Only wid identifies the article for removal; topicid, title and urls are not sent.
			requestParams.put("wid", String.valueOf(wid));
			requestParams.put("type", "1");
            requestParams.put("DUID", Config.getUserToken(mContext));
			NetworkRequest.post("http://app.petclinic.example/wiki/v1/favor?", requestParams , new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int errorNo = jsonObject.getInt("errNo");
						String errstr = jsonObject.getString("errstr");
						if(errorNo == 0){ 
							hasfavor = 0;
							// Removal reports result code -1 to the caller, and adding reports 1.
							setResult(-1, null);
							colletionView.setImageResource(R.drawable.icon_shoucang_title_1);
						}else{
							Utils.showToast(mContext, errstr);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showToast(mContext, "服务器数据返回解析错误");
					}
				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Utils.showToast(mContext, "解析出错");
				}
			});
		}
	}
	
	
	public void getUrlData(String url) {
		// When offline, the WebView is hidden and the refresh layout shown, so the user can pull
		// to retry.
		if(!Utils.isNetworkConnected(this)) {
			mWebView.setVisibility(View.INVISIBLE);
			mRefreshLayout.setVisibility(View.VISIBLE);
		}else {
			mWebView.setVisibility(View.VISIBLE);
			mRefreshLayout.setVisibility(View.GONE);
		}
		// Mode 1 is WebSettings.LOAD_CACHE_ELSE_NETWORK, so a cached copy can still load while
		// offline.
		mWebView.getSettings().setCacheMode(1);
		mWebView.loadUrl(url);
		// The spinner is stopped right after loadUrl is called, not when the page finishes.
		mRefreshLayout.setRefreshing(false);
	}

	/**
	 * Bridge methods run on the WebView's background thread, so each one that touches views or
	 * starts screens posts its work with runOnUiThread.
	 */
	public class WebAppInterface {

		@JavascriptInterface
		public void clickOnAndroid(final String shareurl) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShareItem shareItem = new ShareItem();
					shareItem.shareTitle = getString(R.string.ifaw_cmw);
					shareItem.shareSingleDesc = getString(R.string.ifaw_cmw);
					shareItem.shareDesc = getString(R.string.ifaw_cmw_des);
					shareItem.shareUrl = shareurl;
					SharePDPopupWindow shareDialog = new SharePDPopupWindow(CouponWebActivity.this,shareItem);
					shareDialog.show();
				}
			});
		}

        @JavascriptInterface
        public void clickOnAndroidFull (final String shareurl,final String title,final String des,final String picurl) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareItem shareItem = new ShareItem();
                    shareItem.shareTitle = title;
                    shareItem.shareSingleDesc = title;
                    shareItem.shareDesc = des;
                    shareItem.shareUrl = shareurl;
                    shareItem.shareImageUrl = picurl;
                    SharePDPopupWindow shareDialog = new SharePDPopupWindow(CouponWebActivity.this,shareItem);
                    shareDialog.show();
                }
            });
        }

		@JavascriptInterface
		public void clickOnAskPerson(final String type) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!Utils.isNetworkConnected(mContext)) {
						Utils.showToast(mContext, R.string.network_invalid);
						return;
					}
					if(!Config.isLogin(mContext)) {
						Intent intent = new Intent();
						Utils.showToast(mContext, R.string.login_guide_tip);
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						// "0" opens AskActivity; any other value, including null, opens
						// EditPostActivity.
						if("0".equals(type)){
							intent.setClass(mContext, AskActivity.class);
						}else{
							intent.setClass(mContext, EditPostActivity.class);
						}
						startActivity(intent);
						overridePendingTransition(R.anim.push_bottom_in, R.anim.animation_no);
					}
				}
			});
		}
		
		
		@JavascriptInterface
		public void clickOnTopicDetaillist(final String id) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!Utils.isNetworkConnected(mContext)) {
						Utils.showToast(mContext, R.string.network_invalid);
						return;
					}else {
						Intent it = new Intent();
						// The id is passed as a String extra under "topic_id".
						it.putExtra("topic_id", id);
						it.setClass(mContext, TopicDetailsListActivity.class);
						mContext.startActivity(it);
					}
				}
			});
		}
		
		
		@JavascriptInterface
		public void clickOnTopicDetail(final String id,final String topicid,final String title,final String url,final String wxurl) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(!Utils.isNetworkConnected(mContext)) {
						Utils.showToast(mContext, R.string.network_invalid);
						return;
					}else {
						// Opens a new instance of this activity with code 500 and loose extras.
						// With no "topic_detail_item", its onCreate takes the extras branch and
						// starts hasfavor at 0.
						Intent it = new Intent(mContext,CouponWebActivity.class);
						it.putExtra("wid",id);
						it.putExtra("name", title);
						it.putExtra("url", url);
						it.putExtra("wxurl", wxurl);
						it.putExtra("topicid",topicid);
						it.putExtra("from", 500);
						mContext.startActivity(it);
					}
				}
			});
		}

        @JavascriptInterface
        public void closeWebview() {
            finish();
        }
	}

	@Override
	public void onRefresh() {
		// Refreshing is turned on and then turned off inside getUrlData; with no url it stays on.
		mRefreshLayout.setRefreshing(true);
		if(url != null && !"".equals(url)) {
			getUrlData(url);
		} 
	}
}
