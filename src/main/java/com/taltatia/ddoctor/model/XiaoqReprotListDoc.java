/*
 * Gson target for a reply whose data is a JSON array of points rather than an object.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class XiaoqReprotListDoc
{
	/*
	{"errNo":0,"data":[{"lng":"23.123456","lat":"113.123456"},{"lng":"26.123456","lat":"123.123456"}]}
	 */

	public int errNo;

	public List<Latlng> data;

	/**
	 * lng and lat are kept as strings, exactly as the reply quotes them.
	 */
	public static class Latlng
	{
		public String lng;
		public String lat;
	}

}
