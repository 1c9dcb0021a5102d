/*
 * A Section subtype that carries an embedded video's settings: the video ID, start and end points
 * kept as strings, a separate YouTube start value, autoplay and caption flags, default dimensions
 * and an API key. Values arrive through the single large constructor. It passes each one to an
 * inherited or local setter, so Section's rules, such as ignoring a null image URL, still apply.
 */
package com.dorvalix.hpsmarts.data;

public class VideoSection extends Section {
	private String videoID;
	private int defaultWidth;
	private int defaultHeight;
	/**
	 * startAt and endAt are plain strings. Nothing here checks their format or that start comes
	 * before end.
	 */
	private String startAt;
	private String endAt;
	private String youTubeStart;
	private boolean autoPlay;
	private boolean captions;
	private String apiKey;
	
	/**
	 * The type code is an argument rather than fixed, so callers pass TYPE_VIDEO themselves.
	 * sortOrder is autoboxed into Section's Integer field, so it is never null for a video
	 * section.
	 */
	public VideoSection(int type, String title, String description,
			int sortOrder, int moduleID, int ID,
			boolean isNew, String newEndDate, String newLabel, String videoID,
			String startAt, String endAt, boolean autoplay, boolean captions, String youTubeStart, boolean favourite, String imageURL, String backgroundImageURL, double opacity, String apiKey) {
		setType(type);
		setTitle(title);
		setDescription(description);
		setSortOrder(sortOrder);
		setModuleID(moduleID);
		setID(ID);
		setNew(isNew);
		setNewEndDate(newEndDate);
		setNewLabel(newLabel);
		setVideoID(videoID);
		setDefaultWidth(defaultWidth);
		setDefaultHeight(defaultHeight);
		setStartAt(startAt);
		setEndAt(endAt);
		setAutoPlay(autoplay);
		setCaptions(captions);
		setYouTubeStart(youTubeStart);
		setFavourite(favourite);
		// setImageURL ignores null, so a null imageURL argument leaves the field null instead of
		// storing anything.
		setImageURL(imageURL);
		setBackgroundImageURL(backgroundImageURL);
		setOpacity(opacity);
		setApiKey(apiKey);
	}

	public String getVideoID() {
		return videoID;
	}

	public void setVideoID(String videoID) {
		this.videoID = videoID;
	}

	public int getDefaultWidth() {
		return defaultWidth;
	}

	public void setDefaultWidth(int defaultWidth) {
		this.defaultWidth = defaultWidth;
	}

	public int getDefaultHeight() {
		return defaultHeight;
	}

	public void setDefaultHeight(int defaultHeight) {
		this.defaultHeight = defaultHeight;
	}

	public String getStartAt() {
		return startAt;
	}

	public void setStartAt(String startAt) {
		this.startAt = startAt;
	}

	public String getEndAt() {
		return endAt;
	}

	public void setEndAt(String endAt) {
		this.endAt = endAt;
	}

	public boolean getAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean getCaptions() {
		return captions;
	}

	public void setCaptions(boolean captions) {
		this.captions = captions;
	}
	public String getYouTubeStart() {
		return youTubeStart;
	}
	public void setYouTubeStart(String youTubeStart) {
		this.youTubeStart = youTubeStart;
	}
	public String getApiKey() {
		return apiKey;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
}
