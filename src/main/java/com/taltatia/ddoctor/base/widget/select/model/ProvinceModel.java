/*
 * Parses one province object. Each "city" element becomes a CityModel, and the city's name goes
 * into cityStrings at the same index, so both lists stay in step.
 */
package com.taltatia.ddoctor.base.widget.select.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 省份：{"name":"...","city":[城市, ...]}
 */
public class ProvinceModel {
    public String name = "";
    public List<CityModel> cityList = new ArrayList<>();
    public List<String> cityStrings = new ArrayList<>();

    public ProvinceModel(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        name = jsonObject.optString("name");
        JSONArray cities = jsonObject.optJSONArray("city");
        if (cities != null) {
            for (int i = 0; i < cities.length(); i++) {
                // optJSONObject gives null for an element that is not an object. That CityModel
                // keeps an empty name but still takes a slot, so the indexes stay aligned.
                CityModel city = new CityModel(cities.optJSONObject(i));
                cityList.add(city);
                cityStrings.add(city.name);
            }
        }
    }
}
