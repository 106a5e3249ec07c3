package com.ai.toptea.sysm.auc.domain;

/**
 * A user group, as far as its id.
 */
public class GroupInfo {

	private String id;

	public GroupInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
