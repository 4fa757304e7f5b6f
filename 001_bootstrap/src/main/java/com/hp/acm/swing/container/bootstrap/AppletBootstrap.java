package com.hp.acm.swing.container.bootstrap;

import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * An Applet that has the task of downloading and initializing a supplied applet
 * implementation whilst showing a progress bar of the download. It starts off
 * as a simple JApplet, but when the implementing applet has been downloaded and
 * constructed, it replaces it's own root pane with the implementing applet's
 * 
 */
public class AppletBootstrap extends JApplet {

	/**
	 * The implementation that will be shown in this applet.
	 */
	private Object impl;

	/**
	 * The thread that will download and initialize the applet implementation.
	 */
	private Thread bgInitThread = null;

	private WaitGlassPane progressPanel;

	private ResourceBundle resourceBundle;

	/**
	 * The name of the parameter that defines the class name of the applet
	 * implementation.
	 */
	private static final String PARAM_APPLET_IMPL_CLASS = "applet_class";

	/**
	 * The applet parameter that defines the list of downloaded archives in a
	 * comma seperated list.
	 */
	private static final String PARAM_FND_CACHE_ARCHIVE = "fnd_cache_archive";

	/**
	 * The applet parameter that defines the list of matching versions for the
	 * archives defined in {@link #PARAM_FND_CACHE_ARCHIVE}.
	 */
	private static final String PARAM_FND_CACHE_VERSION = "fnd_cache_version";

	/**
	 * The applet parameter that defines the list of file sizes (in bytes) of
	 * each matching archive defined in {@link #PARAM_FND_CACHE_ARCHIVE}.
	 */
	private static final String PARAM_FND_FILE_SIZES = "fnd_file_sizes";

	/**
	 * The applet parameter that defines the total number of bytes to be
	 * downloaded.
	 */
	private static final String PARAM_ARCHIVE_SIZE = "archive_size";

	/**
	 * The applet parameter that determines whether the applet bootstrap should
	 * produce debug messages on the console.
	 */
	private static final String PARAM_DEBUG_MODE = "bootstrap_debug_mode";

	private static final String PARAM_SHOW_PROGRESS_INITIALIZING_STAGE = "progress_initializing_show";

	/**
	 * Is debug messages enabled. Set by {@link #PARAM_DEBUG_MODE} applet
	 * parameter.
	 * 
	 * @see #isDebugEnabled()
	 */
	private boolean isDebugEnabled = false;

	/** timestamp of applet's startup */
	private long startupTimestamp = System.currentTimeMillis();
	private boolean showProgressInitializingStep = false;

	/**
	 * Initializes the bootstrapper. If the implementation is already available,
	 * initializes that. Otherwise, downloads and initializes the
	 * implementation in a seperate thread.
	 */
	@Override
	public void init() {
		String debugMode = getParameter(PARAM_DEBUG_MODE);
		setDebugEnabled("true".equalsIgnoreCase(debugMode)); // Initialize debug
																// mode ASAP
		String showProgressInitializingStepString = getParameter(PARAM_SHOW_PROGRESS_INITIALIZING_STAGE);
		setShowProgressInitializingStep("true".equalsIgnoreCase(showProgressInitializingStepString));
		// Tears down any implementation and background thread left from an earlier init, so a
		// re-init never runs two downloads or two live implementations at once.
		destroy(); // Destroy any existing impl and bgInitThread

		// Instant initialization is possible since the downloaded implementation was dropped here
		if(impl != null) {
			// An implementation already set means the download finished earlier; it is wired in
			// and started directly, skipping the download and the progress panel.
			bgInit();
		}
		synchronized (this) {
			initResourceBundle();

			// A thread is started only when there is neither an implementation nor a running
			// download, so repeated init calls under the lock start at most one BgInitThread.
			if (impl == null && bgInitThread == null) {
				if (progressPanel == null) {
					try {
						// Installing the bootstrap look and feel is best effort; on failure the
						// defaults stay in place and the UIManager lookups below may return null.
						UIManager.setLookAndFeel(new BootstrapLookAndFeel());
						// Keeps the bootstrap's class loader in the defaults so UI classes named
						// by the look and feel, such as the progress bar UI, load from the
						// bootstrap's jars.
						UIManager.getLookAndFeelDefaults().put("ClassLoader", getClass().getClassLoader());
					} catch (Exception e) {
						// TODO: log the exception
					}

					getContentPane().setBackground(UIManager.getColor("Common.defaultBackgroundColor"));

					this.progressPanel = new WaitGlassPane(getRootPane());
					progressPanel.setVisible(true);
					// Zero minimum, maximum and value show an empty, indeterminate-looking bar
					// until the download reports sizes.
					progressPanel.setProgress(0, 0, 0);
					progressPanel.setStateMessage("");
				}

				bgInitThread = new BgInitThread();
				bgInitThread.start();
			}
		}
	}

	private void initResourceBundle() {
		if (null == resourceBundle) {
			String pkgName = getPackageName(AppletBootstrap.class);
			// start -- taking into account applet locale
			String locale = getParameter("locale");
			if (locale != null) {
				// The locale parameter splits on underscores, as in "fr_CA" giving language "fr"
				// and country "CA"; any other count of parts leaves the default locale unchanged.
				String[] args = locale.split("_");
				if (args.length == 1) {
					Locale.setDefault(new Locale(args[0]));
				} else if (args.length == 2) {
					Locale.setDefault(new Locale(args[0], args[1]));
				} else if (args.length == 3) {
					Locale.setDefault(new Locale(args[0], args[1], args[2]));
				}
			}
			// This changes the JVM-wide default locale, so later bundle lookups and number formats
			// in the download loop follow the locale parameter.
			setLocale(Locale.getDefault());
			// end -- taking into aplet locale
			this.resourceBundle = ResourceBundle.getBundle(pkgName + ".resources.applet-bootstrap", Locale.getDefault());
		}
	}

	/**
	 * Invokes the background initialization on the implementation. <br>
	 * The following methods are called in this order :<br>
	 * <code>setBootstrapApplet(this), init(), start()</code>
	 */
	private void bgInit() {
		JRootPane oldPane = null;

		try {
			if (impl == null)
				throw new IllegalStateException();

			// Fails early if the implementation has no destroy() method
			getImplMethod("destroy");

			// The implementation must offer a public setBootstrapApplet(JApplet); a missing method
			// throws here, before the root pane is touched.
			Method setBootstrapMethod = getImplMethod("setBootstrapApplet", new Class[] { JApplet.class });

			debug("Method setBootstrapMethod() called");
			setBootstrapMethod.invoke(impl, this);
			debug("Method setBootstrapMethod() finished");

			// Take old root pane
			oldPane = getRootPane();

			// Replace the root pane
			final JApplet applet = (JApplet) impl;
			// The pane swap runs later on the event thread, so it may still be pending when init()
			// and start() below are called on the background thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					AppletBootstrap.this.getParent().add(applet);
					AppletBootstrap.this.setRootPane(applet.getRootPane());
					AppletBootstrap.this.setContentPane(applet.getContentPane());

					if (!isShowProgressInitializingStep()) {
						// With the initializing step off, the progress panel closes as soon as the
						// panes are swapped; otherwise it stays up with an "initializing" message.
						stopProgressPanel();
					} else {
						AppletBootstrap.this.progressPanel.setProgress(0, 0, 0);
						AppletBootstrap.this.progressPanel.setStateMessage(getString("applet.bootstrap.impl.initializing"));
						debug("AppletBootstrap: progress INITIALIZING");
					}
				}
			});

			// Workaround for users adding components to the root pane's content
			// pane
			final ContainerAdapter contentPaneListener = new ContainerAdapter() {
				@Override
				public void componentAdded(ContainerEvent e) {
					AppletBootstrap.this.getRootPane().invalidate();
					AppletBootstrap.this.getRootPane().validate();

					debug("User added a component " + e.getChild() + " to a content pane.");
				}
			};

			// Each component added to the implementation's content pane or to the applet
			// revalidates the bootstrap's root pane, because the bootstrap now hosts that pane.
			applet.getContentPane().addContainerListener(contentPaneListener);
			applet.addContainerListener(contentPaneListener);

			// Workaround for users adding a new custom content pane to
			// the root pane ( will result in our listener
			// being detached from the new content pane)
			applet.getLayeredPane().addContainerListener(new ContainerAdapter() {
				@Override
				public void componentAdded(ContainerEvent e) {
					AppletBootstrap.this.getRootPane().invalidate();
					AppletBootstrap.this.getRootPane().validate();

					// A content pane set later on the implementation loses the listener above; it
					// is attached again when the new pane reaches the layered pane.
					if (e.getChild().equals(AppletBootstrap.this.getContentPane())) {
						AppletBootstrap.this.getContentPane().addContainerListener(contentPaneListener);
						debug("User installed a custom content pane.");
					}
				}
			});

			long bootstrapInitEndedTS = System.currentTimeMillis();
			debug("Bootstrap init took " + (bootstrapInitEndedTS - startupTimestamp) + "ms.");

			debug("Method init() called");
			// The implementation's init and start run on the calling thread, the background thread
			// when reached from a download, not on the event thread.
			applet.init();

			long initMethodEndedTS = System.currentTimeMillis();
			debug("Method init() finished in " + (initMethodEndedTS - bootstrapInitEndedTS) + "ms.");

			debug("Method start() called");
			applet.start();

			debug("Method start() finished in "+(System.currentTimeMillis()-initMethodEndedTS)+"ms.");
		} catch (Exception e) {
			// On failure the original root pane comes back if it was swapped, so the error can be
			// shown in the bootstrap's own panel.
			if (oldPane != null && getRootPane() != oldPane)
				setRootPane(oldPane);
			displayException(e);
			throw new RuntimeException(e);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Error e) {
			if (oldPane != null && getRootPane() != oldPane)
				setRootPane(oldPane);
			displayException(e);
			throw e;
		}
	}

	/**
	 * Shows an error message indicating that the implementation failed to
	 * download or initialize.
	 */
	private void displayException(Throwable e) {
		e.printStackTrace();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				displayErrorState(e.getMessage());
			}
		});
	}

	/**
	 * Display error message in wait panel, and stop progressbar.
	 * @param errorMsg Message to display.
	 */
	private void displayErrorState(String errorMsg) {
		error(errorMsg);
		progressPanel.setProgressVisible(false);
		progressPanel.setStateMessage(getString("applet.bootstrap.error.see.details"));
	}

	/**
	 * True if debug messages should be produced on System.out.
	 * 
	 * @see #PARAM_DEBUG_MODE
	 * @see #isDebugEnabled
	 * @return True if debug mode is enabled.
	 */
	public boolean isDebugEnabled() {
		return isDebugEnabled;
	}

	protected void setDebugEnabled(boolean isDebugEnabled) {
		this.isDebugEnabled = isDebugEnabled;
	}

	/**
	 * Prints to System.out a debug message. Applicable only if
	 * {@link #isDebugEnabled()} is true.
	 * 
	 * @param msg
	 *            The debug message to be printed out.
	 */
	public void debug(String msg) {
		if (isDebugEnabled())
			System.out.println("[Applet Bootstrap DEBUG] " + msg);
	}

	/**
	 * Prints to System.err an error message. Will be shown even if
	 * {@link #isDebugEnabled()} is false. For the error message to be displayed
	 * on the user's screen, must call {@link #displayException(Throwable)}.
	 * 
	 * @param msg
	 *            The error message to be printed out.
	 */
	public void error(String msg) {
		System.err.println("[Applet Bootstrap ERROR] " + msg);
	}

	/**
	 * Applet life-cycle: Interrupts the initialization thread, stops and destroys
	 * the current applet implementation if it exists.
	 * 
	 * @see javax.swing.JApplet#destroy()
	 */
	@Override
	public void destroy() {
		// Stopping and destroying the implementation and interrupting the download run on the
		// event thread under the applet's lock, so they cannot overlap init.
		Runnable runner = new Runnable() {
			public void run() {
				synchronized (AppletBootstrap.this) {
					if (impl != null) {
						try {
							Method stop = getImplMethod("stop");
							stop.invoke(impl);

							Method destroy = getImplMethod("destroy");
							destroy.invoke(impl);
						} catch (Exception e) {
							// A failure in the implementation's stop or destroy ends up as an
							// InvocationTargetException from invokeAndWait, or propagates directly
							// when called on the event thread.
							throw new RuntimeException(e);
						}
					}

					if (bgInitThread != null) {
						bgInitThread.interrupt();
						bgInitThread = null;
					}
				}
			}
		};

		try {
			// Runs directly when already on the event thread; invokeAndWait would throw an Error
			// if called from that thread.
			if (SwingUtilities.isEventDispatchThread()) {
				runner.run();
			} else {
				SwingUtilities.invokeAndWait(runner);
			}
		} catch (InvocationTargetException e) {
			error("Error while shutting down:");
			e.printStackTrace();
		} catch (InterruptedException e) {
			error("Error while shutting down:");
			e.printStackTrace();
		}
	}

	/**
	 * Create a new instance of the implementation based on
	 * {@link #PARAM_APPLET_IMPL_CLASS} from a new UIClassLoader so that it
	 * can see the downloaded jars.
	 * 
	 * @param dm
	 *            The download manager that has downloaded the jars.
	 * @return The remote applet's implementation instance.
	 * @throws Exception
	 *             If the implementation's class isn't found, or the jar is
	 *             corrupt.
	 */
	private synchronized Object createImplementation(DownloadManager dm) throws Exception {
		ClassLoader customClassLoader = createAndInstallClassLoader(dm);

		String implClassName = getParameter(PARAM_APPLET_IMPL_CLASS);
		// Class initialization runs in the downloaded class loader; the implementation must have a
		// public no-argument constructor.
		Class implClass = Class.forName(implClassName, true, customClassLoader);
		Constructor c = implClass.getConstructor();

		return c.newInstance();
	}

	/**
	 * Creates a new UIClassLoader to load the resources in the downloaded
	 * archive, with the parent of this class's classloader as its parent.
	 * <p>
	 * Also sets it as the context classloader of the current thread and of
	 * the other threads in this Thread's ThreadGroup.
	 * 
	 * @param dm
	 *            The download manager that has downloaded the jars.
	 */
	@SuppressWarnings("deprecation")
	private ClassLoader createAndInstallClassLoader(DownloadManager dm) {
		// Important: Use this class's classloader, and not the
		// thread's context loader since this class will soon be replaced in the
		// root pane.

		ClassLoader classLoader = getClass().getClassLoader();

		ClassLoader customClassLoader = UIClassLoader.createUIClassLoader(classLoader, dm);

		Thread.currentThread().setContextClassLoader(customClassLoader);

		// Set the context classloader of the other threads in the group too,
		// so that they can see the downloaded classes.
		ThreadGroup tg = Thread.currentThread().getThreadGroup();

		// activeCount() is only an estimate.
		int activeCount = tg.activeCount();
		// With subgroups the array is widened by multiplying by the group count, for example 5
		// threads and 2 groups give 10 slots, because enumerate is recursive and activeCount is
		// only an estimate.
		int groupActive = tg.activeGroupCount();
		if (groupActive > 0)
			activeCount *= groupActive;

		if (activeCount > 1) {
			Thread[] list = new Thread[activeCount];

			tg.enumerate(list, true);

			for (int i = 0; i < list.length; i++) {
				Thread thread = list[i];

				// enumerate fills the array from the front, so the first null marks the end of the
				// threads it found.
				if (null == thread) {
					return customClassLoader;
				}

				if (thread == Thread.currentThread()) {
					continue;
				}

				thread.setContextClassLoader(customClassLoader);
			}
		}

		return customClassLoader;
	}

	/**
	 * Returns a method by the supplied name from
	 * 
	 * @param name
	 *            The name of the method to get.
	 * @return The method of the current implementation of the given name.
	 * @throws NoSuchMethodException
	 *             if the method does not exist.
	 */
	private Method getImplMethod(String name) throws NoSuchMethodException {
		if (impl == null)
			throw new NullPointerException();
		return getImplMethod(name, new Class[0]);
	}

	/**
	 * Returns a method by the given name and param types. The method must
	 * exist.
	 * 
	 * @param name
	 *            The name of the method to get.
	 * @param paramDesc
	 *            The method signature.
	 * @return The method.
	 * @throws NoSuchMethodException
	 *             if the method does not exist.
	 */
	private Method getImplMethod(String name, Class[] paramDesc) throws NoSuchMethodException {
		if (impl == null)
			throw new NullPointerException();
		else
			return impl.getClass().getMethod(name, paramDesc);
	}

	/**
	 * Returns the current implementation instance.
	 * 
	 * @return The applet's implementation, or null if it hasn't been downloaded
	 *         or constructed yet.
	 */
	public JApplet getImpl() {
		return (JApplet) impl;
	}

	/**
	 * Returns the name of the package from which the given class file is
	 * 
	 * @param aClass
	 *            A class file.
	 * @return The name of the package from which the given class file is
	 */
	private static String getPackageName(Class aClass) {
		String className = aClass.getName();
		int dot = className.lastIndexOf('.');
		// A class in the default package yields "", making the bundle name start with
		// ".resources".
		return dot < 0 ? "" : className.substring(0, dot);
	}

	private String getFormattedString(String key, String[] parameters) {
		String unformattedString = this.resourceBundle.getString(key);
		return unformattedString == null ? null : MessageFormat.format(unformattedString, (Object[]) parameters);
	}

	private String getString(String key) {
		return this.resourceBundle.getString(key);
	}

	private class BgInitThread extends Thread {

		/**
		 * The download manager doing the actual download.
		 */
		DownloadManager dm;

		public BgInitThread() {
			super("Example Suite - Background Initialization");
			// The thread name is only for display; the download manager inherits the debug flag as
			// it was when the thread was built.
			dm = new DownloadManager(isDebugEnabled);
		}

		public void run() {
			AccessController.doPrivileged(new PrivilegedAction<Void>() {

				public Void run() {
					String jars = getParameter(PARAM_FND_CACHE_ARCHIVE);
					String versions = getParameter(PARAM_FND_CACHE_VERSION);
					String downloadSizeString = getParameter(PARAM_ARCHIVE_SIZE);
					String fileSizesString = getParameter(PARAM_FND_FILE_SIZES);

					// Downloads need the archive, version and file size lists; archive_size is
					// optional and only overrides the total.
					if (jars == null || versions == null || fileSizesString == null) {
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								displayErrorState("At least one of the following parameters is not specified: "
												+ "\"" + PARAM_FND_CACHE_ARCHIVE + "\" , " + "\"" + PARAM_FND_FILE_SIZES
												+ "\" or " + "\"" + PARAM_FND_CACHE_VERSION + "\"");
							}
						});
						return null;
					}

					// Convert new size, if any
					if (null != downloadSizeString) {
						try {
							dm.setDownloadSize(Integer.valueOf(downloadSizeString));
						} catch (NumberFormatException nfe) {
							error("archive_size applet parameter is invalid. Download size in bytes expected.");
						}
					}
					// Begin downloads.
					String[] jarNames = jars.split(",");
					String[] jarVersions = versions.split(",");
					String[] jarSizes = fileSizesString.split(",");
					// The three lists pair by index; a shorter version or size list makes that
					// archive throw, and it is skipped after a printed trace.
					for (int i = 0; i < jarNames.length; i++) {
						try {
							String jarName = jarNames[i];
							String jarVersion = jarVersions[i];
							String jarSize = jarSizes[i];

							URL url = new URL(getCodeBase(), jarName);
							dm.beginDownload(url, jarVersion, jarSize);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Check for any old version of the jars in the cache and
					// delete them.
					dm.deleteOldVersions();

					final NumberFormat percentFormat = NumberFormat.getPercentInstance();
					percentFormat.setMaximumFractionDigits(0);

					final NumberFormat intFormat = NumberFormat.getIntegerInstance();
					intFormat.setMaximumFractionDigits(0);

					// Bytes received at the last poll, -1 before the first one.
					int lastReceived = -1;

					// Polls every 100 ms and exits on interrupt, either seen by the flag or thrown
					// from wait, after telling the manager to stop.
					while (!dm.isComplete()) {
						// We were told to hurry up?
						if (isInterrupted()) {
							dm.interrupt();
							return null;
						}

						try {
							// Get the total number of bytes expected to be downloaded
							final int expected = dm.getExpectedTotal();
							debug("Expected download size : " + expected + " bytes");

							// If we don't have the exact value yet, show how many
							// files we know, but also how many aren't even included
							// in our number, instead of how many bytes we actually
							// received, which is very likely far too little, and
							// will startle the user.
							if (expected == -1) {
								final int numDownloadersWithSizes = dm.getNumDownloadersThatHaveExpectedSizes();
								final int numDownloaders = dm.getNumDownloaders();

								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										String msg = getFormattedString("applet.bootstrap.starting_download", new String[] {
												numDownloadersWithSizes + "", numDownloaders + "" });
										progressPanel.setProgress(0, 0, 0);
										progressPanel.setStateMessage(msg);
									}
								});
							} else {
								// N bytes received out of M
								// Get the actual number of bytes downloaded
								final int received;

								int recvd = dm.getDownloadProgress();
								// Received bytes never fall below the last shown value, so the bar
								// never moves backward.
								if (recvd < lastReceived)
									received = lastReceived;
								else
									received = recvd;

								debug("Received : " + received + " bytes");

								// Check d/l progress made
								int byteDelta = received;
								if (lastReceived != -1) {
									byteDelta -= lastReceived;
								}
								lastReceived = received;

								// If exact number is known and we received some bytes, update progress bar
								if ((byteDelta > 0)) {
									// Progress
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											// Byte counts show in kilobytes, for example 524288
											// received of 1048576 gives "512" of "1,024" in a
											// locale using that grouping.
											String msg = getFormattedString("applet.bootstrap.downloading",
													new String[] { intFormat.format(received / 1024f),
															intFormat.format(expected / 1024f) });

											progressPanel.setProgress(0, expected, received);
											progressPanel.setStateMessage(msg);
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							synchronized (this) {
								wait(100); // Poll interval
							}
						} catch (InterruptedException ie) {
							dm.interrupt();
							return null;
						}

						// We were told to hurry up?
						if (isInterrupted()) {
							dm.interrupt();
							return null;
						}
					}

					debug("Final download size: " + dm.getDownloadProgress() + "bytes");
					dm.shutdown();

					String error = dm.getFirstError();
					// Any download error stops before building the implementation and leaves the
					// error in the progress panel.
					if (error != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								displayErrorState(error);
							}
						});
						return null;
					}

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							progressPanel.setProgress(0, 0, 0);
							progressPanel.setStateMessage(getString("applet.bootstrap.impl.constructing"));
						}
					});

					// Construct the implementation.
					if (impl == null) {
						try {
							impl = createImplementation(dm);

							// bgInit rethrows its failure after showing it, so the catch below
							// prints and displays that error a second time.
							bgInit();

							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// This tests the flag the reverse way from bgInit, so the
									// panel closes here when the initializing step is on.
									if (isShowProgressInitializingStep()) {
										stopProgressPanel();
									} else {
										progressPanel.setProgress(0, 0, 0);
										progressPanel.setStateMessage(getString("applet.bootstrap.impl.initializing"));
										debug("AppletBootstrap: progress INITIALIZING");
									}
								}
							});

						} catch (ThreadDeath td) {
							// Let thread termination propagate
							throw td;
						} catch (Throwable e) {
							e.printStackTrace();
							displayException(e);
						}
					} else {
						if (isShowProgressInitializingStep()) {
							stopProgressPanel();
						}
					}

					return null;
				}

				// Not used
				private boolean validateJars(DownloadManager dm) throws Exception {
					String appletBootStrapURL = getParameter("cache_archive");

					// get the context root from the cache_archive by parsing it
					String contextRoot = appletBootStrapURL.substring(0, appletBootStrapURL.indexOf("/jsp/applets/common/lib"));
					String tmp = getCodeBase().toString();
					String codeBase = tmp.substring(0, tmp.indexOf(contextRoot));

					String urlToAppletsBase = String.format("%s%s%s", codeBase, contextRoot, "/jsp/applets/");

					boolean isValid = dm.getJarsVerifications(new URL(urlToAppletsBase), "common/jsp/checksum.jsp");

					if (!isValid) {
						return false;
					}

					return true;
				}
			});
		}
	}

	/**
	 * Is the initializing stage progress simulation should be shown on init applet.
	 * @return
	 */
	public boolean isShowProgressInitializingStep() {
		return showProgressInitializingStep;
	}

	/**
	 * Toggle the initializing stage progress simulation should be shown on init applet.
	 * @param showProgressInitializingStep
	 */
	public void setShowProgressInitializingStep(boolean showProgressInitializingStep) {
		this.showProgressInitializingStep = showProgressInitializingStep;
	}

	private void stopProgressPanel() {
		progressPanel.setVisible(false);
		JPanel glassPane = createGlassPane();
		setGlassPane(glassPane);
		debug("AppletBootstrap: progress STOP");
	}

	private JPanel createGlassPane() {
		JPanel panel = new JPanel();
		panel.setName(".glassPane");
		panel.setVisible(false);
		panel.setOpaque(false);

		return panel;
	}
}
