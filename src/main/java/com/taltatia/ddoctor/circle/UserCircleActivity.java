/*
 * A screen that shows a list of circles handed to it in its launch intent, with no network call.
 * The list arrives as parcelable extras under KEY_CIRCLE_LIST and goes into a CircleListAdapter.
 * Tapping a row opens the circle detail screen with that circle's id.
 */
package com.taltatia.ddoctor.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Circle;

import java.util.ArrayList;

public class UserCircleActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String KEY_CIRCLE_LIST = "circle_list";
    private CircleListAdapter mCircleListAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_circles);
        setTitle(R.string.circles);

        Intent intent = getIntent();
        // This is null when the caller passed no list, and then the check below leaves the adapter
        // empty.
        ArrayList<Circle> circleList = intent.getParcelableArrayListExtra(KEY_CIRCLE_LIST);

        mCircleListAdapter = new CircleListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(mCircleListAdapter);
        listView.setOnItemClickListener(this);
        if (circleList != null
                && circleList.size() > 0) {
            // The value false is passed as the adapter's flag, the same value RightPaneView passes
            // outside of a refresh.
            mCircleListAdapter.addData(circleList, false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Circle circle = mCircleListAdapter.getItem(position);
        Intent intent = new Intent(this, CircleDetailsActivity.class);
        intent.putExtra("circle_id", circle.cid);
        startActivity(intent);
    }
}
