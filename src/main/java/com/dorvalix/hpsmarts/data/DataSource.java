/*
 * Caches the app's per-user data in a local SQLite database, mostly as strings keyed by a profile,
 * user, module, article, download, survey or search id. Most methods call openIfRequired first, so
 * one writable connection is opened on first use and reused until close clears the flag. Most
 * content groups share a pattern: create inserts a row, update rewrites the string for an existing
 * key, an exists check counts matching rows, and get reads one column of the first match.
 * Articles, downloads and competitions are replaced on each store and stamped with a time that the
 * cache-valid checks hold to ten minutes. Only profiles are mapped to a full object, by column
 * position.
 */
package com.dorvalix.hpsmarts.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance holds a single helper, a database handle and an open flag, so every caller that
 * shares an instance also shares its open or closed state.
 */
public class DataSource {

    // SQLDatabase instance and dbHelper instance
    private SQLiteDatabase database;
    /**
     * Supplies the connection: open asks it for a writable database and close closes it through
     * the helper, so the database field is only meaningful while dbIsOpen is true.
     */
    private MySQLiteHelper dbHelper;
    private static final String TAG = "DataSource";
    /**
     * Set by open and cleared by close; openIfRequired reads it so repeated table calls reuse the
     * same handle instead of asking the helper again.
     */
    private boolean dbIsOpen =  false;


    // Get all columns for profile
    private String[] allProfileColumns = {"_id",
            "auth", "first_name",
            "last_name", "email",
            "points", "redeemable_points",
            "pending_rewards", "qr_code",
            "profile_image_url", "md5",
            "user_type",
            "is_instructor", "rewards_enabled", "store_id",
            "lat", "lng",
            "type", "title",
            "address", "town",
            "postcode", "country_code",
            "country_name", "brand_name",
            "brand_id", "voucher_description",
            "voucher_description_plural",
            "required_points",
            "voucher_value", "voucher_store_name",
            "voucher_store_url",
            "terms",
            "terms_link", "tags",
            "specialist_enabled", "is_specialist", "specialist_notified",
            "specialist_title", "specialist_success", "specialist_tooltip",
            "password_change_prompt",
            "twitter_username", "twitter_last_prompted", "twitter_next_prompt",
            "no_twitter", "twitter_prompt_1", "twitter_prompt_2",
            "use_points", "can_redeem"};

    // Get all columns for modules
    private String[] allModulesColumns = {"_id", "modules_string", "profile_id"};

    // Get all columns for module content

    private String[] allModuleContentColumns = {"_id", "sections_string", "module_id"};

    // Get all columns for quizzes
    private String[] allQuizzesColumns = {"_id", "quiz_string", "module_id"};

    // Get all columns for favourites
    private String[] allFavouritesColumns = {"_id", "quiz_string", "profile_id"};

    // Get all columns for points history
    private String[] allPointsHistoryColumns = {"_id", "points_history_string"};


    // Get all columns for surveys
    private String[] allSurveysColumns = {"_id", "survey_string", "module_id"};


    // Get all columns for journeys
    private String[] allJourneysColumns = {"_id", "journeys_string", "profile_id"};

    /**
     * Does not call open; the connection is obtained lazily by openIfRequired the first time a
     * table method runs.
     */
    public DataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }



    /**
     * Lets table methods be called in any order without an explicit open; once the flag is set,
     * further calls do nothing until close resets it.
     */
    private  void openIfRequired()
    {
        if(!dbIsOpen)
            open();
    }



    /**
     * The flag is checked and set before the helper call, so the block runs once per open and
     * close cycle even if open is called directly several times.
     */
    public void open() throws SQLException {

        if(!dbIsOpen) {
            this.dbIsOpen = true;
            this.database = dbHelper.getWritableDatabase();
            if (!this.database.isReadOnly()) {
                // Enable foreign key constraints
                this.database.execSQL("PRAGMA foreign_keys = ON;");
            }
        }

    }

    /**
     * Closing goes through the helper rather than the database field, and clearing the flag means
     * the next table method reopens through openIfRequired.
     */
    public void close() {

        if(this.dbIsOpen) {

            this.dbIsOpen = false;
            dbHelper.close();
        }

    }


    /** ----------------
     *  PROFILE METHODS
     * ---------------- */

    public boolean createProfileEntry(Integer user_id, String auth, String first_name,
                                      String last_name,String email, Integer points,
                                      Integer redeemable_points,Integer pending_rewards,
                                      String qr_code, String profile_image_url,String md5,
                                      String user_type,String is_instructor,String rewards_enabled,
                                      Integer store_id, Double lat, Double lng,
                                      String type, String title, String address,
                                      String town,String postcode,
                                      String countryCode, String countryName,
                                      String brandName,Integer brandId,String voucherDescription,
                                      String voucherDescriptionPlural, Integer requiredPoints,
                                      Double voucherValue,
                                      String voucherStoreName,String voucherStoreURL,
                                      String terms,String termsLink, String tagsString,
                                      String specialistEnabled, String isSpecialist, String specialistNotified,
                                      String specialistSuccessTitle, String specialistSuccess, String specialistTooltip,
                                      boolean showChangePasswordPrompt, String twitterUsername, String twitterLastPrompted,
                                      String twitterNextPrompt, boolean noTwitter, String twitterPrompt1, String twitterPrompt2,
                                      boolean usePoints, boolean canRedeem
            ) {
        // Writes one full profile row whose _id is the user id given, not a value chosen by the
        // database. The parameter types matter for reading back: Java booleans are stored as 1 or
        // 0, while the string flags are stored as given. cursorToProfile decodes each kind
        // differently, so a change to a parameter's type must be matched there.
        openIfRequired();
        ContentValues values = new ContentValues();
        // Because _id is the user id, getProfile, profileIsInDatabase and updateProfileEntry can
        // address this row with that same number.
        values.put("_id", user_id);
        values.put("auth", auth);
        values.put("first_name", first_name);
        values.put("last_name", last_name);
        values.put("email", email);
        values.put("points", points);
        values.put("redeemable_points", redeemable_points);
        values.put("pending_rewards", pending_rewards);
        values.put("qr_code", qr_code);
        values.put("profile_image_url", profile_image_url);
        values.put("md5", md5);
        values.put("user_type", user_type);
        // is_instructor and rewards_enabled are strings that cursorToProfile reads with
        // Boolean.valueOf, so only the text "true" (in any case) reads back as true; for example
        // "1" would read back as false.
        values.put("is_instructor", is_instructor);
        values.put("rewards_enabled", rewards_enabled);

        values.put("store_id", store_id);
        // lat and lng are stored as doubles and read back with getDouble at positions 15 and 16.
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("type", type);
        values.put("title", title);
        values.put("address", address);
        values.put("town", town);
        values.put("postcode", postcode);

        values.put("country_code", countryCode);
        values.put("country_name", countryName);

        values.put("brand_name", brandName);
        values.put("brand_id", brandId);

        values.put("voucher_description", voucherDescription);
        values.put("voucher_description_plural", voucherDescriptionPlural);
        values.put("required_points", requiredPoints);
        values.put("voucher_value", voucherValue);

        values.put("voucher_store_name", voucherStoreName);
        values.put("voucher_store_url", voucherStoreURL);

        values.put("terms", terms);
        values.put("terms_link", termsLink);

        values.put("tags", tagsString);

        // The specialist flags are strings too and are read back with Boolean.valueOf, like
        // is_instructor.
        values.put("specialist_enabled", specialistEnabled);
        values.put("is_specialist", isSpecialist);
        values.put("specialist_notified", specialistNotified);
        values.put("specialist_title", specialistSuccessTitle);
        values.put("specialist_success", specialistSuccess);
        values.put("specialist_tooltip", specialistTooltip);

        // password_change_prompt, no_twitter, use_points and can_redeem come from Java booleans,
        // which SQLite binding stores as 1 or 0; that is why cursorToProfile compares them with
        // "1" or parses them as integers.
        values.put("password_change_prompt", showChangePasswordPrompt);

        values.put("twitter_username", twitterUsername);
        values.put("twitter_last_prompted", twitterLastPrompted);
        values.put("twitter_next_prompt", twitterNextPrompt);
        values.put("no_twitter", noTwitter);
        values.put("twitter_prompt_1", twitterPrompt1);
        values.put("twitter_prompt_2", twitterPrompt2);

        values.put("use_points", usePoints);
        values.put("can_redeem", canRedeem);
        // insert returns the new row id or -1 on failure, so the result is false only when the
        // insert failed.
        return (database.insert("profile", null, values) != -1);

    }



    /**
     * Rewrites every profile column, _id included, for the row whose _id equals user_id, so it is
     * a full replace rather than a patch: a null argument sets that column to NULL. Returns true
     * when at least one row changed; false means no profile with that id was stored, and
     * createProfileEntry is the way to add it.
     */
    public boolean updateProfileEntry(Integer user_id, String auth, String first_name,
                                      String last_name,String email, Integer points,
                                      Integer redeemable_points,Integer pending_rewards,
                                      String qr_code, String profile_image_url,String md5,
                                      String user_type,String is_instructor,String rewards_enabled,
                                      Integer store_id, Double lat, Double lng,
                                      String type, String title, String address,
                                      String town,String postcode, String countryCode,
                                      String countryName,String brandName,
                                      Integer brandId,String voucherDescription,
                                      String voucherDescriptionPlural,
                                      Integer requiredPoints,Double voucherValue,
                                      String voucherStoreName,String voucherStoreURL,
                                      String terms,String termsLink, String tagsString,
                                      String specialistEnabled,String isSpecialist,
                                      String specialistNotified, String specialistSuccessTitle,
                                      String specialistSuccess, String specialistTooltip,
                                      boolean showChangePasswordPrompt, String twitterUsername,
                                      String twitterLastPrompted, String twitterNextPrompt,
                                      boolean noTwitter, String twitterPrompt1,
                                      String twitterPrompt2, boolean usePoints, boolean canRedeem

                                      ) {
        openIfRequired();

        ContentValues values = new ContentValues();

        values.put("_id", user_id);
        values.put("auth", auth);
        values.put("first_name", first_name);
        values.put("last_name", last_name);
        values.put("email", email);
        values.put("points", points);
        values.put("redeemable_points", redeemable_points);
        values.put("pending_rewards", pending_rewards);
        values.put("qr_code", qr_code);
        values.put("profile_image_url", profile_image_url);
        values.put("md5", md5);
        values.put("user_type", user_type);
        values.put("is_instructor", is_instructor);
        values.put("rewards_enabled", rewards_enabled);

        values.put("store_id", store_id);
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("type", type);
        values.put("title", title);
        values.put("address", address);
        values.put("town", town);
        values.put("postcode", postcode);


        values.put("country_code", countryCode);
        values.put("country_name", countryName);

        values.put("brand_name", brandName);
        values.put("brand_id", brandId);

        values.put("voucher_description", voucherDescription);
        values.put("voucher_description_plural", voucherDescriptionPlural);
        values.put("required_points", requiredPoints);

        values.put("voucher_value", voucherValue);
        values.put("voucher_store_name", voucherStoreName);
        values.put("voucher_store_url", voucherStoreURL);

        values.put("terms", terms);
        values.put("terms_link", termsLink);

        values.put("tags", tagsString);

        values.put("specialist_enabled", specialistEnabled);
        values.put("is_specialist", isSpecialist);
        values.put("specialist_notified", specialistNotified);
        values.put("specialist_title", specialistSuccessTitle);
        values.put("specialist_success", specialistSuccess);
        values.put("specialist_tooltip", specialistTooltip);

        values.put("password_change_prompt", showChangePasswordPrompt);
        values.put("twitter_username", twitterUsername);
        values.put("twitter_last_prompted", twitterLastPrompted);
        values.put("twitter_next_prompt", twitterNextPrompt);
        values.put("no_twitter", noTwitter);
        values.put("twitter_prompt_1", twitterPrompt1);
        values.put("twitter_prompt_2", twitterPrompt2);

        values.put("use_points", usePoints);
        values.put("can_redeem", canRedeem);

        // The where clause is built from the same user_id that is written into _id, so the row
        // keeps its id across updates.
        return (database.update("profile", values, "_id="
                + user_id, null) > 0);

    }


    /**
     * Removes the row whose _id equals the profile's ID; if no such row exists, nothing is
     * removed. The message goes to standard output rather than to Log.
     */
    public void deleteProfile(Profile profile) {
        openIfRequired();
        long id = profile.getID();
        System.out.println("Profile deleted with id: " + id);
        database.delete("profile", "_id"
                + " = " + id, null);
    }

    /**
     * Uses the allProfileColumns projection, so the cursor's column positions match the positions
     * cursorToProfile reads. On an empty table the cursor is already past the end, the loop body
     * never runs, and an empty list is returned.
     */
    public List<Profile> getAllProfiles() {
        openIfRequired();
        List<Profile> profiles = new ArrayList<Profile>();

        Cursor cursor = database.query("profile",
                allProfileColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Profile profile = cursorToProfile(cursor);
            profiles.add(profile);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return profiles;
    }

    /**
     * Uses SELECT *, so cursorToProfile's positional reads depend on the table's own column order
     * matching allProfileColumns. The read assumes a row with this id exists; profileIsInDatabase
     * is the companion check.
     */
    public Profile getProfile(int id) {
        Profile profile = null;
        openIfRequired();
        String sql = "SELECT * FROM profile WHERE _id =" + id;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor !=null) {
            cursor.moveToFirst();
            profile = cursorToProfile(cursor);
            cursor.close();
        }

        return profile;
    }


// Use method to check if a profile exists in the profile table
    public boolean profileIsInDatabase(int id) {
        // result starts true and turns false only when the count is below one, so one or more rows
        // with this _id report true.
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM profile WHERE _id =" + id;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }

    /**
     * Finds a profile by its md5 value, which is bound as a query argument. String.valueOf turns a
     * null md5_ into the text "null", so a null argument searches for that literal.
     */
    public boolean profileIsCached(String md5_) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM profile WHERE md5 = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(md5_)});
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }


    /**
     * Same md5 lookup as profileIsCached, but maps the first matching row to a Profile;
     * profileIsCached reports whether such a row exists, which this read assumes.
     */
    public Profile loginFromCache(String md5_) {
        Profile profile = null;
        openIfRequired();
        String sql = "SELECT * FROM profile WHERE md5 = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(md5_)});
        if (cursor !=null) {
            cursor.moveToFirst();
            profile = cursorToProfile(cursor);
            cursor.close();
        }

        return profile;
    }


    /**
     * Maps a row by position alone, so the order in allProfileColumns, from 0 for _id to 49 for
     * can_redeem, is the contract for both the projection query and the SELECT * queries. The
     * constructor takes positions 0 to 34 plus 48 and 49; positions 35 to 47 are applied through
     * setters afterwards. A new column has to be added to the list, the table and these indexes
     * together.
     */
    private Profile cursorToProfile(Cursor cursor) {

        // Positions 12 and 13 pass through Boolean.valueOf, which gives true only for the text
        // "true"; positions 48 and 49 instead compare with "1", matching how booleans are written
        // by createProfileEntry.
        Profile profile = (new Profile(
                cursor.getInt(0), cursor.getString(1),cursor.getString(2),
                cursor.getString(3),cursor.getString(4),cursor.getInt(5),
                cursor.getInt(6),cursor.getInt(7),cursor.getString(8),
                cursor.getString(9),cursor.getString(10),cursor.getString(11),
                Boolean.valueOf(cursor.getString(12)),Boolean.valueOf(cursor.getString(13)),
                cursor.getInt(14),
                cursor.getDouble(15),cursor.getDouble(16),
                cursor.getString(17),cursor.getString(18),
                cursor.getString(19),cursor.getString(20),
                cursor.getString(21),cursor.getString(22),
                cursor.getString(23),cursor.getString(24),
                cursor.getInt(25),cursor.getString(26),cursor.getString(27),
                cursor.getInt(28),cursor.getDouble(29),cursor.getString(30),
                cursor.getString(31),cursor.getString(32),cursor.getString(33),
                cursor.getString(34),cursor.getString(48).equals("1"),
                cursor.getString(49).equals("1")
        ));

        // The specialist flags were stored as strings, so Boolean.valueOf is used: "true" gives
        // true, while "1" or a NULL column gives false.
        profile.setSpecialistEnabled(Boolean.valueOf(cursor.getString(35)));
        profile.setIsSpecialist(Boolean.valueOf(cursor.getString(36)));
        profile.setSpecialistNotified(Boolean.valueOf(cursor.getString(37)));
        profile.setSpecialistSuccessTitle(cursor.getString(38));
        profile.setSpecialistSuccess(cursor.getString(39));
        profile.setSpecialistTooltip(cursor.getString(40));
        // Putting "1" first makes a NULL column read as false; the stored value is 1 or 0 because
        // it was written from a boolean.
        profile.setShowChangePasswordPrompt("1".equals(cursor.getString(41)));
        profile.setTwitterUsername(cursor.getString(42));
        profile.setTwitterLastPrompted(cursor.getString(43));
        profile.setTwitterNextPrompt(cursor.getString(44));

        // no_twitter is stored as "0" / "1"
        String noTwitterString = cursor.getString(45);
        // Only a parsed value of 1 counts as true, so for example "0" gives false; the column must
        // hold numeric text for Integer.valueOf to succeed.
        int noTwitter = Integer.valueOf(noTwitterString);
        profile.setNoTwitter(noTwitter == 1);

        profile.setTwitterPrompt1(cursor.getString(46));
        profile.setTwitterPrompt2(cursor.getString(47));
        // Logs the raw text of positions 48 and 49 under the tag DATABASE, which shows whether the
        // column holds 1, 0 or something else.
        Log.d("DATABASE", "use points: " + cursor.getString(48));
        Log.d("DATABASE", "can redeem: " + cursor.getString(49));


        return profile;
    }

    /** ---------------
     *  MODULES METHODS
     * --------------- */

    public long createModulesEntry(String modules_string, int profileId) {
        // Returns the raw insert result, the new row id or -1 on failure. It does not look for an
        // existing row for the profile; modulesAreInDatabase is the check and updateModulesEntry
        // the way to refresh a stored list.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("modules_string", modules_string);
        values.put("profile_id", profileId);
        long insertId = database.insert("modules", null,
                values);
        return insertId;
    }


    /**
     * Changes only modules_string for rows of that profile and returns how many rows changed, so 0
     * means nothing was stored for it yet. The profile id is written into the where clause inside
     * quotes.
     */
    public long updateModulesEntry(String modules_string, int profileId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("modules_string", modules_string);
        long updatedRows = database.update("modules", values, "profile_id"
                + "= '" + profileId + "'", null);
        return updatedRows;
    }


    /**
     * Deletes by the row's own _id, not by profile id, so a caller needs the row id that
     * createModulesEntry returned.
     */
    public void deleteModules(int id) {
        openIfRequired();
        System.out.println("Modules deleted with id: " + id);
        database.delete("modules", "_id"
                + " = " + id, null);
    }

    /**
     * Reads position 1 of the first row for the profile, which is modules_string in the order
     * given by allModulesColumns. The read assumes a row exists; modulesAreInDatabase is the
     * companion check.
     */
    public String getModules(int profileId)
    {
        String moduleString = null;
        openIfRequired();
        String query = "SELECT * FROM modules WHERE profile_id = " + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            moduleString = cursor.getString(1);
            cursor.close();
        }
        return moduleString;
    }

    /**
     * Lets a caller choose between createModulesEntry and updateModulesEntry; true for one or more
     * rows with this profile id.
     */
    public boolean modulesAreInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM modules WHERE profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }

    /** ---------------
     * popular modules
     *--------------- */

    public long createPopularModulesEntry(String modules_string, int profileId) {
        // Same scheme as createModulesEntry but against popular_modules, so a profile's popular
        // list is stored apart from its own modules list.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("modules_string", modules_string);
        values.put("profile_id", profileId);
        long insertId = database.insert("popular_modules", null,
                values);
        return insertId;
    }


    /**
     * Updates popular_modules rows for the profile and returns the count changed, 0 when none is
     * stored yet.
     */
    public long updatePopularModulesEntry(String modules_string, int profileId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("modules_string", modules_string);
        long updatedRows = database.update("popular_modules", values, "profile_id"
                + "= '" + profileId + "'", null);
        return updatedRows;
    }


    /**
     * Deletes from popular_modules by the row's _id, not by profile id.
     */
    public void deletePopularModules(int id) {
        openIfRequired();
        System.out.println("Modules deleted with id: " + id);
        database.delete("popular_modules", "_id"
                + " = " + id, null);
    }

    /**
     * Reads position 1 of the first popular_modules row for the profile and assumes such a row
     * exists, as popularModulesAreInDatabase reports.
     */
    public String getPopularModules(int profileId)
    {
        String moduleString = null;
        openIfRequired();
        String query = "SELECT * FROM popular_modules WHERE profile_id = " + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            moduleString = cursor.getString(1);
            cursor.close();
        }
        return moduleString;
    }

    /**
     * True for one or more popular_modules rows with this profile id.
     */
    public boolean popularModulesAreInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM popular_modules WHERE profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }




    /** -------------------
     *  MODULE CONTENT METHODS
     * ------------------- */

    public boolean createModuleContentEntry(String sections_string, int moduleId) {
        // Stores one module's section text keyed by module_id; returns true unless insert reports
        // -1.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("sections_string", sections_string);
        values.put("module_id", moduleId);
        return (database.insert("module_content", null,
                values) != -1);


    }


    /**
     * Matches on module_id rather than _id, so content is addressed by the module it belongs to;
     * true when at least one row changed.
     */
    public boolean updateModuleContentEntry(String sections_string, int moduleId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("sections_string", sections_string);
        return (database.update("module_content", values, "module_id"
                + "=" + moduleId, null) > 0 );


    }


    /**
     * Deletes by the module_content row's _id, unlike the update and read methods, which match on
     * module_id.
     */
    public void deleteModuleContent(int id) {
        openIfRequired();
        System.out.println("Modules deleted with id: " + id);
        database.delete("module_content", "_id"
                + " = " + id, null);
    }

    /**
     * Position 1 is sections_string in the order of allModuleContentColumns; the read assumes
     * moduleContentIsInDatabase would report true for this module.
     */
    public String getModuleContent(int moduleId)
    {
        String moduleContentString = null;
        openIfRequired();
        String query = "SELECT * FROM module_content WHERE module_id = " + moduleId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            moduleContentString = cursor.getString(1);
            cursor.close();
        }
        return moduleContentString;
    }

    /**
     * Despite the parameter name, id is compared with module_id, the same key the read and update
     * methods use.
     */
    public boolean moduleContentIsInDatabase(int id) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM module_content WHERE module_id =" + id;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }

    /**-------------------------
     * ARTICLES METHODS
    *----------------------------- */

    public boolean storeArticlesRaw(int profileId, String rawArticles) {
        // Replaces the profile's cached list: the old row is deleted before the insert, so each
        // store leaves a single fresh row whose timestamp records when it was written. That
        // timestamp, milliseconds since the epoch from Date.getTime, is what articleCacheValid
        // measures age against.
        openIfRequired();
        ContentValues values = new ContentValues();
        // The time is taken once, before the delete and insert, and stored with the new row.
        Date dt = new Date();
        long ts = dt.getTime();
        //delete old list
        database.delete("articles", "article_profile_id" + "=" +profileId, null );
        values.put("article_string", rawArticles);
        values.put("article_profile_id", profileId);
        values.put("article_timestamp", ts);

        // insert returns -1 on failure, so any real row id makes this true.
        return (database.insert("articles", null, values) > -1);
    }

    /**
     * True only when a row exists and its age is under maxAge minutes. The limit is 60 * 10 * 1000
     * = 600,000 ms; a row stored at 1,000,000 ms and checked at 1,500,000 ms has age 500,000 and
     * is valid, while at 1,700,000 ms its age is 700,000 and it is stale. With no row the result
     * stays false, so an empty cache counts as invalid.
     */
    public boolean articleCacheValid(int profileId){
        openIfRequired();
        boolean ret = false;
        long maxAge = 10; // minutes
        String query = "SELECT " + "article_timestamp" + " FROM " + "articles"
                + " WHERE " + "article_profile_id" + "=" + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            Date dt = new Date();
            long ts = dt.getTime();

            long age = ts - cursor.getLong(0);
            // The comparison is strict, so an age of exactly 600,000 ms is already stale.
            if( age < (60 * maxAge * 1000))
                ret= true;
            else
                ret = false;
            cursor.close();
        }
        return ret;

    }


    /**
     * Selecting just article_string makes position 0 that column whatever the table layout. The
     * count is checked before reading, so a profile with no row gives null. The timestamp is not
     * consulted; articleCacheValid is the separate freshness test.
     */
    public String getArticlesRaw(int profileId) {
        openIfRequired();
        String query = "SELECT " + "article_string" + " FROM " + "articles"
                  + " WHERE " + "article_profile_id" + "=" + profileId;
        Cursor cursor = database.rawQuery(query , null);
        String result=null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result=cursor.getString(0);
            cursor.close();
        }
        return result;
    }


    // deal with article content

    public boolean storeArticleContentRaw(int articleId, String rawArticleContent) {
        // Same delete-then-insert replace, keyed by article id instead of profile, and with no
        // timestamp, so stored article content has no expiry check in this class.
        openIfRequired();
        ContentValues values = new ContentValues();
        //delete old list
        database.delete("article_content", "article_id" + "=" +articleId, null );
        values.put("article_id", articleId);
        values.put("article_string", rawArticleContent);
        return (database.insert("article_content", null, values) > -1);
    }

    /**
     * Returns null when nothing is stored for the article, because the count is checked before
     * reading position 0.
     */
    public String getArticleContentRaw(int articleId) {
        openIfRequired();
        String query = "SELECT " + "article_string" + " FROM " + "article_content"
                + " WHERE " + "article_id" + " = " + articleId;
        Cursor cursor = database.rawQuery(query , null);
        String result=null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result=cursor.getString(0);
            cursor.close();
        }
        return result;
    }



    /**
     * True for any stored row regardless of age; articleCacheValid is the method that also applies
     * the ten-minute limit.
     */
    public boolean articlesAreInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM articles WHERE article_profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }

    /**-------------------------
     * DOWNLOADS METHODS
     *----------------------------- */

    public boolean storeDownloadsRaw(int profileId, String rawDownloads) {
        // Replaces the profile's download list the same way storeArticlesRaw does for articles,
        // deleting the old row first and stamping the new one with the current time in
        // milliseconds.
        openIfRequired();
        ContentValues values = new ContentValues();
        Date dt = new Date();
        long ts = dt.getTime();
        //delete old list
        database.delete("downloads", "download_profile_id" + "=" +profileId, null );
        values.put("download_string", rawDownloads);
        values.put("download_profile_id", profileId);
        values.put("download_timestamp", ts);

        // True for any row id; false only when insert reports -1.
        return (database.insert("downloads", null, values) > -1);
    }

    /**
     * Same ten-minute rule as articleCacheValid, applied to download_timestamp: for example, a row
     * written 9 minutes ago (540,000 ms) is valid and one written 11 minutes ago (660,000 ms) is
     * not. No row means false.
     */
    public boolean downloadCacheValid(int profileId){
        openIfRequired();
        boolean ret = false;
        long maxAge = 10; // minutes
        String query = "SELECT " + "download_timestamp" + " FROM " + "downloads"
                + " WHERE " + "download_profile_id" + "=" + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            Date dt = new Date();
            long ts = dt.getTime();

            long age = ts - cursor.getLong(0);
            if( age < (60 * maxAge * 1000))
                ret= true;
            else
                ret = false;
            cursor.close();
        }
        return ret;

    }


    /**
     * Returns download_string at position 0, or null when the profile has no row; freshness is not
     * checked here.
     */
    public String getDownloadsRaw(int profileId) {
        openIfRequired();
        String query = "SELECT " + "download_string" + " FROM " + "downloads"
                + " WHERE " + "download_profile_id" + "=" + profileId;
        Cursor cursor = database.rawQuery(query , null);
        String result=null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result=cursor.getString(0);
            cursor.close();
        }
        return result;
    }


    // deal with download content

    public boolean storeDownloadContentRaw(int downloadId, String rawDownloadContent) {
        // Replaces the stored content of one download, keyed by download_id; no timestamp is
        // written, so this content never expires here.
        openIfRequired();
        ContentValues values = new ContentValues();
        //delete old list
        database.delete("download_content", "download_id" + "=" +downloadId, null );
        values.put("download_id", downloadId);
        values.put("download_string", rawDownloadContent);
        return (database.insert("download_content", null, values) > -1);
    }

    /**
     * Null when nothing is stored for the download id; otherwise the first row's download_string.
     */
    public String getDownloadContentRaw(int downloadId) {
        openIfRequired();
        String query = "SELECT " + "download_string" + " FROM " + "download_content"
                + " WHERE " + "download_id" + " = " + downloadId;
        Cursor cursor = database.rawQuery(query , null);
        String result=null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result=cursor.getString(0);
            cursor.close();
        }
        return result;
    }



    /**
     * True for one or more download rows of the profile, whatever their age.
     */
    public boolean downloadsAreInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM downloads WHERE download_profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }


    /** -----------------------
     *  Download Topics Methods
     * ---------------------- */

    public String getDownloadsTopics(int profileId)
    {
        // Reads only download_topics_string, so position 0 is that column; null when the profile
        // has no topics row.
        openIfRequired();
        String query = "SELECT " + "download_topics_string" + " FROM " + "download_topics"
                + " WHERE " + "download_profile_id" + "=" + profileId;
        Cursor cursor = database.rawQuery(query , null);
        String result=null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result=cursor.getString(0);
            cursor.close();
        }
        return result;
    }

    /**
     * Delete-then-insert replace of the topics row for the profile; with no timestamp stored,
     * topics are never judged stale by this class.
     */
    public boolean storeDownloadTopicsRaw(int profileId, String topicsString)
    {
        openIfRequired();
        ContentValues values = new ContentValues();
        //delete old list
        database.delete("download_topics", "download_profile_id" + "=" +profileId, null );
        values.put("download_topics_string", topicsString);
        values.put("download_profile_id", profileId);
        return (database.insert("download_topics", null, values) > -1);
    }


    /**
     * True for one or more download_topics rows of the profile.
     */
    public boolean downloadTopicsAreInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM download_topics WHERE download_profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }


    /**-------------------------
     * COMPETITIONS METHODS
     *----------------------------- */

    public void deleteCompetitionData(int profileId)
    {
        // Removes every competition row for the profile; storeCompetitionsRaw reuses it, so
        // clearing and replacing delete the same rows.
        openIfRequired();
        database.delete("competitions", "competition_profile_id" + "=" +profileId, null );
    }


    /**
     * Same replace-and-timestamp scheme as articles, with the delete routed through
     * deleteCompetitionData.
     */
    public boolean storeCompetitionsRaw(int profileId, String rawCompetitions) {
        openIfRequired();
        ContentValues values = new ContentValues();
        Date dt = new Date();
        long ts = dt.getTime();
        //delete old list
        deleteCompetitionData(profileId);
        values.put("competition_string", rawCompetitions);
        values.put("competition_profile_id", profileId);
        values.put("competition_timestamp", ts);

        return (database.insert("competitions", null, values) > -1);
    }

    /**
     * The ten-minute window again, on competition_timestamp: age = now minus stored time, valid
     * while below 600,000 ms, and false when no row exists.
     */
    public boolean competitionCacheValid(int profileId){
        openIfRequired();
        boolean ret = false;
        long maxAge = 10; // minutes
        String query = "SELECT " + "competition_timestamp" + " FROM " + "competitions"
                + " WHERE " + "competition_profile_id" + "=" + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            Date dt = new Date();
            long ts = dt.getTime();

            long age = ts - cursor.getLong(0);
            if( age < (60 * maxAge * 1000))
                ret= true;
            else
                ret = false;
            cursor.close();
        }
        return ret;

    }


    /**
     * Returns competition_string at position 0, or null when the profile has no row; it does not
     * check freshness.
     */
    public String getCompetitionsRaw(int profileId) {
        openIfRequired();
        String query = "SELECT " + "competition_string" + " FROM " + "competitions"
                + " WHERE " + "competition_profile_id" + "=" + profileId;
        Cursor cursor = database.rawQuery(query , null);
        String result=null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result=cursor.getString(0);
            cursor.close();
        }
        return result;
    }


    /** ---------------------
     * QUIZ METHODS
     * --------------------- */

    public boolean createQuizzesEntry(int quiz_id, String quizString, int moduleId) {
        // A quiz is identified by the pair quiz_id and module_id, and no _id is supplied, so the
        // same quiz id can be stored once for each module.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("quiz_id", quiz_id);
        values.put("quiz_string", quizString);
        values.put("module_id", moduleId);
        return (database.insert("quizzes", null,
                values) != -1);

    }

    /**
     * Rewrites the row matching both quiz_id and module_id; returns false when that pair is not
     * stored.
     */
    public boolean updateQuizzesEntry(int quiz_id, String quizString, int moduleId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("quiz_id", quiz_id);
        values.put("quiz_string", quizString);
        values.put("module_id", moduleId);
        return (database.update("quizzes", values,"quiz_id"
                + "=" + quiz_id + " and " + "module_id"
                + "=" + moduleId, null
        ) > 0);
    }


    /**
     * Deletes by _id, which createQuizzesEntry does not set, unlike the quiz_id and module_id pair
     * the other quiz methods use.
     */
    public void deleteQuiz(int id) {
        openIfRequired();
        System.out.println("Modules deleted with id: " + id);
        database.delete("quizzes", "_id"
                + " = " + id, null);
    }

    /**
     * Reads position 1 of the first row for the pair; the table layout has to put quiz_string
     * there, and the read assumes quizIsInDatabase would report true.
     */
    public String getQuiz(int quiz_id, int moduleId)
    {
        String quizString = null;
        openIfRequired();
        String query = "SELECT * FROM quizzes WHERE quiz_id = " + quiz_id
                + " and " + "module_id"
                + "=" + moduleId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            quizString = cursor.getString(1);
            cursor.close();
        }
        return quizString;
    }

    /**
     * True for one or more rows matching both quiz_id and module_id.
     */
    public boolean quizIsInDatabase(int quiz_id, int moduleId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM quizzes WHERE quiz_id = " + quiz_id
                + " and " + "module_id"
                + "=" + moduleId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }


    /** ----------------------
     *  FAVOURITES METHODS
     * ---------------------- */

    public long createFavouritesEntry(String favouriteString, int profileId) {
        // The favourites text goes into a column named quiz_string, the same name
        // allFavouritesColumns lists; returns the new row id or -1.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("quiz_string", favouriteString);
        values.put("profile_id", profileId);
        long insertId = database.insert("Favourites", null,
                values);
        return insertId;
    }


    /**
     * Rewrites quiz_string for the profile's favourites rows and returns the number changed, 0
     * when none is stored.
     */
    public long updateFavouritesEntry(String favouritesString, int profileId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("quiz_string", favouritesString);
        long updatedRows = database.update("Favourites", values, "profile_id"
                + "= '" + profileId + "'", null);
        return updatedRows;
    }


    /**
     * Does not call openIfRequired itself, so the connection must already have been opened on this
     * instance by an earlier call.
     */
    public void deleteFavourites(int id) {
        System.out.println("Favourites deleted with id: " + id);
        database.delete("Favourites", "_id"
                + " = " + id, null);
    }

    /**
     * Reads position 1, quiz_string in the order of allFavouritesColumns, from the first row for
     * the profile; the read assumes favouritesAreInDatabase would report true.
     */
    public String getFavourites(int profile_id)
    {
        String favouritesString = null;
        openIfRequired();
        String query = "SELECT * FROM Favourites WHERE profile_id = " + profile_id;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            favouritesString = cursor.getString(1);
            cursor.close();
        }
        return favouritesString;
    }

    /**
     * Despite the parameter name, id is matched against profile_id, the same key the other
     * favourites methods use.
     */
    public boolean favouritesAreInDatabase(int id) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM Favourites WHERE profile_id =" + id;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }


    /** -------------
     *   SCORES METHODS
     * ------------- */

    public long createScoresEntry(String scoresString, int user_id) {
        // Uses the user id as _id, giving one scores row per user; update, delete, read and the
        // exists check all key on _id as well.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("scores_string", scoresString);
        values.put("_id", user_id);
        long insertId = database.insert("scores", null,
                values);
        return insertId;
    }




    /**
     * Returns the number of rows changed, 0 when the user has no scores row yet.
     */
    public long updateScoresEntry(String scoresString, int user_id) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("scores_string", scoresString);
        long updatedRows = database.update("scores", values, "_id"
                + "=" + user_id, null);
        return updatedRows;
    }


    /**
     * Deletes the user's scores row by _id, the same key createScoresEntry wrote.
     */
    public void deleteScores(int id) {
        openIfRequired();
        System.out.println("Points History deleted with id: " + id);
        database.delete("scores", "_id"
                + " = " + id, null);
    }

    /**
     * Position 1 is read as the scores text from the row with this _id; the read assumes
     * scoresAreInDatabase would report true.
     */
    public String getScores(int user_id)
    {
        String scoresString = null;
        openIfRequired();
        String query = "SELECT * FROM scores WHERE _id = " + user_id;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            scoresString = cursor.getString(1);
            cursor.close();
        }
        return scoresString;
    }

    /**
     * True when a scores row with this _id exists.
     */
    public boolean scoresAreInDatabase(int id) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM scores WHERE _id =" + id;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }



    /** -----------------------------
     *   POINTS HISTORY METHODS
     * ----------------------------- */


    public long createPointsHistoryEntry(String pointsHistoryString, int user_id) {
        // Same one-row-per-user scheme as scores: the user id becomes _id, and the order in
        // allPointsHistoryColumns puts the text at position 1.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("points_history_string", pointsHistoryString);
        values.put("_id", user_id);
        long insertId = database.insert("points_history", null,
                values);
        return insertId;
    }




    /**
     * Returns rows changed; 0 means no points history is stored for the user yet.
     */
    public long updatePointsHistoryEntry(String pointsHistoryString, int user_id) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("points_history_string", pointsHistoryString);
        long updatedRows = database.update("points_history", values, "_id"
                + "=" + user_id, null);
        return updatedRows;
    }


    /**
     * Deletes the user's points history row by _id.
     */
    public void deletePointsHistory(int id) {
        openIfRequired();
        System.out.println("Points History deleted with id: " + id);
        database.delete("points_history", "_id"
                + " = " + id, null);
    }

    /**
     * Reads position 1, points_history_string, from the user's row; the read assumes
     * pointsHistoryIsInDatabase would report true.
     */
    public String getPointsHistory(int user_id)
    {
        String pointsHistoryString = null;
        openIfRequired();
        String query = "SELECT * FROM points_history WHERE _id = " + user_id;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            pointsHistoryString = cursor.getString(1);
            cursor.close();
        }
        return pointsHistoryString;
    }

    /**
     * True when a points history row with this _id exists.
     */
    public boolean pointsHistoryIsInDatabase(int id) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM points_history WHERE _id =" + id;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }

    /** -----------------------------
     *   SURVEYS METHODS
     * ----------------------------- */

    public boolean createSurveysEntry(int surveyId, String surveyString, int moduleId) {
        // The survey id is used as _id and module_id links it to a module; rows with module_id 0
        // are the ones getFirstGeneralSurvey and generalSurveyIsInDatabase select.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("_id", surveyId);
        values.put("survey_string", surveyString);
        values.put("module_id", moduleId);
        return (database.insert("surveys", null, values) != -1);

    }


    /**
     * Matches both _id and module_id, so if the stored survey has a different module nothing
     * changes and false is returned even though the _id exists.
     */
    public boolean updateSurveysEntry(int surveyId, String surveyString, int moduleId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("_id", surveyId);
        values.put("survey_string", surveyString);
        values.put("module_id", moduleId);
        return ( database.update("surveys", values, "_id"
                + "=" + surveyId + " and " + "module_id"  + "=" + moduleId, null) > 0);
    }


    /**
     * Deletes by survey id alone, whatever module the survey is attached to.
     */
    public void deleteSurvey(int surveyId) {
        openIfRequired();
        System.out.println("Surveys deleted with id: " + surveyId);
        database.delete("surveys", "_id"
                + " = " + surveyId, null);
    }

    /**
     * Looks up by survey id; position 1 is survey_string in the order of allSurveysColumns, and
     * the read assumes surveyIsInDatabase would report true.
     */
    public String getSurvey(int surveyId)
    {
        String surveyString = null;
        openIfRequired();
        String query = "SELECT * FROM surveys WHERE _id=" + surveyId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            surveyString = cursor.getString(1);
            cursor.close();
        }
        return surveyString;
    }

    /**
     * Returns the first survey found for the module; the query has no ORDER BY, so if several
     * surveys share a module, which one comes back is up to SQLite.
     */
    public String getSurveyForModule(int moduleId)
    {
        String surveyString = null;
        openIfRequired();
        String query = "SELECT * FROM surveys WHERE " + "module_id" + "=" + moduleId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            surveyString = cursor.getString(1);
            cursor.close();
        }
        return surveyString;
    }

    /**
     * Selects rows with module_id 0; LIMIT 1 without ORDER BY means first is whichever such row
     * SQLite returns first.
     */
    public String getFirstGeneralSurvey()
    {
        String surveyString = null;
        openIfRequired();
        String query = "SELECT * FROM surveys WHERE " + "module_id" + "= 0 LIMIT 1";
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            surveyString = cursor.getString(1);
            cursor.close();
        }
        return surveyString;
    }

    /**
     * True when a survey with this _id exists, in any module.
     */
    public boolean surveyIsInDatabase(int surveyId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM surveys WHERE _id=" + surveyId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }


    /**
     * Checks by module id rather than survey id; any number of matching surveys reports true.
     */
    public boolean moduleSurveyIsInDatabase(int id) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM surveys WHERE " + "module_id" + "=" + id;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }

    /**
     * LIMIT 1 caps the count at one, which is enough for the yes or no answer.
     */
    public boolean generalSurveyIsInDatabase() {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM surveys WHERE " + "module_id" + "= 0 LIMIT 1";
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }

    /** -----------------------------
     *   SEARCH RESULTS
     * ----------------------------- */

    public boolean createSearchResultEntry(String searchString, String searchResultString) {
        // update the record if it exists, otherwise add it
        boolean result = true;
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("search_string", searchString);
        values.put("search_results_string" , searchResultString);

        // The existence check and the write are separate queries; the values built above are used
        // only by the insert branch, since the update method builds its own.
        if (searchResultIsInDatabase(searchString)){
            result = updateSearchResultEntry(searchString, searchResultString);
        }else{
            // insert returns -1 on failure, so result is false only in that case.
            boolean success = ( database.insert("search_results", null, values) != -1);
            if (success) { result = true;} else { result = false;}
        }
        return result;
    }

    /**
     * Rows are keyed by the search text itself, bound as an argument; writing search_string again
     * with the same text leaves the key unchanged. True when at least one row changed.
     */
    public boolean updateSearchResultEntry(String searchString, String searchResultString) {
        //update an an existing set of search results
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("search_string", searchString);
        values.put("search_results_string", searchResultString);
        return (database.update("search_results", values,"search_string"
                            + "=?", new String[]{String.valueOf(searchString)}) > 0);
    }



    /**
     * LIMIT 1 returns a single row, and position 1 is read as its results text; the read assumes
     * searchResultIsInDatabase would report true for the same text.
     */
    public String getSearchResult(String searchString) {
        String resultsString = null;
        openIfRequired();
        String query = "SELECT * FROM search_results WHERE " + "search_string" +
                "=? LIMIT 1";
        Cursor cursor = database.rawQuery(query , new String[]{String.valueOf(searchString)});
        if (cursor !=null) {
            cursor.moveToFirst();
            resultsString = cursor.getString(1);
            cursor.close();
        }

        return resultsString;
    }

    /**
     * Matches the search text exactly through a bound argument; any number of matches reports
     * true.
     */
    public boolean searchResultIsInDatabase(String searchString) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM search_results WHERE " + "search_string" +
                "=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(searchString)});
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }

    /** -----------------------------
     *   JOURNEYS METHODS
     * ----------------------------- */


    public long createJourneysEntry(String journeysString, int profileId) {
        // Stores the journeys text with its profile id and returns the new row id or -1;
        // journeysAreInDatabase is the existence check.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("journeys_string", journeysString);
        values.put("profile_id", profileId);
        long insertId = database.insert("journeys", null, values);
        return insertId;
    }


    /**
     * Returns the number of journeys rows rewritten for the profile, 0 when none is stored.
     */
    public long updateJourneysEntry(String journeysString, int profileId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("journeys_string", journeysString);
        long updatedRows = database.update("journeys", values, "profile_id"
                + "= '" + profileId + "'", null);
        return updatedRows;
    }


    /**
     * Deletes by the journeys row's own _id rather than by profile.
     */
    public void deleteJourneys(int id) {
        openIfRequired();
        System.out.println("Journeys deleted with id: " + id);
        database.delete("journeys", "_id"
                + " = " + id, null);
    }

    /**
     * Position 1 is journeys_string in the order of allJourneysColumns; the read assumes
     * journeysAreInDatabase would report true.
     */
    public String getJourneys(int profileId)
    {
        String journeysString = null;
        openIfRequired();
        String query = "SELECT * FROM journeys WHERE profile_id = " + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            journeysString = cursor.getString(1);
            cursor.close();
        }
        return journeysString;
    }

    /**
     * True for one or more journeys rows of the profile.
     */
    public boolean journeysAreInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM journeys WHERE profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }



    /** -----------------------------------
     * POPULAR JOURNEYS
     * ------------------------------------ */


    public long createPopularJourneysEntry(String journeysString, int profileId) {
        // Same scheme as createJourneysEntry but against popular_journeys, so the popular list is
        // stored apart from the profile's own journeys.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("journeys_string", journeysString);
        values.put("profile_id", profileId);
        long insertId = database.insert("popular_journeys", null, values);
        return insertId;
    }


    /**
     * Returns the number of popular_journeys rows rewritten for the profile, 0 when none exist.
     */
    public long updatePopularJourneysEntry(String journeysString, int profileId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("journeys_string", journeysString);
        long updatedRows = database.update("popular_journeys", values, "profile_id"
                + "= '" + profileId + "'", null);
        return updatedRows;
    }


    /**
     * Deletes from popular_journeys by the row's _id.
     */
    public void deletePopularJourneys(int id) {
        openIfRequired();
        System.out.println("Journeys deleted with id: " + id);
        database.delete("popular_journeys", "_id"
                + " = " + id, null);
    }

    /**
     * Reads position 1 of the first popular_journeys row for the profile and assumes one exists.
     */
    public String getPopularJourneys(int profileId)
    {
        String journeysString = null;
        openIfRequired();
        String query = "SELECT * FROM popular_journeys WHERE profile_id = " + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            journeysString = cursor.getString(1);
            cursor.close();
        }
        return journeysString;
    }

    /**
     * True for one or more popular_journeys rows of the profile.
     */
    public boolean popularJourneysAreInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM popular_journeys WHERE profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }


    /** --------------------------
     *    NAVIGATION ITEMS METHODS
     * -------------------------- */

    public long createNavigationItemsEntry(String navigationItemsString, int profileId) {
        // Stores the navigation text keyed by profile id; the return is the new row id, or -1 on
        // failure.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("navigation_items_string", navigationItemsString);
        values.put("profile_id", profileId);
        long insertId = database.insert("navigation_items", null,
                values);
        return insertId;
    }


    /**
     * Returns the count of navigation rows rewritten for the profile, 0 when none is stored.
     */
    public long updateNavigationItemsEntry(String navigationItemsString, int profileId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("navigation_items_string", navigationItemsString);
        long updatedRows = database.update("navigation_items", values, "profile_id"
                + "= '" + profileId + "'", null);
        return updatedRows;
    }


    /**
     * Deletes by the navigation row's own _id, not by profile id.
     */
    public void deleteNavigationItems(int id) {
        openIfRequired();
        System.out.println("Modules deleted with id: " + id);
        database.delete("navigation_items", "_id"
                + " = " + id, null);
    }


    /**
     * Reads position 2 rather than the 1 used by the modules and journeys readers, so this table's
     * layout must put navigation_items_string third; the read assumes a row exists.
     */
    public String getNavigationItems(int profileId)
    {
        String navigationItemsString = null;
        openIfRequired();
        String query = "SELECT * FROM navigation_items WHERE profile_id = " + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            navigationItemsString = cursor.getString(2);
            cursor.close();
        }
        return navigationItemsString;
    }


    /**
     * True for one or more navigation rows of the profile.
     */
    public boolean navigationItemsAreInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM navigation_items WHERE profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }

    /** ----------------------
     *  HELP ITEMS
     * ---------------------- */

    public long createHelpItemsEntry(String helpItemsString, int profileId) {
        // Same create pattern as navigation items, for help_items; returns the row id or -1.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("help_items_string", helpItemsString);
        values.put("profile_id", profileId);
        long insertId = database.insert("help_items", null,
                values);
        return insertId;
    }


    /**
     * Returns the number of help_items rows rewritten for the profile, 0 when none is stored.
     */
    public long updateHelpItemsEntry(String helpItemsString, int profileId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("help_items_string", helpItemsString);
        long updatedRows = database.update("help_items", values, "profile_id"
                + "= '" + profileId + "'", null);
        return updatedRows;
    }


    /**
     * Deletes a help_items row by its own _id.
     */
    public void deleteHelpItems(int id) {
        openIfRequired();
        System.out.println("Modules deleted with id: " + id);
        database.delete("help_items", "_id"
                + " = " + id, null);
    }


    /**
     * Like the navigation reader, reads position 2, so help_items_string must be the third column;
     * assumes a row exists.
     */
    public String getHelpItems(int profileId)
    {
        String helpItemsString = null;
        openIfRequired();
        String query = "SELECT * FROM help_items WHERE profile_id = " + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            helpItemsString = cursor.getString(2);
            cursor.close();
        }
        return helpItemsString;
    }


    /**
     * True for one or more help_items rows of the profile.
     */
    public boolean helpItemsAreInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM help_items WHERE profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }

    /** --------------------------
     *    TRAINING EVENTS METHODS
     * -------------------------- */
    public long createTrainingEventsEntry(String trainingEventsString, int profileId) {
        // Same per-profile create pattern, for training events; returns the row id or -1.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("training_events_string", trainingEventsString);
        values.put("profile_id", profileId);
        long insertId = database.insert("training_events", null,
                values);
        return insertId;
    }


    /**
     * Returns the number of training_events rows rewritten for the profile, 0 when none is stored.
     */
    public long updateTrainingEventsEntry(String trainingEventsString, int profileId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("training_events_string", trainingEventsString);
        long updatedRows = database.update("training_events", values, "profile_id"
                + "= '" + profileId + "'", null);
        return updatedRows;
    }


    /**
     * Deletes a training_events row by its own _id.
     */
    public void deleteTrainingEvents(int id) {
        openIfRequired();
        System.out.println("Modules deleted with id: " + id);
        database.delete("training_events", "_id"
                + " = " + id, null);
    }


    /**
     * Reads position 2, so training_events_string must be the third column; the read assumes
     * trainingEventsAreInDatabase would report true.
     */
    public String getTrainingEvents(int profileId)
    {
        String trainingEventsString = null;
        openIfRequired();
        String query = "SELECT * FROM training_events WHERE profile_id = " + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            trainingEventsString = cursor.getString(2);
            cursor.close();
        }
        return trainingEventsString;
    }


    /**
     * True for one or more training_events rows of the profile.
     */
    public boolean trainingEventsAreInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM training_events WHERE profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }


    /** ---------------------------------
     * SPECIALIST CONTENT
      -----------------------------------*/
    public long createSpecialistContentEntry(String specialistContentString, int profileId) {
        // Same per-profile create pattern, for specialist content; returns the row id or -1.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("specialist_content_string", specialistContentString);
        values.put("profile_id", profileId);
        long insertId = database.insert("specialist_content", null,
                values);
        return insertId;
    }


    /**
     * Returns the number of specialist_content rows rewritten for the profile, 0 when none is
     * stored.
     */
    public long updateSpecialistContentEntry(String specialistContentString, int profileId) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("specialist_content_string", specialistContentString);
        long updatedRows = database.update("specialist_content", values, "profile_id"
                + "= '" + profileId + "'", null);
        return updatedRows;
    }


    /**
     * Deletes a specialist_content row by its own _id.
     */
    public void deleteSpecialistContent(int id) {
        openIfRequired();
        System.out.println("Modules deleted with id: " + id);
        database.delete("specialist_content", "_id"
                + " = " + id, null);
    }


    /**
     * Reads position 2, so specialist_content_string must be the third column; the read assumes
     * specialistContentIsInDatabase would report true.
     */
    public String getSpecialistContent(int profileId)
    {
        String specialistContentString = null;
        openIfRequired();
        String query = "SELECT * FROM specialist_content WHERE profile_id = " + profileId;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            specialistContentString = cursor.getString(2);
            cursor.close();
        }
        return specialistContentString;
    }


    /**
     * True for one or more specialist_content rows of the profile.
     */
    public boolean specialistContentIsInDatabase(int profileId) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM specialist_content WHERE profile_id =" + profileId;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }


    /** -----------------------------
     *   REPORTING EVENTS METHODS
     * ----------------------------- */

    public long createReportingEventEntry(long time, String reportString) {
        // Events are keyed by the time the caller passes in, which deleteReportingEvent later
        // matches, so the caller has to keep that value to remove the event.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("reporting_events_string", reportString);
        values.put("reporting_events_time", time);
        long insertId = database.insert("reporting_events", null,
                values);
        return insertId;
    }

    /**
     * Removes every row whose time equals the value given, so two events recorded with the same
     * time are deleted together.
     */
    public void deleteReportingEvent(long time) {
        openIfRequired();
        System.out.println("Modules deleted with time: " + time);
        database.delete("reporting_events", "reporting_events_time"
                + " = " + time, null);
    }

    /**
     * Unlike the single-row readers, this loop runs only when moveToFirst succeeds, so an empty
     * table yields an empty list. Each event is built from the text at position 2, and rows come
     * back in the order the query returns them.
     */
    public ArrayList<ReportingEvent> getAllReportingEvents() {
        openIfRequired();
        ArrayList<ReportingEvent> events = new ArrayList<>();
        String query = "SELECT * FROM reporting_events";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                ReportingEvent reportingEvent = new ReportingEvent(cursor.getString(2));
                events.add(reportingEvent);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return events;
    }




    /** -----------------------------
     *   GAMES METHODS
     * ----------------------------- */


    public boolean createGamesEntry(String gamesString, int user_id) {
        // Uses the user id as _id, one games row per user; true unless insert reports -1.
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("games_string", gamesString);
        values.put("_id", user_id);
        long insertId = database.insert("games", null,
                values);
        return (insertId > -1);
    }




    /**
     * Changes only games_string for the user's row; false when no games row exists for that id.
     */
    public boolean updateGamesEntry(String gamesString, int user_id) {
        openIfRequired();
        ContentValues values = new ContentValues();
        values.put("games_string", gamesString);

        return ( database.update("games", values, "_id"
        + "=" + user_id, null) > 0);
    }


    /**
     * Deletes the user's games row by _id.
     */
    public void deleteGames(int id) {
        openIfRequired();
        System.out.println("Games deleted with id: " + id);
        database.delete("games", "_id"
                + " = " + id, null);
    }

    /**
     * Reads position 1 of the user's games row as the games text; the read assumes
     * gamesAreInDatabase would report true.
     */
    public String getGames(int user_id)
    {
        String gamesString = null;
        openIfRequired();
        String query = "SELECT * FROM games WHERE _id = " + user_id;
        Cursor cursor = database.rawQuery(query , null);
        if (cursor !=null) {
            cursor.moveToFirst();
            gamesString = cursor.getString(1);
            cursor.close();
        }
        return gamesString;
    }

    /**
     * True when a games row with this _id exists.
     */
    public boolean gamesAreInDatabase(int id) {
        boolean result = true;
        openIfRequired();
        String sql = "SELECT * FROM games WHERE _id =" + id;
        Cursor cursor = database.rawQuery(sql, null);
        int c = 0;
        if (cursor != null && !cursor.isClosed()) {
            c = cursor.getCount();
            cursor.close();
        }
        if (c < 1){
            result = false;
        }
        return result;
    }


}
