// Stand-in for AMap search's com.amap.api.services.route.WalkPath: a walking route.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkPath extends Path {

    WalkPath(List<LatLonPoint> polyline, float distance) {
        super(polyline, distance);
    }
}
