// Stand-in for AMap search's com.amap.api.services.route.Path: a route's line and its length in metres.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Path {

    private final List<LatLonPoint> polyline;
    private final float distance;

    Path(List<LatLonPoint> polyline, float distance) {
        this.polyline = new ArrayList<LatLonPoint>(polyline);
        this.distance = distance;
    }

    public List<LatLonPoint> getPolyline() {
        return new ArrayList<LatLonPoint>(polyline);
    }

    public float getDistance() {
        return distance;
    }
}
