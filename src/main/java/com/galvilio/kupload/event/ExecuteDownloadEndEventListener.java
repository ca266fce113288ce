/*
 * Single-method listener contract receiving an EventVo for the execute-download-end event.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.EventListener;

public interface ExecuteDownloadEndEventListener extends EventListener {
	void executeDownloadEndEvent(EventVo e);
}
