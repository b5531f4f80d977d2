/*
 * Two-child slide-out container: child 0 is a menu placed off-screen to the left and child 1 the
 * main page, and opening the menu scrolls the whole group to a negative X. onInterceptTouchEvent
 * decides whether a horizontal drag belongs to this view; onTouchEvent then follows the finger
 * with clamped scrolling and on release chooses open or closed. switchView animates toward that
 * state with the Scroller, and computeScroll advances it frame by frame. currentView holds the
 * settled state that touch handling, drawing and the public show/hide calls all read.
 */
package com.taltatia.ddoctor.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class LeftSlideMenu extends ViewGroup {
    private final int MENU_VIEW = 1;
    private final int MAIN_VIEW = 2;
    private int mMostRecentX;
    private Scroller scroller;
    private int mTouchSlop;
    Paint mFadePaint = new Paint();

    private int currentView = MAIN_VIEW;

    private double leftdis = 30;
    private boolean leftTouchFlg = false;

    public LeftSlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        // 30 dp converted to pixels with rounding; at density 2 this gives 60.5, so a down at x up
        // to 60 counts as an edge touch.
        leftdis = density * 30.0F + 0.5;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        initView(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Expects exactly two children, the menu at index 0 and the main page at index 1.
     */
    private void initView(int widthMeasureSpec, int heightMeasureSpec) {
        // 从子View的LayoutParams获得子View的尺寸
        View menuView = getChildAt(0);
        menuView.measure(menuView.getLayoutParams().width, heightMeasureSpec);
        View mainView = getChildAt(1);
        mainView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 布局主菜单项
        View menuView = getChildAt(0);
        // The menu occupies -width..0, so it becomes visible only while scrollX is negative.
        menuView.layout(-menuView.getMeasuredWidth(), 0, 0, b);
        // 布局主页面
        View mainView = getChildAt(1);
        mainView.layout(l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMostRecentX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags move content only if the menu is open, or if it is closed and the gesture
                // began in the left edge strip.
                if (this.isShowMenu() || !isShowMenu() && leftTouchFlg) {
                    int x = (int) event.getX();
                    int dx = mMostRecentX - x;
                    // Scroll is clamped to the range -menuWidth..0; with a 600 px menu, scrollX
                    // -550 and dx -100, futureX is -650 and snaps to -600.
                    int futureX = getScrollX() + dx;
                    if (futureX < -getChildAt(0).getWidth()) {
                        scrollTo(-getChildAt(0).getWidth(), 0);
                    } else if (futureX > 0) {
                        scrollTo(0, 0);
                    } else {
                        scrollBy(dx, 0);
                    }
                    mMostRecentX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release snaps by the halfway point: with a 600 px menu the threshold is -300, so
                // scrollX -350 opens and -250 closes.
                int moveTomax = -getChildAt(0).getWidth() / 2;
                int currentX = getScrollX();
                if (currentX < moveTomax) {
                    currentView = MENU_VIEW;
                } else {
                    currentView = MAIN_VIEW;
                }
                switchView();
                break;
            default:
                break;
        }
        // Always consuming keeps MOVE and UP events coming to this view.
        return true;
    }

    @Override
    public void computeScroll() {
        // Called during drawing; invalidate schedules the next frame until the Scroller reports it
        // has finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    private void switchView() {
        int startX = getScrollX();
        int dx = 0;
        if (currentView == MAIN_VIEW) {
            dx = 0 - startX;
            // The main page is disabled while the menu is open and re-enabled once it closes.
            getChildAt(1).setEnabled(true);
        } else if (currentView == MENU_VIEW) {
            dx = -getChildAt(0).getWidth() - startX;
            getChildAt(1).setEnabled(false);
        }
        // 500 ms animation from the current offset to either 0 or -menuWidth.
        scroller.startScroll(startX, 0, dx, 0, 500);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMostRecentX = (int) ev.getX();
                leftTouchFlg = false;
                if (mMostRecentX < leftdis) {
                    leftTouchFlg = true;
                }
                // The down is left to ViewGroup's default so children still receive it; only the
                // start X and edge flag are recorded.
                intercepted = super.onInterceptTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) ev.getX();
                int dx = moveX - mMostRecentX;
                // Steals the gesture once travel passes the touch slop under the same condition
                // onTouchEvent uses; mMostRecentX is not updated here, so the first handled move
                // counts from the down point.
                if (Math.abs(dx) > mTouchSlop && (isShowMenu() || !isShowMenu() && leftTouchFlg)) {
                    intercepted = true;
                } else {
                    intercepted = super.onInterceptTouchEvent(ev);
                }
                break;
            default:
                intercepted = super.onInterceptTouchEvent(ev);
                break;
        }
        return intercepted;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // menu移动的比例 0（完全打开）到 1（完全关闭）
        float scrollerXpercent;
        float mMenuWidth = getChildAt(0).getWidth();
        // With a 600 px menu and scrollX -150, the result is |600-150|/600 = 0.75, so alpha = 51 ×
        // 0.25 ≈ 12.
        scrollerXpercent = Math.abs(mMenuWidth - Math.abs(getScrollX()))
                / mMenuWidth;

        // 遮罩透明度：菜单完全打开时为51，完全关闭时为0
        int alpha = (int) (51.0 * (1 - scrollerXpercent));
        mFadePaint.setColor(Color.argb(alpha, 0, 0, 0));
        // The veil covers the main page's area, from its left edge to this view's width.
        float l = getChildAt(1).getLeft();
        float r = getWidth();
        canvas.drawRect(l, 0, r, getHeight(), mFadePaint);
    }

    public boolean isShowMenu() {
        if (currentView == MENU_VIEW) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same animated close as a release past the halfway point.
     */
    public void hideMenu() {
        currentView = MAIN_VIEW;
        switchView();
    }

    public void showMenu() {
        currentView = MENU_VIEW;
        switchView();
    }
}
