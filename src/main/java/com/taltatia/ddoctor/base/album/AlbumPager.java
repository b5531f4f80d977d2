/*
 * A ViewPager that lets the current AlbumImage page be pinch-zoomed, dragged and double-tapped
 * before ordinary page swiping takes over. Every touch goes first to a GestureDetector for taps
 * and double taps, then through its own zoom and pan handling. The current page is found through
 * the adapter's primary item, so setAdapter must be given a BaseAlbumAdapter for these gestures to
 * work.
 */
package com.taltatia.ddoctor.base.album;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class AlbumPager extends ViewPager {
	
	private static final String TAG = AlbumPager.class.getSimpleName();
	
	private BaseAlbumAdapter mAdapter;
	
	private GestureDetector mGestureDetector;
	
	/**
	 * x0 and y0 hold the last touch point, updated on each one-finger move so offsets are per
	 * event.
	 */
	private float x0;
	
	private float y0;

	/**
	 * Finger distance at the start of the current pinch; 0 means no baseline yet.
	 */
	private float mValue;
	
	/**
	 * Image scale captured at ACTION_DOWN; pinch ratios are applied to it rather than compounded.
	 */
	private float mScale;
	
	private OnClickListener mOnClickListener;
	
	public AlbumPager(Context context) {
		super(context);
		init();
	}

	public AlbumPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mGestureDetector = new GestureDetector(getContext(), mOnGestureListener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		View view = getSelectedView();
		if (view instanceof AlbumImage) {
			AlbumImage image = (AlbumImage) view;
			// While a page has no bitmap it behaves like a plain ViewPager page.
			if (image.getImageBitmap() == null) {
				return super.onTouchEvent(ev);
			}
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// 记录初始缩放和触点位置
				mValue = 0f;
				mScale = image.getScale();
				x0 = ev.getX();
				y0 = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:				
				if (ev.getPointerCount() == 2) {
					// 两指缩放
					float x = ev.getX(0) - ev.getX(1);
					float y = ev.getY(0) - ev.getY(1);
					float value = (float) Math.sqrt(x * x + y * y);

					if (mValue == 0f) {
						mValue = value;
						break;
					}
					// Example: baseline 200px, now 300px, mScale 1.0 gives a zoom to 1.5.
					float scale = value / mValue;
					// x + getX(1) equals getX(0), so the zoom focus is the first pointer's
					// position.
					float focusX = (x + ev.getX(1));
					float focusY = (y + ev.getY(1));
					image.zoomTo(mScale * scale, focusX, focusY);
				} else if (ev.getPointerCount() == 1) {
					// 单指拖动
					float x = ev.getX();
					float y = ev.getY();
					float offsetX = x - x0;
					float offsetY = y - y0;
					x0 = x;
					y0 = y;
					float scale = image.getScale();
					float width = image.getImageWidth() * scale;
					float height = image.getImageHeight() * scale;
					Matrix mtrix = image.getImageMatrix();
					float[] values = new float[9];
					mtrix.getValues(values);
					float left = values[2];
					float right = left + width;
					float top = values[5];
					float bottom = top + height;

					float dx = 0f;
					float dy = 0f;
					boolean consumed = false;
					// A horizontal move is applied only if the edge stays beyond the view. With
					// left at -30, a +20 drag pans to -10, while a +40 drag would pass 0 and is
					// left to the pager to change pages.
					if (offsetX > 0f) {
						if (left + offsetX < 0f) {
							dx = offsetX;
							consumed = true;
						}
					} else if (offsetX < 0f) {
						if (right + offsetX > image.getWidth()) {
							dx = offsetX;
							consumed = true;
						}
					}

					// Vertical panning is clamped the same way but never consumes the event, so it
					// can run alongside page swiping.
					if (offsetY > 0f) {
						if (top + offsetY < 0f) {
							dy = offsetY;
						}
					} else if (offsetY < 0f) {
						if (bottom + offsetY > image.getHeight()) {
							dy = offsetY;
						}
					}

					image.postTranslate(dx, dy);
					// Returning true here keeps a horizontal pan from also scrolling the pager.
					if (consumed) {
						return true;
					}
				}
				break;
			default:
				break;
			}
		}
		
		return super.onTouchEvent(ev);
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener){
		this.mOnClickListener = listener;
	}
	
	@Override
	public void setAdapter(PagerAdapter adapter) {
		try {
			// If the cast fails, the error is logged, mAdapter keeps its earlier value, and the
			// adapter is still installed.
			mAdapter = (BaseAlbumAdapter) adapter;
		} catch (Exception e) {
			Log.e(TAG, "must use AlbumAdapter or its sub-class");
		}
		super.setAdapter(adapter);
	}
	
	public View getSelectedView(){
		return mAdapter == null ? null : mAdapter.getPrimaryItem();
	}
	
	private final GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener(){

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(AlbumPager.this.mOnClickListener != null){
				AlbumPager.this.mOnClickListener.onClick(AlbumPager.this);
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			View view = getSelectedView();
			if(view instanceof AlbumImage){			
				AlbumImage image = (AlbumImage) view;
				float scale = image.getScale();
				float scaleRate = image.getScaleRate();
				// With scaleRate 1.0, a scale of 0.8 or one of 1.5 or more returns the image to
				// 1.0, and anything from 1.0 up to 1.5 zooms it to 1.5.
				if(scale < scaleRate){
					image.zoomTo(scaleRate, 200f);
				}else if(scaleRate * 1.5f <= scale){
					image.zoomTo(scaleRate, 200f);
				}else{
					image.zoomTo(scaleRate * 1.5f, 200f);
				}	
			}
			return false;
		}
		
	};
}
