/*
 * Shows a dog's health result screen built from intent extras, with a preset score chosen at
 * random each time the activity is created. onCreate reads the name, avatar and did extras and
 * fills the header. It then picks one preset layout by random index and wires the share action and
 * the go_dog button. The same random index and did go into the share link, so the shared page
 * matches the preset shown. The go_dog button starts MainActivity with tab_index 0.
 */
package com.taltatia.ddoctor.user;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;

import java.util.Random;

public class DogHealthActivity extends BaseActivity implements View.OnClickListener {

	private String mDid;
	private TextView dog_name;
	private ImageView health_progress;
	private TextView health_score;
	private TextView health_message;
	private TextView health_hint;
	private CircleImageView dogicon;
	private Button go_dog;
	
	/**
	 * Random preset index picked in onCreate and reused in the share URL, so the link matches the
	 * score on screen.
	 */
	private int radomNum;
    /**
     * Shared image loader taken from NetworkRequest when the activity is constructed, before
     * onCreate runs.
     */
    private ImageLoader mImageLoader = NetworkRequest.getImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dog_health);
		BaseTitleBar titleView = (BaseTitleBar)findViewById(R.id.title_bar);
		titleView.setTitle(R.string.pet_health);
		titleView.setRightViewText(R.string.share);
		// The listener reads radomNum and mDid when tapped, after onCreate has assigned them, not
		// at registration time.
		titleView.setRightOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					ShareItem shareItem = new ShareItem();
					shareItem.shareTitle = getString(R.string.app_name);
					shareItem.shareSingleDesc = getString(R.string.app_name);
					shareItem.shareDesc = "我给狗狗做了一个体检";
					shareItem.shareUrl = "http://app.pethealth.example/share/v1/healthtest?number=" + radomNum + "&did=" + mDid;
					
					SharePDPopupWindow shareDialog = new SharePDPopupWindow(DogHealthActivity.this, shareItem);
					shareDialog.show();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			}

		});
		dog_name = (TextView) findViewById(R.id.dog_name);
		health_progress = (ImageView) findViewById(R.id.health_progress);
		health_score = (TextView) findViewById(R.id.health_score);
		health_message = (TextView) findViewById(R.id.health_message);
		health_hint = (TextView) findViewById(R.id.health_hint);
		dogicon = (CircleImageView) findViewById(R.id.dog_icon);
		go_dog = (Button) findViewById(R.id.go_dog);
		String name = getIntent().getStringExtra("name");
		// A null or empty name falls back to a placeholder label.
		if(name != null && !"".equals(name)) {
			dog_name.setText(name);
		} else {
			dog_name.setText("暂未添加名字");
		}
		String avatar = getIntent().getStringExtra("avatar");
		// With no avatar the icon keeps its layout default. Otherwise the thumbnail loads, with
		// the gray drawable shown while loading and on error.
		if(avatar != null && !"".equals(avatar)) {
			mImageLoader.get(Utils.getThumbImageUrl(avatar),
                    ImageLoader.getImageListener(dogicon, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
		}
		mDid = getIntent().getStringExtra("did");
		
		Random rand = new Random();
		// nextInt(3) yields 0, 1 or 2. Each value selects a progress image, score, percentage and
		// hint.
		radomNum = rand.nextInt(3);
		switch (radomNum) {
        case 0:
            health_progress.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_progress_01));
            health_score.setText("25");
            // The percentage fills the placeholder in health_message. For index 0 that is "9%"
            // beside score 25.
            health_message.setText(getResources().getString(R.string.health_message, "9%"));
            health_hint.setText(getResources().getString(R.string.health_score_hint_01));
            break;
        case 1:
            health_progress.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_progress_02));
            health_score.setText("47");
            health_message.setText(getResources().getString(R.string.health_message, "26%"));
            health_hint.setText(getResources().getString(R.string.health_score_hint_02));
            break;
        case 2:
            health_progress.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_progress_03));
            health_score.setText("78");
            health_message.setText(getResources().getString(R.string.health_message, "52%"));
            health_hint.setText(getResources().getString(R.string.health_score_hint_03));
            break;
        case 3:
            health_progress.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_progress_04));
            health_score.setText("91");
            health_message.setText(getResources().getString(R.string.health_message, "73%"));
            health_hint.setText(getResources().getString(R.string.health_score_hint_04));
            break;
        default:
            break;
        }
		
		findViewById(R.id.go_dog).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.go_dog:
			Bundle b = new Bundle();
			// Puts tab_index 0 in the extras of the intent that starts MainActivity. Any other
			// view id starts nothing.
			b.putInt("tab_index", 0);
			it.putExtras(b);
			it.setClass(this, MainActivity.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}
}
