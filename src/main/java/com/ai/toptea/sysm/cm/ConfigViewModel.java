package com.ai.toptea.sysm.cm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration tree, built from the dotted paths of the MOs. Nodes with an odd number of
 * path segments are type nodes, nodes with an even number are MOs; "1.2.3.4" is an MO below
 * the type node "1.2.3" of the MO "1.2".
 */
public class ConfigViewModel {

	private ConfigTreeNode root = new ConfigTreeNode(new short[0], "/");

	private Map<String, ConfigTreeNode> nodes = new HashMap<String, ConfigTreeNode>();

	public Object getRoot() {
		return root;
	}

	public Object getChild(Object parent, int index) {
		return ((ConfigTreeNode) parent).getChildren().get(index);
	}

	public int getChildCount(Object parent) {
		return ((ConfigTreeNode) parent).getChildren().size();
	}

	/**
	 * The node at the index path, null if there is none.
	 */
	public ConfigTreeNode getNodeByPath(short[] path) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < path.length; i++) {
			if (i != 0) {
				sb.append(".");
			}
			sb.append(path[i]);
		}
		return nodes.get(sb.toString());
	}

	/**
	 * The caption of the node at the index path, null if there is none.
	 */
	public String getPathCaption(short[] path) {
		ConfigTreeNode node = getNodeByPath(path);
		return node == null ? null : node.caption;
	}

	/**
	 * The node at the dotted path, created with its missing parents; a new node is captioned
	 * with its path until an MO or type fills it.
	 */
	ConfigTreeNode addNode(String dotPath) {
		ConfigTreeNode node = nodes.get(dotPath);
		if (node == null) {
			int i = dotPath.lastIndexOf('.');
			ConfigTreeNode parent = i < 0 ? root : addNode(dotPath.substring(0, i));
			short[] nodePath = Arrays.copyOf(parent.getNodePath(), parent.getNodePath().length + 1);
			nodePath[nodePath.length - 1] = Short.parseShort(dotPath.substring(i + 1));
			node = new ConfigTreeNode(nodePath, dotPath);
			parent.getChildren().add(node);
			nodes.put(dotPath, node);
		}
		return node;
	}

	/**
	 * The captions from the top down to the node at the dotted path, each preceded by "/";
	 * null if there is no such node.
	 */
	String getNamingPath(String dotPath) {
		if (nodes.get(dotPath) == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String path = null;
		for (String segment : dotPath.split("[.]")) {
			path = path == null ? segment : path + "." + segment;
			sb.append("/").append(nodes.get(path).caption);
		}
		return sb.toString();
	}
}
