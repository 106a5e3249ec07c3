package com.ai.toptea.sysm.auc;

/**
 * A grant of a role to a user (a row of SYSM_RD_AUTHORIZATION).
 */
public class AuthorizationInfo {

	private String id;

	private String userId;

	private String roleId;

	public AuthorizationInfo(String id, String userId, String roleId) {
		this.id = id;
		this.userId = userId;
		this.roleId = roleId;
	}

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getRoleId() {
		return roleId;
	}
}
