/*
 * Banner carousel built on a ViewPager with one indicator dot per item. setData builds the dots,
 * with none for a single item, and installs an ImageFlowAdapter. startImageFlow schedules
 * ScrollTask on a background thread every 500 ms after a 2 s delay. Once 4 s have passed since the
 * last page selection, the task posts to a Handler, which advances currentItem modulo count.
 * onPageSelected records the selection time and checks the matching dot, so manual swipes also
 * reset the wait. stopImageFlow shuts the executor down.
 */
package com.taltatia.ddoctor.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.ImageFlowAdapter;
import com.taltatia.ddoctor.model.BannerModel;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImageFlow extends RelativeLayout implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private RadioGroup mRadioGroup;
	private ArrayList<RadioButton> listRadioButton;
	private Context mContext;
	/**
	 * Index the pager shows or is moving to, updated both by onPageSelected and by the
	 * auto-advance handler.
	 */
	private int currentItem;
    /**
     * Time of the last page selection in ms. It starts at 0, so the first check after the 2 s
     * delay passes at once.
     */
    private long m_lastTime;
    /**
     * Poll period of ScrollTask, not the time between page changes.
     */
    private final int SCROLL_TIME = 500;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Item count plus one, used as the modulus for auto-advance.
     */
    private int count;

    public ImageFlow(Context context) {
        super(context);
        initView(context);
    }

    public ImageFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ImageFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.imageflow, this);
        mRadioGroup = (RadioGroup) findViewById(R.id.indicator_group);
        listRadioButton = new ArrayList<>();
        mViewPager = (ViewPager) findViewById(R.id.image_view_pager);
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentItem = position;
        m_lastTime = System.currentTimeMillis();
        // A single item gets no dots, and the index equal to the item count, which auto-advance
        // can reach, has no dot either.
        if (listRadioButton.size() > position) {
            listRadioButton.get(position).setChecked(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setData(List<BannerModel.BannerData> imageIds) {
        // Null or empty input returns early and keeps the current pages and dots.
        if (imageIds == null || imageIds.size() == 0)
            return;

        mRadioGroup.removeAllViews();
        listRadioButton.clear();
        // 不需要切换
        if (imageIds.size() != 1) {
            // Dots are built only for two or more items, and the first starts checked to match
            // page 0.
            for (int i = 0; i < imageIds.size(); i++) {
                RadioButton rb = new RadioButton(mContext);
                rb.setButtonDrawable(android.R.color.transparent);
                rb.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_circle_selector));
                int size = Utils.dp2px(mContext, 7.0F);
                int padding = Utils.dp2px(mContext, 5.0F);
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(size, size);
                lp.setMargins(padding, padding, padding, padding);
                mRadioGroup.addView(rb, lp);
                if (i == 0) {
                    rb.setChecked(true);
                }
                listRadioButton.add(rb);
            }
        }

        if (imageIds.size() > 0) {
            ImageFlowAdapter pagerAdapter = new ImageFlowAdapter(this.getContext(), imageIds);
            mViewPager.setAdapter(pagerAdapter);
            // 开始的位置
            mViewPager.setCurrentItem(0);
            // With 3 items count is 4, so the handler cycles currentItem through 1, 2, 3, 0.
            count = imageIds.size() + 1;
        }
    }

    public void startImageFlow() {
        // Each call creates a new executor and only the latest is kept, so stopImageFlow should
        // run before starting again.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 2000, SCROLL_TIME, TimeUnit.MILLISECONDS);
    }

    public void stopImageFlow() {
        if (null != scheduledExecutorService)
            scheduledExecutorService.shutdown();
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the view; ScrollTask posts here so the ViewPager changes on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mViewPager.getAdapter() != null) {
                currentItem++;
                currentItem = currentItem % (count);
                mViewPager.setCurrentItem(currentItem);
            }
        }
    };

    private class ScrollTask implements Runnable {

        @Override
        public void run() {
            synchronized (mViewPager) {
                long curTime = System.currentTimeMillis();
                // Reads m_lastTime, which onPageSelected writes. Skipping the post until 4000 ms
                // have passed means a manual swipe postpones auto-advance.
                if (curTime - m_lastTime >= 4000) {
                    handler.obtainMessage().sendToTarget();
                }
            }
        }
    }
}
