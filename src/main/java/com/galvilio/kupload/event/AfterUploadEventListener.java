/*
 * Single-method listener contract receiving an EventVo for the after-upload event.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.EventListener;

public interface AfterUploadEventListener extends EventListener {
	void afterUploadEvent(EventVo e);
}
