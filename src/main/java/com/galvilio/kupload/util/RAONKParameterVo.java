/*
 * Holds debug and logging settings as plain properties. The defaults are debug off, log type "C",
 * level "DEBUG" and an empty config path. Setters store values as given with no checks, so null or
 * unrecognised values pass through unchanged.
 */
package com.galvilio.kupload.util;

public class RAONKParameterVo {

	/**
	 * 디버그 모드 사용 여부
	 */
	private boolean bIsDebugMode = false;

	/**
	 * 디버그 로그 타입
	 */
	private String strLogType = "C";

	/**
	 * 로그 레벨
	 */
	private String strLogLevel = "DEBUG";

	/**
	 * 로그 설정 파일 경로
	 */
	private String strLogConfigPath = "";

	public boolean getIsDebugMode() {
		return this.bIsDebugMode;
	}

	public void setIsDebugMode(boolean pIsDebugMode) {
		this.bIsDebugMode = pIsDebugMode;
	}

	public String getLogType() {
		return this.strLogType;
	}

	public void setLogType(String pLogType) {
		this.strLogType = pLogType;
	}

	public String getLogLevel() {
		return this.strLogLevel;
	}

	public void setLogLevel(String pLogLevel) {
		this.strLogLevel = pLogLevel;
	}

	public String getLogConfigPath() {
		return this.strLogConfigPath;
	}

	public void setLogConfigPath(String pLogConfigPath) {
		this.strLogConfigPath = pLogConfigPath;
	}

}
