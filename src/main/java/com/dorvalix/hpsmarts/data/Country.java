/*
 * Mutable holder of a country's name, code, locale and default flag, filled through setters after
 * the empty constructor.
 */
package com.dorvalix.hpsmarts.data;

public class Country {
	private String name;
	private String code;
	private String locale;
	/**
	 * A country is not the default until setDefault(true) is called.
	 */
	private boolean isDefault = false;

	public Country() {
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public boolean isDefault() {
		return isDefault;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
