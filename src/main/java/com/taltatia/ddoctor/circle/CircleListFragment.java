/*
 * Shows a list of circles fetched from the server in one of two modes, recommended or hot, chosen
 * by an integer fragment argument. onCreate reads the mode and creates the adapter. onCreateView
 * binds the adapter to the list, and onActivityCreated sends one POST request. onResponse appends
 * the returned circles to the adapter. Tapping a row opens the circle's details screen with that
 * circle's id.
 */
package com.taltatia.ddoctor.circle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Circle;
import com.taltatia.ddoctor.model.CircleListDoc;
import com.taltatia.ddoctor.model.DogInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.search.SearchLocationService;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircleListFragment extends Fragment implements
        Response.Listener<CircleListDoc>, Response.ErrorListener, AdapterView.OnItemClickListener {

    public static final String KEY_CIRCLE_TYPE = "circle_type";

    public static final int TYPE_CIRCLE_RECOMEND = 100;
    public static final int TYPE_CIRCLE_HOT = 101;

    private CircleListAdapter mListAdapter;

    private int mCircleType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The mode falls back to hot when the key is absent. getArguments() must not be null, so
        // the fragment has to be created with an arguments bundle.
        mCircleType = getArguments().getInt(KEY_CIRCLE_TYPE, TYPE_CIRCLE_HOT);

        // The adapter is held by the fragment rather than built in onCreateView, so loaded data
        // stays in it if the view is recreated.
        mListAdapter = new CircleListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_circle_list, container, false);

        ListView listView = (ListView) view.findViewById(R.id.list_circles);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The request is sent here because request() needs getActivity() for the token, user info
        // and location.
        request();
    }

    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(getActivity()));
        // Only recommend mode adds family and location; hot mode sends just the user token.
        if (mCircleType == TYPE_CIRCLE_RECOMEND) {
            UserInfo userInfo = Config.getUserInfo(getActivity());
            // Only the first dog's family is sent, and 0 when the user has no dogs. For example,
            // dogs [family 3, family 7] sends "3".
            int family = 0;
            List<DogInfo> dogList = userInfo.dogs;
            if (dogList != null && dogList.size() > 0) {
                family = dogList.get(0).family;
            }
            params.put("family", "" + family);

            // A fixed city code is used when no geo info is stored or its city code is empty.
            String location = "010";
            SearchLocationService.GeoInfo geoInfo = Config.getGeoLocationInfo(getActivity());
            if (geoInfo != null && !TextUtils.isEmpty(geoInfo.cityCode)) {
                location = geoInfo.cityCode;
            }
            params.put("location", location);
        }

        String url = mCircleType == TYPE_CIRCLE_RECOMEND ? "http://app.service.example/circle/v1/recommend"
                : "http://app.service.example/circle/v1/hot";

        // This fragment handles both callbacks, and the body is mapped to CircleListDoc.
        NetworkRequest.post(url, params, CircleListDoc.class, this, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Circle circle = mListAdapter.getItem(position);

        Intent intent = new Intent(getActivity(), CircleDetailsActivity.class);
        intent.putExtra("circle_id", circle.cid);
        startActivity(intent);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(CircleListDoc response) {
        if (response != null && response.data != null) {
            List<Circle> circleList = response.data.circles;
            // A missing or empty list leaves the adapter unchanged.
            if (circleList != null && circleList.size() > 0) {
                mListAdapter.addData(circleList, false);
            }
        }
    }
}
