/*
 * Sets up log4j from conf/log4j.properties, then chooses a path by argument count. With one
 * argument, or any count other than two or three, it opens the browser app, using an empty URL in
 * the latter case. With two or three arguments, it passes the URL, the cookie and the optional
 * extra arguments to the Swing integration.
 */
package com.mf.java.ui.diag;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class AtcLauncher {

	private static String baseUrl = "";
	//Logger
	static Logger logger = Logger.getLogger(AtcLauncher.class.getName());
	
	public static void main(String[] args) {
		
		PropertyConfigurator.configure("conf/log4j.properties");
	
		if (args.length == 1) {
			baseUrl = args[0];
			AtcApp.launchApp(baseUrl);
		} else if (args.length == 2) {
			//Logging
			logger.info("Received URL and DrillParam");
			DiagIntegration.displaySwingUi(args[0], args[1], "");
		} else if (args.length == 3) {
			//Logging
			logger.info("Received URL, DrillParam and Args");
			DiagIntegration.displaySwingUi(args[0], args[1], args[2]);
		} else {
			//Logging
			logger.info("*********Starting Diagnostics local client**********");
			AtcApp.launchApp(baseUrl);
		}

	}
}
