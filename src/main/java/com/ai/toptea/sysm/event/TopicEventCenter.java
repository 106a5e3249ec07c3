package com.ai.toptea.sysm.event;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In-process publish/subscribe by topic. An event is delivered synchronously, in the publisher's
 * thread, to every listener of the topic that accepts it, in the order the listeners were added.
 * Every added listener is kept, also when ids repeat. A listener that throws is logged and the
 * others still get the event.
 */
public class TopicEventCenter {

	private static final Log logger = LogFactory.getLog(TopicEventCenter.class);

	private final ConcurrentMap<String, List<Listener>> listeners = new ConcurrentHashMap<String, List<Listener>>();

	public void addListener(String topic, Listener listener) {
		List<Listener> list = listeners.get(topic);
		if (list == null) {
			listeners.putIfAbsent(topic, new CopyOnWriteArrayList<Listener>());
			list = listeners.get(topic);
		}
		list.add(listener);
	}

	public void publishEvent(String topic, EventObject event) {
		List<Listener> list = listeners.get(topic);
		if (list == null) {
			return;
		}
		for (Listener listener : list) {
			try {
				if (listener.accepts(event)) {
					listener.onEvent(event);
				}
			} catch (Exception e) {
				logger.error("listener " + listener.getId() + " failed on topic " + topic, e);
			}
		}
	}

	/**
	 * The alarm manager passes false for events of test alarms only. Delivery in this process
	 * does not depend on it, so this is the same as publishEvent(topic, event).
	 */
	public void publishEvent(String topic, EventObject event, boolean real) {
		publishEvent(topic, event);
	}
}
