/*
 * Holds the ID, type string and raw JSON shared by content objects, with plain setters and getters
 * plus a checkNull helper for subclasses.
 */
package com.dorvalix.hpsmarts.data;

public abstract class BaseContentObject {

	protected int ID;
	protected String type;
	protected String originalJSON;

	public void setID(int ID) {
		this.ID = ID;
	}

	public int getID() {
		return this.ID;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	public void setOriginalJSON(String originalJSON) {
		this.originalJSON = originalJSON;
	}

	public String getOriginalJSON() {
		return this.originalJSON;
	}

	/**
	 * Returns fallback only for null; an empty string is kept unchanged.
	 */
	protected String checkNull(String value, String fallback) {
		if (value == null)
			return fallback;
		return value;
	}
}
