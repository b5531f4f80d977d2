/*
 * Gson target for a device attribute reply. The data field holds an identifier string, an
 * attribute pair, a list of timed GPS points and a flag.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class XiaoqAttrGetDoc
{


	public int errNo;

	public Devinfo data;

	public static class Devinfo
	{
		public String imie;

		public Attr attr;

		public List<Gps> gps;

		public boolean hasflg;
	}

	public static class Attr
	{
		public String lm;

		public String gs;
	}

	public static class Gps
	{
		/**
		 * The timestamp is read into an int, and lat and lng into doubles.
		 */
		public int ctime;

		public double lat;

		public double lng;
	}
	/*

	{"errNo":0,"data":{"imie":"12345678","attr":{"lm":"狗蛋儿","gs":"野外放牧中"},"gps":[{"ctime":1402905932,"lat":"23.036601","lng":"113.342710"},{"ctime":1402893403,"lat":"23.036601","lng":"113.348710"}],"hasflg":false}}
	*/
}
