/*
 * Holds the shared string keys and fixed values of the launcher: the names under which the base
 * URL and cookie go into the applet parameter map, the applet parameter names read while jars are
 * gathered, the Cookie request header, and the ini property keys that ConfigHelper resolves. Only
 * the local jar base folder is computed, read once from a system property when the class
 * initializes.
 */
package com.mf.java.ui.apm;

public class ApmClientConstants {

    // LAUNCH PROPERTIES
    public static final String APM = "EXAMPLE VENDOR APPLICATION PERFORMANCE MANAGEMENT";
    /**
     * Key under which SwingLoader puts the server base URL into the applet parameter map; an
     * applet property with the same key overrides it, because appletProps are added afterwards.
     */
    public static final String BASE_URL_LAUNCH_ARG = "baseUrl";
    public static final String COOKIE_LAUNCH_ARG = "cookie";

    /**
     * SwingLoader loads this class by name through its jar class loader, so it has to exist in one
     * of the downloaded or local jars.
     */
    public static final String UI_CLIENT_CLASS_NAME = "com.mf.java.ui.wrappers.ApmAppletWrapper";

    // APPLET IDs
    public static final String SLM_ADMIN_APPLET_ID = "slmconfigapplet";

    // APPLET PARAMS
    public static final String PARAM_APPLET_IMPL_CLASS = "applet_class";
    /**
     * Comma-separated list of jar paths to download; when it is absent, SwingLoader reads
     * "cache_archive" instead.
     */
    public static final String PARAM_FND_CACHE_ARCHIVE = "fnd_cache_archive";
    public static final String PARAM_FND_CACHE_VERSION = "fnd_cache_version";
    public static final String PARAM_FND_FILE_SIZES = "fnd_file_sizes";
    public static final String PARAM_ARCHIVE_SIZE = "archive_size";
    public static final String PARAM_DEBUG_MODE = "bootstrap_debug_mode";
    public static final String PARAM_SHOW_PROGRESS_INITIALIZING_STAGE = "progress_initializing_show";

    // REQUEST HEADERS
    public static final String REQ_COOKIE_HEADER = "Cookie";

    // INI PROPERTIES
    public static final String PREF_LOCALE = "locale";
    /**
     * The ini keys from here down are looked up through ConfigHelper.getProp, which falls back to
     * the defaults in ConfigHelper.initDefaultValues; validContextRoots has no default there and
     * resolves to null when unset.
     */
    public static final String PROTOCOL_PROP = "protocol";
    public static final String HOST_PROP = "host";
    public static final String PORT_PROP = "port";
    public static final String CONTEXT_ROOT_PROP = "contextRoot";
    public static final String VALID_CONTEXT_ROOTS = "validContextRoots";
    /**
     * Reuse stays on for any value other than "false", ignoring case.
     */
    public static final String REUSE_JARS = "reuseDownloadedJars";
    /**
     * Remote jars are fetched only when this is exactly "false", ignoring case, so a value such as
     * "no" also means local jars only.
     */
    public static final String LOCAL_JARS_ONLY = "localJarsOnly";
    public static final String LOCAL_DOWNLOAD_FOLDER = "localJarCacheFolder";
    /**
     * Semicolon-separated file paths, for example "a.jar;lib/b.jar".
     */
    public static final String LOCAL_JARS_TO_LOAD = "jarsToLoad";
    public static final String CONTEXT_ROOT_DELIMITER = ",";

    // OTHER CONSTANTS
    public static final String LOCAL_JARS_BASE_FOLDER = System.getProperty("localClientCustomDir");
}
