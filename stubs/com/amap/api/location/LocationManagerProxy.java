// Stand-in for AMap location's manager (com.amap.api.location.LocationManagerProxy): hands requests on to
// Android's LocationManager (network, plus GPS while GPS is enabled; "gps" alone for the GPS provider) and
// hands the listener AMapLocations, with city and district from the fix's extras ("city", "district")
// or else from Android's Geocoder where it has them.
// A minTime of -1 asks for a single fix.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

    static final String NETWORK_PROVIDER = "lbs";

    private final Context context;
    private final LocationManager locationManager;
    private final Map<AMapLocationListener, Request> requests = new HashMap<>();
    private boolean gpsEnable = true;

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        removeUpdates(listener);
        Request request = new Request(provider, minTime, minDistance, listener);
        requests.put(listener, request);
        request.register();
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        requestLocationData(provider, minTime, minDistance, listener);
    }

    public void setGpsEnable(boolean enable) {
        if (gpsEnable == enable) {
            return;
        }
        gpsEnable = enable;
        for (Request request : requests.values()) {
            locationManager.removeUpdates(request);
            request.register();
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        Request request = requests.remove(listener);
        if (request != null) {
            locationManager.removeUpdates(request);
        }
    }

    public void destroy() {
        for (Request request : requests.values()) {
            locationManager.removeUpdates(request);
        }
        requests.clear();
    }

    public void destory() {
        destroy();
    }

    private AMapLocation toAMapLocation(Location location) {
        AMapLocation aMapLocation = new AMapLocation(location);
        Bundle extras = location.getExtras();
        if (extras != null && extras.containsKey("city")) {
            aMapLocation.city = extras.getString("city", "");
            aMapLocation.district = extras.getString("district", "");
        } else if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    if (address.getLocality() != null) {
                        aMapLocation.city = address.getLocality();
                    }
                    if (address.getSubLocality() != null) {
                        aMapLocation.district = address.getSubLocality();
                    }
                }
            } catch (IOException e) {
                // no address for this fix: city and district stay empty
            }
        }
        return aMapLocation;
    }

    private class Request implements LocationListener {

        final String provider;
        final long minTime;
        final float minDistance;
        final AMapLocationListener listener;

        Request(String provider, long minTime, float minDistance, AMapLocationListener listener) {
            this.provider = provider;
            this.minTime = minTime;
            this.minDistance = minDistance;
            this.listener = listener;
        }

        void register() {
            List<String> providers = new ArrayList<>();
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                providers.add(LocationManager.GPS_PROVIDER);
            } else {
                providers.add(LocationManager.NETWORK_PROVIDER);
                if (gpsEnable) {
                    providers.add(LocationManager.GPS_PROVIDER);
                }
            }
            for (String p : providers) {
                if (locationManager.getProvider(p) != null) {
                    locationManager.requestLocationUpdates(p, Math.max(minTime, 0), minDistance, this,
                            Looper.getMainLooper());
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (requests.get(listener) != this) {
                return;
            }
            if (minTime < 0) {
                removeUpdates(listener);
            }
            listener.onLocationChanged(toAMapLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    }
}
