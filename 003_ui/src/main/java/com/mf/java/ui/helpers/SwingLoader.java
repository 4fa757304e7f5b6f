/*
 * Fetches an applet's jars from the server, builds a class loader over them, and starts the UI
 * through a wrapper class that it calls by reflection, returning the resulting Swing component.
 * loadApplet drives three steps in order, on the calling thread: copy the base URL, cookie and
 * applet properties into one parameter map; download the jars in parallel and rename them once
 * complete; load the wrapper class, construct it and call start. Progress goes to a JavaFX bar
 * through Platform.runLater. The class loader and both thread pools are static, so every instance
 * shares them.
 */
package com.mf.java.ui.helpers;

import com.mf.java.ui.AtcApp;
import com.mf.java.ui.apm.ApmClientConstants;
import com.mf.java.ui.diag.helpers.AtcClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwingLoader {
    private static final Logger LOGGER = LogManager.getLogger(SwingLoader.class);

    private String cookie;
    private String baseUrl;
    private Map<String, String> appletProps;
    private Map<String, String> clientParams;
    private ProgressBar progressBar;
    private Label status;
    private JComponent applet = null;
    /**
     * Created by the first instance that loads jars; later instances add their URLs to this same
     * loader.
     */
    private static AtcClassLoader remoteLoader = null;
    /**
     * Names of the jars already present in the local folder; downloadJarFromServer skips any jar
     * whose name is in this list.
     */
    private ArrayList<String> downloadedJarList = new ArrayList<>();
    /**
     * Built from the base folder, the host and the folder setting with no separator added, for
     * example "/opt/c/" + "srv" + "_" + "remote" gives "/opt/c/srv_remote".
     */
    private final String localDownloadFolder;
    private Map<String, Object> methodProps;
    /**
     * Four worker threads run the jar downloads.
     */
    static ExecutorService downloadExecutor =
            Executors.newFixedThreadPool(4, new ThreadFactory() {
                final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = defaultFactory.newThread(r);
                    thread.setName("DownloadJarWorker-" + thread.getName());
                    return thread;
                }
            });
    /**
     * Runs the delayed rename of downloaded files.
     */
    static ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(2, new ThreadFactory() {
                final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = defaultFactory.newThread(r);
                    thread.setName("FileRenameWorker-" + thread.getName());
                    return thread;
                }
            });

    /**
     * Stays null until startApmClientUI constructs the wrapper; until then
     * invokeAppletMethodOnWrapper does nothing.
     */
    private Object apmAppletWrapperInstance = null;

    /**
     * The host part of the folder name comes from baseUrl, or from the configured host when
     * baseUrl cannot be parsed.
     */
    public SwingLoader(String baseUrl, String cookie, Map<String, String> appletProps,
                       ProgressBar progressBar, Label status, Map<String, Object> methodProps) {

        this.baseUrl = baseUrl;
        this.cookie = cookie;
        this.appletProps = appletProps;
        this.progressBar = progressBar;
        this.status = status;
        String host;
        try {
            URL current = new URL(baseUrl);
            host = current.getHost();
        } catch (MalformedURLException e) {
            host = ConfigHelper.getProp(ApmClientConstants.HOST_PROP);
        }
        this.localDownloadFolder = ApmClientConstants.LOCAL_JARS_BASE_FOLDER + host + "_" +
                ConfigHelper.getProp(ApmClientConstants.LOCAL_DOWNLOAD_FOLDER);
        // Replaces the JVM-wide proxy selector, which affects every later connection in the
        // process.
        ConfigHelper.setSystemProxies(baseUrl);
        this.methodProps = methodProps;
    }

    /**
     * Blocks the caller through the download and start steps. Any exception turns the result into
     * an error panel, and startApmClientUI also reports its own failures that way, so the return
     * value is never the null it starts as.
     */
    public JComponent loadApplet() {
        try {
            Platform.runLater(()->progressBar.setVisible(true));
            retrieveClientParams();
            Platform.runLater(()->{
                progressBar.setProgress(0.1);
                status.setText("Downloading applet library");
            });
            downloadAppletJars();
            Platform.runLater(()->{
                progressBar.setProgress(0.7);
                status.setText("Loading applet and starting UI");
            });
            startApmClientUI();
            Platform.runLater(()->{
                progressBar.setProgress(1);
                status.setText("");
            });
            Platform.runLater(()->{progressBar.setVisible(false);});
        } catch (Exception e) {
            handleAppletException(e);
        }

        return applet;
    }

    /**
     * Applet properties are added last, so they override the base URL or cookie entries when they
     * use the same keys.
     */
    private void retrieveClientParams() {
        clientParams = new HashMap<>();
        clientParams.put(ApmClientConstants.BASE_URL_LAUNCH_ARG, baseUrl);
        clientParams.put(ApmClientConstants.COOKIE_LAUNCH_ARG, cookie);
        clientParams.putAll(appletProps);
    }

    private void downloadAppletJars() {
        loadAppletsFromServer();
    }

    /**
     * When remote loading is on, this gathers jar paths from the cache-archive parameters,
     * downloads them in parallel, waits for every task, then waits for the rename. It then adds
     * the launcher jar and registers all URLs with the shared class loader.
     */
    private void loadAppletsFromServer() {
        // Synchronized because the download workers add URLs to this list at the same time.
        List<URL> localUrls = Collections.synchronizedList(getLocalJarsToLoadFromInitProps());
        String remoteJars = null;

        if (ConfigHelper.getProp(ApmClientConstants.LOCAL_JARS_ONLY).equalsIgnoreCase("false")) {
            LOGGER.info("Property \"" +ApmClientConstants.LOCAL_JARS_ONLY +
                    "\" is set to false (default) - loading remote jars");

            boolean reuse = !ConfigHelper.getProp(ApmClientConstants.REUSE_JARS).equalsIgnoreCase("false");
            if (reuse) {
                downloadedJarList = getDownloadedJarList();
            }
            // One of the two archive parameters has to be present, since toString is called on the
            // result.
            Object cacheArchive = clientParams.get(ApmClientConstants.PARAM_FND_CACHE_ARCHIVE);
            if (cacheArchive == null) {
                cacheArchive = clientParams.get("cache_archive");
            }
            remoteJars = cacheArchive.toString();

            // Expects an "id" parameter; only the SLM admin applet gets the extra alerts jar.
            if (ApmClientConstants.SLM_ADMIN_APPLET_ID.equalsIgnoreCase(clientParams.get("id").toString())) {
                remoteJars += "," + "../../app/alerts/general/lib/ci-alerts-cem-applet.jar";
            }

            // When both archive parameters exist, the first one was used above, so this adds the
            // second list as well.
            if (clientParams.get(ApmClientConstants.PARAM_FND_CACHE_ARCHIVE) != null && clientParams.get("cache_archive") != null) {
                remoteJars += "," + clientParams.get("cache_archive");
            }
            String[] jarNames = remoteJars.split(",");
            // Counts one per jar name; each path through the loop counts down exactly once, so
            // await below cannot wait forever.
            CountDownLatch latch = new CountDownLatch(jarNames.length);
            for (int i = 0; i < jarNames.length; i++) {
                try {
                    String jar = jarNames[i];
                    // Example: "../../app/lib/x.jar" becomes "topaz/app/lib/x.jar" under the
                    // default context root.
                    if (jar.contains("../../")) {
                        jar = jar.replace("../../", "");
                        jar = ConfigHelper.getProp(ApmClientConstants.CONTEXT_ROOT_PROP) + "/" + jar;
                    } else if (!jar.contains(ConfigHelper.getProp(ApmClientConstants.CONTEXT_ROOT_PROP) + "/")) {
                        jar = clientParams.get("codebase") + "/" + jar;
                    }
                    // Everything up to the last context-root segment is removed, so
                    // "/topaz/applet/lib/a.jar" becomes "applet/lib/a.jar"; a trailing ".pack.gz"
                    // is also removed, so "x.jar.pack.gz" becomes "x.jar".
                    jar = jar.replaceAll(".*" + ConfigHelper.getProp(ApmClientConstants.CONTEXT_ROOT_PROP) + "*/", "").
                            replaceAll("\\.pack.gz", "");
                    URL url = new URL(baseUrl + "/" + jar);
                    // Removes every directory segment, so "app/lib/x.jar" gives the file name
                    // "x.jar".
                    String jarName = jar.replaceAll("[^/]+/", "");
                    // The return inside the catch still runs the finally block, so failed and
                    // non-200 downloads count down too; only non-null results are added to the URL
                    // list.
                    downloadExecutor.submit(() -> {
                        URL jarFromServer = null;
                        try {
                            jarFromServer = downloadJarFromServer(url, jarName);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            return;
                        } finally {
                            if(jarFromServer != null) {
                                localUrls.add(jarFromServer);
                                Platform.runLater(() -> {
                                    // The fraction is computed when the JavaFX thread runs the
                                    // update, from the latch count at that moment.
                                    progressBar.setProgress((jarNames.length - latch.getCount()) / (double)jarNames.length);
                                });
                            }
                            latch.countDown();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    latch.countDown();
                }
            }
            try {
                latch.await();
                // Makes the caller wait until the delayed rename has run, so the class loader is
                // built over renamed files.
                CountDownLatch scheduleLatch = new CountDownLatch(1);
                // rename completed downloads from "*.downloaded" to their final jar names; without
                // reuse a new download replaces the jar kept from before
                scheduler.schedule(() -> {
                    localUrls.forEach(jarUrl -> {
                        try {
                            Path jarPath = Paths.get(jarUrl.toURI());
                            // Jars skipped as already downloaded have no ".downloaded" file, so
                            // nothing is moved for them; the same goes for local jars from the ini
                            // list.
                            if(!Files.exists(jarPath) || !reuse) {
                                Path downloadPath = Paths.get(jarPath.toFile().toString() + ".downloaded");
                                if (Files.exists(downloadPath)) {
                                    try {
                                        Files.move(downloadPath, jarPath, StandardCopyOption.REPLACE_EXISTING);
                                    } catch (IOException e) {
                                        LOGGER.error("Failed to rename file " + downloadPath.toFile().getName() +
                                                " with error " + e.getMessage());
                                    }
                                }
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    });
                    scheduleLatch.countDown();
                }, 5000, TimeUnit.MILLISECONDS);
                scheduleLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            LOGGER.info("Property \"" + ApmClientConstants.LOCAL_JARS_ONLY +
                    "\" is set to true - loading only local jars");
        }

        // Resolved against the working directory and added in every mode, after the other URLs.
        File mainJar = new File("apm_local_client_launcher.jar");
        try {
            localUrls.add(mainJar.toURI().toURL());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if(remoteLoader==null) {
            // The parent is the loader of AtcApp.
            remoteLoader = new AtcClassLoader(localUrls.toArray(new URL[localUrls.size()]), AtcApp.class.getClassLoader());
        } else {
            for (URL url : localUrls.toArray(new URL[localUrls.size()])){
                remoteLoader.addUrl(url);
            }
        }
    }

    /**
     * Example: "a.jar;lib/b.jar" gives two file URLs resolved against the working directory; the
     * empty default gives an empty list.
     */
    private static List<URL> getLocalJarsToLoadFromInitProps(){
        List<URL> urls = new ArrayList<>();
        try {
            String jarsToLoadProperty = ConfigHelper.getProp(ApmClientConstants.LOCAL_JARS_TO_LOAD);
            if(jarsToLoadProperty.length() > 0) {
                String[] localJarsToLoad = jarsToLoadProperty.split(";");
                for(String jarToLoad : localJarsToLoad) {
                    urls.add(new File(jarToLoad).toURI().toURL());
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return urls;
    }

    /**
     * Returns the URL of the final jar name without any request when the name is already cached.
     * Otherwise the body goes to "<name>.downloaded" and the returned URL names a file that exists
     * only after the later rename. A non-200 status returns null, and the caller then leaves this
     * jar out of the class path.
     */
    private URL downloadJarFromServer(URL url, String jarName) throws IOException {
        File f = new File(localDownloadFolder, jarName);
        if (!downloadedJarList.contains(jarName)) {
            CloseableHttpClient httpClient = getHttpClient();
            HttpGet getMethod = new HttpGet(url.toString());
            // The session cookie from the launch arguments goes with every jar request.
            getMethod.setHeader(ApmClientConstants.REQ_COOKIE_HEADER, cookie);
            LOGGER.info("Started downloading jar " + jarName);
            HttpResponse response = httpClient.execute(getMethod);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                LOGGER.info("Got non-200 response when requesting for JAR: " + url);
                httpClient.close();
                return null;
            }
            LOGGER.info("Completed downloading jar " + jarName);
            File parent = new File(localDownloadFolder);
            // Parallel workers may all call this; mkdirs simply returns false when the folder
            // already exists.
            parent.mkdirs();
            Files.copy(response.getEntity().getContent(), Paths.get(f.getCanonicalPath() + ".downloaded"),
                    StandardCopyOption.REPLACE_EXISTING);
            httpClient.close();
            LOGGER.info("Completed downloading of " + f.getCanonicalPath());
        }
        return f.toURI().toURL();
    }

    protected CloseableHttpClient getHttpClient() {
        // HttpClients.createSystem configures the client from system properties, including proxy
        // settings.
        return HttpClients.createSystem();
    }

    private void startApmClientUI() {
        try {
            // The context class loader is set so that code run from the wrapper resolves classes
            // through the jar loader.
            Thread.currentThread().setContextClassLoader(remoteLoader);
            Class<?> apmAppletWrapper = remoteLoader.loadClass(ApmClientConstants.UI_CLIENT_CLASS_NAME);

            for (String clientParamKey : clientParams.keySet()) {
                // The cookie value is masked in the debug log; every other parameter is logged as
                // is.
                String paramValue = ApmClientConstants.COOKIE_LAUNCH_ARG.equals(clientParamKey)
                        ? "****" : clientParams.get(clientParamKey);
                LOGGER.debug("params.put(\"" + clientParamKey +
                        "\", \"" + paramValue + "\");");
            }
            // The wrapper needs a public constructor taking a Map and a JSObject, and a public
            // start method that returns a JComponent.
            Constructor<?> constructor = apmAppletWrapper.getConstructor(Map.class, JSObject.class);
            apmAppletWrapperInstance = constructor.newInstance(clientParams, AtcApp.getJsObject());
            Method startMethod = apmAppletWrapper.getMethod("start");
            applet = (JComponent) startMethod.invoke(apmAppletWrapperInstance);

            // The method request given to the constructor runs once, right after start.
            if(methodProps!=null) {
                invokeAppletMethodOnWrapper(methodProps);
            }
        } catch (Exception e) {
            handleAppletException(e);
        }
    }

    /**
     * Replaces the applet with a panel showing the stack trace, so the caller still receives a
     * component to display.
     */
    private void handleAppletException(Exception e) {
        JComponent rootPane = new JPanel();
        String exception = ExceptionUtils.getStackTrace(e);
        rootPane.add(new JTextArea("Applet was not loaded!\n" + exception));
        e.printStackTrace();
        applet = rootPane;
    }

    /**
     * Expects a non-null "methodName" entry; "args" is passed through as a single object. Failures
     * are only logged.
     */
    public void invokeAppletMethodOnWrapper(Map<String, Object> methodProps) {
        if(apmAppletWrapperInstance != null) {
            try {
                Method appletMethod = apmAppletWrapperInstance.getClass().
                        getMethod("invokeAppletMethod", String.class, Object.class);
                appletMethod.invoke(apmAppletWrapperInstance, methodProps.get("methodName").toString(),
                        methodProps.get("args"));
            } catch (Exception e) {
                LOGGER.error("Error encountered while invoking method on applet - " + e.getMessage());
            }
        }
    }

    /**
     * Lists only ".jar" files directly inside the folder, not subfolders; a missing folder gives
     * an empty list, so every jar is downloaded.
     */
    private ArrayList<String> getDownloadedJarList() {
        File localRemoteDir = new File(localDownloadFolder);
        ArrayList<File> downloadedJarList = new ArrayList<>();
        ArrayList<String> downloadedJarNameList = new ArrayList<>();
        if (localRemoteDir.exists() && localRemoteDir.isDirectory()) {
            downloadedJarList = new ArrayList<>(FileUtils.listFiles(localRemoteDir,
                    new String[]{"jar"}, false));
            for(File jar : downloadedJarList) {
                downloadedJarNameList.add(jar.getName());
            }
        }
        return downloadedJarNameList;
    }

}
