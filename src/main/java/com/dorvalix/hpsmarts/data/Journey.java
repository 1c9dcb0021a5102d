/*
 * Holds one journey: its text, point totals, ordering flags, images, completion values, category,
 * range and product links, and a "new" badge window. The constructor stores all 34 arguments
 * through setters that are plain assignments, so no value is checked or converted on the way in.
 * The only logic is in canShowNewImage, which compares newEndDate with the current clock, and in
 * the three matches*Filter methods. Each filter method tests whether any linked ID appears in a
 * caller's list. Unlike Download and Game, the class does not extend BaseContentObject and keeps
 * its own ID, type and original JSON.
 */
package com.dorvalix.hpsmarts.data;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Journey  {

    private String type;
    private String title;
    private String strapline;
    private String description;
    private int bonusPoints;
    private int totalPoints;
    private String bonusColour;
    private String buttonText;
    private boolean forceModuleOrder;
    private boolean startImmediately;
    private boolean endNever;
    private int sortOrder;
    private int categoryID;
    /**
     * Can be null after construction. The first getCategoryIDs call replaces a null here with an
     * empty list, and the same holds for rangeIDs and productIDs.
     */
    private ArrayList<Integer> categoryIDs;
    private int ID;

    private String releaseDate;
    /**
     * Range ID's associated with this journey
     */
    private ArrayList<Integer> rangeIDs;
    /**
     * Product ID's associated with this journey
     */
    private ArrayList<Integer> productIDs;

    private boolean isNew;
    private String newEndDate;
    private String newLabel;

    private ArrayList<String> modules;

    private String journeyImage;

    private String carouselImage;

    /**
     * Completion is kept as two strings and is never parsed or checked against isComplete in this
     * class.
     */
    private String completionPercent;
    private String completionNumeric;

    private boolean isComplete;

    private String date;
    private String dateStr;

    private String backgroundImage;

    private double backgroundOpacity;
    private String keywords;

    /**
     * This determines whether or not the points system (total points and points achieved)
     * is displayed for this Journey. It will default to false, but if it's true then the points
     * label (total points, points achieved, etc) must be displayed.
     */
    private boolean displayPoints;

    /**
     * The json this object was created from
     */
    private String originalJSON;

    public Journey(String type, String title, String strapline, String description, int bonusPoints, int totalPoints,
                   String bonusColour, String buttonText, boolean forceModuleOrder,
                   int sortOrder, boolean startImmediately, boolean endNever,
                   int categoryID, ArrayList<Integer> categoryIDs, int id, String releaseDate,
                   ArrayList<Integer> rangeIDs, ArrayList<Integer> productIDs,
                   boolean isNew, String newEndDate, String newLabel, ArrayList<String> modules,
                   String journeyImage, String carouselImage, String completionPercent, String completionNumeric,
                   boolean isComplete, String date, String dateStr, String backgroundImage,
                   double backgroundOpacity, String keywords, boolean displayPoints, String originalJSON){

        // Every setter is a bare assignment, so the order of these calls does not matter. Null
        // lists passed in stay null until a getter reads them.
        this.setType(type);
        this.setTitle(title);
        this.setStrapline(strapline);
        this.setDescription(description);
        this.setBonusPoints(bonusPoints);
        this.setTotalPoints(totalPoints);
        this.setBonusColour(bonusColour);
        this.setButtonText(buttonText);
        this.setForceModuleOrder(forceModuleOrder);
        this.setSortOrder(sortOrder);
        this.setStartImmediately(startImmediately);
        this.setEndNever(endNever);
        this.setCategoryID(categoryID);
        this.setCategoryIDs(categoryIDs);
        this.setID(id);
        this.setReleaseDate(releaseDate);
        this.setRangeIDs(rangeIDs);
        this.setProductIDs(productIDs);
        this.setNew(isNew);
        this.setNewEndDate(newEndDate);
        this.setNewLabel(newLabel);
        this.setModules(modules);
        this.setJourneyImage(journeyImage);
        this.setCarouselImage(carouselImage);
        this.setCompletionPercent(completionPercent);
        this.setCompletionNumeric(completionNumeric);
        this.setCompleted(isComplete);
        this.setDate(date);
        this.setDateStr(dateStr);
        this.setBackgroundImage(backgroundImage);
        this.setBackgroundOpacity(backgroundOpacity);
        this.setKeywords(keywords);
        this.setDisplayPoints(displayPoints);
        this.setOriginalJSON(originalJSON);

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getBonusPoints() {
        return bonusPoints;
    }

    public void setBonusPoints(int bonusPoints) {
        this.bonusPoints = bonusPoints;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getOriginalJSON() {
        return originalJSON;
    }

    public void setOriginalJSON(String originalJSON) {
        this.originalJSON = originalJSON;
    }

    public boolean isCompleted() {
        return isComplete;
    }

    public void setCompleted(boolean completed) {
        isComplete = completed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStrapline() {
        return strapline;
    }

    public void setStrapline(String strapline) {
        this.strapline = strapline;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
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
     * Returns true only when isNew is set and either newEndDate is null or empty, or it parses to
     * an instant still in the future. For example, isNew true with an empty end date gives true,
     * and isNew true with an end date already passed gives false.
     */
    public boolean canShowNewImage() {
        boolean canShow = true;
        if (isNew) {
            if (newEndDate != null && newEndDate.length() > 0) {

                try {
                    // A new formatter is built on each call, so no SimpleDateFormat instance is
                    // shared. The pattern needs both date and time, parsed in the default time
                    // zone. A value missing its time part fails at the hour position and throws
                    // ParseException.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date parsedDate = formatter.parse(newEndDate);
                    Timestamp timestamp = new Timestamp(parsedDate.getTime());

                    long currentTimestamp = System.currentTimeMillis();

                    // The comparison uses >=, so the badge is already hidden at the exact end
                    // instant.
                    if (currentTimestamp >= timestamp.getTime()) {
                        canShow = false;
                    }
                } catch (ParseException e) {
                    // A malformed end date hides the badge instead of passing the exception to the
                    // caller.
                    e.printStackTrace();
                    canShow = false;
                }

            }
        } else {
            canShow = false;
        }

        return canShow;
    }

    public ArrayList<Integer> getCategoryIDs() {
        // The getter returns the stored list itself, not a copy. Items a caller adds to it become
        // part of this journey's categories.
        if(categoryIDs == null){
            categoryIDs = new ArrayList<Integer>();
        }
        return categoryIDs;
    }

    public void setCategoryIDs(ArrayList<Integer> categoryIDs) {
        this.categoryIDs = categoryIDs;
    }

    public ArrayList<Integer> getProductIDs() {
        if(productIDs == null){
            productIDs = new ArrayList<Integer>();
        }
        return productIDs;
    }

    public void setProductIDs(ArrayList<Integer> productIDs) {
        this.productIDs = productIDs;
    }

    public ArrayList<Integer> getRangeIDs() {
        if(rangeIDs == null){
            rangeIDs = new ArrayList<Integer>();
        }
        return rangeIDs;
    }

    public void setRangeIDs(ArrayList<Integer> rangeIDs) {
        this.rangeIDs = rangeIDs;
    }



    /**
     * Returns true on the first category ID also found in fCategoryIDs. With categories [3, 7] and
     * a filter of [7], the loop returns true on its second element. An empty filter list gives
     * false, unlike Download.matchesFileTypeFilter, which treats an empty list as match-all. A
     * null filter throws NullPointerException only if the journey has at least one category.
     */
    public boolean matchesCategoryFilter(ArrayList<Integer> fCategoryIDs) {
        for (Integer catid : getCategoryIDs()) {
            // Integer.equals is used inside contains, so IDs are compared by value, not by
            // reference.
            if (fCategoryIDs.contains(catid)) {
                return true;
            }
        }
        // No matches, return false
        return false;
    }

    /**
     * Same any-overlap rule as matchesCategoryFilter, applied to range IDs. A journey with no
     * ranges never matches.
     */
    public boolean matchesRangeFilter(ArrayList<Integer> fRangeIDs){
        for(Integer rangeid : getRangeIDs()){
            if(fRangeIDs.contains(rangeid)){
                return true;
            }
        }

        return false;
    }

    /**
     * Same any-overlap rule, applied to product IDs. An empty filter list or a journey with no
     * products gives false.
     */
    public boolean matchesProductFilter(ArrayList<Integer> fProductIDs){
        for(Integer productid : getProductIDs()){
            if(fProductIDs.contains(productid)){
                return true;
            }
        }

        return false;
    }

    /**
     * Date strings are stored unparsed. Unlike Download.setDate, no year is derived here.
     */
    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }
    public String getDateStr() {
        return this.dateStr;
    }

    public String getBonusColour() {
        return bonusColour;
    }

    public void setBonusColour(String bonusColour) {
        this.bonusColour = bonusColour;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getJourneyImage() {
        return journeyImage;
    }

    public void setJourneyImage(String journeyImage) {
        this.journeyImage = journeyImage;
    }

    public String getCarouselImage() {
        return carouselImage;
    }

    public void setCarouselImage(String carouselImage) {
        this.carouselImage = carouselImage;
    }

    public String getCompletionPercent() {
        return completionPercent;
    }

    public void setCompletionPercent(String completionPercent) {
        this.completionPercent = completionPercent;
    }

    public String getCompletionNumeric() {
        return completionNumeric;
    }

    public void setCompletionNumeric(String completionNumeric) {
        this.completionNumeric = completionNumeric;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public double getBackgroundOpacity() {
        return backgroundOpacity;
    }

    /**
     * Stored without clamping, so any range check must happen where the value is used.
     */
    public void setBackgroundOpacity(double backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }

    public boolean isForceModuleOrder() {
        return forceModuleOrder;
    }

    public void setForceModuleOrder(boolean forceModuleOrder) {
        this.forceModuleOrder = forceModuleOrder;
    }

    public boolean isStartImmediately() {
        return startImmediately;
    }

    public void setStartImmediately(boolean startImmediately) {
        this.startImmediately = startImmediately;
    }

    public boolean isEndNever() {
        return endNever;
    }

    public void setEndNever(boolean endNever) {
        this.endNever = endNever;
    }

    public ArrayList<String> getModules() {
        return modules;
    }

    public void setModules(ArrayList<String> modules) {
        this.modules = modules;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }


    /**
     * Returns the displayPoints flag. When true, the point labels for total and achieved points
     * must be shown.
     */
    public boolean canDisplayPoints(){
        return this.displayPoints;
    }

    public void setDisplayPoints(boolean displayPoints) {
        this.displayPoints = displayPoints;
    }
}
