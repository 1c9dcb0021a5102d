/*
 * Module holds one module's text, points, image references, completion and feedback state,
 * extra-points settings and the raw JSON it was built from. The constructor passes each argument
 * through its setter. It fixes quizID at -1 and leaves survey null until setSurvey is called.
 * canShowNewImage combines the isNew flag with an optional end time checked against the current
 * clock. The three matches*Filter methods report whether any of this module's category, range or
 * product IDs appears in a filter list.
 */
package com.dorvalix.hpsmarts.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Module
{
	private   String                type;
	private   String                title;
	private   String                strapline;
	private   String                description;
	private   int                   points;
	private   int                   sortOrder;
	/**
	 * Stored independently of categoryIDs; no code in this class keeps the single ID and the list
	 * in step.
	 */
	private   int                   categoryID;
	/**
	 * May hold null if the constructor received null; getCategoryIDs replaces a null value with an
	 * empty list and keeps it.
	 */
	private   ArrayList<Integer>    categoryIDs;
	private   int                   moduleImageID;
	private   int                   ID;
	private   String                moduleImageURL;
	private   String				carouselImageURL;
	/**
	 * Changed only through setCompleted; no method here derives completion from attemptCount or
	 * anything else.
	 */
	private   boolean               completed;
	/**
	 * Kept exactly as given; nothing in this class parses it or rebuilds fields from it.
	 */
	private   String                originalJSON;
	private   int                   quizID;
	/**
	 * Not a constructor parameter, so it reads null until setSurvey is called.
	 */
	private   Survey                survey;
	private   ArrayList<Integer>    productIDs;
	private   ArrayList<Integer>    rangeIDs;
	private   boolean               isNew;
	/**
	 * canShowNewImage reads this as "yyyy-MM-dd HH:mm:ss"; null or empty means the new badge never
	 * expires.
	 */
	private   String                newEndDate;
	private   String                newLabel;
	private   boolean               enableFeedback;
	private   boolean               rated;
	/**
	 * Stored as passed in; nothing here increments it.
	 */
	private   int                   attemptCount;
	/**
	 * Held as a plain string; unlike newEndDate, no method here parses it.
	 */
	private   String                dateStr;
	private   String        		completionPrompt;
	private   String        		feedbackPrompt;
	private   String        		internalUseText;
	private   String        		submitFeedbackText;
	/**
	 * These amounts and the three prompts below are returned by their getters whatever
	 * extraPointsEnabled holds; the flag is not consulted anywhere in this class.
	 */
	private   int                   extraPoints1st;
	private   int                   extraPoints2nd;
	private   boolean               extraPointsEnabled;
	private   String        		extraPointsStartPrompt;
	private   String        		extraPointsFirstPrompt;
	private   String        		extraPointsSecondPrompt;
	/**
	 * Read through canDisplayPoints; getPoints returns the value whether or not this is set.
	 */
	private   boolean               displayPoints;
	private   boolean               canStart;
	private   String				buttonText;
		
	/**
	 * List arguments are stored by reference, not copied, so later changes the caller makes to
	 * those lists show through the getters and filter methods.
	 */
	public Module(String type,
			      String title,
			      String strapline,
			      String description,
			      int    points,	
			      int    sortOrder,
			      int    categoryID,
			      ArrayList<Integer> categoryIDs, 
			      int    moduleImageID,
			      int    ID,
			      String moduleImageURL,
			      String carouselImageURL,
			      boolean completed,
			      String  dateStr,
			      String  originalJSON,
			      ArrayList<Integer> rangeIDs,
			      ArrayList<Integer> productIDs,
			      boolean isNew,
			      String  newEndDate,
			      String  newLabel,
			      boolean enableFeedback,
			      boolean rated,
			      String  completionPrompt, 
			      String  feedbackPrompt,
			      String  internalUseText,
			      String  submitFeedbackText,
			      boolean extraPointsEnabled,
			      int     extraPoints1st,
			      int     extraPoints2nd,
			      String  extraPointsStartPrompt,
			      String  extraPointsFirstPrompt,
			      String  extraPointsSecondPrompt,
			      int     attemptCount,
			      boolean displayPoints,
			      boolean canStart,
			      String  buttonText)
	{
		setType(type);
		setTitle(title);
	    setDescription(description);
	    setStrapline(strapline);
	    setPoints(points);
		setSortOrder(sortOrder);
		setCategoryID(categoryID);
		setCategoryIDs(categoryIDs);
		setModuleImageID(moduleImageID);
		setID(ID);
		setModuleImageURL(moduleImageURL);
		setCarouselImageURL(carouselImageURL);
		setCompleted(completed);
		setDateStr(dateStr);
		setOriginalJSON(originalJSON);
		
		// quizID has no constructor parameter; every new module reads -1 until setQuizID is
		// called.
		setQuizID(-1);
		
		setRangeIDs(rangeIDs);
		setProductIDs(productIDs);
		
		setNew(isNew);
		setNewEndDate(newEndDate);
		setNewLabel(newLabel);
		
	    setEnableFeedback(enableFeedback);		
	    setRated(rated);
	    	    
	    setCompletionPrompt(completionPrompt);
		setFeedbackPrompt(feedbackPrompt);
		setInternalUseText(internalUseText);
		setSubmitFeedbackText(submitFeedbackText);
		
		setExtraPointsEnabled(extraPointsEnabled);
		setExtraPoints1st(extraPoints1st);
    	setExtraPoints2nd(extraPoints2nd);
    	setExtraPointsStartPrompt(extraPointsStartPrompt);
    	setExtraPointsFirstPrompt(extraPointsFirstPrompt);
    	setExtraPointsSecondPrompt(extraPointsSecondPrompt);
    	
    	setAttemptCount(attemptCount);

    	setDisplayPoints(displayPoints);
    	setCanStart(canStart);
    	setButtonText(buttonText);

	}
	
	public String getType() 
	{
		return type;
	}

	public void setType(String type) 
	{
		this.type = type;
	}

	public String getTitle() 
	{
		return title;
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}

	public int getPoints() 
	{
		return points;
	}

	public void setPoints(int points) 
	{
		this.points = points;
	}

	public int getSortOrder() 
	{
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) 
	{
		this.sortOrder = sortOrder;
	}

	public int getCategoryID() 
	{
		return categoryID;
	}

	public void setCategoryID(int categoryID) 
	{
		this.categoryID = categoryID;
	}

	public int getModuleImageID() 
	{
		return moduleImageID;
	}

	public void setModuleImageID(int moduleImageID) 
	{
		this.moduleImageID = moduleImageID;
	}

	public int getID() 
	{
		return ID;
	}

	public void setID(int iD)
	{
		ID = iD;
	}

	public String getOriginalJSON() 
	{
		return originalJSON;
	}

	public void setOriginalJSON(String originalJSON) 
	{
		this.originalJSON = originalJSON;
	}

	public boolean isCompleted() 
	{
		return completed;
	}

	public void setCompleted(boolean completed) 
	{
		this.completed = completed;
	}

	public String getModuleImageURL() 
	{
		return moduleImageURL;
	}

	public void setModuleImageURL(String moduleImageURL) 
	{
		this.moduleImageURL = moduleImageURL;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public String getStrapline() 
	{
		return strapline;
	}

	public void setStrapline(String strapline) 
	{
		this.strapline = strapline;
	}
	
	public int getQuizID() 
	{
		return quizID;
	}

	public void setQuizID(int quizID) 
	{
		this.quizID = quizID;
	}
	
	public boolean isNew() 
	{
		return isNew;
	}

	public void setNew(boolean isNew) 
	{
		this.isNew = isNew;
	}

	public void setNewEndDate(String newEndDate) 
	{
		this.newEndDate = newEndDate;
	}

	public String getNewEndDate() 
	{
		return this.newEndDate;
	}

	public void setNewLabel(String newLabel) 
	{
		this.newLabel = newLabel;
	}
	
	public String getNewLabel() 
	{
		return this.newLabel;
	}
		
	/**
	 * Returns true only when isNew is set and either no end time is given or the current time is
	 * still before it. For example, an end time one hour ahead gives true; one an hour past gives
	 * false.
	 */
	public boolean canShowNewImage()
	{
		boolean result = false;
		
		if (isNew == true)
		{
			result = true;
			// A null or empty end time skips parsing entirely and leaves result true.
			if ((newEndDate != null) && (newEndDate.length() > 0))
			{
				try 
				{
					// A fresh formatter is built on each call because SimpleDateFormat is not
					// thread-safe; the text is read in the default time zone, and a string that
					// cannot be parsed throws ParseException.
					DateFormat         formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
					Date               parsedDate = formatter.parse(newEndDate);
					// The Timestamp carries the same millisecond value, so the check below is the
					// same as comparing against parsedDate.getTime().
					java.sql.Timestamp timestamp  = new java.sql.Timestamp(parsedDate.getTime());
					
					// Equality counts as expired: at the exact end millisecond the badge is
					// already hidden.
					if (System.currentTimeMillis() >= timestamp.getTime())
						result = false;
				} 
				catch (ParseException e) 
				{
					// The parse error is only printed, not rethrown, so a malformed end time hides
					// the badge.
					e.printStackTrace();
					result = false;
				}
			}
		}
		
		return result;
	}

	/**
	 * Creates and stores an empty list on first use when none was set, so items a caller adds to
	 * the returned list stay with the module.
	 */
	public ArrayList<Integer> getCategoryIDs() 
	{
		if (categoryIDs == null)
			categoryIDs = new ArrayList<Integer>();
		
		return categoryIDs;
	}

	public void setCategoryIDs(ArrayList<Integer> categoryIDs) 
	{
		this.categoryIDs = categoryIDs;
	}

	/**
	 * Same lazy empty-list rule as getCategoryIDs.
	 */
	public ArrayList<Integer> getProductIDs()
	{
		if (productIDs == null)
			productIDs = new ArrayList<Integer>();
		
		return productIDs;
	}

	public void setProductIDs(ArrayList<Integer> productIDs) 
	{
		this.productIDs = productIDs;
	}

	/**
	 * Same lazy empty-list rule as getCategoryIDs.
	 */
	public ArrayList<Integer> getRangeIDs() 
	{
		if (rangeIDs == null)
			rangeIDs = new ArrayList<Integer>();
		return rangeIDs;
	}

	public void setRangeIDs(ArrayList<Integer> rangeIDs) 
	{
		this.rangeIDs = rangeIDs;
	}

	/**
	 * Stops at the first category ID also found in the filter. For example, module IDs [3, 7] with
	 * filter [7, 9] check 3 (absent), then 7 (present), and return true. An empty filter or an
	 * empty module list returns false. contains compares Integer values with equals, and each
	 * lookup scans the filter, so cost grows with the product of both sizes.
	 */
	public boolean matchesCategoryFilter (ArrayList<Integer> fCategoryIDs) 
	{
		boolean result = false;
		
		for (Integer n : categoryIDs)
		{
			if (fCategoryIDs.contains(n))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Same any-overlap rule as matchesCategoryFilter, applied to range IDs.
	 */
	public boolean matchesRangeFilter   (ArrayList<Integer> fRangeIDs) 
	{
		boolean result = false;
		
		for (Integer n : rangeIDs)
		{
			if (fRangeIDs.contains(n))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Same any-overlap rule as matchesCategoryFilter, applied to product IDs.
	 */
	public boolean matchesProductFilter (ArrayList<Integer> fProductIDs) 
	{
		boolean result = false;
				
		for (Integer n : productIDs)
		{
			if (fProductIDs.contains(n))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}

	public Survey getSurvey() 
	{
		return survey;
	}

	public void setSurvey(Survey survey) 
	{
		this.survey = survey;
	}
	
	public String getCompletionPrompt() 
	{
		return completionPrompt;
	}

	public void setCompletionPrompt(String completionPrompt) 
	{
		this.completionPrompt = completionPrompt;
	}

	public String getFeedbackPrompt() 
	{
		return feedbackPrompt;
	}

	public void setFeedbackPrompt(String feedbackPrompt) 
	{
		this.feedbackPrompt = feedbackPrompt;
	}

	public String getInternalUseText() 
	{
		return internalUseText;
	}

	public void setInternalUseText(String internalUseText) 
	{
		this.internalUseText = internalUseText;
	}

	public String getSubmitFeedbackText() 
	{
		return submitFeedbackText;
	}

	public void setSubmitFeedbackText(String submitFeedbackText) 
	{
		this.submitFeedbackText = submitFeedbackText;
	}

	/**
	 * Reads the flag written by setEnableFeedback; the getter and setter names differ.
	 */
	public boolean feedbackIsEnabled()
	{
		return enableFeedback;
	}
	
	public void setEnableFeedback(boolean enableFeedback)
	{
		this.enableFeedback = enableFeedback;
	}
	
	public boolean isRated()
	{
		return rated;
	}
	
	public void setRated(boolean rated)
	{
		this.rated = rated;
	}

	public int getExtraPoints1st() 
	{
		return extraPoints1st;
	}

	public void setExtraPoints1st(int extraPoints1st) 
	{
		this.extraPoints1st = extraPoints1st;
	}

	public int getExtraPoints2nd() 
	{
		return extraPoints2nd;
	}

	public void setExtraPoints2nd(int extraPoints2nd) 
	{
		this.extraPoints2nd = extraPoints2nd;
	}

	public boolean isExtraPointsEnabled() 
	{
		return extraPointsEnabled;
	}

	public void setExtraPointsEnabled(boolean extraPointsEnabled) 
	{
		this.extraPointsEnabled = extraPointsEnabled;
	}

	public String getExtraPointsStartPrompt() 
	{
		return extraPointsStartPrompt;
	}

	public void setExtraPointsStartPrompt(String extraPointsStartPrompt) 
	{
		this.extraPointsStartPrompt = extraPointsStartPrompt;
	}

	public String getExtraPointsFirstPrompt() 
	{
		return extraPointsFirstPrompt;
	}

	public void setExtraPointsFirstPrompt(String extraPointsFirstPrompt) 
	{
		this.extraPointsFirstPrompt = extraPointsFirstPrompt;
	}

	public String getExtraPointsSecondPrompt() 
	{
		return extraPointsSecondPrompt;
	}

	public void setExtraPointsSecondPrompt(String extraPointsSecondPrompt) 
	{
		this.extraPointsSecondPrompt = extraPointsSecondPrompt;
	}
	
	public int getAttemptCount() 
	{
		return attemptCount;
	}

	public void setAttemptCount(int attemptCount) 
	{
		this.attemptCount = attemptCount;
	}

	public void setDateStr(String dateStr)
	{
		this.dateStr = dateStr;
	}
	
	public String getDateStr()
	{
		return this.dateStr;
	}

	public boolean canDisplayPoints() 
	{
		return displayPoints;
	}

	public void setDisplayPoints(boolean displayPoints) 
	{
		this.displayPoints = displayPoints;
	}

	/**
	 * The method shares its name with the field, which Java allows because fields and methods live
	 * in separate namespaces.
	 */
	public boolean canStart() 
	{
		return canStart;
	}

	public void setCanStart(boolean canStart) 
	{
		this.canStart = canStart;
	}
	
	public String getCarouselImageURL() 
	{
		return carouselImageURL;
	}

	public void setCarouselImageURL(String carouselImageURL) 
	{
		this.carouselImageURL = carouselImageURL;
	}
	
	public String getButtonText() 
	{
		return buttonText;
	}

	public void setButtonText(String buttonText) 
	{
		this.buttonText = buttonText;
	}
	
}
