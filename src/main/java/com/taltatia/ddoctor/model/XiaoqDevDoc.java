/*
 * Gson target for a device reply; data.dev carries the three string fields hm, imei and pc.
 */
package com.taltatia.ddoctor.model;

public class XiaoqDevDoc
{
	/*
	{"errNo":0,"data":{"dev":{"hm":"...","imei":"12345678","pc":"..."}}}
	 */

	public int errNo;

	public XiaodevData data;

	public static class XiaodevData
	{
		public XiaoqDev dev;
	}

	public static class XiaoqDev
	{
		public String hm;
		public String imei;
		public String pc;
	}

}
