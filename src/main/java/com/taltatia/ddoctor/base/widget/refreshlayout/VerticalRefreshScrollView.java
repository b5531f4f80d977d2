/*
 * Pull-to-refresh container that holds one content child and a header view it creates and adds
 * itself. ViewDragHelper drags the content vertically, and topOffset records the content's top
 * edge. onLayout places the content at topOffset and the header directly above it. Releasing the
 * drag past the header's lock height enters the loading state and calls onTopLoad; setRefreshing
 * drives loading and completion from code through the host activity's handler and SlideOutAnim.
 * Offset and state changes go to every registered header listener, the header included, and
 * onFinishInflate must run before measuring, since it assigns both child fields.
 */
package com.taltatia.ddoctor.base.widget.refreshlayout;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.taltatia.ddoctor.base.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 垂直下拉刷新
 */
public class VerticalRefreshScrollView extends ViewGroup {

    /**
     * Taken from child index 0 in onFinishInflate, so the content must be the first child
     * declared; only it and the header are measured and laid out.
     */
    private View contentView;//唯一支持的子控件

    private ViewDragHelper viewDragHelper;
    private BaseHeaderView headerView;//下拉头部布局
    private ArrayList<IRefreshLayoutHeaderListener> mListeners;//头部拓展监听器

    /**
     * Positive values mean the content is pulled down to reveal the header; negative values mean
     * it is scrolled up within the clamp range. It is written by the drag callback and
     * SlideOutAnim and read by onLayout.
     */
    private int topOffset = 0;//当前顶部布局偏移值
    /**
     * A single kept instance, so setRefreshing(false) can remove the exact Runnable that
     * setRefreshing(true) posted.
     */
    private LoadingViewTask loadingViewTask;

    // default state, no refresh
    public static final int STATE_ONANIM = 0;
    // in loading state, do refresh
    public static final int STATE_LOADING = 1;
    // refresh completed, wait for hide
    public static final int STATE_COMPLETE = 2;

    /**
     * Moves from ONANIM to LOADING (on release past the lock height, or through LoadingViewTask),
     * then to COMPLETE in setComplete, and back to ONANIM when a slide to offset 0 ends.
     */
    private int state = STATE_ONANIM;//当前拉动状态
    public static final int DURATION = 300;//回弹动画时间

    public VerticalRefreshScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VerticalRefreshScrollView(Context context) {
        this(context, null);
    }

    public VerticalRefreshScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default no-op listener, so onViewReleased can call onTopLoad before any listener has been
     * set.
     */
    private onVerticalRefreshListener onVerticalRefreshListener = new onVerticalRefreshListener() {
        @Override
        public void onTopLoad() {

        }
    };

    public void setOnVerticalRefreshListener(onVerticalRefreshListener onVerticalRefreshListener) {
        this.onVerticalRefreshListener = onVerticalRefreshListener;
    }

    public interface onVerticalRefreshListener {
        void onTopLoad();
    }

    @Override
    protected void onFinishInflate() {
        //填充完毕查找子控件
        super.onFinishInflate();
        // The guard creates and adds the header only once. Because the header is added after the
        // content, it becomes child index 1.
        if(contentView==null){
            contentView = getChildAt(0);
            // create header instance
            headerView = new BaseHeaderView(getContext());
            // listen the finger move
            addIRefreshLayoutListener(headerView);
            addView(headerView);
        }
    }

    private class LoadingViewTask implements Runnable{
        @Override
        public void run() {
            setLoading();
        }
    }

    /**
     * Reached 250 ms after setRefreshing(true). Unlike a drag release, it slides to the lock
     * height without calling onTopLoad.
     */
    private void setLoading() {
        state = STATE_LOADING;
        smoothTo((int) headerView.getLockHeight());
    }

    /**
     * When loading, listeners see COMPLETE at once, but the header stays visible for the given
     * delay before sliding away. From setRefreshing that is 300 ms of waiting plus 300 ms of
     * animation. In any other state except COMPLETE, it hides immediately.
     */
    private void setComplete(final int duration) {
        if (state == STATE_COMPLETE)
            return;

        if (state == STATE_LOADING) {
            state = STATE_COMPLETE;
            notifyStateChange();
            ((BaseActivity) getContext()).netUtil.getHandler().runWithDelay(new Runnable() {
                @Override
                public void run() {
                    smoothTo(0);
                }
            }, duration);
        } else {
            smoothTo(0);
        }
    }

    /**
     * smooth to position
     *
     * @param top the top offset
     */
    private void smoothTo(final int top) {
        // Stops any animation still running on this view before starting the new one, so that two
        // slides do not keep writing topOffset.
        clearAnimation();
        final SlideOutAnim slideOutAnim = new SlideOutAnim(top);
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Marks the animation as ended so that a late applyTransformation call does not
                // overwrite topOffset. Only a slide to 0 resets the state, so a slide to the lock
                // height keeps LOADING.
                slideOutAnim.onEnd();
                if (top == 0) {
                    state = STATE_ONANIM;
                    notifyStateChange();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideOutAnim.setDuration(DURATION);
        startAnimation(slideOutAnim);
    }

    private class SlideOutAnim extends Animation {
        private boolean mAnimationEnded = false;
        private int from;
        private int to;

        public SlideOutAnim(int to) {
            // The start value is captured when the animation is built, so each slide begins from
            // the current offset.
            this.from = topOffset;
            this.to = to;
        }

        public void onEnd() {
            mAnimationEnded = true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (!mAnimationEnded) {
                // Example: from 200 to 0 at interpolatedTime 0.25 gives 150. The Transformation is
                // left unchanged; the motion comes from relayout at the new topOffset.
                topOffset = (int) (from + (to - from) * interpolatedTime);
                requestLayout();
                notifyStateChange();
            }
        }
    }

    public boolean isRefreshing() {
        return state == STATE_LOADING;
    }

    /**
     * This has an effect only when the context is a BaseActivity. If it is called with false
     * within 250 ms of true, the state is still ONANIM, so setComplete slides straight back to 0.
     */
    public void setRefreshing(boolean refreshing) {
        if (getContext() instanceof BaseActivity) {
            if (refreshing) {
                ((BaseActivity) getContext()).netUtil.getHandler().runWithDelay(loadingViewTask, 250);
            } else {
                ((BaseActivity) getContext()).netUtil.getHandler().removeCallbacks(loadingViewTask);
                setComplete(DURATION);
            }
        }
    }

    private void init(Context context) {
        //1.0表示无阻碍监听，小于一表示越拉越难拉，反之表示越拉越轻松
        viewDragHelper = ViewDragHelper.create(this, 1.25f, new RefreshLayoutImpl());
        mListeners = new ArrayList<>();
        loadingViewTask = new LoadingViewTask();
    }

    public void addIRefreshLayoutListener(IRefreshLayoutHeaderListener iRefreshLayoutHeaderListener) {
        this.mListeners.add(iRefreshLayoutHeaderListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return viewDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        viewDragHelper.processTouchEvent(event);
        // Always consuming the event keeps the rest of the gesture coming here to drive the drag.
        return true;
    }

    //下拉状态变化回调
    private void notifyStateChange() {
        // An explicit iterator allows null entries to be removed during notification.
        Iterator<IRefreshLayoutHeaderListener> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            IRefreshLayoutHeaderListener hl = iterator.next();
            if(hl==null){
                iterator.remove();
            }else {
                hl.onAnim(topOffset, state);
            }
        }
    }

    private class RefreshLayoutImpl extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // No view is captured while loading, so the content cannot be dragged during a
            // refresh. A touch on the header redirects capture to the content; the header's false
            // result does not undo that capture.
            if (!isRefreshing()) {//请求下拉，刷新未开始时监听器开启拦截
                if (child == headerView)
                    viewDragHelper.captureChildView(contentView, pointerId);
                headerView.randomTitle();
                return child == contentView;
            }
            return false;
        }

        /*
        position changed:
        1. layout been changed. do requestLayout to arrange the layout.
        2. listener add. notify listener.
         */
        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            //此处当header不隐藏时偏移会出现异常，所以当top<0时隐藏header
            headerView.setVisibility((top>=0)?VISIBLE:GONE);
            topOffset = top;
            // A negative offset only means the content is scrolled up, so listeners are not told
            // about it.
            if (topOffset >= 0){
                notifyStateChange();
            }
            requestLayout();
        }

        //上下拉运动约束
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Example with a container of 1000, content of 1500 and a header of 200: the range is
            // -500 to 200, so 300 becomes 200 and -800 becomes -500. Content shorter than the
            // container gets a lower bound of 0.
            return Math.min(headerView.getMeasuredHeight(), Math.max(Math.min(0, getMeasuredHeight() - contentView.getMeasuredHeight()), top));
        }

        //拉动释放触发逻辑
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A pull past the lock height settles at the lock height and loads. A smaller pull
            // settles back to 0. An upward scroll flings within its range.
            if (topOffset > 0) {
                if (topOffset >= headerView.getLockHeight()) {
                    state = STATE_LOADING;
                    notifyStateChange();
                    viewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), (int) headerView.getLockHeight());
                    // This fires at release, while the settle toward the lock height is still
                    // running.
                    onVerticalRefreshListener.onTopLoad();
                } else {
                    viewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), 0);
                }
                //此刷新类无使用惯性移动，回弹需要手动invalidate
                invalidate();
            } else {
                // flingCapturedView uses the velocity tracked from the gesture and keeps the top
                // between the lower scroll bound and 0.
                viewDragHelper.flingCapturedView(0, Math.min(0, getMeasuredHeight() - contentView.getMeasuredHeight()), 0, 0);
            }
        }
    }

    //当前采用手势拉动需要重写拖动方法（暂无实现底部刷新 可参考topOffset值做）
    @Override
    public void computeScroll() {
        super.computeScroll();
        //根据startScroll或smoothSlideTo生成的插值，不断的移动view位置，实现缓慢移动到最终位置
        if (viewDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);//更新UI
        }
    }

    //主要根据测量大小用于对齐边界使用，采用原实测大小即可。enforce exact的好处是一旦设置layout_width,layout_height不管自己如何都会按照layout_width/layout_height的值来
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An unspecified height lets the content be taller than the container; that extra height
        // is what the negative clamp bound scrolls through.
        contentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED));
        headerView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED));
    }

    //两个控件对齐布局
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        contentView.layout(0, topOffset, contentView.getMeasuredWidth(), topOffset + contentView.getMeasuredHeight());
        // With a header of 200 and topOffset of 80, the header spans -120 to 80 and the content
        // starts at 80.
        headerView.layout(0, topOffset - headerView.getMeasuredHeight(), headerView.getMeasuredWidth(), topOffset);
    }
}
