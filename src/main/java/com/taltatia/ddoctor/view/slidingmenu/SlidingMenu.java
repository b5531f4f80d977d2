/*
 * Keeps the content view on top of up to two menu views in one FrameLayout. Opening a menu makes
 * it visible and shifts the content by translationX. closing hides both menus and resets the
 * shift. The primary menu sits on the left, or on the right in RIGHT mode; the secondary menu
 * always sits on the right. No real slide animation runs: visibility and translation change at
 * once, and dispatchDraw paints a shadow strip at whichever edge of the content is exposed.
 */
package com.taltatia.ddoctor.view.slidingmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A content view with a menu behind it on the left and/or right (by mode): showing a menu slides the
 * content aside by the behind width, with a shadow on the content's edge; toggle() goes back to the content.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    /**
     * LEFT_RIGHT is handled like LEFT by every check here, since only RIGHT is tested.
     */
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private int mMode = LEFT;
    /**
     * MATCH_PARENT is -1; show treats any width of zero or less as the full width of this view.
     */
    private int mBehindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private View mContent;
    private View mMenu;
    private View mSecondaryMenu;
    private Drawable mShadow;
    private Drawable mSecondaryShadow;
    private int mShadowWidth;
    private OnOpenedListener mOpenedListener;
    private OnClosedListener mClosedListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(int mode) {
        mMode = mode;
        placeMenus();
    }

    // Menus open and close through showMenu / toggle (the screens' buttons); touch slides are not followed
    public void setTouchModeAbove(int touchMode) {
    }

    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        // Added last, so the content is drawn above the menus whether it is set before or after
        // them.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        menu.setVisibility(GONE);
        // Index 0 keeps the menu beneath the content. It starts GONE until showMenu makes it
        // visible.
        addView(menu, 0);
        placeMenus();
    }

    public void setSecondaryMenu(View menu) {
        if (mSecondaryMenu != null) {
            removeView(mSecondaryMenu);
        }
        mSecondaryMenu = menu;
        menu.setVisibility(GONE);
        addView(menu, 0);
        placeMenus();
    }

    /**
     * Menus are laid out again at the new width, but an already open menu keeps its old content
     * offset until it is shown again.
     */
    public void setBehindWidth(int width) {
        mBehindWidth = width;
        placeMenus();
    }

    public void setShadowDrawable(int resId) {
        mShadow = getResources().getDrawable(resId);
    }

    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadow = getResources().getDrawable(resId);
    }

    /**
     * A width of 0 or less turns off shadow drawing.
     */
    public void setShadowWidth(int width) {
        mShadowWidth = width;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenu != null && mMenu.getVisibility() == VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return mSecondaryMenu != null && mSecondaryMenu.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        // A direction of +1 moves the content right, uncovering a left menu; RIGHT mode uses -1 to
        // uncover the right side.
        show(mMenu, mSecondaryMenu, mMode == RIGHT ? -1 : 1);
    }

    public void showSecondaryMenu() {
        show(mSecondaryMenu, mMenu, -1);
    }

    public void showContent() {
        // Read before hiding, so onClosed fires only when a menu was actually open.
        boolean wasOpen = isMenuShowing() || isSecondaryMenuShowing();
        hide(mMenu);
        hide(mSecondaryMenu);
        if (mContent != null) {
            mContent.setTranslationX(0);
        }
        invalidate();
        if (wasOpen && mClosedListener != null) {
            mClosedListener.onClosed();
        }
    }

    /**
     * When closed it always opens the primary menu; when either menu is open it closes.
     */
    public void toggle() {
        if (isMenuShowing() || isSecondaryMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /**
     * A null menu does nothing and calls no listener. Otherwise onOpened fires on every call, even
     * if this menu was already open. For example, with a behind width of 800 and direction -1, the
     * content moves to x = -800. With MATCH_PARENT on a 1080-pixel-wide view, it moves to -1080.
     */
    private void show(View menu, View other, int direction) {
        if (menu == null) {
            return;
        }
        // Hiding the other menu first keeps at most one menu visible.
        hide(other);
        menu.setVisibility(VISIBLE);
        if (mContent != null) {
            int width = mBehindWidth > 0 ? mBehindWidth : getWidth();
            mContent.setTranslationX(direction * width);
        }
        invalidate();
        if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    private static void hide(View menu) {
        if (menu != null) {
            menu.setVisibility(GONE);
        }
    }

    // The (first) menu sits on the left, or on the right in RIGHT mode; the secondary menu on the right
    private void placeMenus() {
        place(mMenu, mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        place(mSecondaryMenu, Gravity.RIGHT);
    }

    private void place(View menu, int gravity) {
        if (menu != null) {
            menu.setLayoutParams(new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT, gravity));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the shadow lies over the menu next to the content's edge.
        super.dispatchDraw(canvas);
        if (mContent == null || mShadowWidth <= 0) {
            return;
        }
        float x = mContent.getTranslationX();
        // The secondary shadow is used only while the secondary menu is visible; otherwise the
        // primary one is used.
        Drawable shadow = isSecondaryMenuShowing() ? mSecondaryShadow : mShadow;
        if (x != 0 && shadow != null) {
            // For a shift to the right, the content's left edge is x and the shadow spans [x − w,
            // x]. For a shift to the left, its right edge is width + x. For example, 1080 + (−800)
            // = 280, so the shadow spans [280, 280 + w].
            int edge = (int) (x > 0 ? x : getWidth() + x);
            shadow.setBounds(x > 0 ? edge - mShadowWidth : edge, 0, x > 0 ? edge : edge + mShadowWidth, getHeight());
            shadow.draw(canvas);
        }
    }
}
