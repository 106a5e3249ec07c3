/*
 * Accumulates a long counter per key in a concurrent map, creating each counter on its first
 * increase; increase(key) adds one through the two-argument form.
 */
package com.ai.toptea.sysm.count;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-memory statistics counters by key, e.g. "count_fm_data_alert".
 */
public class CountManager {

	private final ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

	public void increase(String key) {
		increase(key, 1);
	}

	public void increase(String key, int delta) {
		AtomicLong counter = counters.get(key);
		if (counter == null) {
			// putIfAbsent and the re-read make racing first calls share one counter, so no
			// increase is lost.
			counters.putIfAbsent(key, new AtomicLong());
			counter = counters.get(key);
		}
		counter.addAndGet(delta);
	}
}
