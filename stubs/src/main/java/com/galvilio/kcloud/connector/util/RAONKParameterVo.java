/*
 * Stand-in for the cloud storage connector, which can't be had here. The stand-in keeps cloud
 * objects as files in a local folder (see RAONKHandler). This class holds the debug and log
 * settings the callers hand over; the stand-in only reads the debug flag.
 */
package com.galvilio.kcloud.connector.util;

public class RAONKParameterVo {
	private boolean bIsDebugMode = false;
	private String strLogType = "";
	private String strLogLevel = "";
	private String strLogConfigPath = "";

	public RAONKParameterVo() {
	}

	public boolean getIsDebugMode() {
		return this.bIsDebugMode;
	}

	public void setIsDebugMode(boolean pIsDebugMode) {
		this.bIsDebugMode = pIsDebugMode;
	}

	public void setLogType(String pLogType) {
		this.strLogType = pLogType;
	}

	public void setLogLevel(String pLogLevel) {
		this.strLogLevel = pLogLevel;
	}

	public void setLogConfigPath(String pLogConfigPath) {
		this.strLogConfigPath = pLogConfigPath;
	}
}
