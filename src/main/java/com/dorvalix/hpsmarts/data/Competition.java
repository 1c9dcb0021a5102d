/*
 * Holds a competition's content: title, intro, a question with answer options, terms, expiry and
 * announcement dates, and entry settings such as the re-entry delay and whether the user can
 * enter. Text setters pass values through checkNull with a placeholder. setAnnounceDate derives a
 * numeric year and a slash-separated date string from the raw date. matchesFilter links the
 * competition to a module by ID.
 */
package com.dorvalix.hpsmarts.data;

import java.util.ArrayList;

public class Competition extends BaseContentObject{
	
	private String intro;
	private String expiryDate;
	private String expiryDateStr;
	private String announceDate;
	private String announceDateStr;
	/**
	 * Built by setAnnounceDate; it is empty when the raw date is null or shorter than ten
	 * characters.
	 */
	private String announceDateReadable;

	private String title;
	private String question;
	private ArrayList<String> options;
	private String terms;
	private boolean forHomePage;
	private boolean endNever;
	private int reEntryDelay;
	private boolean startImmediately;
	private int moduleID;
	private String compImage;
	private boolean canEnter;
	
	
	/**
	 * Year taken from the first four characters of the announcement date, or 1970 when it cannot
	 * be parsed.
	 */
	private int year;

	
	/**
	 * Every field is set through its setter, so the same placeholders and derived values (year and
	 * readable announcement date) apply as with later updates.
	 */
	public Competition (int ID, String type, String title, String intro, 
			String expiryDate, String expiryDateStr, String announceDate, String announceDateStr, 
			String question, ArrayList<String> options, String terms, boolean forHomePage, 
			int reEntryDelay, boolean startImmediately, boolean endNever, int moduleID, String compImage, boolean canEnter, String originalJSON){
		
		setID(ID);
		setType(type);
		setTitle(title);
		setIntro(intro);
		setExpiryDate(expiryDate);
		setExpiryDateStr(expiryDateStr);
		setAnnounceDate(announceDate);
		setAnnounceDateStr(announceDateStr);
		setTitle(title);
		setQuestion(question);
		setOptions(options);
		setTerms(terms);
		setForHomePage(forHomePage);
		setReEntryDelay(reEntryDelay);
		setStartImmediately(startImmediately);
		setEndNever(endNever);
		setModuleID(moduleID);
		setCompImage(compImage);
		setCanEnter(canEnter);
		setOriginalJSON(originalJSON);
	}
	
	public String getIntro(){
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = checkNull(intro, "No Intro");
	}
	
	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getExpiryDateStr() {
		return expiryDateStr;
	}

	public void setExpiryDateStr(String expiryDateStr) {
		this.expiryDateStr = checkNull(expiryDateStr, "No Expiry Date");
	}

	public String getAnnounceDate() {
		return announceDate;
	}

	public void setAnnounceDate(String announceDate) {
		this.announceDate = announceDate;
		
		try{
			// Non-digit leading characters throw NumberFormatException, and a null or short date
			// throws too; all of these land on 1970.
			year = Integer.parseInt(announceDate.substring(0, 4));
		} catch (Exception ex){
			year = 1970;
		}
		
		// Joins characters 8-9, 5-6 and 0-3 with slashes, so "2016-03-09 12:00:00" gives
		// "09/03/2016". A null date or one under ten characters gives an empty string.
		announceDateReadable = (announceDate != null && announceDate.length() >= 10) ? announceDate.substring(8, 10)+"/"+announceDate.substring(5, 7)+"/"+announceDate.substring(0, 4) : "";
	}

	public String getAnnounceDateReadable(){
		return announceDateReadable;
	}
	public String getAnnounceDateStr() {
		return announceDateStr;
	}

	public void setAnnounceDateStr(String announceDateStr) {
		this.announceDateStr = checkNull(announceDateStr, "No Announcement Date");
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = checkNull(title, "No Title");
	}
	public String getQuestion() {
		return question;
	}
	public void setQuestion(String question) {
		this.question = checkNull(question, "No Question");
	}
	public ArrayList<String> getOptions() {
		return options;
	}
	public void setOptions(ArrayList<String> options) {
		this.options = options;
	}
	public String getTerms() {
		return terms;
	}
	public void setTerms(String terms) {
		this.terms = checkNull(terms, "No Terms");
	}
	
	public boolean getForHomePage() {
		return forHomePage;
	}
	
	/**
	 * Integer form of the flag: only 1 means true, so 0, 2 or -1 all give false.
	 */
	public void setForHomePage(int forHomePage) {
		this.forHomePage = (forHomePage == 1);
	}
	
	public void setForHomePage(boolean forHomePage){
		this.forHomePage = forHomePage;
	}

	public boolean getEndNever() {
		return endNever;
	}

	public void setEndNever(boolean endNever) {
		this.endNever = endNever;
	}
	
	public int getReEntryDelay() {
		return reEntryDelay;
	}

	public void setReEntryDelay(int reEntryDelay) {
		this.reEntryDelay = reEntryDelay;
	}

	public boolean getStartImmediately() {
		return startImmediately;
	}

	public void setStartImmediately(boolean startImmediately) {
		this.startImmediately = startImmediately;
	}
	
	public int getModuleID() {
		return moduleID;
	}

	public void setModuleID(int moduleID) {
		this.moduleID = moduleID;
	}

	public String getCompImage() {
		return compImage;
	}

	public void setCompImage(String compImage) {
		this.compImage = checkNull(compImage, "Missing");
	}
	
	public boolean getCanEnter() {
		return canEnter;
	}

	public void setCanEnter(boolean canEnter) {
		this.canEnter = canEnter;
	}
	
	/**
	 * Exact match against the module ID given to the constructor.
	 */
	public boolean matchesFilter( int fModuleID ){
		return moduleID == fModuleID;
	}
	
}
