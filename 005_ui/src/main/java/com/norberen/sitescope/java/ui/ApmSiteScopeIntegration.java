/*
 * Starts the client launcher class in a separate JVM, using the java executable and library folder
 * under the working directory and passing three values from the map as program arguments.
 */
package com.norberen.sitescope.java.ui;

import java.util.HashMap;

public class ApmSiteScopeIntegration {
	
	static String javaPath = System.getProperty("user.dir") + "\\java\\bin\\java.exe";
	private static final String classPathSwitch = "-cp";
	static String classPathValue = System.getProperty("user.dir") + "\\lib\\*";
	private static final String mainClass = "com.norberen.sitescope.java.ui.SiteScopeClientLauncher";

	   public static Process launchSiteScopeUiProcess(HashMap<String, String> params) {
	        Process uiProcess = null;

	        try {
	            // inheritIO makes the child share this process's standard input, output and error.
	            // A missing map key becomes a null command element, so start throws and the catch
	            // leaves the result null.
	            ProcessBuilder pb = new ProcessBuilder(javaPath, classPathSwitch, classPathValue, mainClass, params.get("sisUrl"), params.get("sisArgs"), params.get("apmArgs")).inheritIO();
	            uiProcess = pb.start();
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        // Null whenever the launch failed, so callers must check it before use.
	        return uiProcess;
	    }
	
}
