/*
 * Single-method listener contract receiving an EventVo for a custom request event.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.EventListener;

public interface CustomRequestEventListener extends EventListener {
	void customRequestEvent(EventVo e);
}
