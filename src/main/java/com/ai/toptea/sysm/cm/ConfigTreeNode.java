package com.ai.toptea.sysm.cm;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the configuration tree. Its user object is an MoInfo (a node with an even number
 * of path segments), a MetadataInfo (a type node grouping the MOs below it) or null (the root,
 * or a node no MO or type fills).
 */
public class ConfigTreeNode {

	Object userObject;

	String caption;

	private short[] nodePath;

	private List<ConfigTreeNode> children = new ArrayList<ConfigTreeNode>();

	ConfigTreeNode(short[] nodePath, String caption) {
		this.nodePath = nodePath;
		this.caption = caption;
	}

	public Object getUserObject() {
		return userObject;
	}

	public List<ConfigTreeNode> getChildren() {
		return children;
	}

	/**
	 * The index path from the root, e.g. {1, 2} for the node "1.2".
	 */
	public short[] getNodePath() {
		return nodePath;
	}

	public String toString() {
		return caption;
	}
}
