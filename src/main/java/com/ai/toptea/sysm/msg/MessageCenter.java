package com.ai.toptea.sysm.msg;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In-process keyed messages by topic, used to tell caches that their data changed. A message is
 * delivered synchronously, in the publisher's thread, to every listener of the topic whose
 * accept(key, message) is true, the publisher's own listener included. A listener that throws
 * is logged and the others still get the message.
 */
public class MessageCenter {

	private static final Log logger = LogFactory.getLog(MessageCenter.class);

	private final ConcurrentMap<String, List<MessageListener>> listeners = new ConcurrentHashMap<String, List<MessageListener>>();

	public void addMessageListener(String topic, MessageListener listener) {
		List<MessageListener> list = listeners.get(topic);
		if (list == null) {
			listeners.putIfAbsent(topic, new CopyOnWriteArrayList<MessageListener>());
			list = listeners.get(topic);
		}
		list.add(listener);
	}

	public void publishMessage(String topic, String key, Object message) {
		List<MessageListener> list = listeners.get(topic);
		if (list == null) {
			return;
		}
		for (MessageListener listener : list) {
			try {
				if (listener.accept(key, message)) {
					listener.onMessage(key, message);
				}
			} catch (Exception e) {
				logger.error("listener " + listener.getId() + " failed on topic " + topic + ", key " + key, e);
			}
		}
	}
}
