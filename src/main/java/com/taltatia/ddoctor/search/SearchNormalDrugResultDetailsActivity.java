package com.taltatia.ddoctor.search;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;

/**
 * The details page that a drug's result page opens (SearchNormalDrugResultActivity.startDetails); its opener
 * names no drug, so the page holds the search title bar and nothing else.
 */
public class SearchNormalDrugResultDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        setTitle(R.string.search_search);
    }
}
