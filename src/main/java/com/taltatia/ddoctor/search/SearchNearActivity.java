/*
 * Shows nearby results full screen as either a map or a list, for one of two data types, switched
 * by two radio buttons and a popup list anchored to the title bar's right button. setInitDataType
 * turns each type/view pair into a code from 0 to 3, hides whichever fragments are visible, and
 * shows or adds the fragment for that code. Fragments are found again by tag, and the single map
 * fragment serves both types. The right button's text holds the current type: the popup's item
 * click sets it, and changeListOrMap reads it together with the checked radio button to choose the
 * next code.
 */
package com.taltatia.ddoctor.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;

import java.util.ArrayList;
import java.util.List;

public class SearchNearActivity extends BaseActivity {

	/**
	 * Popup width in pixels, passed straight to the PopupWindow constructor.
	 */
	int popViewWidth = 220;
	ListView poplistV = null;
	View popContainerV = null;
	PopupWindow popView;

	Context mContext;
	Button rightTypeButton = null;
	RadioButton listRadioButton = null;
	RadioButton mapRadioButton = null;

	List<String> typeslist = null;
	private TypeChangedAdapter typeChangedAdapter = null;
	FragmentManager fgmgr = null;
	/**
	 * Read once from the "showtype" extra, default 0. Any value above 0 makes every hospital list
	 * fragment created later in this activity get the BY_QUESTION argument, not only the first
	 * one.
	 */
	int showtype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		mContext = this;
		// These two strings must be loaded before setInitDataType runs. The type checks compare
		// against them with equals, so a popup entry matching neither one changes the button text
		// but switches no fragment.
		hospitlstr = getResources().getString(R.string.search_hospital);
		dogfriendstr = getResources().getString(R.string.search_dogfriend);

		setContentView(R.layout.layout_search_near_hospital,
				R.layout.layout_search_near_title);
		mTitleView = findViewById(R.id.title_bar_layout);
		rightTypeButton = (Button) findViewById(R.id.searchrightType);
		listRadioButton = (RadioButton) findViewById(R.id.searchnearlist);
		mapRadioButton = (RadioButton) findViewById(R.id.searchnearmap);
		typeslist = new ArrayList<String>();
		String[] types = getResources().getStringArray(
				R.array.search_near_types);
		for (int i = 0; i < types.length; i++) {
			typeslist.add(types[i]);
		}
		typeChangedAdapter = new TypeChangedAdapter(this, typeslist);
		fgmgr = getSupportFragmentManager();

		showtype = getIntent().getIntExtra("showtype", 0);
		setInitDataType(showtype);
	}

	/**
	 * 设置进入时默认显示什么类型的数据
	 */
	public void setInitDataType(int type) {

		// Only fragments currently visible are hidden, each in its own committed transaction.
		// Hidden fragments stay added, so selecting their code again finds the same instance by
		// tag and shows it.
		if (smapfrg != null && smapfrg.isVisible()) {
			fgmgr.beginTransaction().hide(smapfrg).commit();
		}
		if (sHospitalfrg != null && sHospitalfrg.isVisible()) {
			fgmgr.beginTransaction().hide(sHospitalfrg).commit();
		}
		if (sDogfriendfrg != null && sDogfriendfrg.isVisible()) {
			fgmgr.beginTransaction().hide(sDogfriendfrg).commit();

		}

		// Code 0 is hospital on the map, 1 hospital list, 2 dog friend list and 3 dog friend on
		// the map. Any other value only hides what was visible and shows nothing.
		switch (type) {
		case 0:
			mapRadioButton.setChecked(true);
			rightTypeButton.setText(hospitlstr);
			smapfrg = (SearchNearMapFragment) fgmgr
					.findFragmentByTag("smapfrg");
			if (smapfrg == null) {
				smapfrg = new SearchNearMapFragment();
				fgmgr.beginTransaction()
						.add(R.id.search_near, smapfrg, "smapfrg").commit();
			} else {
				fgmgr.beginTransaction().show(smapfrg).commit();
			}
			// The map fragment is shared by codes 0 and 3; the value passed here, 0 or 1, tells it
			// which data type to show.
			smapfrg.setData_type(0);
			break;
		case 1:
			listRadioButton.setChecked(true);
			rightTypeButton.setText(hospitlstr);
			sHospitalfrg = (SearchNearListHospitalFragment) fgmgr
					.findFragmentByTag("sHospitalfrg");
			if (sHospitalfrg == null) {
				sHospitalfrg = new SearchNearListHospitalFragment();
				// Arguments are set only on a newly built fragment; a fragment reused by tag keeps
				// whatever it was given at creation.
				if(showtype > 0) {
					Bundle b = new Bundle();
					b.putString("BY_QUESTION", "BY_QUESTION");
					sHospitalfrg.setArguments(b);
				} else {
					if(sHospitalfrg.getArguments() != null)
						sHospitalfrg.getArguments().clear();
				}
				
				fgmgr.beginTransaction()
						.add(R.id.search_near, sHospitalfrg, "sHospitalfrg")
						.commit();
			} else {
				fgmgr.beginTransaction().show(sHospitalfrg).commit();
			}
			break;
		case 2:
			listRadioButton.setChecked(true);
			rightTypeButton.setText(dogfriendstr);
			sDogfriendfrg = (SearchNearListDogFriendFragment) fgmgr
					.findFragmentByTag("sDogfriendfrg");
			if (sDogfriendfrg == null) {
				sDogfriendfrg = new SearchNearListDogFriendFragment();
				fgmgr.beginTransaction()
						.add(R.id.search_near, sDogfriendfrg, "sDogfriendfrg")
						.commit();
			} else {
				fgmgr.beginTransaction().show(sDogfriendfrg).commit();
			}
			break;
		case 3:
			mapRadioButton.setChecked(true);
			rightTypeButton.setText(dogfriendstr);
			smapfrg = (SearchNearMapFragment) fgmgr
					.findFragmentByTag("smapfrg");
			if (smapfrg == null) {
				smapfrg = new SearchNearMapFragment();
				fgmgr.beginTransaction()
						.add(R.id.search_near, smapfrg, "smapfrg").commit();
			} else {
				fgmgr.beginTransaction().show(smapfrg).commit();
			}
			smapfrg.setData_type(1);
			break;
		}
	}

	public void initPopView() {
		// The popup content is inflated and wired only on the first call; later calls reuse the
		// same views and adapter.
		if (poplistV == null && popContainerV == null) {
			popContainerV = LayoutInflater.from(mContext).inflate(
					R.layout.layout_search_near_changetyep_popview, null);
			poplistV = ((ListView) popContainerV.findViewById(R.id.editdatalist));
			// Touching the list makes the popup focusable, and a touch on the surrounding
			// container while focusable dismisses it. Both listeners return false, so the list and
			// container still handle the events themselves.
			poplistV.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (v.getId() == R.id.editdatalist) {
						popView.setFocusable(true);
						popView.update();
					}

					return false;
				}
			});
			popContainerV.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (popView.isFocusable()) {
						popView.setFocusable(false);
						popView.update();
						popView.dismiss();
					}
					return false;
				}
			});
			poplistV.setAdapter(typeChangedAdapter);
			poplistV.setOnItemClickListener(itemclickListener);
		}
		// The PopupWindow is built once and then reshown below the button on each later call.
		if (popView == null) {
			popView = new PopupWindow(popContainerV, popViewWidth,
					LayoutParams.WRAP_CONTENT, true);
			popView.setBackgroundDrawable(new BitmapDrawable());
			popView.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			popView.setFocusable(true);
			popView.setOutsideTouchable(true);
			popView.showAsDropDown(rightTypeButton, -60, 5); // 左边和上面的距离
		} else
			popView.showAsDropDown(rightTypeButton, -60, 5);
	}

	private OnItemClickListener itemclickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The chosen text goes onto the button before the fragment switch, so a later
			// changeListOrMap sees the new type. For example, picking the dog friend entry while
			// the list radio is checked selects code 2.
			String datatypestr = (String) typeChangedAdapter.getItem(position);
			rightTypeButton.setText(datatypestr);
			if (popView != null && popView.isShowing()) {
				popView.dismiss();
			}
			if (hospitlstr.equals(datatypestr)) {
				if (listRadioButton.isChecked()) {
					setInitDataType(1);
				}
				if (mapRadioButton.isChecked()) {
					setInitDataType(0);
				}
			}
			if (dogfriendstr.equals(datatypestr)) {
				if (listRadioButton.isChecked()) {
					setInitDataType(2);
				}
				if (mapRadioButton.isChecked()) {
					setInitDataType(3);
				}
			}
		}
	};

	public void changeType(View v) {
		initPopView();
	}

	public void changeListOrMap(View v) {
		// Keeps the type shown on the button and changes only the view mode; tapping map while the
		// button shows the hospital string selects code 0.
		switch (v.getId()) {
		case R.id.searchnearlist:
			if (hospitlstr.equals(rightTypeButton.getText())) {
				setInitDataType(1);
			}
			if (dogfriendstr.equals(rightTypeButton.getText())) {
				setInitDataType(2);
			}
			break;
		case R.id.searchnearmap:
			if (hospitlstr.equals(rightTypeButton.getText())) {
				setInitDataType(0);
			}
			if (dogfriendstr.equals(rightTypeButton.getText())) {
				setInitDataType(3);
			}
			break;
		}
	}

	/**
	 * Backs the popup's type list with the string array loaded in onCreate.
	 */
	public class TypeChangedAdapter extends BaseAdapter {
		private List<String> list = null;
		private Context mContext;

		public TypeChangedAdapter(Context mContext, List<String> list) {
			this.mContext = mContext;
			this.list = list;
		}

		public void updateListView(List<String> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated with a ViewHolder stored in the tag; recycled rows reuse that
			// holder and skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_search_near_changetype_popview_item,
						null);
				holder.dataitem = (TextView) convertView
						.findViewById(R.id.editdataitem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.dataitem.setText((String) getItem(position));
			// Rows alternate in colour by position: row 0 is white, row 1 light grey, row 2 white
			// again.
			if (position % 2 == 0)
				holder.dataitem.setBackgroundColor(Color.WHITE);
			else
				holder.dataitem.setBackgroundColor(Color.parseColor("#f7f7f7"));
			return convertView;
		}

		final class ViewHolder {
			TextView dataitem;
		}

	}

	View mTitleView = null;
	String hospitlstr = null;
	String dogfriendstr = null;
	/**
	 * Each stays null until its code is first selected, and is looked up again by tag every time
	 * that code is chosen.
	 */
	SearchNearMapFragment smapfrg = null;
	SearchNearListHospitalFragment sHospitalfrg = null;
	SearchNearListDogFriendFragment sDogfriendfrg = null;

}
