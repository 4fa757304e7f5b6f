/*
 * Runs the JavaFX controller for an embedded web view whose address bar accepts only URLs
 * containing a configured context root and remembers visited hosts. A load-state listener switches
 * between three stacked layers (splash image, loading animation, page). When the page holds a
 * single-sign-on cookie, the listener also exposes a bridge object to page script. processPage and
 * the applet methods pull applet markup out of the DOM, turn it into a property map and pass it to
 * AtcApp for display in Swing. Two other entry points start external UI processes on worker
 * threads and restore the page view when those processes exit.
 */
package com.mf.java.ui.screens;

import com.mf.java.ui.AtcApp;
import com.mf.java.ui.diag.DiagIntegration;
import com.mf.java.ui.helpers.ConfigHelper;
import com.mf.java.ui.helpers.HistoryUtils;
import com.mf.java.ui.helpers.JSObjectUtils;
import com.mf.java.ui.utils.ResourceUtils;
import com.norberen.sitescope.java.ui.ApmSiteScopeIntegration;
import com.sun.javafx.webkit.WebConsoleListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import netscape.javascript.JSObject;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Browser implements Initializable {

	public static final Logger LOGGER = LogManager.getLogger(Browser.class);

	@FXML
	private StackPane mainPane;
	
	@FXML // fx:id="webViewPane"
	private HBox webViewPane; // Value injected by FXMLLoader

	@FXML // fx:id="webView"
	private WebView webView; // Value injected by FXMLLoader

	@FXML // fx:id="loadingAnimationPane"
    private HBox loadingAnimationPane; // Value injected by FXMLLoader

    @FXML // fx:id="apmImage"
    private ImageView apmImage; // Value injected by FXMLLoader

    @FXML // fx:id="status"
    private Label status; // Value injected by FXMLLoader	

	@FXML // fx:id="progressBar"
	private ProgressBar progressBar; // Value injected by FXMLLoader

	@FXML
	public ComboBox myCombobox;

	/**
	 * True while an applet is shown through displayAppletInSwingFrame; processPage closes the
	 * Swing frame first when this is set, and showWebView clears it.
	 */
	private Boolean inApplet = false;	

	/**
	 * Each of these three static texts stays an empty string until loadStaticFiles has read its
	 * classpath resource.
	 */
	private static String EXTRACT_APPLET_SCRIPT = "";

	protected static String WINDOW_UTILS_SCRIPT = "";

	private static String ERROR_PAGE = "";

	/**
	 * Static, so it holds the last URL that validateAndLoadUrl accepted for the whole JVM; it is
	 * set even when the engine's load call throws.
	 */
	public static String host;

	public APMLocalClientBridge apmLocalClientBridge = null;

	/**
	 * Array-like JS result of the extraction script; kept only when a page has applets, so
	 * loadAppletAndCallMethod can look an applet up by id later.
	 */
	private JSObject currentApplets = null;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {		
		// Queues the real setup on the FX application thread so it runs after initialize returns,
		// in a fixed order: address bar, layers, listeners, then static files.
		Platform.runLater(() -> initializeImpl());
	}

	private void initializeImpl(){
		setupAddressBar();
		initUIComponents();
		initAllListeners();
		loadStaticFiles();
	}

	/**
	 * Fills the combo box from stored history and puts a prompt entry at index 0 when the history
	 * is empty or its first entry is blank; index 0 is then selected either way.
	 */
	private void setupAddressBar() {
		try {
			Object[] prevHosts = HistoryUtils.fetchVisitedHosts();
			String chooseUrl = "-- Enter or Select APM URL Here --";
			for (Object s : prevHosts) {
				myCombobox.getItems().add(s.toString().trim());
			}			
			if (myCombobox == null || myCombobox.getItems().size() <= 0
					|| myCombobox.getItems().get(0).toString().isEmpty()) {
				myCombobox.getItems().add(0, chooseUrl.trim());
				myCombobox.getSelectionModel().select(0);
			}
			else {
				myCombobox.getSelectionModel().select(0);
			}
			// The first key typed while the prompt text is showing clears it, so the user types
			// into an empty field instead of appending to the prompt.
			myCombobox.getEditor().setOnKeyPressed(event -> {
				if (myCombobox.getValue().equals(chooseUrl)) {
					myCombobox.setValue("");
				}
			});
			myCombobox.setVisibleRowCount(10);
		}
		catch (Exception e) {
			LOGGER.error("Error occurred while setting up address bar field - " + e.getMessage());
		}
	}

	private void initUIComponents(){
		showApmImage();
		progressBar.setVisible(false);						
	}

	private void initAllListeners(){
		// Enter commits the edited text into the combo box value first, because validateAndLoadUrl
		// reads getValue rather than the editor text.
		myCombobox.setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.ENTER)) {
				myCombobox.commitValue();
				validateAndLoadUrl();
			}
		});

		// Binding min, max and pref to the pane makes the web view track the pane size exactly as
		// the window resizes.
		webView.maxWidthProperty().bind(mainPane.widthProperty());
		webView.maxHeightProperty().bind(mainPane.heightProperty());
		webView.minWidthProperty().bind(mainPane.widthProperty());
		webView.minHeightProperty().bind(mainPane.heightProperty());
		webView.prefWidthProperty().bind(mainPane.widthProperty());
		webView.prefHeightProperty().bind(mainPane.heightProperty());
		
		apmImage.fitWidthProperty().bind(mainPane.widthProperty());
		apmImage.fitHeightProperty().bind(mainPane.heightProperty());
		
		// The bar only mirrors the engine's load worker; whether it is visible is decided
		// separately by the state listener.
		progressBar.progressProperty().bind(webView.getEngine().getLoadWorker().progressProperty());

		status.textProperty().bind(webView.getEngine().locationProperty());
		if (status.getTooltip() == null) {
			status.setTooltip(new Tooltip(webView.getEngine().getLocation()));
		}
		// The tooltip must exist before its text can be bound, so one is created first when the
		// label has none.
		status.getTooltip().textProperty().bind(webView.getEngine().locationProperty());
				
		webView.getEngine().getLoadWorker().stateProperty().addListener(getStateChangeListener());

		webView.getEngine().setOnAlert(WebEngineHandler::alertHandler);
		webView.getEngine().setConfirmHandler(WebEngineHandler::confirmHandler);
        webView.getEngine().setCreatePopupHandler(WebEngineHandler.getPopupHandler());
		// Sends page console output to the log, together with the script line and source file.
		WebConsoleListener.setDefaultListener((webView, message, lineNumber, sourceId) -> {
			LOGGER.info(message + "at line [" + lineNumber + "] in file [" + sourceId + "]");
		});
	}

    /**
     * Every state change copies the engine's current location into the address bar, so redirects
     * and in-page navigation show there too.
     */
    private ChangeListener getStateChangeListener() {
        return (observable, oldValue, newValue) -> {
            Worker.State newState = (Worker.State) newValue;
            LOGGER.info("WebView State changed to " + newState.name());
            myCombobox.setValue(webView.getEngine().getLocation());
            // On success the page layer is shown, progress is hidden and the bridge is exposed
            // again, since each load brings a new page.
            if (newState == Worker.State.SUCCEEDED) {
                showWebView();						
                initLocalClientBridge();
                progressBar.setVisible(false);
            }
            else if (newState == Worker.State.FAILED) {                	
            	// A failed load swaps in the error page as inline content; that starts a new load
            	// cycle, and this listener sees it as well.
            	webView.getEngine().loadContent(ERROR_PAGE);
                showWebView();
                progressBar.setVisible(false);                    
            }                
            else {
                progressBar.setVisible(true);
            }                
        };
    }	

	/**
	 * The three resources are read as UTF-8 and closed in the finally block even if a read fails;
	 * any text not yet read when an IOException occurs keeps its previous value.
	 */
	private void loadStaticFiles(){
		InputStream scriptStream = null;
		InputStream utilsStream = null;
		InputStream errorStream = null;
		try {
			scriptStream = this.getClass().getResourceAsStream("/scripts/getAppletElements.js");
			utilsStream = this.getClass().getResourceAsStream("/scripts/windowUtils.js");
			errorStream = this.getClass().getResourceAsStream("/template/errorPage.html");
			EXTRACT_APPLET_SCRIPT = IOUtils.toString(scriptStream, "UTF-8");
			WINDOW_UTILS_SCRIPT = IOUtils.toString(utilsStream, "UTF-8");
			ERROR_PAGE = IOUtils.toString(errorStream, "UTF-8");
		} catch (IOException e) {
			LOGGER.error("Error encountered while loading static files " + e.getMessage());
		} finally {
			ResourceUtils.safeClose(scriptStream);
			ResourceUtils.safeClose(utilsStream);
            ResourceUtils.safeClose(errorStream);
		}
	}

	/**
	 * Only pages that carry the single-sign-on cookie get the bridge. It is set as member
	 * "apmLocalClientBridge" on the top window, so page script in any frame can call back into
	 * this controller through it.
	 */
	private void initLocalClientBridge() {

		if(getSSOCookie() != null) {

			LOGGER.info("Initializing APM local client bridge for main window");

			apmLocalClientBridge = APMLocalClientBridge.getInstance();
			apmLocalClientBridge.setBrowser(this);

			JSObject topWindow = (JSObject) webView.getEngine().executeScript("top");

			topWindow.setMember("apmLocalClientBridge", apmLocalClientBridge);
		}

	}

	@FXML
	void loadClicked(MouseEvent event) {
		validateAndLoadUrl();
	}

	/**
	 * Nothing happens unless isValidURL accepts the text. Invalid input already shows an error
	 * dialog there.
	 */
	private void validateAndLoadUrl() {
		if (isValidURL(myCombobox.getValue().toString())) {
			
			showLoadingAnimation();

			// Proxy settings are applied for the target URL before the engine starts loading it.
			ConfigHelper.setSystemProxies(myCombobox.getValue().toString());
			try {

				webView.getEngine().load(myCombobox.getValue().toString());

			} catch (Exception ex) {

				LOGGER.error(ex.getMessage());

			}
			
			// Host and history are updated even when the load call above threw, because that
			// exception is only logged.
			host = myCombobox.getValue().toString();
			myCombobox.setVisibleRowCount(10);
		    storeVisitedUrl(myCombobox.getValue().toString());
		}
	}

	/**
	 * Needs two checks: the text must parse as a URL and convert to a URI, then pass the
	 * context-root test. A parse failure shows one dialog here; a context-root failure shows its
	 * own dialog in validateTopaz.
	 */
	private static boolean isValidURL(String url) {
		try {

			new URL(url).toURI();
			return validateTopaz(url);

		} catch (Exception ex) {

			popUpErrorMessage("Please enter valid URL");

		}
		return false;
	}

	private static boolean validateTopaz(String url) {
		String context = ConfigHelper.getProp("validContextRoots");
		String rootContexts[] = context.split(",");
		boolean isValid = false;
		for (String ctx : rootContexts) {
			if (url.endsWith("/" + ctx.trim()) || url.contains("/" + ctx.trim() + "/")) {
				isValid = true;
				ConfigHelper.setProp("contextRoot", ctx);
				break;
			}
		}
		if (isValid) {
			return true;
		} else {

			popUpErrorMessage("URL should contain " + context.replace(",", " or "));
			return false;
		}

	}

	/**
	 * Static so the URL checks can call it; showAndWait blocks the caller until the user dismisses
	 * the dialog.
	 */
	public static void popUpErrorMessage(String errorMsg) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Error");
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		try (InputStream icon = Browser.class.getResourceAsStream("/images/opsbridge_logo.png")) {
			stage.getIcons().add(new Image(icon));
		} catch (IOException e) {
			LOGGER.error("Unable to close the icon - " + e.getMessage());
		}
		alert.setHeaderText(null);
		alert.setGraphic(null);
		alert.setContentText(errorMsg);
		alert.showAndWait();

	}

	/**
	 * Stores the new URL to the visited hosts history
	 */
	public void storeVisitedUrl(String urlString) {
		String newLocation = urlString;
		if (newLocation.indexOf(":/") == -1) {
			newLocation = "http://" + newLocation;
		}
		if (newLocation != null) {

			try {

				// The location goes to persistent history on every call; the loop below only
				// prevents a duplicate entry in the combo box, compared by equals.
				HistoryUtils.storeVisitedHost(newLocation);
				boolean visitedHostsExists = false;
				for (int i = 0; i <  myCombobox.getItems().size(); i++) {
					if ( myCombobox.getItems().get(i).equals(newLocation)) {
						visitedHostsExists = true;
						break;
					}
				}
				if (!visitedHostsExists) {
					myCombobox.getItems().add( newLocation);  
				}
			} catch (Exception e1) {
				LOGGER.error("Error occurred while storing visited url");
			}
		}
		LOGGER.debug("New url updated to host file");
	}	

	/**
	 * Synchronized because page script and Java callers can both trigger it. The branch depends on
	 * the number of applets found: exactly one is launched at once, two or more wait to be loaded
	 * on demand, and none clears the stored list.
	 */
	public synchronized void processPage(String action, String title) {
		
		LOGGER.info("Processing page - " + webView.getEngine().getLocation());

		if (inApplet) {
			LOGGER.debug("Swing main frame is still displayed, close it before start processing the page");
			AtcApp.closeSwingMainFrame();
		}		
		
		//extract the applet element from HTML
		currentApplets =  (JSObject)webView.getEngine().executeScript(EXTRACT_APPLET_SCRIPT);
		// The JS length comes back as an Integer, so it can be cast directly.
		if((int)currentApplets.getMember("length") == 1) {
			LOGGER.info("Applet found in the page - proceeding to load it");
			String appletString = (String)((JSObject) currentApplets.getSlot(0)).getMember("appletString");
			launchApplet(action, title, appletString);
		}
		else if ((int)currentApplets.getMember("length") >= 2) {
			LOGGER.info("Multiple applets found in the page, will be loaded on demand");
			showWebView();
		}
		else {
			LOGGER.info("No applet found in the page.");
			currentApplets = null;
			showWebView();
		}		
		
    }
	
	/**
	 * The fixed keys are written after parsing, so they override any applet attribute with the
	 * same name.
	 */
	public void launchApplet(String action, String title, String appletString) {
		Map<String, String> appletProps = parseAppletTagAndGetAppletProps(appletString);		  
		appletProps.put("action", action);
		appletProps.put("title", title);
		appletProps.put("displaySwingContainer", "true");
		displayAppletInSwingFrame(appletProps, null);
	}

	/**
	 * Does nothing when the last processed page had no applets. Otherwise the applet is found by
	 * its "id" and shown without the Swing container, and the method properties are passed on for
	 * AtcApp to invoke.
	 */
	public void loadAppletAndCallMethod(Map<String, Object> appletMethodProps) {
		
		String appletId = (String) appletMethodProps.get("appletId");
		
		if(currentApplets != null) {
			
			JSObject appletObj = JSObjectUtils.getJSObjectByProperty(currentApplets, "id", appletId);
			
			String appletString = (String)appletObj.getMember("appletString");
			
			Map<String, String> appletProps = parseAppletTagAndGetAppletProps(appletString);
			
			appletProps.put("displaySwingContainer", "false");
			
			displayAppletInSwingFrame(appletProps, appletMethodProps);
		}
	}	
	
	/**
	 * Without the single-sign-on cookie nothing is shown and inApplet stays unchanged.
	 */
	public void displayAppletInSwingFrame(Map<String, String> appletProps, Map<String, Object> methodProps) {
		String cookie = getSSOCookie();			
		if(cookie != null) {
			AtcApp.displaySwing(cookie, appletProps, methodProps);			
			inApplet = true;
		}
	}

	public void invokeAppletMethod(Map<String, Object> methodProps) {
		AtcApp.invokeAppletMethod(methodProps);	
	}

	/**
	 * Root element attributes become entries under their own names. For each child, the value of
	 * its first attribute becomes the key and the value of its second attribute the stored value.
	 * If parsing fails, the error is logged and the entries collected so far are returned.
	 */
	private Map<String, String> parseAppletTagAndGetAppletProps(String appletString) {
		Map<String, String> appletProps = new  HashMap<String, String>() ;
		appletString = fixAppletParameterTags(appletString);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Rejects any DOCTYPE declaration, so the markup cannot bring in external entities.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(appletString)));
			NodeList appletList = doc.getChildNodes();
			for(int i=0;i<appletList.item(0).getAttributes().getLength();i++){
				appletProps.put(appletList.item(0).getAttributes().item(i).getNodeName()
						,appletList.item(0).getAttributes().item(i).getNodeValue());
			}
			NodeList appletNodeList = appletList.item(0).getChildNodes();
			if((appletNodeList != null) && (appletNodeList.getLength() != 0)){
				for(int i=0;i<appletNodeList.getLength();i++){
					appletProps.put(appletNodeList.item(i).getAttributes().item(0).getNodeValue()
							, appletNodeList.item(i).getAttributes().item(1).getNodeValue());
				}
			}
		}
		catch(ParserConfigurationException | SAXException | IOException e){
			LOGGER.error("Failed during initial setup to load applet - " + e.getMessage());
		}
		return appletProps;
	}

	// Self-closes the param tags so the applet markup can be parsed as XML
	private String fixAppletParameterTags(String appletString){

		// The markup is split at every "><" and the pieces are joined again, closing each param
		// piece with "/><". For example, <applet code="A"><param name="x" value="1"></applet>
		// becomes <applet code="A"><param name="x" value="1"/></applet>.
		String appletTags[] = appletString.split("><");
		StringBuilder result = new StringBuilder("");
		for(String tag : appletTags){
			if(tag.contains("param name=")){
				result.append(tag+"/><");				
			}
			else if(tag.contains("/applet>")){
				result.append(tag);
			}
			else{
				result.append(tag+"><");
			}
		}		
		return result.toString();
	}

	/**
	 * Returns the whole document.cookie string, not just one value, and only when it contains the
	 * key LWSSO_COOKIE_KEY; otherwise it returns null.
	 */
	private String getSSOCookie() {		
		String cookie = (String)webView.getEngine().executeScript("document.cookie");
		if (cookie != null && cookie.contains("LWSSO_COOKIE_KEY=")) {
			return cookie;
		}
		return null;
	}

	/**
	 * Each of these three methods brings one layer to the front and hides the other two.
	 */
	private void showWebView(){		
		LOGGER.info("Showing WebView");
		webViewPane.toFront();
		webViewPane.setVisible(true);
		loadingAnimationPane.setVisible(false);
		apmImage.setVisible(false);
		inApplet = false;
	}

	private void showLoadingAnimation(){
		LOGGER.info("Showing Loading Animation");		
		webViewPane.setVisible(false);
		loadingAnimationPane.toFront();
		loadingAnimationPane.setVisible(true);
		apmImage.setVisible(false);
	}

	private void showApmImage(){
		LOGGER.info("Showing Apm Image");
		webViewPane.setVisible(false);
		loadingAnimationPane.setVisible(false);
		apmImage.toFront();
		apmImage.setVisible(true);
	}

	public void getUserNavigationInfo() {

		// Each && chain stops at the first missing object, so an absent framework yields a falsy
		// result instead of a script error.
		String appId = (String) webView.getEngine().executeScript(
			"top&&top.applicationsFramework&&top.applicationsFramework.getCurrentApplicationId()");
	
		// A missing value counts as empty. For example, with no application, appTabId becomes ":"
		// plus the tab id.
		appId = (appId != null && !appId.equals("undefined")) ? appId : "";

		System.out.println("*************appId************" + appId);

		String activeTabId = (String) webView.getEngine()
				.executeScript("top&&top.applicationsFramework&&top.applicationsFramework.getApplicationDisplayFrame()"
						+ "&&top.applicationsFramework.getApplicationDisplayFrame().menuTabSelector"
						+ "&&top.applicationsFramework.getApplicationDisplayFrame().menuTabSelector.getActiveTab()&&"
						+ "(top.applicationsFramework.getApplicationDisplayFrame().menuTabSelector.getActiveTab().m_activeItemId "
						+ "||top.applicationsFramework.getApplicationDisplayFrame().menuTabSelector.getActiveTab().id)");

		String activeTabName = (String) webView.getEngine().executeScript(
				"top&&top.applicationsFramework&&top.applicationsFramework.getApplicationDisplayFrame()&&top.applicationsFramework"
				+ ".getApplicationDisplayFrame().menuTabSelector&&top.applicationsFramework.getApplicationDisplayFrame().menuTabSelector"
				+ ".getActiveTab()&&top.applicationsFramework.getApplicationDisplayFrame().menuTabSelector.getActiveTab().name");

		activeTabId = (activeTabId != null && !activeTabId.equals("undefined")) ? activeTabId : "";

		String appTabId = appId + ":" + activeTabId;
		
	    System.out.println("Dom change check - current appTabId is: " + appTabId);

	}	

	public void handleDiagIntegration(String applicationId) {

		String diagBaseUrl = (String)webView.getEngine().executeScript("document.getElementById('applicationMenu')&&document.getElementById('applicationMenu').contentWindow.document.transferForm&&document.getElementById('applicationMenu').contentWindow.document.transferForm.opal_full_url&&document.getElementById('applicationMenu').contentWindow.document.transferForm.opal_full_url.value");
		// By default the target is the transaction breakdown API under the base URL read from the
		// application menu's transfer form; for "opalAdmin", in any letter case, the login page
		// and a fixed argument string are used instead.
		String diagFullUrl = diagBaseUrl + "/topaz/appmon/tcAPI?action=showTxBd&appMonFlavor=BAC&appMonFlavor=TP";
		String diagJsessionid2 = "";
		String args = "";

        if ("opalAdmin".equalsIgnoreCase(applicationId)) {
			diagFullUrl = diagBaseUrl  + "/opal/admin/action/login.do";
            args = "action::showTxBd,customer_name::Mercury System,group_by::Mercury System,view::system_health_screen,hide_sidebar";
		}

		// Takes the Cookie header that the JVM-wide cookie handler would send to that URL.
		Map<String, List<String>> cookies = fetchCookies(diagFullUrl);

		List<String> cookieValues = cookies.get("Cookie");

		if (cookieValues == null) {
			cookieValues = new ArrayList<>();
		}

		// For opalAdmin the last header value is used as it is. Otherwise the jsessionid2 value is
		// cut out: "a=1; jsessionid2=XYZ; b=2" gives "XYZ".
		for (String value : cookieValues) {

			if ("opalAdmin".equalsIgnoreCase(applicationId)) {
				diagJsessionid2 = value;
			} else {
				if (value != null && value.contains("jsessionid2=")) {
					String tempAuth = value.substring(value.indexOf("jsessionid2="));
					diagJsessionid2 = tempAuth.substring(tempAuth.indexOf("=") + 1).split(";")[0];
				}
			}

		}

		LOGGER.debug("***********diagJsessionid2 present**************" + !diagJsessionid2.trim().isEmpty());

		// The external UI is started only when a session value was found.
		if (!"".equalsIgnoreCase(diagJsessionid2) && diagJsessionid2.length() > 0) {

			try {
				showLoadingAnimation();

				final String diagUrl = diagFullUrl;
				final String jsessionid2 = diagJsessionid2;
				final String diagArg = args;

				// Waiting for the process happens off the FX thread so the UI stays responsive;
				// the page view is restored on the FX thread once the process exits.
				Thread diagUiThread = new Thread(() -> {
					Process diagProcess = DiagIntegration.launchDiagUiProcess(diagUrl, jsessionid2, diagArg);
					try {
						diagProcess.waitFor();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Platform.runLater(() -> showWebView());
				});
				diagUiThread.start();
			} catch (Exception ex) {

				showWebView();
				LOGGER.error("Failed to launch Diagnostics UI.");
				ex.printStackTrace();
			}
		}
	}

	public void handleSitescopeIntegration(String sisUrl, String data) {

		try {
			showLoadingAnimation();
			
			// The page's cookies are passed along with a fixed application id prefix.
			String apmArgs = "ha_app_id=SamAdmin;" + webView.getEngine().executeScript("document.cookie");
			
			HashMap<String, String> samData = new HashMap<String, String>();
			
			samData.put("sisUrl", sisUrl);
			samData.put("sisArgs", data);
			samData.put("apmArgs", apmArgs);

			Thread sisUiThread = new Thread(() -> {
				Process sisProcess = ApmSiteScopeIntegration.launchSiteScopeUiProcess(samData);
				try {
					sisProcess.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Platform.runLater(() -> showWebView());
			});
			sisUiThread.start();
		} catch (Exception ex) {

			showWebView();
			LOGGER.error("Failed to launch Sitescope UI.");
			ex.printStackTrace();
		}
	}

	protected Map<String, List<String>> fetchCookies(String location) {//get jsession2
		Map<String, List<String>> cookies = new HashMap<String, List<String>>();
		try {
			// If no default handler is installed or the URI is malformed, the failure is logged
			// and the empty map is returned.
			cookies = CookieHandler.getDefault().get(new URI(location), new HashMap<>());
		} catch (Exception e) {
			LOGGER.error("Failed to fetch cookies for diag");
		}
		return cookies;
	}
}
