/*
 * Shows the pictures passed in the intent as a swipeable full-screen pager, in one of three
 * behaviours set by extras: select mode, where the title-bar icon toggles each picture's selection
 * up to a limit; edit mode, where the title text deletes the current picture; or view mode, where
 * it saves the current bitmap to the gallery. The list picModels is shared by the pager adapter,
 * the selection counter and deletion. initView relies on the fields getBundle fills. On closing,
 * finish reports back through the event bus in select mode, or through an activity result carrying
 * the deleted pictures otherwise.
 */
package com.taltatia.ddoctor.base.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.BaseTask;
import com.taltatia.ddoctor.base.imageselect.ImageSelectEvent;
import com.taltatia.ddoctor.base.imageselect.ImageSelectTitleBar;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.ui.BaseSlideActivity;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.utils.SDCardUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.BaseToast;
import com.taltatia.ddoctor.base.widget.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 图集页,支持编辑和图片选择
 * 
 */
public class AlbumActivity extends BaseSlideActivity {
	
	/** 进入编辑模式, 此标记位决定是否可编辑 */
	public static final String BUNDLE_ISEDITMODE = "BUNDLE_ISEDITMODE";

	/** 进入选择模式，显示选择 */
	public static final String BUNDLE_ISCHECKMODE = "BUNDLE_ISCHECKMODE";
	
	/**
	 * Defaults to 1 when the extra is absent, so select mode then allows a single picture.
	 */
	private int maxAllow;// 最多选几张
	private String imageSelectTag;// 哪个模块传来的图片
	private int INIT_POSITION = 0; // 标记初始化位置
	private boolean isEditMode = false; // 是否进入编辑模式
	private boolean isCheckMode = false; // 是否进入图片选择模式
	/**
	 * Set only by the submit button, so the receiver of the select event can tell a confirmed
	 * selection from backing out or tapping the pager.
	 */
	private boolean fromSubmit = false;// 是否通过提交按钮关闭
	
	private BaseTextView submitTextView;
	private BaseTextView countTextView;
	private View bottomLayout;
	

	private ArrayList<PicModel> picModels;
	/**
	 * Grows with every deletion in edit mode and is returned in the result when the activity
	 * finishes.
	 */
	private ArrayList<PicModel> removePicModels = new ArrayList<PicModel>();

	private AlbumPager mAlbumPager;
	private AlbumAdapter mAlbumAdapter;

	@Override
	protected void getBundle() {
		super.getBundle();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Any failure reading the extras leaves the field defaults above in place.
			try {
				picModels = bundle.getParcelableArrayList("BUNDLE_PICS");
				isEditMode = bundle.getBoolean(BUNDLE_ISEDITMODE);
				isCheckMode = bundle.getBoolean(BUNDLE_ISCHECKMODE);
				imageSelectTag = bundle.getString("BUNDLE_IMAGESELECT_TAG");
				INIT_POSITION = bundle.getInt("BUNDLE_POSITION");
				maxAllow = bundle.getInt("BUNDLE_IMAGESELECT_MAXALLOW", 1);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected boolean slideFinish() {
		return false;
	}


	/**
	 * 标题栏，删除按钮的事件
	 */
	private void remove() {
		if (mAlbumPager != null) {
			int position = mAlbumPager.getCurrentItem();
			// The picture is recorded as removed before it leaves the list, so finish can report
			// it.
			removePicModels.add(picModels.get(position));
			picModels.remove(position);
			// A fresh adapter is set so the pager rebuilds its pages from the shortened list.
			mAlbumAdapter = new AlbumAdapter(AlbumActivity.this, picModels);
			mAlbumPager.setAdapter(mAlbumAdapter);
			// Moves to the previous page where there is one: deleting at position 3 shows page 2,
			// deleting at position 0 stays on page 0.
			int page = position - 1 < 0 ? 0 : position - 1;
			// Deleting the last picture closes the screen, which still sends the removed list
			// through finish.
			if (picModels.size() <= 0)
				finish();
			else
				mAlbumPager.setCurrentItem(page);
		}
	}
	
	/**
	 * 保存图片
	 */
	private void download() {
		if (mAlbumPager != null && picModels != null && picModels.size() > 0 && picModels.get(0) != null) {
			int position = mAlbumPager.getCurrentItem();
			final String url = picModels.get(position).srcLink;
			// If the current page has no view or its image has no bitmap yet, the save does
			// nothing.
			final AlbumImage image = (AlbumImage)mAlbumPager.getSelectedView();
			if (image != null && !TextUtils.isEmpty(url)) {
				final Bitmap bitmap = image.getImageBitmap();
				if (bitmap != null) {			
					new BaseTask<Integer>(netUtil.getHandler()) {
						
						@Override
						protected Integer backgroundTask() {					
							// The file is named after the MD5 of the URL, so saving the same
							// picture again gives the same name.
							SDCardUtils.saveImage2DCIM(DogDoctor.instance(), md5(url)+".jpeg", bitmap);
							return 0;
						}
						
						@Override
						protected void uiCallBack(Integer result) {
							BaseToast.makeToast().setToastText("已下载").showToast();
						}
					};
				}
			}	
		}
	}
	
	private static String md5(String string) {
		// Returns an empty string for null input or when hashing fails.
		String hash = "";
		if(string != null){
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] bytes = digest.digest(string.getBytes("utf-8"));
				StringBuilder builder = new StringBuilder();
				for (byte b : bytes) {
					// Adding 0x100 forces three hex digits so dropping the first leaves a
					// zero-padded pair: byte 0x0A gives 0x10A, "10a", then "0a".
					builder.append(Integer.toHexString((b & 0xFF) + 0x100).substring(1));
				}
				hash = builder.toString();
			} catch (NoSuchAlgorithmException e) {
			} catch (UnsupportedEncodingException e) {
			}
		}
		return hash;
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_album);
		bottomLayout = findViewById(R.id.id_bottom_ly);
		submitTextView = (BaseTextView)findViewById(R.id.ok);
		countTextView = (BaseTextView)findViewById(R.id.count_text);
		baseTitleBar = (ImageSelectTitleBar) findViewById(R.id.title_bar);
		// Gives the title bar a semi-transparent black background over the pictures.
		baseTitleBar.getBackGroundView().setBackgroundColor(Color.parseColor("#33000000"));
		baseTitleBar.translateHeader(this, true);
		if(isCheckMode){//如果是图片选择模式，修改右上角图标
			baseTitleBar.setRightIcon(R.drawable.pictures_selected);
			baseTitleBar.setRightOnClick(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 已选中的图片总能取消选中，未选中的只有未达上限时才能选中
					if(picModels.get(mAlbumPager.getCurrentItem()).isSelected || getCheckedCount() < maxAllow){
						// Flips the current picture's flag, then refreshSubmitView updates the
						// icon, counter and submit state to match.
						picModels.get(mAlbumPager.getCurrentItem()).isSelected = !picModels.get(mAlbumPager.getCurrentItem()).isSelected;
						refreshSubmitView();
					}else{
						BaseToast.makeToast().setToastText(String.format("最多只能添加%s张图片", maxAllow)).showToast();
					}
				}
			});
		}else{
			baseTitleBar.setRightViewText(isEditMode ? "删除" : "保存");
		}
		// Rapid repeat taps are dropped by isFastClick; edit mode deletes, any other mode saves.
		baseTitleBar.setRightTextOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!BaseUtils.isFastClick()) {
					if (isEditMode)
						remove();
					else
						download();
				}
			}
		});

		mAlbumPager = (AlbumPager) findViewById(R.id.viewpager);
		mAlbumPager.setPageMargin(DeviceUtils.dip2px(16));
		mAlbumAdapter = new AlbumAdapter(AlbumActivity.this, picModels);
		mAlbumPager.setAdapter(mAlbumAdapter);
		// Tapping the pager closes the screen through mOnClickListener.
		mAlbumPager.setOnClickListener(mOnClickListener);
		mAlbumPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Swiping in select mode updates the title icon to the new page's selection state.
				if(isCheckMode){
					refreshSubmitView();
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The start page is set before refreshSubmitView, which reads the current item's
		// selection.
		mAlbumPager.setCurrentItem(INIT_POSITION);
		refreshSubmitView();
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setVisibility(isCheckMode ? View.GONE : View.VISIBLE);
		bottomLayout.setVisibility(isCheckMode ? View.VISIBLE : View.GONE);
		indicator.setViewPager(mAlbumPager);
		if(!isEditMode && picModels != null && picModels.size() <= 1){//非编辑模式只有一张时，把页面指示器隐藏
			indicator.setVisibility(View.GONE);
		}
	}
	
	private int getCheckedCount(){
		int selectCount = 0;
		for(PicModel model : picModels){
			if(model.isSelected){
				selectCount++;
			}
		}
		return selectCount;
	}
	
	private void refreshSubmitView(){
		if(isCheckMode){
			int count = getCheckedCount();
			boolean isCurSelect = picModels.get(mAlbumPager.getCurrentItem()).isSelected;
			baseTitleBar.setRightIcon(isCurSelect ? R.drawable.pictures_selected : R.drawable.picture_unselected);
			// With two pictures selected and a limit of three this shows "2/3张".
			countTextView.setText(String.format("%s/%s张", getCheckedCount(), maxAllow));
			countTextView.setBackgroundResource(count > 0 ? R.drawable.master_btn_red_circle : R.drawable.master_btn_grey_circle);
	    	submitTextView.setTextColor(count > 0 ? getResources().getColor(R.color.main_color) : getResources().getColor(R.color.gray_line));
	    	// The listener is rebuilt on each refresh so it captures the latest count; with
	    	// nothing selected a tap does nothing.
	    	submitTextView.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
	    			if(count > 0){//只有选了图片，才能点下一步
	    				fromSubmit = true;
		    			finish();
	    			}
	    		}
	    	});
	    	countTextView.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
	    			// Tapping the counter acts the same as tapping submit.
	    			submitTextView.performClick();
	    		}
	    	});
		}
	}

	@Override
	public void finish() {
		if (isCheckMode) {
			// Select mode sends the whole list with its selection flags, plus whether submit
			// closed the screen.
			EventBus.getDefault().post(new ImageSelectEvent(picModels, fromSubmit));
		} else {
			// View and edit modes return the source tag and the removed pictures to the caller.
			Intent intent = getIntent();
			intent.putExtra("BUNDLE_IMAGESELECT_TAG", imageSelectTag);
			intent.putParcelableArrayListExtra("BUNDLE_ALBUM_DELETE", removePicModels);
			setResult(RESULT_CODE_ALBUM_DELETE, intent);
		}
		super.finish();
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (BaseUtils.isFastClick())
				return;
			// Only taps on the pager itself close the screen.
			if (v == mAlbumPager) {
				finish();
			}
		}
	};
}
