/*
 * Single-method listener contract receiving an EventVo before an upload is resumed.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.EventListener;

public interface BeforeResumeUploadEventListener extends EventListener {
	void beforeResumeUploadEvent(EventVo e);
}
