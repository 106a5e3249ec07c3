package com.ai.toptea.sysm.msg;

/**
 * Listener of a MessageCenter topic; messages are mostly keyed, e.g. by class name, operation
 * code and object id.
 */
public interface MessageListener {

	/**
	 * An id naming the listener, e.g. its class name.
	 */
	public String getId();

	/**
	 * Whether onMessage(key, message) should get the keyed message.
	 */
	public boolean accept(String key, Object message);

	/**
	 * Whether onMessage(message) should get the message without key.
	 */
	public boolean accept(Object message);

	/**
	 * Handles a keyed message.
	 */
	public void onMessage(String key, Object message);

	/**
	 * Handles a message without key.
	 */
	public void onMessage(Object message);

	/**
	 * Reloads whatever the messages keep up to date, e.g. after messages may have been missed.
	 */
	public void refresh();
}
