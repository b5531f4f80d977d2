/*
 * Draws a circular progress ring with the integer percentage written in its centre. The
 * constructors read the stroke width and two colours from XML attributes and build three
 * stroke-style paints from them. setPercent stores the value and requests a redraw. On the first
 * draw, onDraw works out the circle bounds and text position from the measured size and keeps them
 * for later draws. Every draw then paints the full background circle, a progress arc and the
 * label.
 */
package com.taltatia.ddoctor.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.utils.DeviceUtils;

public class NumberProgressBar extends View {

    /**
     * Default stroke width is 3dp, converted to pixels once when the class loads.
     */
    private static final int STROKED_WIDTH = DeviceUtils
            .dip2px(3);
    private static final int BAR_COLOR = DogDoctor.instance().getResources()
            .getColor(R.color.master_green_color);
    private static final int BAR_BG = DogDoctor.instance().getResources()
            .getColor(R.color.master_grey_color);

    private PaintFlagsDrawFilter paintFlagsDrawFilter;
    private Paint bgPaint;
    private Paint progressPaint;
    private Paint textPaint;

    private RectF rectF;
    private float centerX;
    private float centerY;
    private float radius;
    private float textX;
    private float textY;
    private float textWidth;

    private float strokedWidth = STROKED_WIDTH;
    private int barColor = BAR_COLOR;
    private int barBG = BAR_BG;
    /**
     * Expected on a 0–100 scale: the sweep is 360 * percent / 100, so 25 gives a 90-degree arc.
     */
    private float percent;

    public NumberProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (null != attrs) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.NumberProgressBar);
            try {
                // Indices refer to positions in the R.styleable.NumberProgressBar array: 0 is
                // stroke width, 1 is background colour and 2 is bar colour. Each falls back to the
                // class default.
                strokedWidth = typedArray.getDimension(0, STROKED_WIDTH);
                barColor = typedArray.getColor(2,
                        BAR_COLOR);
                barBG = typedArray.getColor(1,
                        BAR_BG);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Recycled in finally so the TypedArray is released even when reading an attribute
                // throws.
                typedArray.recycle();
            }
        }

        textPaint = new Paint();
        // The label is painted in the background colour, not the bar colour.
        textPaint.setColor(barBG);
        textPaint.setStyle(Paint.Style.STROKE);

        bgPaint = new Paint();
        bgPaint.setColor(barBG);
        bgPaint.setStrokeWidth(strokedWidth);
        bgPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint();
        progressPaint.setColor(barColor);
        progressPaint.setStrokeWidth(strokedWidth);
        progressPaint.setStyle(Paint.Style.STROKE);

        // Clears no paint flags and adds anti-aliasing and bitmap filtering to everything drawn on
        // the canvas.
        paintFlagsDrawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(paintFlagsDrawFilter);

        // Geometry is computed only on the first draw, from whatever size has been measured at
        // that point.
        if (null == rectF) {
            // Half the stroke is subtracted so the stroke stays inside the view. With width 100
            // and stroke 6, the radius is 47 and the stroke spans 44 to 50 from the centre.
            radius = getMeasuredWidth() / 2 - strokedWidth / 2.0f;
            centerX = getMeasuredWidth() / 2;
            centerY = getMeasuredHeight() / 2;

            rectF = new RectF(centerX - radius, centerY - radius, centerX
                    + radius, centerY + radius);

            // Text size comes from the inner radius: (47 - 3) / 1.2 ≈ 36.7 px.
            textPaint.setTextSize((radius - strokedWidth / 2.0f) / 1.2f);
            // The widest label, "100%", fixes the text box, and textX centres that box
            // horizontally.
            textWidth = textPaint.measureText("100%");
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float height = fontMetrics.bottom - fontMetrics.top;
            // Placing the baseline at height/2 - bottom below the centre puts the middle of the
            // font box on centerY.
            float dis = height / 2 - fontMetrics.bottom;
            textY = centerY + dis;
            textX = centerX - textWidth / 2;
        }

        canvas.drawCircle(centerX, centerY, radius, bgPaint);
        // -90 degrees starts the arc at twelve o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(rectF, -90, 360 * percent / 100, false, progressPaint);

        // Leading spaces pad shorter labels toward the width of "100%": 5 becomes "  5%", 42
        // becomes " 42%" and 100 stays "100%". The int cast truncates, so 9.9 shows as 9.
        if (percent < 10f) {
            canvas.drawText(String.format("  %s%%", (int) percent), textX,
                    textY, textPaint);
        } else if (percent < 100f) {
            canvas.drawText(String.format(" %s%%", (int) percent), textX, textY,
                    textPaint);
        } else {
            canvas.drawText(String.format("%s%%", (int) percent), textX, textY,
                    textPaint);
        }
    }

}
