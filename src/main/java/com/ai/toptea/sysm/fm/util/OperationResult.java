package com.ai.toptea.sysm.fm.util;

/**
 * Outcome of a management operation returned to the caller: result 1 success, 0 failure, with
 * a message and the exception of a failure, if any.
 */
public class OperationResult {

	private final int result;

	private final String message;

	private final Exception exception;

	public OperationResult(int result, String message, Exception e) {
		this.result = result;
		this.message = message;
		this.exception = e;
	}

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public Exception getException() {
		return exception;
	}
}
