/*
 * Event carrying the running walked distance in metres, posted on the event bus.
 */
package com.taltatia.ddoctor.dogtrace;

public class DistanceChangeEvent {
	public float mDistance;
}
