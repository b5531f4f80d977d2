/*
 * Shows the profile of a user passed in the launching intent and lets the user change avatar,
 * nickname, sex, area and signature. Each row tap goes through setData. Text fields open
 * SetUserInfoItemActivity for a result, sex opens an in-place radio dialog, and avatar uses the
 * inherited photo chooser and upload callbacks. Returned area and signature values, a chosen sex
 * and an uploaded avatar id are each posted through requestUpdate with the stored user token. A
 * network location lookup started in initView fills mAddress, which is the default area text when
 * the area is blank; onDestroy stops the lookup.
 */
package com.taltatia.ddoctor.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.user.model.DogListModel;
import com.taltatia.ddoctor.user.userset.SetUserInfoItemActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;

public class UserSetActivity extends ImageUploadActivity implements AMapLocationListener{

	/**
	 * Codes 500, 502 and 503 are passed to startActivityForResult in setData and matched again in
	 * onActivityResult.
	 */
	public static final int USER_OP_UP_NAME = 500;//修改昵称
	public static final int USER_OP_UP_AVATAR = 501;//更改头像
    public static final int USER_OP_UP_AREA = 502;//修改地址
    public static final int USER_OP_UP_SIGNATURE = 503;//修改签名 
    public static final int USER_OP_UP_SEX = 504;//修改性别 
    public static final int USER_OP_UP_COMPLETE = 600;

    public CircleImageView imageView;
	public TextView nickname;
	public TextView position;
	public TextView signature;
	public ImageView sex;
	private RadioButton male,female;
	private AlertDialog alert;
	private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
	/**
	 * 1 means male and 2 female, as setSex uses them; without a user extra the default 1
	 * preselects male in the dialog.
	 */
	private int mSex = 1;
	/**
	 * Stays empty until the first location callback, then holds "city district".
	 */
	private String mAddress = "";
	
	
    private LocationManagerProxy mAMapLocationManager;
	@Override
	public void initView() {
		setContentView(R.layout.activity_set_user_info);
		
		BaseTitleBar mTitleBar = (BaseTitleBar) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.personal_data);
		
		UserInfo mUserinfo = Config.getUserInfo(this);
		// A role of 1 hides the edit section, leaving the profile read-only on screen.
		if(mUserinfo != null && mUserinfo.role ==1){
			findViewById(R.id.user_edit_layout).setVisibility(View.GONE);
		}
		
		// The location callback writes only mAddress, so starting it before the views are looked
		// up is harmless.
		getLocation();

		imageView = (CircleImageView) findViewById(R.id.usericon);
		imageView = (CircleImageView) findViewById(R.id.usericon);

		nickname = ((TextView) findViewById(R.id.nickname));
		sex = (ImageView) findViewById(R.id.sex);
		position = ((TextView) findViewById(R.id.area));
		signature = ((TextView) findViewById(R.id.sign));
		
		// Without this extra the fields keep their layout defaults and mSex stays 1.
		DogListModel.User user = (DogListModel.User) getIntent().getSerializableExtra("user");
		if(user != null){
			mImageLoader.get(Utils.getThumbImageUrl(user.avatar), ImageLoader.getImageListener(imageView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
			nickname.setText(user.name!=null?user.name.trim():"");
			position.setText(user.position!=null?user.position.trim():"");
			signature.setText(user.signature!=null?user.signature.trim():"");
			// Only 1 gets the male icon; 2 and any other value, such as 0, show the female icon.
			// mSex still copies the raw value, so a 0 leaves both dialog buttons unchecked.
			if (user.sex == 1) {
	            sex.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_icon));
	        } else if (user.sex == 2) {
	            sex.setBackgroundDrawable(getResources().getDrawable(R.drawable.femail_icon));
	        } else {
	            sex.setBackgroundDrawable(getResources().getDrawable(R.drawable.femail_icon));
	        }
			mSex = user.sex;
			
		}
	}
	
	public void setData(View v){
		// One intent serves every branch; the child screen's answer comes back in the "data" extra
		// read by onActivityResult.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.avatar_group:
			showPhotoChooser();
			break;
		case R.id.nickname_group:
			intent.putExtra("type","nickname");
			intent.putExtra("title", "更改名字");
			intent.putExtra("content", nickname.getText().toString());
			intent.putExtra("descrip", "请输入一个好听的名字吧");
			intent.setClass(this,SetUserInfoItemActivity.class);
			startActivityForResult(intent, USER_OP_UP_NAME);
			break;
		case R.id.sex_group:
			setSex();
			break;
		case R.id.area_group:
			intent.putExtra("type","area");
			intent.putExtra("title", "更改地址");
			// A blank area falls back to the located address, which is still "" if no fix has
			// arrived yet.
			if("".equals(position.getText().toString().trim())){
				intent.putExtra("content", mAddress);
			}else{
				intent.putExtra("content", position.getText().toString());
			}
			
			intent.putExtra("descrip", "请输入您所在的地址吧");
			intent.setClass(this,SetUserInfoItemActivity.class);
			startActivityForResult(intent, USER_OP_UP_AREA);
			break;
		case R.id.sign_group:
			intent.putExtra("type","sign");
			intent.putExtra("title", "更改签名");
			intent.putExtra("content", signature.getText().toString());
			intent.putExtra("descrip", "请输入一个有趣的签名吧");
			intent.setClass(this,SetUserInfoItemActivity.class);
			startActivityForResult(intent, USER_OP_UP_SIGNATURE);
			break;

		default:
			break;
		}
	}




	public void setSex(){
		
		// The dialog is shown before its window content is replaced, so the custom view below
		// replaces the layout show() installed.
		alert = new AlertDialog.Builder(this).create();
		alert.show();
		Window sexWindow = alert.getWindow();
		LinearLayout sexView = new LinearLayout(this);
		sexView.setBackgroundColor(getResources().getColor(R.color.background_color));
		sexView.setOrientation(LinearLayout.VERTICAL);
		
		RadioGroup radioGroup = new RadioGroup(sexView.getContext());
		radioGroup.setPadding(dp2px(10), dp2px(10), dp2px(10), dp2px(10));
		
		male = new RadioButton(radioGroup.getContext());
		male.setText("男");
		male.setTextColor(getResources().getColor(R.color.text_color));
		// Generated ids let the change listener tell the two buttons apart by checkedId.
		male.setId(Utils.generateViewId());
		male.setGravity(Gravity.RIGHT);
		male.setPadding(dp2px(10), dp2px(10), dp2px(10), dp2px(10));
		
		ImageView underline = new ImageView(radioGroup.getContext());
		underline.setBackgroundColor(getResources().getColor(R.color.main_color));
		
		
		female = new RadioButton(radioGroup.getContext());
		female.setText("女");
		female.setTextColor(getResources().getColor(R.color.text_color));
		female.setId(Utils.generateViewId());
		female.setGravity(Gravity.RIGHT);
		female.setPadding(dp2px(10), dp2px(10), dp2px(10), dp2px(10));
		
		// The preset check happens before the listener is attached, so opening the dialog does not
		// post an update.
		if(mSex == 1){
			male.setChecked(true);
		}
		if(mSex == 2){
			female.setChecked(true);
		}
		
		radioGroup.addView(male, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		radioGroup.addView(underline, LayoutParams.MATCH_PARENT, dp2px(1));
		radioGroup.addView(female, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		sexView.addView(radioGroup, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		sexWindow.setContentView(sexView);
		sexWindow.setLayout(dp2px(200), LayoutParams.WRAP_CONTENT);
		// Any change dismisses the dialog, updates the icon and posts the new sex at once. Tapping
		// the button that is already checked is not a change and does not fire.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						alert.dismiss();
						if(checkedId == male.getId()){
							sex.setBackgroundDrawable(getResources().getDrawable(R.drawable.mail_icon));
							mSex = 1;
						}else if(checkedId == female.getId()){
							sex.setBackgroundDrawable(getResources().getDrawable(R.drawable.femail_icon));
							mSex = 2;
						}
						requestUpdate("sex",""+mSex);
					}
				});
	}
	
	
	@Override
	protected void setPreview(String filePath) {
		if (TextUtils.isEmpty(filePath)) return;
	}
	@Override
	protected void onUploadSuccess(String pid) {
		// The upload id is both the value posted for "avatar" and the key used to build the
		// thumbnail URL for the new image.
		requestUpdate("avatar",pid);
		mImageLoader.get(Utils.getThumbImageUrl(pid), ImageLoader.getImageListener(imageView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
	}
	@Override
	protected void onUploadFail() {
		Utils.showToast(this, R.string.avatar_upload_fail);
	}
    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen with null data, or an empty returned string, leaves every field and
		// the server unchanged.
		if (data != null) {
			String infodata = data.getStringExtra("data");
			if(infodata != null && !"".equals(infodata)){
				switch (requestCode) {
				case USER_OP_UP_NAME:
					nickname.setText(infodata);
					break;
				case USER_OP_UP_AREA:
					position.setText(infodata);
					requestUpdate("position",infodata);
					break;
				case USER_OP_UP_SIGNATURE:
					signature.setText(infodata);
					requestUpdate("signature",infodata);
					break;
				default:
					break;
				}
			}
			
			}
	}
	
	public void requestUpdate(String type,String infodata){
		HashMap<String,String> params = new HashMap<String,String>();
		// The token identifies the user; type names the field ("sex", "avatar", "position" or
		// "signature") and infodata carries its new value.
		params.put("DUID", Config.getUserToken(this));
		params.put("type", type);
		params.put("infodata", infodata);
		// The success body is ignored. The screen already shows the new value, so a failure only
		// raises a toast and nothing is rolled back.
		NetworkRequest.post("https://app.petclinic.example/user/v2/update", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.showToast(UserSetActivity.this, "数据更新失败");
			}
		});
		
	}
	
	  public void getLocation(){
	    	if (mAMapLocationManager == null) {
				mAMapLocationManager = LocationManagerProxy.getInstance(this);
			}
			// With GPS off, the fix comes from the "lbs" network provider.
			mAMapLocationManager.setGpsEnable(false);
			
			mAMapLocationManager.requestLocationData("lbs", -1, 10, this);
		}
		
	  public void stopLocation(){
		  if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(this);
				mAMapLocationManager.destory();
			}
			// Clearing the field lets a later getLocation build a fresh manager.
			mAMapLocationManager = null;
	  }
	  
	  
	  
		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		} 

		@Override
		public void onProviderDisabled(String provider) {

		} 

		//获取位置信息方法
		@Override
		public void onLocationChanged(AMapLocation location) {

			// For a city "A" and district "B" this yields "A B", which later seeds the area
			// editor.
			String address = location.getCity()+" "+location.getDistrict();
			mAddress = address;
			
		
		}
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Stopping here removes this activity as a listener and releases the manager when the
			// screen goes away.
			stopLocation();
		}
}
