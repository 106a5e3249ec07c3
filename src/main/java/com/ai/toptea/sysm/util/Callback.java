package com.ai.toptea.sysm.util;

/**
 * Callback handed to a method that calls it once per value it produces, e.g. per fetched row.
 */
public interface Callback {

	/**
	 * @param value the produced value
	 * @return a result the caller may ignore
	 */
	public Object call(Object value);
}
