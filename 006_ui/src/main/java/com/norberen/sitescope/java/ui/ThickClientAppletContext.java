/*
 * Is the AppletContext of one hosted applet: shown documents become window.open calls in the
 * page's WebEngine, no other applet is ever found, status text is dropped and streams are kept per
 * key.
 */
package com.norberen.sitescope.java.ui;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

/**
 * Applet context of the hosted applet: documents it shows are opened through the page's engine.
 */
public class ThickClientAppletContext implements AppletContext {

	/**
	 * Must be set before a queued showDocument script runs, as run() uses it.
	 */
	private WebEngine webEngine;
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();

	public void setWebEngine(WebEngine webEngine) {
		this.webEngine = webEngine;
	}

	@Override
	public void showDocument(URL url) {
		showDocument(url, "_blank");
	}

	@Override
	public void showDocument(final URL url, final String target) {
		// WebEngine may only be used on the JavaFX application thread, so the script is queued
		// there and showDocument returns before the window opens.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Both values go through SiteScopeClient.escapeJs before being placed inside
				// single-quoted script strings; a null target becomes an empty string.
				webEngine.executeScript("window.open('" + SiteScopeClient.escapeJs(url.toString()) + "', '"
						+ SiteScopeClient.escapeJs(target == null ? "" : target) + "');");
			}
		});
	}

	@Override
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	@Override
	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	@Override
	public Applet getApplet(String name) {
		return null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	@Override
	public void showStatus(String status) {
	}

	@Override
	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	@Override
	public InputStream getStream(String key) {
		return streams.get(key);
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
