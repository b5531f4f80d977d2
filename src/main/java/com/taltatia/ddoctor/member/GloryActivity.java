/*
 * Shows a certificate image sized to the screen width with a TextInfoView drawn over it, both
 * added to one container with the same layout params. The glory_type extra picks the background
 * drawable and which setTextInfo overload is called. The doctor type reshapes the name first,
 * while other types pass the name, the circle_name text and the update time unchanged.
 */
package com.taltatia.ddoctor.member;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;

import java.util.ArrayList;
import java.util.List;

public class GloryActivity extends BaseActivity {

    /**
     * Types other than TYPE_DOCTOR and TYPE_BANGZHU, including TYPE_ZUOHUFA and TYPE_YOUHUFA, fall
     * through to the hufa background.
     */
    public static final int TYPE_DOCTOR = 10;
    public static final int TYPE_BANGZHU = 11;
    public static final int TYPE_ZUOHUFA = 12;
    public static final int TYPE_YOUHUFA = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);

        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle(R.string.certification);

        Bundle extras = getIntent().getExtras();
        String name = extras.getString("name");
        long updateTime = extras.getLong("update_time");
        int type = extras.getInt("glory_type");
        String text = extras.getString("circle_name");

        FrameLayout container = (FrameLayout) findViewById(R.id.container_view);

        // 调整显示尺寸以适配手机
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bitmap bounds are decoded, so outWidth and outHeight give the image size
        // without loading its pixels.
        options.inJustDecodeBounds = true;
        int bgRes = type == TYPE_DOCTOR ? R.drawable.certificate_bkg
                : type == TYPE_BANGZHU ? R.drawable.bangzhu : R.drawable.hufa;
        BitmapFactory.decodeResource(getResources(), bgRes, options);
        int width = options.outWidth;
        int height = options.outHeight;

        // Display width minus dp2px(10) on each side; the height keeps the image's aspect ratio,
        // with 1.0f forcing float division. For example, if dp2px(10) returns 30 on a 1080px
        // display, the width is 1020, and a 600x400 image gets a height of 680.
        int screenWidth = getResources().getDisplayMetrics().widthPixels - dp2px(10) * 2;
        int screenHeight = (int) (screenWidth * height * 1.0f / width);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, screenHeight);

        // 背景图片
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(bgRes);
        container.addView(imageView, lp);

        // 文字
        TextInfoView textInfoView = new TextInfoView(this);
        // Added after the image with the same params, so the text lies exactly over it.
        container.addView(textInfoView, lp);

        if (type == TYPE_DOCTOR) {
            // For doctors, a null or empty name skips setTextInfo entirely.
            if (!TextUtils.isEmpty(name)) {
                String newName = "";
                int nameLen = name.length();
                // A two-character name gets a space between its characters, so AB becomes A B; a
                // name longer than three characters is cut to its first three; any other name
                // passes unchanged.
                if (nameLen == 2) {
                    List<String> nameList = new ArrayList<String>();
                    nameList.add(String.valueOf(name.charAt(0)));
                    nameList.add(" ");
                    nameList.add(String.valueOf(name.charAt(1)));

                    for (String singleName : nameList) {
                        newName += singleName;
                    }
                } else if (nameLen > 3) {
                    newName = name.substring(0, 3);
                } else {
                    newName = name;
                }
                textInfoView.setTextInfo(type, newName, updateTime);
            }
        } else {
            textInfoView.setTextInfo(type, name, text, updateTime);
        }
    }

}
