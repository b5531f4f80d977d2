package com.taltatia.ddoctor.dogtrace;

/**
 * 时间跟踪回调接口
 *
 */
public interface OnTraceListener {

	/**
	 * 时间变更回调
	 * @param elapsed 已经过的时间
	 */
	public void timeElapsed(long elapsed);
}
