/*
 * Build settings for one environment: app identity, server endpoint pieces, push landing page,
 * offline page, upload limit and the server-call strategy, all as literal constants.
 */
package com.synoza.util;

/**
 * Generated Config for the application.
 */

public class GenConfig {
    /**
     * Server and App Configuration
     */
    public static final String APP_ENV = "DEV";
    public static final String APP_ID = "employee";
    /**
     * This is separate from Config.APP_VERSION, which holds "9.5", and the class name decides
     * which one a reference reads.
     */
    public static final String APP_VERSION = "1";
    public static final String APP_BUILD = "2774";
    public static final String APP_NAME = "DEV1 Die Mitarbeiter App";
    public static final String APP_FOLDER_NAME = "de.appdialog.employee";
    public static final String APP_GCM_PROJECT = "YOUR_GCM_PROJECT_ID";
    public static final String APP_PUSH_LANDING = "employee-app-news.html";
    /**
     * The endpoint pieces carry their own separators: the protocol ends with "://" and the path
     * starts and ends with "/".
     */
    public static final String SERVER_NAME = "sync-dev1.example";
    public static final String SERVER_PATH = "/app/";
    public static final String SERVER_PROTOCOL = "https://";
    public static final String SERVER_FILE = "app.php";
    public static final String SOCKET_SERVER_PATH = "/chat";
    public static final String SOCKET_SERVER_URL = "https://dev1.example";
    public static final String OFFLINE_PAGE = "force-sync.html";
    public static final String IAB_KEY = "";


    /**
     * General
     */
    public static final long MAX_UPLOAD_SIZE = 1024 * 1024 * 5;


    /**
     * Server-Params
     */
    public static final String EXTERNAL_SERVERCALL_STRATEGY = "deny";


}
