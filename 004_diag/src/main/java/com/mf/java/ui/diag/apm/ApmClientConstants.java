/*
 * Holds the string keys and fixed names that the launcher shares: launch-argument and
 * request-header names, the two UI entry-point classes picked by reflection, and the property keys
 * that ConfigHelper.getProp looks up in the ini file and its built-in defaults.
 */
package com.mf.java.ui.diag.apm;

public class ApmClientConstants {

    public static final String APM = "Diagnostics";
    public static final String MAIN_JAR = "diag_local_client_launcher.jar";
    public static final String BASE_URL_LAUNCH_ARG = "baseUrl";
    public static final String COOKIE_LAUNCH_ARG = "cookie";
    public static final String UI_CLIENT_CLASS_NAME = "com.melsaro.diagnostics.client.product.impl.enterprise.EnterpriseApp";
    public static final String UI_PROFILER_CLASS_NAME = "com.melsaro.diagnostics.client.product.impl.profiler.ProfilerApp";
    public static final String PARAM_FND_CACHE_ARCHIVE = "fnd_cache_archive";
    public static final String REQ_COOKIE_HEADER = "Cookie";
    public static final String PROTOCOL_PROP = "protocol";
    public static final String HOST_PROP = "host";
    public static final String PORT_PROP = "port";
    public static final String CONTEXT_ROOT_PROP = "contextRoot";
    /**
     * From here down, each value is an ini property key with a fallback in ConfigHelper's default
     * table, so these strings must match those keys exactly.
     */
    public static final String REUSE_JARS = "reuseDownloadedJars";
    public static final String LOCAL_JARS_ONLY = "localJarsOnly";
    public static final String LOCAL_DOWNLOAD_FOLDER = "localJarCacheFolder";
    public static final String LOCAL_JARS_TO_LOAD = "jarsToLoad";
    public static final String MAX_RELOAD_ATTEMPTS = "maxRecoverAttempts";
    public static final String TIME_BETWEEN_RELOAD_ATTEMPTS_MS = "timeBetweenRecoverAttemptsMs";
    public static final String RUN_PRE_LOAD_CHECK = "runPreLoadCheck";
}
