/*
 * Plain holder grouping a surprise item, walk figures and two surprise counters.
 */
package com.taltatia.ddoctor.dogtrace;

public class TraceInfo {
	
	public TreasureInfo surprise; // 惊喜
	public TodayInfo todayInfo;
	public int surpriseLeft; // 剩余可获取的惊喜数
	public int totalSurp; // 已发放的惊喜总次数


}
