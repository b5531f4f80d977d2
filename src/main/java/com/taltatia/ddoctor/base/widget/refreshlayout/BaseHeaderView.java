/*
 * Pull-to-refresh header with an icon, a status text and a random title from a string array. The
 * refresh layout calls onAnim with the pulled distance and a status (0 pulling, 1 loading, 2
 * complete). Progress is the distance divided by getLockHeight. While pulling, the icon rotates in
 * proportion to the progress. While loading, it spins with a looping animation.
 */
package com.taltatia.ddoctor.base.widget.refreshlayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.nineoldandroids.view.ViewHelper;

import java.util.Random;

public class BaseHeaderView extends FrameLayout implements IRefreshLayoutHeaderListener {
    private ImageView imageView;
    private BaseTextView textView;
    public static final float SENSITIVITY = 0.8f;
    private BaseTextView titleView;
    /**
     * Static, so it is read once from the application instance's resources when the class loads,
     * not per view or per configuration.
     */
    private static final String[] TITLES = DogDoctor.instance().getResources().getStringArray(R.array.refresh);

    public BaseHeaderView(Context context) {
        super(context);
        initView(context);
    }

    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cardview_baseheader, this);

        imageView = (ImageView) findViewById(R.id.icon);
        textView = (BaseTextView) findViewById(R.id.text);
        titleView = (BaseTextView) findViewById(R.id.title);
    }

    public void randomTitle() {
        Random random = new Random();
        // Picks an index in [0, length). An empty array makes nextInt throw.
        titleView.setText(TITLES[random.nextInt(TITLES.length)]);
    }

    @Override
    public void onAnim(float top, int status) {
        setVisibility(top > 0 ? View.VISIBLE : View.GONE);
        // Example: header 200 px with a 50 px title gives a lock height of 150. A top of 75 gives
        // p 0.5 and a rotation of 180 degrees. A top of 180 gives p 1.2, which switches the prompt
        // text.
        float p = top / (getLockHeight());
        if (p <= 0) {
            imageView.clearAnimation();
        }
        if (status == 0 && p > 0) {
            //pulling
            textView.setText(p > 1 ? "放手刷新" : "下拉刷新");
            ViewHelper.setRotation(imageView, 360 * p);
        } else if (status == 1) {//loading
            // Prevents restarting the spin on every repeated status-1 call while loading
            // continues.
            if (imageView.getAnimation() == null || !imageView.getAnimation().hasStarted()) {
                textView.setText("加载中...");
                Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                imageView.startAnimation(operatingAnim);
            }
        } else if (status == 2) {//loadcomplete
            textView.setText("加载完成");
        }
    }


    /**
     * Header height minus the title height. It is zero before measurement, so p is then not
     * finite.
     */
    public float getLockHeight() {
        return getMeasuredHeight() - titleView.getMeasuredHeight();
    }
}
