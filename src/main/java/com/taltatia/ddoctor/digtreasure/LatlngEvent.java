/*
 * Plain mutable holder for a latitude and longitude pair, both doubles.
 */
package com.taltatia.ddoctor.digtreasure;

public class LatlngEvent
{
    public double lat;
    public double lng;
}
