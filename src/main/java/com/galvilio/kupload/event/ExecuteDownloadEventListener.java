/*
 * Single-method listener contract receiving an EventVo for the execute-download event.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.EventListener;

public interface ExecuteDownloadEventListener extends EventListener {
	void executeDownloadEvent(EventVo e);
}
