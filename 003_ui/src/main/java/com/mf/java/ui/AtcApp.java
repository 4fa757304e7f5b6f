/*
 * Shows a JavaFX browser window built from Browser.fxml and, on request, loads applets into a
 * separate Swing frame while overlays cover the browser. launchApp starts JavaFX. start keeps the
 * stage, displayBrowser builds and shows the scene, and loadBasePage takes the WebView's engine.
 * displaySwing resets the base URL from the browser's current location, resolves a JavaScript
 * window object, shows a loading overlay and hands applet loading to a two-thread pool. Frame work
 * then goes to the Swing event thread, and overlay changes go back to the JavaFX thread. All state
 * lives in static fields shared by these threads.
 */
package com.mf.java.ui;

import com.mf.java.ui.helpers.ConfigHelper;
import com.mf.java.ui.helpers.SwingLoader;
import com.mf.java.ui.screens.APMLocalClientBridge;
import com.mf.java.ui.screens.SwingContainer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("restriction")
public class AtcApp extends Application {

    private static final Logger LOGGER = LogManager.getLogger(AtcApp.class);

    /**
     * Every lookup by id (#webView, #progressBar, #status and the overlays) goes through this
     * scene, so initBrowserComponents must run before any method that touches it.
     */
    private static Scene browserScene;

    private static Parent browserRoot;

    private static JFrame swingMainFrame = null;
    private static JComponent currentApplet = null;

    /**
     * Set by launchApp, replaced by initBaseUrl from config while initBaseUrl is true, and cut
     * back to the prefix ending in "topaz" by updateBaseUrl.
     */
    private static String baseUrl = "";

    /**
     * Window object of the applet content frame; set by initJSObject, or filled lazily by
     * getJsObject.
     */
    private static JSObject jsObject = null;

    protected static WebEngine webEngine = null;
    protected static Stage browserStage;

    /**
     * When true, loadBasePage takes the web engine even if baseUrl has no "topaz" in it.
     */
    protected static Boolean allowNonTopazUrl = false;

    protected static Boolean initBaseUrl = true;

    /**
     * Two threads, so at most two applet loads run at once and later requests queue; the name
     * prefix marks these threads in thread dumps.
     */
    private static ExecutorService appletRendererPool = Executors.newFixedThreadPool(2, new ThreadFactory() {
        final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = defaultFactory.newThread(r);
            thread.setName("AppletRendererPool-" + thread.getName());
            return thread;
        }
    });

    /**
     * Loader of the most recently started display; invokeAppletMethod targets it, so with two
     * concurrent loads the one assigned last wins.
     */
    private static SwingLoader swingLoader = null;

    @Override
    public void start(Stage newStage) throws IOException {
        browserStage = newStage;
        displayBrowser();
        loadBasePage();
    }

    /**
     * The base URL is built first and the scene next, because the footer bindings and overlay
     * lookups need the scene; the overlay is hidden before the stage is shown.
     */
    public static void displayBrowser() throws IOException {
        initBaseUrl();
        initBrowserComponents();
        bindBrowserFooterToWebView();
        removeBrowserOverlay();
        browserStage.show();
    }

    private static void initBaseUrl() {
        if(initBaseUrl) {
            baseUrl = ConfigHelper.getProp("protocol") + "://" +
                    ConfigHelper.getProp("host") +
                    (ConfigHelper.getProp("port").equals("80") ? "" : ":" + ConfigHelper.getProp("port")) +
                    "/" + ConfigHelper.getProp("contextRoot");
        }
    }

    private static void initBrowserComponents() throws IOException {
        browserRoot = FXMLLoader.load(AtcApp.class.getResource("/view/Browser.fxml"));
        browserRoot.getStylesheets().add(AtcApp.class.getResource("/css/Style.css").toExternalForm());
        browserStage.setTitle("MICRO FOCUS APPLICATION PERFORMANCE MANAGEMENT");
        browserStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                // Exiting the JVM also ends any open Swing frame and the renderer pool threads.
                System.exit(0);
            }
        });
        browserStage.setResizable(true);
        browserStage.getIcons().add(new Image(AtcApp.class.getResourceAsStream("/images/opsbridge_logo.png")));
        browserScene = new Scene(browserRoot, 1600, 820);
        browserStage.setScene(browserScene);
    }

    private static void loadBasePage() {
        // The test is a plain substring match anywhere in the URL; if it fails, webEngine stays
        // null.
        if(allowNonTopazUrl || baseUrl.contains("topaz")) {
            // Proxies are set for the base URL before the engine is used.
            ConfigHelper.setSystemProxies(baseUrl);
            WebView webView = (WebView) browserScene.lookup("#webView");
            webView.toFront();
            webEngine = webView.getEngine();
        } else {
            LOGGER.info("Base URL " + baseUrl + " does not contain \"/topaz\"");
        }
    }

    public static void displaySwing(String cookie, Map<String, String> appletProps, Map<String, Object> methodProps) {
        // The base URL is refreshed first so the SwingLoader built below gets the server the
        // browser is actually on.
        updateBaseUrl();
        initJSObject(appletProps);
        addContentScreenOverlay();
        // Unbinding frees the footer progress bar and status label, which are handed to the loader
        // to drive.
        unbindBrowserFooter();
        ProgressBar progressBar = (ProgressBar) browserScene.lookup("#progressBar");
        Label status = (Label) browserScene.lookup("#status");

        // create a separate thread for the applet renderer to avoid thread blocking
        // at render time, if any
        Runnable appletThread = () -> {
            // This runs on a pool thread. Swing changes go through invokeLater, and JavaFX overlay
            // changes go back through Platform.runLater.
            // Another display may run on the other pool thread, so this one keeps its own loader
            // and applet.
            SwingLoader loader = new SwingLoader(baseUrl, cookie, appletProps, progressBar, status, methodProps);
            swingLoader = loader;
            JComponent applet = loader.loadApplet();
            currentApplet = applet;
            // The frame is shown only when displaySwingContainer is "true" in any case; otherwise
            // the applet is only recorded and the loading overlay stays until closeCurrentApplet
            // removes it.
            if(appletProps.get("displaySwingContainer").equalsIgnoreCase("true")) {
                SwingUtilities.invokeLater(() -> {
                    try {
                initSwingComponents(appletProps.get("title"));
                swingMainFrame.add(applet);
                swingMainFrame.setVisible(true);
                        // The browser overlay goes on only after the frame is visible, and the
                        // loading overlay comes off at the same time.
                        Platform.runLater(() -> {
                            addBrowserOverlay();
                            removeContentScreenOverlay();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            }
        };
        appletRendererPool.execute(appletThread);
    }

    public static void invokeAppletMethod(Map<String, Object> methodProps) {
        // Does nothing until a display has created a loader.
        if(swingLoader != null) {
            swingLoader.invokeAppletMethodOnWrapper(methodProps);
        }
    }

    private static void updateBaseUrl() {
        WebView webView = (WebView) browserScene.lookup("#webView");
        String currentUrl = webView.getEngine().getLocation();
        if (!currentUrl.contains(baseUrl)) {
            LOGGER.info("Url has changed from base of " + baseUrl + " to " + currentUrl);
            String[] url = currentUrl.split("topaz");
            if(url.length > 1) {
                baseUrl = url[0] + "topaz";
            } else {
                LOGGER.info("Could not parse new URL using keyword \"topaz\"");
            }
        }
    }

    private static void addBrowserOverlay() {
        // Covers the browser while the Swing frame is open.
        browserScene.lookup("#overlayPane").setVisible(true);
    }

    private static void removeBrowserOverlay() {
        browserScene.lookup("#overlayPane").setVisible(false);
    }

    private static void addContentScreenOverlay() {
        // Loading animation plus a transparent cover, shown while an applet loads.
        browserScene.lookup("#contentScreenLoadingAnimation").setVisible(true);
        browserScene.lookup("#overlayPaneTransparent").setVisible(true);
    }

    private static void removeContentScreenOverlay() {
        browserScene.lookup("#contentScreenLoadingAnimation").setVisible(false);
        browserScene.lookup("#overlayPaneTransparent").setVisible(false);
    }

    /**
     * Clears any content left in the Swing main frame, then fetches the root
     * frame and sets its title and close listener.
     */
    private static void initSwingComponents(String title) {
        // Old content is cleared before the root frame is fetched again.
        gcSwingMainFrameContent();
        swingMainFrame = SwingContainer.getAtcRootFrame();
        swingMainFrame.setTitle(title);
        swingMainFrame.addWindowListener(getSwingFrameCloseListener());
    }

    /**
     * Creates a new {@link WindowListener} for the Swing main frame. When the
     * frame is closing, cleans up swingMainFrame's content and removes the
     * browser overlay.
     *
     * @return adapter - {@link WindowAdapter} object
     */
    private static WindowListener getSwingFrameCloseListener() {
        return new WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent windowEvent) {
                LOGGER.debug("Swing main frame is closed");
                gcSwingMainFrameContent();
                Platform.runLater(() -> removeBrowserOverlay());
            }
        };
    }

    /**
     * Removes all swing contents of swingMainFrame;
     */
    private static void gcSwingMainFrameContent() {
        LOGGER.info("Clearing out swingMainFrame content.");
        // Clears only when an applet has been recorded, so an empty frame is left alone.
        if (swingMainFrame != null && currentApplet != null && swingMainFrame.getContentPane() != null) {
            swingMainFrame.getContentPane().removeAll();
        }
    }

    private static void destroyApplet() {
        // Sends a "destroy" call through the current loader; does nothing when no loader exists.
        invokeAppletMethod(new HashMap<String, Object>() {{
            put("methodName", "destroy");
        }});
    }

    /**
     * Brings the Swing main frame to the front if an applet is displayed.
     */
    public static void showSwingMainFrameInFront() {
        if (swingMainFrame != null && currentApplet != null) {
            swingMainFrame.toFront();
        }
    }

    public static void closeSwingMainFrame() {
        // Both fields are cleared, so the next display fetches the root frame again through
        // SwingContainer.
        if (swingMainFrame != null && swingMainFrame.getContentPane() != null) {
            swingMainFrame.setVisible(false);
            swingMainFrame.getContentPane().removeAll();
            Platform.runLater(() -> removeBrowserOverlay());
            currentApplet = null;
            swingMainFrame = null;
        }
    }

    public static void closeCurrentApplet() {
        // Handles only the case of an applet loaded without a container frame.
        if (swingMainFrame == null && currentApplet != null) {
            currentApplet.removeAll();
            currentApplet = null;
            Platform.runLater(() -> removeContentScreenOverlay());
        }
    }

    public static void launchApp(String url) {
        // The value is overwritten by initBaseUrl while that flag is true; launch blocks until the
        // JavaFX application exits.
        baseUrl = url;
        launch(new String[]{});
    }

    /**************************************************************************************
     * UI Code
     **************************************************************************************/

    private static void bindBrowserFooterToWebView() {
        ProgressBar progressBar = (ProgressBar) browserScene.lookup("#progressBar");
        Label status = (Label) browserScene.lookup("#status");
        WebView webView = (WebView) browserScene.lookup("#webView");
        if (webView != null && webView.getEngine() != null) {
            // The progress bar follows the engine's load progress, and the status text and tooltip
            // follow the current location.
            progressBar.progressProperty().bind(webView.getEngine().getLoadWorker().progressProperty());
            status.textProperty().bind(webView.getEngine().locationProperty());
            // A tooltip is created when missing so it can be bound, and unbindBrowserFooter can
            // rely on it afterwards.
            if (status.getTooltip() == null) {
                status.setTooltip(new Tooltip(""));
            }
            status.getTooltip().textProperty().bind(webView.getEngine().locationProperty());
        }
    }

    private static void unbindBrowserFooter() {
        ProgressBar progressBar = (ProgressBar) browserScene.lookup("#progressBar");
        Label status = (Label) browserScene.lookup("#status");
        progressBar.progressProperty().unbind();
        status.textProperty().unbind();
        status.getTooltip().textProperty().unbind();
    }

    private static void initJSObject(Map<String, String> appletProps) {
        try {
            // Reaches the content window of the STATIC_frame element inside the display frame. On
            // a script error, the bridge's window object is used if one exists; otherwise the
            // previous value is kept.
            jsObject = (JSObject) webEngine.executeScript("applicationsFramework.getApplicationDisplayFrame().document.getElementById(\"STATIC_frame\").contentWindow");
        } catch (JSException e) {
            // fall back to the window object registered with the bridge
            if(APMLocalClientBridge.getInstance().getWindowObject() != null) {
                jsObject = APMLocalClientBridge.getInstance().getWindowObject();
            }
        }
    }

    public static JSObject getJsObject() {
        // Falls back lazily to the page's global window.
        if(jsObject == null) {
            jsObject = (JSObject) webEngine.executeScript("window");
        }
        return jsObject;
    }
}
