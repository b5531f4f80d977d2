// Stand-in for AMap's com.amap.api.maps.model.Polygon: a polygon kept by its AMap, or made by the caller
// on the SDK's internal delegate (com.amap.api.mapcore.ad). Either way it keeps its points itself and
// contains() is computed from them (even-odd rule on latitude/longitude), not asked of the delegate.
package com.amap.api.maps.model;

import com.amap.api.mapcore.ad;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private List<LatLng> points = new ArrayList<LatLng>();
    private float strokeWidth = 10f;
    private int strokeColor = 0xff000000;
    private int fillColor = 0xff000000;

    public Polygon(ad delegate) {
    }

    // made by AMap.addPolygon
    public Polygon(PolygonOptions options) {
        points = new ArrayList<LatLng>(options.points);
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public boolean contains(LatLng point) {
        if (point == null || points.size() < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude)
                            / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
