// Stand-in for AMap's com.amap.api.maps.model.Polyline: a line kept by its AMap.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's Polyline, the points, width and colour here stay as made, with no setters; only
 * remove() acts, through the owning map.
 */
public final class Polyline {

    private final AMap map;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean dottedLine;
    private final boolean geodesic;

    // made by AMap.addPolyline
    public Polyline(AMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<LatLng>(options.points);
        width = options.width;
        color = options.color;
        dottedLine = options.dottedLine;
        geodesic = options.geodesic;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isDottedLine() {
        return dottedLine;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public void remove() {
        map.remove(this);
    }
}
