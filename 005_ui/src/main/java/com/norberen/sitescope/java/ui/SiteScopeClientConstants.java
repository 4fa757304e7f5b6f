package com.norberen.sitescope.java.ui;

import java.util.regex.Pattern;

/**
 * String constants for launch arguments, server paths and HTTP parsing; the paths are relative to
 * the base URL. The launcher appends APPLET_CODELIB_PATH to the base URL and swaps its
 * "SiteScope/lib" for "common/lib" to reach common jars, so both lib paths must keep that shape.
 * SITESCOPE is appended as the context path when a URL has none. UI_CLIENT_CLASS_NAME is loaded by
 * name from the downloaded jars. The cookie patterns need a ';' after the value: "a=1;
 * JSESSIONID=abc; Path=/" yields "abc", but a JSESSIONID that ends the header does not match.
 * APPLET_PARAM_PATTERN captures a name and a value from writeToDom('<param name="n" value="v">')
 * calls.
 */
public class SiteScopeClientConstants {

    /**
     * Name of the Product.
     */
    public static final String SITESCOPE = "SiteScope";

    /*
     * Constants for Applet Parameters as defined in UI
     */

    /**
     * Name of the context path parameter
     */
    public static final String BASE_URL_LAUNCH_ARG = "baseUrl";

    /**
     * Name of the cookie
     */
    public static final String COOKIE_LAUNCH_ARG = "cookie";

    /**
     * Name of the UI client class
     */
    public static final String UI_CLIENT_CLASS_NAME = "com.norberen.sitescope.java.ui.SiteScopeClient";

    /*
     * Property names, used for fetching applet parameters
     */

    /**
     * Username HTTP parameter for form-based authentication.
     */
    public static final String FORM_AUTH_USER_PARAM = "j_username";

    /**
     * Password HTTP parameter for form-based authentication.
     */
    public static final String FORM_AUTH_PASSW_PARAM = "j_password";

    /**
     * Authentication service URI (supposedly relative to context path).
     */
    public static final String FORM_AUTH_SUBMIT_PATH = "/j_security_check";

    /**
     * Main servlet URI (supposedly relative to context path).
     */
    public static final String MAIN_SERVLET_PATH = "/servlet/Main";

    /**
     * Context URI used to initialize applet parameters (supposedly relative to context path).
     */
    public static final String INIT_APPLET_CONTEXT_PATH = "/jsp/tabs.jsp";

    /**
     * Path to applet archives used as code base.
     */
    public static final String APPLET_CODELIB_PATH = "/jsp/applets/SiteScope/lib";

    /**
     * Path to common applet archives.
     */
    public static final String APPLET_COMMONLIB_PATH = "/jsp/applets/common/lib";

    /**
     * Property name that defines the class-name of the applet implementation.
     */
    public static final String PARAM_APPLET_IMPL_CLASS = "applet_class";

    /**
     * Property name that defines the names of cached JAR-archives.
     */
    public static final String PARAM_FND_CACHE_ARCHIVE = "fnd_cache_archive";

    /**
     * Property name that defines the versions of cached JAR-archives.
     */
    public static final String PARAM_FND_CACHE_VERSION = "fnd_cache_version";

    /**
     * Property name that defines the file sizes of cached JAR-archives.
     */
    public static final String PARAM_FND_FILE_SIZES = "fnd_file_sizes";

    /**
     * Property name that defines the archive size
     */
    public static final String PARAM_ARCHIVE_SIZE = "archive_size";

    /**
     * Property name that defines whether bootstraper has to print debug messages or not.
     */
    public static final String PARAM_DEBUG_MODE = "bootstrap_debug_mode";

    /**
     * Property name that defines if initializing stage of the bootstrap progress bar has to be activated.
     */
    public static final String PARAM_SHOW_PROGRESS_INITIALIZING_STAGE = "progress_initializing_show";

    /*
     * HTTP headers, used for fetching HTTP parameters
     */

    /**
     * Response Set-Cookie header
     */
    public static final String RESP_COOKIE_HEADER = "Set-Cookie";

    /**
     * Request Cookie header
     */
    public static final String REQ_COOKIE_HEADER = "Cookie";

    /**
     * Request Session ID cookie field
     */
    public static final String REQ_SESSION_ID_COOKIE_FIELD = "JSESSIONID=";

    /**
     * jars from the server will be downloaded by default to the sitescope-remote-<host> folder
     */
    public static final String LOCAL_DOWNLOAD_FOLDER = "sitescope-remote-";

    /*
     * folder used for storing common jar files
     */
    public static final String LOCAL_COMMON_FOLDER = "lib/sitescope-remote-common";


    /**
     * Slash String
     */
    public static final String SLASH_FORWARD = "/";

    /**
     * Empty String
     */
    public static final String EMPTY_STRING = "";

    /*
     * Patterns used when parsing HTTP response
     */

    /**
     * Session ID Cookie parsing Pattern
     */
    public static final Pattern JSESS_COOKIE_PATTERN = Pattern.compile("^.*JSESSIONID=([^;]*);.*$");

    /**
     * The SIS Cookie Pattern
     */
    public static final Pattern SIS_COOKIE_PATTERN = Pattern.compile("^.*SiteScope=([^;]*);.*$");
    /**
     * Applet parameter parsing Pattern
     */
    public static final Pattern APPLET_PARAM_PATTERN = Pattern
            .compile("writeToDom[ ]*\\([ ]*'[ ]*<[ ]*param[ ]*name[ ]*=[ ]*\"([^)]*)\"[ ]*value[ ]*=[ ]*\"([^)]*)\"[ ]*>[ ]*'[ ]*\\)", Pattern.DOTALL);


    //Connection related params
    public static final String PROTOCOL_PROP ="protocol";
    public static final String HOST_PROP ="host";
    public static final String PORT_PROP ="port";
    public static final String USER_PROP ="user";
    public static final String PASSWORD_PROP ="password";
}
