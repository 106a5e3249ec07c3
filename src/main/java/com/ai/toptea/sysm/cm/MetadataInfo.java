package com.ai.toptea.sysm.cm;

/**
 * An MO type (a row of SYSM_RD_METADATA) with the type it extends.
 */
public class MetadataInfo {

	private String type;

	private String caption;

	private String inheritType;

	MetadataInfo extend;

	MetadataInfo(String type, String caption, String inheritType) {
		this.type = type;
		this.caption = caption;
		this.inheritType = inheritType;
	}

	public String getType() {
		return type;
	}

	public String getCaption() {
		return caption;
	}

	/**
	 * The name of the type this one extends (EXTEND_TYPE), null at the top of the chain.
	 */
	public String getInheritType() {
		return inheritType;
	}

	/**
	 * The type this one extends, null at the top of the chain or if it is not defined.
	 */
	public MetadataInfo getExtend() {
		return extend;
	}
}
