/*
 * Runs a JavaFX screen that loads a URL chosen in a history combo box into a WebView and turns
 * pages that carry applet markup into a Swing UI. urlEventCapture resets the cookies and
 * credentials, then loads the page. The load worker's state listener handles sign-in: it opens a
 * modal dialog, Base64-encodes "user:password" and passes it as an "Authorization" line inside the
 * user-agent string. On SUCCEEDED, processPage finds applet markup, turns its param tags into a
 * map and hands it, with any jsessionid2 cookie, to AtcApp.displaySwing. The steps share several
 * static fields (host, base64EncodedCredentials, the page URLs) and the process-wide default
 * CookieManager. initialize fills the address bar at once and defers the bindings and the listener
 * with Platform.runLater.
 */
package com.mf.java.ui.diag.screens;

import com.mf.java.ui.diag.AtcApp;
import com.mf.java.ui.diag.DiagIntegration;
import com.mf.java.ui.diag.helpers.ConfigHelper;
import com.mf.java.ui.diag.helpers.SwingLoader;
import com.mf.java.ui.diag.util.HistoryUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.JComponent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Browser implements Initializable {

    @FXML
    private VBox root;
    @FXML
    private HBox addressBar;
    //Url field
    @FXML
    private TextField addressField;
    @FXML
    private Button goButton;

    @FXML
    private StackPane mainPane;
    @FXML
    private HBox webViewPane;

    @FXML
    private WebView webView;

    @FXML
    private HBox loadingAnimationPane;
    @FXML
    private ImageView loadingAnimation;

    @FXML
    private ImageView apmImage;

    @FXML
    private Pane overlayPaneTransparent;

    @FXML
    private ImageView contentScreenLoadingAnimation;

    @FXML
    private HBox footerBar;

    @FXML
    private Label status;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Pane overlayPane;
    
    /**
     * Holds the visited-host history and the URL the user typed or picked. urlEventCapture reads
     * its value, so commitValue must run before that read.
     */
    @FXML
    public ComboBox myCombobox;
    

    /**
     * Application id that checkForDomChange last acted on. processPage is forced only when the
     * current id differs from it.
     */
    private String prevAppId = "";

    /**
     * The SUCCEEDED branch of the load listener runs processPage, or the external-browser
     * hand-off, only while this is false.
     */
    private Boolean inApplet = false;

    /**
     * Text of /scripts/getAppletElements.js, read by initScripts. It stays "" if the read fails.
     */
    private static String EXTRACT_APPLET_SCRIPT;

    /**
     * Text of /scripts/getAppletPosition.js. Set to "" first, then overwritten only by a
     * successful read.
     */
    private static String EXTRACT_FRAME_POSITION;

    /**
     * Base64 of "username:password" in UTF-8, for example "u:p" gives "dTpw". It is set by the
     * state listener and authDetail, cleared by each urlEventCapture, and copied into the applet
     * map as "credentials".
     */
    public static String  base64EncodedCredentials;
    
    /**
     * Local copy of the typed or dialog user name. authDetail adopts the dialog values only while
     * this and password are both null.
     */
    private String username=null;
    
    private String password=null;
    /**
     * Last location containing "system_health_screen", recorded by processPage.
     */
    public static String systemHealthUrl;
    
    /**
     * Set to host by processPage whenever the page location contains ":35".
     */
    public static String diagProfilerUrl;
    
    /**
     * Location of the last page passed through processPage.
     */
    public static String diagUrl;
    
    /**
     * Holds the placeholder prompt text set by setupAddressBar.
     */
    public static String loadDiagUrl;

    private JComponent applet;
    
    /**
     * Last URL loaded from the combo box, with "/" appended when it has no path. The maintenance
     * redirect and the dialog title are built from it.
     */
    public static String host;
    
     /**
      * Applet markup fetched and rewritten by shouldOverrideUrlLoading, or null. processPage falls
      * back to it when the page itself yields none.
      */
     private String profilerContent=null;

    /**
     * User agent captured before any header text is put into it, so urlEventCapture can restore it
     * for each new URL.
     */
    private String defaultUserAgent;
    
    /**
     * Static so that parseAppletProps and JavaApp can log without an instance.
     */
    static Logger logger =Logger.getLogger(Browser.class.getName()); 
    
    /**
     * Source of the integration URL, cookie and arguments checked in initialize, setupAddressBar
     * and the SCHEDULED branch of the listener.
     */
    DiagIntegration diagIntegration = new DiagIntegration();
    
	/**
	 * Mouse and Enter handlers both go to urlEventCapture; the event object itself is not used.
	 */
	@FXML
	void loadClicked(MouseEvent event) {
		urlEventCapture();
	}

	/**
	 * Also called by the combo box's own Enter handler after it commits the typed text.
	 */
	@FXML
	void loadEnter(KeyEvent event) {
		urlEventCapture();
	}
	
	@Override
	public void initialize( URL url, ResourceBundle resourceBundle) {
		// Read before any setUserAgent call, so it holds the engine's unmodified value.
		defaultUserAgent = webView.getEngine().getUserAgent();
		setupAddressBar();
        // initializeImpl runs after initialize returns, so the integration load started below is
        // already under way when the bindings and the state listener are added.
        Platform.runLater(() ->
                initializeImpl()
        );
		/*******************************************************
		 **** Below code added for APM integration only. ******
		 *******************************************************/
    	if( (null != diagIntegration.getApmDiagUrl()) && diagIntegration.getApmDiagUrl().contains("action/login.do")){
        	 // The value starts with a line break, so the text after it forms its own "cookie:"
        	 // header line for this login request.
        	 webView.getEngine().setUserAgent("\ncookie: "+diagIntegration.getApmDiagCookie());
        	 webView.getEngine().load(diagIntegration.getApmDiagUrl());
         }
	}

	/**
	 * Sets the initial view (image shown, progress bar hidden) before wiring the bindings and
	 * listener.
	 */
	private void initializeImpl() {
        initUIComponents();
        initAllListeners();
    }
	/**
	 * This method is for adding the address to the combo box from where it is executed when the user enter it
	 */
    @SuppressWarnings("unchecked")
	private void setupAddressBar() {
        try {
        	Object[] prevHosts = HistoryUtils.fetchVisitedHosts();
        	String chooseUrl="-- Enter or select Diagnostics URL Here --";
        		// The prompt text is also published through the static loadDiagUrl.
        		loadDiagUrl=chooseUrl;
			for(Object s:prevHosts){
        		myCombobox.getItems().add(s.toString().trim());
        	}
        	
        	// With history, the first stored host is preselected. With no history, or an empty
        	// first entry, the placeholder is put at index 0, so an empty history gives a single
        	// "-- Enter or select Diagnostics URL Here --" item.
        	if(null != myCombobox && myCombobox.getItems().size()>0 && ! myCombobox.getItems().get(0).toString().isEmpty()){
        		myCombobox.getSelectionModel().select(0);
        	}else{
        		myCombobox.getItems().add(0, chooseUrl.trim());
        		myCombobox.getSelectionModel().select(0);
        	}
        	myCombobox.setVisibleRowCount(10);
        /*******************************************************
         **** Below code added for APM integration only. ******
         *******************************************************/
        	if((null != diagIntegration.getApmDiagUrl()) && diagIntegration.getApmDiagUrl().contains("/action/login.do")){
        		// Inserted at index 0 after the history, so the integration login URL is the one
        		// selected.
        		myCombobox.getItems().add(0, diagIntegration.getApmDiagUrl());
        		myCombobox.getSelectionModel().select(0);
        	}
        	// Enter in the editable combo box is caught here because the combo box's value only
        	// changes once the typed text is committed.
        	myCombobox.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
        	    @Override
        	    public void handle(KeyEvent event) {
        	        if (event.getCode().toString().equals("ENTER")) {
        	        	// Without this commit, urlEventCapture would read the previously selected
        	        	// value instead of the typed text.
        	        	myCombobox.commitValue();
        	        	loadEnter(event);
        	        }
        	    }

				

        	});
        	
        }  catch (IOException io) {
			io.printStackTrace();
		}
    }

    private void initUIComponents() {
        showApmImage();
        progressBar.setVisible(false);
    }
    //This method will be executed when the user  add the address and capture the URL event 
    private void urlEventCapture() {
    	 //load the URL
    	// The store of the default CookieManager that AtcApp.displayBrowser installed is emptied on
    	// every load, which drops all cookies, so each URL starts without a session. It is emptied,
    	// not replaced: the page loader keeps the handler of its first load, and getCookies() reads
    	// this same one.
    	((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        // The placeholder entry has no protocol, so choosing it throws MalformedURLException and
        // is only logged.
        String currentUrl = myCombobox.getValue().toString() ;
        try {
        	URL url = new URL(currentUrl);
        	// The loading view replaces the page only after the URL has parsed.
        	showLoadingAnimation();
        	//Append a trailing slash when the URL has no path
        	if(url.getPath().isEmpty()){
        		currentUrl = currentUrl + "/";
        	}
        	// Proxy settings are applied for this URL before the engine fetches it.
        	ConfigHelper.setSystemProxies(currentUrl);
        	host=currentUrl;
        	// Both the local and the dialog-side credentials are dropped, so a new site asks for
        	// sign-in afresh instead of reusing the previous one.
        	username = null;
    		password = null;
    		Authentication.passWord=null;
    		Authentication.userName=null;
    		base64EncodedCredentials = null;
    		// nor sent by the header lines in the user agent
    		webView.getEngine().setUserAgent(defaultUserAgent);
        	// The load comes after: a sign-in prompt opens inside it and its credentials must stay.
        	webView.getEngine().load(currentUrl);
    		// The history receives the slash-appended form of the URL.
    		myCombobox.setVisibleRowCount(10);
    		storeVisitedUrl(currentUrl);
    	}catch (MalformedURLException e) {
    		logger.error("Unable to parse URL " + currentUrl+"---error-"+e.getMessage());
		}
    }
    
     /**
      * This method is for binding all the UI components and its listeners
      */
    private void initAllListeners() {
        // Binding min, pref and max to mainPane's size forces the WebView to fill the stack
        // exactly as it resizes.
        webView.maxWidthProperty().bind(mainPane.widthProperty());
        webView.maxHeightProperty().bind(mainPane.heightProperty());
        webView.minWidthProperty().bind(mainPane.widthProperty());
        webView.minHeightProperty().bind(mainPane.heightProperty());
        webView.prefWidthProperty().bind(mainPane.widthProperty());
        webView.prefHeightProperty().bind(mainPane.heightProperty());

        apmImage.fitWidthProperty().bind(mainPane.widthProperty());
        apmImage.fitHeightProperty().bind(mainPane.heightProperty());

        // Only the progress value is bound here; the state listener toggles the bar's visibility.
        progressBar.progressProperty().bind(webView.getEngine().getLoadWorker().progressProperty());

        status.textProperty().bind(webView.getEngine().locationProperty());
        
        // A tooltip is created only if the FXML gave none; either way its text then follows the
        // engine location.
        if (status.getTooltip() == null) {
            status.setTooltip(new Tooltip(webView.getEngine().getLocation()));
        }
        status.getTooltip().textProperty().bind(webView.getEngine().locationProperty());

        // Fires for every state change of every load, including loads that this listener starts
        // itself. The SCHEDULED checks therefore see the new location before its content arrives.
        webView.getEngine().getLoadWorker().stateProperty().addListener(
                new ChangeListener<Worker.State>() {
                    @SuppressWarnings("unused")
 					public void changed(ObservableValue<? extends Worker.State> ov,
                                        Worker.State oldState, Worker.State newState) {
                        logger.info("WebView State changed to " + newState.name());
                        
                        // A system-health location hands the integration URL, cookie and arguments
                        // to the Swing UI while the web load continues.
                        if(newState == Worker.State.SCHEDULED  && webView.getEngine().getLocation().contains("/action/system_health.do")){
                        	 String systemHealthArgs = diagIntegration.getApmDiagArgs();
                        	 String systemHealthCookie = diagIntegration.getApmDiagCookie();
                        	 String systemHealthUrl = diagIntegration.getApmDiagModifiedUrl();
                        	 DiagIntegration.displaySwingUi(systemHealthUrl,systemHealthCookie,systemHealthArgs);
                         }
                        
                        if(newState == Worker.State.SCHEDULED  && webView.getEngine().getLocation().contains("/security/")){
                        	Browser.logger.info("Redirected to default brower "+webView.getEngine().getLocation());
                        	String nxtGenUrl = webView.getEngine().getLocation();
                        	diagNextGenUI(nxtGenUrl);
                        	webView.getEngine().load(host+"maintenance/");
                        	progressBar.setVisible(false);
                        	return;
                        	
                        }
						// getElementById returns JS null when the element is missing, which
						// arrives as Java null, so the values are read only when both fields
						// exist. They are read on every state change.
						if ((webView.getEngine().executeScript("document.getElementById('username')") != null)
								&& (webView.getEngine().executeScript("document.getElementById('password')") != null)) {
							username = (String) webView.getEngine().executeScript(
									"if(document.getElementById('username')){document.getElementById('username').value}");
							password = (String) webView.getEngine().executeScript(
									"if(document.getElementById('password')){document.getElementById('password').value}");
						}
						// reenter user information if wrong user/password
						// entered.
						if ((webView.getEngine().getLocation().contains("security_tryagain=true"))
								&& (newState == Worker.State.SCHEDULED)) {
							try {
								// showAndWait blocks until the dialog closes. The dialog first
								// clears username and password, so authDetail can then adopt the
								// new input.
								onOpenDialog();
								webView.getEngine().setUserAgent("\nAuthorization: Basic " + authDetail());
								// On ":35" locations the retry flag is stripped and the page
								// reloaded with the new header.
								if (webView.getEngine().getLocation().contains("security_tryagain=true")
										&& webView.getEngine().getLocation().contains(":35")) {
									webView.getEngine().load(webView.getEngine().getLocation()
											.replace("?security_tryagain=true", ""));
								}
								// The probe's boolean result is not used here; the call matters
								// for filling profilerContent.
								shouldOverrideUrlLoading(webView.getEngine().getLocation(),
										authDetail());
							} 
							catch (IOException io) {
								io.printStackTrace();
							}
						}
						// enter the username,password in the login webpage if
						// cookie is not existed
						if ((webView.getEngine().getLocation().contains("/maintenance")
								|| webView.getEngine().getLocation().contains("/security/"))
								&& (newState == Worker.State.SCHEDULED)) {
							// getCookies reads the process-wide default handler, so the new
							// Browser instance returns the same store. Any cookie counts as an
							// existing session and skips the prompt.
							if (((new Browser()).getCookies() != null) && ((new Browser()).getCookies().size() > 0)) {
								return;
							} else if ((base64EncodedCredentials != null) && username != null && password != null) {
								return;
							} 
							else {
								try {
										onOpenDialog();
										webView.getEngine()
												.setUserAgent("\nAuthorization: Basic " + authDetail());
										// use the user detail to login to
										// maintenance page.
										webView.getEngine().load(webView.getEngine().getLocation());
										// read the signed-in page's applet, as after a retry
										shouldOverrideUrlLoading(webView.getEngine().getLocation(),
												authDetail());
								} 
								catch (IOException io) {
									io.printStackTrace();
								}
								
							}
						}

						// encode the user details for basic authentication
						if ((username != null) && (password != null)) {
							// Encoded on every state change while both values are set, for example
							// "u:p" becomes "dTpw".
							String credentials = username + ":" + password;
							try {
								base64EncodedCredentials = Base64.getEncoder()
										.encodeToString(credentials.getBytes("utf-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						//check the authentication again
						if ((newState == Worker.State.CANCELLED) && authDetail()==null) {
							// Re-probes a cancelled load when no credentials are known; the result
							// is not used.
							shouldOverrideUrlLoading(webView.getEngine().getLocation(),
									authDetail());
						}
                        // A failed load is replaced by a local error page, and the view is
                        // switched from the loading animation to the WebView so it shows.
                        if (newState == Worker.State.FAILED) {
                            // Show formatted error message for given
                            // "state"
                            webView.getEngine().loadContent(
                                    "<html><body style=\"" + "font-size: 40px;"
                                            + "font-family: bold;"
                                            + "font-style: normal;"
                                            + "text-align: center;"
                                            + "margin-top: 10%;"
                                            + "\">This site cannot be reached."
                                            + "</body></html>", "text/html");
                            // Show WebView (if hidden) so formatted error
                            // message appears
                            showWebView();
                            progressBar.setVisible(false);
                        } else if (newState == Worker.State.SUCCEEDED) {
                            // Removes any element with id "jnlp" before the page is examined for
                            // applet markup.
                            webView.getEngine()
                                    .executeScript(
                                            "if(document.getElementById('jnlp')){document.getElementById('jnlp').outerHTML=''}");
                            if (!inApplet) {
                            	// "apmappsDiag" pages open in the desktop browser and the WebView
                            	// returns to host instead of being processed.
                            	if(webView.getEngine().getLocation().contains("apmappsDiag")){
                            		String nxtGenUrl = webView.getEngine().getLocation();
                            		diagNextGenUI(nxtGenUrl);
                                	webView.getEngine().load(host);
                            	}
                            	else{
                            		processPage();
                            	}
                                
                            }
                        	progressBar.setVisible(false);
                        } else {
                            // Any state other than FAILED or SUCCEEDED (such as SCHEDULED, RUNNING
                            // or CANCELLED) shows the bar.
                            progressBar.setVisible(true);
                        }
                    }
                }
                );
    }

    /**
     * Each script is read independently as UTF-8 from the classpath, so one failed read leaves
     * only that field empty.
     */
    private void initScripts() {
        EXTRACT_APPLET_SCRIPT = "";
        EXTRACT_FRAME_POSITION = "";
        try {
            EXTRACT_APPLET_SCRIPT = IOUtils.toString(
                    this.getClass().getResourceAsStream("/scripts/getAppletElements.js"), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            EXTRACT_FRAME_POSITION = IOUtils.toString(
                    this.getClass().getResourceAsStream("/scripts/getAppletPosition.js"), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The KeyFrame runs on the FX thread every 3000 ms, and INDEFINITE repeats it until the
     * timeline is stopped.
     */
    private void initMisc() {
        // Run checkForDomChange() every 3 seconds to check for new applet to
        // load
        Timeline timeLine = new Timeline(new KeyFrame(Duration.millis(3000), ae -> checkForDomChange()));
        timeLine.setCycleCount(Timeline.INDEFINITE);
        timeLine.play();
    }

    /**
     * Looks for applet markup in this order: the first noembed element, then the first APPLET
     * element on showTxBd pages, then profilerContent. With none, it shows the plain page. Found
     * markup is parsed into a map and sent to the Swing UI.
     */
    private synchronized void processPage() {
    	logger.info("Processing page - " + webView.getEngine().getLocation());
    	diagUrl = webView.getEngine().getLocation();
    	if (webView != null && webView.getEngine().getLocation().contains("system_health_screen")) {
    		systemHealthUrl = webView.getEngine().getLocation();
    	}
    	// ":35" locations record host as the profiler URL.
    	if (webView.getEngine().getLocation().contains(":35")) {
    		diagProfilerUrl=host;
    	}
    	// Extract applet HTML from web page and read web page cookies
    	String appId = "";
    	// Cookies are read before the markup, from the store that urlEventCapture emptied at the
    	// last URL.
    	List<HttpCookie> diagCookie=new Browser().getCookies();
		// When no noembed exists, the && expression yields JS undefined, which executeScript
		// returns as the string "undefined". Hence the comparisons below.
		String applets = (String) webView.getEngine()
				.executeScript("document.getElementsByTagName('noembed')[0]&&document.getElementsByTagName('noembed')[0].outerHTML");
		
		if (webView != null && applets != null && applets.equals("undefined")&& webView.getEngine().getLocation().contains("/topaz/appmon/tcAPI?action=showTxBd")) {
			// Example of the rewrite: <param name="a" value="b"> becomes <param name="a"
			// value="b"/>. The "\">" replace also hits height="100%">, and the last replace
			// reverts that one.
			applets = (String) webView.getEngine()
					.executeScript("document.getElementsByTagName('APPLET')[0].outerHTML");
			// make the applet markup well-formed
			applets=applets.replace("\n\n</applet>", "</applet>")
			         .replace("\">", "\"/>")
			         .replace("height=\"100%\"/","height=\"100%\"");
			}
		// The fetched profiler markup is used only when its trimmed length is over 5 characters.
		if (applets.equals("undefined") && profilerContent != null && profilerContent.trim().length() > 5) {
			applets = profilerContent;
		}
		// No applet on the profiler maintenance/security pages - show the
		// page itself
		if (applets.equals("undefined") && webView.getEngine().getLocation().contains(":35")
				&& (webView.getEngine().getLocation().contains("/maintenance")
						|| webView.getEngine().getLocation().contains("/security/"))) {

			applets = "undefined";
			logger.info("No applet found in the maintain page.");
			inApplet = false;
			showWebView();
			
		}
		// Empty or missing markup shows the page and ends processing; the loading view is dropped.
		if (applets.isEmpty() || applets.equals("undefined")) {
			// No applet in the page - just show the WebView
			showWebView();
			return;
		}
		String appletString = applets;
		// Markup containing "Show Advanced Options" is treated as no applet.
		if (appletString.isEmpty() || appletString.contains("Show Advanced Options")) {
			logger.info("No applet found in the page.");
			inApplet = false;
			showWebView();
		} else {

			logger.info("Applet found in the page - proceeding to load it");

			// The noembed/xmp wrapper is rewritten into param tags only off ":35" locations.
			if (appletString.contains("<noembed><xmp") && !webView.getEngine().getLocation().contains(":35")) {
				logger.debug("Found string \"<noembed><xmp\" in appletString and no \":35\" found in URL");
				logger.debug("appletString before fixing params tag: " + appletString);
				appletString = fixParamTags(appletString);
				logger.debug("appletString after fixing params tag: " + appletString);
			}

			try {
				// Extract applet params from applet HTML
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// DOCTYPE declarations are refused. Markup that is not well-formed XML throws
				// SAXException, which the catch below only logs.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(new InputSource(new StringReader(appletString)));
				/* Map of applet properties */
				Map<String, String> appletProps = parseAppletProps(doc.getElementsByTagName("param"));
				String activeTab = "";
				// The action is always "" here. credentials may be null, which HashMap accepts.
				appletProps.put("action", activeTab);
				appletProps.put("credentials", base64EncodedCredentials);
				// Start method for loading applet
				/* Read cookies for current web page */
				String cookie = "";
				if (diagCookie!=null && diagCookie.size()>0){
					StringBuilder cookieMsg = new StringBuilder();
					cookieMsg.append("diagCookie list is not null, has size ")
							 .append(diagCookie.size())
							 .append(" and has following entries: \n");
					int counter = 0;
					for(HttpCookie currCookie: diagCookie) {
						counter++;
						cookieMsg.append(counter)
								 .append(". Name: ")
								 .append(currCookie.getName())
								 .append("\n");
						// The cookie string is "name=value". If several names contain
						// "jsessionid2", the last one in the list wins.
						if (currCookie.getName().contains("jsessionid2")) {
							cookie = currCookie.getName() + "=" + currCookie.getValue();
						}
					}
					logger.debug(cookieMsg.toString());
				} else {
					logger.debug("diagCookie list is null or has size zero");
				}

				// With a jsessionid2 cookie the Swing UI opens once here and the next branch is
				// skipped. With neither that cookie nor ":35", no Swing UI is opened.
				if (cookie.contains("jsessionid2")) {
					logger.debug("Found cookie jsessionid2. Proceeding to display swing UI");
					AtcApp.displaySwing(appId, cookie, appletProps);
				} else {
					logger.debug("jsessionid2 cookie not found");
				}

				// On a ":35" URL without a jsessionid2 cookie the Swing UI opens with an empty cookie.
				if (!cookie.contains("jsessionid2") && webView.getEngine().getLocation().contains(":35")) {
					logger.debug("Found \":35\" found in URL. Proceeding to display swing UI");
					AtcApp.displaySwing(appId, "", appletProps);
				} else {
					logger.debug("\":35\" not found in URL");
				}
			} catch (ParserConfigurationException | SAXException | IOException e) {
				logger.error("Failed during initial setup to load applet- " + e.getMessage());
			}
		}

	}

	/**
	 * Copies the first param node's own attributes by name, then maps each node's attribute 0
	 * value to its attribute 1 value. For example, one node with name="code" and value="A", read
	 * in that order, gives {name=code, value=A, code=A}. A null or empty list returns an empty
	 * map.
	 */
	public static Map<String, String> parseAppletProps(NodeList appletList) {
		Map<String, String> appletProps = new HashMap<>();
		if (null == appletList || appletList.getLength() == 0) {

			logger.warn("Found no applet tags! We should not have reached here. Exiting.. ");
			return appletProps;
		}
		int len = appletList.item(0).getAttributes().getLength();
		for (int i = 0; i < len; i++) {
			appletProps.put(appletList.item(0).getAttributes().item(i).getNodeName(),
					appletList.item(0).getAttributes().item(i).getNodeValue());

		}
		for (int i = 0; i < appletList.getLength(); i++) {
			appletProps.put(appletList.item(i).getAttributes().item(0).getNodeValue(),
					appletList.item(i).getAttributes().item(1).getNodeValue());
		}
		return appletProps;
	}

    /**
     * Polled by the timeline. It acts only when the page has fully loaded and the application
     * frame reports readyState "complete". If top.applicationsFramework is absent, the script
     * yields "undefined" and the method returns.
     */
    public void checkForDomChange() {
        if (webView.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED ) {
            logger.warn("WebView has not completed loading - state is " + 
                webView.getEngine().getLoadWorker().getState().name());
            return;
        }
        String frameStatus = (String) webView
                .getEngine()
                .executeScript(
                        "top&&top.applicationsFramework&&top.applicationsFramework.getApplicationFrame().document.readyState");
        if(!frameStatus.equals("complete")) {
            logger.warn("Application frame has not completed loading - state is " + frameStatus);
            return;
        }
        String appId = (String) webView
                .getEngine()
                .executeScript(
                        "top&&top.applicationsFramework&&top.applicationsFramework.getCurrentApplicationId()");

        String activeTab = (String) webView
                .getEngine()
                .executeScript(
                        "top&&top.applicationsFramework&&top.applicationsFramework.getApplicationFrame()&&top.applicationsFramework.getApplicationFrame().getActiveTabId()");
        if (activeTab != null && !activeTab.equals("undefined")) {
            // Example: id "app1" with tab "tab2" becomes "app1:tab2". An "undefined" tab leaves
            // the id unchanged.
            appId += ":" + activeTab;
        }
        logger.info("Dom change check - current appId is: " + appId);
        // Skipped while overlayPane is visible. prevAppId is updated after processPage, so later
        // polls with the same id do nothing.
        if (!overlayPane.isVisible() && appId != null && !appId.equals("undefined")
                && !appId.equals(prevAppId)) {
            logger.info("Dom change check - forcing processPage() as appId change detected from \""
                    + prevAppId + "\" to \"" + appId);
            processPage();
            prevAppId = appId;
        } else {
            logger.info("Dom change check - No change detected");
        }
    }

    private String fixParamTags(String appletString) {
    	// Every ">" first becomes "/>", so the wrapper is matched in that form. For example,
    	// "<noembed><xmp>\n\n" is now "<noembed/><xmp/>\n\n" and is removed, and "</noembed>" is
    	// turned into "</applet>".
    	String appletRemovalTag = appletString.replace(">", "/>")
				.replace("<noembed/><xmp/>\n\n", "")
				.replace("\n\n\n</noembed/>", "</applet>")
				.replace("</XMP>", "")
				.replace("/></xmp/>", ">");
		String[] appletTags = appletRemovalTag.split("><");
		StringBuilder result = new StringBuilder("");
		
		for(String tag : appletTags){
			if(tag.contains("param name=")){
				result.append(tag + "/><");
			}else if(tag.contains("/applet>")){
				result.append(tag);
			}else{
				result.append(tag + "><");
			}
		}
		return appletRemovalTag.toString();
	}

    /**
     * Reads a flat object of numeric values: {"a":1,"b":2.5} gives a=1.0 and b=2.5. Nested
     * objects, quoted values, or keys and values containing "," or ":" do not split correctly.
     */
    private HashMap<String,Double> parseJson(String input){
        HashMap<String,Double> jsonMap = new HashMap<>();
        String value = input.replaceAll("\\{","");
        value = value.replaceAll("\\}","");
        String[] pairs = value.split(",");
        for (String pair : pairs){
            String[] keyVal = pair.split(":");
            jsonMap.put(keyVal[0].replaceAll("\"",""),Double.parseDouble(keyVal[1]));
        }
        return jsonMap;
    }

    /**
     * The three views share mainPane's stack. Each show method brings its own view to the front
     * and hides the other two, so only one is visible.
     */
    private void showWebView() {
        logger.info("Showing WebView");
        webViewPane.toFront();
        webViewPane.setVisible(true);
        loadingAnimationPane.setVisible(false);
        apmImage.setVisible(false);
    }

    private void showLoadingAnimation() {
        logger.info("Showing Loading Animation");
        webViewPane.setVisible(false);
        loadingAnimationPane.toFront();
        loadingAnimationPane.setVisible(true);
        apmImage.setVisible(false);
    }

    private void showApmImage() {
    	logger.info("Showing Apm Image");
        webViewPane.setVisible(false);
        loadingAnimationPane.setVisible(false);
        apmImage.toFront();
        apmImage.setVisible(true);
    }
    
    /**
     * The no-argument getCookies returns the cookies for every URI in the store, not just the
     * current page. The cast needs the default handler to be a CookieManager.
     */
    private List<HttpCookie> getCookies() {
    	//get the cookies for the page.
        CookieManager manager = (CookieManager) CookieHandler.getDefault();
        return manager.getCookieStore().getCookies();
    }
    
    /**
     * Does nothing when the desktop API is unsupported. A malformed URI or a launch failure is
     * only printed.
     */
    private void diagNextGenUI(String nxtGenUrl) {
    	try {
    		//opening URL in the default browser
	        if (Desktop.isDesktopSupported()) {
	            Desktop.getDesktop().browse(new URI(nxtGenUrl));
	        }
	    } catch (IOException | URISyntaxException ex) {
	    	ex.printStackTrace();
	    }
    }
    /**
	 * This method takes user input URL as argument and stores it in the
	 * visited host history
	 
	 * @param urlString
	 *            New entered url is passed in a string
	 */
	public void storeVisitedUrl(String urlString) {
		String newLocation = urlString;
		if (newLocation.indexOf(":/") == -1) {
            newLocation = "http://" + newLocation;
        }
		if(null != newLocation){
			try {
				try{
					 HistoryUtils.storeVisitedHost(newLocation);
				}catch(IOException e){
					// A history write failure returns before the success log; any other exception
					// is printed and the success log still runs.
					logger.error("Unable to update host file - " + e.getMessage());
					return;
				}	
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			
			
		}
		logger.info("New url updated to host file");

	}
    /**
     * This method is used to check the authentication is done for the URL or not
     * @param urlString
     * @param encodeAuth
     * @return true if the server asks for Diagnostics authentication
     */
    public boolean shouldOverrideUrlLoading(String urlString, String encodeAuth) {
    	boolean tryAgain=false;
       	try{
       		URL url = new URL(urlString);
       		URLConnection connection = url.openConnection();
       		connection.setConnectTimeout(3000);
       		connection.setReadTimeout(3000);
       		connection.setRequestProperty("Authorization", "Basic " + encodeAuth);
       		connection.connect();
       		//get the profiler content
       		if(null != webView && ( !webView.getEngine().getLocation().contains(":35") ||! webView.getEngine().getLocation().contains("maintenance"))){
	    		 // HttpURLConnection stores the status line under a null key, so the header map's
	    		 // text includes, for example, "HTTP/1.1 200 OK".
	    		 if(connection != null && (connection.getHeaderFields().toString()).contains("200 OK")){
	       			 InputStream in = connection.getInputStream();
		       		 String encoding = connection.getContentEncoding();
		             // With no Content-Encoding header, the body is decoded as UTF-8.
		             encoding = encoding == null ? "UTF-8" : encoding;
		             profilerContent = IOUtils.toString(in, encoding);
		             in.close();
	       			
	       			// a page without an applet leaves no applet markup
	       			if(profilerContent !=null && !profilerContent.contains("<applet")){
	       				profilerContent = null;
	       			}
	       			if(profilerContent !=null && profilerContent.trim().length()>0){
	       				// The cut runs from "<applet" up to, but not including, "</applet>". The
	       				// replaces below turn the HTML into XML, and "&" is escaped so the parser
	       				// accepts query strings.
	       				profilerContent = profilerContent.substring(profilerContent.indexOf("<applet"), profilerContent.indexOf("</applet>"));
	  		       		// Example: <PARAM NAME = CODEBASE VALUE = "x"> becomes <param name =
	  		       		// "CODE"BASE value = "x"/> part way through, and the last replace yields
	  		       		// name = "CODEBASE".
	  		       		profilerContent=profilerContent
	       						.replace(">", "/>")
	       						.replace("//>", "/>")
	       						.replace("/></xmp/>", ">")
	       						.replace("NAME = CODE", "NAME = \"CODE\"")
	       						.replace("\n</XMP>","")
	       				    	.replace("\n</XMP/>","</applet>")
	       						.replace("&","&amp;")
	       						.replace("<PARAM NAME","<param name")
	       						.replace("VALUE","value")
	       						.replace("name = \"CODE\"BASE", "name = \"CODEBASE\"");
	       			    }
         			 }
		     }
       		//if the auth failed, mark it for another try
	      	if(null != connection && null != connection.getHeaderFields().get("WWW-Authenticate") && connection.getHeaderFields().get("WWW-Authenticate").get(0).contains("Diagnostics")){
                tryAgain=true;
                if(webView.getEngine().getLocation().contains("security_tryagain=true")&&webView.getEngine().getLocation().contains(":35")){
            		webView.getEngine().load(webView.getEngine().getLocation().replace("?security_tryagain=true",""));
            	}
	       	}
	  		
       	} catch (IOException ex) {
	            ex.printStackTrace();
            }
        	return tryAgain;
       	
    	
    }
    /**
     * This method popup the authentication window
     * @throws IOException
     */
    private void onOpenDialog() throws IOException {
    	username=null;
		password=null;
		Authentication.userName=null;
		Authentication.passWord=null;
    	FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/Authentication.fxml"));
    	 Parent parent = fxmlLoader.load();
    	 final Authentication dialogController = fxmlLoader.getController();
    	 //load the scene and its dimensions
    	 final Scene scene = new Scene(parent, 500, 250);
    	 // creating a stage with opening initial window
    	 Stage stage = new Stage();
    	 stage.setTitle(host);
    	 stage.getIcons().add(new Image(AtcApp.class.getResourceAsStream("/images/opsbridge_logo.png")));
  		 stage.initModality(Modality.APPLICATION_MODAL);
  		 stage.setResizable(false);
  		 stage.setScene(scene);
  		 stage.showAndWait();
   }

   /**
    * This method get the username, password and add to base64EncodedCredentials  
    * @return the base64 encoded credentials
    */
   private String authDetail(){
	   // New credentials are taken only when both dialog values are non-blank and no local ones
	   // exist. Otherwise the method returns the current base64EncodedCredentials, which may be
	   // null.
	   if(Authentication.userName !=null && Authentication.passWord!=null && Authentication.userName.trim().length()>0
			 && Authentication.passWord.trim().length()>0 && (username==null && password==null)){
         //get the user and password
		  username=Authentication.userName;
	      password=Authentication.passWord;
	      String credentials=username+":"+password;
	       try {
	    	   base64EncodedCredentials=Base64.getEncoder().encodeToString(credentials.getBytes("utf-8"));
	        	} 
	       catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		   }
	  }
	  return base64EncodedCredentials;
	 }
   /**
    * Below code added for APM integration only
    * @param diagUrl
    * @param cookie
    * @param args
    */
   public void diagAPMIntegration(String diagUrl,String cookie,String args) {
   			try{
   				URL url = new URL(diagUrl);
   				URLConnection connection = url.openConnection();
   				connection.setConnectTimeout(3000);
   				connection.setRequestProperty("cookie", cookie);
   				
   					InputStream in = connection.getInputStream();
   					String encoding = connection.getContentEncoding();
   					encoding = encoding == null ? "UTF-8" : encoding;
   					String appletContent = IOUtils.toString(in, encoding);
   					in.close();
   					if(appletContent !=null && appletContent.trim().length()>0){
   						appletContent = appletContent.substring(appletContent.indexOf("<applet"), appletContent.indexOf("</applet>"));
   						appletContent=appletContent
   								.replace(">", "/>")
   								.replace("//>", "/>")
   								.replace("/></xmp/>", ">")
   								.replace("NAME = CODE", "NAME = \"CODE\"")
   								.replace("\n</XMP>","")
   						    	.replace("\n</XMP/>","</applet>")
   								.replace("&","&amp;")
   								.replace("<PARAM NAME","<param name")
   								.replace("VALUE","value")
   								.replace("name = \"CODE\"BASE", "name = \"CODEBASE\"");
   					}
   					
   					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
   					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
   					DocumentBuilder builder = factory.newDocumentBuilder();
   					Document doc = builder.parse(new InputSource(new StringReader(appletContent)));

   					/* Map of applet properties */
   					Map<String, String> appletProps = parseAppletProps(doc.getElementsByTagName("param"));
   					String activeTab = "";
   					appletProps.put("action", activeTab);
   					appletProps.put("credentials", base64EncodedCredentials);
   					SwingLoader swingLoader = new SwingLoader(diagUrl, cookie,appletProps,progressBar,status);
   					swingLoader.loadApplet();
   					logger.info(appletContent);
   			
   			}catch (Exception e) {
				e.printStackTrace();
			}
   			
   }
   /**
    * Static nested type that only logs when onUnload is called.
    */
   public static class JavaApp {
       
       public void onUnload() {
           logger.info("OnUnload invoked!!");
       }
  }

}
