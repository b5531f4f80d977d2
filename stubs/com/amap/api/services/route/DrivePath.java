// Stand-in for AMap search's com.amap.api.services.route.DrivePath: a driving route.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DrivePath extends Path {

    DrivePath(List<LatLonPoint> polyline, float distance) {
        super(polyline, distance);
    }
}
