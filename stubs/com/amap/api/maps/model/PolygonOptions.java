// Stand-in for AMap's com.amap.api.maps.model.PolygonOptions: what a polygon is made with.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's PolygonOptions, points can only be added one at a time; there is no
 * addAll(Iterable).
 */
public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<LatLng>();
    float strokeWidth = 10f;
    int strokeColor = 0xff000000;
    int fillColor = 0xff000000;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
