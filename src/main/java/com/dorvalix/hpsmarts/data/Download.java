package com.dorvalix.hpsmarts.data;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This data type extends the **BaseContentObject** and
 * represents the json objects found in the downloads
 * array of the content feed.
 *
 */
public class Download extends BaseContentObject{

    /**
     * All of the topics relating to this download
     */
    private ArrayList<Topic> topics;
    /**
     * The title of the download
     */
    private String title;
    /**
     * Stored exactly as given; blank values only turn into null in the getters.
     */
    private String imageURL;
    private String thumbImageURL;
    /**
     * The file name of the download on the server.
     */
    private String fileName;
    /**
     * The file size of the download represented as a string e.g. "1mb"
     */
    private String fileSize;
    /**
     * The file extension
     */
    private String extension;
    /**
     * The date of the download
     */
    private String date;
    /**
     * A date string format of the download
     * formatted as "16 oct 2016"
     * this is returned from the api
     */
    private String dateStr;
    /**
     * The year part from the download date
     */
    private int year;

    /**
     * These three fields only drive canShowNewImage; newLabel is stored and returned, never read
     * here.
     */
    private boolean isNew;
    private String newEndDate;
    private String newLabel;

    /**
     * The Default constructor
     */
    public Download(){

    }

    /**
     * This constructor is used to create a download object
     * @param ID
     * @param topics - All of the topics relating to this download
     * @param type - The content feed type of this object 'download'
     * @param title - The title of the download
     * @param fileName - The file name of the download on the server.
     * @param extension - The file extension
     * @param fileSize - The file size of the download represented as a string e.g. "1mb"
     * @param date - The date of the download
     * @param dateStr - A date string format of the download formatted as "16 oct 2016" this is returned from the api
     * @param originalJSON - The json this object was created from.
     * @param thumbImageURL
     * @param imageURL
     * @param isNew
     * @param newEndDate
     * @param newLabel
     */
    public Download(int ID, ArrayList<Topic> topics, String type, String title, String fileName, String extension, String fileSize,
                    String date, String dateStr, String originalJSON, String imageURL, String thumbImageURL, boolean isNew, String newEndDate, String newLabel){
        // The text setters pass a placeholder to checkNull. setDate and the image, topic and
        // new-flag setters store their values as given.
        this.setID(ID);
        this.setTopics(topics);
        this.setType(type);
        this.setTitle(title);
        this.setFileName(fileName);
        this.setFileSize(fileSize);
        this.setExtension(extension);
        this.setDate(date);
        this.setDateStr(dateStr);
        this.setOriginalJSON(originalJSON);
        this.setImageURL(imageURL);
        this.setThumbImageURL(thumbImageURL);
        this.setNew(isNew);
        this.setNewEndDate(newEndDate);
        this.setNewLabel(newLabel);

    }

    // ====== ! Accessors/Inherited methods ======= //

    /**
     * Gets the topics associated with the download
     *
     * @return the topics associated with this download
     */
    public ArrayList<Topic> getTopics() {
        return topics;
    }

    /**
     * The list is stored by reference, not copied. matchesTopicFilter needs it to be non-null.
     */
    public void setTopics(ArrayList<Topic> topics) {
        this.topics = topics;
    }

    /**
     * Gets the download title
     *
     * @return The download's title
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = checkNull(title, "No Title");
    }

    /**
     * Gets the downloads file name
     *
     * @return The downloads file name
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = checkNull(fileName, "No File name");
    }

    /**
     * Gets the downloads file size
     *
     * @return The downloads file size
     */
    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = checkNull(fileSize, "No Filesize");
    }

    /**
     * Returns the downloads file type
     *
     * @return The downloads file type
     */
    public String getFileType() {
        return this.type;
    }

    /**
     * Gets the downloads file extension
     *
     * @return The downloads file extension
     */
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = checkNull(extension, "No Extension");
    }

    /**
     * Gets the date of the download
     *
     * @return The date of the download
     */
    public String getDate() {
        return date;
    }

    /**
     * Keeps the raw string as given, null included, and derives year from its first four
     * characters, e.g. "2016-10-16 09:00:00" gives 2016. A null, shorter or non-numeric date
     * throws inside the try and sets year to 1970.
     */
    public void setDate(String date) {
        this.date = date;
        try {
            this.year = Integer.parseInt(date.substring(0,4));
        }catch (Exception e){
            this.year = 1970;
        }
    }

    /**
     * Gets the date of the resource from the api.
     *
     * @return The formatted date string of the download
     */
    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = checkNull(dateStr, "No Date");
    }


    /**
     * This method returns a integer
     * representing the year this download was released
     * @return
     *  Download released year
     */
    public int getYear() {
        return year;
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
    public String getNewEndDate(){
        return newEndDate;
    }

    public void setNewLabel(String newLabel) {
        this.newLabel = newLabel;
    }
    public String getNewLabel(){
        return newLabel;
    }
    /**
     * True only when isNew is set and there is either no end date (null or empty) or an end date
     * still in the future. Once the current time reaches the end date exactly, the image is
     * hidden.
     */
    public boolean canShowNewImage(){
        boolean canShow = true;
        if(isNew){
            if(newEndDate != null && newEndDate.length() > 0){

                try{
                    // The end date must match "yyyy-MM-dd HH:mm:ss" and is read in the device's
                    // default time zone. A new formatter is made on each call because
                    // SimpleDateFormat must not be shared across threads.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date parsedDate = formatter.parse(newEndDate);
                    Timestamp timestamp = new Timestamp(parsedDate.getTime());

                    long currentTimestamp = System.currentTimeMillis();

                    if(currentTimestamp >= timestamp.getTime()){
                        canShow = false;
                    }
                }catch (ParseException e){
                    e.printStackTrace();
                    canShow = false;
                }

            }
        }else{
            canShow = false;
        }

        return canShow;
    }

    //========== Filter methods! ===============//

    /**
     * This method takes a list of file type strings and tests the file type, returning
     * true or false based on whether the downloads file type is in the list, OR if
     * the list is empty
     *
     * @param fTypeStrings
     *      A list of type strings e.g. 'document', 'unknownType'
     * @return
     * If the document's can be shown based on the status of the file type filter section.
     */
    public boolean matchesFileTypeFilter(ArrayList<String> fTypeStrings){

        // Has the user not selected any file type filters?
        // If so, we don't need to filter documents on file type. If the user has selected any
        // file type filters we need to work out if the download's file type
        // is included in the filters
        if( fTypeStrings == null || fTypeStrings.size() == 0){
            return true;
        }else{

            	// Compares against getFileType(), which is the content feed type, not the file
            	// extension. The match is exact and case-sensitive through String.equals.
            	return fTypeStrings.contains(this.getFileType());
        }
    }

    /**
     * This method takes a list of topic IDs and tests the
     * topic IDs, returning true or false based on whether the downloads
     * topic ID matches a ID in the fTopicIDs ArrayList,
     *
     * @param fTopicIDs
     *     A list of topic filter ID's
     * @return
     * If the document's can be shown based on the status of the topic filter section.
     */
    public boolean matchesTopicFilter(ArrayList<Integer> fTopicIDs){
        // A null topics list throws here. An empty one never matches. Unlike the file type filter,
        // an empty fTopicIDs matches nothing, and a null fTopicIDs throws once there is at least
        // one topic.
        for(Topic topic : topics){
            if(fTopicIDs.contains(topic.getID())){
                return true;
            }
        }

        return false;
    }

    /**
     * A null, empty or whitespace-only URL is returned as null, so callers only need a null check.
     * A non-blank value is returned untrimmed.
     */
    public String getImageURL() {
        String path = null;
        if(imageURL != null && imageURL.trim().length() >0){
            path = imageURL;
        }
        return path;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Same blank-to-null rule as getImageURL.
     */
    public String getThumbImageURL() {
        String path = null;
        if(thumbImageURL != null && thumbImageURL.trim().length() >0){
            path = thumbImageURL;
        }
        return path;
    }

    public void setThumbImageURL(String thumbImageURL) {
        this.thumbImageURL = thumbImageURL;
    }

}
