/*
 * Two-level holder: data wraps a TreasureOpenData, whose surprise field holds one TreasureInfo.
 */
package com.taltatia.ddoctor.dogtrace;

public class TreasureOpenDoc {

	public static final class TreasureOpenData {
		public TreasureInfo surprise;
	}
	
	public TreasureOpenData data;
}
