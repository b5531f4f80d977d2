/*
 * Lists one user's circle posts or replies, fetched with a single request. onCreate reads the
 * circle_type, user_id and user_name extras, sets the title and attaches a PostListAdapter. It
 * then shows the loading view and starts the request. Volley calls back onResponse or
 * onErrorResponse on this activity, and each of them hides the loading view again. Tapping a row
 * opens PostDetailsActivity with that post's id.
 */
package com.taltatia.ddoctor.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.PostItem;
import com.taltatia.ddoctor.model.PostListDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPostActivity extends BaseActivity implements
		Response.Listener<PostListDoc>, Response.ErrorListener,
		AdapterView.OnItemClickListener {
	public static final String KEY_CIRCLE_TYPE = "circle_type";
	private PostListAdapter mPostListAdapter;
	private long mUserId;
	private int mCircleType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_post);
		// getExtras returns null when the intent has no extras, so the reads below would throw.
		Bundle bundle = getIntent().getExtras();

		// Type 1 selects the posts title, any other value the replies title; the same value is
		// sent as the request type.
		mCircleType = bundle.getInt(KEY_CIRCLE_TYPE, 1);
		mUserId = bundle.getLong("user_id", -1);
		String userName = bundle.getString("user_name");

		setTitle(getString(mCircleType == 1 ? R.string.user_post
				: R.string.user_reply, userName));

		mPostListAdapter = new PostListAdapter(this);
		ListView homeList = (ListView) findViewById(R.id.my_post_list);
		homeList.setAdapter(mPostListAdapter);
		homeList.setOnItemClickListener(this);

		showLoadingView();
		request();
	}

	/**
	 * Fetches only the first page: offset 0 with a limit of 20 items.
	 */
	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", String.valueOf(mUserId));

		int offset = 0;

		params.put("offset", String.valueOf(offset));
		params.put("limit", String.valueOf(20));
		params.put("type", String.valueOf(mCircleType));

		String url = "http://app.host.example/user/v1/circlepost";

		NetworkRequest.post(url, params, PostListDoc.class, this, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PostItem post = mPostListAdapter.getItem(position);
		Intent intent = new Intent(this, PostDetailsActivity.class);
		intent.putExtra("post_id", post.pid);
		startActivity(intent);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
	}

	@Override
	public void onResponse(PostListDoc response) {
		List<PostItem> postList = null;
		// A null response, null data or empty list leaves the adapter untouched, so the list stays
		// empty.
		if (null != response && null != response.data) {
			postList = response.data.posts;
		}
		if (postList != null && postList.size() > 0) {
			mPostListAdapter.addData(postList, true);
		}
		hideLoadingView();
	}

}
