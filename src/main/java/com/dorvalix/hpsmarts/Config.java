/*
 * Builds every server address from one API root and holds a few static helpers used across the
 * app. The root comes from a system property with a default, passed through withSlash while the
 * class initialises. Because of this, each constant and getter appends its path without adding a
 * separator of its own. canDownloadData combines the network state from NetworkUtil with the
 * user's download setting. md5, jsonArrayToArrayList and capitalizeFirstLetter are independent
 * conversions.
 */
package com.dorvalix.hpsmarts;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Server URLs and small static helpers shared by the whole app.
 */
public class Config {

    /** Root of the API, always ending in "/". Set the "hpsmarts.server" property to point elsewhere. */
    public static final String BASE_URL = withSlash(System.getProperty("hpsmarts.server", "https://www.portal.example/api/3.0/"));

    /** HTTPS root checked against the bundled certificate (assets/hpsmarts.cer). */
    public static final String KEYS_CHECK_URL = System.getProperty("hpsmarts.secure", "https://www.app-backend.example");

    public static final String USER_AGENT_INFO = "HPSmarts/1.6.7 (Android)";

    /** Default SharedPreferences key edited by the settings screen. */
    public static final String PREF_DOWNLOAD_DATA = "download_data";

    /**
     * These endpoints are built once at class load from BASE_URL. BASE_URL is already set because
     * static fields initialise in the order they are written and it is declared above them.
     */
    public static final String LOGIN_URL = BASE_URL + "login";
    public static final String LOGOUT_URL = BASE_URL + "logout";
    public static final String REGISTRATION_TYPES_URL = BASE_URL + "registration/types";
    public static final String MODULES_URL = BASE_URL + "training";
    public static final String JOURNEYS_URL = BASE_URL + "journey";
    public static final String POPULAR_JOURNEYS_URL = BASE_URL + "journey/popular";
    public static final String NEWS_URL = BASE_URL + "news";
    public static final String DOWNLOAD_URL = BASE_URL + "download";
    public static final String DOWNLOAD_FILTERS_URL = BASE_URL + "download/filters";
    public static final String DOWNLOAD_TOPICS_URL = BASE_URL + "download/topics";
    public static final String SCORE_URL = BASE_URL + "score";
    public static final String VALIDATE_TWITTER_URL = BASE_URL + "validate/twitter";
    public static final String TWITTER_PROMPT_URL = BASE_URL + "twitter/prompt";
    public static final String COUNTRIES_URL = BASE_URL + "country";
    public static final String REPORTING_URL = BASE_URL + "reporting";

    /**
     * Adds a slash only when one is missing, so a root ending in api becomes api/ and a root
     * already ending in a slash is unchanged.
     */
    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The getters build per-item addresses at call time, with ids written as decimal numbers;
     * module 12 gives the root followed by training/12.
     */
    public static String getModuleContentURL(int moduleId) {
        return BASE_URL + "training/" + moduleId;
    }

    public static String getModuleCompleteURL(int moduleId) {
        return BASE_URL + "training/" + moduleId + "/complete";
    }

    /**
     * This address is built from the quiz id alone, not under training as getQuizURL is.
     */
    public static String getModuleFailedURL(int quizId) {
        return BASE_URL + "quiz/" + quizId + "/failed";
    }

    public static String getQuizURL(int moduleId, int quizId) {
        return BASE_URL + "training/" + moduleId + "/quiz/" + quizId;
    }

    public static String getFeedbackPromptURL(int moduleId) {
        return BASE_URL + "training/" + moduleId + "/feedback/prompt";
    }

    public static String getFeedbackResponseURL(int moduleId) {
        return BASE_URL + "training/" + moduleId + "/feedback";
    }

    public static String getFavouriteURL() {
        return BASE_URL + "favourite";
    }

    public static String getFavouritesURL(int userId) {
        return BASE_URL + "user/" + userId + "/favourites";
    }

    public static String getNewsContentURL(int articleId) {
        return BASE_URL + "news/" + articleId;
    }

    public static String getDownloadFileURL(int downloadId) {
        return BASE_URL + "download/" + downloadId + "/file";
    }

    public static String getCompetitionAnswerURL(int compId) {
        return BASE_URL + "competition/" + compId + "/answer";
    }

    public static String getPointsHistoryURL(int userId) {
        return BASE_URL + "user/" + userId + "/points";
    }

    public static String getClaimRewardURL(int userId) {
        return BASE_URL + "user/" + userId + "/reward";
    }

    public static String getUserURL(int userId) {
        return BASE_URL + "user/" + userId;
    }

    public static String getProfileInfoUrl(int userId) {
        return BASE_URL + "user/" + userId + "/info";
    }

    public static String getUpdateStoreURL(int userId) {
        return BASE_URL + "user/" + userId + "/store";
    }

    public static String getNewProfileImageURL(int userId) {
        return BASE_URL + "user/" + userId + "/image";
    }

    /**
     * The offset goes in a query parameter named s; game 4 from offset 20 ends in
     * game/4/scores?s=20.
     */
    public static String getGameScoreboardURL(int gameId, int offset) {
        return BASE_URL + "game/" + gameId + "/scores?s=" + offset;
    }

    /**
     * The country code is placed in the path exactly as given, without URL encoding.
     */
    public static String getTownsUrl(String countryCode) {
        return BASE_URL + "country/" + countryCode + "/towns";
    }

    /**
     * True when a network connection is up and the user has not switched off
     * "download_data" in the settings.
     */
    public static boolean canDownloadData(Context context) {
        // Having no connection takes precedence over the setting, so the result is false offline
        // even when downloading is switched on.
        if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_NOT_CONNECTED)
            return false;
        // If the setting was never saved the key is absent, and the default of true allows
        // downloads.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DOWNLOAD_DATA, true);
    }

    /** Lowercase hex MD5 of the UTF-8 bytes of the string. */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // MD5 yields 16 bytes, so the hex string built below is 32 characters long.
            byte[] hash = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns a signed byte into 0 to 255 before formatting: byte -1
                // prints ff and byte 10 prints 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both checked exceptions are rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static ArrayList<String> jsonArrayToArrayList(JSONArray json) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        // Each element is read with getString in order; a JSONException from any element stops the
        // copy and propagates to the caller.
        for (int i = 0; i < json.length(); i++) {
            list.add(json.getString(i));
        }
        return list;
    }

    public static String capitalizeFirstLetter(String s) {
        // Null and empty strings are returned unchanged, which also keeps substring from failing
        // on empty input.
        if (s == null || s.length() == 0)
            return s;
        // Only the first character is upper-cased, using the default locale; "news feed" gives
        // "News feed".
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
