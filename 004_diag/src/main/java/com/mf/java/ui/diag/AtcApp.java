/*
 * Runs a JavaFX diagnostics window that shows a web page and can hand off to a Swing applet
 * loader. launchApp stores the URL and starts JavaFX. start keeps the stage, builds and shows the
 * window through displayBrowser, then loads the base page. displaySwing works out the base URL,
 * covers the page with a loading overlay, frees the footer and runs SwingLoader on its own thread,
 * which closes the window when it is done. All state is held in static fields shared by these
 * calls, and every scene lookup needs browserScene to be set first.
 */
package com.mf.java.ui.diag;

import com.mf.java.ui.diag.helpers.ConfigHelper;
import com.mf.java.ui.diag.helpers.SwingLoader;
import com.mf.java.ui.diag.screens.Browser;
import com.mf.java.ui.diag.screens.SwingContainer;

import java.awt.event.WindowAdapter;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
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

import org.apache.log4j.Logger;

public class AtcApp extends Application {

	/**
	 * Set only in initBrowserComponents, so calling displayBrowser(false) before any init fails
	 * with a NullPointerException at the first lookup.
	 */
	private static Scene browserScene;
	protected static Parent browserRoot;
	
	private static JFrame swingMainFrame = null;
	private static JComponent currentApplet = null;
	/**
	 * Set by launchApp, completed by initBaseUrl, rewritten by updateBaseUrl and displaySwing, and
	 * read again by the loader thread when it runs.
	 */
	private static String baseUrl = "";
	protected static WebEngine webEngine =null;
	protected static Stage browserStage;
	/**
	 * When false, loadBasePage loads only URLs that contain "topaz".
	 */
	protected static Boolean allowNonTopazUrl = false;
	protected static Boolean initBaseUrl = true;
	
	private static Logger logger = Logger.getLogger(AtcApp.class.getName());
	
	public void start(Stage newStage) throws IOException {
		
		browserStage=newStage;
		
		//Init environment
		displayBrowser(true);
		
		//Start loading
		loadBasePage();
	}
	
	/**
	 * A new CookieManager replaces the JVM-wide default on every call, so cookies held by the
	 * earlier default handler are no longer used.
	 */
	public static void displayBrowser(Boolean withInit) throws IOException {
		
		//Init cookies
		CookieManager manager = new CookieManager();
		CookieHandler.setDefault(manager);
		
		// With withInit false, the scene built by an earlier call is reused.
		if( withInit ){
			initBaseUrl();
			initBrowserComponents();
		}
		
		//Bind footer
		bindBrowserFooterToWebView();
		
		//Remove overlay
		removeBrowserOverlay();
		
		//Init visibility of browser
		browserStage.show();	
	}
	
	private static void initBaseUrl() {
		
		// When the flag is set and launchApp was given no URL, the base is only the configured
		// protocol plus "://".
		if( initBaseUrl && baseUrl.isEmpty()){
			baseUrl = ConfigHelper.getProp("protocol") + "://";
		}
	}
	
	private static void initBrowserComponents() throws IOException {
		
		//Set scene
		browserRoot = FXMLLoader.load(AtcApp.class.getResource("/view/Browser.fxml"));
		browserRoot.getStylesheets()
				.add(AtcApp.class.getResource("/css/Style.css").toExternalForm());
				
		browserStage.setTitle("Diagnostics");

		// Closing the window ends the whole JVM, including any Swing frames and loader threads.
		browserStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			public void handle(WindowEvent we) {
				System.exit(0);
			}
		});
		
		browserStage.setResizable(true);
		browserStage.getIcons().add(new Image(AtcApp.class.getResourceAsStream("/images/opsbridge_logo.png")));
		browserScene = new Scene(browserRoot, 1600, 900);
		browserStage.setScene(browserScene);
	}
	
	private static void loadBasePage() {
		
		if( allowNonTopazUrl || baseUrl.contains("topaz") ){
			WebView webView = (WebView) browserScene.lookup("#webView");
			webView.toFront();
			webView.getEngine().load(baseUrl);
		}
	}
	
	public static void displaySwing(String app, String cookie, Map<String, String> appletProps) {
		
		updateBaseUrl();
		
		addContentScreenOverlay();

    	//Unbind footer from webview
    	unbindBrowserFooter();
    	
		//Init footer
		ProgressBar progressBar = (ProgressBar) browserScene.lookup("#progressBar");
		Label status = (Label) browserScene.lookup("#status");
		
		// Whatever updateBaseUrl just derived is replaced by Browser.host, which is the value the
		// loader thread reads.
		baseUrl=Browser.host;
		logger.info("==baseUrl to be loaded==="+baseUrl);
		
		// The applet loads off the FX thread so the window keeps repainting, and the stage is
		// closed through runLater because stage calls must run on the FX thread.
		Thread loaderThread = new Thread(() -> {
			
			SwingLoader swingLoader = new SwingLoader(baseUrl, cookie, appletProps, progressBar, status);
			
			currentApplet = swingLoader.loadApplet();
			
			Platform.runLater(() -> browserStage.close());
		});
		loaderThread.start();
	}
	
	private static void updateBaseUrl() {
		WebView webView = (WebView) browserScene.lookup("#webView");
		String currentUrl = webView.getEngine().getLocation();
		logger.info("currentUrl---"+currentUrl);
		
		if( !currentUrl.contains(baseUrl) ){
			
			logger.info("Url has changed from base of " + baseUrl + " to " + currentUrl);
			
			String[] url = currentUrl.split("topaz");
			
			if(url.length>1) {
				baseUrl = url[0] + "topaz";
			}else{
				logger.info("Could not parse new URL using keyword \"topaz\"");
			}	
		}
	}
	
	private static void addBrowserOverlay() {
		
		//Add overlay to prevent interaction
		browserScene.lookup("#overlayPane").setVisible(true);
	}
	
	private static void removeBrowserOverlay() {
		
		//Remove overlay to re-enable interaction
		browserScene.lookup("#overlayPane").setVisible(false);
	}
	
	private static void addContentScreenOverlay() {
		
		browserScene.lookup("#contentScreenLoadingAnimation").setVisible(true);
		
		//Add overlay to prevent interaction
		browserScene.lookup("#overlayPaneTransparent").setVisible(true);
	}
	
	private static void removeContentScreenOverlay() {
		
		browserScene.lookup("#contentScreenLoadingAnimation").setVisible(false);
		
		//Remove overlay to re-enable interaction
		browserScene.lookup("#overlayPaneTransparent").setVisible(false);
	}
	
	/**
	 * Each call adds one more close listener. On close, the listener clears the frame and hides
	 * the browser overlay on the FX thread.
	 */
	private static void initSwingComponents() throws IOException {
		
		//Clean-up main frame
		gcSwingMainFrameContent();
		
        //Init Swing Components
		swingMainFrame = SwingContainer.getAtcRootFrame();
		
		swingMainFrame.addWindowListener(new WindowAdapter() {
		 	
			@Override
		    public void windowClosing( java.awt.event.WindowEvent windowEvent) {

		        //Clean-up main frame
		    	gcSwingMainFrameContent();
		    	
		    	//Remove overlay if enabled
				Platform.runLater(() -> removeBrowserOverlay() );
		    }
		});
	}
	
	private static void gcSwingMainFrameContent() {
		
		// Content is cleared only when both a frame and a loaded applet exist.
		if( swingMainFrame == null || currentApplet == null ){
			return;
		}
		
		logger.info("Clearing out swingMainFrame content.");
		
    	if( swingMainFrame.getContentPane() != null ){
    		swingMainFrame.getContentPane().removeAll();
    	}
	}
	
	public static void launchApp(String url){
		
		baseUrl = url;
		// Application.launch blocks until the JavaFX app exits and throws if it is called a second
		// time in the same JVM.
		launch();
	}
	
	private static void bindBrowserFooterToWebView(){
		
		//Init footer
		ProgressBar progressBar = (ProgressBar) browserScene.lookup("#progressBar");
		Label status = (Label) browserScene.lookup("#status");
		
		WebView webView = (WebView) browserScene.lookup("#webView");
		
		if( webView!=null && webView.getEngine() != null ){
			progressBar.progressProperty().bind(webView.getEngine().getLoadWorker().progressProperty());
			status.textProperty().bind(webView.getEngine().locationProperty());
			// A tooltip is created when none exists, so the binding below has a target.
			if (status.getTooltip() == null)
				status.setTooltip(new Tooltip(""));
			status.getTooltip().textProperty().bind(webView.getEngine().locationProperty());
		}
	}
	
	private static void unbindBrowserFooter(){
		
		//Init footer
		ProgressBar progressBar = (ProgressBar) browserScene.lookup("#progressBar");
		Label status = (Label) browserScene.lookup("#status");
		
    	// Unbinding stops the footer from following the WebView. A bound property would throw if
    	// anything set it directly.
    	progressBar.progressProperty().unbind();
    	status.textProperty().unbind();
    	// This relies on the tooltip created in bindBrowserFooterToWebView.
    	status.getTooltip().textProperty().unbind();
    	
	}
}
