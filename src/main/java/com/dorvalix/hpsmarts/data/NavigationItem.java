/*
 * Holds one entry of a navigation tree: a type code, an id, a sort position, a section string and
 * a title, plus optional link ids for a module, article, download topic, news topic or game, and a
 * URL. Children live in a list that is created only when first needed, then filled either by
 * handing over a whole list or by adding items one at a time. The short constructor records a
 * child count but no parent or link ids. The long constructor records the parent and link ids but
 * leaves subItemsCount at zero.
 */
package com.dorvalix.hpsmarts.data;

import java.util.ArrayList;

public class NavigationItem {

    /**
     * Named values for the type field; callers pass one of these as the first constructor
     * argument.
     */
    public static final int TYPE_NAV_ITEM = 0;
    public static final int TYPE_SUB_NAV_ITEM = 1;
    /**
     * Fixed upper-case string codes; the journey codes all start with TRAININGJOURNEY and the
     * training codes with TRAINING, so they can be told apart by prefix.
     */
    public static final String CREATE_EVENT = "CREATE_EVENT";
    public static final String JOURNEY = "TRAININGJOURNEY";
    public static final String JOURNEY_INCOMPLETE = "TRAININGJOURNEY_INCOMPLETE";
    public static final String JOURNEY_COMPLETE = "TRAININGJOURNEY_COMPLETE";
    public static final String JOURNEY_POPULAR = "TRAININGJOURNEY_POPULAR";
    public static final String TRAINING_INCOMPLETE = "TRAINING_INCOMPLETE";
    public static final String TRAINING_COMPLETE = "TRAINING_COMPLETE";
    public static final String TRAINING_POPULAR = "TRAINING_POPULAR";
    public static final String FAVOURITE = "FAVOURITE";
    public static final String TRAINING = "TRAINING";
    public static final String GAMES = "GAMES";
    public static final String SCOREBOARDS = "SCOREBOARDS";
    public static final String DOWNLOADS = "DOWNLOADS";
    public static final String NEWS = "NEWS";
    public static final String REWARDS = "REWARDS";
    public static final String SPECIALIST = "SPECIALIST";
    public static final String HELP = "HELP";
    public static final String COMPETITIONS = "COMPETITIONS";

    private int type;
    private int id;
    private int sortOrder;
    private ArrayList<NavigationItem> subItems;
    private String appSection;
    private String title;
    private int navParentID;
    /**
     * These link ids default to -1, and the short constructor never sets them, so items built with
     * it keep -1 in all five.
     */
    private int moduleID = -1;
    private int articleID = -1;
    /**
     * A stored number, separate from the real child list: addSubItem and setSubItems do not change
     * it, so it can differ from getSubItems().size().
     */
    private int subItemsCount;
    private int downloadTopicID  = -1;
    private int newsTopicID = -1;
    private int gameID = -1;
    private String url;

    /**
     * Builds an entry with a child count. It leaves navParentID at 0, the five link ids at -1 and
     * url null.
     */
    public NavigationItem(int type, int id, int sortOrder, String appSection, String title, int subItemsCount)
    {
        setType(type);
        setId(id);
        setSortOrder(sortOrder);
        setAppSection(appSection);
        setTitle(title);
        setSubItemsCount(subItemsCount);
    }

    /**
     * Builds a fully linked entry. subItemsCount is not a parameter, so it stays 0 even if
     * children are added later.
     */
    public NavigationItem(int type, int id, int sortOrder, String appSection, String title, int navParentID, int moduleID, int articleID, int downloadTopicID, int newsTopicID, int gameID, String url)
    {
        setType(type);
        setId(id);
        setSortOrder(sortOrder);
        setAppSection(appSection);
        setTitle(title);
        setNavParentID(navParentID);
        setModuleID(moduleID);
        setArticleID(articleID);
        setDownloadTopicID(downloadTopicID);
        setNewsTopicID(newsTopicID);
        setGameID(gameID);
        setUrl(url);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubItemsCount() {
        return subItemsCount;
    }

    public void setSubItemsCount(int subItemsCount) {
        this.subItemsCount = subItemsCount;
    }

    public int getModuleID() {
        return moduleID;
    }

    public void setModuleID(int moduleID) {
        this.moduleID = moduleID;
    }

    public int getArticleID() {
        return articleID;
    }

    public void setArticleID(int articleID) {
        this.articleID = articleID;
    }

    public int getDownloadTopicID() {
        return downloadTopicID;
    }

    public void setDownloadTopicID(int downloadTopicID) {
        this.downloadTopicID = downloadTopicID;
    }

    public int getNewsTopicID() {
        return newsTopicID;
    }

    public void setNewsTopicID(int newsTopicID) {
        this.newsTopicID = newsTopicID;
    }

    public int getGameID() {
        return gameID;
    }

    public void setGameID(int gameID) {
        this.gameID = gameID;
    }

    public String getAppSection() {
        return appSection;
    }

    public void setAppSection(String appSection) {
        this.appSection = appSection;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Creates the list on first call, so this never returns null. The returned list is the live
     * field, so adding to it changes this item's children directly.
     */
    public ArrayList<NavigationItem> getSubItems() {
        if (subItems == null)
        {
            subItems = new ArrayList<>();
        }
        return subItems;
    }

    /**
     * Stores the reference it is given. Passing null is allowed; the next getSubItems or
     * addSubItem call then starts a fresh empty list.
     */
    public void setSubItems(ArrayList<NavigationItem> subItems) {
        this.subItems = subItems;
    }

    /**
     * Creates the list on first use so children can be added without calling getSubItems first.
     * Duplicates are not checked, and the same item may be added twice.
     */
    public void addSubItem(NavigationItem item)
    {
        if (subItems == null)
        {
            subItems = new ArrayList<>();
        }
        subItems.add(item);
    }

    public int getNavParentID() {
        return navParentID;
    }

    public void setNavParentID(int navParentID) {
        this.navParentID = navParentID;
    }
}
