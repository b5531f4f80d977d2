/*
 * Wrapper that exposes a TraceInfo under a single field named data.
 */
package com.taltatia.ddoctor.dogtrace;

public class TraceInfoDoc {
	
	public TraceInfo data;
	
}
