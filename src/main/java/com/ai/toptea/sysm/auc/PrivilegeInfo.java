package com.ai.toptea.sysm.auc;

/**
 * A privilege of a role (a row of SYSM_RD_PRIVILEGE): the operations ("*" all, "r" read, ...)
 * it allows in a domain, and for the managed-object domain the tree paths it includes and
 * excludes, in the "/" form ("/" = whole tree, "/1/2" = dotted path 1.2).
 */
public class PrivilegeInfo {

	private String id;

	private String domainName;

	private String operations;

	private String[] includes;

	private String[] excludes;

	public PrivilegeInfo(String id, String domainName, String operations, String[] includes, String[] excludes) {
		this.id = id;
		this.domainName = domainName;
		this.operations = operations;
		this.includes = includes;
		this.excludes = excludes;
	}

	public String getId() {
		return id;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getOperations() {
		return operations;
	}

	public String[] getIncludes() {
		return includes;
	}

	public String[] getExcludes() {
		return excludes;
	}
}
