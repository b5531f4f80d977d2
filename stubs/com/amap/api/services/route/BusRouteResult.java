// Stand-in for AMap search's com.amap.api.services.route.BusRouteResult (the callers only receive it;
// no bus search is asked for).
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

public class BusRouteResult extends RouteResult {

    BusRouteResult(LatLonPoint startPos, LatLonPoint targetPos) {
        super(startPos, targetPos);
    }
}
