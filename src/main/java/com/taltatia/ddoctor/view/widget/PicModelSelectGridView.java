/*
 * Picture picker laid out in a FlowLayout. Thumbnails for the paths in uploadlist are followed by
 * an add button, shown while fewer than maxSize pictures exist. The add button opens
 * ImageSelectActivity with a camera temp path, this grid's tag and the number of free slots. A
 * thumbnail tap opens AlbumActivity in edit mode at that picture's position. Both start from the
 * host context cast to BaseActivity, and the results are fed back through addImages and
 * deleteImage. startAnim swaps the add button for a spinning loading tile until addImages calls
 * stoptAnim.
 */
package com.taltatia.ddoctor.view.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.taltatia.ddoctor.Album.AlbumActivity;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.imageselect.ImageSelectActivity;
import com.taltatia.ddoctor.model.PicModel;
import com.taltatia.ddoctor.utils.DogConstans;
import com.taltatia.ddoctor.utils.PDSettings;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class PicModelSelectGridView extends FlowLayout {

	protected View addBtn;
	private Context mContext;
	private ArrayList<PicModel> picModels = new ArrayList<PicModel>();
	/**
	 * Paths of the pictures shown, in thumbnail order; getData returns this same list.
	 */
	private ArrayList<String> uploadlist = new ArrayList<String>();
	private int maxSize = 3;
	public String filePath = "";
	/**
	 * Set true once the add button has launched the picker.
	 */
	public boolean isAddpic = false;
	private String tag;
	/**
	 * Shared by all instances, so each grid gets a distinct tag.
	 */
	private static long tagIndex = 0;
    private View mRefreshLayour;
    private Animation mLoadingAnim;
    private ImageView mLoadingView;

	public PicModelSelectGridView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public PicModelSelectGridView(Context context) {
		this(context, null, 0);
	}

	public PicModelSelectGridView(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		initView();
		// Produces tags like PicModelSelectGridView:0, sent with both launched activities to
		// identify this grid.
		tag = String.format("%s:%s", PicModelSelectGridView.class.getSimpleName(), tagIndex++);
	}

	public ArrayList<String> getData() {
		return uploadlist;

	}

	private void initView() {
		mContext = getContext();
		addBtn = initAddBtn();
		mRefreshLayour = initLoadingView();
		addView(addBtn);
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Thumbnails are appended as children, so the add button must already be detached, as
	 * startAnim does, since a view can have only one parent. deleteImage also expects the
	 * thumbnails to come first, in uploadlist order.
	 */
	public void addImages(final ArrayList<String> paths) {
		if (paths != null && paths.size() > 0) {
			uploadlist.addAll(paths);
		}
		if (paths != null) {
			for (String item : paths) {
				ImageView imageView = getItemView(item);
				this.addView(imageView);
				if(!TextUtils.isEmpty(item))
					Utils.setPreview(item, imageView, 75);
				else
					imageView.setBackgroundResource(R.drawable.photo_nor);
			}
			// Empties the caller's list after its paths have been copied into uploadlist and
			// shown.
			paths.clear();
			// The add button returns at the end only while slots remain; for example, maxSize 3
			// with 3 pictures leaves it off.
			if (uploadlist.size() < maxSize) {
				this.addView(addBtn);
			}
		}
		stoptAnim();
	}

	public void deleteImage(Integer index) {
		// intValue selects remove(int), deleting by position; passing the Integer would call
		// remove(Object) and look for an equal element.
		uploadlist.remove(index.intValue());
		// Child index and list index line up only while the thumbnails are the first children.
		this.removeViewAt(index);
		// Detached and then re-added so the add button stays last.
		this.removeView(addBtn);
		if (picModels.size() < maxSize) {
			this.addView(addBtn);
		}
	}

	public void startAnim(){
		// Replaces the add button with the loading tile until addImages calls stoptAnim.
		this.removeView(addBtn);
		addView(mRefreshLayour);
		mLoadingView.startAnimation(mLoadingAnim);
	}

	public void stoptAnim(){
		mRefreshLayour.clearAnimation();
		this.removeView(mRefreshLayour);
	}

	private View initLoadingView(){
		View view=LayoutInflater.from(mContext).inflate(R.layout.addpic_loading, null);
        // Sized like a thumbnail, using FlowLayout's item dimensions.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth,itemHeight);
        view.setLayoutParams(layoutParams);
        mLoadingView=(ImageView)view.findViewById(R.id.icon_refresh);
		mLoadingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading_pic_rotate);
		// A linear interpolator keeps the rotation at constant speed.
		LinearInterpolator lin = new LinearInterpolator();
		mLoadingAnim.setInterpolator(lin);
		return view;
	}

	private final View initAddBtn() {
		ImageView imageView = new ImageView(this.getContext());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackgroundResource(R.drawable.icon_add);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				// Timestamp-based name for a camera shot, kept in the public filePath field.
				String pictureName = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
				filePath = PDSettings.getCameraTempSDDir() + "/" + pictureName;

				Intent i=new Intent();
				i.setClass(getContext(), ImageSelectActivity.class);
				i.putExtra("BUNDLE_CAMERA_PATH",filePath);
				i.putExtra(DogConstans.BUNDLE_IMAGESELECT_TAG, tag);
				// Remaining slots; for example, maxSize 3 with 1 picture allows 2 more.
				i.putExtra(DogConstans.BUNDLE_IMAGESELECT_MAXALLOW, maxSize-getData().size());
				((BaseActivity)getContext()).startActivityForResult(i,DogConstans.REQUEST_CODE_IMAGE);

				isAddpic = true;
			}
		});
		return imageView;
	}

	public View getAddBtn() {
		return addBtn;
	}

	private ImageView getItemView(final String path) {
		ImageView imageView = new ImageView(this.getContext());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The tag holds the path this thumbnail shows.
		imageView.setTag(path);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(getContext(), AlbumActivity.class);
				intent.putExtra(DogConstans.BUNDLE_IMAGESELECT_TAG, tag);
				intent.putExtra("BUNDLE_PICS", getData());
				intent.putExtra(AlbumActivity.BUNDLE_ISEDIT,true);
				// Looked up at click time so the index reflects earlier deletions; a duplicated
				// path resolves to its first position.
				intent.putExtra("BUNDLE_POSITION", uploadlist.indexOf(path));
				((BaseActivity)getContext()).startActivityForResult(intent, DogConstans.REQUEST_CODE_ALBUM_DELETE);
			}
		});
		return imageView;
	}
}
