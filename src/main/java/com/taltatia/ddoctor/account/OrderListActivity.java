/*
 * Lists the user's shop orders with pull-to-refresh and scroll-to-end paging, LIMIT items per
 * page. offset holds the start index of the page last asked for. Refresh and an order-status
 * update reset it to 0, which makes the next response replace the list, while reaching the footer
 * adds LIMIT and appends. A failed page after the first moves offset back by LIMIT, but a failed
 * first page shows the error panel instead. isLoading stops repeated scroll triggers until a
 * response or error arrives.
 */
package com.taltatia.ddoctor.account;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.OrderList;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity implements View.OnClickListener,
        Response.ErrorListener, Response.Listener<OrderList>,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * Page size sent as "limit", and also the step by which offset moves forward or back.
     */
    private static final int LIMIT = 20;
    private List<OrderList.OrderItem> mOrders = new ArrayList<OrderList.OrderItem>();
    private SwipeRefreshLayout mSwipeLayout;
    private View mLoadingView;
    private FrameLayout mErrorView;
    private ListView mListView;
    private OrderAdapter mAdapter;
    private TextView mErrorText;
    /**
     * Start index of the most recently requested page. Responses for offset 0 clear the list
     * before adding.
     */
    private int offset;
    /**
     * Index of the last visible row, updated in onScroll. It can equal the adapter count because
     * the footer row sits after all orders.
     */
    private int mLastItemIndex;
    private boolean hasMore, isLoading;
    private TextView mFootView;
      /**
       * Passed to the adapter to handle an order's action button. It posts a status update for the
       * order stored in the view's tag.
       */
      View.OnClickListener ordersubmit = new View.OnClickListener() {

          @Override
          public void onClick(View v) {
             OrderList.OrderItem orderitem= (OrderList.OrderItem) v.getTag() ;

              // A view without an OrderItem tag does nothing.
              if(  orderitem!=null  )
              {
                  showLoading();

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("DUID", Config.getUserToken(OrderListActivity.this));
                    params.put("oid", orderitem.oid+"");
                  params.put("uid", orderitem.uid+"");
                  params.put("sid", orderitem.sid+"");
                  // Sends the fixed status value "2" together with the order, user and shop ids
                  // from the tagged item.
                  params.put("status", "2");

                  NetworkRequest.post("https://app.vetmall.example/shop/v1/orderstatusupdate", params, new Response.Listener<String>() {
                      @Override
                      public void onResponse(String res) {
                          if (!TextUtils.isEmpty(res)) {
                              try {
                                  JSONObject json = new JSONObject(res);
                                  int code = json.optInt("errNo", -1);
                                  // errNo 0 counts as success. The list is then reloaded from the
                                  // first page so the changed order shows its new state.
                                  if (code == 0) {
                                      offset = 0;
                                      loadData();
                                  } else {
                                      String tip = json.optString("errstr");
                                      Utils.showToast(OrderListActivity.this, tip);
                                  }
                              } catch (JSONException e) {
                                  // A body that is not valid JSON gets a generic server-error
                                  // toast.
                                  Utils.showToast(OrderListActivity.this,
                                          R.string.regist_fail_server_error);
                              }
                          }
                          // Hides the loading view after any response, including an empty body,
                          // which produces no toast.
                          showMain();
                      }
                  }, new Response.ErrorListener() {

                      @Override
                      public void onErrorResponse(VolleyError error) {
                          showError();

                      }
                  });
              }


          }
      };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.good_buy);
        mListView = (ListView) findViewById(R.id.order_list);
        mLoadingView = findViewById(R.id.loading_container);
        mErrorView = (FrameLayout) findViewById(R.id.error_container);
        mErrorText = (TextView) mErrorView.findViewById(R.id.error_tip);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mSwipeLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mSwipeLayout.setOnRefreshListener(this);
        mErrorView.setOnClickListener(this);
        // Footer row for "loading" and "no more" messages. It starts hidden and is shown by
        // showFooter.
        mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12);
        mFootView.setBackgroundColor(Color.WHITE);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                Utils.dp2px(this, 36)));
        mFootView.setVisibility(View.GONE);
        mAdapter = new OrderAdapter(this, mOrders);

         mAdapter.setOrdersubmit (ordersubmit);
        // Added as non-selectable, before setAdapter, which older ListView versions require for
        // footers.
        mListView.addFooterView(mFootView, null, false);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        showLoading();
        loadData();
    }

    /**
     * Always requests from the current offset, so callers set offset first.
     */
    private void loadData() {
        HashMap<String, String> params = buildRequest();
        String url = "https://app.vetmall.example/shop/v1/orderlist";
        NetworkRequest.post(url, params, OrderList.class, this, this);
    }

    private HashMap<String, String> buildRequest() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("offset", String.valueOf(offset));
        params.put("DUID", Config.getUserToken(this));
        params.put("limit", String.valueOf(LIMIT));
        return params;
    }

    private void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
    }

    private void showError() {
        mLoadingView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        // Chooses a no-network message when offline and a server-failure message otherwise.
        if (!Utils.isNetworkConnected(this)) {
            mErrorText.setText(R.string.network_invalid);
        } else {
            mErrorText.setText(R.string.server_load_failed);
        }
    }

    private void showMain() {
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mErrorView.getVisibility() != View.GONE) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_container:
                showLoading();
                loadData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only a failed first page shows the error panel. A failed later page moves offset back so
        // the next scroll retries the same page. Example: offset 40 goes back to 20.
        if (offset == 0) {
            showError();
        } else {
            offset -= LIMIT;
        }
        mSwipeLayout.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void onResponse(OrderList response) {
        // A non-zero errNo or a missing list is treated like a network error.
        if (response == null || response.errNo != 0 || response.data.list == null) {
            if (offset == 0) {
                showError();
            } else {
                offset -= LIMIT;
            }
        } else {
            hasMore = response.data.hasMore;
            if (offset == 0) {
                mOrders.clear();
            }
            showMain();
            mOrders.addAll(response.data.list);
            mAdapter.notifyDataSetChanged();
            // When the server reports no more pages, the footer stays visible with the end message
            // instead of the loading text.
            if (!hasMore) {
                showFooter();
                mFootView.setText(R.string.no_more_content);
            } else {
                hideFootView();
            }
        }
        // Runs on every path so the refresh spinner stops and scroll paging can trigger again.
        mSwipeLayout.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void onRefresh() {
        // Resets paging so the response replaces the whole list.
        offset = 0;
        mSwipeLayout.setRefreshing(true);
        loadData();
    }

    private void hideFootView() {
        if (mFootView.getVisibility() == View.VISIBLE) {
            mFootView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page once scrolling stops with the footer row visible. Example: 20 orders
        // put the footer at index 20, and first visible 12 with 9 rows visible gives 12 + 9 - 1 =
        // 20, so offset goes to 20.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemIndex == mAdapter.getCount() && !isLoading) {
            isLoading = true;
            offset += LIMIT;
            loadData();
            if (offset > 0) {
                showFooter();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Gives the index of the last row on screen, footer included.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    private void showFooter() {
        mFootView.setVisibility(View.VISIBLE);
    }

}
