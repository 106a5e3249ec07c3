package com.ai.toptea.sysm.cm;

import java.util.HashMap;
import java.util.Map;

/**
 * A managed object: a row of SYSM_RD_MO with its attributes, type, owner, type path and
 * dimension paths. Filled by ConfigManager.
 */
public class MoInfo {

	String id;

	String caption;

	String fullCaption;

	String dn;

	String dotPath;

	MetadataInfo type;

	MoInfo owner;

	String state;

	boolean enable;

	String description;

	String currentStateRuleId;

	String typePath;

	Map<String, String> attributes = new HashMap<String, String>();

	Map<String, String> dimensionPaths = new HashMap<String, String>();

	public String getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public String getFullCaption() {
		return fullCaption;
	}

	public String getDn() {
		return dn;
	}

	/**
	 * The dotted tree path, e.g. "1.2.3.4".
	 */
	public String getDotPath() {
		return dotPath;
	}

	/**
	 * The id of the MO's tree node in dotted form, which is its dotted tree path.
	 */
	public String getDotId() {
		return dotPath;
	}

	/**
	 * The MO's type, null if the type is not defined.
	 */
	public MetadataInfo getType() {
		return type;
	}

	/**
	 * The MO above this one in the tree, null at the top.
	 */
	public MoInfo getOwner() {
		return owner;
	}

	public String getState() {
		return state;
	}

	public boolean isEnable() {
		return enable;
	}

	public String getDescription() {
		return description;
	}

	public String getCurrentStateRuleId() {
		return currentStateRuleId;
	}

	/**
	 * The attribute value, null if the MO lacks the attribute.
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * The MO's path in the dimension: the values of the dimension's attributes joined with "/",
	 * up to the first attribute the MO lacks; null if it lacks the first one.
	 */
	public String getDimensionPathToString(String dimensionId) {
		return dimensionPaths.get(dimensionId);
	}

	/**
	 * The type paths of the MO. Its one element is the type and id of each MO from the top down
	 * to this one, joined with "/", e.g. "host/h1/process/p1".
	 */
	public String[] getTypePath() {
		return new String[] { typePath };
	}

	/**
	 * The type paths joined with ";".
	 */
	public String getTypePathToString() {
		return typePath;
	}
}
