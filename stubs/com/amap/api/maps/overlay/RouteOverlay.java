// Stand-in for AMap's com.amap.api.maps.overlay.RouteOverlay: puts a route on an AMap as a start marker
// ("起点"), an end marker ("终点") and one line along the path's points.
package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.Path;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay {

    private final AMap map;
    private final LatLng start;
    private final LatLng end;
    private final List<LatLng> line = new ArrayList<LatLng>();
    private final int color;
    private final List<Marker> markers = new ArrayList<Marker>();
    private Polyline polyline;

    RouteOverlay(Context context, AMap map, Path path, LatLonPoint start, LatLonPoint end, int color) {
        this.map = map;
        this.start = toLatLng(start);
        this.end = toLatLng(end);
        for (LatLonPoint point : path.getPolyline()) {
            line.add(toLatLng(point));
        }
        this.color = color;
    }

    public void addToMap() {
        markers.add(map.addMarker(new MarkerOptions().position(start).title("起点")));
        markers.add(map.addMarker(new MarkerOptions().position(end).title("终点")));
        polyline = map.addPolyline(new PolylineOptions()
                .add(line.toArray(new LatLng[line.size()])).width(18).color(color));
    }

    public void removeFromMap() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    // moves the camera so that the whole route is in view
    public void zoomToSpan() {
        LatLngBounds.Builder builder = LatLngBounds.builder().include(start).include(end);
        for (LatLng point : line) {
            builder.include(point);
        }
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
