/*
 * Lets the user compose and post a question about their dog: free text, optional dewormed and
 * vaccinated flags, at most three photos chosen from a grid of device images, the dog's breed
 * family from the action bar, and a one-time location fix. onCreate builds the photo grid and
 * action bar, starts a background scan of the device's images that fills the grid adapter, and
 * asks for a single location. Picking a grid cell uploads the scaled image, and on success a
 * thumbnail container tagged with the returned picture id is added to mPhotoLayout. submit later
 * reads those tags back as the "pids" parameter and posts the form, with onResponse and
 * onErrorResponse on this class handling the reply. The typed draft is saved to Config in onPause
 * and restored once in onResume, and the keyboard listener swaps between the grid and the
 * keyboard.
 */
package com.taltatia.ddoctor.ask;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.ask.AskActionBar.ActionClickListener;
import com.taltatia.ddoctor.ask.MainLayout.IKeyboardListener;
import com.taltatia.ddoctor.base.net.OssUploadRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.UserInfoDoc;
import com.taltatia.ddoctor.question.QuestionDetailsActivity;
import com.taltatia.ddoctor.utils.ImageUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AskActivity extends ImageUploadActivity implements
		OnClickListener, OnItemClickListener, IKeyboardListener,
		ActionClickListener, TextWatcher, Listener<String>, ErrorListener, AMapLocationListener {
	
	/**
	 * Tag of the "add photo" placeholder image. appendImage and submit compare child tags against
	 * it to tell the placeholder apart from real photo containers, whose tag is a picture id.
	 */
	private static final String PLACE_HOLDER_TAG = "place_holder";
	/**
	 * Prefix for thumbnail ImageView tags, followed by the grid position, so onItemClick can find
	 * the thumbnail of a deselected cell with findViewWithTag, e.g. position 7 gives
	 * "image_index_7".
	 */
	private static final String IMAGE_INDEX = "image_index_";
	private static final int MAX_UPLOAD_IMAGE_WIDTH = 480;
	
	private MainLayout mMainLayout;
	private GridView mGridView;
	private PhotoChooseAdapter mGridAdapter;
	private AskActionBar mActionBar;
	/**
	 * Set to 32% of the screen height, e.g. 1920 px gives 614 px; the action bar is kept directly
	 * above the grid through a bottomMargin of this height.
	 */
	private int mGridHeight;
	private EditText mEditText;
	private TextView mCountText;
	
	private RelativeLayout mWormkillLayout;
	private RelativeLayout mImmuneLayout;
	private ImageView mWormkillView;
	private ImageView mImmuneView;
	private TextView mWormkillText;
	private TextView mImmuneText;
	/**
	 * Both flags use 1 for on and -1 for off, and submit sends a field only when its flag is 1.
	 */
	private int isWormkill = -1;
	private int isImmune = -1;
	
	private LocationManagerProxy mLocationManager;
	
	/**
	 * Filled by the first location callback. If no fix arrives, address stays null and the
	 * coordinates stay 0.0, and submit then sends the address as "unknown".
	 */
	private String address;
	private double latitude;
	private double longitude;
	
	private LinearLayout mPhotoLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_ask);

		BaseTitleBar titleView = (BaseTitleBar)findViewById(R.id.title_bar);
		titleView.setTitle("快问问");
		
		titleView.setRightViewText("提交");
		titleView.setRightTextOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()){
					submit();
				}
			}
		});
		// The saved draft is only held here; onResume copies it into the edit text once the views
		// exist.
		mAsk= Config.getEditAsk(this);
		// Moves the initial focus onto the dummy view instead of the edit text.
		findViewById(R.id.dummy_view).requestFocus();
		// The scan runs on another thread and posts addData back to the UI thread, so that
		// runnable runs after onCreate returns, by which time mGridAdapter has been assigned
		// below.
		getImages();
		mGridHeight = (int)(getResources().getDisplayMetrics().heightPixels * 0.32f);
		mGridAdapter = new PhotoChooseAdapter(this);
		mGridView = new GridView(this);
		mGridView.setNumColumns(4);
		mGridView.setVerticalSpacing(2);
		mGridView.setHorizontalSpacing(2);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setOnItemClickListener(this);
		
		mActionBar = new AskActionBar(this, 105);
		mActionBar.setActionListener(this);
		
		mEditText = (EditText)findViewById(R.id.edit_text);
		mEditText.addTextChangedListener(this);
		mCountText = (TextView)findViewById(R.id.word_count);
		mCountText.setText("0\\500");
		
		mWormkillLayout=(RelativeLayout)findViewById(R.id.wormkill_layout);
		mImmuneLayout=(RelativeLayout)findViewById(R.id.immune_layout);
		mWormkillView=(ImageView)findViewById(R.id.wormkill_view);
		mImmuneView=(ImageView)findViewById(R.id.immune_view);
		mWormkillText=(TextView)findViewById(R.id.wormkill_text);
		mImmuneText=(TextView)findViewById(R.id.immune_text);
		mWormkillLayout.setOnClickListener(this);
		mImmuneLayout.setOnClickListener(this);
		
		mPhotoLayout = (LinearLayout)findViewById(R.id.photo_layout);
		appendPlaceHolder();
		
		mMainLayout = (MainLayout)findViewById(R.id.main_layout);
		mMainLayout.setOnKeyboardListener(this);
		// The grid is pinned to the bottom at mGridHeight, and the 45 dp action bar is pinned to
		// the bottom too but lifted by mGridHeight so it sits on top of the grid.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mGridHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMainLayout.addView(mGridView, lp);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(45));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin = mGridHeight;
		mMainLayout.addView(mActionBar, lp);
		
		// Location is requested once; onLocationChanged removes the updates and destroys this
		// manager after the first callback.
		mLocationManager=LocationManagerProxy.getInstance(AskActivity.this);
		mLocationManager.requestLocationData(
                "lbs", -1, 10, this);
		mLocationManager.setGpsEnable(false);
	}
	
	/**
	 * Adds the placeholder that switches the action bar to image mode when tapped. It is used at
	 * start and whenever the photo strip becomes empty.
	 */
	private void appendPlaceHolder() {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.photo_nor);
		imageView.setTag(PLACE_HOLDER_TAG);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActionBar.showImageMode();
			}
		});
		mPhotoLayout.addView(imageView, new LinearLayout.LayoutParams(-2, -2));
	}
	
	/**
	 * Requires a login, then validates the text, builds the form and posts it, with this activity
	 * as both listeners. A logged-out user is sent to LoginActivity and nothing is posted.
	 */
	private void submit() {
	    if(!Config.isLogin(AskActivity.this)){
	        Intent intent = new Intent(AskActivity.this, LoginActivity.class);
	        startActivity(intent);
	        return;
	    }
		String content = mEditText.getText().toString();
		// Anything under five characters is rejected, including empty text; e.g. "abcd" shows the
		// tip and posts nothing.
		if (TextUtils.isEmpty(content) || content.length() < 5) {
			Utils.showToast(this, R.string.tip_dog_question_empty);
			return;
		}
		
		showProgress(getString(R.string.submit_question));
		
        Map<String,String> params = new HashMap<String,String>();
        
		params.put("DUID", Config.getUserToken(this));
		params.put("content", content);
		
		if (isImmune == 1) {
			params.put("immune", ""+isImmune);
		}
		if (isWormkill == 1) {
			params.put("worm_kill", ""+isWormkill);
		}
		
		int family = mActionBar.getDogFamily();
		params.put("family", String.valueOf(family));
		// Defaults sent when no dog record matches the family: sex 0, and age equal to the current
		// Unix time in seconds.
		int sex = 0;
        long birthTime = System.currentTimeMillis() / 1000;
        UserInfo userInfo = Config.getUserInfo(this);
        // A missing user record only shows a toast. The post still goes out, but without the
        // position, coordinates or did fields.
        if (userInfo == null) {
            Utils.showToast(AskActivity.this, R.string.user_info_lose);
        }
        if (userInfo != null){
			if (TextUtils.isEmpty(address)) {
				address = "unknown";
			}
			params.put("position", address);
			params.put("latitude", String.valueOf(latitude));
			params.put("longitude", String.valueOf(longitude));
            List<DogInfo> dogList = userInfo.dogs;
            if (dogList != null && dogList.size() > 0) {
                // The loop does not stop at the first match, so if several dogs share the family,
                // the last one's sex, birthday and did are sent.
                for (DogInfo dogInfo : dogList) {
                	if (family == dogInfo.family) {
                		sex = dogInfo.sex;
                		birthTime = dogInfo.birthday;
                		params.put("did", String.valueOf(dogInfo.did));
                	}
                }
            }
        }
        // Anonymity is sent as "1" or "0".
        params.put("anonymity", String.valueOf(mActionBar.isAnonymity() ? 0x01 : 0x00));
        params.put("sex", String.valueOf(sex));
        params.put("age", String.valueOf(birthTime));

        // Builds a comma-joined list of picture ids from the container tags, skipping the
        // placeholder tag; e.g. two photos tagged "a@ali" and "b@ali" give "a@ali,b@ali". If only
        // the placeholder is present the result is empty and "pids" is left out.
        StringBuilder builder = new StringBuilder();
        int count = mPhotoLayout.getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View imageView = mPhotoLayout.getChildAt(i);
                if (imageView.getTag() != null) {
                	String pid = (String)imageView.getTag();
                    if (!pid.equalsIgnoreCase(PLACE_HOLDER_TAG)) {
                        builder.append(pid);
                    }
                    if (i < count -1) {
                    	builder.append(',');
                    }
                }
            }
            String result = builder.toString();
            if(!TextUtils.isEmpty(result)) {
                params.put("pids", result);
            }
        }
        
        NetworkRequest.post("https://app.petclinic.example/question/v1/add", params, this, this);
        
		// The analytics event is recorded as soon as the request is sent, before any reply.
		MobclickAgent.onEvent(this, "event_newask_submit");
	}
	
	/**
	 * Replaces the placeholder if it is the first child, then adds a container tagged with the
	 * pid, holding a thumbnail tagged IMAGE_INDEX plus index and a delete button that stores
	 * index. An index of -1 marks a photo not tied to a grid cell.
	 */
	private void appendImage(final String filePath, final String pid, final int index) {
	    View child = mPhotoLayout.getChildAt(0);
	    if (child != null && child.getTag() != null) {
	        String tag = (String)child.getTag();
	        if (tag.equalsIgnoreCase(PLACE_HOLDER_TAG)) {
	            mPhotoLayout.removeAllViews();
	        }
	    }
	    // Each photo slot is 80 dp wide, matches the strip's height, and has a 10 dp gap to its
	    // right.
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp2px(80), -1);
	    layoutParams.rightMargin = dp2px(10);
	    RelativeLayout layout = new RelativeLayout(this);
	    layout.setTag(pid);
	    mPhotoLayout.addView(layout, layoutParams);
	    ImageView imageView = new ImageView(this);
	    imageView.setTag(IMAGE_INDEX + index);
		Utils.setPreview(filePath, imageView, 64);
	    layout.addView(imageView, new LayoutParams(-1, -1));
	    
	    LayoutParams rlp = new LayoutParams(-2, -2);
	    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    ImageButton del = new ImageButton(this);
	    del.setTag(R.id.selected_position,index);
	    del.setBackgroundColor(0);
	    del.setImageResource(R.drawable.ic_photo_delete);
	    del.setOnClickListener(mImageDeleteListener);
	    layout.addView(del, rlp);
	}
	
	/**
	 * Removes the container that holds the tapped delete button and puts the placeholder back if
	 * the strip is left empty. For grid photos it first passes the stored position to checkedAt,
	 * the same call onItemClick makes when deselecting a cell.
	 */
	private final OnClickListener mImageDeleteListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        if (v.getTag(R.id.selected_position) != null) {
	        	int index = (Integer)v.getTag(R.id.selected_position);
	        	// A stored -1 means the photo came through setPreview and has no grid cell to
	        	// update.
	        	if(index != -1){
	        		mGridAdapter.checkedAt(index);
	        	}
	            RelativeLayout itemView = (RelativeLayout) v.getParent();
	            ViewGroup viewGroup = (ViewGroup) itemView.getParent();
	            viewGroup.removeView(itemView);
	            int count = mPhotoLayout.getChildCount();
	            if (count == 0) {
	                appendPlaceHolder();
	            }
	            mPhotoLayout.requestLayout();
	        }
	    }
	};
	/**
	 * Written only by the background scan, which sets it to null when the scan ends.
	 */
	private HashSet<String> mDirPaths = new HashSet<String>();
	/**
	 * Picture id of the latest upload, set by onUploadSuccess and by the upload callback in
	 * uploadImageToAli.
	 */
	private String mPictureId;
	/**
	 * Grid position of the image being uploaded; the upload callback reads it later to tag the
	 * thumbnail and check the cell.
	 */
	private int mItemPosition;
	
	/**
	 * Lists device JPEG and PNG images, newest first, on a new thread. The list starts with a
	 * "camera" entry, so grid position 0 is the camera cell that onItemClick handles separately.
	 * Without mounted external storage it shows a toast and the grid stays empty.
	 */
	private void getImages() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		final List<String> mAllImgs = new ArrayList<String>();
		new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				String firstImage = null;
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = AskActivity.this
						.getContentResolver();

				if (mImageUri != null) {
					Cursor mCursor = mContentResolver.query(mImageUri, null,
							MediaStore.Images.Media.MIME_TYPE + "=? or "
									+ MediaStore.Images.Media.MIME_TYPE + "=? or  "
									+ MediaStore.Images.Media.MIME_TYPE + "=?",
							new String[] { "image/jpg", "image/jpeg", "image/png" },
							MediaStore.Images.Media.DATE_MODIFIED + " desc");

					mAllImgs.clear();
					mAllImgs.add("camera");
					String path;
					// Each row is read inside its own try, so a row that throws is skipped and the
					// scan goes on.
					while (mCursor != null && mCursor.moveToNext()) {
					    try {
					        path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					        File file = new File(path);
					        // Files of 10 KB or less are left out, e.g. an 8 KB thumbnail file
					        // never reaches the grid.
					        if (file != null && file.exists() && file.length() > 10 * 1024) {
					            mAllImgs.add(path);
					            if (firstImage == null) {
				                    firstImage = path;
						        }
						        File parentFile = new File(path).getParentFile();
						        if (parentFile == null) {
						            continue;
						        }
						        String dirPath = parentFile.getAbsolutePath();
						        if (mDirPaths.contains(dirPath)) {
						            continue;
						        } else {
						            mDirPaths.add(dirPath);
						        }
					        }
					    } catch (Throwable e) {
					    }
					}
					
					if (mCursor != null) {
						mCursor.close();
					}
					
					// The "camera" entry makes the size at least 1, so the adapter is updated
					// after every scan that runs.
					if (mAllImgs.size() > 0) {
					    // The adapter backs the GridView, so it is changed on the UI thread.
					    runOnUiThread(new Runnable() {
				           @Override
				           public void run()
				           {
				               mGridAdapter.addData(mAllImgs);
				           }
				        });
					}
					mDirPaths = null;
				}
			}
		}).start();
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		hideProgress();
		
		Utils.showToast(this, R.string.question_commit_failed);
	}
	
	/**
	 * Draft text loaded in onCreate. It is applied in onResume and then set to null, so later
	 * resumes don't overwrite what the user has typed since.
	 */
	private String mAsk;
	@Override
	protected void onResume(){
		super.onResume();
		if(mAsk!=null && mAsk.isEmpty()!=true){
			mEditText.setText(mAsk);
			mAsk = null;
		}
	}
	@Override
	protected void onPause(){
		super.onPause();
		// Empty text is never saved. After a successful submit an empty draft is stored instead of
		// the text; onPause runs after onResponse sets isSubmit, because finish only schedules the
		// teardown.
		if(mEditText.getText().toString()!=null && !mEditText.getText().toString().isEmpty()){
			if(isSubmit==true){
				Config.saveEditAsk(this,"");
			}else{
				Config.saveEditAsk(this,mEditText.getText().toString());
			}
		}
		
	}
    private boolean isSubmit;
    @Override
    public void onResponse(String response) {  
        hideProgress();
        
		if (TextUtils.isEmpty(response)) {
			Utils.showToast(this, R.string.question_commit_failed);
			isSubmit=false;
			return;
		}

		try {
			JSONObject jObj = new JSONObject(response);
			int code = jObj.optInt("errNo", -1);
			if (code == 0) {
				// success, close activity
				Utils.showToast(this, R.string.question_commit_success);
				Intent intent=new Intent(AskActivity.this,QuestionDetailsActivity.class);
				// The qid is read as an int and widened to a long, so QuestionDetailsActivity
				// receives "question_id" as a long extra.
				long qid =jObj.optJSONObject("data").optInt("qid");
				intent.putExtra("question_id", qid);
				intent.putExtra("related_show", true);
				startActivity(intent);
				this.finish();
				// Uses the same slide-down exit as onBackPressed.
				overridePendingTransition(R.anim.animation_no, R.anim.push_bottom_out);
				isSubmit=true;
			} else {
				String info = jObj.optString("errstr");
				Utils.showToast(this, info);
				isSubmit=false;
			}
		} catch (JSONException e) {
			Utils.showToast(this, R.string.question_commit_failed);
			isSubmit=false;
		}
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The child count includes the placeholder, so the limit holds for an empty strip too:
		// with two photos the chooser opens, with three a toast is shown.
		int count = mPhotoLayout.getChildCount();
		if (position == 0) {
		    if (count < 3) {
		        showPhotoChooser();
		    } else {
		        Utils.showToast(this, R.string.max_image_upload);
		    }
		    return;
		} else {
		    // Tapping a checked cell removes its thumbnail, found through the index tag, unchecks
		    // the cell, and restores the placeholder if the strip is now empty.
		    boolean selected = mGridAdapter.isCheckedAt(position);
			if (selected) {
			    View imageView = mPhotoLayout.findViewWithTag(IMAGE_INDEX + position);
	            if (imageView == null) {
	                return;
	            }
	            RelativeLayout itemView = (RelativeLayout) imageView.getParent();
                mPhotoLayout.removeView(itemView);
                mItemPosition =position;
				mGridAdapter.checkedAt(position);
				int childCount = mPhotoLayout.getChildCount();
                if (childCount == 0) {
                    appendPlaceHolder();
                }
                mPhotoLayout.requestLayout();
			} else {
			    // More than two children means three photos are already attached.
			    if (mPhotoLayout.getChildCount() > 2) {
			        Utils.showToast(this, R.string.max_image_upload);
			    } else {
			        // The path and position are kept in fields because the asynchronous upload
			        // callback reads them when it appends the thumbnail.
			        mFilePath = mGridAdapter.getItem(position);
			        mItemPosition =position;
			        uploadImageToAli(mFilePath);
			    }
			}
		}
	}

	@Override
	public void onKeyboardShown() {
		mGridView.setVisibility(View.GONE);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(50));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActionBar.setLayoutParams(lp);
		mActionBar.switchMode(false);
	}

	@Override
	public void onKeyboardHidden() {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(50));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin = mGridHeight;
		mActionBar.switchMode(true);
		mActionBar.setLayoutParams(lp);
		mGridView.setVisibility(View.VISIBLE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if (s != null)
		{
			int len = s.length();
			mCountText.setText(len+"\\500");
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onImageButtonClicked(boolean show) {
	    InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		
		if (show) {
			mEditText.requestFocus();
			imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
		} 
		else
		{
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.animation_no, R.anim.push_bottom_out);
	}
	
	@Override
	public void onClick(View v) {
		if (R.id.wormkill_layout == v.getId()) {
			if (isWormkill != 1) {
				mWormkillLayout.setBackgroundResource(R.drawable.shape_red_bkg);
				mWormkillView.setImageResource(R.drawable.checkedbox_1);
				mWormkillText.setTextColor(getResources().getColor(R.color.white));
				mWormkillText.setText("已驱虫");
				isWormkill = 1;
			} else {
				mWormkillLayout.setBackgroundResource(R.drawable.shape_hot_text);
				mWormkillView.setImageResource(R.drawable.radio_normal);
				mWormkillText.setTextColor(getResources().getColor(R.color.cmmt_dialog_textcl));
				isWormkill = -1;
			}
		} else if (R.id.immune_layout == v.getId()) {
			if (isImmune != 1) {
				mImmuneLayout.setBackgroundResource(R.drawable.shape_red_bkg);
				mImmuneView.setImageResource(R.drawable.checkedbox_1);
				mImmuneText.setTextColor(getResources().getColor(R.color.white));
				mImmuneText.setText("已打疫苗");
				isImmune = 1;
			} else {
				mImmuneLayout.setBackgroundResource(R.drawable.shape_hot_text);
				mImmuneView.setImageResource(R.drawable.radio_normal);
				mImmuneText.setTextColor(getResources().getColor(R.color.cmmt_dialog_textcl));
				isImmune = -1;
			}
		}
	}
    @Override
    protected void setPreview(String filePath) {
        appendImage(filePath, mPictureId, -1);
    }
    
    @Override
    protected void onUploadSuccess(String pid) {
        mPictureId = pid;
    }
    
    @Override
    protected void onUploadFail() {
        // Clears the progress shown for the upload and reports the failure.
        hideProgress();
        Utils.showToast(AskActivity.this, R.string.image_upload_fail);
    }

    private String mFilePath;
    private void uploadImageToAli(String filePath) {
        if(TextUtils.isEmpty(filePath)){
            return;
        }
        if (!Utils.isNetworkConnected(this) && !Utils.isWifiConnected(this)) {
            Utils.showToast(this, "网络环境异常");
            return;
        }
        
        // Progress is shown before the file check, so a missing file returns with the dialog still
        // open.
        showProgress(getString(R.string.picture_uploading));
        
        final File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        
        // Only the upload uses the scaled copy; the thumbnail is drawn from the original path kept
        // in mFilePath.
        filePath = ImageUtils.scaleImage(filePath);
        File newfile = new File(filePath);
        netUtil.UploadFileToOSS(newfile, new OssUploadRequestCallBack(){

            @Override
            public void onOssUploadFileSuccess(String result) {
                super.onOssUploadFileSuccess(result);
                mPictureId=result+"@ali";
                appendImage(mFilePath, mPictureId, mItemPosition);
                mGridAdapter.checkedAt(mItemPosition);
                hideProgress();
            }

            @Override
            public void onOssUploadFileFailure(String message) {
                super.onOssUploadFileFailure(message);
                hideProgress();
            }
            
        });
    }
    /**
     * Only request code 10010 with result code 301 refreshes the cached user info; every other
     * result is ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10010
                && resultCode == 301) {
            updateUserInfo();
        }
        
    }
    /**
     * Fetches the profile and caches it as JSON through Config, so that submit's getUserInfo sees
     * the new data, such as newly added dogs. It does nothing when logged out.
     */
    private void updateUserInfo(){
        if(Config.isLogin(AskActivity.this)){
            showProgress(getString(R.string.update)+"...");
            Map<String, String> params = new HashMap<String, String>();
            params.put("DUID", Config.getUserToken(this));
            NetworkRequest.post("https://app.petclinic.example/user/v1/info", params,
                    UserInfoDoc.class, new Listener<UserInfoDoc>() {

                        @Override
                        public void onResponse(UserInfoDoc response) {
                            // A null reply or a missing user leaves the cache unchanged, but the
                            // progress is still hidden.
                            if (response != null && response.data != null) {
                                UserInfo user = response.data.user;
                                if (user != null) {
                                    Gson gson = new GsonBuilder().create();
                                    String userInfo = gson.toJson(user);
                                    Config.saveUserInfo(AskActivity.this,
                                            userInfo);
                                }
                            }
                            hideProgress();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            hideProgress();
                        }
                    });
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        
    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        if (aLocation != null) {
            address= aLocation.getCity()+ " "
                    + aLocation.getDistrict();
            latitude=aLocation.getLatitude();
            longitude=aLocation.getLongitude();
    }
    if (mLocationManager != null)
        {
            mLocationManager.removeUpdates(this);
            mLocationManager.destroy();
        }
        mLocationManager = null;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
