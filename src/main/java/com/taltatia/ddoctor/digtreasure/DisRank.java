/*
 * Shows a daily or weekly distance leaderboard, together with the user's own standing. request()
 * posts the user token to the day or week endpoint, chosen by currentRank, and the activity itself
 * receives the Volley result. onResponse unwraps the JSON envelope and parses "data" with Gson. It
 * fills RankAdapter with the rows and fills the personal summary panel from myInfo. The two tab
 * labels switch currentRank and reload, and isLoading blocks that switch while a request is
 * pending. Tapping a row opens UserInfoActivity for that entry, and the title-bar share icon
 * captures the window to a PNG before opening a share popup.
 */
package com.taltatia.ddoctor.digtreasure;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.DirectoryUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acting as both success and error listener means each request() finishes in onResponse or
 * onErrorResponse, and both of these clear isLoading.
 */
public class DisRank extends BaseActivity implements Response.Listener<String>,Response.ErrorListener
{
	private ImageView mNoThingView;
	/**
	 * One loader serves the personal avatar and every list row.
	 */
	private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
	/**
	 * Gson fills these fields by matching JSON key names, so renaming a field stops it from being
	 * populated.
	 */
	public class DataModel
	{
		/**
		 * interval is in seconds, as the hour and minute split below shows. An index of 0 or above
		 * 99 is treated as having no listed rank. A totalSurp of zero or non-zero picks between
		 * the treasure title and the treasure image.
		 */
		public class MyRank
		{
			String avatar;
			String name;
			String addr;
			int dog;
			int distance;
			int interval;
			int index;
			int losers;
			int totalSurp;
			int id;
		}
		/**
		 * id is widened to long and sent as the "seeuid" extra when the row is tapped.
		 */
		public class Rank
		{
			String avatar;
			String name;
			String addr;
			int dog;
			int distance;
			int interval;
			int id;
		}
		List<Rank> list;
		MyRank myInfo;
	}
	/**
	 * The footer spacer also triggers item clicks; getItem returns null for its position, which is
	 * why rank is checked.
	 */
	AdapterView.OnItemClickListener cl = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		    DataModel.Rank rank = rankAdapter.getItem(position);
            Intent it=new Intent();
            if(rank != null)
            {
                it.putExtra("seeuid", (long)rank.id);
                it.setClass(DisRank.this, UserInfoActivity.class);
                DisRank.this.startActivity(it);
            }
		}
	};
	private TextView dayRankTxt;
	private TextView weekRankTxt;
	private ListView ranklist;
	RankAdapter rankAdapter;
	private CircleImageView my_avatar;
	private TextView rank;
	private TextView rank_time;
	private TextView rank_dis;
	private TextView treasure_tile;
	private ImageView treasure_image;
	private TextView rank_tip;
	private TextView rank_tip_image;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disrank);
		BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		titleView.setTitle(R.string.disrank_cn);
		titleView.setRightIcon(R.drawable.icon_share_nav);
		titleView.setRightOnClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    // A fixed file name means each share overwrites the previous capture.
			    final String filename = DirectoryUtils.getDataCacheDir(DisRank.this) + "shareimage.png";
	            final View decoview = DisRank.this.getWindow().getDecorView();
	            // The bitmap takes the decor view's size at click time, and RGB_565 keeps no alpha
	            // channel.
	            final Bitmap bm = Bitmap.createBitmap(decoview.getWidth(), decoview.getHeight(), Bitmap.Config.RGB_565);
	            // Posting queues the draw-and-share work on the view's message queue instead of
	            // running it inside the click callback.
	            decoview.post(new Runnable() 
	            {
	                @Override
	                public void run() 
	                {
	                    decoview.draw(new Canvas(bm));
	                    Utils.saveBitmapToFile(filename, bm);
	                    ShareItem shareItem = new ShareItem();
	                    shareItem.shareTitle = getString(R.string.app_name);
	                    shareItem.shareSingleDesc = getString(R.string.app_name);
	                    shareItem.shareDesc = "我在狗大夫得到宝藏";
	                    shareItem.shareImageUrl = filename;
	                    SharePDPopupWindow shareDialog = new SharePDPopupWindow(DisRank.this, shareItem);
	                    shareDialog.show();
	                }
	            });
			}
		});
		mNoThingView = (ImageView) findViewById(R.id.panel_kongyemian);
		dayRankTxt = (TextView) findViewById(R.id.rank_today);
		weekRankTxt = (TextView) findViewById(R.id.rank_week);
		dayRankTxt.setOnClickListener(titleClick);
		weekRankTxt.setOnClickListener(titleClick);
		ranklist = (ListView) findViewById(R.id.rank_list);
		// The empty footer adds 110dp of scroll space after the last row. It also takes the
		// position just past the data, which getItem maps to null.
		View footerView = new View(this);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, dp2px(110));
		footerView.setLayoutParams(lp);
		ranklist.addFooterView(footerView);
		rankAdapter = new RankAdapter(this);
		ranklist.setAdapter(rankAdapter);
		ranklist.setOnItemClickListener(cl);
		my_avatar = (CircleImageView) findViewById(R.id.my_avatar);
		rank = (TextView) findViewById(R.id.rank);
		rank_time = (TextView) findViewById(R.id.rank_time);
		rank_dis = (TextView) findViewById(R.id.rank_dis);
		treasure_tile = (TextView) findViewById(R.id.treasure_tile);
		treasure_image = (ImageView) findViewById(R.id.treasure_image);
		rank_tip = (TextView) findViewById(R.id.rank_tip);
		rank_tip_image = (TextView) findViewById(R.id.rank_tip_image);
		my_info_group = (RelativeLayout) findViewById(R.id.my_info_group);
		// The first load always fetches the day board, because currentRank starts at 0.
		request();
	}

	private RelativeLayout my_info_group;
	/**
	 * 0 means day and 1 means week; request(), onResponse and getView all branch on this value.
	 */
	private int currentRank = 0;
	private boolean isLoading = false;

	private final View.OnClickListener titleClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Blocking the switch while loading keeps currentRank unchanged until the pending
			// response has been rendered with its matching labels.
			if(isLoading)
			{
				Utils.showToast(DisRank.this, "数据正在更新中");
				return;
			}
			switch (v.getId())
			{
			case R.id.rank_today:
				// Only a switch from the other tab acts; tapping the tab already active neither
				// restyles nor reloads.
				if (currentRank == 1)
				{
					dayRankTxt.setTextColor(getResources().getColor(R.color.black));
					dayRankTxt.setTextSize(15);
					weekRankTxt.setTextColor(getResources().getColor(R.color.text_color_light));
					weekRankTxt.setTextSize(11);
					currentRank = 0;
					request();
				}
				break;
			case R.id.rank_week:
				if (currentRank == 0)
				{
					weekRankTxt.setTextColor(getResources().getColor(R.color.black));
					weekRankTxt.setTextSize(15);
					dayRankTxt.setTextColor(getResources().getColor(R.color.text_color_light));
					dayRankTxt.setTextSize(11);
					currentRank = 1;
					request();
				}
				break;
			}
		}
	};

	@Override
	public void onErrorResponse(VolleyError error)
	{
		// Only the personal panel is hidden; the list keeps whatever rows it showed before.
		isLoading = false;
		hideLoadingView();
		Utils.showToast(this, "服务器请求失败");
		my_info_group.setVisibility(View.GONE);
	}

	@Override
	public void onResponse(String response)
	{
		// The panel is shown up front and hidden again further down if myInfo is absent.
		my_info_group.setVisibility(View.VISIBLE);
		isLoading = false;
		hideLoadingView();
		JSONObject json;
		try
		{
			json = new JSONObject(response);
			// Any non-zero errNo skips parsing and shows the server's errstr as a toast.
			if (json.getInt("errNo") == 0)
			{
				Gson gson = new Gson();
				DataModel dataModel = gson.fromJson(json.getString("data"), DataModel.class);
				// On a missing or empty list, setData is not called, so the adapter keeps its old
				// rows behind the empty-state image.
				if (dataModel.list != null && dataModel.list.size() > 0)
				{
					rankAdapter.setData(dataModel.list);
					ranklist.setVisibility(View.VISIBLE);
					mNoThingView.setVisibility(View.GONE);
				}
				else
				{
					ranklist.setVisibility(View.GONE);
					mNoThingView.setVisibility(View.VISIBLE);
				}

				if (dataModel.myInfo != null)
				{
					mImageLoader.get(Utils.getThumbImageUrl(dataModel.myInfo.avatar),
							ImageLoader.getImageListener(my_avatar, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
					// Integer division drops leftover seconds. For example, interval 5430 gives h
					// = 1 and m = (5430 - 3600) / 60 = 30.
					long h = dataModel.myInfo.interval / 3600;
					long m = (dataModel.myInfo.interval - (60 * h * 60)) / 60;
					String time = h + "时" + m + "分";
					if (currentRank == 0)
					{
						rank.setText(getResources().getString(R.string.disrank_tip_04, dataModel.myInfo.index));
						rank_time.setText(getResources().getString(R.string.disrank_day_time, time));
						rank_dis.setText(getResources().getString(R.string.disrank_day_dis, dataModel.myInfo.distance));
					}
					else
					{
						rank.setText(getResources().getString(R.string.disrank_tip_05, dataModel.myInfo.index));
						rank_time.setText(getResources().getString(R.string.disrank_week_time, time));
						rank_dis.setText(getResources().getString(R.string.disrank_week_dis, dataModel.myInfo.distance));
					}
					rank_tip_image.setVisibility(View.GONE);
					if (dataModel.myInfo.distance > 0)
					{
						// Users with no listed rank get only the losers tip without a badge. Ranks
						// 1 through 99 show the badge with their number.
						if (dataModel.myInfo.index > 99 || dataModel.myInfo.index == 0)
						{
							rank_tip.setText(getResources().getString(R.string.disrank_tip_01, dataModel.myInfo.losers));
						}
						else
						{
							rank_tip_image.setVisibility(View.VISIBLE);
							rank_tip_image.setText("" + dataModel.myInfo.index);
							if (dataModel.myInfo.index <= 3)
							{
								rank_tip.setText(getResources().getString(R.string.disrank_tip_02, dataModel.myInfo.losers, dataModel.myInfo.index));
								// This default background is replaced by the switch for ranks 1 to
								// 3, so it stays only for an index below 1.
								rank_tip_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_num_bg_0));
								switch (dataModel.myInfo.index)
								{
								case 1:
									rank_tip_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_rank_01));
									break;
								case 2:
									rank_tip_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_rank_02));
									break;
								case 3:
									rank_tip_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_rank_03));
									break;
								}
							}
							else
							{
								rank_tip.setText(getResources().getString(R.string.disrank_tip_02, dataModel.myInfo.losers, dataModel.myInfo.index));
								rank_tip_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_num_bg_1));
							}
						}
					}
					else
					{
						// With zero or negative distance, a fixed tip is shown and the badge stays
						// hidden.
						rank_tip.setText(getResources().getString(R.string.disrank_tip_03));
					}
					// Exactly one of the treasure title or treasure image is visible, depending on
					// whether totalSurp is zero.
					if (dataModel.myInfo.totalSurp == 0)
					{
						treasure_tile.setVisibility(View.VISIBLE);
						treasure_image.setVisibility(View.GONE);
					}
					else
					{
						treasure_tile.setVisibility(View.GONE);
						treasure_image.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					my_info_group.setVisibility(View.GONE);
				}
			}
			else
			{
				Utils.showToast(this, json.getString("errstr"));
			}
		}
		catch (JSONException e)
		{
			Utils.showToast(this, "数据解析失败");
		}
	}
	/**
	 * Sets isLoading and shows the loading view before posting; the listener callbacks undo both.
	 */
	private void request()
	{
		isLoading = true;
		showLoadingView();
		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		if (currentRank == 0)
		{
			// The endpoint depends on currentRank at the moment of the call, which the tab handler
			// sets before calling here.
			NetworkRequest.post("https://api.sample.example/walk/v1/daytop", params, this, this);
		}
		else
		{
			NetworkRequest.post("https://api.sample.example/walk/v1/weektop", params, this, this);
		}
	}

	public class RankAdapter extends BaseAdapter
	{
		/**
		 * The list is created once and never reassigned, so getCount is never null-guarded.
		 */
		List<DataModel.Rank> dataList = new ArrayList<DataModel.Rank>();
		Context mContext;

		public RankAdapter(Context context)
		{
			mContext = context;
		}

		/**
		 * Copies into the adapter's own list, so clearing it never touches the parsed model's
		 * list.
		 */
		public void setData(List<DataModel.Rank> list)
		{
			dataList.clear();
			dataList.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return dataList.size();
		}

		@Override
		public DataModel.Rank getItem(int position)
		{
			// The list footer reports a position past the data, so it has no item
			return dataList != null && position >= 0 && position < dataList.size() ? dataList.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View converView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (converView == null)
			{
				viewHolder = new ViewHolder();
				// Inflating with a null parent makes the row's root layout parameters come from
				// the ListView at attach time.
				converView = LayoutInflater.from(mContext).inflate(R.layout.item_disrank_list, null);
				viewHolder.imageView = (CircleImageView) converView.findViewById(R.id.usericon);
				viewHolder.rank_image = (TextView) converView.findViewById(R.id.rank_image);
				viewHolder.user_name = (TextView) converView.findViewById(R.id.user_name);
				viewHolder.user_address = (TextView) converView.findViewById(R.id.user_address);
				viewHolder.dog_family = (TextView) converView.findViewById(R.id.dog_family);
				viewHolder.rank_time = (TextView) converView.findViewById(R.id.rank_time);
				viewHolder.rank_dis = (TextView) converView.findViewById(R.id.rank_dis);
                converView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) converView.getTag();
			}
			DataModel.Rank rank = getItem(position);
			// A recycled row may still be loading the previous row's avatar. Cancelling that load
			// stops a late image from landing on this row.
			if (viewHolder.avatarRequest != null)
			{
				viewHolder.avatarRequest.cancelRequest();
			}
			viewHolder.avatarRequest = mImageLoader.get(Utils.getThumbImageUrl(rank.avatar),
					ImageLoader.getImageListener(viewHolder.imageView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
			viewHolder.user_name.setText(rank.name);
			// Only an empty address gets the placeholder text; any other value is shown as is.
			if ("".equals(rank.addr))
			{
				viewHolder.user_address.setText("暂无位置信息");
			}
			else
			{
				viewHolder.user_address.setText(rank.addr);
			}
			String dogfamily = Config.getDogTypeName(rank.dog);
			// A dog type with no known name is shown as blank instead of failing.
			viewHolder.dog_family.setText(dogfamily == null ? "" : dogfamily);

			// Same seconds split as the personal panel; 59 seconds shows as 0 hours 0 minutes.
			long h = rank.interval / 3600;
			long m = (rank.interval - (60 * h * 60)) / 60;
			String time = h + "时" + m + "分";
			if (currentRank == 0)
			{
				viewHolder.rank_time.setText(getResources().getString(R.string.disrank_day_time, time));
				viewHolder.rank_dis.setText(getResources().getString(R.string.disrank_day_dis, rank.distance + ""));
			}
			else
			{
				viewHolder.rank_time.setText(getResources().getString(R.string.disrank_week_time, time));
				viewHolder.rank_dis.setText(getResources().getString(R.string.disrank_week_dis, rank.distance + ""));
			}
			// The displayed rank comes from list position, not from a server field. For example,
			// the row at position 0 shows 1, so the order of the received list decides the
			// numbers.
			int rankdata = (position) + 1;
			if (rankdata <= 3)
			{
				// Positions 0 to 2 get the three medal backgrounds and all later rows share one
				// numbered background. The rank text is set in every case.
				switch (rankdata)
				{
				case 1:
					viewHolder.rank_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_rank_01));
					break;
				case 2:
					viewHolder.rank_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_rank_02));
					break;
				case 3:
					viewHolder.rank_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_rank_03));
					break;
				}
			}
			else
			{
				viewHolder.rank_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_num_bg_1));
			}
			viewHolder.rank_image.setText("" + rankdata);
			return converView;
		}
	}

	/**
	 * Stored as each row view's tag, so recycled rows skip repeated findViewById lookups.
	 */
	static final class ViewHolder
	{
		CircleImageView imageView;
		TextView rank_image;
		TextView user_name;
		TextView user_address;
		TextView dog_family;
		TextView rank_time;
		TextView rank_dis;
		/**
		 * Handle to this row's in-flight avatar load, kept so that getView can cancel it when the
		 * view is reused.
		 */
		ImageLoader.ImageContainer avatarRequest;
	}
}
