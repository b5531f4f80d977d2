/*
 * Gson envelope for the immunity-type response; data.typelist parses into Immunity records.
 */
package com.taltatia.ddoctor.health;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ImmunityDoc {

	public ImmunityData data;
	
	public static class ImmunityData {
		@SerializedName("typelist")
		public List<Immunity> list;
	}
}
