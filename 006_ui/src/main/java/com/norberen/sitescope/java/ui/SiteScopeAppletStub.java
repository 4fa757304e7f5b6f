package com.norberen.sitescope.java.ui;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javafx.scene.web.WebEngine;

/**
 * This class implements SiteScope specific Applet Stub.
 *
 */
public class SiteScopeAppletStub implements AppletStub {

	private static final String PARAM_BROWSER_MODE = "runninginbrowsermode";
	private String appletCodeBasePath;
	private Map<String, String> clientParams;
	private WebEngine webEngine;

	public SiteScopeAppletStub(String appletCodeBasePath,
			Map<String, String> clientParams, WebEngine webEngine) {
		super();
		this.appletCodeBasePath = appletCodeBasePath;
		this.clientParams = clientParams;
		this.webEngine = webEngine;
	}

	@Override
	public boolean isActive() {
		// true - to signalize the stub that applet is active and can be
		// started.
		return true;
	}

	@Override
	public String getParameter(String name) {
		// The lookup key is trimmed, and a null name becomes "" and is looked up like any other key.
		name = (name == null ? "" : name.trim());
		// We need to force browsermode because applet is not running in the
		// browser
		if (PARAM_BROWSER_MODE.equalsIgnoreCase(name)) {
			// The host always reports browser mode as off, whatever clientParams holds under that
			// key.
			return "false";
		} else {
			return clientParams.get(name);
		}
	}

	@Override
	public URL getDocumentBase() {
		return null;
	}

	@Override
	public URL getCodeBase() {
		try {
			// Returns null instead of throwing when the path is not a valid URL, so callers must
			// handle a null code base.
			return new URL(appletCodeBasePath);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public void appletResize(int width, int height) {
		// Does nothing
	}

	public AppletContext getAppletContext() {
		// A new context is built on every call, each sharing the same WebEngine.
		ThickClientAppletContext appletContext = new ThickClientAppletContext();
		appletContext.setWebEngine(webEngine);
		return appletContext;
	}
}
