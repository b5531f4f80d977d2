/*
 * Shows the shop's item catalogue as a grid, with the user's score and avatar above it and a
 * title-bar menu that leads to orders and address editing. onCreate wires the views and the menu
 * popup, then request() fetches the first page of items. The response lands in onResponse, which
 * refills mMallItems; that is the same list instance the grid adapter reads, so the grid refreshes
 * once notified. onResume reloads the stored user info each time the screen returns, and taps on
 * grid items, the header and popup entries all open other activities through Intents.
 */
package com.taltatia.ddoctor.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.MallDoc;
import com.taltatia.ddoctor.model.MallItem;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own Volley success and error listener, grid item click listener and click listener
 * for the earn-score button and the popup entries.
 */
public class MarketActivity extends BaseActivity implements Response.Listener<MallDoc>, Response.ErrorListener,
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Popup menu width in dp, converted to pixels with dp2px when the popup is built.
     */
    private static final int WIDTH = 135;
    private TextView scorenumView;
    private CircleImageView userView;
    /**
     * Shared with MallGridAdapter by reference, so it must be changed in place (clear/addAll)
     * rather than reassigned, or the grid would keep showing the old list.
     */
    List<MallItem> mMallItems = new ArrayList<MallItem>();
    private UserInfo userInfo;
    private PopupWindow mPopuWindow;

    private GridViewWithHeaderAndFooter gridView;
    private MallGridAdapter mGridAdapter;
    private View mHeaderView;
    private LinearLayout mPopuContainer;
    /**
     * Resource strings used by setupPosterImage to build the header price text, such as score +
     * unit + joiner + price + currency.
     */
    private String goldUnite, rmb, joinChar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);
        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle(R.string.mall);
        titleView.setRightIcon(R.drawable.icon_more_sandian);
        titleView.setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is only shown when it is not already showing. It drops below the
                // title-bar button, shifted 100dp left and 10dp down.
                if (mPopuWindow != null && !mPopuWindow.isShowing()) {
                    mPopuWindow.showAsDropDown(v, dp2px(-100), dp2px(10));
                }
            }
        });
        goldUnite = getResources().getString(R.string.gold_unit);
        joinChar = getResources().getString(R.string.gold_or);
        rmb = getResources().getString(R.string.RMB);
        // Builds the popup before any title-bar click can reach the listener above, which tests
        // mPopuWindow for null.
        initPopuWindow();
        scorenumView = (TextView) findViewById(R.id.score_num);
        userView = (CircleImageView) findViewById(R.id.user_icon);
        findViewById(R.id.score_zhuan).setOnClickListener(this);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.mall_grid_view);
        mHeaderView = getLayoutInflater().inflate(R.layout.mall_header_item, null);
        // Passes mMallItems itself, not a copy, so later edits to that field reach the adapter.
        mGridAdapter = new MallGridAdapter(this, mMallItems);

        gridView.setOnItemClickListener(this);
        gridView.setAdapter(mGridAdapter);
        request();
    }

    /**
     * Requests the first page only, offset 0 and 20 items. The token and user id are appended only
     * when Config reports a logged-in user.
     */
    private void request() {
        showLoadingView();
        StringBuilder builder = new StringBuilder("https://app.vetmall.example/shop/v1/list?");
        builder.append("offset=").append(0);
        builder.append("&limit=").append(20);
        if (Config.isLogin(this)) {
            builder.append("&DUID=").append(Config.getUserToken(this));
            builder.append("&uid=").append(Config.getUserId(this));
        }
        NetworkRequest.get(builder.toString(), MallDoc.class, this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, not only in onCreate, so score and avatar reflect changes made
        // on other screens such as the daily-task page.
        userInfo = Config.getUserInfo(this);
        scorenumView.setText(""+ userInfo.score);
        // The same gray placeholder serves as both the loading image and the error image for the
        // avatar.
        NetworkRequest.getImageLoader().get(userInfo.avatar, ImageLoader.getImageListener(userView,
                R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
    }

    @Override
    public void onResponse(MallDoc response) {
        // A null body or a missing data block is handled the same way as a network failure.
        if (response == null || response.data == null) {
            setError();
        } else {
            List<MallItem> mallList = response.data.list;
            // Only a non-empty list replaces the items and hides the loading view. An empty or
            // null list leaves the current state untouched.
            if (mallList != null && mallList.size() > 0) {
                mMallItems.clear();
                mMallItems.addAll(mallList);
                mGridAdapter.notifyDataSetChanged();
                hideLoadingView();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position is used directly as an index into mMallItems. The item's sid is passed
        // on as the long extra "shop_id".
        final MallItem mallItem = mMallItems.get(position);
        Bundle args = new Bundle();
        args.putLong("shop_id", mallItem.sid);
        Intent intent = new Intent(this, ShopDetailsActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Sizes and fills the header poster for one item. The width is the screen width minus 15dp and
     * the height keeps a 580:300 ratio. Example: 1080px wide at density 3 gives 1080 - 45 = 1035px
     * wide and 1035 * 300 / 580 ≈ 535px high.
     */
    private void setupPosterImage(final MallItem mallItem) {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        int screenWidth = dm.widthPixels;
        float width = screenWidth - 15 * density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) width, (int) (width * 300 / 580));
        NetworkImageView imageView = (NetworkImageView) mHeaderView.findViewById(R.id.top_image);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageUrl(mallItem.pic, NetworkRequest.getImageLoader());
        imageView.setLayoutParams(lp);
        TextView textView = (TextView) mHeaderView.findViewById(R.id.header_golder);
        textView.setText(mallItem.name);
        String goldText = mallItem.score + goldUnite ;
        // The cash price is appended only when it is positive. Example: score 500 and price 0 show
        // just "500" plus the gold unit. With price 30, the joiner, 30 and the currency string
        // follow.
        if(mallItem.price > 0)
            goldText += joinChar + mallItem.price + rmb;
        TextView priceLabel = (TextView) mHeaderView.findViewById(R.id.header_price);
        priceLabel.setText(goldText);
        // The header opens the same detail screen with the same "shop_id" extra as a grid item
        // tap.
        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putLong("shop_id", mallItem.sid);
                Intent intent = new Intent(MarketActivity.this, ShopDetailsActivity.class);
                intent.putExtras(args);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The two popup entries dismiss the popup before starting their activity, so it is not
        // left open over this screen when the user returns. The earn-score button has no popup to
        // close.
        switch (v.getId()) {
            case R.id.edit_address:
                if (mPopuWindow != null && mPopuWindow.isShowing()) {
                    mPopuWindow.dismiss();
                }
                startActivity(new Intent(this, EditAddressActivity.class));
                break;
            case R.id.score_zhuan:
                startActivity(new Intent(this, DailyTaskActivity.class));
                break;
            case R.id.good_buy:
                if (mPopuWindow != null && mPopuWindow.isShowing()) {
                    mPopuWindow.dismiss();
                }
                startActivity(new Intent(this, OrderListActivity.class));
                // Records an analytics event for opening the order list from this menu.
                MobclickAgent.onEvent(this, "event_shop_order");
                break;
            default:
                break;
        }
    }

    private void initPopuWindow() {
        // The null guard makes repeated calls harmless; the popup and its container are inflated
        // only once.
        if (mPopuWindow == null) {
            mPopuContainer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popu_mall,
                    null, false);
            // Focusable, so the popup takes touches and the back key while shown.
            mPopuWindow = new PopupWindow(mPopuContainer, dp2px(WIDTH), WindowManager.LayoutParams.WRAP_CONTENT, true);
            mPopuWindow.setOutsideTouchable(true);
            // A transparent background drawable, together with outside-touchable, lets a touch
            // outside the popup dismiss it.
            mPopuWindow.setBackgroundDrawable(new ColorDrawable(0));
            mPopuContainer.findViewById(R.id.good_buy).setOnClickListener(this);
            mPopuContainer.findViewById(R.id.edit_address).setOnClickListener(this);
        }
    }

    /**
     * Grid adapter that shows each item's picture, name and score in cells of a fixed size.
     */
    private class MallGridAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader;
        private LinearLayout.LayoutParams mLayoutParams;
        private List<MallItem> mMallList = new ArrayList<MallItem>();

        public MallGridAdapter(Context context, List<MallItem> list) {
            mInflater = LayoutInflater.from(context);
            mMallList = list;
            float density = context.getResources().getDisplayMetrics().density;
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Two columns share the screen width minus 40dp, and the image height keeps a 280:210
            // ratio. Example: 1080px at density 3 gives (1080 - 120) / 2 = 480px wide and 480 *
            // 210 / 280 = 360px high.
            int width = (int) ((screenWidth - 40 * density) * 1.0f / 2);
            int height = (int) (width * 210.0f / 280);
            mImageLoader = NetworkRequest.getImageLoader();
            // One LayoutParams instance is computed here and reused by every cell's image view.
            mLayoutParams = new LinearLayout.LayoutParams(width, height);
        }

        @Override
        public int getCount() {
            return mMallList.size();
        }

        @Override
        public MallItem getItem(int position) {
            return mMallList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Standard holder pattern: views are looked up only when a new cell is inflated, and
            // recycled cells reuse the lookups stored in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.mall_item, parent, false);
                holder = new ViewHolder();
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.image_view);
                holder.imageView.setLayoutParams(mLayoutParams);
                holder.textLabel = (TextView) convertView.findViewById(R.id.label_name);
                holder.priceLabel = (TextView) convertView.findViewById(R.id.label_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reads the activity's mMallItems, which is the same list instance as mMallList.
            MallItem mallItem = mMallItems.get(position);
            holder.imageView.setImageUrl(mallItem.pic, mImageLoader);
            holder.textLabel.setText(mallItem.name);
            // Grid cells show only the score, unlike the header, which adds the cash price.
            holder.priceLabel.setText("" + mallItem.score);
            return convertView;
        }
    }

    private static class ViewHolder {
        public NetworkImageView imageView;
        public TextView textLabel;
        public TextView priceLabel;
    }
}
