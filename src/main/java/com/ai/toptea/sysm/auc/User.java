package com.ai.toptea.sysm.auc;

/**
 * A user (a row of SYSM_RD_USER), as far as its display name.
 */
public class User {

	private String name;

	public User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
