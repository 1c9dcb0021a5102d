/*
 * A section built entirely in its constructor, which passes each argument to the matching
 * inherited setter. This covers type, text, sort order, module link, new status with end date and
 * label, the favourite flag, images and opacity.
 */
package com.dorvalix.hpsmarts.data;

public class ContentSection extends Section{
	
	public ContentSection(int type, String title, String description, String strapLine, 
			int sortOrder, int moduleID, int ID, boolean isNew, String newEndDate, String newLabel, boolean favourite, 
			String imageURL, String bgImageURL, double opacity){
		setType(type);
		setTitle(title);
		setDescription(description);
		setStrapLine(strapLine);
		setSortOrder(sortOrder);
		setModuleID(moduleID);
		setID(ID);
		setFavourite(favourite);
		setImageURL(imageURL);
		setNew(isNew);
		setNewEndDate(newEndDate);
		setNewLabel(newLabel);
		setBackgroundImageURL(bgImageURL);
		setOpacity(opacity);
	}
	
}
