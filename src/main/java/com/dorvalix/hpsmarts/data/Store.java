/*
 * Holds one store's id, name, town, point total, position and a flag marking it as the current
 * store. All six values are given to the constructor and can be changed later through the setters.
 */
package com.dorvalix.hpsmarts.data;

public class Store {
	private Integer id;
	private String title;
	private String town;
	private Integer storePoints;
	private Integer position;
	private boolean currentStore =false;

	/**
	 * Each argument passes through its setter, and those setters store it unchanged. A null
	 * Integer argument therefore stays null.
	 */
	public Store(Integer id, String title, String town,Integer storePoints,Integer position,boolean currentStore){
		setId(id);
		setTitle(title);
		setTown(town);
		setStorePoints(storePoints);
		setPosition(position);
		setCurrentStore(currentStore);
			}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTown() {
		return town;
	}
	public void setTown(String town) {
		this.town = town;
	}
	public Integer getStorePoints() {
		return storePoints;
	}
	public void setStorePoints(Integer storePoints) {
		this.storePoints = storePoints;
	}
	public Integer getPosition() {
		return position;
	}
	public void setPosition(Integer position) {
		this.position = position;
	}
	public boolean isCurrentStore() {
		return currentStore;
	}
	public void setCurrentStore(boolean currentStore) {
		this.currentStore = currentStore;
	}
}
