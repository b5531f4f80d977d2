/*
 * Runs the settings screen: rows open feedback, about, and the hospital, shop and expert join
 * flows, clear the cache, or start an update check, and a checkbox stores the notification
 * preference. Logout posts the stored token, and on a response it wipes local account state,
 * broadcasts the change, sets a result code and finishes. The update check fetches version info,
 * compares it with the installed version code, and can enqueue an APK download. A receiver
 * registered at that point matches the completion broadcast against mDownloadId and launches the
 * installer. mProgress, mDownloadId and the registration flag are shared between these steps and
 * onDestroy.
 */
package com.taltatia.ddoctor.account;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.event.LoginStatusChangeEvent;
import com.taltatia.ddoctor.find.DoctorInfoActivity;
import com.taltatia.ddoctor.find.HospitalInfoActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.ConfigDoc;
import com.taltatia.ddoctor.model.VersionInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ConfirmDialog;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity itself is the listener for row clicks, the notification checkbox, and both
 * callbacks of the version request.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener,
	CompoundButton.OnCheckedChangeListener,
	Response.Listener<ConfigDoc>,
	Response.ErrorListener{

	/**
	 * Passed to setResult just before finish() on logout, so the calling screen can tell the user
	 * signed out.
	 */
	public static final int RESULT_CODE_EXIT = 10010;
	
	private Button mLogoutButton;

	/**
	 * Set by enqueue; the completion receiver ignores every broadcast whose download id differs
	 * from this one.
	 */
	private long mDownloadId;
	/**
	 * Created on the first update check and reused; both version-request callbacks dismiss it.
	 */
	private ProgressingDialog mProgress;
	
	/**
	 * Guards onDestroy, because unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	private boolean mDownloadReceiverRegistered = false;
	
	@Override
	protected void initView(){
		setContentView(R.layout.activity_settings);
		mLogoutButton = (Button)findViewById(R.id.btn_logout);
		BaseTitleBar titleBar = (BaseTitleBar)findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.settings);
		
		findViewById(R.id.feedback_layout).setOnClickListener(this);
		findViewById(R.id.update_layout).setOnClickListener(this);
		findViewById(R.id.about_dogdoctor_layout).setOnClickListener(this);
		findViewById(R.id.hostpital_join).setOnClickListener(this);
		findViewById(R.id.shop_join).setOnClickListener(this);
		findViewById(R.id.shop_join).setOnClickListener(this);
		findViewById(R.id.expert_join).setOnClickListener(this);
		findViewById(R.id.clear_cache).setOnClickListener(this);
		
		// The stored state is applied before the listener is attached, so this initial setChecked
		// does not write the preference back.
		CheckBox cbNotify = (CheckBox)findViewById(R.id.cb_notifiy);
		boolean enabled = Config.isNotificationEnabled(this);
		cbNotify.setChecked(enabled);
		cbNotify.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Checked on every resume, so the logout button appears after the user comes back from
		// signing in.
		boolean isLogin = Config.isLogin(this);
		mLogoutButton.setVisibility(isLogin ? View.VISIBLE : View.GONE);
	}

	private RelativeLayout getItemView(Context context, String text, boolean needDivider){
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundResource(R.drawable.item_highlight_bkg);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = Utils.dp2px(context, 12);
		TextView textView = Utils.generateTextView(context, text, 0xFF333333, 15);
		layout.addView(textView, params);
		if(needDivider){
			RelativeLayout.LayoutParams divParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
			divParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			View divView = new View(context);
			divView.setBackgroundColor(getResources().getColor(R.color.divider_color));
			layout.addView(divView, divParams);
		}
		return layout;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		Config.setNotificationEnabled(this, isChecked);
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
			case R.id.feedback_layout:{
				Intent intent = new Intent(this, FeedBackActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.update_layout:{
				requestUpdate();
				break;
			}
			case R.id.about_dogdoctor_layout:{
				Intent intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;
			}
			// The hospital and shop entries open the same activity and differ only in the
			// join_type extra.
			case R.id.hostpital_join:{
				Bundle bundle = new Bundle();
				int joinType = 111;
				bundle.putInt("join_type", joinType);
				handleClick(HospitalInfoActivity.class, true, bundle);
				break;
			}
			case R.id.shop_join:{
				Bundle bundle = new Bundle();
				int joinType = 222;
				bundle.putInt("join_type", joinType);
				handleClick(HospitalInfoActivity.class, true, bundle);
				break;
			}
			case R.id.expert_join:{
				handleClick(DoctorInfoActivity.class, true, null);
				break;
			}
			case R.id.clear_cache:{
				// The cache is deleted synchronously, then the toast is shown.
				Utils.deleteCache(this);
				Utils.showToast("清理成功");
				break;
			}
			default: break;
		}
	}

	/**
	 * Extras are attached before the target is chosen, so when a login is required but missing,
	 * the bundle goes to LoginActivity instead of the requested screen.
	 */
	private void handleClick(Class<?> activityClass, boolean requireLogin,
		Bundle bundle){
		Intent intent = new Intent();
		if(bundle != null){
			intent.putExtras(bundle);
		}
		if(!requireLogin){
			intent.setClass(this, activityClass);
			startActivity(intent);
		}else{
			if(!Config.isLogin(this)){
				Utils.showToast(this, R.string.login_guide_tip);
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}else{
				intent.setClass(this, activityClass);
				startActivity(intent);
			}
		}

	}



	/**
	 * Sends the stored token as DUID. Any non-null response logs out whatever its error number. A
	 * null response or a request error leaves local state intact and shows a failure toast, which
	 * becomes the network message when there is no connection.
	 */
	public void onLogoutClicked(View view){
		showProgress(R.string.logout_submit);
		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		NetworkRequest.post("http://api.example/user/v1/logout", params, ResultDoc.class,
			new Response.Listener<ResultDoc>(){
				@Override
				public void onResponse(ResultDoc response){
					hideProgress();
					if(response != null){
						int errNo = response.errNo;
						logout();
					}else{
						Utils.showToast(SettingsActivity.this, R.string.account_exit_fail);
					}
				}
			}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error){
					hideProgress();
					int tip = R.string.account_exit_fail;
					if (!Utils.isNetworkConnected(SettingsActivity.this)){
						tip = R.string.network_invalid;
					}
					Utils.showToast(SettingsActivity.this, tip);
				}
			});
	}
	
	/**
	 * The token and phone are cleared before the event is posted, so subscribers reading Config
	 * see the logged-out state. The three edit-info stores are replaced with empty maps, and the
	 * result is set before finish() so it reaches the caller.
	 */
	private void logout(){
		Config.saveUserToken(this, "");
		Config.saveUserPhone(this, "");
		LoginStatusChangeEvent event = new LoginStatusChangeEvent(false);
		EventBus.getDefault().post(event);
		Map<String, String> params = new HashMap<String, String>();
		Config.saveEditInfo(this, "doctor_info", params);
		Config.saveEditInfo(this, "hospital_info", params);
		Config.saveEditInfo(this, "shop_info", params);
		Config.saveUserInfo(this, "");
		Config.saveTraceTime(this, 0L);
		Utils.showToast(this, R.string.logout_tip);
		Utils.deleteCache(this);
		setResult(RESULT_CODE_EXIT);
		finish();
	}

	/**
	 * The progress dialog is shown before the GET. Whatever the outcome, onResponse or
	 * onErrorResponse must dismiss it.
	 */
	private void requestUpdate(){
		if (mProgress == null) {
			mProgress = new ProgressingDialog(this);
			mProgress.setMessage(getString(R.string.loading));
		}
		mProgress.show();
		NetworkRequest.get("http://api.example/app/v1/version", ConfigDoc.class,
			this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error){
		mProgress.dismiss();
		showDialog();
	}

	@Override
	public void onResponse(ConfigDoc response){
		if(response != null && response.data != null){
			final VersionInfo info = response.data.app;
			if(info != null){
				int versionCode = Utils.getVersionCode(this);
				if(info.code > versionCode){
					final String apkUrl = info.link;
					showUpdateDialog(apkUrl);
				}else{
					showDialog();
				}
			}else{
				showDialog();
			}
		}else{
			showDialog();
		}
		mProgress.dismiss();
	}

	/**
	 * Choosing update closes the dialog and starts the download; cancel only closes it.
	 */
	private void showUpdateDialog(final String url){
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(getString(R.string.update_title))
			.setMessage(getString(R.string.update_tips))
			.setPositiveButton(getString(R.string.update), new View.OnClickListener(){
				@Override
				public void onClick(View v){
					dialog.dismiss();
					startDownload(url);
				}
			}).setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
	}

	/**
	 * The receiver is registered before enqueue so the completion broadcast cannot be missed. The
	 * download is limited to Wi-Fi, so on mobile data it waits.
	 */
	private void startDownload(String url){
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(mDownloadCompleteReceiver, filter);
		mDownloadReceiverRegistered = true;
		DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
			.setTitle(getString(R.string.app_name))
			.setDescription(getString(R.string.updating_app))
			.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				"doctor_dog_" + System.currentTimeMillis() + ".apk");
		mDownloadId = manager.enqueue(request);
	}

	private void showDialog(){
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage(getString(R.string.update_not_available))
			.setPositiveButton(getString(R.string.confirm), new View.OnClickListener(){
				@Override
				public void onClick(View v){
					dialog.dismiss();
				}
			});
		dialog.show();
	}

	/**
	 * Opens the downloaded file with the package-archive MIME type; FLAG_ACTIVITY_NEW_TASK lets
	 * the installer start in its own task.
	 */
	private void installApk(String uri){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(uri),
			"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			long id = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// Queries the download's row and installs only when the status is STATUS_SUCCESSFUL. A
			// failed download, or a row that is not found, ends silently with no message.
			if(id == mDownloadId){
				DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(id);
				Cursor cursor = manager.query(query);
				if (cursor.moveToFirst()){
					int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)){

						int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
						String uri = cursor.getString(uriIndex);
						installApk(uri);
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The receiver is unregistered only if startDownload registered it.
		if(mDownloadReceiverRegistered){
			unregisterReceiver(mDownloadCompleteReceiver);
		}
	}

	private static final int BASE_TAG_INDEX = 222;
}
