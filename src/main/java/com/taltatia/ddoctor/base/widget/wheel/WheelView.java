/*
 * Draws a vertical picker whose current item sits on the centre row between two divider lines,
 * with the rows above and below drawn in a lighter colour. Touch moves the rows through
 * mScrollOffset, which onDraw adds to every row's position; on release the offset, plus a bonus
 * for a fling, is rounded to whole rows and passed to setCurrentItem. setCurrentItem clamps the
 * index, zeroes the offset and notifies the change listeners. The adapter supplies the row count
 * and each row's text, and onMeasure sizes the height for mVisibleItems rows.
 */
package com.taltatia.ddoctor.base.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.taltatia.ddoctor.base.widget.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖向滚轮选择器：显示 visibleItems 行，中间一行为选中项；拖动/轻扫后停在最近的一项
 */
public class WheelView extends View {

    private static final int ITEM_HEIGHT_DP = 40;
    private static final int TEXT_SIZE_SP = 16;
    private static final int COLOR_SELECTED = 0xff333333;
    private static final int COLOR_NORMAL = 0xffaaaaaa;
    private static final int COLOR_LINE = 0xffe5e5e5;

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    /**
     * Row height in pixels, rounded to the nearest pixel; for example, 40 dp at density 2.75 is
     * 110 px.
     */
    private final int mItemHeight;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    private WheelViewAdapter mAdapter;
    private int mVisibleItems = 5;
    private int mCurrentItem = 0;

    // 手指拖动的偏移量，向下为正
    private float mScrollOffset = 0;
    /**
     * Y of the previous move event; each move adds only the difference from it to the offset.
     */
    private float mLastY;
    /**
     * Y at touch down; dragging starts only once the finger has moved farther than the touch slop
     * from here.
     */
    private float mDownY;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mItemHeight = (int) (ITEM_HEIGHT_DP * density + 0.5f);
        mTextPaint.setTextSize(TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(COLOR_LINE);
        mLinePaint.setStrokeWidth(Math.max(1, density));
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        int count = getItemsCount();
        // Clamps the current item into the new adapter's range, so item 7 with a 3-item adapter
        // becomes 2; listeners are not told of this change.
        if (mCurrentItem >= count) {
            mCurrentItem = Math.max(0, count - 1);
        }
        mScrollOffset = 0;
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // Out-of-range indices are clamped, so -2 becomes 0 and a long fling stops at the first or
        // last item.
        index = Math.max(0, Math.min(count - 1, index));
        mScrollOffset = 0;
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            invalidate();
            // Iterates over a copy, so a listener may add listeners while it is being notified.
            for (OnWheelChangedListener listener : new ArrayList<>(mChangingListeners)) {
                listener.onChanged(this, old, index);
            }
        } else {
            invalidate();
        }
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the visible rows plus vertical padding, such as 5 rows of 110 px and no padding
        // giving 550 px, subject to the parent's measure spec.
        int height = resolveSize(mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dividers are drawn even with no items and mark the selection band.
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        float lineTop = centerY - mItemHeight / 2f;
        float lineBottom = centerY + mItemHeight / 2f;
        canvas.drawLine(0, lineTop, getWidth(), lineTop, mLinePaint);
        canvas.drawLine(0, lineBottom, getWidth(), lineBottom, mLinePaint);

        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Moves the baseline so the text's ascent-to-descent box is centred on the row's centre.
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        // One extra row on each side covers rows that are only partly scrolled into view; 5
        // visible items give half 3, so up to 7 rows around the base are drawn.
        int half = mVisibleItems / 2 + 1;
        // Row nearest the centre during a drag: an offset of +230 px with 110 px rows gives
        // round(2.09) = 2, so the drawn rows centre on the item two above the current one.
        int base = mCurrentItem - Math.round(mScrollOffset / mItemHeight);
        for (int i = base - half; i <= base + half; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            // Row i sits (i - current) rows from the centre, moved by the drag offset.
            float itemCenter = centerY + (i - mCurrentItem) * mItemHeight + mScrollOffset;
            // A row is highlighted when its centre is within half a row of the view's centre, so
            // the highlight moves during a drag before the selection changes.
            boolean selected = Math.abs(itemCenter - centerY) < mItemHeight / 2f;
            mTextPaint.setColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
            CharSequence text = mAdapter.getItemText(i);
            if (text == null) {
                continue;
            }
            // Text is cut with an ellipsis to fit the width inside the horizontal padding.
            String label = TextUtils.ellipsize(text, mTextPaint,
                    getWidth() - getPaddingLeft() - getPaddingRight(), TextUtils.TruncateAt.END).toString();
            canvas.drawText(label, centerX, itemCenter + baselineShift, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = event.getY();
                mDragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over a gesture that starts on the
                    // wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    mScrollOffset += y - mLastY;
                    // 不能拖出首尾
                    float maxOffset = mCurrentItem * mItemHeight;
                    // The clamp keeps the first item from moving below the centre and the last
                    // from moving above it; at item 2 of 10 with 110 px rows the offset stays
                    // between -770 and 220.
                    float minOffset = -(getItemsCount() - 1 - mCurrentItem) * mItemHeight;
                    mScrollOffset = Math.max(minOffset, Math.min(maxOffset, mScrollOffset));
                    invalidate();
                }
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                int target;
                if (mDragging) {
                    // Velocity is then in pixels per second.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getYVelocity();
                    float distance = mScrollOffset;
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        // 轻扫时按速度多滚几项
                        distance += velocity * 0.15f;
                    }
                    // Example: offset -130 and velocity -2000 px/s give distance -430; with 110 px
                    // rows, round(-3.91) is -4, so the target is the current item plus four.
                    target = mCurrentItem - Math.round(distance / mItemHeight);
                } else {
                    // 点击上下的项直接选中
                    target = mCurrentItem + Math.round((event.getY() - getHeight() / 2f) / mItemHeight);
                }
                // setCurrentItem clamps the target and zeroes the offset, so the wheel snaps to a
                // whole row; a tap 120 px below the centre with 110 px rows rounds to +1 and
                // selects the next item.
                setCurrentItem(target);
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture goes back to the current item without choosing anything.
                mScrollOffset = 0;
                invalidate();
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        // Every event is claimed while the view is enabled and has items, so the moves and the
        // release keep arriving here.
        return true;
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // Clearing the drag flag here ends the gesture state after both a release and a cancel.
        mDragging = false;
    }
}
