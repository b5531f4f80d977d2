/*
 * Wraps a JSON response whose data field is a list of cities.
 */
package com.taltatia.ddoctor.health;

import java.util.List;

public class CityInfoDoc {
    public List<CityInfo> data;
}
