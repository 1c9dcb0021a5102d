/*
 * Holds an article's listing data and derives filter values from it. setDate takes the year from
 * the date string, and matchesYearFilter and matchesTopicFilter test the article against the
 * selected years and topic IDs. canShowNewImage decides whether the new state still applies by
 * comparing its end date with the clock.
 */
package com.dorvalix.hpsmarts.data;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Article extends BaseContentObject{
	
	private String date;
	private String dateStr;
	private ArrayList<Topic> topics;
	private String title;
	private String strapline;

	private String listingImageUrl;
	private String listingThumbnailUrl;
	
	private boolean isNew = false;
	private String newEndDate; 
	/**
	 * Four-character year derived by setDate and compared as a string by matchesYearFilter.
	 */
	private String year;
	private String newLabel;


	
	public Article(){
		
	}
	
	public Article (int ID, ArrayList<Topic> topics, String type, String title, String strapline, String date, String dateStr, String originalJSON, String listingThumbnailUrl, String listingImageUrl, boolean isNew, String newEndDate, String newLabel) {
		setID(ID);
		setTopics(topics);
		setType(type);
		setTitle(title);
		setStrapline(strapline);
		setDate(date); // sets year
		setDateStr(dateStr);
		setOriginalJSON(originalJSON);
		setListingThumbnailUrl(listingThumbnailUrl);
		setListingImageUrl(listingImageUrl);
		setNew(isNew);
		setNewEndDate(newEndDate);
		setNewLabel(newLabel);
	}
	public ArrayList<Topic> getTopics() {
		return topics;
	}
	public void setTopics(ArrayList<Topic> topics) {
		this.topics = topics;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = checkNull(title, "No Title");
	}
	public String getStrapline() {
		return strapline;
	}
	public void setStrapline(String strapline) {
		this.strapline = checkNull(strapline, "No Strapline");
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
		
		try{
			// Takes the first four characters, so "2015-06-01 09:00:00" gives "2015". A null date,
			// or one shorter than four characters, throws and falls back to "1970".
			year = date.substring(0, 4);
		} catch (Exception ex){
			year = "1970";
		}
	}
	public boolean isNew() {
		return isNew;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	public void setNewEndDate(String newDate){
		newEndDate = newDate;	
	}
	public String getNewEndDate(){
		return newEndDate;
	}
	
	public void setNewLabel(String newLabel)
	{
		this.newLabel = newLabel;
	}
	public String getNewLabel(){
		return newLabel;
	}
	
	
	
	public boolean canShowNewImage(){
		
		boolean isCurrentlyNew = false;
		
		if(this.isNew){

			// without an end date it stays new
			isCurrentlyNew = true;

			// With an end date, the article is new only while the current time is before that
			// date. If the date cannot be parsed, it counts as not new. An empty string counts as
			// no end date.
			if (newEndDate!= null && newEndDate.length() > 0){

				isCurrentlyNew = false;

				DateFormat formatter;
				// Parsed in the device's default time zone. For example, "2030-01-01 00:00:00"
				// keeps the article new until that moment.
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = null;
				try {
					date = formatter.parse(newEndDate);
					Timestamp stamp = new Timestamp(date.getTime());
					
					long currentTime = System.currentTimeMillis();
					long endTime = stamp.getTime();
					
					if( currentTime < endTime)
					{	
						isCurrentlyNew = true;
					}
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
				
		return isCurrentlyNew;
	}
	
	public String getDateStr() {
		return dateStr;
	}
	public void setDateStr(String dateStr) {
		this.dateStr = checkNull(dateStr, "No Date");
	}
	
	public String getYear(){
		return year;
	}
	
	public void setListingImageUrl(String imgUrl){
		this.listingImageUrl = imgUrl;	
	}
	public void setListingThumbnailUrl(String thumbUrl){
		this.listingThumbnailUrl = thumbUrl;	
	}
	
	public String getListingImageUrl(){
		return this.listingImageUrl;
	}
	public String getListingThumbnailUrl(){
		return listingThumbnailUrl;
	}
	
	public boolean matchesYearFilter( ArrayList<String> fYearStrings )
	{	
		boolean toReturn = true;
		
		// empty set
		if (fYearStrings != null && fYearStrings.size() != 0){
			toReturn = fYearStrings.contains( getYear() );
		}
		
		return toReturn;
	
	}
	
	public boolean matchesTopicFilter(ArrayList<Integer> fTopicIDs){

		boolean toReturn = false;
		
		// Article ID 8 passes every topic filter whatever its topics are.
		if (this.getID() == 8){ // always pass this
			return true;
		}else{

			// if contains any of the filters taxonomies, then return true...
			for (Topic topic : topics){

				// The first topic whose ID is in the filter ends the loop with true. An empty
				// topic list returns false.
				if(fTopicIDs.contains(topic.getID())){
					toReturn = true;
					break;
				}
				else{
					toReturn = false;
				}
			}
		}
		

		return toReturn;
	
	}
}
