/*
 * Draws a 300-degree dial that starts at 120 degrees and shows workout progress: a coloured arc, a
 * circular avatar riding its tip, tick labels, an optional treasure icon and an hour count.
 * start() loads the saved total seconds from Config and starts a once-per-second Handler loop.
 * Each tick recomputes angle and hours from that total plus the session seconds, then notifies the
 * listener and redraws. stop() ends the loop and adds the session seconds to the saved total. The
 * avatar bitmap is built by drawAvatar, first from a bundled icon and then from the first dog's
 * image if the Volley ImageLoader returns one.
 */
package com.taltatia.ddoctor.dogtrace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.Calendar;
import java.util.List;

public class TraceView extends View implements ImageLoader.ImageListener {

	/**
	 * One hour of activity fills this many degrees, so the arc runs from 120 to 420 degrees and
	 * leaves a 60-degree gap centred on straight down.
	 */
	private static final float SWEEP_ANGLE = 300; // 旋转运动的角度
	private static final int HOUR = 60 * 60; // 每1小时转一圈
	/**
	 * Compared with the current session's seconds only, not with the saved total.
	 */
	private static final long MAX_HOUR_COUNT = 21600L; // 最长运动6小时（秒）
	private static final int MSG_UPDATE = 122;
	private static final long TIME_GAP = 1000L;

	private static final int NIGHT_TXT_COLOR = 0xFF505D8E; // 夜晚的字体颜色
	private static final int DAY_TXT_COLOR = 0xFF83C1FF; // 白天的字体颜色

	private static final int NIGHT_RING_COLOR = 0xFF505D8E;

	/** 外环宽度 **/
	private static final int OUT_WIDTH = 15;
	/** 空格宽度 **/
	private static final int SPACE_WIDTH = 20;
	/** 进度条宽度 **/
	private static final int IN_WIDTH = 8;
	private static final int OUT_DOT_RADIUS = 12;
	private static final int IN_DOT_RADIUS = 8;
	/** 头像宽度 **/
	private static final int AVATAR_WIDTH = 48;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Each tick works out total = lastTimeCount + session seconds. With total 2700, angle = 300 *
	 * 2700 / 3600 = 225 and hours = 0. With total 4500, the remainder 900 gives angle 75, hours =
	 * 1 and exceedHour = true.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE) {
				long count = (System.currentTimeMillis() - startTime) / 1000;
				angle = SWEEP_ANGLE * ((lastTimeCount + count) % HOUR) / HOUR;
				hours = (lastTimeCount + count) / HOUR;
				exceedHour = hours >= 1;

				// The tick that reaches the limit still notifies the listener and redraws, but it
				// posts no further message.
				if (count >= MAX_HOUR_COUNT) {
					handler.removeMessages(MSG_UPDATE);
				} else {
					handler.sendEmptyMessageDelayed(MSG_UPDATE, TIME_GAP);
				}

				// The listener gets the session seconds, without lastTimeCount.
				if (listener != null) {
					listener.timeElapsed(count);
				}

				invalidate();
			}
		}
	};

	private final RectF rect = new RectF();

	/**
	 * x and y are scratch coordinates that onDraw overwrites several times per frame.
	 */
	private float x;
	private float y;
	private float angle;
	private long startTime;
	private long hours; // 小时数
	private boolean exceedHour;

	private int mColor; // 主色调，黑天和白天有不同的色彩
	private int mTextColor; // 文字颜色
	private float density;
	private float sinOffset;
	private float cosOffset;
	private Bitmap avatar;
	/**
	 * The default 0 equals View.VISIBLE, so drawing happens until a different visibility is
	 * reported.
	 */
	private int mIsVisible;

	private float outWidth;
	private float inWidth;
	private float radius1;
	private float radius2;
	private float space;
	private int avatarWidth; // 头像的宽度 avatarWidth个像素
	/**
	 * Reused in onDraw, first for the ring's centre line and then for the tick-label radius.
	 */
	private float orbitRadius;
	private long lastTimeCount; // 之前已经存在的时间数
	private Bitmap treasure;
	/**
	 * In radians; 0 means no treasure is drawn.
	 */
	private double treasureAngle;

	private OnTraceListener listener;

	public TraceView(Context context) {
		super(context);
		init();
	}

	public TraceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TraceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Remembers the visibility so that onDraw can skip drawing while it is not VISIBLE.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		mIsVisible = visibility;

	}

	private void init() {
		// Software rendering is needed because setShadowLayer on non-text drawing is not supported
		// by hardware acceleration.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		setWillNotDraw(false);

		density = getResources().getDisplayMetrics().density;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes at the resource's own pixel size instead of scaling it for screen density.
		opts.inScaled = false;
		treasure = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_treasure, opts);

		// The palette is chosen once, at construction. Hours 6 to 17 give the day colours, and the
		// view does not change it later.
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		if (hour >= 6 && hour < 18) {
			// 白天
			mColor = 0xFFFFFFFF;
			mTextColor = DAY_TXT_COLOR;
		} else {
			mColor = NIGHT_RING_COLOR;
			mTextColor = NIGHT_TXT_COLOR;
		}

		outWidth = OUT_WIDTH * density;
		space = SPACE_WIDTH * density;
		inWidth = IN_WIDTH * density;
		radius1 = OUT_DOT_RADIUS * density;
		radius2 = IN_DOT_RADIUS * density;
		// Rounds to the nearest pixel, for example 96 px at density 2.0 and 72 px at 1.5.
		avatarWidth = (int) (AVATAR_WIDTH * density + 0.5f); // 48

		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		textPaint.setTextSize(11f * density);
		textPaint.setTextAlign(Paint.Align.CENTER);

		shadowPaint.setColor(0xFFFFFFFF);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setStrokeWidth(outWidth - 3);
		shadowPaint.setStrokeCap(Paint.Cap.ROUND);
		// Offsets the translucent shadow downward by one ring width.
		shadowPaint.setShadowLayer(15, 0, outWidth, 0x44000000);

		treasureAngle = 0;


		// The bundled icon is drawn first, so avatar is never null when onDraw runs, even if no
		// dog image ever loads.
		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_gdf_red_small, opts);
		drawAvatar(bm);

		refreshAvatar();

	}

	public void setOnTraceListener(OnTraceListener listener) {
		this.listener = listener;
	}

	/**
	 * Works in two passes and needs mColor to be set first. Pass one crops src to a centred d-by-d
	 * circle: it fills a circle, then draws src with SRC_IN so only pixels inside the circle
	 * remain. For a 200x120 source, d = 120 and the horizontal shift of -40 keeps the middle 120
	 * columns. Pass two fills an avatarWidth circle in mColor as a border and draws the cropped
	 * circle inset by 4 dp. At density 2 that is 96 px with an 8 px inset and an 80 px image. The
	 * shared rect field is overwritten here.
	 */
	private void drawAvatar(Bitmap src) {
		int src_width = src.getWidth();
		int src_height = src.getHeight();

		int d = src_width >= src_height ? src_height : src_width; // 直径

		Bitmap bitmap = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap); // 为bitmap提供画布

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // 画笔

		paint.setColor(mColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(d / 2, d / 2, d / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// 使用了SRC_IN，只保留圆形内的图片
		int horizontal = 0;
		int vertical = 0;
		if (src_width >= src_height) {
			vertical = 0;
			horizontal = -(src_width / 2 - src_height / 2);
		} else {
			horizontal = 0;
			vertical = -(src_height / 2 - src_width / 2);
		}

		if (src_width == src_height) {
			rect.set(0, 0, d, d);
			canvas.drawBitmap(src, null, rect, paint);
		} else {
			canvas.drawBitmap(src, horizontal, vertical, paint);
		}
		// Clears SRC_IN so that the border circle in pass two paints normally.
		paint.setXfermode(null);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		avatar = Bitmap.createBitmap(avatarWidth, avatarWidth,
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(avatar);
		canvas.drawCircle(avatarWidth / 2, avatarWidth / 2, avatarWidth / 2,
				paint);

		int offset = (int) (4 * density + 0.5f);
		int w = avatarWidth - offset * 2;
		int h = w;
		rect.set(offset, offset, offset + w, offset + h);
		canvas.drawBitmap(bitmap, null, rect, paint);
	}

	/**
	 * Only the first dog is used. An empty URL falls back to the bundled icon, and a missing user
	 * or dog list keeps the current avatar. Any other URL is turned into a thumbnail URL and
	 * requested with this view as the listener.
	 */
	public void refreshAvatar() {

		UserInfo userInfo = Config.getUserInfo(getContext());
		if (userInfo != null) {
			List<DogInfo> dogs = userInfo.dogs;
			if (dogs != null && dogs.size() > 0) {
				DogInfo info = dogs.get(0);

				final String url = info.avatar;
				if (!"".equals(url)) {
					String rest = Utils.getThumbImageUrl(url);
					ImageLoader loader = NetworkRequest.getImageLoader();
					loader.get(rest, this);
				} else { // 无头像
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inScaled = false;
					Bitmap bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_gdf_red_small, opts);
					drawAvatar(bm);
				}
			}

		}
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
		if (response != null) {
			Bitmap bm = response.getBitmap();
			if (bm != null) {
				drawAvatar(bm);
				invalidate();
			}
		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// do nothing
	}

	/**
	 * Continues from the saved total. The first message goes out without a delay, so the display
	 * updates at once rather than after a second.
	 */
	public void start() {
		Context cxt = getContext();
		lastTimeCount = Config.getTraceTime(cxt);
		startTime = System.currentTimeMillis();
		handler.sendEmptyMessage(MSG_UPDATE);
		invalidate();
	}

	/**
	 * Shows the saved progress with the handler's formula but with zero session seconds, and
	 * starts no ticking.
	 */
	public void restore() {
		lastTimeCount = Config.getTraceTime(getContext());
		angle = SWEEP_ANGLE * (lastTimeCount % HOUR) / HOUR;
		hours = lastTimeCount / HOUR;
		exceedHour = hours >= 1;
		invalidate();
	}

	/**
	 * Restarts the session clock without touching lastTimeCount. The arc itself only changes on
	 * the next tick, if the loop is running.
	 */
	public void reset() {
		startTime = System.currentTimeMillis();
		invalidate();
	}

	/**
	 * Stops ticking, then adds the seconds since startTime to the stored total and stores the day
	 * of the month.
	 */
	public void stop() {
		handler.removeMessages(MSG_UPDATE);

		Context cxt = getContext();
		long time = Config.getTraceTime(cxt);
		long count = (System.currentTimeMillis() - startTime) / 1000;
		Config.saveTraceTime(cxt, time + count);

		Calendar c = Calendar.getInstance();
		Config.saveTraceDate(cxt, c.get(Calendar.DATE));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Both the ring and its centre come from the width alone, so the dial is a circle whose
	 * diameter is the width. Insetting rect by space + outWidth / 2 keeps the stroke's outer edge
	 * space pixels from the edge. For example, width 720 at density 2 gives rect 55..665 and a
	 * centre-line radius of 305.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = 0;

		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}

		if (mIsVisible != VISIBLE) {
			return;
		}

		half = width / 2.0f;
		x = space + outWidth / 2;
		y = x;
		rect.set(x, y, width - x, width - x);
		// 万年不变的阴影
		canvas.drawArc(rect, 180, 180, false, shadowPaint);

		paint.setColor(mColor);
		paint.setStrokeWidth(outWidth);
		paint.setStyle(Paint.Style.STROKE);

		// 圆环从120度开始
		canvas.drawArc(rect, 120, SWEEP_ANGLE, false, paint);

		orbitRadius = half - space - outWidth / 2;

		// With angle2 = 30, the point (half - r/2, half + r·cos30) lies at 120 degrees, which is
		// where the arc starts. With r = 305 that is about (207.5, 624.1).
		float angle2 = 180f - SWEEP_ANGLE / 2;
		sinOffset = (float) (orbitRadius * Math.sin(angle2 * Math.PI / 180));
		cosOffset = (float) (orbitRadius * Math.cos(angle2 * Math.PI / 180));
		float cx = half - sinOffset; // 小圆圈圆心x的坐标
		float cy = half + cosOffset; // y坐标
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx, cy, radius1, paint);

		// 绘制刻度
		double radian = (Math.PI * 120) / 180.0d;
		// Ascent is negative, so shifting y by -md/2 centres each label vertically on its point.
		float md = textPaint.descent() + textPaint.ascent();

		textPaint.setColor(mTextColor);

		orbitRadius = half - outWidth / 2;

		// Ticks step 25 degrees (300 / 12) from 120 degrees and are labelled 5 to 55 minutes.
		// Index 0 is skipped because the start dot and the hour text sit there. The labels sit on
		// a radius space pixels outside the ring's centre line.
		for (int i = 0; i < 12; i++) {
			sinOffset = (float) (orbitRadius * Math.sin(radian));
			cosOffset = (float) (orbitRadius * Math.cos(radian));
			if (cosOffset >= 0) {
				x = half + cosOffset;
			} else {
				x = half - Math.abs(cosOffset);
			}
			if (sinOffset >= 0) {
				y = half + sinOffset;
			} else {
				y = half - Math.abs(sinOffset);
			}
			if (i != 0) {
				canvas.drawText(String.valueOf(i * 5), x, y - md / 2, textPaint);
			}

			radian += Math.PI / 180 * 25;
		}

		// 绘制运动轨迹
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(inWidth);
		// Green until the total reaches one hour, pink from then on.
		paint.setColor(exceedHour ? 0xFFFF69AC : 0xFF30D71A);
		// x and y were overwritten by the tick loop, so the ring rectangle is rebuilt.
		x = space + outWidth / 2;
		y = x;
		rect.set(x, y, width - x, width - x);

		canvas.drawArc(rect, 120, angle, false, paint);

		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx, cy, radius2, paint); // 绘制内圆点

		// 绘制treasure
		if (treasureAngle > 0) {
			orbitRadius = half - space - outWidth / 2;
			// The icon is centred on the ring's centre line at its natural bitmap size.
			int bw = treasure.getWidth();
			int bh = treasure.getHeight();
			sinOffset = (float) (orbitRadius * Math.sin(treasureAngle));
			cosOffset = (float) (orbitRadius * Math.cos(treasureAngle));
			if (cosOffset >= 0) {
				x = half + cosOffset;
			} else {
				x = half - Math.abs(cosOffset);
			}
			if (sinOffset >= 0) {
				y = half + sinOffset;
			} else {
				y = half - Math.abs(sinOffset);
			}
			rect.set(x - bw / 2, y - bh / 2, x + bw / 2, y + bh / 2);
			canvas.drawBitmap(treasure, null, rect, null);
		}

		// 刻画时间
		textPaint.setColor(0xFFFFFFFF);
		// Drawn over the start dot, reading "0h" below one hour and the whole number of hours
		// after that.
		canvas.drawText(exceedHour ? hours + "h" : "0h", cx,
				cy - md / 2, textPaint);

		// 运动的头像
		moveBitmap(canvas, 120 + angle, half - space
				- outWidth / 2);
	}

	/**
	 * Uses the same scale as the progress arc: 120 degrees plus timeLeft / 3600 × 300, converted
	 * to radians. 1800 seconds gives 270 degrees, the top of the dial. Values of zero or less keep
	 * the previous position.
	 */
	public void setTimeLeft(int timeLeft) {
		if (timeLeft > 0) {
			treasureAngle = (120f + (1.0f * timeLeft / 3600 * 300))
					* Math.PI / 180;
		}
		invalidate();
	}

	public void resetTreasure() {
		// Zero hides the icon, because onDraw only draws it for positive angles.
		treasureAngle = 0;
		invalidate();
	}

	/**
	 * 让图片跟着轨迹走
	 */
	private void moveBitmap(Canvas canvas, float angle, float orbitRadius) {

		// Takes the angle in degrees and places the avatar's centre at that point on a circle of
		// orbitRadius around (half width, half width).
		float sin = (float) (orbitRadius * Math.sin(angle * Math.PI / 180));
		float cos = (float) (orbitRadius * Math.cos(angle * Math.PI / 180));
		float half = getWidth() / 2;
		float x;
		if (cos >= 0) {
			x = half + cos;
		} else {
			x = half - Math.abs(cos);
		}
		float y;
		if (sin >= 0) {
			y = half + sin;
		} else {
			y = half - Math.abs(sin);
		}
		canvas.drawBitmap(avatar, x - avatarWidth / 2, y - avatarWidth / 2,
				null);
	}

	/**
	 * Measure the view to determine the measured width.
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec) {
		// Outside EXACTLY mode the width is only the horizontal padding, capped by the spec size
		// under AT_MOST; no content size is added.
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (MeasureSpec.EXACTLY == specMode) {
			// We were told how big to be.
			result = specSize;
		} else {
			result = getPaddingLeft() + getPaddingRight();
			if (MeasureSpec.AT_MOST == specMode) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec.
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Measure the view to determine the measured height.
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec) {
		// Outside EXACTLY mode the height is the vertical padding plus the screen width minus 2
		// dp. For example, a 1080 px screen at density 3 gives 1074 px plus padding, capped under
		// AT_MOST.
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (MeasureSpec.EXACTLY == specMode) {
			// We were told how big to be.
			result = specSize;
		} else {
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			// 高度和屏幕宽度一样
			result = getPaddingTop() + getPaddingBottom()
					+ (int) (screenWidth - 2 * density);

			if (MeasureSpec.AT_MOST == specMode) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec.
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

}
