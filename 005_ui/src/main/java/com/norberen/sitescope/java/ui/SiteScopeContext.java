package com.norberen.sitescope.java.ui;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Reads the applet parameters that the server writes into its tabs page for the session.
 */
public class SiteScopeContext {

	private final String baseUrl;
	private final String cookie;
	/**
	 * Filled by initContext; empty until it runs, and a later run adds to or overwrites earlier
	 * pairs.
	 */
	private final Map<String, String> clientParams = new HashMap<String, String>();

	public SiteScopeContext(String baseUrl, String cookie) {
		this.baseUrl = baseUrl;
		this.cookie = cookie;
	}

	/**
	 * Fetches the tabs page with the session cookie and collects every
	 * writeToDom('&lt;param name="..." value="..."&gt;') pair in it.
	 */
	public void initContext() throws IOException {
		HttpClient httpClient = new HttpClient();
		GetMethod getMethod = new GetMethod(baseUrl + SiteScopeClientConstants.INIT_APPLET_CONTEXT_PATH);
		getMethod.setRequestHeader(SiteScopeClientConstants.REQ_COOKIE_HEADER, cookie);
		try {
			// The body is scanned whatever the response status.
			httpClient.executeMethod(getMethod);
			Matcher matcher = SiteScopeClientConstants.APPLET_PARAM_PATTERN.matcher(getMethod.getResponseBodyAsString());
			while (matcher.find()) {
				// A name that appears twice keeps its last value.
				clientParams.put(matcher.group(1), matcher.group(2));
			}
		} finally {
			// Runs even when reading the body fails, so the connection is always released.
			getMethod.releaseConnection();
		}
	}

	public Map<String, String> getClientParams() {
		// The map itself, not a copy.
		return clientParams;
	}
}
