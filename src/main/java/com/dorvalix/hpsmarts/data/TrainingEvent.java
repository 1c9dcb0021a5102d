/*
 * Holds a training event together with its attendee list and a timestamp, and is Serializable so
 * it can be passed whole between components. After construction the attendees and timestamp can be
 * replaced. toJSON writes every field into one flat JSON object so that it can be stored and read
 * back later.
 */
package com.dorvalix.hpsmarts.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

public class TrainingEvent implements Serializable {
	private int id;
	private String type;
	private String title;
	private String description;
	private int points;
	private String location;
	/**
	 * Starts empty rather than null, so toJSON and any caller can iterate it even when no
	 * attendees were ever added.
	 */
	private ArrayList<String> attendees = new ArrayList<String>();
	private long timestamp;

	public TrainingEvent(int id, String type, String title, String description, int points, String location) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.description = description;
		this.points = points;
		this.location = location;
	}
	public int getID() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getLocation() {
		return location;
	}
	public int getPoints() {
		return points;
	}
	public ArrayList<String> getAttendees() {
		return attendees;
	}
	public void setAttendees(ArrayList<String> attendees) {
		this.attendees = attendees;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	// Read back by EventUnsentEventFragment.fileToEvent
	public JSONObject toJSON() {
		// A JSONException stops at the failing put and is only printed, so the returned object may
		// be missing the later keys but is never null.
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			// Null strings are written as the empty string, so a reader always finds a string
			// under type, title, description and location.
			json.put("type", type == null ? "" : type);
			json.put("title", title == null ? "" : title);
			json.put("description", description == null ? "" : description);
			json.put("points", points);
			json.put("location", location == null ? "" : location);
			// The attendee IDs are wrapped in a JSON array in list order; for example ["a","b"] is
			// written as the array ["a","b"].
			json.put("attendees", new JSONArray(attendees));
			json.put("timestamp", timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
