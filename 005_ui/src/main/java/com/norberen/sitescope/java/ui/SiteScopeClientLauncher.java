/*
 * Starts the client, loads its UI code from the server, and starts that UI. main sends stdout and
 * stderr to files under logs, installs a process-wide SSL context, and then either opens a
 * BrowserWindow on a URL built from three arguments or loads properties and hands the product name
 * and version to BrowserWindow.main. loadApp is later given a page URL and a session cookie. It
 * derives the base URL, fetches client parameters through SiteScopeContext, downloads the listed
 * jars in parallel into a per-host folder, builds a class loader from them and the local common
 * jars, then constructs the UI client class by reflection and calls fetchApplet to obtain the
 * Swing component. The steps share static fields: isSAMLaunch, apmData and context are set in main
 * and read by loadApp, and baseUrl, clientCookie, clientParams and remoteLoader are written by
 * loadApp and read by the download and start steps.
 */
package com.norberen.sitescope.java.ui;

import com.mf.java.ui.diag.helpers.AtcClassLoader;
import com.mf.java.ui.diag.util.LogManager;
import com.norberen.sitescope.java.ui.util.SSLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javafx.scene.web.WebEngine;

import javax.net.ssl.SSLContext;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

public class SiteScopeClientLauncher {
	protected final static String INIT_PROPS_FILE = "Client.ini";
	protected final static String VER_PROPS_FILE = "resources/Client.ver";

	/**
	 * Files are loaded in this order, so a key in Client.ver overrides the same key in Client.ini.
	 */
	protected final static String[] PROPS_FILES = { INIT_PROPS_FILE, VER_PROPS_FILE };

	/**
	 * Base URL of the SiteScope server we connect to
	 */
	protected static String baseUrl = "";
	/**
	 * Computed at class load from the empty baseUrl, so it holds only the relative path until
	 * loadApp recomputes it.
	 */
	protected static String appletCodeBasePath = baseUrl + SiteScopeClientConstants.APPLET_CODELIB_PATH;
	/**
	 * Session cookie
	 */
	protected static String clientCookie = "";

	/**
	 * Applet parameters
	 */
	protected static Map<String, String> clientParams = new HashMap<String, String>();

	/**
	 * The initialization properties.
	 */
	protected static Properties initProps = new Properties();

	/**
	 * SiteScope client UI startup object
	 */
	protected static Object sisClientInstance;

	/**
	 * Remote (preloaded) class loader
	 */
	protected static URLClassLoader remoteLoader;

	/**
	 * Real class loader with client UI classes
	 */
	protected static URLClassLoader uiClassLoader;

	/**
	 * System class loader
	 */
	protected static ClassLoader systemLoader;

	private static SSLContext context;
	private static final String PRODUCT_NAME_KEY = "product.name";
	private static final String PRODUCT_VER_KEY = "product.version";

	private static boolean isSAMLaunch;

	private static String apmData;

	/**
	 * starts the application.
	 */
	public static void main(String args[]) throws Exception {
		LogManager.logMessage("*****************Starting SiteScope Client Application***************", LogManager.LogLevel.INFO);
		// The logs directory must already exist, since PrintStream(File) throws
		// FileNotFoundException otherwise and main then fails.
		System.setErr(new PrintStream(new File("logs", "err.log")));
		System.setOut(new PrintStream(new File("logs", "out.log")));

		// The context becomes the JVM default for later HTTPS connections, and the same object is
		// passed to the UI client's constructor.
		context = SSLUtils.prepareSSLContext();

		SSLContext.setDefault(context);

		systemLoader = ClassLoader.getSystemClassLoader();
		// With exactly three arguments (URL, data, apmData) the window opens directly, and the
		// flag and apmData are kept for loadApp.
		if (args.length == 3) {
			String sisUrl = args[0];
			String sisData = args[1];
			isSAMLaunch = true;
			apmData = args[2];
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					BrowserWindow browserWindow = null;
					try {
						String newData = URLEncoder.encode(sisData, "UTF-8");
						String samUrl = sisUrl;
						String samViewData = "";
						if (samUrl.contains("jsp/tabs.jsp")) {
							samUrl = samUrl.replace("jsp/tabs.jsp", "servlet/Main");
							samViewData = "samUI";
						}
						if (samUrl.contains("jsp/invalidateSessionAndLogin.jsp")) {
							samUrl = samUrl.replace("jsp/invalidateSessionAndLogin.jsp", "servlet/SamGsar");
							samViewData = "samGsar";
						}
						samUrl = samUrl + "&data=" + newData;
						browserWindow = new BrowserWindow("", samViewData);
						browserWindow.setVisible(true);
						// The URL box is hidden, and the URL is passed by adding it to the box and
						// selecting it.
						browserWindow.txtURL.setVisible(false);
						LogManager.logMessage(String.format("Launching URL : %s", samUrl), LogManager.LogLevel.INFO);
						browserWindow.txtURL.addItem(samUrl);
						browserWindow.txtURL.setSelectedItem(samUrl);

					} catch (Exception e) {
						// Any failure is rethrown on the Swing thread, so the final setVisible is
						// not reached.
						throw new ExceptionInInitializerError(e);
					}
					browserWindow.setVisible(true);
				}
			});
		} else {
			//load initial properties files and start the application
			loadInitProps();
			// Name and version are joined as "name - version", and a missing key shows as "null".
			BrowserWindow.main(new String[]{initProps.get(PRODUCT_NAME_KEY)+" - "+initProps.get(PRODUCT_VER_KEY)});

		}
	}

	/**
	 * Loads Client.ini file properties
	 */
	protected static void loadInitProps() {
		// Read the initialization properties
		FileReader propsFileReader = null;
		// For each file name, the bundled resource is loaded first and a same-named file in the
		// working directory then overrides its keys. If the resource is missing, load(null)
		// throws, the exception is printed, and the external file for that name is skipped.
		for (String propsFile : PROPS_FILES) {
			try {
				// Load initialization string properties
				try (InputStream bundled = SiteScopeClientLauncher.class.getResourceAsStream("/" + propsFile)) {
					initProps.load(bundled);
				}
				// Update by the properties file in the root - for builds
				// (properties should be copied there before jar creation)
				File extInitFile = new File(propsFile);
				if (extInitFile.exists()) {
					propsFileReader = new FileReader(propsFile);
					initProps.load(propsFileReader);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (propsFileReader != null) {
						propsFileReader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Loads the UI elements of the applet
	 *
	 * @param url  -The url used
	 * @param cookie the session cookie
	 * @return JComponent -The SiteScope Tab UI
	 */
	protected static JComponent loadApp(String url, String cookie, WebEngine engine, int port) {
		baseUrl = url;
		baseUrl = baseUrl.replaceAll("/servlet/.*", "");
		baseUrl = checkForRoot(baseUrl);
		clientCookie =  cookie;

		appletCodeBasePath = baseUrl + SiteScopeClientConstants.APPLET_CODELIB_PATH;

		SiteScopeContext sisContext = new SiteScopeContext(baseUrl, clientCookie);

		try {
			// Failures are only printed, and loading continues with whatever parameters the
			// context returns.
			sisContext.initContext();

		} catch (Exception e) {
			e.printStackTrace();
		}

		clientParams = sisContext.getClientParams();
		// These entries are added after the server parameters, so they replace any server value
		// with the same key.
		clientParams.put(SiteScopeClientConstants.BASE_URL_LAUNCH_ARG, baseUrl);
		clientParams.put(SiteScopeClientConstants.COOKIE_LAUNCH_ARG, clientCookie);
		clientParams.put("locale", Locale.getDefault().toString());

		// add below line in case of SAM launch
		if (isSAMLaunch) {
			clientParams.put("apmData", apmData);
		}
		// Checks the original url, because the servlet part has already been stripped from
		// baseUrl.
		if (url.contains("servlet/SamGsar")) {
			clientParams.put("name", "samgsar");
		}

		try {
			return loadAppletAndStartUI(engine, port);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null tells the caller that loading or starting the UI failed.
		return null;
	}
	private static String checkForRoot(String url) {
		try {
                    URL urlObj = new URL(url);
                    if ("".equals(urlObj.getPath())) {
                        return url + "/" + SiteScopeClientConstants.SITESCOPE;
                    } else if ("/".equals(urlObj.getPath())) {
                        return url + SiteScopeClientConstants.SITESCOPE;
                    } else {
                        return url;
                    }
            } catch (Exception e) {
                return url;
            }
	}

	/**
	 * Loads the applet UI
	 *
	 * @throws Exception
	 */
	private static JComponent loadAppletAndStartUI(WebEngine engine, int port) throws Exception {
		// A loader from an earlier launch is closed before new jars are downloaded.
		if (remoteLoader != null) {
			remoteLoader.close();
			remoteLoader = null;
			System.gc();
		}
		remoteLoader = loadAppletsFromServer();

		return startSiteScopeClientUI(remoteLoader, engine, port);
	}

	/**
	 * Starts new instance of SiteScope client UI
	 */
	private static JComponent startSiteScopeClientUI(ClassLoader loader, WebEngine engine, int port) throws Exception {
		Class<?> sisClientClass = loader.loadClass(SiteScopeClientConstants.UI_CLIENT_CLASS_NAME);
		Constructor<?> constructor = null;
		try {
			// If this lookup fails, the error is only printed and newInstance below throws;
			// loadApp catches that and returns null.
			constructor = sisClientClass.getConstructor(Map.class, WebEngine.class, SSLContext.class, int.class, ClassLoader.class);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		sisClientInstance = constructor.newInstance(new Object[]{clientParams, engine, context, port, uiClassLoader});
		Method startMethod = sisClientClass.getMethod("fetchApplet");

		// fetchApplet's result is cast to the component that loadApp returns.
		return (JComponent) startMethod.invoke(sisClientInstance);
	}

	protected static void stopSiteScopeClientUi() {
		if (remoteLoader != null) {
			try {
				// A fresh instance made with the no-argument constructor receives stopApplet,
				// replacing sisClientInstance, and the loader is then closed.
				Class<?> sisClientClass = remoteLoader.loadClass(SiteScopeClientConstants.UI_CLIENT_CLASS_NAME);
				Constructor<?> constructor = sisClientClass.getConstructor();
				sisClientInstance = constructor.newInstance();
				Method stopMethod = sisClientClass.getMethod("stopApplet");
				stopMethod.invoke(sisClientInstance);
				remoteLoader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load the client libraries from the server
	 *
	 * @return UrlClassLoader with all the client libraries
	 */

	private static URLClassLoader loadAppletsFromServer() {
		List<URL> localUrls = getLocalJarsToLoadFromInitProps();
		// A comma-separated list of jar paths. If the parameter is absent, split throws, and
		// loadApp catches that and returns null.
		String remoteJars = clientParams.get(SiteScopeClientConstants.PARAM_FND_CACHE_ARCHIVE);
		String[] jarNames = remoteJars.split(",");
		Thread[] workers = new Thread[jarNames.length];
		for (int i = 0; i < jarNames.length; i++) {
			try {
				// Removes every leading directory, so "lib/x/ss_core.jar" becomes "ss_core.jar".
				final String signedJarName = jarNames[i].replaceAll("[^/]*/", "");
				//remote loader only needed for ui - not service
				if (!signedJarName.contains("remote_client")) {
					// Names starting with "ss_" come from the SiteScope lib path, and all others
					// from the same path with "SiteScope/lib" replaced by "common/lib".
					final URL signedJarUrl = new URL(((signedJarName.startsWith("ss_") ? appletCodeBasePath
							: appletCodeBasePath.replace("SiteScope/lib", "common/lib")) + "/" + signedJarName));
					workers[i] = new Thread(new Runnable() {
						public void run() {
							try {
								URL localUrl = downloadJarFromServer(signedJarUrl, signedJarName);
								// For a ".pack.gz" entry, the unpacked jar with that suffix
								// removed is downloaded as well, and only its local URL is added.
								if (signedJarName.endsWith(".pack.gz")) {
									String jarName = signedJarName.replaceAll("\\.pack.gz", "");
									URL jarUrl = new URL(
											((jarName.startsWith("ss_") ? appletCodeBasePath
													: appletCodeBasePath.replace("SiteScope/lib", "common/lib"))
													+ "/" + jarName));
									localUrl = downloadJarFromServer(jarUrl, jarName);
								}
								// several download threads add to the same list
								synchronized (localUrls) {
									localUrls.add(localUrl);
								}
							} catch (HttpException httpE) {
								LogManager.logMessage("HttpException occured in loadAppletsFromServer ::::", LogManager.LogLevel.ERROR, httpE);
							} catch (IOException ioE) {
								LogManager.logMessage("IOException occured in loadAppletsFromServer ::::", LogManager.LogLevel.ERROR, ioE);
							}
						}
					});
					workers[i].start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// All downloads must finish before the loader is built. The URL order follows completion
		// order, not list order.
		for (int i = 0; i < workers.length; i++) {
			try {
				if (workers[i] != null) {
					workers[i].join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		AtcClassLoader urlLoader = new AtcClassLoader(localUrls.toArray(new URL[localUrls.size()]),
				ClassLoader.getSystemClassLoader());

		// The current thread's context class loader becomes the new loader.
		Thread.currentThread().setContextClassLoader(urlLoader);
		return urlLoader;
	}

	private static List<URL> getLocalJarsToLoadFromInitProps() {
		List<URL> urls = new ArrayList<URL>();
		try {
                    File dir = new File(SiteScopeClientConstants.LOCAL_COMMON_FOLDER);
                    // Every file in the common folder is added, and a missing folder yields an
                    // empty list.
                    File[] directoryListing = dir.listFiles();
                    if (directoryListing != null) {
                        for (File child : directoryListing) {
                            urls.add(child.toURI().toURL());
                        }
                    }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
		return urls;
	}

	/**
	 * Downloads the required jars from the server
	 *
	 * @param url the remote jar location
	 * @param jarName name of the jar file to write locally
	 * @return URL of the jar on local machine
	 * @throws HttpException
	 * @throws IOException
	 */
	private static URL downloadJarFromServer(URL url, String jarName) throws HttpException, IOException {
		HttpClient httpClient = new HttpClient();
		GetMethod getMethod = new GetMethod(url.toString());
		// Sends the session cookie so the server accepts the request.
		getMethod.setRequestHeader(SiteScopeClientConstants.REQ_COOKIE_HEADER, clientCookie);
		httpClient.executeMethod(getMethod);
		// The whole body is read into memory before the connection is released.
		byte[] bytes = getMethod.getResponseBody();
		getMethod.releaseConnection();

		// The per-host folder is relative to the working directory, so host "h" gives
		// "sitescope-remote-h".
		String jarsPath = SiteScopeClientConstants.LOCAL_DOWNLOAD_FOLDER + url.getHost();
		// Give the file folder name as host name
		// If the folder already exists, following statement has no effect
		File parent = new File(jarsPath);
		parent.mkdirs();
		// Give file name as the downloaded jar
		File f = new File(jarsPath, jarName);
		f.createNewFile();
		OutputStream outStream = null;
		try {
			// FileOutputStream truncates any earlier copy of the jar.
			outStream = new FileOutputStream(f);
			outStream.write(bytes);
			// The returned URL points at the local file, not the server.
			url = f.toURI().toURL();
			LogManager.logMessage("Downloaded jar: " + f.getAbsolutePath(), LogManager.LogLevel.INFO);

		} finally {
			if (outStream != null) {
				outStream.close();
			}
		}
		return url;
	}
}
