package com.ai.toptea.sysm.uuid;

import java.util.UUID;

/**
 * Source of new random UUID texts.
 */
public class UUIDFactory {

	private static final UUIDFactory factory = new UUIDFactory();

	private UUIDFactory() {
	}

	/**
	 * The shared factory.
	 */
	public static UUIDFactory create() {
		return factory;
	}

	/**
	 * A new random UUID as its 36-character text.
	 */
	public String createUUID() {
		return UUID.randomUUID().toString();
	}
}
