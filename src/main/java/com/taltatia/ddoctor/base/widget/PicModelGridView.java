/*
 * Shows image thumbnails in a grid, up to a set maximum, and opens AlbumActivity at the tapped
 * image. initView must run first: it sets spacing and the cap and installs a fresh adapter.
 * addAllImages then picks the column count, sets an explicit width in fixed mode, and replaces the
 * adapter's contents. onMeasure always measures with a very large AT_MOST height, so the grid is
 * laid out at the full height of all its rows.
 */
package com.taltatia.ddoctor.base.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.album.AlbumActivity;
import com.taltatia.ddoctor.base.image.PDGlide;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.ui.ArrayAdapterV4;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.utils.DeviceUtils;

import java.util.ArrayList;

public class PicModelGridView extends GridView {
	/**
	 * The mode takes the top two bits of a measure spec, so the size is shifted right by 2 to fit
	 * in the remaining bits.
	 */
	private final int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	private static final int TYPE_NO = 0;
	private static final int TYPE_ONE = 1;
	private static final int TYPE_TWO = 2;
	private static final int TYPE_THREE = 3;
	/**
	 * Replaced by the argument of initView; 6 applies only until then.
	 */
	private int MAX_ALLOW = 6;
	private boolean fixed = false;
	private ImageAdapter mImageAdapter;
	private float one_size;
	private float two_size;
	private float three_size;
	private float space_size;

	public PicModelGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (null != attrs) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PicModelGridView);
			try {
				// Attribute indices: 0 is fixed mode, 1 to 3 are item sizes for one, two and three
				// columns, and 4 is spacing, defaulting to 1 px. Any exception is swallowed and
				// the defaults stay.
				fixed = typedArray.getBoolean(0, false);
				one_size = typedArray.getDimension(1, 0);
				two_size = typedArray.getDimension(2, 0);
				three_size = typedArray.getDimension(3, 0);
				space_size = typedArray.getDimension(4, 1);
			} catch (Throwable e) {} finally {
				typedArray.recycle();
			}
		}
	}

	public PicModelGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PicModelGridView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Maps an image count to a column count. 0, 1 and 2 map to themselves, 4 gives a 2×2 layout,
	 * and 3, 5 or more, and negative counts all give 3.
	 */
	public static int getFixedTYPE(int size) {
		switch (size) {
			case TYPE_NO:
				return TYPE_NO;
			case TYPE_ONE:
				return TYPE_ONE;
			case TYPE_TWO:
				return TYPE_TWO;
			case 4:
				return TYPE_TWO;
			default:
				return TYPE_THREE;
		}
	}

	public void initView(int allow) {
		setVerticalSpacing((int) space_size);
		setHorizontalSpacing((int) space_size);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER);
		MAX_ALLOW = allow;
		mImageAdapter = new ImageAdapter(getContext(), new ArrayList<PicModel>(), this);
		setAdapter(mImageAdapter);
	}

	public void addAllImages(ArrayList<PicModel> picModels) {
		// mImageAdapter is null until initView has run.
		initLayout(picModels);
		mImageAdapter.setPicModels(picModels);
	}

	private void initLayout(ArrayList<PicModel> picModels) {
		if (fixed) {
			setNumColumns(getFixedTYPE(picModels.size()));
			ViewGroup.LayoutParams lp = getLayoutParams();
			// Width = (columns - 1) × spacing + columns × item width. With 4 images, spacing 4 and
			// two_size 100, that is 4 + 200 = 204 px. getLayoutParams must already be non-null.
			lp.width = (int) ((getFixedTYPE(picModels.size()) - 1) * space_size + getFixedTYPE(picModels.size())
					* getItemWidth(picModels.size()));
			setLayoutParams(lp);
		} else {
			setNumColumns(3);
		}
	}

	/**
	 * Returns 0 outside fixed mode. In fixed mode a count of 0 falls through to three_size.
	 */
	private float getItemWidth(int size) {
		float item_width = 0;
		if (fixed) {
			switch (getFixedTYPE(size)) {
				case TYPE_ONE:
					item_width = one_size;
					break;
				case TYPE_TWO:
					item_width = two_size;
					break;
				default:
					item_width = three_size;
					break;
			}
		}
		return item_width;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	private static class ImageAdapter extends ArrayAdapterV4<PicModel> {
		private ArrayList<PicModel> picModels;
		private final PicModelGridView mParent;

		public ImageAdapter(Context context, ArrayList<PicModel> picModels, PicModelGridView parent) {
			super(context, 0, picModels);
			this.picModels = picModels;
			mParent = parent;
		}

		@Override
		public int getCount() {
			// Caps the shown cells: 8 images with a cap of 6 show 6.
			return picModels.size() > mParent.MAX_ALLOW ? mParent.MAX_ALLOW : picModels.size();
		}

		public void setPicModels(ArrayList<PicModel> picModels) {
			clear();
			addAll(picModels);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				viewHolder.imageView = new ImageView(getContext());
				int size;
				// Uses the capped count. A zero width, whether from non-fixed mode or an unset
				// dimension, falls back to screen width divided by columns, so 1080 px over 3
				// columns gives 360.
				if (mParent.getItemWidth(getCount()) == 0) {
					size = DeviceUtils.getScreenWidthPx() / mParent.getNumColumns();
				} else {
					size = (int) (mParent.getItemWidth(getCount()));
				}
				viewHolder.imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
				viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The album opens only when BaseUtils.isFastClick returns false.
						if (!BaseUtils.isFastClick()) {
							Intent intent = new Intent();
							intent.setClass(getContext(), AlbumActivity.class);
							// Sends the adapter's whole picModels list, not just the capped
							// visible part, together with the tapped index.
							intent.putParcelableArrayListExtra("BUNDLE_PICS", picModels);
							intent.putExtra("BUNDLE_POSITION", position);
							getContext().startActivity(intent);
						}
					}
				});
				convertView = viewHolder.imageView;
				// The holder is stored under the R.id.image tag key, and the else branch reads it
				// back from there.
				convertView.setTag(R.id.image, viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag(R.id.image);
			}
			// Null entries skip the image load.
			if(picModels.get(position) != null){
				PDGlide.loadNetImage(viewHolder.imageView, picModels.get(position).thumbLink);
			}
			return convertView;
		}

		public static class ViewHolder {
			public ImageView imageView;
		}
	}
}
