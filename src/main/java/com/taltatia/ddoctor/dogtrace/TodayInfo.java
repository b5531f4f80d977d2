/*
 * Plain holder of a walked distance and a walking time.
 */
package com.taltatia.ddoctor.dogtrace;

public class TodayInfo {
	
	public float distance; // 距离
	public long interval; //行走时间
	
}
