package com.ai.toptea.sysm.event;

import java.util.EventObject;
import java.util.Map;

/**
 * Event carrying its data as a map, e.g. {"type": "removeMo", "moId": String[]}.
 */
public class MapEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final Map map;

	public MapEvent(Object source, Map map) {
		super(source);
		this.map = map;
	}

	public Map getMap() {
		return map;
	}

	/**
	 * The value of the key in the map.
	 */
	public Object get(String key) {
		return map.get(key);
	}
}
