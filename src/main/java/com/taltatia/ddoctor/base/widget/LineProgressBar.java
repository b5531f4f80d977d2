/*
 * A thin horizontal progress bar drawn as two stroked lines: a full-width background track and a
 * foreground line whose length is percent/100 of the width. Colours default to app-resource
 * values, and XML attributes can override them. setPercent stores the value and invalidates, so
 * the next draw reflects it.
 */
package com.taltatia.ddoctor.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;

public class LineProgressBar extends View {
    /**
     * Resolved once at class load from the application's resources, so the application instance
     * must exist before this class is first used.
     */
    private final static int BAR_COLOR = DogDoctor.instance().getResources().getColor(R.color.master_green_color);
    private final static int BAR_BG=DogDoctor.instance().getResources().getColor(R.color.master_grey_color);

    private int barColor=BAR_COLOR;
    private int barBG=BAR_BG;
    private float percent;
    private float barHeight;
    private float barWidth;
    private Paint bgPaint;
    private Paint progressPaint;
    private PaintFlagsDrawFilter paintFlagsDrawFilter;

    public LineProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public LineProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LineProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null){
            // Reads indices 2 and 1 of the NumberProgressBar styleable into the bar and track
            // colours, falling back to the resource defaults if unset. The array is recycled in
            // finally even when reading fails.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NumberProgressBar);
            try {
                barColor = ta.getColor(2,BAR_COLOR);
                barBG = ta.getColor(1,BAR_BG);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                ta.recycle();
            }
        }
        bgPaint = new Paint();
        bgPaint.setColor(barBG);
        bgPaint.setStyle(Paint.Style.STROKE);
        progressPaint = new Paint();
        progressPaint.setColor(barColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        // Adds anti-aliasing and bitmap filtering to everything drawn on the canvas in onDraw.
        paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Expects a value on a 0-100 scale, as fed from WebView progress.
     */
    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(paintFlagsDrawFilter);
        // Size is captured on the first draw with a non-zero measured height; later size changes
        // are not re-read. The stroke width equals the height, so each line drawn through the
        // vertical middle fills the view top to bottom.
        if (barHeight == 0) {
            barHeight = getMeasuredHeight();
            barWidth = getMeasuredWidth();
            bgPaint.setStrokeWidth(barHeight);
            progressPaint.setStrokeWidth(barHeight);
        }
        canvas.drawLine(0, barHeight / 2, barWidth, barHeight / 2, bgPaint);
        // Example: width 1080 and percent 40 give a foreground line ending at x = 432.
        canvas.drawLine(0, barHeight / 2, barWidth * percent / 100f, barHeight / 2, progressPaint);
    }

}
