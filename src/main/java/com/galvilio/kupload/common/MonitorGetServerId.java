package com.galvilio.kupload.common;

/**
 * Server id for the monitor. The callers reach it only when the monitor's database module
 * (com.galvilio.kupload.monitor.db.DBManager) is on the class path; this project does not hold
 * that module, so there is no id to read and the answer is empty, which the callers take as
 * "[basic]".
 */
public class MonitorGetServerId {
	public String Run() {
		return "";
	}
}
