/*
 * Collects shared string keys, names and server addresses: account and auth token types, the
 * profile data MIME type, API method names, shared preference keys and base URLs. FriendsActivity
 * looks up accounts by ACCOUNT_TYPE and filters contact data by PROFILE_TYPE. Comment prefixes
 * picture paths with BASE_URL.
 */
package com.elnelor;

public final class Constants {
    public static final String ACCOUNT_TYPE = "com.elnelor.account";
    public static final String AUTHTOKEN_TYPE = "com.elnelor.authtoken";
    /**
     * Only contact data rows of this MIME type appear in the friends list.
     */
    public static final String PROFILE_TYPE =
            "vnd.android.cursor.item/vnd.com.videomore.profile";
    public static final String VIDEOMORE_GA_ID = "UA-XXXXXXXX-X";
    public static final String GA_PAGE_VIEW = "/android/index";
    
    public static final String ERROR_404 = "Ошибка 404";
    
    public static final String PRIVATE_USER_INFO_DB = "userPrivateInfo.db";
    public static final String FETCH_UPDATES_URI =
        "http://media.example/updates.json";
    
    public static final String API_METHOD_SESSIONS = "sessions";
    public static final String API_METHOD_FRIENDS = "friends";
    public static final String API_METHOD_PROJECTS = "projects";
    public static final String API_METHOD_MOVIES = "tracks";
    public static final String API_METHOD_SEARCH = "search";
    public static final String API_METHOD_QUOTES = "quotes";
    public static final String API_METHOD_EVENTS = "events";
    
    /* Shared preferences (other settings) */
    public static final String PREFS_NAME = "MyPrefsFile"; 
    public static final String SID_KEY = "sidKey";
    public static final String KEY_SHOW = "show";
    public static final String KEY_NEVER_SHOW = "neverShow";
    
    /** The statistics.url system property, when set, points the hits elsewhere. */
    public static final String STATISTICS_URL = System.getProperty("statistics.url", "http://203.0.113.10:8081/");
    public static final String STATISTICS_SID_URL = "http://media.example/video/tracks/";
    /**
     * Has no trailing slash, so paths joined to it need a leading one.
     */
    public static final String BASE_URL = "http://media.example";
}
