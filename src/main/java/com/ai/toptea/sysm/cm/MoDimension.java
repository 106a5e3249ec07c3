package com.ai.toptea.sysm.cm;

/**
 * An MO dimension (a row of SYSM_RD_MO_DIMENSION): its id and the MO attributes that give its
 * value, from the top level of the dimension down.
 */
public class MoDimension {

	private String id;

	private String[] attributes;

	MoDimension(String id, String[] attributes) {
		this.id = id;
		this.attributes = attributes;
	}

	public String getId() {
		return id;
	}

	public String[] getAttributes() {
		return attributes;
	}
}
