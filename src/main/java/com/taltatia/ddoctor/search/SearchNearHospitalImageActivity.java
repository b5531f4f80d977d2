/*
 * Shows a two-column grid of hospital pictures for the hospital id passed in the intent extras.
 * onCreate wires an empty adapter to the grid, then request posts the id and shows the loading
 * view, and this activity receives the result through onResponse or onErrorResponse. A non-empty
 * picture list replaces the adapter's data, an empty one swaps the grid for a tip, and a null
 * response or data or a request error goes to setError. The adapter sizes every cell from the
 * screen width and loads thumbnails through the shared image loader.
 */
package com.taltatia.ddoctor.search;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.SearchNearHospitalPicListDoc;
import com.taltatia.ddoctor.model.SearchNearHospitalPicListDoc.HospitalPicItem;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchNearHospitalImageActivity extends BaseActivity implements Response.Listener<SearchNearHospitalPicListDoc>, Response.ErrorListener {

	GridView gridV;
	SearchNearHospitalImageGridAdapter adapter;
	TextView nopicTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView adds content, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_search_near_hospital_image);
		setTitle(getResources().getString(R.string.search_hospitalimage));
		// The grid starts empty and is filled only once the request succeeds.
		List<HospitalPicItem> data = new ArrayList<HospitalPicItem>();
		adapter = new SearchNearHospitalImageGridAdapter(
				SearchNearHospitalImageActivity.this, data);
		gridV = (GridView) findViewById(R.id.search_near_hospital_image_grid);
		gridV.setAdapter(adapter);
		nopicTips = (TextView) findViewById(R.id.search_no_hospital_pic_tips);
		request(getIntent().getExtras().getString("id"));
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		setError();
	}

	@Override
	public void onResponse(SearchNearHospitalPicListDoc response) {
		if (response != null && response.data != null) {
			List<HospitalPicItem> list = response.data.pictures;
			// An empty list leaves the grid with no cells, so the grid is hidden and the
			// no-picture tip is shown instead.
			if (list.size() > 0) {
				adapter.updateListView(list);
			} else {
				gridV.setVisibility(View.GONE);
				nopicTips.setVisibility(View.VISIBLE);
			}
			// The loading view shown by request is hidden here only on a usable response; the
			// other paths go through setError.
			hideLoadingView();
			return;
		}
		setError();
	}

	private void request(String id) {

		String u = "http://api.example/hospital/v2/picture";

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);

		NetworkRequest.post(u, params, SearchNearHospitalPicListDoc.class,
				this, this);
		// The loading view stays up until onResponse hides it or an error reaches setError.
		showLoadingView();
	}

	public class SearchNearHospitalImageGridAdapter extends BaseAdapter {
		ImageLoader mImageLoader;
		private Context mContext;
		private List<HospitalPicItem> list = null;
		private LinearLayout.LayoutParams mLayoutParams;

		public SearchNearHospitalImageGridAdapter(Context mContext, List<HospitalPicItem> arrayList) {
			this.mContext = mContext;
			list = arrayList;
			mImageLoader = NetworkRequest.getImageLoader();
			// two columns, each image 280:210
			float density = mContext.getResources().getDisplayMetrics().density;
			int w = mContext.getResources().getDisplayMetrics().widthPixels;
			// Subtracts 20dp of spacing and halves the rest for two columns, e.g. width 1080 at
			// density 3 gives (1080 - 60) / 2 = 510 px, and height 510 * 210 / 280 = 382 px.
			w = (int) ((w - 20 * density) * 1.0f / 2);
			int h = (int) (w * 210.0f / 280);
			mLayoutParams = new LinearLayout.LayoutParams(w, h);
		}

		public void updateListView(List<HospitalPicItem> l) {
			// The adapter keeps a reference to the given list rather than a copy.
			list = l;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;

			// New cells are inflated and configured once; recycled cells reuse their holder, so
			// only the image URL changes per position.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.layout_search_near_hospital_image_item, null);
				holder.image = (NetworkImageView) convertView
						.findViewById(R.id.search_near_hospital_image_item);
				holder.image.setDefaultImageResId(R.drawable.default_pic);
				holder.image.setErrorImageResId(R.drawable.error_pic);
				holder.image.setLayoutParams(mLayoutParams);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HospitalPicItem item = (HospitalPicItem) getItem(position);
			String url = Utils.getThumbImageUrl(item.path);
			// Recycled views are pointed at the new URL, and the default or error image set at
			// creation shows while loading or on failure.
			holder.image.setImageUrl(url, mImageLoader);
			return convertView;
		}

		final class ViewHolder {
			public NetworkImageView image;
		}
	}
}
