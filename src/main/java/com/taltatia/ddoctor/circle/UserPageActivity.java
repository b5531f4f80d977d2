/*
 * Loads one user's profile from the server and fills a page with basic details, a strip of photo
 * thumbnails, a row of circles and a row of manager-role badges. onCreate reads the target user id
 * and posts the request. onResponse then builds each section only when its list is non-empty, and
 * a section's container is made visible only once it is built; onErrorResponse shows the error
 * state instead. The fetched UserPage, the full-size photo URLs and the manager list are kept in
 * fields that the click handlers later pass to other screens. Each generated view carries a tag
 * (circle id, image URL or manager object) that its shared listener reads back on tap.
 */
package com.taltatia.ddoctor.circle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.member.GloryActivity;
import com.taltatia.ddoctor.model.Circle;
import com.taltatia.ddoctor.model.CircleManager;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.PictureId;
import com.taltatia.ddoctor.model.UserPage;
import com.taltatia.ddoctor.model.UserPageDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Show the information of users
 * 
 */
public class UserPageActivity extends BaseActivity implements Listener<UserPageDoc>, ErrorListener {
	
	/**
	 * Caps the thumbnails and circles shown inline, and is also the column count used to size
	 * them, so fewer items still get quarter-width cells.
	 */
	private static final int MAX_IMAGE_COUNT = 4;
	/**
	 * Column count used to size manager badges; it also caps subList, though the drawing loop
	 * stops one short of it.
	 */
	private static final int MAX_MANAGE_COUNT = 6;
	
	private ImageLoader mImageLoader;
	
	/**
	 * Id of the profile owner from the to_user_id extra, or -1 if that extra is absent; it is sent
	 * as the uid parameter and compared with the signed-in user's id.
	 */
	private long mToUserId;
	private UserPage mUserPage;
	
	/**
	 * Full-size URLs of every photo, in server order, built in onResponse so the viewer can page
	 * through all photos rather than only the thumbnails.
	 */
	private ArrayList<String> mImageList;
	/**
	 * Manager list from the response, null until onResponse runs; onWrzMoreClicked forwards it
	 * whole.
	 */
	List<CircleManager> managerList;
	
	private final OnClickListener mCircleClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Unboxes the Long cid that getCircleView stored as the tag, so every view using this
			// listener must be tagged that way.
			long cid = (Long) v.getTag();
			Intent intent = new Intent(UserPageActivity.this, CircleDetailsActivity.class);
			intent.putExtra("circle_id", cid);
			startActivity(intent);
		}
	};
	
	private final OnClickListener mImageClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// show big images
			String url = (String) v.getTag();
			ArrayList<String> imageList;
			// Falls back to a one-item list while mImageList is unset, so the viewer always gets
			// at least the tapped image.
			if (mImageList != null && mImageList.size() > 0) {
				imageList = mImageList;
			} else {
				imageList = new ArrayList<String>();
				imageList.add(url);
			}
			Intent intent = new Intent(UserPageActivity.this, ImageActivity.class);
			intent.putExtra("imgsrc", url);
        	intent.putStringArrayListExtra("images", imageList);
        	startActivity(intent);
		}
	};
	
	private final OnClickListener mManagerClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// details in WRZ page.
			if( v.getTag()!=null && v.getTag() instanceof CircleManager){
				CircleManager manager = (CircleManager)v.getTag();
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				// Roles 0, 1 and 2 map to glory_type 11, 12 and 13; any other role leaves
				// glory_type out of the extras.
				switch(manager.role){
				case 0:
					extras.putInt("glory_type", 11);
					break;
				case 1:
					extras.putInt("glory_type", 12);
					break;
				case 2:
					extras.putInt("glory_type", 13);
					break;
				}
				extras.putString("name", manager.name);
				extras.putString("circle_name", manager.circlename);
				extras.putLong("update_time", manager.updatetime);
				intent.setClass(UserPageActivity.this, GloryActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_page);
		// Assumes the launching intent has extras; getExtras() returning null would throw here.
		mToUserId = getIntent().getExtras().getLong("to_user_id", -1);
		mImageLoader = NetworkRequest.getImageLoader();
		// The loading view stays up until onResponse hides it.
		showLoadingView();
		request();
	}
	
	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", String.valueOf(mToUserId));
		// Passing this activity as both listeners routes the result to onResponse or
		// onErrorResponse.
		NetworkRequest.post("http://app.petclinic.example/circle/v1/my", params, UserPageDoc.class,
				this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		setError();
	}

	@Override
	public void onResponse(UserPageDoc response) {
		// A null response, data or user still falls through to hideLoadingView, leaving every
		// section hidden.
		if (response != null && response.data != null) {
			UserPage userPage = response.data.user;
			if (userPage != null) {
				mUserPage = userPage;
				initUserInfoView();
				List<PictureId> pictureList = mUserPage.pics;
				if (pictureList != null && pictureList.size() > 0) {
					// Thumbnails are built before mImageList is filled, which works because the
					// click handler reads the field only on a later tap.
					initPictureView(pictureList);
					mImageList = new ArrayList<String>();
					for (PictureId pictureId : pictureList) {
						mImageList.add(Utils.getImageUrl(pictureId.pid));
					}
				}
				List<Circle> circleList = mUserPage.circles;
				if (circleList != null && circleList.size() > 0) {
					initCircleView(circleList);
				}
				
				managerList = mUserPage.managerlist;
				if (managerList != null && managerList.size() > 0) {
					initCircleManagerView(managerList);
				}
			}
		}
		hideLoadingView();
	}
	
	private void initPictureView(List<PictureId> picList) {
		int size = picList.size();
		TextView countText = (TextView) findViewById(R.id.pic_count);
		countText.setText(getString(R.string.photo_upload_count, picList.size()));
		List<String> imageList = new ArrayList<String>();
		// Only the first MAX_IMAGE_COUNT pictures get thumbnails, while the count label above
		// shows the full total.
		if (size > MAX_IMAGE_COUNT) {
			for (int i = 0; i < MAX_IMAGE_COUNT; i++) {
				imageList.add(Utils.getThumbImageUrl(picList.get(i).pid));
			}
		} else {
			for (PictureId pictureId : picList) {
				imageList.add(Utils.getThumbImageUrl(pictureId.pid));
			}
		}
		
		Resources res = getResources();
		int screenWidth = res.getDisplayMetrics().widthPixels;
		int padding = dp2px(15);
		// Reserves MAX_IMAGE_COUNT + 1 paddings and splits the rest into four cells; with a 1080
		// px screen and dp2px(15) returning 45, that gives (1080 - 225) / 4 = 213 px.
		int imageWidth = (int) ((screenWidth - padding * (MAX_IMAGE_COUNT + 1)) * 1.0f / MAX_IMAGE_COUNT);
		// Keeps a 120:100 width-to-height ratio, for example 213 wide gives 177 high.
		int imageHeight = (int) (imageWidth * 100 * 1.0f / 120);
		
		LinearLayout container = (LinearLayout) findViewById(R.id.pic_layout);
		int len = imageList.size();
		for (int i = 0; i < len; i ++) {
			LayoutParams params = new LayoutParams(imageWidth, imageHeight);
			// Only gaps between cells get a right margin, so the last cell ends flush.
			if (i < len - 1) {
				params.rightMargin = padding;
			}
			NetworkImageView imageView = new NetworkImageView(this);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			imageView.setImageUrl(imageList.get(i), mImageLoader);
			imageView.setDefaultImageResId(R.drawable.default_pic);
			// The view shows the thumbnail but is tagged with the full-size URL at the same index;
			// index i is always valid because len never exceeds picList.size().
			imageView.setTag(Utils.getImageUrl(picList.get(i).pid));
			imageView.setOnClickListener(mImageClickListener);
			container.addView(imageView, params);
		}
		findViewById(R.id.pic_container).setVisibility(View.VISIBLE);
	}
	
	private void initCircleView(List<Circle> circleList) {
		int size = circleList.size();
		List<Circle> subList = new ArrayList<Circle>();
		if (size > MAX_IMAGE_COUNT) {
			for (int i = 0; i < MAX_IMAGE_COUNT; i++) {
				subList.add(circleList.get(i));
			}
		} else {
			for (Circle circle : circleList) {
				subList.add(circle);
			}
		}
		
		Resources res = getResources();
		int screenWidth = res.getDisplayMetrics().widthPixels;
		int padding = dp2px(15);
		int imageWidth = (int) ((screenWidth - padding * (MAX_IMAGE_COUNT + 1)) * 1.0f / MAX_IMAGE_COUNT);
		int imageHeight = (int) (imageWidth * 100 * 1.0f / 120);
		
		LinearLayout container = (LinearLayout) findViewById(R.id.circle_layout);
		int len = subList.size();
		for (int i = 0; i < len; i ++) {
			// Height wraps because each cell stacks an avatar and a name label.
			LayoutParams params = new LayoutParams(imageWidth, LayoutParams.WRAP_CONTENT);
			if (i < len - 1) {
				params.rightMargin = padding;
			}
			// Index i stays within the first len entries, which are the same as subList's. Both
			// sizes are imageHeight, so the avatar is square, for example 177 by 177 in the
			// example above.
			LinearLayout view = getCircleView(circleList.get(i), imageHeight, imageHeight);
			container.addView(view, params);
		}
		findViewById(R.id.circle_container).setVisibility(View.VISIBLE);
	}
	
	private LinearLayout getCircleView(Circle circle, int w, int h){
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setBackgroundResource(R.drawable.item_highlight_bkg);
		LayoutParams pa = new LayoutParams(w, h);
		NetworkImageView imageView = new NetworkImageView(this);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setImageUrl(Utils.getThumbImageUrl(circle.avatar), mImageLoader);
		layout.addView(imageView, pa);
		
		pa = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pa.topMargin = dp2px(10);
		TextView textView = Utils.generateTextView(this, circle.name, 0xFF666666, 12);
		layout.addView(textView, pa);
		
		// The cid tag is read back by mCircleClickListener.
		layout.setTag(circle.cid);
		layout.setOnClickListener(mCircleClickListener);
		return layout;
	}
	
	private void initCircleManagerView(List<CircleManager> managerlist) {
		int size = managerlist.size();
		TextView countText = (TextView) findViewById(R.id.wrz_count);
		// The label shows the full manager count, not the number of badges drawn.
		countText.setText(getString(R.string.photo_upload_count, managerlist.size()));
		List<CircleManager> subList = new ArrayList<CircleManager>();
		// Seven paddings are reserved for six columns.
		int totalCount = MAX_MANAGE_COUNT +1;
		if (size > MAX_MANAGE_COUNT) {
			for (int i = 0; i < MAX_MANAGE_COUNT; i++) {
				subList.add(managerlist.get(i));
			}
		} else {
			for (CircleManager manager : managerlist) {
				subList.add(manager);
			}
		}
		
		Resources res = getResources();
		int screenWidth = res.getDisplayMetrics().widthPixels;
		int padding = dp2px(15);
		// With a 1080 px screen and 45 px padding, (1080 - 315) / 6 gives 127 px wide and 105 px
		// high.
		int imageWidth = (int) ((screenWidth - padding * totalCount) * 1.0f / MAX_MANAGE_COUNT);
		int imageHeight = (int) (imageWidth * 100 * 1.0f / 120);
		
		LinearLayout container = (LinearLayout) findViewById(R.id.wrz_layout);
		int len = subList.size();
		for (int i = 0; i < len; i ++) {
			// Stops before index MAX_MANAGE_COUNT - 1, so at most five badges are added even
			// though subList can hold six. For example, with 8 managers, indexes 0 to 4 are shown.
			if(i==MAX_MANAGE_COUNT-1)
				break;
			LayoutParams params = new LayoutParams(imageWidth, LayoutParams.WRAP_CONTENT);
			if (i < len - 1) {
				params.rightMargin = padding;
			}
			LinearLayout view = getManagerView(subList.get(i), imageHeight, imageHeight);
			container.addView(view, params);
		}
		findViewById(R.id.wrz_container).setVisibility(View.VISIBLE);
	}
	
	@SuppressLint("NewApi")
	private LinearLayout getManagerView(CircleManager manager, int w, int h){
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setBackgroundResource(R.drawable.item_highlight_bkg);
		LayoutParams pa = new LayoutParams(w, h);
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		// Role 0 gets wrz1 and every other role gets wrz2. View.setBackground needs API 16, which
		// is why the method carries SuppressLint.
		if(manager.role==0)
			imageView.setBackground(this.getResources().getDrawable(R.drawable.wrz1));
		else
			imageView.setBackground(this.getResources().getDrawable(R.drawable.wrz2));
		layout.addView(imageView, pa);
		// The whole manager object is the tag, so mManagerClickListener can read its role, names
		// and time.
		layout.setTag(manager);
		layout.setOnClickListener(mManagerClickListener);
		return layout;
	}
	
	private void initUserInfoView() {
		ImageView imageView = (ImageView) findViewById(R.id.image_view);
		TextView textView = (TextView) findViewById(R.id.label_name);
		TextView dogTypeView = (TextView) findViewById(R.id.label_dog_type);
		TextView timeLabel = (TextView) findViewById(R.id.label_time);
		DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String url = mUserPage.avatar;
		if (!TextUtils.isEmpty(url)) {
			// The avatar is fetched as a thumbnail with a placeholder both while loading and on
			// error; an empty URL leaves the view as laid out.
			mImageLoader.get(Utils.getThumbImageUrl(url), ImageLoader.getImageListener(imageView,
                    R.drawable.ic_placeholder, R.drawable.ic_placeholder));
		}
		
		String userName = mUserPage.name;
        // An empty name falls back to the generic page title, which is used for both the label and
        // the window title.
        if (TextUtils.isEmpty(userName)) {
        	userName = getString(R.string.personal_page);
        }
        textView.setText(userName);
        setTitle(userName);
        
        long createTime = mUserPage.createTime;
        // createTime arrives in seconds, and 0 is treated as unknown and shows the current date.
        // For example, 86400 becomes 86400000 ms before formatting.
        if (createTime == 0) {
        	createTime = System.currentTimeMillis();
        } else {
        	createTime *= 1000;
        }
        String date = mDateFormat.format(new Date(createTime));
        timeLabel.setText(getString(R.string.add_time, date));
        
        List<DogInfo> dogList = mUserPage.dogs;
        // Only the first dog is shown, and birthday is in seconds. The 1000L keeps the product in
        // long arithmetic, and sex 2 picks the girl icon while any other value picks the boy icon.
        if (dogList != null && dogList.size() > 0) {
        	DogInfo dogInfo = dogList.get(0);
        	String dogName = Config.getDogTypeName(dogInfo.family);
        	String age = Utils.ageSinceNow(this, dogInfo.birthday * 1000L);
        	dogTypeView.setText(dogName + "  |  " + age + "  |  ");
        	dogTypeView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
        			dogInfo.sex == 2 ? R.drawable.girl : R.drawable.boy, 0);
        }
        
        int postCount = mUserPage.circlePostNum;
        int replyCount = mUserPage.circleReplyNum;
        ((TextView) findViewById(R.id.post_count)).setText(getString(R.string.post_count, postCount));
        ((TextView) findViewById(R.id.reply_count)).setText(getString(R.string.reply_count_mine, replyCount));
	}
	
	public void onChattingImageClicked(View view) {
		long userId = Config.getUserId(this);
		// Opening a chat with one's own id shows a toast instead.
		if (userId != mToUserId) {
			Intent intent = new Intent(this, ChattingActivity.class);
			Bundle args = new Bundle();
			args.putLong("to_user_id", mToUserId);
			args.putLong("user_id", Config.getUserId(this));
			intent.putExtras(args);
			startActivity(intent);
		} else {
			Utils.showToast(this, R.string.message_send_self);
		}
	}
	
	public void onWrzMoreClicked(View view) {
		
		Bundle args = new Bundle();
		// Forwards the full, untruncated list under the key WrzGridActivity reads. Before a
		// response this is null, and the grid then stays empty; the cast assumes the runtime list
		// is Serializable.
		args.putSerializable(WrzGridActivity.KEY_IMAGE_LIST, (Serializable)managerList);
		Intent intent = new Intent(this, WrzGridActivity.class);
		intent.putExtras(args);
		startActivity(intent);
	}
	
	/**
	 * Does nothing before the response arrives or when there are no pictures, and passes raw pids
	 * rather than URLs.
	 */
	public void onPictureMoreClicked(View view) {
		if (mUserPage != null) {
			List<PictureId> pictureIdList = mUserPage.pics;
			if (pictureIdList != null && pictureIdList.size() > 0) {
				ArrayList<String> pidList = new ArrayList<String>();
				for (PictureId pictureId : pictureIdList) {
					pidList.add(pictureId.pid);
				}
				Bundle args = new Bundle();
		        args.putStringArrayList("image_list",
		        		pidList);
		        Intent intent = new Intent(this, PhotoGridActivity.class);
		        intent.putExtras(args);
		        startActivity(intent);
			}
		}
	}
	
	public void onCircleMoreClicked(View view) {
		if (mUserPage != null) {
			List<Circle> circleList = mUserPage.circles;
			if (circleList != null && circleList.size() > 0) {
				// The list is copied into an ArrayList because putParcelableArrayListExtra
				// requires one.
				ArrayList<Circle> dataList = new ArrayList<Circle>();
				dataList.addAll(circleList);
				Intent intent = new Intent(this, UserCircleActivity.class);
				intent.putParcelableArrayListExtra("circle_list",
						dataList);
				startActivity(intent);
			}
		}
	}
	
	public void onMyPostClicked(View view) {
		long userId = Config.getUserId(this);
		Intent intent = new Intent(this, MyPostActivity.class);
		// circle_type is the only extra that differs from onMyReplyClicked, which sends 2.
		// user_name requires mUserPage to be loaded already.
		intent.putExtra("user_id", userId == mToUserId ? userId : mToUserId);
		intent.putExtra("circle_type", 1);
		intent.putExtra("user_name", mUserPage.name);
		startActivity(intent);
	}
	
	public void onMyReplyClicked(View view) {
		long userId = Config.getUserId(this);
		Intent intent = new Intent(this, MyPostActivity.class);
		intent.putExtra("user_id", userId == mToUserId ? userId : mToUserId);
		intent.putExtra("circle_type", 2);
		intent.putExtra("user_name", mUserPage.name);
		startActivity(intent);
	}
}
