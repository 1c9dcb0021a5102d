/*
 * Describes a topic listing entry: an ID, a string type, a title, ordering, thumbnail and listing
 * images, a tile flag and the same time-limited "new" marker as Section. The ID and type accessors
 * override members of BaseContentObject but keep their values in fields here. The short
 * constructor leaves sortOrder at 0, the images and end date null, and both flags false.
 */
package com.dorvalix.hpsmarts.data;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Topic extends BaseContentObject{

	private String title;
	private int ID;
	private String type;
	private int sortOrder;
	private String listingThumb;
	private String listingImage;
	private boolean isNew;
	private String newEndDate;
	private String newLabel;
	private boolean showAsTile;

	public Topic(int ID,String title,String type){
		setID(ID);
		setTitle(title);
		setType(type);
	}
	public Topic(int ID,String title,String type,int sortOrder, String listingThumb,String listingImage,boolean isNew, String newEndDate, String newLabel, boolean showAsTile){
		setID(ID);
		setTitle(title);
		setType(type);
		setSortOrder(sortOrder);
		setListingThumb(listingThumb);
		setListingImage(listingImage);
		setNew(isNew);
		setNewEndDate(newEndDate);
		setNewLabel(newLabel);
		this.showAsTile = showAsTile;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// The title goes through the inherited checkNull helper with "No Title" as its second
		// argument. Section stores titles as given.
		this.title = checkNull(title, "No Title");
	}

	@Override
	public void setID(int ID){
		this.ID=ID;

	}
	@Override
	public int getID(){
		return this.ID;
	}
	@Override
	public void setType(String type){
		this.type=type;
	}
	@Override
	public String getType(){
		return this.type;
	}
	public int getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	public String getListingThumb() {
		return listingThumb;
	}
	public void setListingThumb(String listingThumb) {
		this.listingThumb = listingThumb;
	}
	public String getListingImage() {
		// Blank or whitespace-only values come back as null, so callers test one case. The stored
		// value is unchanged, and getListingThumb makes no such check.
		if (listingImage == null || listingImage.trim().length() == 0)
			return null;
		else
			return listingImage;
	}

	public void setListingImage(String listingImage) {
		this.listingImage = listingImage;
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
	public void setShowAsTile(boolean showAsTile) {
		this.showAsTile = showAsTile;
	}
	public boolean showAsTile() {
		return showAsTile;
	}
	/**
	 * Uses the same rule as Section.canShowNewImage. It is false unless isNew, and true when there
	 * is no end date. Otherwise it is true only before the parsed yyyy-MM-dd HH:mm:ss end time. A
	 * parse failure prints the stack trace and gives false.
	 */
	public boolean canShowNewImage() {
		boolean canShow = false;
		if (isNew) {
			canShow = true;
			if ((newEndDate != null) && (newEndDate.length() > 0)) {
				DateFormat formatter;
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date;
				try {
					date = formatter.parse(this.newEndDate);
			
				Timestamp fromDB = new Timestamp(date.getTime());
	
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
}
