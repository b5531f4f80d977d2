/*
 * Lists the members of the circle whose id arrives in the "cid" intent extra. The members are
 * fetched as a raw JSON string. The response is checked for errNo 0, mapped with Gson, and the
 * users are appended to a list adapter. A loading view is shown while the request runs and hidden
 * in both the success and error callbacks. Tapping a member opens that user's page with the
 * member's uid.
 */
package com.taltatia.ddoctor.circle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.CircleUserListDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleMemberActivity  extends BaseActivity implements AdapterView.OnItemClickListener,
		Response.Listener<String>, Response.ErrorListener{

	private MemberAdapter  mMemAdapter;
	/**
	 * This is overwritten in onCreate; getStringExtra returns null when the extra is missing, so
	 * cid can end up null.
	 */
	String cid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_member);
		setTitle(R.string.wrz_browser);
		cid = getIntent().getStringExtra("cid");
		mMemAdapter = new MemberAdapter(this);
		
		ListView userlistView =(ListView) findViewById(R.id.member_list);
      	userlistView.setAdapter(mMemAdapter);
      	userlistView.setOnItemClickListener(this);
      	
		// The request is made only after the adapter is attached, so onResponse has a list to
		// fill.
		request();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes straight into the adapter's member list; the uid is passed on as
		// "to_user_id".
		Long uid = mMemAdapter.getItem(position).uid;
		
		Intent intent = new Intent(this,UserPageActivity.class);
		intent.putExtra("to_user_id", uid);
		startActivity(intent);
		
	}
	
	private void request(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("cid", cid);
		
		NetworkRequest.post("http://app.service.example/user/v2/users", params, this, this);
		// The loading view is hidden again by whichever callback fires.
		showLoadingView();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
		
	}

	@Override
	public void onResponse(String response) {
		hideLoadingView();
        if (!TextUtils.isEmpty(response)){
			
			try {
				JSONObject obj = new JSONObject(response);
				
		        // A missing errNo reads as -1 and counts as failure; only 0 goes on to parsing.
		        final int result = obj.optInt("errNo", -1);
		        if (result == 0) {
		        	// The body is parsed twice: once as a JSONObject to check the status, then in
		        	// full with Gson into the typed document.
		        	Gson gson = new Gson();
		        	CircleUserListDoc datalist =  gson.fromJson(response,CircleUserListDoc.class);
		        	 List<CircleUserListDoc.User> userlist  =datalist.data.users;
		        	 // A null or empty user list leaves the adapter unchanged.
		        	 if(userlist !=null && userlist.size()>0){
		        		 mMemAdapter.addData(userlist);
		        	 } 
		        }
				
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * Holds the accumulated members for the list. addData appends rather than replaces, so each
	 * successful response adds to what is already shown.
	 */
	private static class MemberAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		
		private List<CircleUserListDoc.User> memberlist = new ArrayList<CircleUserListDoc.User>();
				
		public MemberAdapter(Context context) {
			super();
			mContext = context;
            mInflater = LayoutInflater.from(context);
            mImageLoader = NetworkRequest.getImageLoader();
		}
		
		public void addData( List<CircleUserListDoc.User> list){
			memberlist.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return  memberlist.size();
		}

		@Override
		public CircleUserListDoc.User getItem(int position) {
			return memberlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 ViewHolder holder = null;
	         // New rows are inflated once and their child views cached in a ViewHolder tag.
	         // Recycled rows reuse the cached views and skip findViewById.
	         if(convertView == null) {
	            convertView = mInflater.inflate(R.layout.activity_circle_member_item, parent, false);
	            holder = new ViewHolder();
	            holder.imageView = (NetworkImageView) convertView.findViewById(R.id.image_view);
	            holder.textView = (TextView) convertView.findViewById(R.id.label_name);
	            convertView.setTag(holder);
	        } else{
	            holder = (ViewHolder)convertView.getTag();
	        }
	         
	        CircleUserListDoc.User user= getItem(position);
	        // The avatar is turned into a thumbnail URL and loaded through the shared ImageLoader.
	        // Setting the URL on a recycled row replaces the image it showed before.
	        holder.imageView.setImageUrl(Utils.getThumbImageUrl(user.avatar), mImageLoader);
            holder.textView.setText(user.name);

			return convertView;
		}
		
		private static final class ViewHolder {
	        public NetworkImageView imageView;
	        public TextView textView;
	    }
		
	}

}
