package com.ai.toptea.sysm.auc;

import java.util.EventObject;

/**
 * A security change published on topic "security": type 4 privilege modified, 5 privilege
 * deleted (message a PrivilegeInfo), 6 user authorized, 7 authorization removed (message an
 * AuthorizationInfo).
 */
public class SecurityEventObject extends EventObject {

	private static final long serialVersionUID = 1L;

	private int type;

	private Object message;

	public SecurityEventObject(Object source, int type, Object message) {
		super(source);
		this.type = type;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public Object getMessage() {
		return message;
	}
}
