/*
 * Single-method listener contract receiving an EventVo for each logger event.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.EventListener;

public interface LoggerEventListener extends EventListener {
	void loggerEvent(EventVo e);
}
