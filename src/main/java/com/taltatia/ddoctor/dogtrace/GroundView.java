/*
 * Draws a ground image along the bottom of the view, with two grass sprites that slide from right
 * to left along a circular arc whose top touches the ground's upper edge. init fixes every size
 * from the display width and loads the bitmaps. onDraw moves both sprites one small step each time
 * it runs. While running is set, each frame calls invalidate, so drawing repeats; start begins
 * this loop and stop ends it.
 */
package com.taltatia.ddoctor.dogtrace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.taltatia.ddoctor.R;

/**
 * 底部地面
 *
 */
public class GroundView extends View {
	private int screenWidth;
	private int gWidth;
	private int gHeight;
	private int groundHeight;
	private boolean running;
	private Bitmap grass1;
	private Bitmap grass2;
	private Bitmap grass3;
	private Bitmap grass4;
	private Bitmap ground;

	/**
	 * Current positions in degrees on the arc circle. 270 is the top point, because screen y grows
	 * downward.
	 */
	private float angle1;
	private float angle2;
	
	final RectF rect = new RectF();
	private static final int ANIMATION_TIME = 1500;
	private final float ANGLE = 66.38384f;
	
	public GroundView(Context context) {
		super(context);
		init();
	}

	public GroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public GroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// A horizontal flip, used to make mirrored copies of the two grass bitmaps.
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		ground = BitmapFactory.decodeResource(getResources(), R.drawable.ground, options);
		grass1 = BitmapFactory.decodeResource(getResources(), R.drawable.grass_left, options);
		grass2 = Bitmap.createBitmap(grass1, 0, 0, grass1.getWidth(), grass1.getHeight(), matrix, false);
		grass3 = BitmapFactory.decodeResource(getResources(), R.drawable.grass_right, options);
		grass4 = Bitmap.createBitmap(grass3, 0, 0, grass3.getWidth(), grass3.getHeight(), matrix, false);
		
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// All sizes keep the image proportions at a 750-pixel reference width. For example, a
		// width of 1080 gives groundHeight 516, gWidth 63 and gHeight 55.
		groundHeight = (int)(screenWidth * 359f / 750f);
		// 两株草在圆弧上的起始角度
		angle1 = 292.12796f;
		angle2 = 253.40404f;
		
		gWidth = (int)(screenWidth * 44f / 750f);
		gHeight = (int)(gWidth * 39f / 44);
	}
	
	public void start() {
		if (!running) {
			running = true;
			invalidate();
		}
	}
	
	public void stop() {
		if (running) {
			running = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if (0 == width || 0 == height) {
			return;
		}

		final float cx = width / 2f;
		// The radius is chosen so the ANGLE-degree arc, centred on the top point, spans exactly
		// screenWidth horizontally. cy then puts the arc's top at y = gHeight.
		final float r = (float)((screenWidth/2.0f) / Math.sin(Math.toRadians(ANGLE/2)));
		final float cy =  gHeight + r;
		
		// 超出可见圆弧后回到起点
		angle1 -= 0.044255894f;
		// The wrap bounds are 270 ± ANGLE/2, the arc's left and right ends. At about 0.0443
		// degrees per frame, a sprite takes 1500 frames to cross.
		if (angle1 < 236.80807f) {
			angle1 = 303.19193f;
		}
		double radian = Math.toRadians(angle1);
		float sy = (float) (r * Math.sin(radian));
		float sx = (float) (r * Math.cos(radian));
		float cx2;
		float cy2;
		// Both branches amount to cx + sx. The same holds for cy2 below.
		if (sx >= 0f) {
			cx2 = cx + sx;
		}else {
			cx2 = cx - Math.abs(sx);
		}
		if (sy >= 0f) {
			cy2 = cy + sy;
		}else {
			cy2 = cy - Math.abs(sy);
		}
		
		int gw = (int) (screenWidth * 24f / 750f);
		int gh = (int) (gw * 36f / 24f);
		float left = cx2 - gw / 2f;
		// Integer division; the lower fifth of the sprite extends below the arc point.
		float top = cy2 - gh * 4 / 5;
		rect.set(left, top, gw + left, gh + top);
		Bitmap b = null;
		// The unflipped right-hand grass is drawn on the right half of the arc and its mirror on
		// the left half. The second sprite does the reverse with the left-hand images.
		if (angle1 >= 270f) {
			b = grass3;
		}else {
			b = grass4;
		}
		canvas.drawBitmap(b, null, rect, null);
		
		
		angle2 -= 0.044255894f;
		if (angle2 < 236.80807f) {
			angle2 = 303.19193f;
		}
		radian = Math.toRadians(angle2);
		sy = (float)(r * Math.sin(radian));
		sx = (float)(r * Math.cos(radian));
		if (sx >= 0f) {
			cx2 = cx + sx;
		}else {
			cx2 = cx - Math.abs(sx);
		}
		if (sy >= 0f) {
			cy2 = cy + sy;
		}else {
			cy2 = cy - Math.abs(sy);
		}
		left = cx2 - gWidth / 2f;
		top = cy2 - gHeight * 4 / 5;
		rect.set(left, top, gWidth + left, gHeight + top);
		Bitmap bitmap = null;
		if (angle2 >= 270f) {
			bitmap = grass2;
		}else {
			bitmap = grass1;
		}
		canvas.drawBitmap(bitmap, null, rect, null);
		
		// draw ground.
		rect.set(0, gHeight, getWidth(), groundHeight + gHeight);
		canvas.drawBitmap(ground, null, rect, null);
		
		// Redraw requests happen only here, so after stop the loop ends once the current frame is
		// drawn.
		if (running) {
			invalidate();
		}
	}
	
	private int measureWidth(int measureSpec) {
		int wSpecMode = MeasureSpec.getMode(measureSpec);
		int wSpecSize = MeasureSpec.getSize(measureSpec);

		int useWidth = 0;
		if (MeasureSpec.EXACTLY == wSpecMode) {
			useWidth = wSpecSize;
		} else {
			// When unconstrained, the view defaults to the screen width. Under AT_MOST this is
			// capped by the parent's size.
			useWidth = screenWidth;
			if (MeasureSpec.AT_MOST == wSpecMode) {
				useWidth = Math.min(useWidth, wSpecSize);
			}
		}
		return useWidth;
	}

	private int measureHeight(int measureSpec) {
		int hSpecMode = MeasureSpec.getMode(measureSpec);
		int hSpecSize = MeasureSpec.getSize(measureSpec);

		int useHeight = 0;
		if (MeasureSpec.EXACTLY == hSpecMode) {
			useHeight = hSpecSize;
		} else {
			// The default height fits the ground plus the strip above it for grass.
			useHeight = groundHeight + gHeight;
			if (MeasureSpec.AT_MOST == hSpecMode) {
				useHeight = Math.min(useHeight, hSpecSize);
			}
		}
		return useHeight;
	}
}
