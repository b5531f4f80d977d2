/*
 * Holds a city's name, code (JSON key citycode) and spell value as parsed from JSON.
 */
package com.taltatia.ddoctor.health;

import com.google.gson.annotations.SerializedName;

public class CityInfo {
    public String name;
    @SerializedName("citycode")
    public String code;
    public String spell;
}
