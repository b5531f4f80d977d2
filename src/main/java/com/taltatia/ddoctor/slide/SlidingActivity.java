package com.taltatia.ddoctor.slide;

import android.support.v4.app.FragmentActivity;

/**
 * 可滑动返回的页面的基类（由 IntentUtils 打开）
 */
public class SlidingActivity extends FragmentActivity {
}
