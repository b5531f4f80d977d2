/*
 * Shows one list of hospitals that is picked from a single nearby-hospitals request. onCreate
 * reads the list type from the fragment arguments, and onCreateView builds the adapter and covers
 * the list with a loading overlay. The owner then calls request with a location. The response or
 * error callback removes the overlay, and a successful response fills the adapter from whichever
 * of the two lists in HospitalListDoc matches the type. mLoadingView is the state shared between
 * the show and hide helpers.
 */
package com.taltatia.ddoctor.find;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.view.LoadingView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HospitalListFragment extends Fragment implements
        Response.Listener<HospitalListDoc>, Response.ErrorListener {

    public static final int TYPE_NEAR_MOST = 233;
    public static final int TYPE_RATE_MOST = 234;

    public static final String KEY_LIST_TYPE = "list_type";

    private int mType;
    private HospitalListAdapter mListAdapter;
    private LoadingView mLoadingView;
    private FrameLayout view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        // Only TYPE_NEAR_MOST selects the nearby list. Any other value selects hospitalsRate,
        // including the 0 that getInt returns when the key is absent.
        mType = bundle.getInt(KEY_LIST_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = (FrameLayout) inflater.inflate(R.layout.fragment_hospital_list,container,false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        // The adapter exists only once onCreateView has run, so request must not be called before
        // that.
        mListAdapter = new HospitalListAdapter(getActivity(),listView,300);
        listView.setAdapter(mListAdapter);

        showLoadingView();


        return view;
    }


    /**
     * Sends the location and user token as POST form fields, and this fragment receives the result
     * as both the success and error listener. The adapter also gets the coordinates.
     */
    public void request(double lat, double lng) {
        mListAdapter.setLocation(lat, lng);
        Map<String, String> params = new HashMap<String, String>();
        params.put("x", String.valueOf(lat));
        params.put("y", String.valueOf(lng));
        params.put("DUID", Config.getUserToken(getActivity()));
        params.put("detla", "0.5");
        NetworkRequest.post("http://app.petclinic.example/hospital/v2/nearby", params,
                HospitalListDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoadingView();
    }

    @Override
    public void onResponse(HospitalListDoc response) {
        // A null response, missing data or an empty list leaves the adapter unchanged, but the
        // overlay is still removed below.
        if (response != null && response.data != null) {
            List<Hospital> hospitals;
            if (mType == TYPE_NEAR_MOST) {
                hospitals = response.data.hospitals;
            } else {
                hospitals = response.data.hospitalsRate;
            }
            if (hospitals != null && hospitals.size() > 0) {
                // addData receives the new hospitals and nothing here clears the adapter first, so
                // a second request call passes its hospitals to an adapter that still holds the
                // first batch.
                mListAdapter.addData(hospitals);
            }
        }

        hideLoadingView();
    }

    private void showLoadingView() {
        // The overlay is created lazily and painted with the screen background so the empty list
        // beneath it does not show through.
        if (mLoadingView == null) {
            mLoadingView = new LoadingView(getActivity());
            mLoadingView.setBackgroundColor(getResources()
                    .getColor(R.color.background_color));
        }

        // An Android view can have only one parent, and addView would throw if the overlay were
        // still attached somewhere else.
        ViewParent viewParent = mLoadingView.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(mLoadingView);
        }

        // MATCH_PARENT in the FrameLayout root makes the overlay cover the whole list.
        view.addView(mLoadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hideLoadingView() {
        if (mLoadingView != null) {
            ViewParent viewParent = mLoadingView.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(mLoadingView);
            }
            // Dropping the reference makes the next showLoadingView build a fresh overlay, and
            // calling hide twice does nothing.
            mLoadingView = null;
        }
    }
}
