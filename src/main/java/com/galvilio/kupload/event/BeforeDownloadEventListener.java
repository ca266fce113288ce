/*
 * Single-method listener contract receiving an EventVo for the before-download event.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.EventListener;

public interface BeforeDownloadEventListener extends EventListener {
	void beforeDownloadEvent(EventVo e);
}
