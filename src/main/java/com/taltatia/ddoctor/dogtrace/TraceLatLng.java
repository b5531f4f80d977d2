/*
 * Serializable latitude/longitude pair, used both as a buffered trace point and as the current
 * position, which is changed in place.
 */
package com.taltatia.ddoctor.dogtrace;

import java.io.Serializable;

/**
 * 经纬度的缓存结构
 *
 */
public class TraceLatLng implements Serializable {
	
	public double lat;
	public double lng;
	
	public TraceLatLng() {}
	
	public TraceLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}
}
