/*
 * Holds one candidate store's identity, address and coordinates, filled field by field through
 * setters after the no-argument constructor. It implements the maps-utils ClusterItem, so a
 * clustering map can place it: position comes from the coordinates, the title from the name and
 * the snippet from the address.
 */
package com.dorvalix.hpsmarts.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class PossibleStore implements ClusterItem {
	private int id;
	private String name;
	private String address;
	private String town;
	private String postcode;
	private double latitude;
	private double longitude;

	public PossibleStore() {
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getTown() {
		return town;
	}
	public void setTown(String town) {
		this.town = town;
	}
	public String getPostcode() {
		return postcode;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public LatLng getPosition() {
		// Builds a new LatLng on each call from the current fields, so changes made through
		// setLatitude or setLongitude show up on the next call.
		return new LatLng(latitude, longitude);
	}
	@Override
	public String getTitle() {
		// ClusterItem title and snippet map directly to name and address, so either may be null if
		// its setter was never called.
		return name;
	}
	@Override
	public String getSnippet() {
		return address;
	}
}
