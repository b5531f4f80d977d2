/*
 * Shows a bottom popup with three linked wheels for province, city and district, built from a JSON
 * array held in a string resource. initContentView wires the title bar buttons and the wheels,
 * then sets up a BaseTask whose backgroundTask parses the data and finds the start positions
 * matching the names given to the constructor. Its uiCallBack then fills the wheels. After that,
 * each wheel move goes through onChanged, which rebuilds the lower wheels via updateCities and
 * updateAreas and keeps mCurrentProvice, mCurrentCity and mCurrentDistrict in step with what is
 * shown. The confirm button reports those models to the listener.
 */
package com.taltatia.ddoctor.base.widget.select;

import android.text.TextUtils;
import android.view.View;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.BaseTask;
import com.taltatia.ddoctor.base.popupwindow.PDSlideBottomPopupWindow;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.select.adapters.ArrayCityWheelAdapter;
import com.taltatia.ddoctor.base.widget.select.model.CityModel;
import com.taltatia.ddoctor.base.widget.select.model.DistrictModel;
import com.taltatia.ddoctor.base.widget.select.model.ProvinceModel;
import com.taltatia.ddoctor.base.widget.wheel.OnWheelChangedListener;
import com.taltatia.ddoctor.base.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class SelectCityPopwindow extends PDSlideBottomPopupWindow implements OnWheelChangedListener {
    /**
     * Filled once by the loading task in the same order as mProvinceDatas, so a province wheel
     * index maps straight to its model.
     */
    private ArrayList<ProvinceModel> provinceModels = new ArrayList<>();
    private View loadingView;
    private WheelView mViewProvince, mViewCity, mViewDistrict;
    private ISelectCityListener iSelectCityListener;
    /**
     * These three names only pick the starting wheel positions; an empty or unmatched name leaves
     * that wheel at index 0.
     */
    private String prov = "";
    private String city = "";
    private String district = "";
    /**
     * Only visibility depends on these flags; a hidden wheel is still updated, so its model is
     * still reported on confirm.
     */
    private boolean showProv = true;
    private boolean showCity = true;
    private boolean showDistrict = true;

    public SelectCityPopwindow(BaseActivity context, ISelectCityListener iSelectCityListener, String prov, String city, String district, boolean showProv,
                               boolean showCity, boolean showDistrict) {
        super(context);
        this.iSelectCityListener = iSelectCityListener;
        this.prov = prov;
        this.city = city;
        this.district = district;
        this.showCity = showCity;
        this.showDistrict = showDistrict;
        this.showProv = showProv;
    }

    /**
     * Shows all three wheels.
     */
    public SelectCityPopwindow(BaseActivity context, ISelectCityListener iSelectCityListener, String prov, String city, String district) {
        this(context, iSelectCityListener, prov, city, district, true, true, true);
    }

    @Override
    protected int layoutId() {
        return R.layout.popupwindow_selectcity;
    }

    @Override
    protected void initContentView() {
        BaseTitleBar baseTitleBar = (BaseTitleBar) rootView.findViewById(R.id.select_city_titleBar);
        baseTitleBar.setTitle("");
        baseTitleBar.showRightText(true);
        baseTitleBar.setRightViewText("确定");
        baseTitleBar.setRightTextOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iSelectCityListener != null) {
                    // This call always runs when a listener is set; the models are still null if
                    // parsing threw before they were assigned.
                    iSelectCityListener.onSelect(mCurrentProvice, mCurrentCity, mCurrentDistrict);
                    // The address string is sent only once a province exists, joined with single
                    // spaces (e.g. "A B C"), together with the district's lat and lng.
                    if (mCurrentProvice != null) {
                        iSelectCityListener.onSelect(String.format("%s %s %s", mCurrentProvice.name, mCurrentCity.name, mCurrentDistrict.name),
                                mCurrentDistrict.lat, mCurrentDistrict.lng);
                    }
                }
                hide();
            }
        });
        baseTitleBar.setleftTextOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        loadingView = rootView.findViewById(R.id.select_city_loading);
        mViewProvince = (WheelView) rootView.findViewById(R.id.id_province);
        mViewProvince.setVisibility(showProv ? View.VISIBLE : View.GONE);
        mViewCity = (WheelView) rootView.findViewById(R.id.id_city);
        mViewCity.setVisibility(showCity ? View.VISIBLE : View.GONE);
        mViewDistrict = (WheelView) rootView.findViewById(R.id.id_district);
        mViewDistrict.setVisibility(showDistrict ? View.VISIBLE : View.GONE);

        // One listener serves all three wheels; onChanged tells them apart by reference.
        mViewProvince.addChangingListener(this);
        mViewCity.addChangingListener(this);
        mViewDistrict.addChangingListener(this);

        new BaseTask<Integer>(getBaseActivity().netUtil.getHandler()) {
            // Start indices carried from backgroundTask to uiCallBack. Because 0 also means "not
            // found", the province search keeps going after a match at index 0 and settles on the
            // first match past it.
            int currentProvice = 0;
            int currentCity = 0;
            int currentDistrict = 0;

            @Override
            protected Integer backgroundTask() {
                try {
                    // The whole region table is one JSON array in R.string.city; each element
                    // becomes a ProvinceModel.
                    JSONTokener jsonTokener = new JSONTokener(DogDoctor.instance().getResources().getString(R.string.city));
                    JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
                    int length = jsonArray.length();
                    mProvinceDatas = new String[length];
                    for (int i = 0; i < length; i++) {
                        ProvinceModel provinceModel = new ProvinceModel(jsonArray.optJSONObject(i));
                        if (currentProvice == 0 && provinceModel.name.equals(prov)) {
                            currentProvice = i;
                        }
                        mProvinceDatas[i] = provinceModel.name;
                        provinceModels.add(provinceModel);
                    }
                    // With no matching name this is the first province.
                    mCurrentProvice = provinceModels.get(currentProvice);
                    List<CityModel> cityModels = provinceModels.get(currentProvice).cityList;
                    // Cities and districts are resolved only when the province has cities;
                    // otherwise mCurrentCity and mCurrentDistrict are left unassigned here.
                    if (cityModels != null && !cityModels.isEmpty()) {
                        if (!TextUtils.isEmpty(city)) {
                            for (int i = 0; i < cityModels.size(); i++) {
                                // Stops at the first match past index 0. For example, a match at 3
                                // fixes currentCity at 3 and skips the rest.
                                if (currentCity != 0) break;
                                if (cityModels.get(i).name.equals(city)) {
                                    currentCity = i;
                                }
                            }
                        }
                        mCurrentCity = cityModels.get(currentCity);
                        List<DistrictModel> districtModels = cityModels.get(currentCity).getDistrictList();
                        if (!TextUtils.isEmpty(district)) {
                            for (int i = 0; i < districtModels.size(); i++) {
                                if (currentDistrict != 0) break;
                                if (districtModels.get(i).name.equals(district)) {
                                    currentDistrict = i;
                                }
                            }
                        }
                        mCurrentDistrict = districtModels.get(currentDistrict);
                    }
                } catch (JSONException ignored) {
                }
                return 0;
            }

            @Override
            protected void uiCallBack(Integer integer) {
                loadingView.setVisibility(View.GONE);
                mViewProvince.setViewAdapter(new ArrayCityWheelAdapter<>(getBaseActivity(), mProvinceDatas));
                mViewProvince.setVisibleItems(5);
                mViewCity.setVisibleItems(5);
                mViewDistrict.setVisibleItems(5);
                // The order matters. The province index is set before updateCities reads it, and
                // the city index before updateAreas reads it, because each update resets the wheel
                // below it to 0.
                mViewProvince.setCurrentItem(currentProvice);
                updateCities();
                mViewCity.setCurrentItem(currentCity);
                updateAreas();
                mViewDistrict.setCurrentItem(currentDistrict);
            }
        };
    }

    @Override
    protected boolean autoDismiss() {
        return false;
    }

    @Override
    public void onResume() {

    }

    /**
     * Current province data
     */
    protected ProvinceModel mCurrentProvice;

    /**
     * Current city data
     */
    protected CityModel mCurrentCity;

    /**
     * Current district data
     */
    protected DistrictModel mCurrentDistrict;

    /**
     * All provinces
     */
    protected String[] mProvinceDatas;

    /**
     * Updates the area wheel
     */
    private void updateAreas() {
        // Takes the city at the city wheel's position within mCurrentProvice and refills the
        // district wheel from it. The wheel is moved to 0, so the city needs at least one
        // district.
        mCurrentCity = mCurrentProvice.cityList.get(mViewCity.getCurrentItem());
        mViewDistrict.setViewAdapter(new ArrayCityWheelAdapter<>(getBaseActivity(), mCurrentCity.getDistrictStrings().toArray()));
        mViewDistrict.setCurrentItem(0);
        mCurrentDistrict = mCurrentCity.getDistrictList().get(0);
    }

    /**
     * Updates the city wheel
     */
    private void updateCities() {
        // Takes the province at the province wheel's position, refills the city wheel at position
        // 0 and cascades into updateAreas, so all three models match the wheels.
        mCurrentProvice = provinceModels.get(mViewProvince.getCurrentItem());
        mViewCity.setViewAdapter(new ArrayCityWheelAdapter<>(getBaseActivity(), mCurrentProvice.cityStrings.toArray()));
        mViewCity.setCurrentItem(0);
        updateAreas();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // A province change rebuilds both lower wheels and a city change only the districts. A
        // district change just picks the model at newValue within the current city.
        if (wheel == mViewProvince) {
            updateCities();
        } else if (wheel == mViewCity) {
            updateAreas();
        } else if (wheel == mViewDistrict) {
            mCurrentDistrict = mCurrentCity.getDistrictList().get(newValue);
        }
    }

    /**
     * On confirm the model overload is called first, then the address overload only when a
     * province is set.
     */
    public interface ISelectCityListener {
        void onSelect(ProvinceModel provinceModel, CityModel cityModel, DistrictModel districtModel);

        void onSelect(String addr, double lat, double lng);
    }
}
