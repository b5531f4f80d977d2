/*
 * Composes and posts a question about a dog: the user picks a breed, gender and birth date, writes
 * the text, and attaches up to three uploaded pictures, then submits everything as one form post.
 * Form values are kept as a draft in default SharedPreferences. onDestroy saves the draft unless a
 * post succeeded, and initData and initImageView restore it on the next open, falling back to the
 * first dog in the stored user profile. A picture goes through two network steps: a picked image
 * is placed in a temp file, shrunk and uploaded, and the returned pid is stored in pics. The final
 * post then sends those pids comma-joined. pics and mCurrentIndex are shared by the upload
 * callbacks, the picture-list result handler and the three thumbnail views.
 */
package com.taltatia.ddoctor.question;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.QuestionAddDoc;
import com.taltatia.ddoctor.model.Sex;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.DirectoryUtils;
import com.taltatia.ddoctor.utils.FileUploadCallback;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description  发布问题页面
 * 
 */
public class QuestionActivity extends BaseActivity implements
		FileUploadCallback,View.OnClickListener,RadioGroup.OnCheckedChangeListener ,Response.ErrorListener, Response.Listener<QuestionAddDoc>,DatePickerDialog.OnDateSetListener {
	/**
	 * Request code for a screen that returns an edited picture list under the extra "list";
	 * onActivityResult rebuilds pics from it.
	 */
	public static final int REQUEST_IMAGE_VIEW_CODE = 30;
	/**
	 * Request code for KindChooseActivity; its result carries the extras "name" and "id".
	 */
	public static final int REQUEST_KIND_CODE = 100;

	/**
	 * Preference keys of the saved draft; clearDrag removes every one of them after a successful
	 * post.
	 */
	private static final String KEY_KIND = "kindName";
	private static final String KEY_KIND_ID = "id";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_AGE = "age";
	private static final String KEY_QUESTION = "question";
	private static final String KEY_PICS = "pics";
	private static final String KEY_BIRTHDAY ="question_birthday";
	/**
	 * Loader id for ImagePathLoader, which is destroyed after each load.
	 */
	private static final int LOADER_ID = 12;
	/**
	 * Widest picture, in pixels, that is uploaded unchanged; wider ones are downsampled by
	 * adjustPictureSize.
	 */
	private static final int MAX_UPLOAD_IMAGE_WIDTH = 480;
	/**
	 * Number of picture slots (left, middle, right). pics grows up to this size, after which
	 * uploads overwrite slots in turn.
	 */
	private static final int MAX_PIC_COUNT = 3;
	
	/**
	 * Gender values are Sex ordinals; the same int is stored in the draft and sent as "sex".
	 */
	private static final int GENDER_BOY = Sex.MALE.ordinal();
	private static final int GENDER_GIRl = Sex.FEMALE.ordinal();
	
	private TextView mDogKindName;
	private RadioGroup mGenderContainer;
	private RadioButton mBoy;
	private RadioButton mGirl;
	private TextView mAge;
	private EditText mQuestion;
	private NetworkImageView mLeftImage;
	private NetworkImageView mMiddleImage;
	private NetworkImageView mRigImage;
	private ImageView mCamera;
	
	/**
	 * Absolute path of the temp file holding the current picture. It is saved in
	 * onSaveInstanceState so it survives recreation while another activity is in front.
	 */
	private String mImagePath;
	/**
	 * -1 means no breed is chosen, and isValidate rejects submit in that case.
	 */
	private int mKindID ;
	/**
	 * -1 means unknown; initGender then checks neither button.
	 */
	private int mGender;
	/**
	 * Birth date in seconds since the epoch, since getAge multiplies by 1000. It is -1 when
	 * neither the draft nor a dog profile supplies one.
	 */
	private long mBirthTime;
	/**
	 * True while a post is in flight, blocking a second submit until onResponse or onErrorResponse
	 * resets it.
	 */
	private boolean isSending;

	private SharedPreferences mPreferences;
	
	Button button ;

	/**
	 * Taken from the "post_id" launch extra, 0 when absent; sent as "circle_post_id".
	 */
	private long mPostId;
	/**
	 * Upload ids returned by the server, in slot order left, middle, right; persisted as a JSON
	 * array under KEY_PICS.
	 */
	private List<String> pics;
	private ProgressingDialog mProgress;
	/**
	 * Set after a successful post so that onDestroy does not re-save the draft clearDrag just
	 * removed.
	 */
	private boolean isSubmit = false;

	private UserInfo userInfo;
	/**
	 * Slot that updateImageView draws next, kept modulo MAX_PIC_COUNT once uploads run.
	 */
	private int mCurrentIndex = 0;
	
	/**
	 * Restores pics from the JSON draft and shows a thumbnail for each of the first three
	 * non-empty ids. mCurrentIndex is set to the list size, so with two saved ids the next upload
	 * is appended and fills the right slot.
	 */
	private void initImageView(){
		String allPics;
		Gson gson = new Gson();
		allPics = mPreferences.getString(KEY_PICS, "");
		if(TextUtils.isEmpty(allPics)){
			pics = new ArrayList<String>();
		} else {
			pics = gson.fromJson(allPics, new TypeToken<List<String>>(){}.getType());
			mCurrentIndex = pics.size();
			if(!pics.isEmpty() && !TextUtils.isEmpty(pics.get(0))) {
				mLeftImage.setImageUrl(Utils.getThumbImageUrl(pics.get(0)), NetworkRequest.getImageLoader());
				mLeftImage.setVisibility(View.VISIBLE);
			}
			
			if(!pics.isEmpty() && pics.size() > 1 && !TextUtils.isEmpty(pics.get(1))) {
				mMiddleImage
						.setImageUrl(Utils.getThumbImageUrl(pics.get(1)), NetworkRequest.getImageLoader());
				mMiddleImage.setVisibility(View.VISIBLE);
			}
			
			if(!pics.isEmpty() && pics.size() > 2 && !TextUtils.isEmpty(pics.get(2))) {
				mRigImage.setImageUrl(Utils.getThumbImageUrl(pics.get(2)), NetworkRequest.getImageLoader());
				mRigImage.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Loads the draft, then fills each missing value from the first dog in the user profile: kind
	 * id and gender when they are -1, breed name and age when they are empty. The age fallback
	 * also replaces mBirthTime, so the shown age and the sent birth time agree.
	 */
	private void initData(){
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		userInfo = Config.getUserInfo(this);
		if(userInfo == null) {
			Utils.showToast(QuestionActivity.this, R.string.user_info_lose);
		}
		String kind = mPreferences.getString(KEY_KIND, "");
		mGender = mPreferences.getInt(KEY_GENDER, -1);
		mKindID = mPreferences.getInt(KEY_KIND_ID, -1);
		String age = mPreferences.getString(KEY_AGE, "");
		mBirthTime = mPreferences.getLong(KEY_BIRTHDAY, -1);
		if(null!=userInfo) {
			if(null!=userInfo.dogs && !userInfo.dogs.isEmpty()) {
				DogInfo dogInfo = userInfo.dogs.get(0);
				if(mKindID == -1){
					mKindID = dogInfo.family;
				}
				if(TextUtils.isEmpty(kind)){
					kind = Config.getDogTypeName(dogInfo.family);
				}
				if(mGender == -1){
					mGender = dogInfo.sex;
				}
				if(TextUtils.isEmpty(age)){
					mBirthTime = dogInfo.birthday;
					age = getAge(dogInfo.birthday);
				}
			}
		}
		String question = mPreferences.getString(KEY_QUESTION, "");

		setViewText(mDogKindName ,kind);
		setViewText(mAge ,age);
		setViewText(mQuestion ,question);
		initGender(mGender);
		button = Utils.generateButton(this,R.string.submit);
		setRightView(button);
		// Submit runs only when the user is logged in and the form validates. The isSending check,
		// together with hiding the button, stops duplicate posts until a response arrives. The
		// analytics event is logged on every tap.
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Config.isLogin(QuestionActivity.this)) {
					if (isValidate()) {
						if(isSending)
							return;
						isSending = true;
						showLoadingView();
						button.setVisibility(View.INVISIBLE);
						request();
					}
				} else {
					Utils.showToast(QuestionActivity.this, R.string.no_login);
				}
				MobclickAgent.onEvent(QuestionActivity.this,"event_ask_submit");
			} 
		});
	}

	/**
	 * Any value other than the two ordinals, such as -1, leaves the radio group unchanged.
	 */
	private void initGender(int mGender) {
		if (mGender == GENDER_BOY) {
			mGenderContainer.check(mBoy.getId());
		} else if (mGender == GENDER_GIRl) {
			mGenderContainer.check(mGirl.getId());
		}
	}
	private void setListener() {
		mGenderContainer.setOnCheckedChangeListener(this);
		mCamera.setOnClickListener(this);
	}

	/**
	 * Takes the breed name and id from KindChooseActivity's result extras; onActivityResult calls
	 * this only on RESULT_OK.
	 */
	private void dealChooseKind(Intent data) {
		String kindName = data.getExtras().getString("name");
		 mKindID = data.getExtras().getInt("id");
		 mDogKindName.setText(kindName);
	}
	
	/**
	 * The hint appears only when the cancelled choice leaves no breed at all; an earlier choice
	 * stays.
	 */
	private void dealChooseKindFailed(){
		if(TextUtils.isEmpty(mDogKindName.getText())){
			Utils.showToast(this, R.string.dog_type_hint);
		}
	}

	/**
	 * Text fields are written only when non-empty, so an emptied field leaves any earlier saved
	 * value in place. Gender and birth time are always written, -1 included. The breed id is
	 * stored only together with its name.
	 */
	private void saveDrag() {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (!TextUtils.isEmpty(mDogKindName.getText())) {
			editor.putString(KEY_KIND, mDogKindName.getText().toString());
			editor.putInt(KEY_KIND_ID,mKindID);
		}
		editor.putInt(KEY_GENDER, mGender);
		if (!TextUtils.isEmpty(mAge.getText())) {
			editor.putString(KEY_AGE, mAge.getText().toString());
		}
		if (!TextUtils.isEmpty(mQuestion.getText())) {
			editor.putString(KEY_QUESTION, mQuestion.getText().toString());
		}
		editor.putLong(KEY_BIRTHDAY,mBirthTime);
		editor.commit();
		Gson gson = new Gson();
		String allPic = gson.toJson(pics);
		editor.putString(KEY_PICS,allPic);
		editor.commit();
	}

	/**
	 * Removes every draft key, so the next open starts from the profile defaults.
	 */
	private void clearDrag() {
		removeKey(KEY_QUESTION);
		removeKey(KEY_KIND);
		removeKey(KEY_GENDER);
		removeKey(KEY_AGE);
		removeKey(KEY_KIND_ID);
		removeKey(KEY_BIRTHDAY);
		removeKey(KEY_PICS);
	}

	/**
	 * Each call commits on its own, so clearDrag performs seven synchronous writes.
	 */
	private void removeKey(String key) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (mPreferences.contains(key)) {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * Shared click handler for the breed row, age field, camera and thumbnails; thumbnail ids
	 * match none of the cases below.
	 */
	@Override
	public void onClick(View v) {
		ArrayList<String> list = new ArrayList<String>();
		if(!pics.isEmpty() && !TextUtils.isEmpty(pics.get(0))) {
			list.add(pics.get(0));
			if(pics.size() > 1 && !TextUtils.isEmpty(pics.get(1))) {
				list.add(pics.get(1));
				if(pics.size() > 2 && !TextUtils.isEmpty(pics.get(2))) {
					list.add(pics.get(2));
				}
			}
		}

		switch (v.getId()) {
		case R.id.dog_type_layout:
			Intent intent = KindChooseActivity
			.createIntent(QuestionActivity.this);
			this.startActivityForResult(intent,
					REQUEST_KIND_CODE);
			MobclickAgent.onEvent(this, "event_ask_dogpick");
			break;
		// The date picker opens on today's date, and onDateSet receives the pick.
		case R.id.dog_age:
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, year, month, day);
			datePickerDialog.show();
			break;

		case R.id.camera:
			showMenue();
			MobclickAgent.onEvent(this, "event_ask_imagebtn");
			break;
		}
	}

	/**
	 * Breed is checked first (both the id and the shown name), then the question text; gender and
	 * age are optional. Only the first failing rule shows a toast.
	 */
	private boolean isValidate() {
		if(mKindID==-1 || TextUtils.isEmpty(mDogKindName.getText()) ){
			Utils.showToast(this, R.string.tip_dog_kind_empty);
		} else if (TextUtils.isEmpty(mQuestion.getText())) {
			Utils.showToast(this, R.string.tip_dog_question_empty);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Ids other than the two buttons leave mGender unchanged; the analytics event fires for any
	 * change.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == mBoy.getId()) {
			mGender = GENDER_BOY;
		} else if (checkedId == mGirl.getId()) {
			mGender = GENDER_GIRl;
		}
		MobclickAgent.onEvent(this, "event_ask_sex");
	}

	/**
	 * Empty text leaves the view's layout default in place, so a missing draft value never blanks
	 * the view.
	 */
	private void setViewText(TextView textView, String text) {
		if (!TextUtils.isEmpty(text)) {
			textView.setText(text);
		}
	}

	/**
	 * Posts the form with this activity as both success and error listener; the response is parsed
	 * into QuestionAddDoc.
	 */
	private void request() {
		NetworkRequest.post("https://app.example/question/v1/add", buildRequestMap(), QuestionAddDoc.class, this, this);
	}
	
	/**
	 * Re-enables submission and keeps the draft, because isSubmit stays false.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
		isSending= false;
		Utils.showToast(this, R.string.question_commit_failed);
		button.setVisibility(View.VISIBLE);
	}

	/**
	 * errNo 0 means success: the draft is cleared and isSubmit is set before finish, so onDestroy
	 * skips saveDrag. When userInfo.role is 1, QuestionNewActivity is opened as well. Any other
	 * errNo only shows a failure toast, and isSending is reset either way.
	 */
	@Override
	public void onResponse(QuestionAddDoc response) {
		button.setVisibility(View.VISIBLE);
		hideLoadingView();
		if(response.errNo == 0){

			clearDrag();
			isSubmit = true;
			Utils.showToast(this, R.string.question_commit_success);
			if(userInfo != null && userInfo.role ==1){
				this.startActivity(QuestionNewActivity.createIntent(this));
			}
			finish();
		} else {
			Utils.showToast(this, R.string.question_commit_failed);
		}
		isSending = false;
	}
	
	/**
	 * Deletes the temp picture file once its upload has ended, then forgets the path.
	 */
	private void clearFile(){
		if (!TextUtils.isEmpty(mImagePath)){
			File file = new File(mImagePath);
			if(file.exists()){				
				file.delete();
			}
			mImagePath = null;
		}
	}
	
	/**
	 * Builds the form fields. Non-null pids are joined with commas and the trailing comma is
	 * dropped, so ["p1", null, "p3"] gives "p1,p3". "pids" is omitted when pics is empty. "age"
	 * carries mBirthTime in seconds, or -1.
	 */
	private HashMap<String, String> buildRequestMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("DUID", Config.getUserToken(this));
		map.put("content", mQuestion.getText().toString().trim());
		map.put("circle_post_id", String.valueOf(mPostId));
		if(pics!=null && !pics.isEmpty()){
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<pics.size(); i++) {
				if(pics.get(i)!=null){
					sb.append(pics.get(i)).append(",");
				}
			}
			if(sb.length()!=0){
				sb.delete(sb.length()-1,sb.length());
			}
			map.put("pids", sb.toString());
		}
		
		map.put("family", String.valueOf(mKindID));
		map.put("age", String.valueOf(mBirthTime));
		map.put("sex", String.valueOf(mGender));
		return map;
	}

	/**
	 * Shows a progress dialog that is created once and reused, and that touches outside it do not
	 * cancel. It then shrinks the file in place and posts it under the field name "upfile";
	 * onSuccess or onFailure follows.
	 */
	private void uploadImage(String filePath  ) {
		File file = new File(filePath);
		if(mProgress == null) {
			mProgress = new ProgressingDialog(this);
			mProgress.setMessage(getString(R.string.image_uploading));
			mProgress.setCanceledOnTouchOutside(false);
		}
		mProgress.show();
		// Resizing runs synchronously here, so it finishes before the upload reads the file.
		adjustPictureSize(filePath);
		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		NetworkRequest.postImage("https://app.example/question/v1/upload", file, "upfile", params, this);
	}

	/**
	 * Reads only the dimensions first, then re-decodes with a sample size and overwrites the file
	 * as a quality-100 JPEG. For example, 1920x1080 asks Utils.calculateInSampleSize for 480x270
	 * (480*1080/1920). Images 480 wide or less, and files whose bounds cannot be decoded (outWidth
	 * -1), are left as they are.
	 */
	private void adjustPictureSize(String filePath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( filePath, opt);
		int  textw = opt.outWidth;
		int  texth = opt.outHeight; 
		int viewWidth = MAX_UPLOAD_IMAGE_WIDTH;
		if(textw > viewWidth) {
			 opt.inSampleSize = Utils.calculateInSampleSize(opt,  viewWidth, viewWidth * texth / textw);
			 opt.inJustDecodeBounds = false;
			 Bitmap bitmap = BitmapFactory.decodeFile(filePath, opt);
			 // A failed decode keeps the original file; the file is deleted only once a bitmap
			 // exists to rewrite it.
			 if(bitmap != null) {
				 File saveFile = new File(filePath);
				 if(saveFile.exists()){
					 saveFile.delete();
				 }
				 try {
					 FileOutputStream os = new FileOutputStream(saveFile);
					 bitmap.compress(Bitmap.CompressFormat.JPEG,  100, os);
					 os.flush();
					 os.close();
				 } catch (IOException e) {
					 
				 }
			 }
		}
	}

	/**
	 * Expects JSON with data.pid, and a missing pid becomes "". Until three ids exist the pid is
	 * appended; after that it overwrites slot mCurrentIndex modulo 3. For example, with three
	 * pictures and mCurrentIndex 0 the left one is replaced, and the next upload replaces the
	 * middle one. The dialog is dismissed in every case.
	 */
	@Override
	public void onSuccess(int statusCode, String response) {
	    if(!TextUtils.isEmpty(response)) {
	    	try {
				JSONObject resp = new JSONObject(response);
				JSONObject dataObj = resp.getJSONObject("data");
				if(dataObj != null ) {
					String pid = dataObj.optString("pid", "");
					if(pics.isEmpty() || pics.size()<MAX_PIC_COUNT ) {
						pics.add(pid);
					} else {
						mCurrentIndex = mCurrentIndex % MAX_PIC_COUNT;
						pics.set(mCurrentIndex, pid);
					}
					updateImageView();
					clearFile();
					mImagePath = null;
				} 
				
			} catch (JSONException e) {
				clearFile();
			} 
	    }
	    mProgress.dismiss();
	}

	/**
	 * Cleanup and the toast run only while the upload dialog is showing.
	 */
	@Override
	public void onFailure(int statusCode, String response, Throwable e) {
		if(mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			Utils.showToast( this, R.string.upload_file_failed);
			clearFile();
			mImagePath = null;
		}
	}
	
	/**
	 * Creates an empty temp file named by the current time in milliseconds and hands its file Uri
	 * to Utils.choosePhoto; a result with request code 2 later uploads from mImagePath. If
	 * creation fails, the path becomes "" and the picker still opens.
	 */
	private  void showMenue(){
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(DirectoryUtils.getTempCacheDir(), fileName);
		try {
			if(!file.exists()){
				file.createNewFile();
			}
			mImagePath = file.getAbsolutePath();
		} catch (IOException e) {
			//create img失败
			mImagePath = "";
		}
		Utils.choosePhoto(this, Uri.fromFile(file));
	}
	
	/**
	 * Routes results by request code. On success it handles the breed choice; code 1 resolves the
	 * returned content Uri to a file through ImagePathLoader; code 2 uploads mImagePath directly;
	 * REQUEST_IMAGE_VIEW_CODE replaces the picture list. On cancel, the breed hint may show and a
	 * code 2 temp file is deleted.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if(result == RESULT_OK){
			switch (request) {
			case REQUEST_KIND_CODE:
				dealChooseKind(data);
				break;
			case 1:
				Uri contentUri = data.getData();
				Bundle bundle = new Bundle();
				bundle.putParcelable("uri", contentUri);
				getSupportLoaderManager().initLoader(LOADER_ID, bundle, new ImagePathLoader());
				break;
			case 2:
				uploadImage(mImagePath);
				break;
			case REQUEST_IMAGE_VIEW_CODE:
				// Rebuilds pics from the returned list without empty entries. mCurrentIndex
				// becomes the new count, so two kept pictures make the next upload fill the right
				// slot.
				ArrayList<String> list = data.getStringArrayListExtra("list");
				mCurrentIndex = 0;
				pics.clear();
				for(int i = 0; i < list.size(); i++) {
					if(!TextUtils.isEmpty(list.get(i))) {
						pics.add(list.get(i));
						mCurrentIndex++;
					}
				}
				
				// All three thumbnails are hidden first, so slots that lost their picture stop
				// showing it.
				mLeftImage.setVisibility(View.GONE);
				mMiddleImage.setVisibility(View.GONE);
				mRigImage.setVisibility(View.GONE);
				if(!pics.isEmpty() && !TextUtils.isEmpty(pics.get(0))) {
					mLeftImage.setImageUrl(Utils.getThumbImageUrl(pics.get(0)),  NetworkRequest.getImageLoader());
					mLeftImage.setVisibility(View.VISIBLE);
				}
				
				if(!pics.isEmpty() && pics.size() > 1 && !TextUtils.isEmpty(pics.get(1))) {
					mMiddleImage
							.setImageUrl(Utils.getThumbImageUrl(pics.get(1)),  NetworkRequest.getImageLoader());
					mMiddleImage.setVisibility(View.VISIBLE);
				}
				
				if(!pics.isEmpty() && pics.size() > 2 && !TextUtils.isEmpty(pics.get(2))) {
					mRigImage.setImageUrl(Utils.getThumbImageUrl(pics.get(2)),  NetworkRequest.getImageLoader());
					mRigImage.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		} else {
			switch (request) {
			case REQUEST_KIND_CODE:
				dealChooseKindFailed();
				break;
			case 2:
				File file = new File(mImagePath);
				if (file.exists()) {
					file.delete();
					mImagePath = null;
				}
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * mImagePath is restored first so that a picture result delivered after recreation still finds
	 * its file. When not logged in, the activity finishes without binding views, so initData and
	 * the draft code never run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mImagePath = savedInstanceState.getString("image_path");
		}
		setContentView(R.layout.activity_question);
		setTitle(R.string.quick_qustion);
		if(!Config.isLogin(this)) {
			Utils.showToast(this, R.string.no_login);
			finish();
		} else {
		
			Bundle bundle = this.getIntent().getExtras();
			if(bundle != null ){
				mPostId = bundle.getLong("post_id", 0);
			}
			findViewById(R.id.dog_type_layout).setOnClickListener(this);
			mDogKindName = (TextView) findViewById(R.id.dog_kind_name);
			mGenderContainer = (RadioGroup) findViewById(R.id.dog_gender_container);
			mBoy = (RadioButton) findViewById(R.id.dog_gender_boy);
			mGirl = (RadioButton) findViewById(R.id.dog_gender_gril);
			mAge = (TextView) findViewById(R.id.dog_age);
			mQuestion = (EditText) findViewById(R.id.question_desc);
			mLeftImage = (NetworkImageView ) findViewById(R.id.pic_left);
			mMiddleImage = (NetworkImageView ) findViewById(R.id.pic_middle);
			mRigImage = (NetworkImageView) findViewById(R.id.pic_right);
			mCamera = (ImageView )findViewById(R.id.camera);
			mLeftImage.setOnClickListener(this);
			mRigImage.setOnClickListener(this);
			mMiddleImage.setOnClickListener(this);
			mAge.setOnClickListener(this);
			// initData must run before initImageView, which reads the mPreferences set there.
			// setListener comes last, so restoring the gender check does not log an analytics
			// event.
			initData();
			initImageView();
			setListener();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("image_path", mImagePath);
	}

	/**
	 * Saves the draft whenever the screen closes without a successful post while the user is still
	 * logged in.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(!isSubmit && Config.isLogin(this) ) {
			saveDrag();
		} 
	}

	/**
	 * Resolves a content Uri to a file path through the MediaStore DATA column, copies that file
	 * into the temp cache off the main thread, then uploads the copy. This way the resize rewrites
	 * the copy rather than the picked file.
	 */
	private class ImagePathLoader implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Uri contenUri = (Uri) args.getParcelable("uri");
			return new CursorLoader(QuestionActivity.this, contenUri,
					projection, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (data != null) {
				int imageIndex = data.getColumnIndex(MediaStore.Images.Media.DATA);
				// A missing DATA column or an empty cursor yields null, which aborts with a toast.
				String filePath = (imageIndex >= 0 && data.moveToFirst()) ? data.getString(imageIndex) : null;
				if (filePath == null) {
					Utils.showToast(QuestionActivity.this, R.string.choose_file_failed);
					getSupportLoaderManager().destroyLoader(LOADER_ID);
					return;
				}
				String fileName = System.currentTimeMillis() + ".jpg";
				final File destFile = new File(DirectoryUtils.getTempCacheDir(), fileName);
				final File srcFile = new File(filePath);
				if(!destFile.exists()){
					try {
						destFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				(new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							Utils.CopyFile(srcFile, destFile);
							mImagePath = destFile.getAbsolutePath();
							return true;
						} catch (IOException e) {
							if(destFile.exists()) {
								destFile.delete();
								mImagePath = null;
							}
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (result) {
							uploadImage(mImagePath);
						} else {
							mImagePath = null;
							Utils.showToast(QuestionActivity.this,
									R.string.choose_file_failed);
						}

					}
				}).execute();

			}
			// Destroying the loader means a later pick with the same LOADER_ID builds a new loader
			// for the new Uri instead of reusing this one.
			getSupportLoaderManager().destroyLoader(LOADER_ID);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}

	}

	/**
	 * Draws pics at slot mCurrentIndex modulo 3 and advances the index, wrapping after the right
	 * slot: index 2 draws the right view and leaves 0. pics must already hold an entry at that
	 * position.
	 */
	private void updateImageView() {
		//往最后一张开始draw,并且不能超过MAX_PIC_COUNT
		int position = mCurrentIndex % MAX_PIC_COUNT;
		switch(position) {
		case 0:
			mLeftImage.setImageUrl(Utils.getThumbImageUrl(pics.get(position)), NetworkRequest.getImageLoader());
			mLeftImage.setVisibility(View.VISIBLE);
			break;
		case 1:
			mMiddleImage.setImageUrl(Utils.getThumbImageUrl(pics.get(position)), NetworkRequest.getImageLoader());
			mMiddleImage.setVisibility(View.VISIBLE);
			break;
		case 2:
			mRigImage.setImageUrl(Utils.getThumbImageUrl(pics.get(position)), NetworkRequest.getImageLoader());
			mRigImage.setVisibility(View.VISIBLE);
			break;
		}
		mCurrentIndex = (mCurrentIndex + 1) % MAX_PIC_COUNT;
	}
	
	/**
	 * Builds a launch Intent that carries cid under the key "cid".
	 */
	public Intent createIntent(Context context,int cid) {
		Intent intent = new Intent(context, QuestionActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("cid", cid);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Calendar.set keeps the current time of day, so the stored birth time is the chosen date at
	 * the present clock time, in seconds.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year,monthOfYear,dayOfMonth);

		mAge.setTextColor(0xff333333);
		mAge.setText(getAge(calendar.getTimeInMillis()/1000));

		mBirthTime = calendar.getTimeInMillis()/1000;
	}

	/**
	 * Takes the birthday in seconds and converts it to milliseconds for Utils.getDogAgeOfSinceNow.
	 */
	private String getAge(long birthday){
		String age = Utils.getDogAgeOfSinceNow(this,birthday * 1000 );
		return age;
	}
}
