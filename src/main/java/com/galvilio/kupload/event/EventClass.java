/*
 * Keeps one listener list per event kind, and for each kind an add method that appends to the list
 * and an Exec method that calls every listener of that kind in the order added, all with the same
 * EventVo. Because the listeners share that EventVo, a value one listener sets is seen by the
 * listeners after it and by the caller once Exec returns. Adding a listener of a kind from inside
 * a listener of the same kind while its Exec is running throws ConcurrentModificationException,
 * since each Exec iterates a plain ArrayList.
 */
package com.galvilio.kupload.event;

import com.galvilio.kupload.util.EventVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Event object the page hands to RAONKHandler.Process: holds the listeners the integrator adds
 * and hands each EventVo to the listeners of its kind. With no listener, each Exec does nothing.
 */
public class EventClass {
	/**
	 * Each list starts empty and is only ever appended to, so one EventClass keeps its listeners
	 * for its whole life, and adding the same listener twice makes it run twice.
	 */
	private List<AfterDownloadEventListener> afterDownloadListeners = new ArrayList<AfterDownloadEventListener>();
	private List<AfterUploadEventListener> afterUploadListeners = new ArrayList<AfterUploadEventListener>();
	private List<BeforeDownloadEventListener> beforeDownloadListeners = new ArrayList<BeforeDownloadEventListener>();
	private List<BeforeResumeUploadEventListener> beforeResumeUploadListeners = new ArrayList<BeforeResumeUploadEventListener>();
	private List<BeforeUploadEventListener> beforeUploadListeners = new ArrayList<BeforeUploadEventListener>();
	private List<CustomRequestEventListener> customRequestListeners = new ArrayList<CustomRequestEventListener>();
	private List<ExecuteDownloadEndEventListener> executeDownloadEndListeners = new ArrayList<ExecuteDownloadEndEventListener>();
	private List<ExecuteDownloadEventListener> executeDownloadListeners = new ArrayList<ExecuteDownloadEventListener>();
	private List<ExecutingDownloadEventListener> executingDownloadListeners = new ArrayList<ExecutingDownloadEventListener>();
	private List<LoggerEventListener> loggerListeners = new ArrayList<LoggerEventListener>();

	/**
	 * Null is not refused here; a null entry is stored and makes the matching Exec throw
	 * NullPointerException when the loop reaches it.
	 */
	public void addAfterDownloadEventListener(AfterDownloadEventListener pListener) {
		afterDownloadListeners.add(pListener);
	}

	/**
	 * Listeners run one after another on the calling thread; the first listener that throws ends
	 * the loop, so the listeners after it do not run for that event.
	 */
	public void afterDownloadEventExec(EventVo pEventVo) {
		for(AfterDownloadEventListener listener : afterDownloadListeners) {
			listener.afterDownloadEvent(pEventVo);
		}
	}

	public void addAfterUploadEventListener(AfterUploadEventListener pListener) {
		afterUploadListeners.add(pListener);
	}

	public void afterUploadEventExec(EventVo pEventVo) {
		for(AfterUploadEventListener listener : afterUploadListeners) {
			listener.afterUploadEvent(pEventVo);
		}
	}

	public void addBeforeDownloadEventListener(BeforeDownloadEventListener pListener) {
		beforeDownloadListeners.add(pListener);
	}

	public void beforeDownloadEventExec(EventVo pEventVo) {
		for(BeforeDownloadEventListener listener : beforeDownloadListeners) {
			listener.beforeDownloadEvent(pEventVo);
		}
	}

	public void addBeforeResumeUploadEventListener(BeforeResumeUploadEventListener pListener) {
		beforeResumeUploadListeners.add(pListener);
	}

	public void beforeResumeUploadEventExec(EventVo pEventVo) {
		for(BeforeResumeUploadEventListener listener : beforeResumeUploadListeners) {
			listener.beforeResumeUploadEvent(pEventVo);
		}
	}

	public void addBeforeUploadEventListener(BeforeUploadEventListener pListener) {
		beforeUploadListeners.add(pListener);
	}

	public void beforeUploadEventExec(EventVo pEventVo) {
		for(BeforeUploadEventListener listener : beforeUploadListeners) {
			listener.beforeUploadEvent(pEventVo);
		}
	}

	public void addCustomRequestEventListener(CustomRequestEventListener pListener) {
		customRequestListeners.add(pListener);
	}

	public void customRequestEventExec(EventVo pEventVo) {
		for(CustomRequestEventListener listener : customRequestListeners) {
			listener.customRequestEvent(pEventVo);
		}
	}

	public void addExecuteDownloadEndEventListener(ExecuteDownloadEndEventListener pListener) {
		executeDownloadEndListeners.add(pListener);
	}

	public void executeDownloadEndEventExec(EventVo pEventVo) {
		for(ExecuteDownloadEndEventListener listener : executeDownloadEndListeners) {
			listener.executeDownloadEndEvent(pEventVo);
		}
	}

	public void addExecuteDownloadEventListener(ExecuteDownloadEventListener pListener) {
		executeDownloadListeners.add(pListener);
	}

	public void executeDownloadEventExec(EventVo pEventVo) {
		for(ExecuteDownloadEventListener listener : executeDownloadListeners) {
			listener.executeDownloadEvent(pEventVo);
		}
	}

	public void addExecutingDownloadEventListener(ExecutingDownloadEventListener pListener) {
		executingDownloadListeners.add(pListener);
	}

	public void executingDownloadEventExec(EventVo pEventVo) {
		for(ExecutingDownloadEventListener listener : executingDownloadListeners) {
			listener.executingDownloadEvent(pEventVo);
		}
	}

	public void addLoggerEventListener(LoggerEventListener pListener) {
		loggerListeners.add(pListener);
	}

	/**
	 * The logger kind follows the same pattern: with no LoggerEventListener added, a logger event
	 * reaches no one.
	 */
	public void loggerEventExec(EventVo pEventVo) {
		for(LoggerEventListener listener : loggerListeners) {
			listener.loggerEvent(pEventVo);
		}
	}
}
