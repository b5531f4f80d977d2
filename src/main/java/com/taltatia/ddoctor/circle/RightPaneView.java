/*
 * A side panel that lists the user's circles and offers a button to create one. The constructor
 * builds a grey header holding a title and a create button, then a list backed by
 * CircleListAdapter, and then sends the first request right away. The view itself receives the
 * network success and error callbacks, button clicks and list item clicks. The mRefresh flag
 * carries whether a load came from refreshList into the response handler, which passes it to the
 * adapter.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Circle;
import com.taltatia.ddoctor.model.UserCircleDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RightPaneView extends LinearLayout
        implements View.OnClickListener,
        Response.Listener<UserCircleDoc>,
        Response.ErrorListener,
        AdapterView.OnItemClickListener {
    /**
     * Receives the create button's menu id; it may be null, in which case button clicks do
     * nothing.
     */
    private OnMenuClickedListener mListener;
    private CircleListAdapter mListAdapter;
    /**
     * Set by refreshList before a request and read in onResponse as the adapter's second argument;
     * the error path resets it to false.
     */
    private boolean mRefresh;

    public RightPaneView(Context context) {
        super(context);
        init();
    }

    public RightPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Builds the layout top to bottom in a vertical LinearLayout, so the header is added before
     * the list and stays above it.
     */
    private void init() {
        setOrientation(VERTICAL);
        Context context = getContext();
        setBackgroundColor(getResources().getColor(R.color.white));

        int padding = Utils.dp2px(context, 15f);
        RelativeLayout headView = new RelativeLayout(context);
        headView.setBackgroundColor(0xffd8d8d8);
        headView.setPadding(padding, 0, padding, 0);
        addView(headView, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(context, 48f)));

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        TextView textView = Utils.generateTextView(context, R.string.my_circle, 0xff333333, 18);
        headView.addView(textView, lp1);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.dp2px(context, 32));
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        Button button = Utils.generateButton(context, R.string.circle_create);
        button.setOnClickListener(this);
        // Menu id handed to the listener when the create button is clicked
        button.setTag(115);
        headView.addView(button, lp2);

        mListAdapter = new CircleListAdapter(context);
        ListView listView = new ListView(context);
        // A one-pixel divider in the theme colour with a transparent selector, so a pressed row
        // shows no highlight.
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.main_colorv2)));
        listView.setDividerHeight(1);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Loads the circles as soon as the view is built, so any constructor starts the fetch with
        // no extra call.
        request();
    }

    /**
     * Reloads from the server and marks the result as a refresh, which changes the flag that
     * onResponse passes to addData.
     */
    public void refreshList() {
        mRefresh = true;
        request();
    }

    public void clearList() {
        mListAdapter.clearData();
    }

    /**
     * Opens the detail screen for the tapped circle, passing its cid as the "circle_id" extra.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Circle circle = mListAdapter.getItem(position);
        Intent intent = new Intent(getContext(), CircleDetailsActivity.class);
        intent.putExtra("circle_id", circle.cid);
        getContext().startActivity(intent);
    }

    public void setOnMenuClickedListener(OnMenuClickedListener listener) {
        mListener = listener;
    }

    /**
     * Posts the user token as the "DUID" form field and asks for the body as a UserCircleDoc; this
     * view receives both the success and the error callback.
     */
    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(getContext()));
        NetworkRequest.post("https://app.example/user/v1/circle", params, UserCircleDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (mRefresh) {
            mRefresh = false;
        }
    }

    /**
     * A null response, null data, or a null or empty circle list leaves the adapter untouched, so
     * items already shown stay on screen.
     */
    @Override
    public void onResponse(UserCircleDoc response) {
        if (response != null
                && response.data != null) {
            List<Circle> circleList = response.data.circle;
            if (circleList != null
                    && circleList.size() > 0) {
                mListAdapter.addData(circleList, mRefresh);
            }
        }

        if (mRefresh) {
            mRefresh = true;
        }
    }

    /**
     * Only the create button registers this listener, so the tag is always the Integer set in
     * init.
     */
    @Override
    public void onClick(View v) {
        int tag = (Integer) v.getTag();
        if (mListener != null) {
            mListener.onMenuClicked(tag);
        }
    }
}
