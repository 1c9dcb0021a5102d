/*
 * Holds one leaderboard row: the user's rank, name, points and two flags, one marking the
 * signed-in user and one marking specialists. The constructor goes through the setters, which
 * boxes the int arguments. The specialist rank is set separately and stays null until it is set.
 */
package com.dorvalix.hpsmarts.data;

public class User {
	private Integer position;
	/**
	 * Null until setSpecialistPosition is called; because the getter returns an Integer, a caller
	 * can test for null to tell whether the user has a specialist rank.
	 */
	private Integer specialistPosition;
	private String name;
	private Integer points;
	private boolean currentUser = false;
	private boolean specialist = false;

	/**
	 * Primitive parameters mean position and points are never null after construction, although
	 * setPosition and setPoints accept null later.
	 */
	public User(int position, String name, int points, boolean currentUser, boolean specialist) {
		setPosition(position);
		setName(name);
		setPoints(points);
		setCurrentUser(currentUser);
		setSpecialist(specialist);
	}
	public Integer getPosition() {
		return position;
	}
	public void setPosition(Integer position) {
		this.position = position;
	}
	public Integer getSpecialistPosition() {
		return specialistPosition;
	}
	/**
	 * Takes an int, so once a specialist rank has been set it cannot be reset to null through this
	 * setter.
	 */
	public void setSpecialistPosition(int specialistPosition) {
		this.specialistPosition = specialistPosition;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getPoints() {
		return points;
	}
	public void setPoints(Integer points) {
		this.points = points;
	}
	public boolean isCurrentUser() {
		return currentUser;
	}
	public void setCurrentUser(boolean currentUser) {
		this.currentUser = currentUser;
	}
	public boolean isSpecialist() {
		return specialist;
	}
	public void setSpecialist(boolean specialist) {
		this.specialist = specialist;
	}
}
