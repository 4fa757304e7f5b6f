/*
 * Sends messages to a single log4j logger named after this class, mapping each value of its own
 * six-level enum onto the matching logger method, with WARNING going to warn. Without a throwable,
 * INFO and ERROR messages get a leading newline; with one, the text and the exception are passed
 * through unchanged.
 */
package com.mf.java.ui.diag.util;

import org.apache.log4j.Logger;

public class LogManager {
	
	public enum LogLevel {
		TRACE,
		DEBUG,
		INFO,
		WARNING,
		ERROR,
		FATAL
	}
	
	
	private static Logger logger = Logger.getLogger(LogManager.class); 
	
	/**
	 * A null level matches no branch, so nothing is logged.
	 */
	public static void logMessage(String message, LogLevel logLevel) {
			
			if (LogLevel.DEBUG == logLevel) {
				logger.debug(message);
			}
			if (LogLevel.INFO == logLevel) {
				
				logger.info("\n" + message);
			}
			if (LogLevel.TRACE == logLevel) {
				logger.trace(message);
			}
			if (LogLevel.WARNING == logLevel) {
				logger.warn(message);
			}
			if (LogLevel.ERROR == logLevel) {
				
				logger.error("\n" + message);
			}
			if (LogLevel.FATAL == logLevel) {
				logger.fatal(message);
			}
	}
	
	
	
	public static void logMessage(String message, LogLevel logLevel, Throwable t) {
			if (LogLevel.DEBUG == logLevel) {
				logger.debug(message, t);
			}
			if (LogLevel.INFO == logLevel) {
				
				logger.info(message,t);
			}
			if (LogLevel.TRACE == logLevel) {
				logger.trace(message,t);
			}
			if (LogLevel.WARNING == logLevel) {
				logger.warn(message,t);
			}
			if (LogLevel.ERROR == logLevel) {
				
				logger.error(message,t);
			}
			if (LogLevel.FATAL == logLevel) {
				logger.fatal(message,t);
			}
	}
	
	
}
