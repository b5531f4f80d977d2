// Stand-in for AMap's com.amap.api.maps.model.BitmapDescriptor: names the marker image (a drawable
// resource, or the default marker in a hue) without loading it; equal when they name the same image.
package com.amap.api.maps.model;

public final class BitmapDescriptor {

    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitmapDescriptor)) {
            return false;
        }
        BitmapDescriptor other = (BitmapDescriptor) o;
        return resourceId == other.resourceId && hue == other.hue;
    }

    @Override
    public int hashCode() {
        return 31 * resourceId + Float.floatToIntBits(hue);
    }
}
