/*
 * Holds a district name with its latitude and longitude. It is built from a bare name, or from a
 * JSON object in which missing coordinates become 0.
 */
package com.taltatia.ddoctor.base.widget.select.model;

import org.json.JSONObject;

/**
 * 区县：名称和中心点经纬度
 */
public class DistrictModel {
    public String name = "";
    public double lat;
    public double lng;

    public DistrictModel(String name) {
        this.name = name;
    }

    public DistrictModel(JSONObject jsonObject) {
        // A null object keeps the name "" and both coordinates at 0.
        if (jsonObject != null) {
            name = jsonObject.optString("name");
            lat = jsonObject.optDouble("lat", 0);
            lng = jsonObject.optDouble("lng", 0);
        }
    }
}
