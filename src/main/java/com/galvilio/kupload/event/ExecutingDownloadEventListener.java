/*
 * Single-method listener contract receiving an EventVo for the executing-download event.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.EventListener;

public interface ExecutingDownloadEventListener extends EventListener {
	void executingDownloadEvent(EventVo e);
}
