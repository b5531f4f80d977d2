/*
 * Mutable data holder for one treasure's id, stype, lat/lng position and name, with no logic.
 */
package com.taltatia.ddoctor.dogtrace;

public class TreasureInfo {

	public String id;
	public int stype;
	public double lat;
	public double lng;
	public String name;
}
