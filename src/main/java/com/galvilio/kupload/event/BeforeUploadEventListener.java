/*
 * Single-method listener contract receiving an EventVo for the before-upload event.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.EventListener;

public interface BeforeUploadEventListener extends EventListener {
	void beforeUploadEvent(EventVo e);
}
