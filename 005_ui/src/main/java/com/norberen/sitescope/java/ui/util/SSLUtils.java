package com.norberen.sitescope.java.ui.util;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class SSLUtils {

	/**
	 * Creates a TLS context with the default key and trust managers.
	 */
	public static SSLContext prepareSSLContext() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Nulls select the default key managers, trust managers and random source.
		context.init(null, null, null);
		return context;
	}
}
