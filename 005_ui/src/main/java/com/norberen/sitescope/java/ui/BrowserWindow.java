package com.norberen.sitescope.java.ui;

import com.mf.java.ui.diag.util.HistoryUtils;
import com.mf.java.ui.diag.util.LogManager;
import com.mf.java.ui.diag.util.ResourcesUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A simple Swing-based browser using JFXPanel and WebView (the JavaFX FX Browser implementation)
 */
public class BrowserWindow extends JFrame {

    private final JPanel windowPanel = new JPanel(new BorderLayout());
	private final JPanel appPanel = new JPanel(new BorderLayout());
	private final JFXPanel jfxPanel = new JFXPanel();
    private final JPanel topBar = new JPanel(new BorderLayout(5, 0));
    private final JPanel statusBar = new JPanel(new BorderLayout(5, 0));
    protected WebEngine webEngine;
    private JComponent applet;
    protected String host;
    protected String prevHost;
    protected int port;
    
    private String samViewData;
    
    protected final JLabel lblStatus = new JLabel();
    protected final JLabel lblVersion = new JLabel();
    protected JComboBox<Object> txtURL = null;
    protected final JProgressBar progressBar = new JProgressBar();

    private static final String PROXY_SERVER_HOST = "http.proxyHost";
    private static final String PROXY_SERVER_PORT = "http.proxyPort";

    protected static Image APP_LOGO = Toolkit.getDefaultToolkit().getImage(BrowserWindow.class.getResource("/resources/opsbridge_logo.png"));    
    protected static List<Image> APP_LOGO_LIST = Arrays.asList(APP_LOGO);
    

    /**
     * Instantiate the Browser
     */
    public static void main(final String[] args) {

        /*
         * Note Sun recommends that we always render Swing components on the EDT (Event Dispatch Thread)
         */
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                // The first argument, if given, is only shown as the version label; the second
                // view argument is always empty here.
                BrowserWindow browserWindow = null;
                try {
                    browserWindow = new BrowserWindow(args.length > 0 ? args[0] : "", "");
                } catch (IOException e) {
                    throw new ExceptionInInitializerError(e);
                }
                browserWindow.setVisible(true);
            }
        });
    }

    /**
     * Instantiate the Browser
     * 
     * @throws IOException
     */
    public BrowserWindow(String version, String samViewData) throws IOException {
    	// samViewData must be set before setUiDefaults and initComponents, which size the window
    	// and choose panels from it.
    	this.samViewData = samViewData;
    	lblVersion.setText(version);
    	
    	setupAddressBar();
    	
        setUiDefaults();
        setUpListeners();
        initComponents();
    }
    
    private void setupAddressBar() throws IOException {
    	// The first entry is always the prompt text, so the visited hosts begin at index 1; the
    	// address listener ignores index 0 for this reason.
    	Object[] prevHosts = HistoryUtils.fetchVisitedHosts();
    	
    	txtURL = new JComboBox<>(prevHosts);
    	final String chooseUrl = ResourcesUtil.getChooseUrl();
    	
    	txtURL.insertItemAt(chooseUrl, 0);
    	txtURL.setSelectedIndex(0);
    	
    	txtURL.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				txtURL.setEditable(true);
			}
			
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
    	
    	txtURL.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				Object item = txtURL.getSelectedItem();
				// A null selection throws here; the prompt entry is only replaced with an empty
				// editable entry when it is the one clicked.
				String value = item.toString();
		    	
		    	if (value != null && value.indexOf(chooseUrl) != -1) {
		    		txtURL.insertItemAt("", 0);
		    		txtURL.setSelectedIndex(0);
		    		txtURL.setEditable(true);
		    	}			
			}
		});
    }
    
    @Override
    public List<Image> getIconImages() {
        return APP_LOGO_LIST;
    }
    

    /**
     * Registers the window resize listener and the address bar listener
     */
    private void setUpListeners() {
    	
    	/* Resize listener keeping the applet sized to the client area */
        addComponentListener(resizeListener);
        
        /* The address bar listener */
        txtURL.addActionListener(addressChangeListener);
    }

    /**
     * Set some default properties
     */
    protected void setUiDefaults() {
        // Keeps the JavaFX runtime alive when its windows close, since the Swing frame and later
        // popups still depend on it.
        Platform.setImplicitExit(false);
        // "samUI" and "samGsar" get fixed centred sizes; any other value opens maximised.
        if ("samUI".equals(samViewData)) {
        	setSize(1500, 750);
        	setLocationRelativeTo(null);
        } else if ("samGsar".equals(samViewData)) {
        	setSize(850, 700);
        	setLocationRelativeTo(null);
        } else {
        	setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
        
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /**
     * Initialise the Swing components.
     */
    private void initComponents() {

        jfxPanel.setScene(createScene());
        appPanel.add(jfxPanel, BorderLayout.CENTER);
        
        topBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        topBar.add(txtURL, BorderLayout.CENTER);

        statusBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        statusBar.add(lblVersion, BorderLayout.WEST);
        statusBar.add(lblStatus, BorderLayout.CENTER);
        statusBar.add(progressBar, BorderLayout.EAST);
        progressBar.setPreferredSize(new Dimension(150, 18));
        progressBar.setStringPainted(true);

        windowPanel.add(appPanel, BorderLayout.CENTER);
        // The gsar view shows the page alone, without the address bar or the status bar.
        if (!"samGsar".equals(samViewData)) {
	        windowPanel.add(topBar, BorderLayout.NORTH);
	        windowPanel.add(statusBar, BorderLayout.SOUTH);
        }
        
        getContentPane().add(windowPanel);
        
        txtURL.setFocusable(true);
        txtURL.setSize(new Dimension(150, 20));
        
        
        // Only the plain browser with no view mode is packed; the fixed sizes set earlier would
        // otherwise be overridden.
        if (samViewData == null || "".equals(samViewData)) {
        	pack();
        }

    }
    

    /**
     * Creates a JavaFX scene and webEngine
     *
     * @return a JavaFX scene
     */
    protected Scene createScene() {
        final BorderPane root = new BorderPane();

        /*
         * The WebView and its engine are created on the JavaFX thread
         */
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                WebView view = new WebView();
                root.setCenter(view);
                webEngine = view.getEngine();
                setUpWebEngineListeners(webEngine);
            }
        });

        return new Scene(root);
    }

    /**
     * Set up listeners.
     *
     * @param engine
     *            the Webengine to add listeners to.
     */
    protected void setUpWebEngineListeners(WebEngine engine) {
        engine.setCreatePopupHandler(webEnginePopupHandler);
        engine.setConfirmHandler(webEngineConfirmHandler);
        engine.titleProperty().addListener(webEngineTitleListener);
        engine.setOnStatusChanged(webEngineStatusListener);
        engine.getLoadWorker().workDoneProperty().addListener(webEngineLoadListener);
        engine.getLoadWorker().stateProperty().addListener(webEngineLoadSucceedListener);
    	
    }

    /**
     * Loads the url into the <code>webEngine</code> given the String
     * representation of the URL. The passed in <code>urlString</code> needs to
     * be well formed else a MalformedURLException is thrown.
     *
     * @param urlString
     *            the URL to load
     * @throws MalformedURLException
     *             when the service cannot be loaded.
     */
    public void loadURL(String urlString) throws MalformedURLException {

        // The previous host is kept so the load listener can tell whether the new page is on a
        // different server.
        final URL url = new URL(urlString);
        prevHost = host;
        host = url.getHost();
        // getPort returns -1 when the URL has no explicit port, and that value is passed on to the
        // client launcher.
        port = url.getPort();
        // WebEngine may only be used on the JavaFX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                webEngine.load(url.toString());
            }
        });
    }

    /**
     * A listener on the load state of the page. Once a page has loaded, it is adjusted
     * and, after login, the SiteScope client is embedded.
     */
    protected ChangeListener<Worker.State> webEngineLoadSucceedListener = new ChangeListener<Worker.State>() {
        @Override
        public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
        	if (newState == Worker.State.SUCCEEDED) {
        		
        		// Cookies are read before the page is changed by the scripts below; on failure an
        		// empty map comes back.
        		Map<String, List<String>> cookies = fetchCookies(webEngine);
        		
        		executeScript(webEngine, "document.body.style.overflow = 'hidden';");
        		// Wraps the first non-ASCII run in each Metric-font cell in a Courier span; the
        		// span pass below does the same for span elements.
        		executeScript(webEngine, "var tds = document.getElementsByTagName('td'); for(i=0; i<tds.length; i++) { if(tds[i].innerHTML.search(/([^\\x00-\\x7F]+)/i) >= 0 && tds[i].style.fontFamily.match(/Metric/)) tds[i].innerHTML = tds[i].innerHTML.replace(/([^\\x00-\\x7F]+)/i, '<span style=\"font-family: Courier\">$&</span>'); }");
            	executeScript(webEngine, "var spans = document.getElementsByTagName('span'); for(i=0; i<spans.length; i++) { if(spans[i].innerHTML.search(/([^\\x00-\\x7F]+)/i) >= 0 && spans[i].style.fontFamily.match(/Metric/)) spans[i].innerHTML = spans[i].innerHTML.replace(/([^\\x00-\\x7F]+)/i, '<span style=\"font-family: Courier\">$&</span>'); }");
            	
            	// A failing script also yields null, so the menu is hidden only when the element
            	// was found.
            	if (executeScript(webEngine, "document.getElementById('PageOptionsMenuId')") != null) {
            		executeScript(webEngine, "document.getElementById('PageOptionsMenuId').style.display='none';");
            	}
            	
            	// Embedding or removing the client is only considered when the host changed since
            	// the last load.
            	if (host != null && !host.equals(prevHost)) {
	            	boolean authCompleted = false;
	            	final Object loginForm = executeScript(webEngine, "document.getElementById('loginForm')");
	
	            	if (loginForm == null) {
	            		// Check if the logged in version has the authentication cookie set
	            		List<String> values = cookies.get("Cookie");
	            		// The cookie handler puts all cookies under the "Cookie" key; a page without
	            		// cookies has none.
	            		for (String value : values == null ? new ArrayList<String>() : values) {
	            			if (value != null && value.indexOf("SiteScope=") >= 0) {            			
			            		final JComponent replaced = applet;
			            		// The whole cookie header carrying "SiteScope=" is handed to the
			            		// client together with the selected address and port.
			            		applet = SiteScopeClientLauncher.loadApp(txtURL.getSelectedItem().toString(), value, webEngine, port);
			            		final JComponent client = applet;
			            		// the panels change on the Swing thread
			            		SwingUtilities.invokeLater(() -> {
			            		appPanel.setOpaque(false);
			            		// the client being replaced (after a refresh) leaves the panel first
			            		if (replaced != null) {
			            			appPanel.remove(replaced);
			            		}
			                    adjustAppletDimensions();
			                    // In the gsar view the client fills the panel; otherwise it sits
			                    // south, under the page header.
			                    if ("samGsar".equals(samViewData)) {
			                    	appPanel.remove(jfxPanel);
			                    	appPanel.add(client, BorderLayout.CENTER);
			                    } else {
			                    	appPanel.add(client, BorderLayout.SOUTH);
			                    }
			                    appPanel.validate();
			            		windowPanel.validate();
			            		});
			            		authCompleted = true;
	            			}
	            		}
	            	}
	            	
	            	// A login form on a new host means the session ended, so any embedded client
	            	// is removed and stopped.
	            	if (!authCompleted && loginForm != null) {
	            		if (applet != null) {
	            			appPanel.remove(applet);
	            			applet = null;
	            			// the page comes back where the gsar view had taken it out
	            			appPanel.add(jfxPanel, BorderLayout.CENTER);
	            			appPanel.validate();
	            			windowPanel.validate();
	            			SiteScopeClientLauncher.stopSiteScopeClientUi();
	            		}
	            	}
            	}
        	}
        }

    };
    
    /**
     * This method will run a given Java Script on WebEngine and returns the
     * result of that script
     *
     * @param webEngine
     * @param script
     * @return result of the evaluated JavaScript
     */
    protected Object executeScript(WebEngine webEngine, String script) {
    	// Script errors and JavaScript exceptions both come back as null, so null means either "no
    	// value" or "failed". The engine answers only on the JavaFX thread.
    	if (!Platform.isFxApplicationThread()) {
    		FutureTask<Object> onFxThread = new FutureTask<Object>(() -> executeScript(webEngine, script));
    		Platform.runLater(onFxThread);
    		try {
    			return onFxThread.get();
    		} catch (Exception e) {
    			return null;
    		}
    	}
    	Object scriptReturn = null;
		try {
			scriptReturn = webEngine.executeScript(script);
		} catch (Exception e) {
			scriptReturn = null;
		}
		
		return scriptReturn;
	}

	
	/**
	 * This method fetches the cookies from the webengine after a successful login
	 * 
	 * @param webEngine
	 * @return map of cookies
	 */
	protected Map<String, List<String>> fetchCookies(WebEngine webEngine) {
		
		Map<String, List<String>> cookies = new HashMap<String, List<String>>();
		
		try {
			// Uses the process-wide cookie handler that the WebView writes into, keyed by the
			// current page location.
			cookies = CookieHandler.getDefault().get(new URI(webEngine.getLocation()), new HashMap<String, List<String>>());
		} catch (Exception e) {
			LogManager.logMessage("Exception occured in GetLoadWorker listener:::", LogManager.LogLevel.ERROR, e);
		}
		
		return cookies;
	}
	/**
     * A listener on the address box
     */
    protected ActionListener addressChangeListener = new ActionListener() {
    	@Override
		public void actionPerformed(ActionEvent e) {
    		
    		// Index 0 is the prompt or the blank entry placed there, so choosing it loads nothing.
    		if ("comboBoxChanged".equals(e.getActionCommand()) && txtURL.getSelectedIndex() != 0) {
				// If a dropdown value was selected
				String newLocation = txtURL.getSelectedItem().toString();
				if (newLocation.indexOf(":/") == -1) {
					newLocation = "http://" + newLocation;
				}
				// A launch may choose its address before the FX thread has made the engine; the
				// load itself runs on that thread after it.
				if (newLocation != null && (webEngine == null || !newLocation.equals(webEngine.getLocation()))) {
					try {
						Object newHost = null;
						try {
							newHost = HistoryUtils.storeVisitedHost(newLocation);
						} catch (IOException io) {
							// Couldn't write out the new value
						}
						
						if (newHost != null) {
							txtURL.addItem(newHost);
							// The listener is detached while selecting the stored entry so the
							// selection change does not fire this handler again.
							txtURL.removeActionListener(addressChangeListener);
							txtURL.setSelectedItem(newHost);
							txtURL.addActionListener(addressChangeListener);
						} else {
							// an address already in the history is shown with its protocol too
							txtURL.removeActionListener(addressChangeListener);
							txtURL.setSelectedItem(newLocation);
							txtURL.addActionListener(addressChangeListener);
						}
						loadURL(newLocation);
					} catch (MalformedURLException mfe) {
						mfe.printStackTrace();
					}
				}
			} 
    	}
    };
    
    /**
     * a callback that handles popup dialogs
     */
    protected Callback<PopupFeatures, WebEngine> webEnginePopupHandler = new Callback<PopupFeatures, WebEngine>() {
        @Override
        public WebEngine call(PopupFeatures config) {

            /*
             * A popup is shown in a new Swing frame whose WebEngine
             * is handed back to load the popup content.
             */
            final PopUpWindow popUpWindow = new PopUpWindow();
            popUpWindow.setVisible(true);

            return popUpWindow.getEngine();
        }
    };

    /**
     * A confirmation dialog callback. Since we're in JavaFX we also want to use JavaFX elements such
     * as the built-in Dialog class.
     */
    protected Callback<String, Boolean> webEngineConfirmHandler = new Callback<String, Boolean>() {
        @Override
        public Boolean call(String msg) {
            final Dialog<ButtonType> confirm = new Dialog<ButtonType>();
            confirm.getDialogPane().setContentText(msg);
            confirm.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            // Blocks the page script until the user answers; closing the dialog counts as cancel.
            Optional<ButtonType> result = confirm.showAndWait();
            return result.isPresent() && result.get() == ButtonType.OK;
        }
    };

    /**
     * A template listener for the webEngine title property. When the webEngine's title changes, we're
     * updating the Swing component.
     */
    protected ChangeListener<String> webEngineTitleListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue,
            final String newValue) {
            // Engine events come on the FX thread; Swing components are only touched on the EDT.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setTitle(newValue);
                }
            });
        }
    };

    /**
     * A template listener for the webEngine's statusBar property. When the webEngine's status text
     * changes, we're updating the Swing component.
     */
    protected EventHandler<WebEvent<String>> webEngineStatusListener = new EventHandler<WebEvent<String>>() {
        @Override
        public void handle(final WebEvent<String> event) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    lblStatus.setText(event.getData());
                }
            });
        }
    };

    /**
     * A template listener for the webEngine's loading progress property. When the webEngine's
     * progress changes, we're updating the Swing component.
     */
    protected ChangeListener<Number> webEngineLoadListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observableValue, Number oldValue,
            final Number newValue) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    progressBar.setValue(newValue.intValue());
                }
            });
        }
    };


    /**
     * Window client area resize listener
     */
    protected ComponentListener resizeListener = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
        	adjustAppletDimensions();        	
        }
    };
    
    /**
     * Runs on every resize and after embedding; it does nothing until both the engine and the
     * client exist.
     */
    protected void adjustAppletDimensions() {
        if (webEngine != null && applet != null) {
            
            // Default header height in pixels, used when the page has no second table.
            int headerHeight = 76;

            // If the header is present adjust the height accordingly
            Object headerHeightVal = "";
            if (executeScript(webEngine, "document.getElementsByTagName('table')[1]") != null) {
            	headerHeightVal = executeScript(webEngine, "document.getElementsByTagName('table')[1].rows[0].offsetHeight");
				if (headerHeightVal != null) {
					// The offset height can come back as a Double string such as "76.0", which
					// parseInt rejects with NumberFormatException.
					headerHeight = Integer.parseInt("" + headerHeightVal);
				}
			}
            
            // Now if the applet has been loaded, lets insert it!
            applet.setPreferredSize(new Dimension(appPanel.getWidth(), appPanel.getHeight() - headerHeight));
            applet.setBounds(0, headerHeight, appPanel.getWidth(), appPanel.getHeight() - headerHeight);
            appPanel.add(applet, "samGsar".equals(samViewData) ? BorderLayout.CENTER : BorderLayout.SOUTH);
            appPanel.validate();
        }
    }

	/**
	 * The system proxy is looked up for the URL; when several proxies carry an address, the last
	 * one wins the http proxy properties.
	 */
	private void setSystemProxies(String url) {
		System.clearProperty("java.net.useSystemProxies");
		System.setProperty("java.net.useSystemProxies", "true");
		List<Proxy> proxyList = null;
		try {
			proxyList = ProxySelector.getDefault().select(new URI(url));
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		if (proxyList != null) {
			for (Proxy proxy : proxyList) {
				// The cast relies on a proxy address always being an InetSocketAddress; DIRECT
				// entries have a null address and are skipped.
				InetSocketAddress addr = (InetSocketAddress) proxy.address();
				if (addr != null) {
					String host = addr.getHostName();
					String port = Integer.toString(addr.getPort());
					System.setProperty(PROXY_SERVER_HOST, host);
					System.setProperty(PROXY_SERVER_PORT, port);
				}
			}
		}
	}
}
