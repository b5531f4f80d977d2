/*
 * Shows a dog's profile form and either creates a new dog or edits an existing one, chosen by the
 * "optype" extra. In add mode each edit is only kept in fields, and requestAdd posts them all at
 * once when the submit view is clicked. In edit mode each change is posted on its own through
 * requestUpdate, keyed by did. setData sends clicks to sub-screens, and onActivityResult applies
 * what they return. Add and delete also update the cached UserInfo and save it, and results go
 * back to the caller through the DOG_OP_*_COMPLETE codes passed to setResult.
 */
package com.taltatia.ddoctor.user;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.question.KindChooseActivity;
import com.taltatia.ddoctor.user.model.DogListModel;
import com.taltatia.ddoctor.user.userset.SetDogInfoItemActivity;
import com.taltatia.ddoctor.utils.DogConstans;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.PreferenceUtil;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.taltatia.ddoctor.xiaoQ.XiaoQHomeActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DogSetActivity extends ImageUploadActivity implements DatePickerDialog.OnDateSetListener,
		Response.Listener<DogAddDoc>, Response.ErrorListener {
    
    private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
    private UserInfo userInfo;
	/**
	 * True while no add request is in flight. setData calls requestAdd only while it is true,
	 * requestAdd clears it after posting, and both add callbacks set it back to true.
	 */
	private boolean mLoadingNet = true;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public CircleImageView dogicon;
	public TextView nickname;
	public Button add_photo;
	public ImageView sex_male;
	public ImageView sex_female;
	public TextView dogbirthday;
	public TextView dog_family;
	public TextView dog_weight;
	/**
	 * Birthday in seconds since the epoch, or 0 if none was picked. requestAdd sends it as is, so
	 * an add with no date picked sends 0.
	 */
	private long mBirthTime = 0;
	/**
	 * 999 means no breed chosen yet, and requestAdd refuses to submit while it holds.
	 */
	private int mDogType = 999;
	/**
	 * 1 is male and 2 is female, as set in setData. Add mode starts at 2.
	 */
	private int mDogSex = 0;
	public Context mContext;
	/**
	 * Server id of the dog being edited. It stays 0 in add mode, and requestUpdate posts nothing
	 * while it is 0 or less.
	 */
	private long did = 0;
	/**
	 * Set only when optype is DOG_OP_ADD. It turns requestAdd on and requestUpdate off, so they
	 * never both post for the same screen.
	 */
	private boolean dogaddflg = false;
	/**
	 * When set, the add_dog view is hidden and setData ignores every click, so the form is
	 * read-only.
	 */
	private boolean fromOtherUser = false;
    /**
     * Filled only from the weight sub-screen result and sent as dog_weight by requestAdd. It stays
     * empty if no weight was entered.
     */
    public String dog_weight_str = "";
    /**
     * Picture id from a successful upload. requestAdd adds it only when it is not empty.
     */
    private String mAvatar = "";
	public static final int REQUEST_CODE_DOG_ADD = 10010;
    public static final int REQUEST_CODE_TO_LOGIN = 20010;  // login activity
    /**
     * DOG_OP_ADD is read from the "optype" extra. DOG_OP_UP_NAME, DOG_OP_UP_FAMILY and
     * DOG_OP_UP_WEIGHT are used as request codes for sub-screens and matched in onActivityResult.
     */
    public static final int DOG_OP_ADD = 100;
    public static final int DOG_OP_UP_NAME = 200;
    public static final int DOG_OP_UP_AVATAR = 201;
    public static final int DOG_OP_UP_BIRTH = 202;
    public static final int DOG_OP_UP_FAMILY = 203;
    public static final int DOG_OP_UP_WEIGHT = 204;
    public static final int DOG_OP_UP_SEX = 205;
    
    /**
     * Result codes passed to setResult after a successful update, add or delete.
     */
    public static final int DOG_OP_UP_COMPLETE = 300;
    public static final int DOG_OP_ADD_COMPLETE = 301;
    public static final int DOG_OP_DEL_COMPLETE = 302;
    
    /**
     * Caller id from the "from" extra, or -1 if it is absent. The values 700, 701, 203 and
     * DogConstans.REQUEST_CODE_DOG_IFHAS_ACTIVITY change the title button and what happens after
     * an add or delete.
     */
    private int mFrom;
	private BaseTitleBar titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_dog_info2);
		titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		titleView.setTitle(R.string.pet_data);
		// When mFrom is 700 the right title text opens XiaoQHomeActivity and leaves this screen
		// open. In every other case it deletes the current dog by did.
		titleView.setRightTextOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mFrom == 700) {
                    Intent intent = new Intent(DogSetActivity.this, XiaoQHomeActivity.class);
                    startActivity(intent);
				} else {
    				requestDelDoginfo(did);
    				MobclickAgent.onEvent(mContext, "event_mine_deletepet");
				}
			}
			
		});
		userInfo = Config.getUserInfo(this);
        mContext = this;
        
        // For another user's dog the login check is skipped.
        fromOtherUser = getIntent().getBooleanExtra("fromOtherUser", false);
        if(fromOtherUser) {
            findViewById(R.id.add_dog).setVisibility(View.GONE);
        } else {
            // Not logged in: LoginActivity is started for a result, and onActivityResult closes
            // this screen if login returns the "goback" extra.
            if(!Config.isLogin(this))
            {
                Intent intent = new Intent();
                Utils.showToast(this, R.string.login_guide_tip);
                intent.setClass(this, LoginActivity.class);
                startActivityForResult(intent, REQUEST_CODE_TO_LOGIN);
            }
        }

		// Defaults to 0, so any caller that does not pass DOG_OP_ADD opens the form in edit mode.
		int optype = getIntent().getIntExtra("optype", 0);
		
		mFrom = getIntent().getIntExtra("from", -1);
		
	   	initView();
		// Add mode highlights the female button to match the default mDogSex of 2.
		if(optype == DOG_OP_ADD){
			dogaddflg = true;
			sex_female.setBackgroundColor(Color.parseColor("#C7DAE6"));
			mDogSex = 2;
			if(mFrom == 700) {
			    titleView.setRightViewText("跳过");
			}
		} else {
			// Edit mode hides the submit group because each change is saved as it is made.
			findViewById(R.id.test_heath_group).setVisibility(View.INVISIBLE);
			if(getIntent().getSerializableExtra("dogitem") != null){
				// The delete label is shown only for callers 203 and 701.
				if(mFrom == 203 || mFrom == 701) {
				    titleView.setRightViewText("删除");
				    titleView.showRightText(true);
				} else {
				    titleView.showRightText(false);
				}
				DogListModel.Dog dogitem = (DogListModel.Dog)getIntent().getSerializableExtra("dogitem");
				did = dogitem.did;
				mImageLoader.get(Utils.getThumbImageUrl(dogitem.avatar),
                        ImageLoader.getImageListener(dogicon, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
                nickname.setText(dogitem.name.trim());
                // Any sex value other than 1 highlights the female button, but mDogSex still keeps
                // the original value, for example 0.
                if(dogitem.sex == 1) {
                    sex_male.setBackgroundColor(Color.parseColor("#C7DAE6"));
                } else if(dogitem.sex == 2) {
                    sex_female.setBackgroundColor(Color.parseColor("#C7DAE6"));
                } else {
                    sex_female.setBackgroundColor(Color.parseColor("#C7DAE6"));
                }
                mDogSex = dogitem.sex;
                // The server birthday is in seconds, so it is multiplied by 1000 for the
                // formatter. For example, 1500000000 becomes 1500000000000 ms.
                dogbirthday.setText(mDateFormat.format(dogitem.birthday * 1000L));
                mBirthTime = dogitem.birthday;
                dog_family.setText(Config.getDogTypeName(dogitem.family));
                mDogType = dogitem.family;
                // A weight of "" or "0" is shown as a blank field.
                if("".equals(dogitem.weight) || "0".equals(dogitem.weight)) {
                    dog_weight.setText("");
                } else {
                    dog_weight.setText(dogitem.weight);
                }
			}
		}
	}

    @Override
    public void initView() {
    	dogicon = (CircleImageView)findViewById(R.id.dog_icon);
    	nickname = (TextView)findViewById(R.id.dog_name);
    	add_photo = (Button)findViewById(R.id.add_dog);
    	sex_male = (ImageView)findViewById(R.id.dog_male);
    	sex_female = (ImageView)findViewById(R.id.dog_female);
    	dogbirthday = (TextView)findViewById(R.id.dog_birthday);
    	dog_family = (TextView)findViewById(R.id.dog_type);
    	dog_weight = (TextView)findViewById(R.id.dog_weight);
    }
    
    /**
     * Handles clicks on the form's views, chosen by view id. In add mode the sex and birthday
     * changes call requestUpdate, which returns at once, so they are only kept in fields until
     * requestAdd.
     */
    public void setData(View v) {
        if(!fromOtherUser) {
            Intent it = new Intent();
        	switch(v.getId()) {
        	case R.id.dog_name:
        		it.putExtra("type", "nickname");
        		it.putExtra("title", "更改名字");
        		it.putExtra("descrip", "请输入一个好听的名字吧");
        		it.setClass(this, SetDogInfoItemActivity.class);
        		startActivityForResult(it, DOG_OP_UP_NAME);
        		break;
        	case R.id.add_dog:
        	    showPhotoChooser();
        		break;
        	case R.id.test_heath:
        		// Skipped while an earlier add is still waiting for its response, so a second
        		// click can't post a duplicate dog.
        		if(mLoadingNet) {
        			requestAdd();
        		}
        		break;
        	case R.id.dog_type:
        	    Intent intent =  KindChooseActivity.createIntent(this);
        	    startActivityForResult(intent, DOG_OP_UP_FAMILY);
        		break;
        	case R.id.dog_male:
        		mDogSex = 1;
        		sex_female.setBackgroundColor(getResources().getColor(R.color.transparent));
        		sex_male.setBackgroundColor(Color.parseColor("#C7DAE6"));
        		requestUpdate("sex", "" + mDogSex);
        		break;
        	case R.id.dog_female:
        		mDogSex = 2;
        		sex_male.setBackgroundColor(getResources().getColor(R.color.transparent));
        		sex_female.setBackgroundColor(Color.parseColor("#C7DAE6"));
        		requestUpdate("sex", "" + mDogSex);
        		break;
        	case R.id.dog_birthday:
        		showTimePickerDialog();
        		break;
        	case R.id.weight_group:
        	    it.putExtra("type", "weight");
        	    it.putExtra("title", "更改重量");
        	    it.putExtra("descrip", "请输入狗狗的体重吧（千克）");
        	    it.setClass(this, SetDogInfoItemActivity.class);
        	    startActivityForResult(it, DOG_OP_UP_WEIGHT);
        	    break;
        		default:
        		break;
        	}
        }
	}

	@Override
	protected void setPreview(String filePath) {
	}

	@Override
	protected void onUploadSuccess(String pid) {
		mAvatar = pid;
		requestUpdate("avatar", pid);
		mImageLoader.get(Utils.getThumbImageUrl(pid),
                ImageLoader.getImageListener(dogicon, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
	}

	@Override
	protected void onUploadFail() {
	    Utils.showToast(this, R.string.avatar_upload_fail);
	}
	
	/**
	 * The picker opens on today's date, not on the dog's current birthday.
	 */
	public void showTimePickerDialog() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, year, month, day);
		datePickerDialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Only the date is set, so the Calendar keeps the current time of day, and that time
		// becomes part of mBirthTime.
		calendar.set(year, monthOfYear, dayOfMonth);
		dogbirthday.setTextColor(0xFF333333);
		dogbirthday.setText(mDateFormat.format(calendar.getTime()));
		// Milliseconds are divided down to whole seconds to match the server format read in
		// onCreate.
		mBirthTime = calendar.getTimeInMillis()/1000;
		// Only values above 10000 seconds are posted. The field and label are still updated for
		// smaller values.
		if(mBirthTime > 10000) {
		    requestUpdate("birthday", "" + mBirthTime);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // Results with no data Intent are ignored for every request code, including a login that
		 // returns without one.
		 if(data != null) {
		     switch(requestCode) {
		     case DOG_OP_UP_NAME:
	                String mNickName = data.getStringExtra("data");
	                if(mNickName != null && !"".equals(mNickName)) {
	                    nickname.setText(mNickName);
	                    requestUpdate("name", mNickName);
	                }
	                break;
	             case DOG_OP_UP_FAMILY:
	                 // The breed sub-screen returns its display name under "name" and its numeric
	                 // id under "id". The id becomes mDogType and clears the 999 "none chosen"
	                 // state.
	                 String dogName = data.getExtras().getString("name");
	                 int dogType = data.getExtras().getInt("id");
	                dog_family.setText(dogName);
	                mDogType = dogType;
	                requestUpdate("family", ""+mDogType);
	                break;
               case DOG_OP_UP_WEIGHT:
                    String mWeight = data.getStringExtra("data");
                    if(mWeight != null && !"".equals(mWeight)) {
                        dog_weight.setText(mWeight);
                        requestUpdate("weight", mWeight);
                        // This copy is what requestAdd sends, because the TextView is not read for
                        // weight.
                        dog_weight_str = mWeight;
                    }
                    break;
	             case REQUEST_CODE_TO_LOGIN:
                    String goback = data.getStringExtra("goback");
                    if("goback".equals(goback)) {
                        finish();
                    }
                    break;
		     }
	            
		 }
    }
	
	/**
	 * Posts a delete for the given did. On errNo 0 it removes the first cached dog with that did,
	 * closes the screen if a cached list exists, and then saves the user info. Otherwise it shows
	 * the server's errstr.
	 */
	public void requestDelDoginfo(long did) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		params.put("did", "" + did);
		NetworkRequest.post("https://app.pethealth.example/user/v1/dogdel", params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
		             int errorNo = jsonObject.getInt("errNo");
		             String errstr = jsonObject.getString("errstr");
		             if (errorNo == 0) {
		                 // Only caller 701 gets the DOG_OP_DEL_COMPLETE result code.
		                 if(mFrom == 701) {
		                     setResult(DOG_OP_DEL_COMPLETE);
		                 }
		                 if(userInfo.dogs != null) {
                             for (int i=0; i< userInfo.dogs.size();i++){
                                 if (did == userInfo.dogs.get(i).did) {
                                     userInfo.dogs.remove(i);
                                     break;
                                 }
                             }
                             finish();
                         }
		                 Config.saveUserInfo(mContext, new Gson().toJson(userInfo));
		             } else {
		                 Utils.showToast(mContext, errstr);
		             }
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON, or that lacks errNo or errstr, ends up here.
					Utils.showToast(mContext, "服务器数据返回解析错误");
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.showToast(mContext, "解析出错");
			}
			
		});
	}
	

	/**
	 * Works only in add mode. It checks that a name and a breed are set, then posts every
	 * collected field at once. The birthday is sent even when it is 0, and the weight even when it
	 * is empty.
	 */
	public void requestAdd() {
		if(dogaddflg) {
		
    		if("".equals(nickname.getText().toString())) {
                Utils.showToast(this, "请输入一个好听的名字吧");
                return;
            }
    		if(mDogType == 999) {
    			Utils.showToast(this, "请选择您狗狗的品种");
    			return;
    		}
        	HashMap<String, String> params = new HashMap<String, String>();
        	params.put("DUID", Config.getUserToken(this));
        	params.put("dog_name", nickname.getText().toString());
        	params.put("dog_sex", "" + mDogSex);
        	params.put("dog_birthday", "" + mBirthTime);
        	params.put("dog_family", "" + mDogType);
        	params.put("dog_weight", dog_weight_str);
        	// bind the saved device address to the new dog
        	if((mFrom == 700) || (mFrom == 701)) {
        	    String mac = PreferenceUtil.getString(this, "xiao_Q_address", "");
        	    if(!mac.equals("")) {
        	        params.put("mac", mac);
        	    }
        	}
        	if(!"".equals(mAvatar)) {
        		params.put("avatar", mAvatar);
        	}
        	NetworkRequest.post("https://app.pethealth.example/user/v1/dogadd", params, DogAddDoc.class, this, this);
        	// Cleared only after a post is actually sent, so a failed check leaves the flag true
        	// and the user can submit again.
        	mLoadingNet = false;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		int tipId = R.string.dog_add_fail;
		if(!Utils.isNetworkConnected(this)) {
			tipId = R.string.network_invalid;
		}
		Utils.showToast(this, tipId);
		mLoadingNet = true;
	}

	@Override
	public void onResponse(DogAddDoc response) {
		if(response != null && response.data != null) {
			DogInfo info = response.data.dog;
			if (info != null) {
				Gson gson = new GsonBuilder().create();
				// finish() here does not return, so the cache update, setResult and the second
				// finish below still run for caller 700.
				if(mFrom == 700) {
	                  Intent intent = new Intent();
	                  intent.setClass(this, XiaoQHomeActivity.class);
	                  startActivity(intent);
	                  finish();
	               }
                if(userInfo != null) {
                    List<DogInfo> dogList = userInfo.dogs;
                    // A null cached list is replaced by a new list attached to userInfo, so the
                    // first dog can be appended.
                    if(dogList == null) {
                        dogList = new ArrayList<DogInfo>();
                        userInfo.dogs = dogList;
                    } 
                    dogList.add(info);
                    Config.saveUserInfo(this, gson.toJson(userInfo));
                }
                Intent it = new Intent();
                // The whole response is passed back to the caller as a Gson JSON string under
                // "response".
                String json = gson.toJson(response);
                it.putExtra("response", json);
                setResult(DOG_OP_ADD_COMPLETE, it);
                
                // This caller also gets MainActivity opened, with tab_index 4 in the extras only
                // when logged in.
                if(mFrom == DogConstans.REQUEST_CODE_DOG_IFHAS_ACTIVITY) {
                    Intent tomain = new Intent();
                    tomain.setClass(this, MainActivity.class);
                    if(Config.isLogin(this)) {
                        Bundle b = new Bundle();
                        b.putInt("tab_index", 4);
                        tomain.putExtras(b);
                    }
                    startActivity(tomain);
                }
                
                finish();
			} else {
				Utils.showToast(this, R.string.dog_add_fail);
			}
		} else {
			Utils.showToast(this, R.string.dog_add_fail);
		}
		// Set back to true on every path, so another add can be tried after a failure.
		mLoadingNet = true;
	}
	/**
	 * Posts a single field change, such as type "sex" with infodata "1". It does nothing in add
	 * mode or when did is 0 or less.
	 */
	public void requestUpdate(String type, String infodata) {
		if(!dogaddflg) {
		    if(did <= 0) {
		        return;
		    }
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("DUID", Config.getUserToken(this));
        		params.put("did", "" + did);
        		params.put("type", type);
        		params.put("infodata", infodata);
        		NetworkRequest.post("https://app.pethealth.example/user/v2/dogupdate", params, new Response.Listener<String>() {
        
        			@Override
        			public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A non-zero errNo shows the server's errstr, or the default message
                            // if errstr is absent, and sets no result.
                            if (jsonObject.getInt("errNo") != 0) {
                                Utils.showToast(DogSetActivity.this, jsonObject.optString("errstr", "信息更新失败"));
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showToast(DogSetActivity.this, "信息更新失败");
                            return;
                        }
                        // On success the raw response string goes back with DOG_OP_UP_COMPLETE.
                        // Each later success replaces the result set by the one before it.
                        Intent it = new Intent();
                        it.putExtra("response", response);
                        setResult(DOG_OP_UP_COMPLETE, it);
        			    Utils.showToast(DogSetActivity.this, "信息更新成功");
        			}
        			
        		}, new Response.ErrorListener() {
        
        			@Override
        			public void onErrorResponse(VolleyError error) {
        			    Utils.showToast(DogSetActivity.this, "信息更新失败");
        			}
        			
        		});
		}  
	}
}
