/*
 * Single-method listener contract receiving an EventVo for the after-download event.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.EventListener;

public interface AfterDownloadEventListener extends EventListener {
	void afterDownloadEvent(EventVo e);
}
