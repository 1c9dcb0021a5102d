/*
 * Creates and upgrades the app's SQLite database. On first open, onCreate runs each statement of
 * CREATE_TABLES in order; when DATABASE_VERSION is raised, onUpgrade drops every table named in
 * TABLES and recreates the schema, so all stored rows are lost. Each table created here is also
 * listed in TABLES; a new table must go into both arrays, or an upgrade would leave it in place
 * and then fail at its CREATE TABLE. Most tables keep one text string per row keyed by a profile,
 * module or other ID.
 */
package com.dorvalix.hpsmarts.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema for DataSource. Most readers use "SELECT *" and read columns by
 * position, so the column order of every table below matters.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * File name inside the app's private database directory.
     */
    private static final String DATABASE_NAME = "hpsmarts.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of a database with a
     * lower version.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Order here does not matter, since DROP TABLE IF EXISTS skips absent tables.
     */
    private static final String[] TABLES = {"profile", "modules", "popular_modules",
            "module_content", "quizzes", "Favourites", "points_history", "scores", "games",
            "surveys", "search_results", "journeys", "popular_journeys", "navigation_items",
            "help_items", "training_events", "specialist_content", "reporting_events",
            "articles", "article_content", "downloads", "download_content", "download_topics",
            "competitions"};

    // Column order as read by DataSource.cursorToProfile (indices 0-49)
    private static final String CREATE_PROFILE = "CREATE TABLE profile ("
            + "_id INTEGER PRIMARY KEY, "
            + "auth TEXT, first_name TEXT, last_name TEXT, email TEXT, "
            + "points INTEGER, redeemable_points INTEGER, pending_rewards INTEGER, "
            + "qr_code TEXT, profile_image_url TEXT, md5 TEXT, user_type TEXT, "
            + "is_instructor TEXT, rewards_enabled TEXT, "
            + "store_id INTEGER, lat REAL, lng REAL, "
            + "type TEXT, title TEXT, address TEXT, town TEXT, postcode TEXT, "
            + "country_code TEXT, country_name TEXT, brand_name TEXT, brand_id INTEGER, "
            + "voucher_description TEXT, voucher_description_plural TEXT, "
            + "required_points INTEGER, voucher_value REAL, "
            + "voucher_store_name TEXT, voucher_store_url TEXT, terms TEXT, terms_link TEXT, "
            + "tags TEXT, "
            + "specialist_enabled TEXT, is_specialist TEXT, specialist_notified TEXT, "
            + "specialist_title TEXT, specialist_success TEXT, specialist_tooltip TEXT, "
            + "password_change_prompt TEXT, "
            + "twitter_username TEXT, twitter_last_prompted TEXT, twitter_next_prompt TEXT, "
            + "no_twitter INTEGER NOT NULL DEFAULT 0, "
            + "twitter_prompt_1 TEXT, twitter_prompt_2 TEXT, "
            + "use_points INTEGER NOT NULL DEFAULT 0, can_redeem INTEGER NOT NULL DEFAULT 0);";

    /**
     * Executed in this order by onCreate, profile first. In profile, the three columns declared
     * NOT NULL DEFAULT 0 read as 0 when an insert leaves them out, while the other flags are TEXT.
     * Tables with a plain INTEGER PRIMARY KEY take the _id the insert supplies, or the next rowid;
     * AUTOINCREMENT tables never reuse an ID. search_results allows one row per search_string, so
     * a second plain insert of the same string breaks the UNIQUE constraint.
     */
    private static final String[] CREATE_TABLES = {
            CREATE_PROFILE,
            // string read at index 1
            "CREATE TABLE modules (_id INTEGER PRIMARY KEY AUTOINCREMENT, modules_string TEXT, profile_id INTEGER);",
            "CREATE TABLE popular_modules (_id INTEGER PRIMARY KEY AUTOINCREMENT, modules_string TEXT, profile_id INTEGER);",
            "CREATE TABLE module_content (_id INTEGER PRIMARY KEY AUTOINCREMENT, sections_string TEXT, module_id INTEGER);",
            "CREATE TABLE quizzes (_id INTEGER PRIMARY KEY AUTOINCREMENT, quiz_string TEXT, module_id INTEGER, quiz_id INTEGER);",
            "CREATE TABLE Favourites (_id INTEGER PRIMARY KEY AUTOINCREMENT, quiz_string TEXT, profile_id INTEGER);",
            "CREATE TABLE points_history (_id INTEGER PRIMARY KEY, points_history_string TEXT);",
            "CREATE TABLE scores (_id INTEGER PRIMARY KEY, scores_string TEXT);",
            "CREATE TABLE games (_id INTEGER PRIMARY KEY, games_string TEXT);",
            "CREATE TABLE surveys (_id INTEGER PRIMARY KEY, survey_string TEXT, module_id INTEGER);",
            "CREATE TABLE search_results (_id INTEGER PRIMARY KEY AUTOINCREMENT, search_results_string TEXT, search_string TEXT UNIQUE);",
            "CREATE TABLE journeys (_id INTEGER PRIMARY KEY AUTOINCREMENT, journeys_string TEXT, profile_id INTEGER);",
            "CREATE TABLE popular_journeys (_id INTEGER PRIMARY KEY AUTOINCREMENT, journeys_string TEXT, profile_id INTEGER);",
            // string read at index 2
            "CREATE TABLE navigation_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, navigation_items_string TEXT);",
            "CREATE TABLE help_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, help_items_string TEXT);",
            "CREATE TABLE training_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, training_events_string TEXT);",
            "CREATE TABLE specialist_content (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, specialist_content_string TEXT);",
            "CREATE TABLE reporting_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, reporting_events_time INTEGER, reporting_events_string TEXT);",
            // read by column name
            "CREATE TABLE articles (_id INTEGER PRIMARY KEY AUTOINCREMENT, article_profile_id INTEGER, article_string TEXT, article_timestamp INTEGER);",
            "CREATE TABLE article_content (_id INTEGER PRIMARY KEY AUTOINCREMENT, article_id INTEGER, article_string TEXT);",
            "CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, download_profile_id INTEGER, download_string TEXT, download_timestamp INTEGER);",
            "CREATE TABLE download_content (_id INTEGER PRIMARY KEY AUTOINCREMENT, download_id INTEGER, download_string TEXT);",
            "CREATE TABLE download_topics (_id INTEGER PRIMARY KEY AUTOINCREMENT, download_profile_id INTEGER, download_topics_string TEXT);",
            "CREATE TABLE competitions (_id INTEGER PRIMARY KEY AUTOINCREMENT, competition_profile_id INTEGER, competition_string TEXT, competition_timestamp INTEGER);"
    };

    public MySQLiteHelper(Context context) {
        // A null factory gives default cursors; the database itself is opened on the first
        // getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Called only when the database file does not exist yet, inside a transaction, so a
        // failing statement leaves no partial schema.
        for (String sql : CREATE_TABLES) {
            database.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops everything whatever oldVersion is, so every upgrade empties all tables before
        // onCreate rebuilds them.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
