/*
 * Holds the shared state of a course section: a numeric type code, text fields, module and own
 * IDs, sort position, favourite flag, images with an opacity, and a time-limited "new" marker.
 * Subclasses fill it through the setters. canShowNewImage combines isNew with newEndDate to decide
 * whether the marker is still current.
 */
package com.dorvalix.hpsmarts.data;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Section {
	/**
	 * These are the type codes kept in the type field. setType accepts any int, so nothing here
	 * limits type to these six values.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_CONTENT = 1;
	public static final int TYPE_QUIZ = 2;
	public static final int TYPE_MODULE_INTRO = 3;
	public static final int TYPE_QUIZ_QUESTION = 4;
	public static final int TYPE_FILLER = 5;

	private int type;
	private String title;
	private String description;
	private String strapLine;
	/**
	 * It is boxed, so it stays null until setSortOrder is called.
	 */
	private Integer sortOrder;
	private int moduleID;
	private int ID;
	private boolean favourite;
	private String imageURL;

	// "new" image flag and its end date / label
	private boolean isNew = false;
	/**
	 * It should be in the yyyy-MM-dd HH:mm:ss form that canShowNewImage parses. A null or empty
	 * value means the marker never expires.
	 */
	private String newEndDate;
	private String newLabel;
	
	private String backgroundImageURL;
	private double opacity;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStrapLine() {
		return strapLine;
	}

	public void setStrapLine(String strapLine) {
		this.strapLine = strapLine;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getModuleID() {
		return moduleID;
	}

	public void setModuleID(int moduleID) {
		this.moduleID = moduleID;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		// A null argument is ignored rather than stored, so it keeps the earlier URL, or null on a
		// fresh object.
		if (imageURL != null)
			this.imageURL = imageURL;
	}
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setNewEndDate(String newEndDate) {
		this.newEndDate = newEndDate;
	}
	public String getNewEndDate() {
		return newEndDate;
	}

	public void setNewLabel(String newLabel) {
		this.newLabel = newLabel;
	}
	public String getNewLabel() {
		return newLabel;
	}
	/**
	 * Returns false unless isNew is set, and true when there is no end date. Otherwise it is true
	 * only while the current time is before the parsed end date, read in the JVM's default time
	 * zone. A date that fails to parse prints its stack trace and returns false.
	 */
	public boolean canShowNewImage() {
		boolean canShow= false;
		if (isNew) {
			canShow = true;
			if ((newEndDate != null) && (newEndDate.length() > 0)) {
				DateFormat formatter;
				// A new formatter is built on each call because SimpleDateFormat is not
				// thread-safe, so one shared instance would need locking.
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date;
				try {
					date = formatter.parse(this.newEndDate);
				
				Timestamp fromDB = new Timestamp(date.getTime());
	
				// Equal times count as expired, so the marker goes away at exactly the end
				// instant.
				if (System.currentTimeMillis() >= fromDB.getTime()) {
					// current date is greater than end date, don't show the new image now
					canShow = false;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				canShow = false;
			}
		}
		}
		return canShow;
	}

	public String getBackgroundImageURL() {
		return backgroundImageURL;
	}

	public void setBackgroundImageURL(String backgroundImageURL) {
		this.backgroundImageURL = backgroundImageURL;
	}
	public double getOpacity() {
		return opacity;
	}

	public void setOpacity(double opacity) {
		this.opacity = opacity;
	}
}
