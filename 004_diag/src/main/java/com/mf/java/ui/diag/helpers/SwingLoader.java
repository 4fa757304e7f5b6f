/*
 * Loads a remote Swing client by building a class loader from the jar files named in the applet
 * parameters and calling the UI class's main method through reflection. The constructor works out
 * a per-host cache folder and installs a proxy. loadApplet then retries up to the configured
 * attempt count. Each attempt fills jarNameToPathMap first from ini-listed local paths, then from
 * the cache folder, then by downloading the missing jars in parallel, and creates the shared
 * remoteLoader from the result. startApmClientUI then picks the entry class and its arguments.
 * JavaFX progress updates go through Platform.runLater and are skipped when
 * DiagIntegration.isApmInvoke is set.
 */
package com.mf.java.ui.diag.helpers;

import com.mf.java.ui.diag.DiagIntegration;
import com.mf.java.ui.diag.apm.ApmClientConstants;
import com.mf.java.ui.diag.screens.Browser;

import static com.mf.java.ui.diag.apm.ApmClientConstants.HOST_PROP;
import static com.mf.java.ui.diag.apm.ApmClientConstants.LOCAL_DOWNLOAD_FOLDER;
import static com.mf.java.ui.diag.apm.ApmClientConstants.LOCAL_JARS_ONLY;
import static com.mf.java.ui.diag.apm.ApmClientConstants.LOCAL_JARS_TO_LOAD;
import static com.mf.java.ui.diag.apm.ApmClientConstants.MAX_RELOAD_ATTEMPTS;
import static com.mf.java.ui.diag.apm.ApmClientConstants.REUSE_JARS;
import static com.mf.java.ui.diag.apm.ApmClientConstants.TIME_BETWEEN_RELOAD_ATTEMPTS_MS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

public class SwingLoader {

    private String cookie;
    private String baseUrl;
    private Map<String, String> appletProps;
    private Map<String, String> clientParams;
    private ProgressBar progressBar;
    private Label status;

    /**
     * Assigned only by handleAppletException, so it holds the error panel after a failure and
     * otherwise stays null.
     */
    private JComponent applet = null;
    /**
     * Static, so it is shared by all instances. Between retries it is closed and set to null, then
     * rebuilt by loadAppletsFromServer.
     */
    private static AtcClassLoader remoteLoader = null;
    private ArrayList<String> downloadedJarList = new ArrayList<String>();
    private ArrayList<String> ignoreJarList = new ArrayList();
    /**
     * A relative folder name, resolved against the working directory and fixed for the lifetime of
     * the instance.
     */
    private final String localDownloadFolder;
    /**
     * Maps a jar file name to its resolved URL. A null value means the jar is still unresolved.
     * The map is not cleared between retry attempts, so jars resolved earlier keep their URLs.
     */
    private final Map<String, URL> jarNameToPathMap = new HashMap<String, URL>();
    private static Logger logger = Logger.getLogger(SwingLoader.class.getName());

    public SwingLoader(String baseUrl,String cookie, final Map<String, String> appletProps, final ProgressBar progressBar, final Label status) {
        this.baseUrl = baseUrl;
        this.cookie = cookie;

        this.appletProps = appletProps;

        this.progressBar = progressBar;
        this.status = status;

        // new URL also rejects a null baseUrl with MalformedURLException, so a null or unparsable
        // URL falls back to the configured host.
        String host;
        try {
            URL current = new URL(baseUrl);
            host = current.getHost();
        } catch (MalformedURLException e) {
            host = ConfigHelper.getProp(HOST_PROP);
        }
        if (baseUrl != null && baseUrl.contains(":35")){
            localDownloadFolder = host + "_profiler_" + ConfigHelper.getProp(LOCAL_DOWNLOAD_FOLDER);
        }else
            localDownloadFolder = host + "_" + ConfigHelper.getProp(LOCAL_DOWNLOAD_FOLDER);

        // Runs before any download, so the single-proxy selector installed here is already in
        // place for the HTTP requests made later.
        ConfigHelper.setSystemProxies(baseUrl);
    }


    public JComponent loadApplet(){
        try {
            if (!DiagIntegration.isApmInvoke)
                Platform.runLater(() -> progressBar.setVisible(true));
            initIgnoreList();
            retrieveClientParams();
            // The limit is re-read on every check, with a default of 3. A value of 0 skips the
            // loop entirely, so no load is attempted and null is returned.
            for(int i=0;i< Integer.parseInt(ConfigHelper.getProp(MAX_RELOAD_ATTEMPTS)); i++){
                try {
                    loadAppletsFromServer();
                    if (!DiagIntegration.isApmInvoke)
                        Platform.runLater(() -> {
                            progressBar.setProgress(0.7);
                            status.setText("Loading applet and starting UI");
                        });
                    startApmClientUI();
                    logger.info("Successfully loaded applet as swing in attempt #" + (i+1));
                    break;
                } catch(Exception | NoClassDefFoundError e){
                    // Only the last attempt turns the failure into the error panel. Earlier
                    // failures are logged and retried.
                    if(i == Integer.parseInt(ConfigHelper.getProp(MAX_RELOAD_ATTEMPTS)) -1){
                        logger.error("Max load attempts exceeded.");
                        logger.debug("Exception was: " + ExceptionUtils.getStackTrace(e));
                        handleAppletException(e);
                    } else {
                        logger.error("Failed to load applet as swing in attempt #" + (i+1));
                        logger.debug("Exception was: " + ExceptionUtils.getStackTrace(e));
                        logger.debug("Trying to recover in 2 seconds");
                        // The loader is closed so its jar handles are released before the next
                        // attempt builds a new one over the same cached files.
                        if (remoteLoader != null)
                            remoteLoader.close();
                        remoteLoader = null;
                        System.gc();
                        // The delay comes from configuration, with a default of 2000 ms.
                        // Interruption or an unparsable value escapes to the outer catch, which
                        // shows the error panel.
                        Thread.sleep(Integer.parseInt(ConfigHelper.getProp(TIME_BETWEEN_RELOAD_ATTEMPTS_MS)));
                    }
                }
            }
            if (!DiagIntegration.isApmInvoke)
                Platform.runLater(() -> {
                    progressBar.setProgress(1.0);
                    status.setText("");
                });
        }catch(Exception e){
            handleAppletException(e);
        }
        if (!DiagIntegration.isApmInvoke)
            Platform.runLater(() -> progressBar.setVisible(false));
        return applet;
    }

    private void retrieveClientParams() {

        // baseUrl and cookie go in first so that appletProps entries with the same keys override
        // them through putAll.
        clientParams = new HashMap<>();

        clientParams.put(ApmClientConstants.BASE_URL_LAUNCH_ARG, baseUrl);
        clientParams.put(ApmClientConstants.COOKIE_LAUNCH_ARG, cookie);

        // set applet parameters
        clientParams.putAll(appletProps);
    }

    private void loadAppletsFromServer(){

        //get remote jars
        Set <String> jarNameSet = getJarNamesFromAppletTag();

        //add the jars to the jarNameToPathMap key set (to be used later)
        for(String jarName: jarNameSet){
            // Ignored jars are filtered by sanitizeJarName already, and this check keeps them out
            // of the map as a second guard.
            if(!ignoreJarList.contains(jarName))
                //add jar names to path map with null as the value
                jarNameToPathMap.put(jarName, null);
        }

        //add local jars to the path map (using the key set above)
        addLocalJarsToPathMap();

        //add any cached jars to the path map (using the key set above)
        if(ConfigHelper.getProp(LOCAL_JARS_ONLY).equalsIgnoreCase("false")) {
            logger.debug("Property \"" +  LOCAL_JARS_ONLY + "\" is set to false (default) - using cached and server jars");

            if(ConfigHelper.getProp(REUSE_JARS).equalsIgnoreCase("true")) {
                logger.debug("Property \"" +  REUSE_JARS + "\" is set to true (default) - loading cached jars");
                addCachedJarsToPathMap();
            }

            //download jars missing after loading local/cached jars
            Set<String> missingJars = new HashSet<String>();
            // Only entries that neither the local nor the cached step filled are collected here
            // for download.
            for(String jarName: jarNameToPathMap.keySet()){
                if(jarNameToPathMap.get(jarName) == null) {
                    logger.debug("Jar " + jarName + " was not found in local cache. Proceeding to download from the server.");
                    missingJars.add(jarName);
                }
            }
            if(missingJars.size() > 0)
                downloadAndAddJarsFromServerToPathMap(missingJars);

        } else {
            logger.debug("Property \"" +  LOCAL_JARS_ONLY + "\" is set to true - loading only local jars");
        }

        //add the main jar to the path map
        File mainJar = new File(ApmClientConstants.MAIN_JAR);
        try {
            jarNameToPathMap.put(mainJar.getName(),mainJar.toURI().toURL());
        } catch (MalformedURLException e) {
            logger.error("An error occurred when trying to add main jar " + mainJar.getName());
            logger.debug(ExceptionUtils.getStackTrace(e));
        }

        //convert path map to an URL array
        URL[] jarArray = new URL[jarNameToPathMap.size()];
        int jarCount = 0;
        for(String jarName: jarNameToPathMap.keySet()){
            jarArray[jarCount++] = jarNameToPathMap.get(jarName);
        }

        if(logger.isDebugEnabled()){
            StringBuilder jarList = new StringBuilder();
            for(URL jar: jarArray){
                jarList.append(jar.getPath() + ",");
            }
            logger.debug("Initiating AtcClassLoader with following " + jarNameToPathMap.size() + " jars: " + jarList.toString());
        }

        // The system class loader is the parent, so classes available to it are found before any
        // of these jars under standard parent-first delegation.
        remoteLoader = new AtcClassLoader(jarArray, ClassLoader.getSystemClassLoader());
    }

    private URL downloadJarFromServer(URL url, String jarName) throws IOException {
        CloseableHttpClient httpClient;
        OutputStream outStream;
        HttpResponse response;
        HttpGet getMethod;

        // The target file is built before the checks so that the method returns its URL even when
        // no download happens.
        File f = new File(localDownloadFolder, jarName);
        if (!jarName.isEmpty()) {
            if (!downloadedJarList.contains(jarName)) {
                httpClient = getHttpClient();
                getMethod = new HttpGet(url.toString());

                getMethod.setHeader(ApmClientConstants.REQ_COOKIE_HEADER, cookie);
                // For profiler URLs the cookie header set above is replaced with an empty value
                // and Basic authentication is sent instead, because setHeader overwrites the
                // earlier header.
                if (url.toString().contains(":35")){
                    getMethod.setHeader(ApmClientConstants.REQ_COOKIE_HEADER, "");
                    getMethod.setHeader("Authorization", "Basic " + Browser.base64EncodedCredentials);
                }

                logger.debug("Started downloading jar " + jarName);
                response = httpClient.execute(getMethod);
                // Any non-200 status returns null. The caller logs this and leaves the jar
                // unresolved in the map.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    logger.error("Got non-200 (" + response.getStatusLine().getStatusCode() + ") response when requesting for JAR: " + url);
                    httpClient.close();
                    return null;
                }
                logger.debug("Completed downloading jar " + jarName);

                // The whole body is read into memory before anything is written to disk.
                byte[] bytes = IOUtils.toByteArray(response.getEntity().getContent());
                if (!DiagIntegration.isApmInvoke)
                    Platform.runLater(() -> {
                        status.setText("Downloading applet library");
                        progressBar.setProgress(0.25);
                    });

                File parent = new File(localDownloadFolder);
                parent.mkdirs();
                // createNewFile does nothing if the file already exists, and FileOutputStream
                // truncates it, so an existing cached copy is overwritten.
                f.createNewFile();

                outStream = null;
                try {
                    outStream = new FileOutputStream(f);
                    outStream.write(bytes);
                } finally {
                    if (outStream != null) {
                        outStream.close();
                    }
                }
                httpClient.close();
            }
        }
        return f.toURI().toURL();
    }

    /**
     * Package-private, and returns a client configured from JVM system properties.
     */
    CloseableHttpClient getHttpClient(){
        return HttpClients.createSystem();
    }

    private void startApmClientUI() throws Exception {
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Both argument strings use "::" between a key and its value and "," between pairs.
            // The system-health set adds a view and a hide_sidebar flag to the query set.
            final String systemHealthArgs = "action::showTxBd,customer_name::Mercury System,group_by::Mercury System,view::system_health_screen,hide_sidebar";
            final String queryArgs = "action::showTxBd,customer_name::Mercury System,group_by::Mercury System";
            String[] inputVal = null;
            // Set before loading so that code in the UI that uses the context loader can reach
            // classes in the downloaded jars. On success it stays set to remoteLoader.
            Thread.currentThread().setContextClassLoader(remoteLoader);

            Class<?> enterpriseApp = null;
            Method mainMethod = null;
            // Each of the two entry classes is expected to expose a public static main(String[]).
            if (Browser.diagProfilerUrl != null && Browser.diagProfilerUrl.contains(":35")) {
                enterpriseApp = remoteLoader.loadClass(ApmClientConstants.UI_PROFILER_CLASS_NAME);
                mainMethod = enterpriseApp.getMethod("main", String[].class);
            }else {
                enterpriseApp = remoteLoader.loadClass(ApmClientConstants.UI_CLIENT_CLASS_NAME);
                mainMethod = enterpriseApp.getMethod("main", String[].class);
            }

            // For example, a credentials value "abc" gives "Basic abc". With no credentials entry
            // the value is "".
            String base64Creds = appletProps.containsKey("credentials") ? "Basic " + appletProps.get("credentials") : "";
            // Branches are checked in order and the first match wins. Every branch uses baseUrl +
            // "profiler" as the first argument and differs in the second and third.
            if (Browser.systemHealthUrl != null && Browser.systemHealthUrl.contains("system_health_screen")) {
                inputVal = new String[]{baseUrl + "profiler", systemHealthArgs, base64Creds};
            } else if (Browser.diagProfilerUrl != null && Browser.diagProfilerUrl.contains(":35")) {
                inputVal = new String[]{ baseUrl + "profiler", "jnlp", base64Creds};
            }else if(Browser.diagUrl != null && Browser.diagUrl.contains("customer_name=Mercury")){
                inputVal = new String[]{baseUrl + "profiler", queryArgs, base64Creds};
            }else if (base64Creds.endsWith("Basic ") && cookie.contains("jsessionid2")){
                String apmArgs = new DiagIntegration().getApmDiagArgs();
                inputVal = new String[]{baseUrl + "profiler", (apmArgs != null&& apmArgs.length()>0)? apmArgs : "", cookie};
            }
            else {
                inputVal = new String[]{baseUrl + "profiler", "", base64Creds};
            }

            // inputVal is wrapped in an Object[] so that invoke passes it as the single String[]
            // parameter instead of spreading it as varargs. The null receiver works because main
            // is static.
            mainMethod.invoke(null, new Object[]{inputVal});
        } catch(ClassNotFoundException | NoClassDefFoundError e){
            // Only class-resolution failures restore the original loader before rethrowing. Other
            // exceptions propagate with the context loader still switched.
            Thread.currentThread().setContextClassLoader(originalClassLoader);
            throw e;
        }
    }

    private void handleAppletException(Throwable e) {
        // Replaces any applet with a panel showing the full stack trace, so loadApplet returns
        // something the caller can display.
        JComponent rootPane = new JPanel();

        String exception = ExceptionUtils.getStackTrace(e);
        rootPane.add(new JTextArea("Applet was not loaded!\n" + exception));
        e.printStackTrace();
        applet =  rootPane;
    }

    private void addLocalJarsToPathMap(){
        //add any local jars with a valid path (as opposed to download from web apm server)
        try {
            String jarsToLoadProperty = ConfigHelper.getProp(LOCAL_JARS_TO_LOAD);
            // Entries are separated by ';'. Each path counts only if its file name matches a jar
            // already keyed from the applet tag. For example, "C:\libs\a.jar;/opt/b.jar" yields
            // the names a.jar and b.jar.
            if(jarsToLoadProperty.length() > 0) {
                String[] localJarsToLoad = jarsToLoadProperty.split(";");
                for(String jarToLoad: localJarsToLoad) {
                    String jarName = getJarNameFromPath(jarToLoad);
                    if(jarNameToPathMap.containsKey(jarName)) {
                        jarNameToPathMap.put(jarName, new File(jarToLoad).toURI().toURL());
                        logger.debug("Added local jar " + jarName + "(" + jarToLoad +") from ini to path map");
                    } else {
                        logger.debug("Local jar " + jarName + "(" + jarToLoad +") from ini ignored. It is not listed in applet tag received from server");
                    }
                }
            }
        } catch (MalformedURLException e) {
            logger.error("An error occurred when trying to load Local jars listed in ini file. Proceeding to load from server.");
            logger.debug(ExceptionUtils.getStackTrace(e));
        }
    }

    private void addCachedJarsToPathMap(){
        try {
            File localRemoteDir = new File(localDownloadFolder);
            if(localRemoteDir.exists() && localRemoteDir.isDirectory()){
                // Lists only *.jar files directly inside the folder, without subfolders. This
                // local list shadows the field of the same name, which is left untouched.
                ArrayList<File> downloadedJarList = new ArrayList(FileUtils.listFiles(localRemoteDir, new String[] {"jar"}, false));
                for(File jar: downloadedJarList){
                    if(jarNameToPathMap.containsKey(jar.getName())){
                        jarNameToPathMap.put(jar.getName(), jar.toURI().toURL());
                        logger.debug("Added cached jar " + jar.getName() + "(" + jar.getAbsolutePath() + ") from cache to path map");
                    } else {
                        logger.debug("Cached jar " + jar.getName() + "(" + jar.getAbsolutePath() + ") from cache ignored. It is not listed in applet tag received from server");
                    }
                }
            }
        } catch (MalformedURLException e) {
            logger.error("An error occurred when trying to load Local jars listed in ini file. Proceeding to load from server.");
            logger.debug(ExceptionUtils.getStackTrace(e));
        }
    }

    private void downloadAndAddJarsFromServerToPathMap(Set <String> jarsToDownload){
        // Removes the query string permanently from the field, so later use of baseUrl, including
        // the startup arguments, sees the shortened URL.
        if (this.baseUrl != null && baseUrl.contains("security_tryagain=true"))
            this.baseUrl = baseUrl.substring(0, baseUrl.indexOf("?"));
        // One thread per jar. If a thread cannot be created or started, its slot stays null and
        // the join loop skips it.
        Thread[] workers = new Thread[jarsToDownload.size()];
            int workersCount = 0;
            for (final String jarName : jarsToDownload) {
                try {
                    workers[workersCount] = new Thread(() -> {
                            try {
                                String path = jarName;
                                path = (clientParams.get("CODEBASE") == null ? "profiler" : clientParams.get("CODEBASE")) + "/" + path;
                                path = path.replace("../../", "").trim();

                                URL url = new URL(baseUrl + path);
                                URL jar = downloadJarFromServer(url, jarName);
                                //add downloaded jars to path map to be used later by class loader
                                if (jar != null) {
                                    jarNameToPathMap.put(jarName, jar);
                                } else {
                                    logger.error("Could not download jar " + jarName + " from the server");
                                }
                            } catch (IOException e) {
                                logger.error("An error occurred when trying to download jar " + jarName);
                                logger.debug(ExceptionUtils.getStackTrace(e));
                            }
                        });
                    workers[workersCount].start();
                }catch (Exception e){
                    logger.error("An error occurred when trying to download jars from the server");
                    logger.debug(ExceptionUtils.getStackTrace(e));
                }
                workersCount++;
            }

            // Waits for every worker before returning, so the map is complete before the class
            // loader is built. Progress after each join is i/length, e.g. 0, 0.25, 0.5, 0.75 for
            // four jars.
            for (int i = 0; i < workers.length; i++) {
                try {
                        if (workers[i] != null) {
                            workers[i].join();
                            final int finalI = i;
                            if (!DiagIntegration.isApmInvoke)
                                Platform.runLater(() -> progressBar.setProgress((double) finalI /workers.length));
                        }
                } catch (InterruptedException e) {
                        logger.error("An error occurred when trying to download jars from the server");
                        logger.debug(ExceptionUtils.getStackTrace(e));
                    }
                }
    }

    private String getJarNameFromPath(String path){
        // The greedy patterns strip everything up to the last '/' and then up to the last '\', so
        // either separator style works.
        String fileNameWithExt = path.replaceFirst(".*/","").replaceFirst(".*\\\\","");
        // Drops anything after ".jar", e.g. "x.jar?v=2" becomes "x.jar".
        return fileNameWithExt.replaceAll("\\.jar.*",".jar");
    }

    private Set <String> getJarNamesFromAppletTag(){

        // fnd_cache_archive is optional, but cache_archive_ex and mercury_cache_archive_ex must
        // both be present in clientParams, because trim is called on them directly.
        String remoteJars = (clientParams.get(ApmClientConstants.PARAM_FND_CACHE_ARCHIVE) != null)? clientParams.get(ApmClientConstants.PARAM_FND_CACHE_ARCHIVE): "";
        remoteJars += "," + clientParams.get("cache_archive_ex").trim();
        remoteJars += "," + clientParams.get("mercury_cache_archive_ex").trim();
        logger.debug("Remote jars in applet tag received from server: " + remoteJars);

        // The leading comma added when fnd_cache_archive is absent produces an empty entry, which
        // sanitizeJarName returns as empty and the loop below drops. The set also removes
        // duplicates.
        String[] jarNames = remoteJars.split(",");
        Set<String> rawJarSet = new HashSet(Arrays.asList(jarNames));
        Set<String> jarSet = new HashSet<String>();
        Iterator jarSetIterator = rawJarSet.iterator();
        while(jarSetIterator.hasNext()) {
            String sanitizedJarName = sanitizeJarName((String) jarSetIterator.next());
            if(!sanitizedJarName.isEmpty()) {
                jarSet.add(sanitizedJarName);
            }
        }

        if(logger.isDebugEnabled()){
            StringBuilder jarList = new StringBuilder();
            for(String jar: jarSet){
                jarList.append(jar + ",");
            }
            logger.debug("Swing requires following " + jarSet.size() + " + " + ApmClientConstants.MAIN_JAR + ": " + jarList.toString());
        }

        return jarSet;
    }

    private String sanitizeJarName(String jarName) {
        // Keeps only the text before the first ';' and removes every folder prefix. For example, "
        // lib/sub/a.jar;preload" becomes "a.jar".
        String[] mercury_jar = jarName.split(";");
        jarName = mercury_jar[0];
        String finalJarName = jarName.trim().replaceAll("[^/]+/", ""); // removes any subfolders from rootfolder/subfolder1/jarname.jar)
        if(ignoreJarList.contains(finalJarName)){
            finalJarName = "";
        }
        return finalJarName;
    }

    private void initIgnoreList(){
        // Cleared first so that calling loadApplet again does not add the two names twice.
        ignoreJarList.clear();
        ignoreJarList.add("xercesImpl.jar");
        ignoreJarList.add("xml-apis.jar");
    }

}
