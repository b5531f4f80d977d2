/*
 * Shows one mall item and lets the user act on it. onCreate reads the item id from the intent
 * extras and posts it to the detail endpoint. A successful response stores the returned item in
 * mShopItem and fills the image, name, coin cost, price and description views. The buy button
 * opens the item's link in an outside viewer. The coin button compares the logged-in user's score
 * with the item's coin cost and either opens the order form or offers the daily task screen in a
 * dialog.
 */
package com.taltatia.ddoctor.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.model.MallItem;
import com.taltatia.ddoctor.model.ShopDetailDoc;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ConfirmDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.Map;

public class ShopDetailsActivity extends BaseActivity
	implements Response.Listener<ShopDetailDoc>, Response.ErrorListener,
	View.OnClickListener{

	/**
	 * Callers pass the item id as a long under this key. A missing key gives -1, and missing
	 * extras leave mShopId at 0.
	 */
	public static final String KEY_SHOP_ID = "shop_id";
	private BaseTextView mBuy;
	private BaseTextView mCoinPay;
	private MallItem mShopItem;
	private long mShopId;
	/**
	 * Created on the first coin shortage and reused afterwards. onPause dismisses it when the
	 * activity finishes.
	 */
	private ConfirmDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_details);
		BaseTitleBar titleBar = (BaseTitleBar)findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.product);
		mBuy = (BaseTextView)findViewById(R.id.btn_buy);
		mCoinPay = (BaseTextView)findViewById(R.id.btn_coins_pay);
		mBuy.setOnClickListener(this);
		mCoinPay.setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			mShopId = extras.getLong(KEY_SHOP_ID, -1);
		}
		request();
	}

	private void setUpView(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // The image spans the full screen width and 45% of the screen height, so a 1920-pixel-tall
        // screen gives an 864-pixel image.
        int viewHeight = (int)(screenHeight * 0.45);
		NetworkImageView imageView = (NetworkImageView)findViewById(R.id.item_image_view);
		imageView.setImageUrl(mShopItem.pic, NetworkRequest.getImageLoader());
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
		params.width = screenWidth;
		params.height = viewHeight;
		imageView.setLayoutParams(params);
		TextView nameLabel = (TextView)findViewById(R.id.item_name);
		nameLabel.setText(mShopItem.name);
		TextView coinsLabel = (TextView)findViewById(R.id.label_coins);
		coinsLabel.setText(getString(R.string.coins, mShopItem.score));
		TextView priceLabel = (TextView)findViewById(R.id.label_price);
		// The buy button appears only when the item has both a non-empty link and a non-zero
		// price. The price label stays hidden in both branches.
		if(TextUtils.isEmpty(mShopItem.link) || mShopItem.price == 0){
			priceLabel.setVisibility(View.GONE);
			mBuy.setVisibility(View.GONE);
			priceLabel.setText(getString(R.string.cashes, mShopItem.price));
		}else{
			priceLabel.setVisibility(View.GONE);
			mBuy.setVisibility(View.VISIBLE);
		}
		TextView detailLabel = (TextView)findViewById(R.id.product_brief);
		detailLabel.setText(mShopItem.detail);
		
	}

	private void request(){
		showLoadingView();
		Map<String, String> params = new HashMap<String, String>();
		// The id is sent as a decimal string under "sid".
		params.put("sid", String.valueOf(mShopId));
		NetworkRequest.post("http://api.example/shop/v1/detail",
			params, ShopDetailDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error){
		setError();
	}

	@Override
	protected void setError(){
		hideLoadingView();
		Utils.showToast(this, R.string.server_load_failed);
	}

	@Override
	public void onResponse(ShopDetailDoc response){
		// A null body, null data or null item is each handled like a network failure: the loading
		// view is hidden and a failure toast is shown.
		if(response != null && response.data != null){
			final MallItem item = response.data.item;
			if(item != null){
				mShopItem = item;
				setUpView();
				hideLoadingView();
			}else{
				setError();
			}
		}else{
			setError();
		}
	}

	private void startTMall(){
		String url = mShopItem.link;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The buy button is only visible when the link is non-empty, so Uri.parse gets a real link
		// from the server.
		intent.setData(Uri.parse(url));
		startActivity(intent);
		
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
			case R.id.btn_coins_pay: {
				startPay();
			}	break;
			case R.id.btn_buy: {
				startTMall();
				break;
			}
			default: break;
		}
	}

	/**
	 * mShopItem stays null until a response succeeds, so a tap before then only shows a loading
	 * toast.
	 */
	private void startPay(){
		UserInfo info = Config.getUserInfo(this);
		if(info != null){
			if(mShopItem != null){
				// Equal scores are enough: a score of 100 against a cost of 100 proceeds. The
				// order form receives the id, not the item.
				if(info.score >= mShopItem.score){
					Intent intent = GoodSubmitActivity.createIntent(this, mShopId);
					startActivity(intent);
				}else{
					if(dialog == null){
						dialog = new ConfirmDialog(this);
						dialog.setMessage(getString(R.string.coin_no_enough))
							.setPositiveButton(getString(R.string.coin_earn), new View.OnClickListener(){
								@Override
								public void onClick(View v){
									Intent intent = new Intent(ShopDetailsActivity.this, DailyTaskActivity.class);
									startActivity(intent);
									dialog.dismiss();
								}
							}).setNegativeButton(getString(R.string.coin_cancel), new View.OnClickListener(){
								@Override
								public void onClick(View v){
									dialog.dismiss();
								}
							});
					}
					// Repeated taps while the dialog is open do not show it again.
					if(!dialog.isShowing()) dialog.show();
				}
			}else{
				Utils.showToast(this, R.string.loading);
			}
		}else{
			Utils.showToast(this, R.string.no_login);
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		// The dialog is dismissed only when the activity is finishing; an ordinary pause leaves it
		// showing.
		if(isFinishing()){
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}
}
