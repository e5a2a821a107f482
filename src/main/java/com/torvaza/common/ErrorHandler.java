/*
 * Logs an exception's message and stack trace at error level through log4j.
 */
package com.torvaza.common;

import org.apache.log4j.Logger;

public class ErrorHandler {
	private static Logger logger = Logger.getLogger(ErrorHandler.class);

	public static void logError(Exception e) {
		logger.error(e.getMessage(), e);
	}
}
