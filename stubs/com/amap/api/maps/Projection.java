// Stand-in for AMap's com.amap.api.maps.Projection: the visible region computed from the camera and the
// map view's size in Web Mercator with 256-pixel tiles (tilt and bearing are not taken into account).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double scale = worldSize(camera.zoom);
        double[] c = toWorld(camera.target, scale);
        LatLng farLeft = fromWorld(c[0] - width / 2.0, c[1] - height / 2.0, scale);
        LatLng farRight = fromWorld(c[0] + width / 2.0, c[1] - height / 2.0, scale);
        LatLng nearLeft = fromWorld(c[0] - width / 2.0, c[1] + height / 2.0, scale);
        LatLng nearRight = fromWorld(c[0] + width / 2.0, c[1] + height / 2.0, scale);
        LatLngBounds bounds = LatLngBounds.builder()
                .include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2, zoom);
    }

    // pixel x, y of a point on a world map of the given size
    static double[] toWorld(LatLng p, double scale) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        double x = (p.longitude + 180.0) / 360.0 * scale;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
        return new double[] {x, y};
    }

    static LatLng fromWorld(double x, double y, double scale) {
        double lng = x / scale * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / scale;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }
}
