/*
 * Unchecked exception of the monitoring services, built from a message, a cause or both, each
 * passed unchanged to RuntimeException.
 */
package com.ai.toptea.sysm.exception;

/**
 * Unchecked exception thrown by the system-monitoring services.
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
