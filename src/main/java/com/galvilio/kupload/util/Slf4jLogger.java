/*
 * Wraps one shared SLF4J logger obtained for CommonUtils; it is null until setLogger runs, and
 * process and getLoggerClassName dereference it, so getIsNullLogger lets callers check first.
 */
package com.galvilio.kupload.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jLogger {
	
	private static Logger log = null;
	
	public static void setLogger() {
		log = LoggerFactory.getLogger(CommonUtils.class);
	}
	
	public static boolean getIsNullLogger() {
		if (log == null) {
			return true;
		}
		return false;
	}
	
	public static String getLoggerClassName() {
		return log.getClass().getName();
	}
	
	/**
	 * Mode must match exactly in upper case; any other value is dropped without logging.
	 */
	public static void process(String pLogMode, String pLogText) {
		if (pLogMode.equals("ERROR")) {
			log.error(pLogText);
		} else if (pLogMode.equals("WARN")) {
			log.warn(pLogText);
		} else if (pLogMode.equals("INFO")) {
			log.info(pLogText);
		} else if (pLogMode.equals("DEBUG")) {
			log.debug(pLogText);
		} else if (pLogMode.equals("TRACE")) {
			log.trace(pLogText);
		}
	}
	
}
