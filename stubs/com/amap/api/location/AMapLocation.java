// Stand-in for AMap location's fix (com.amap.api.location.AMapLocation): an Android Location (network fixes
// under AMap's provider name "lbs") with the address parts that LocationManagerProxy looked up.
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {

    String city = "";
    String district = "";

    public AMapLocation(Location location) {
        super(location);
        if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
            setProvider(LocationManagerProxy.NETWORK_PROVIDER);
        }
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
