/*
 * Shows a read-only review card that DoctorInfoActivity overlays on its form. Once attached, the
 * fragment fetches the same expert info endpoint. If the returned record has a name, it fills the
 * card with the stored Config user's avatar, location and signature, the expert name, a
 * verification badge, and four generated rows for workplace, years, title and introduction. The
 * edit button calls back into the host activity, which removes this fragment; the button is hidden
 * while the status is 0.
 */
package com.taltatia.ddoctor.find;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.ExpertDoc;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class DoctorReviewFragment extends Fragment implements Response.Listener<ExpertDoc>, Response.ErrorListener,
        View.OnClickListener {
    
    /**
     * Display density is cached in onCreate and used only by dp2px.
     */
    private float mDensity;
    private LinearLayout mReviewLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        mDensity = res.getDisplayMetrics().density;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_doctor_review, container, false);
        mReviewLayout = (LinearLayout) root.findViewById(R.id.review_layout);
        BaseTitleBar titleView = (BaseTitleBar) root.findViewById(R.id.title_bar);
        titleView.setTitle("专家加盟");
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(Config.getUserId(getActivity())));
        // Requesting in onActivityCreated guarantees that getActivity() is non-null for the Config
        // lookup. This request is independent of the host activity's own fetch.
        NetworkRequest.post("http://app.petclinic.example/expert/v1/info", params, ExpertDoc.class, this, this);
    }

    /**
     * Errors are ignored, and the card keeps the content defined in its layout.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(ExpertDoc response) {
        // The response may arrive after hideReviewLayout has removed the fragment. isAdded stops
        // setupView, whose getString and getResources calls need an attached fragment.
        if (isAdded() && response != null && response.data != null) {
            ExpertInfo expertInfo = response.data.expert;
            if (expertInfo != null && !TextUtils.isEmpty(expertInfo.rname)) {
                setupView(expertInfo);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // This cast requires the host activity to be DoctorInfoActivity.
        DoctorInfoActivity parent = (DoctorInfoActivity) getActivity();
        parent.hideReviewLayout();
    }
    
    private void setupView(ExpertInfo expertInfo) {

        Button editBtn = (Button) mReviewLayout.findViewById(R.id.btn_edit);
        editBtn.setOnClickListener(this);
        // Hidden for status 0 and shown for any other status, so the user can return to the form.
        editBtn.setVisibility((expertInfo.status == 0) ? View.GONE : View.VISIBLE);
        
        ImageLoader imageLoader = NetworkRequest.getImageLoader();
        UserInfo userInfo = Config.getUserInfo(getActivity());
        // Without stored user info, the avatar, name and location keep their layout defaults, and
        // the status line falls back to status_empty.
        if (userInfo != null) {
            CircleImageView avatar = (CircleImageView) mReviewLayout.findViewById(R.id.user_avatar);
            String pic = userInfo.avatar;
            if (!TextUtils.isEmpty(pic)) {
                String url = Utils.getThumbImageUrl(pic);
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(avatar,
                        R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small);
                imageLoader.get(url, listener);
            }

            TextView username = (TextView) mReviewLayout.findViewById(R.id.label_username);
            username.setText(expertInfo.rname);

            String loc = userInfo.position;
            TextView location = (TextView) mReviewLayout.findViewById(R.id.label_location);
            location.setText(TextUtils.isEmpty(loc) ? getString(R.string.address_empty) : loc);
        }

        String status = getString(R.string.status_empty);
        if (userInfo != null && !TextUtils.isEmpty(userInfo.signature)) {
            status = userInfo.signature;
        }
        TextView statusTxt = (TextView) mReviewLayout.findViewById(R.id.label_status);
        statusTxt.setText(status);
        
        ImageView statusImg = (ImageView) mReviewLayout.findViewById(R.id.icon_status);
        TextView verifyStatus = (TextView) mReviewLayout.findViewById(R.id.label_verify_status);
        int expertStatus = expertInfo.status;
        // Three outcomes: status 0, status 1, and any other value. The last one shows the failure
        // text with the server's verifyinfo appended after a comma.
        if (expertStatus == 0) {
            statusImg.setImageResource(R.drawable.status_verifying);
            verifyStatus.setTextColor(0xffffc000);
            verifyStatus.setText(R.string.verifying);
        } else if (expertStatus == 1) {
            statusImg.setImageResource(R.drawable.status_ok);
            verifyStatus.setTextColor(0xffffc000);
            verifyStatus.setText(R.string.verify_ok);
        } else {
            statusImg.setImageResource(R.drawable.status_fail);
            verifyStatus.setTextColor(getResources().getColor(R.color.main_color));
            verifyStatus.setText(getString(R.string.verify_fail) + "," + expertInfo.verifyinfo);
        }

        // itemCount must equal the lengths of strs and fillColors, which are both 4.
        int itemCount = 4;
        int[] fillColors = { 0xfff55660, 0xffecc75e, 0xff99ed6b, 0xff5ed0ef };
        String emptyData = getString(R.string.information_none);
        String workplace = expertInfo.location;
        // Each row formats its value into a string resource, using information_none when the value
        // is empty.
        String hospital = getString(R.string.hospital_format, TextUtils.isEmpty(workplace) ? emptyData : workplace);
        String years = expertInfo.workyears;
        String workYears = getString(R.string.years_format, TextUtils.isEmpty(years) ? emptyData : years);
        String position = expertInfo.position;
        String jobTitle = getString(R.string.job_format, TextUtils.isEmpty(position) ? emptyData : position);
        String info = expertInfo.introduction;
        String intro = getString(R.string.expertinfo_introduce, TextUtils.isEmpty(info) ? emptyData : info);
        String[] strs = new String[] { hospital, workYears, jobTitle, intro };
        
        LinearLayout itemLayout = (LinearLayout) mReviewLayout.findViewById(R.id.item_layout);
        LinearLayout.LayoutParams
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(44));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lineParams.leftMargin = dp2px(36);
        // Rows 0 to 2 are a fixed 44dp tall, and each is followed by a 1px divider inset 36dp from
        // the left. The last row wraps its content with a 44dp minimum so a long introduction can
        // grow. At density 2, the rows are 88px and the dividers are inset 72px.
        for (int i = 0; i < itemCount; i++) {
            LinearLayout item = generateItemView(strs[i], fillColors[i], (i == itemCount - 1));
            itemLayout.addView(item, (i < itemCount - 1) ? layoutParams : params);
            if (i == itemCount - 1) {
                item.setMinimumHeight(dp2px(44));
            }
            if (i < itemCount - 1) {
                View line = new View(getActivity());
                line.setBackgroundColor(0xffc4c4c4);
                itemLayout.addView(line, lineParams);
            }
        }
    }

    private LinearLayout generateItemView(String text, int color, boolean isLast) {
        Context context = getActivity();
        LinearLayout layout = new LinearLayout(context);
        // Only the last row gets 12dp vertical padding, because it wraps its content instead of
        // being vertically centred in a fixed height.
        layout.setPadding(dp2px(12), isLast ? dp2px(12) : 0, dp2px(12), isLast ? dp2px(12) : 0);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // A 12dp dot followed by a 12dp gap before the text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp2px(12), dp2px(12));
        params.rightMargin = dp2px(12);
        CircleDotView view = new CircleDotView(context);
        view.setDotColor(color);
        layout.addView(view, params);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = Utils.generateTextView(context, text, getResources().getColor(R.color.text_color), 15f);
        layout.addView(textView, params2);
        return layout;
    }
    
    private int dp2px(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 44dp at density
        // 2.625 gives 115.5 + 0.5 = 116px.
        return (int) (dp * mDensity + 0.5f);
    }
}
