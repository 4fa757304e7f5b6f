/*
 * Embeds a configuration applet in a JavaFX-hosted Java application and routes the applet's window
 * requests into a hosting WebEngine. The constructor copies the launch arguments, derives the
 * applet code base and registers a JVM-wide https protocol built on the supplied SSLContext. It
 * then points Swing's UIManager at this class's loader and builds and starts the applet. The
 * anonymous applet subclass turns each open-window request into JavaScript run on the FX thread
 * through Platform.runLater. The applet and its bootstrap are static, so every instance shares
 * them, and stopApplet releases them.
 */
package com.norberen.sitescope.java.ui;

import com.hp.acm.swing.container.ApplicationStateManager;
import com.hp.acm.swing.container.bootstrap.AppletBootstrap;
import com.hp.acm.swing.utils.TextManager;
import com.melsaro.sitescope.ui.ApplicationFrameworkMenu;
import com.melsaro.sitescope.ui.SiteScopeConfigurationApplet;
import com.melsaro.sitescope.ui.SiteScopeUIManager;
import com.melsaro.sitescope.ui.UIGateway;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.net.ssl.SSLContext;
import javax.swing.JComponent;
import javax.swing.UIManager;

import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Hosts the SiteScope configuration applet inside a Java application.
 */
public class SiteScopeClient {

    /**
     * Joined to baseUrl by plain concatenation, so baseUrl is used exactly as given.
     */
    private static final String APPLET_CODELIB_PATH = "/jsp/applets/SiteScope/lib"; 
    /**
     * Keys read from the named launch arguments in the constructor.
     */
    private static final String BASE_URL_LAUNCH_ARG = "baseUrl";
    private static final String COOKIE_LAUNCH_ARG   = "cookie";
    
    private WebEngine engine;
    private SSLContext sslContext;
        
    // the main applet window
    private static SiteScopeConfigurationApplet sisApplet;
    /**
     * Static like sisApplet, so constructing a second client replaces the applet and bootstrap of
     * the first.
     */
    private static AppletBootstrap sisBootStrap;
    
    // sis url on which the application was started
    protected String baseUrl = "";
    protected String appletCodeBasePath = "";
    protected String clientCookie = "";
    /**
     * Handed to the applet stub, whose getParameter looks names up here after trimming them.
     */
    protected Map<String, String> clientParams = new HashMap<String, String>();
    
    /**
     * Leaves engine and sslContext null and never starts an applet, so the applet methods need the
     * other constructor.
     */
    public SiteScopeClient() {}
    
    public SiteScopeClient(Map<String, String> namedArgs, WebEngine engine, SSLContext sslContext, int port, ClassLoader contextClassLoader) {
        this.engine = engine;
        this.baseUrl = namedArgs.get(BASE_URL_LAUNCH_ARG);
    	this.clientCookie = namedArgs.get(COOKIE_LAUNCH_ARG);
    	// All launch arguments, baseUrl and cookie included, become applet parameters.
    	this.clientParams.putAll(namedArgs);
    	this.appletCodeBasePath = baseUrl + APPLET_CODELIB_PATH;
        
        // set custom SSL context
        this.sslContext = sslContext;

        // create a custom protocol for ssl connection with auto-authorization if available
        Protocol authHttps = new Protocol("https", new AuthSSLProtocolSocketFactory(this.sslContext), port);
        // Protocol.registerProtocol is global, so every commons-httpclient https connection in the
        // JVM now uses this factory, with the given port as its default.
        Protocol.registerProtocol("https", authHttps);
        // Lets Swing find UI delegate classes through this class's loader; both the defaults and
        // the look-and-feel defaults are set.
        UIManager.getDefaults().put("ClassLoader", getClass().getClassLoader());
        UIManager.getLookAndFeelDefaults().put("ClassLoader", getClass().getClassLoader());
        
        // Runs last because the applet subclass and the stub read engine, clientCookie,
        // clientParams and appletCodeBasePath, all assigned above.
        initApplet();
    }
    
    public JComponent fetchApplet() {
    	// Reads the applet back from the UI manager singleton, so it gives a useful result only
    	// after initApplet has completed init and start.
    	return SiteScopeUIManager.getInstance().getSsConfigApplet().getApplet().getRootPane();
    }
    
    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     * A null value is returned unchanged.
     */
    static String escapeJs(String value) {
        // A null passes through, and string concatenation then writes the text null into the
        // script.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, or the backslashes added for quotes would be doubled too;
        // for example it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
    
    private void initApplet() {
    	try {
    		// main applet window initialization
            sisApplet = new SiteScopeConfigurationApplet() {
            	private static final long serialVersionUID = 1L;
            	// Starts empty and is set only by setHelpURL; openHelpWindow always opens this
            	// URL.
            	private String helpUrl = "";

                // Returns the cookie launch argument unchanged.
                public String getCookies() {
                    return clientCookie;
                }
                
                public void openReportWindow(String url) {
                    // WebEngine may only be used on the FX application thread, so the script runs
                    // later there.
                    Platform.runLater(new Runnable() {
    					@Override
    					public void run() {
    		            	String title = TextManager.getInstance().getText("SiteScope Report");
    	            		// The title is URL-encoded into the query string, and the JavaScript literal
    	            		// around the whole URL is escaped.
    	            		String dialogStartUrl = "/SiteScope/jsps/act/ui/components/dialog/dialogStart.jsp?title=" + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&scroll=yes&resourceName=";
    					        	
    	            		/*
    						 * Pass the target URL to the page through the
    						 * internal javascript variable __targetURL.
    						 */
    				        engine.executeScript("window.__targetURL = '" + escapeJs(url) + "';");
    				        
    				        /*
    				         * Open the dialog start page in a new window.
    				         */
    				        engine.executeScript("window.open('" + escapeJs(dialogStartUrl) + "', '" + escapeJs(title == null?"":title) + "', 'resizable=1,titlebar=1,height=650,width=800,dependant=0');");
    					}
    				});
                }

                public void openHelpWindow(String helpDir, String topic) {
                	// helpDir is not used; the topic becomes the popup's window name.
                	openPopupWindow(helpUrl, topic);
                }
                
                public void setHelpURL(String url) {
                	helpUrl = url;
                }
                
                // This and the openers below differ only in the window name they pass to
                // openPopupWindow.
                public void openAlertActionWizard(String url, String title) {
                    openPopupWindow(url, title);
                }
                
                public void openLinkMonitorToCIWindow(String url, String title) {
                    openPopupWindow(url, title);
                }
                
                public void openMDWWindow(String url, String windowNameStr) {
                	openPopupWindow(url, windowNameStr);
                }
                
                public void openNewWindow(String url, String windowNameStr) {
                	openPopupWindow(url, windowNameStr);
                }
                
                public void openNewWindowFullSize(String url, String windowNameStr) {
                	openPopupWindow(url, windowNameStr);
                }
                
                public void openPDFWindow(String url) {
                	// An empty window name makes window.open create a new unnamed window each
                	// time.
                	openPopupWindow(url, "");
                }
                
                public void openProgressReportWindow(String url) {
                	openPopupWindow(url, "");
                }
                
                public void openRFWReport(String url) {
                    Platform.runLater(new Runnable() {
    					@Override
    					public void run() {
    		            	// The title is looked up again on every call, on the FX thread.
    		            	String title = TextManager.getInstance().getText("SiteScope Report");
    		            	/*
    		            	 * Web reports are opened directly, other reports
    		            	 * through the dialog start page.
    		            	 */
    		            	if(!url.contains("WebReport")){
    		            		// Built for URLs that do not contain WebReport; the check is
    		            		// case-sensitive and matches anywhere in the URL.
    		            		String dialogStartUrl = "/SiteScope/jsps/act/ui/components/dialog/dialogStart.jsp?title=" + title + "&scroll=no&resourceName=";
    					        	
    		            		/*
    							 * Pass the target URL to the page through the
    							 * internal javascript variable __targetURL.
    							 */
    					        engine.executeScript("window.__targetURL = '" + escapeJs(url) + "';");
    					        
    					        /*
    					         * Open the dialog start page in a new window.
    					         */
    					        engine.executeScript("window.open('" + escapeJs(dialogStartUrl) + "', '" + escapeJs(title == null?"":title) + "', 'resizable=1,titlebar=1,height=650,width=800,dependant=0');");
    		            	}
    		            	else{
    		            		// Web reports skip window.__targetURL and are opened straight from
    		            		// their own URL.
    		            		engine.executeScript("window.open('" + escapeJs(url) + "', '" + escapeJs(title == null?"":title) + "', 'resizable=1,titlebar=1,height=650,width=800,dependant=0');");
    		            	}
    					}
    				});
                }
                
                public void openServerCentricReport(String url) {
                    Platform.runLater(new Runnable() {
    					@Override
    					public void run() {
    		            	String title = TextManager.getInstance().getText("SiteScope Report");
    	            		// Same dialog flow as openRFWReport takes for URLs that are not web
    	            		// reports, with scroll=no.
    	            		String dialogStartUrl = "/SiteScope/jsps/act/ui/components/dialog/dialogStart.jsp?title=" + title + "&scroll=no&resourceName=";
    					        	
    	            		/*
    						 * Pass the target URL to the page through the
    						 * internal javascript variable __targetURL.
    						 */
    				        engine.executeScript("window.__targetURL = '" + escapeJs(url) + "';");
    				        
    				        /*
    				         * Open the dialog start page in a new window.
    				         */
    				        engine.executeScript("window.open('" + escapeJs(dialogStartUrl) + "', '" + escapeJs(title == null?"":title) + "', 'resizable=1,titlebar=1,height=650,width=800,dependant=0');");
    					}
    				});
                }
                
                public void openToolsWindow(String url) {
                	openPopupWindow(url, "");
                }
                
                public void refreshBrowser() {
                	// The gateway base plus the servlet path is passed with the selected node to
                	// buildURLParams to form the page to reload.
                	String uiGW = UIGateway.getInstance().getBaseGatwayURL() + "/SiteScope/servlet/Main";
                	String urlParam = ApplicationFrameworkMenu.buildURLParams(getSelectedNode(), uiGW);
                	// Reloads the main page in the hosting engine, which replaces the current
                	// document; the engine is used on the FX application thread only.
                	Platform.runLater(() -> engine.load(urlParam));
                }

                public void copyToOtherSiteScope(String otherSiteScopeUrl,
                		                         String profileId,
                		                         String groupId) {
                    try {
                        // Any exception from parsing the URI or reading the cookie parameter is
                        // caught below and printed, and the method still goes on to build and load
                        // the copy URL.
                        URI uri = URI.create(otherSiteScopeUrl);
                        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
                        // The apmData parameter is split on semicolons and each piece is stored as
                        // a Set-Cookie value for the target URI, so the default cookie handler can
                        // send them with later requests to that host.
                        headers.put("Set-Cookie", Arrays.asList(clientParams.get("apmData").split(";")));
                        try {
							CookieHandler.getDefault().put(uri, headers);
						} catch (IOException e) {
							e.printStackTrace();
						}
                        System.out.println("Hi");
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }

                	String targetUrl;
                	
                	// Checks the last character so exactly one slash joins base and path: base/
                	// gives base/samadmin/CopyAction.do, base gives base/samadmin/CopyAction.do
                	// too; an empty URL throws here, outside any try.
                	if (otherSiteScopeUrl.charAt(otherSiteScopeUrl.length()-1) == '/') {
                		targetUrl = otherSiteScopeUrl + "samadmin/CopyAction.do?siteScopeProfileId=" + profileId + "&copyObjectId=" + groupId;
                	} else {
                		targetUrl = otherSiteScopeUrl + "/samadmin/CopyAction.do?siteScopeProfileId=" + profileId + "&copyObjectId=" + groupId;
                	}
                	
                	// Copied to a final local so the runnable below can capture it.
                	final String url = targetUrl;

                	try {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // A new WebView that is never added to a scene loads the URL, so
                                // the request is sent but no page is shown.
                                WebView browser = new WebView();
                                WebEngine webEngine = browser.getEngine();
                                webEngine.load(url);
                            }
                        });
                	} catch(Exception e){
                		// Only catches failures of runLater itself, such as an uninitialized FX
                		// toolkit; errors inside run occur later on the FX thread.
                		System.out.println("error---->" + e.getMessage());
                	}
                }
                
                // Follows the same cookie, URL and hidden-load steps as copyToOtherSiteScope, with
                // PasteAction and target parameters.
                public void pasteFromOtherSiteScope(String otherSiteScopeUrl,
                        							String profileId,
                        							String groupId) {
                    try {
                        URI uri = URI.create(otherSiteScopeUrl);
                        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
                        headers.put("Set-Cookie", Arrays.asList(clientParams.get("apmData").split(";")));
                        try {
							CookieHandler.getDefault().put(uri, headers);
						} catch (IOException e) {
							e.printStackTrace();
						}
                        System.out.println("Hi");
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }

                	String targetUrl;
                	
                	// Same trailing-slash rule as for the copy URL; an empty URL throws here too.
                	if (otherSiteScopeUrl.charAt(otherSiteScopeUrl.length()-1) == '/') {
                		targetUrl = otherSiteScopeUrl + "samadmin/PasteAction.do?targetProfileId=" + profileId + "&targetObjectId=" + groupId;
                	} else {
                		targetUrl = otherSiteScopeUrl + "/samadmin/PasteAction.do?targetProfileId=" + profileId + "&targetObjectId=" + groupId;
                	}
                	
                	final String url = targetUrl;
                	
                	try {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                WebView browser = new WebView();
                                WebEngine webEngine = browser.getEngine();
                                webEngine.load(url);
                            }
                        });
                	} catch(Exception e){
                		System.out.println("error---->" + e.getMessage());
                	}
                }
                
                public void closeSamGsarWindow() {
                	// Ends the whole JVM, so the hosting application closes along with the applet.
                	System.exit(0);
                }
                
                // Shared by most openers; every popup gets the same 800 by 650 resizable features,
                // and a null title becomes an empty window name.
                private void openPopupWindow(final String url, final String title){
                	Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
							engine.executeScript("window.open('" + escapeJs(url) + "', '" + escapeJs(title == null?"":title) + "', 'resizable=1,titlebar=1,height=650,width=800,dependant=0');");
                        }
                    });
                }
            };
            
            // The bootstrap is attached before the stub is set and the stub before init, since
            // init then start is the applet lifecycle order.
            sisBootStrap = new AppletBootstrap();
            // attach the bootstrap applet
            sisApplet.setBootstrapApplet(sisBootStrap);
            
            // The stub serves the code base, the launch parameters and an applet context bound to
            // engine, and always reports the browser-mode parameter as false.
            SiteScopeAppletStub appletStub = new SiteScopeAppletStub(appletCodeBasePath, clientParams, engine);
            sisBootStrap.setStub(appletStub);
            sisApplet.init();
            sisApplet.start();
        } catch(Exception e){
            // A failure is only printed; the constructor still returns, and sisApplet may already
            // hold the new applet.
            e.printStackTrace();
        }
    }
    
    public void stopApplet() {
    	// The applet is unregistered from the state manager before its static reference is
    	// cleared; System.gc only requests a collection.
    	if (sisApplet != null) {
            ApplicationStateManager.unregister(sisApplet);
            sisApplet = null;
            System.gc();
        }
    	
    	if (sisBootStrap != null) {
        	// The bootstrap is destroyed after the applet has been unregistered.
        	sisBootStrap.destroy();
            System.gc();
        }
    }
}
