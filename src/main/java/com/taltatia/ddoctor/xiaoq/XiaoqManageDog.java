/*
 * Lists the signed-in user's dogs that have a device identifier, lets the user delete one through
 * a POST request, and offers a footer button that opens the bind screen. Stored user info is
 * filtered into doglist, which DoglistAdapter renders. Each row's delete button carries the dog's
 * did as its tag and uses the shared click listener. A successful reply replaces the stored user
 * record and recomputes the bind flag. It then broadcasts the change and rebuilds the list from
 * storage.
 */
package com.taltatia.ddoctor.xiaoq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.event.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.UserInfoDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoqManageDog extends BaseActivity implements Response.Listener<String>, Response.ErrorListener {
	
	List<DogInfo> doglist;
	DoglistAdapter doglistAdapter;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaoq_manage_dog);
		setTitle(R.string.mydog_xq);
		// This must run before the adapter is built, because the adapter keeps this list
		// reference; a null doglist would make getCount throw.
		refreshDoglist();
		
		doglistAdapter= new DoglistAdapter(this,doglist);
		
		ListView list = (ListView) findViewById(R.id.dog_list);
		// The footer sits after all rows, so the add button shows even when the list is empty.
		RelativeLayout footerview=(RelativeLayout)(this.getLayoutInflater().inflate(R.layout.layout_xiaoq_dogmanage_list_footer, null));
		list.addFooterView(footerview);
		footerview.findViewById(R.id.add_dog).setOnClickListener(click);
		list.setAdapter(doglistAdapter);
	}
	
	View.OnClickListener click=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.del_dog:
				delPet(v.getTag().toString());
				break;
			case R.id.add_dog:
				startActivity(new Intent(XiaoqManageDog.this,XiaoqBind.class));
				// This screen closes after opening the bind screen, so it is rebuilt from stored
				// info when shown again.
				finish();
				break;
			}
		} 
	};
	
	public void refreshDoglist(){
		UserInfo uinfo = Config.getUserInfo(this);
		// A new list is made on each call, so the adapter keeps the old one until updateListView
		// is given the new one.
		doglist=new ArrayList<DogInfo>();
		if(uinfo!=null&&uinfo.dogs!=null&&uinfo.dogs.size()>0){
			for(DogInfo dogInfo:uinfo.dogs){
				// Only dogs with a non-null, non-empty imei are shown; a dog whose imei is "" is
				// skipped.
				if(dogInfo.imei!=null&&!dogInfo.imei.equals("")){
					doglist.add(dogInfo);
				}
			}
		}
	}
	
	public void delPet( String did){
		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID",Config.getUserToken(XiaoqManageDog.this));
		params.put("did", did);
		// This activity is both the success and the error listener, so any reply from this request
		// lands in onResponse or onErrorResponse.
		NetworkRequest.post("https://api.petapp.example/xiaoq/v1/xqpetdel", params, this,this);
		showLoadingView();
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		Utils.showToast(this,"删除失败");
		hideLoadingView();
	}

	@Override
	public void onResponse(String response) {
		hideLoadingView();
		if (!TextUtils.isEmpty(response)) {
			JSONObject obj;
			try {
				obj = new JSONObject(response);
				// A reply without errNo reads as -1 and is shown as a failed delete.
				int errNo = obj.optInt("errNo", -1);
				if (errNo == 0) {
					Gson gson = new Gson();
					UserInfoDoc userinfodata = gson.fromJson(response,UserInfoDoc.class);
					UserInfo userInfo = userinfodata.data.user;
					
					if (userInfo != null) {
						Config.saveUserInfo(XiaoqManageDog.this,gson.toJson(userInfo));
						// The flag is first cleared, then set to true only if some returned dog
						// has a non-empty imei.
						Config.saveXqDogBind(XiaoqManageDog.this, false);
						if (userInfo.dogs != null && userInfo.dogs.size() > 0) {
							for (DogInfo dog : userInfo.dogs) {
								//是否已绑定设备
								if (!dog.imei.equals("")) {
									Config.saveXqDogBind(this, true);
									break;
								}
							}
						}
						// Other screens subscribed to UserInfoChangeEvent get the updated user
						// without reading storage again.
						UserInfoChangeEvent event = new UserInfoChangeEvent(userInfo);
						EventBus.getDefault().post(event);
						
						// Rebuilding reads the user info saved just above, so the deleted dog
						// drops out of the list.
						refreshDoglist();
						doglistAdapter.updateListView(doglist);
					}
				}else{
					Utils.showToast(this,"删除失败");	
				}
			} catch (JSONException e) {
			}
		}
	}
	
	public class DoglistAdapter extends BaseAdapter {
		private Context mContext;
		private List<DogInfo> list = null;

		public DoglistAdapter(Context mContext, List<DogInfo> list) {
			this.mContext = mContext;
			this.list = list;
		}
		
		public void updateListView(List<DogInfo> list) {
		    this.list = list;
		    notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, not the dog's did.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			ViewHolder viewHolder = null;
			// A recycled row reuses its stored holder, so its views are not looked up again.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(XiaoqManageDog.this).inflate(R.layout.layout_xiaoq_dogmanage_list_item,null);
				viewHolder.dogavartar = (NetworkImageView) view.findViewById(R.id.xiaoq_dog_image);
				viewHolder.dogname = (TextView) view.findViewById(R.id.xiaoq_dog_name);
				viewHolder.deldog=(Button)view.findViewById(R.id.del_dog);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			DogInfo dog=list.get(position);
			viewHolder.dogname.setText(dog.name);
			// delPet later reads this tag through toString when the button is tapped.
			viewHolder.deldog.setTag(dog.did);
			viewHolder.deldog.setOnClickListener(click);
			
			return view;
		}
		
		class ViewHolder {
			NetworkImageView dogavartar;
			TextView dogname;
			Button deldog;
		}
	}
}
