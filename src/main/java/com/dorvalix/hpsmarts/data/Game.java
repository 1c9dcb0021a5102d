/*
 * Holds one game entry from the content feed. The constructor sends every value through a setter,
 * using the inherited setters for ID, type and original JSON. Title and description go through
 * checkNull with the fallbacks "No Title" and an empty string. The release date, date string and
 * image URL setters are private, so the constructor is the only way to set those fields.
 */
package com.dorvalix.hpsmarts.data;

public class Game extends BaseContentObject{

    private String title;
    private String description;
    private String releaseDate;
    private String dateStr;
    private String url;
    private String imageUrl;

    public Game(int ID, String type, String title, String description, String releaseDate, String dateStr, String originalJSON, String url, String imageUrl){
        this.setID(ID);
        this.setType(type);
        this.setTitle(title);
        this.setDescription(description);
        this.setReleaseDate(releaseDate);
        this.setDateStr(dateStr);
        this.setOriginalJSON(originalJSON);
        this.setUrl(url);
        this.setImageUrl(imageUrl);
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = checkNull(title, "No Title");
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = checkNull(description, "");
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * Private, like setDateStr and setImageUrl, so these values cannot change after construction.
     * The value is stored as given, with no null fallback.
     */
    private void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getDateStr() {
        return dateStr;
    }

    private void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
