// Stand-in for AMap's com.amap.api.maps.model.MyLocationStyle: the callers only declare a field of it.
package com.amap.api.maps.model;

public class MyLocationStyle {
}
