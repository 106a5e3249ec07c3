package com.ai.toptea.sysm.event;

import java.util.EventObject;

/**
 * Listener of a TopicEventCenter topic.
 */
public interface Listener {

	/**
	 * An id naming the listener, e.g. its class name.
	 */
	public String getId();

	/**
	 * Handles an event this listener accepts.
	 */
	public void onEvent(EventObject event);

	/**
	 * Whether onEvent should get the event; called before onEvent.
	 */
	public boolean accepts(EventObject event);
}
