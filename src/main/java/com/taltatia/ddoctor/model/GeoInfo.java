/*
 * A location record that pairs address and city codes with latitude and longitude stored as
 * doubles.
 */
package com.taltatia.ddoctor.model;

/**
 * Geo location info
 */
public class GeoInfo {
    public String address;
    public String addressCode;
    public String cityCode;
    public String cityName;
    public double latitude;
    public double longitude;
}
