/*
 * Shows a list of donation items fetched from the server and opens a web page for whichever item
 * is tapped. On create it sends the login screen up if the user is not logged in, posts the user
 * token, and shows a first-visit guide overlay. onResponse parses the JSON with Gson into the
 * nested IfawBeen classes and rebuilds rootview with one picture and one caption per item. Taps
 * open CouponWebActivity with the item's url and name, and the title-bar icon opens the activity
 * description. Coming back from any launched screen calls request again, so the list reloads.
 */
package com.taltatia.ddoctor.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.PreferenceUtil;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.MaskView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IFAWActivity extends BaseActivity implements
		Response.Listener<String>, Response.ErrorListener, View.OnClickListener {
	/**
	 * The shared Volley image loader fills each item's picture asynchronously.
	 */
	private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
	/**
	 * Holds the last parsed response and stays null until a response has been parsed.
	 */
	private IfawBeen mIfawBeen;
	private LinearLayout rootview;
	/**
	 * Kept as a field because DrawableCenterTextView.onDraw reads its width to center every
	 * caption. It is reassigned for each row.
	 */
	private Drawable qifuDrawable;
	private View rightView;
	/**
	 * Request code for every launch from this screen. It is also sent as the "from" extra of the
	 * description page, while item taps send 101 instead.
	 */
	private int mIfawActivity = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ifaw);
		BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		rootview = (LinearLayout) findViewById(R.id.activity_ifaw);
		titleView.setTitle(R.string.ifaw_cmw);
		titleView.setRightIcon(R.drawable.icon_explain);
		titleView.setRightOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// Does nothing until data has been parsed, but the analytics event below is still
				// sent.
				if(mIfawBeen!=null&&mIfawBeen.data!=null){
					it.putExtra("url", mIfawBeen.data.activitydes);
					it.putExtra("name", "活动说明");
					it.putExtra("from", mIfawActivity);
					it.setClass(IFAWActivity.this, CouponWebActivity.class);
					startActivityForResult(it, mIfawActivity);
				}
				MobclickAgent.onEvent(IFAWActivity.this, "event_ifaw_info");
			}
		});
		rightView = titleView.findViewById(R.id.title_bar_menu_icon);
		// The login screen opens on top of this one, and the request below still runs with
		// whatever token Config returns.
		if(!Config.isLogin(this)){
			Utils.showToast(IFAWActivity.this, R.string.login_guide_tip);
			startActivity(new Intent(this,LoginActivity.class));
		}
		request();
		// The guide shows while the stored flag is missing or true. Dismissing the mask sets it to
		// false.
		if (PreferenceUtil.getBoolean(this,
				"guide_open_ifaw", true)) {
			createGuideImage();
		}
	}

	private void request() {
		showLoadingView();
		Map<String, String> params = new HashMap<String, String>();
		// Appending "" turns the token into a string, whatever type it has.
		params.put("DUID", Config.getUserToken(this) + "");
		NetworkRequest.post("https://app.petclinic.example/activity/v1/commentweallist", params, this, this);
	}

	public class IfawBeen {
		public IfawListBeen data;
		public String errstr;
		public int errNo;
	}

	public class IfawListBeen {
		public String   score;
		public List<IfawList> list;
		public String activitydes;

	}

	public class IfawList {
		public String update_time;
		public String picurl;
		public String cid;
		public String create_time;
		public String name;
		public String donate_name;
		public String total_money;
		public String status;
		public String url;
		public int donate_type;// 0,积分；1，七福
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Only the spinner is hidden; rows already shown stay in place.
		hideLoadingView();
	}

	@Override
	public void onResponse(String response) {
		hideLoadingView();
		Gson gson = new Gson();
		try {
			// Old rows are removed before parsing. A reply with no items, or malformed JSON caught
			// below, therefore leaves the area empty.
			rootview.removeAllViews();
			mIfawBeen = gson.fromJson(response, IfawBeen.class);
			if (mIfawBeen.data != null && mIfawBeen.data.list != null
					&& mIfawBeen.data.list.size() > 0) {
				for (int i = 0; i < mIfawBeen.data.list.size(); i++) {
					ImageView iv = new ImageView(this);
					iv.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.item_highlight_bkg));
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					// The url and name tags are read back by onClick. The picture and the caption
					// carry the same pair, so tapping either one opens the same item.
					iv.setTag(R.id.ifaw_list_url, mIfawBeen.data.list.get(i).url);
					iv.setTag(R.id.ifaw_list_name,
							mIfawBeen.data.list.get(i).name);
					iv.setOnClickListener(this);
					mImageLoader.get(mIfawBeen.data.list.get(i).picurl,
							ImageLoader.getImageListener(iv,
									R.drawable.ic_gdf_gray_small,
									R.drawable.ic_gdf_gray_small));
					// Each item is a picture 150dp tall with a 35dp caption beneath it.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							dp2px(150));
					TextView tv = new DrawableCenterTextView(this);
					tv.setBackgroundDrawable(getResources().getDrawable(
							R.color.white));
					tv.setText(mIfawBeen.data.list.get(i).donate_name);
					qifuDrawable = getResources().getDrawable(
							R.drawable.icon_qifu);
					Drawable jifenDrawable = getResources().getDrawable(
							R.drawable.icon_jifen_big);
					// Both icons get the qifu icon's minimum size. This keeps captions aligned and
					// matches the width that onDraw assumes.
					qifuDrawable.setBounds(0, 0,
							qifuDrawable.getMinimumWidth(),
							qifuDrawable.getMinimumHeight());
					jifenDrawable.setBounds(0, 0,
							qifuDrawable.getMinimumWidth(),
							qifuDrawable.getMinimumHeight());
					// donate_type 0 shows the jifen icon; any other value shows the qifu icon.
					if (mIfawBeen.data.list.get(i).donate_type == 0) {
						tv.setCompoundDrawables(jifenDrawable, null, null, null);
					} else {
						tv.setCompoundDrawables(qifuDrawable, null, null, null);
					}
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setTextSize(15);
					tv.setTextColor(getResources().getColor(R.color.text_color));
					tv.setCompoundDrawablePadding(dp2px(7));
					LinearLayout.LayoutParams lptv = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							dp2px(35));
					tv.setTag(R.id.ifaw_list_url, mIfawBeen.data.list.get(i).url);
					tv.setTag(R.id.ifaw_list_name,
							mIfawBeen.data.list.get(i).name);
					tv.setOnClickListener(this);
					View line1 = new View(this);
					line1.setBackgroundColor(getResources().getColor(
							R.color.divider_color));
					View line2 = new View(this);
					line2.setBackgroundColor(getResources().getColor(
							R.color.divider_color));
					View line3 = new View(this);
					line3.setBackgroundColor(getResources().getColor(
							R.color.divider_color));
					LinearLayout.LayoutParams lnV = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					LinearLayout.LayoutParams lnV1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					lnV1.topMargin = dp2px(10);
					rootview.addView(iv, lp);
					rootview.addView(tv, lptv);
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		 // Views lacking a url or a name tag are ignored.
		 String url = (String) v.getTag(R.id.ifaw_list_url);
		    if (url == null || "".equals(url)) {
		        return;
		    }
		    String name = (String) v.getTag(R.id.ifaw_list_name);
		    if (name == null || "".equals(name)) {
		        return;
		    }
		    Intent it = new Intent();
		    it.putExtra("url", url);
		    it.putExtra("name", name);
		    it.putExtra("from", 101);
			it.setClass(IFAWActivity.this, CouponWebActivity.class);
			startActivityForResult(it, mIfawActivity);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after any return, whatever the request or result code.
		request();
	}
	public void createGuideImage() {
		// The mask is added to the window's content frame, so it covers the whole activity until
		// it is tapped.
		final MaskView maskView = new MaskView(IFAWActivity.this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		maskView.setLayoutParams(lp);
		final FrameLayout fragment_container = (FrameLayout) getWindow()
				.getDecorView().findViewById(android.R.id.content);

		fragment_container.addView(maskView);
		maskView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment_container.removeView(maskView);
				PreferenceUtil.putBoolean(IFAWActivity.this,
						"guide_open_ifaw", false);

			}
		});

		Utils.getStatusBarHeight(this);
		final int windowW = Utils.getWindowWidth(this);
		final int windowH = Utils.getWindowHeight(this);

		// The guide positions depend on where the title-bar icon sits and how big it is, which is
		// only known after layout. The listener removes itself so the placement runs once.
		fragment_container.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						fragment_container.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						// This margin is in raw pixels, not dp.
						int margin = 10;
						int i = margin / 2;

						List<MaskView.MaskInfo> list = new ArrayList<MaskView.MaskInfo>();
						List<MaskView.MaskInfo> liGuideist = new ArrayList<MaskView.MaskInfo>();
						MaskView.MaskInfo maskInfo;
						Bitmap mask;
						View addButton = rightView;
						// 获取标题栏右侧图标的坐标
						int[] location = new int[2];
						addButton.getLocationInWindow(location);
						mask = BitmapFactory.decodeResource(getResources(),
								R.drawable.mask);
						// Scaled to a square whose side equals the icon's width.
						mask = MaskView.scaleMaskBitmap(mask,
								addButton.getWidth(),
								addButton.getWidth());
						// The highlight is placed at the icon's x, with y at its window top minus
						// its height plus 4 (top 50, height 48 gives 6).
						maskInfo = maskView.new MaskInfo(location[0],
								location[1] - addButton.getHeight() + 4,
								mask);
						list.add(maskInfo);
						Bitmap maskGd = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.guide_open_ifawactivity_1);
						// Right-aligned guide picture: x = windowW − picture width − half the mask
						// width − 10 (1080 − 400 − 24 − 10 = 646). Its top sits half a mask height
						// below the icon's top.
						MaskView.MaskInfo maskInfoGd = maskView.new MaskInfo(windowW
								- maskGd.getWidth() - mask.getWidth() / 2
								- margin,location[1]+mask.getHeight() / 2, maskGd);
						liGuideist.add(maskInfoGd);
						Bitmap maskbt = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.guide_open_ifawactivity_2);
						// The second guide picture is centered horizontally, with its top 150dp
						// above the window height.
						MaskView.MaskInfo maskInfobt = maskView.new MaskInfo(windowW / 2
								- maskbt.getWidth() / 2, windowH - dp2px(150), maskbt);
						liGuideist.add(maskInfobt);
						// The mask list receives the icon highlight, and the icon list receives
						// the two guide pictures.
						maskView.setmMaskList(list);
						maskView.setmIconList(liGuideist);

					}
				});

	}

	/**
	 * An inner, non-static class, so it can read the activity's qifuDrawable.
	 */
	public class DrawableCenterTextView extends TextView {

		public DrawableCenterTextView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public DrawableCenterTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public DrawableCenterTextView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Drawable[] drawables = getCompoundDrawables();
			// Only captions that have a left icon are shifted; others draw unchanged.
			if (drawables != null) {
				Drawable drawableLeft = drawables[0];
				if (drawableLeft != null) {
					float textWidth = getPaint().measureText(getText()
							.toString());
					int drawablePadding = getCompoundDrawablePadding();
					// The canvas shifts right by half the free width so the icon and text sit
					// centered as a block. Example: width 300, text 60, icon 40, padding 7 gives a
					// body of 107 and a shift of 96.5.
					float bodyWidth = textWidth
							+ qifuDrawable.getMinimumWidth() + drawablePadding;
					canvas.translate((getWidth() - bodyWidth) / 2, 0);
				}
			}
			super.onDraw(canvas);
		}
	}
}
