package com.mf.java.ui.diag;

import com.mf.java.ui.diag.helpers.SwingLoader;
import com.mf.java.ui.diag.screens.Browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DiagIntegration {
	
	/**
	 * Paths assume a Windows layout under the working directory, with a bundled JRE and every jar
	 * in lib.
	 */
	static String javaPath = System.getProperty("user.dir") + "\\java\\bin\\java.exe";
	private static final String classPathSwitch = "-cp";
	static String classPathValue = System.getProperty("user.dir") + "\\lib\\*";

	private static final String mainClass = "com.mf.java.ui.diag.AtcLauncher";
	public static boolean isApmInvoke = false;
	
	private static String apmDiagUrl = null;
	private static String apmDiagCookie = null;
	private static String apmDiagArgs = null;
	private static String apmDiagModifiedUrl = null;

	private String diagHtmlContent = null;
	private Map<String, String> appletProps = null;
	//Logger
	private static Logger logger = Logger.getLogger(DiagIntegration.class.getName());

	/**
	 * Description - Method is to accept integration arguments and launch diag
	 * UI on new JVM.
	 * 
	 * @param diagUrl
	 * @param cookie
	 * @param args
	 * @return diagUiProcess
	 */
	public static Process launchDiagUiProcess(String diagUrl, String cookie, String args) {

		Process diagUiProcess = null;
		try {
			// The child JVM receives the arguments in AtcLauncher's three-argument order. A null
			// cookie or args would make start() fail, and that error is only printed.
			ProcessBuilder pb = new ProcessBuilder(javaPath, classPathSwitch, classPathValue,
					mainClass, diagUrl, cookie, args).inheritIO();
			
			// the session cookie is masked in the logged command
			StringBuilder command = new StringBuilder();
			// Any command element equal to the cookie is written as "****" so the session value
			// stays out of the log.
			for(String item : pb.command())
				command.append(cookie != null && cookie.equals(item) ? "****" : item).append(" ");
			logger.info("Diagnostics Integration: Starting diagnostics UI with " + command.toString());
			
			diagUiProcess = pb.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Returns null when the process could not be started.
		return diagUiProcess;
	}
	
	/**
	 * Description - Method is to accept integration arguments and bring up the
	 * swing start screen for the respective integration.
	 * 
	 * @param diagUrl
	 * @param cookie
	 * @param args
	 */
	public static void displaySwingUi(String diagUrl, String cookie, String args) {
		
		DiagIntegration diag = new DiagIntegration();
		try {
			
			diag.setupEnv(diagUrl, cookie, args);
			
			// System health login URLs go to the browser UI; all other URLs are fetched and parsed
			// for an applet tag.
			if(diagUrl != null && diagUrl.contains("admin/action/login.do")) {
				apmDiagModifiedUrl = diag.systemHealthUrlConfigure(diagUrl);
				logger.info("System health url accessed from APM");
				logger.info("APM system health URL: " + apmDiagModifiedUrl);
				AtcApp.launchApp(diagUrl);
			}else {
				diag.diagApmHttpReq();
				
				diag.processPage();
				
				diag.displaySwing();
		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Description - Setup environment for Diag ui.
	 */
	private void setupEnv(String diagUrl, String cookie, String args) throws Exception {
		
		if (diagUrl == null) {
			throw new Exception("Unable to setup environment with Diagnostics URL as null");
		}
		
		if (cookie == null || cookie.isEmpty()) {
			throw new Exception("Unable to setup environment with integration cookie as null or empty");
		}
		
		if (args == null) {
			throw new Exception("Unable to setup environment with integration arguments as null");
		}
		
		// Adds the session cookie name when the caller passed only the value, e.g. "abc" becomes
		// "jsessionid2=abc".
		if (!cookie.contains("jsessionid2=")) {
			cookie = "jsessionid2=" + cookie;
		}
		
		if (diagUrl.contains("appMonFlavor=BAC") || diagUrl.contains("appMonFlavor=TP")) {
			isApmInvoke = true;
		}
		
		apmDiagUrl = diagUrl;
		apmDiagCookie = cookie;
		apmDiagArgs = args;
	}
	
	/**
	 * Description - Make HTTP request for the diag page and extract its applet tag
	 * as parseable XML.
	 */
	private void diagApmHttpReq() throws IOException {

		
		URL url = new URL(apmDiagUrl);
		URLConnection connection = url.openConnection();
		// Only the connect timeout is set, so reading the response has no time limit.
		connection.setConnectTimeout(3000);
		connection.setRequestProperty("cookie", apmDiagCookie);
		connection.connect();

		InputStream in = connection.getInputStream();
		String encoding = connection.getContentEncoding();
		encoding = encoding == null ? "UTF-8" : encoding;
		diagHtmlContent = IOUtils.toString(in, encoding);
		in.close();
		
		// Registration pages are left as they are. Otherwise the text from "<applet" up to but not
		// including "</applet>" is cut out; if either marker is missing, substring throws.
		if (diagHtmlContent != null && diagHtmlContent.trim().length() > 0 && !diagHtmlContent.contains("Diagnostics registration") && !diagHtmlContent.contains("Registration")) {
			diagHtmlContent = diagHtmlContent.substring(diagHtmlContent.indexOf("<applet"),
					diagHtmlContent.indexOf("</applet>"));
			// These replacements turn the HTML applet markup into well-formed XML that a DOM
			// parser accepts; their order matters, because each step depends on the text left by
			// the ones before.
			diagHtmlContent = diagHtmlContent.replace(">", "/>").replace("//>", "/>").replace("/></xmp/>", ">")
					.replace("NAME = CODE", "NAME = \"CODE\"").replace("\n</XMP>", "")
					.replace("\n</XMP/>", "</applet>").replace("&", "&amp;").replace("<PARAM NAME", "<param name")
					.replace("VALUE", "value").replace("name = \"CODE\"BASE", "name = \"CODEBASE\"");
		}
	}
	
	/**
	 * Description - Process loaded page to parse embedded applet tag for the
	 * Workflow Swing launch URL and parameters
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private synchronized void processPage() throws IOException, SAXException, ParserConfigurationException {

		String appletString = diagHtmlContent;
		
		// Throws if the fetch left the content null.
		if (!appletString.isEmpty()) {
			logger.info("Applet found in the page - proceeding to load it");
	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// DOCTYPE is rejected and entities are not expanded, since the parsed text comes from
			// a remote page.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(appletString)));
			
			// extract applet properties
			appletProps = parseAppletProps(doc.getElementsByTagName("param"));
			// These keys are always set to empty, overwriting any value from the page.
			appletProps.put("action","");
			appletProps.put("credentials", "");
		}
	}
	
	/**
	 * Description - parse properties sent via embedded applet tag
	 * 
	 * @param appletList
	 * @return
	 */
	private Map<String, String> parseAppletProps(NodeList appletList) {
		
		return Browser.parseAppletProps(appletList);
	}
	
	/**
	 * Description - Load Workflow Swing client
	 */
	private void displaySwing() {

		String baseUrl = apmDiagUrl.substring(0, apmDiagUrl.indexOf("topaz"));
		logger.info("==baseUrl to be loaded==="+baseUrl);
		Thread loaderThread = new Thread(() -> {
			SwingLoader swingLoader = new SwingLoader(baseUrl, apmDiagCookie, appletProps, null, null);
			swingLoader.loadApplet();
		});
		loaderThread.start();
	}

	/**
	 * Description - Get APM diag args
	 */
	public String getApmDiagArgs() {
		return apmDiagArgs;
	}


	/**
	 * Description - Get APM diag url
	 */
	public String getApmDiagUrl() {
		return apmDiagUrl;
	}

	/**
	 * Description - Get APM diag cookie
	 */
	public String getApmDiagCookie() {
		return apmDiagCookie;
	}

	/**
	 * Description - Get APM modified diag url
	 */
	public String getApmDiagModifiedUrl() {
		return apmDiagModifiedUrl;
	}
	
	/**
	 * Description - Modify URL to access system health in APM diagnostics
	 */
	private String systemHealthUrlConfigure(String diagUrl) {
		
		String baseUrl = diagUrl.substring(0,diagUrl.indexOf("opal/"));
		return baseUrl + "topaz/appmon/tcAPI?action=showTxBd&appMonFlavor=TP";
	}
}
