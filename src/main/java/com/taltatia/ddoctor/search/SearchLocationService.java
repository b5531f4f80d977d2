package com.taltatia.ddoctor.search;

/**
 * The nearby search's location: the circle screens read the last known position (Config.getGeoLocationInfo)
 * as its GeoInfo. Only what those callers use.
 */
public class SearchLocationService {

    public static class GeoInfo extends com.taltatia.ddoctor.model.GeoInfo {
    }
}
