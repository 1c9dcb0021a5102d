/*
 * Holds one search hit as received: its ID, ranking values, type, tags, title, description, file
 * name and two date texts. The getters expose the display fields, and the tags and date are
 * returned as plain text without any parsing.
 */
package com.dorvalix.hpsmarts.data;

public class SearchResult {
	private int id;
	private int score;
	private int position;
	private String type;
	private String tags;
	private String title;
	private String description;
	private String fileName;
	private String date;
	private String dateStr;

	/**
	 * Every value is stored as given, with no checks and no defaults, so any string may be null.
	 */
	public SearchResult(int id, int score, int position, String type, String tags, String title, String description, String fileName, String date, String dateStr) {
		this.id = id;
		this.score = score;
		this.position = position;
		this.type = type;
		this.tags = tags;
		this.title = title;
		this.description = description;
		this.fileName = fileName;
		this.date = date;
		this.dateStr = dateStr;
	}
	public int getID() {
		return id;
	}
	public String getType() {
		return type;
	}
	public String getFileName() {
		return fileName;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public String getDateString() {
		return dateStr;
	}
	/**
	 * Tags come back as the single string that was stored, not split into separate tags.
	 */
	public String getTagsString() {
		return tags;
	}
}
