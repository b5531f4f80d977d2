/*
 * Parses one city object into a list of districts and a list of their names at matching indexes.
 * An "area" element that is an object becomes a DistrictModel from that object, and any other
 * element is read as its string value. A city with no districts gets a single district named after
 * the city itself.
 */
package com.taltatia.ddoctor.base.widget.select.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市：{"name":"...","area":[区县, ...]}，区县可以是名称字符串或 {"name","lat","lng"}
 */
public class CityModel {
    public String name = "";
    private final List<DistrictModel> districtList = new ArrayList<>();
    private final List<String> districtStrings = new ArrayList<>();

    public CityModel(JSONObject jsonObject) {
        // A null object leaves the name empty and both lists empty, because this return skips the
        // placeholder step.
        if (jsonObject == null) {
            return;
        }
        name = jsonObject.optString("name");
        JSONArray areas = jsonObject.optJSONArray("area");
        if (areas != null) {
            for (int i = 0; i < areas.length(); i++) {
                JSONObject area = areas.optJSONObject(i);
                DistrictModel district = area != null
                        ? new DistrictModel(area) : new DistrictModel(areas.optString(i));
                districtList.add(district);
                districtStrings.add(district.name);
            }
        }
        // 没有下级区县时用城市本身占位，保证三级滚轮都有选项
        if (districtList.isEmpty()) {
            districtList.add(new DistrictModel(name));
            districtStrings.add(name);
        }
    }

    public List<DistrictModel> getDistrictList() {
        return districtList;
    }

    public List<String> getDistrictStrings() {
        return districtStrings;
    }
}
