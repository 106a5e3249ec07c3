/*
 * Static helpers that turn alarm node ids and dot paths into object paths and display names, using
 * one ConfigManager fetched lazily from the shared Context and cached in a static field. Ids are
 * sorted into object ids and path ids by their dot-separated segment count and length, and the
 * naming-path methods use the same rule. Lookups that find nothing return null, or readable text
 * with a marker, wrapped in an HTML font tag when a colour is given. Type methods walk the
 * metadata extend chain to build slash paths.
 */
package com.ai.toptea.sysm.fm.util;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.ConfigTreeNode;
import com.ai.toptea.sysm.cm.ConfigViewModel;
import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.context.Context;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.StringUtil;
import com.ai.toptea.sysm.uuid.UUIDFactory;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class AlarmUtil {
	/**
	 * Reserved id of the configuration tree root; every method here handles it before any lookup.
	 */
	public static final String PATH_ROOT = "-1";
	
	public static UUIDFactory UUID = UUIDFactory.create();

	private static ConfigManager configManager;
	
	/**
	 * The first call reads the "configManager" attribute and caches it; if that read gives null,
	 * the next call tries again.
	 */
	private static ConfigManager _getConfigManager() {
		if(configManager==null) {
			configManager = (ConfigManager)Context.getContext().getAttribute("configManager");
		}
		return configManager;
	}
	
    public static String getUUID() {
    	// The '+' and '/' of the Base64 alphabet are swapped for '@' and '$', so the id has no
    	// slash.
    	String id = StringUtil.encodeBase64(UUID.createUUID().getBytes());
    	return id.replace('+', '@').replace('/', '$');
    }
    
    public static String getDotPathFromMoId(String moId) {
    	if(moId == null || moId.length() == 0)return null;
		MoInfo mo = _getConfigManager().findMoById(moId);
		if(mo != null){
			return mo.getDotPath();
		}else{
			return null;
		}		
    }

    /*
	 * nodeId可以转为dotPath，方法如下：
	 * a）如果为pathId，直接返回
	 * b）如果为机构id，因为就是pathId
	 * c）如果为对象ID，按对象ID进行寻找相关联对象，找到后返回对象的pathId
	 * d）如果找不到对应的对象或者没有寻找到对应的path，返还null
    */
    public static String getDotPathFromNodeId(String nodeId) {
    	if(nodeId == null || nodeId.length() == 0)return null;
    	
    	if(PATH_ROOT.equals(nodeId)){
    		return PATH_ROOT;
    	}else{
    		// Ids are classified by dot-separated segment count. One segment or an even count is
    		// looked up as an object id and resolved to that object's path; one segment that is no
    		// object and not an object id by isMoNode's rule, such as an organisation id, is a path
    		// id. An odd count above one is a path id returned unchanged. For example, "1.2.3" is
    		// returned as is, and "1.2" is looked up.
    		int size = nodeId.split("[.]").length;
    		if( size == 1 || size % 2 == 0){
    			MoInfo mo = _getConfigManager().findMoById(nodeId);
    			if(mo != null){
    				return mo.getDotPath();
    			}else{
    				return isMoNode(nodeId) ? null : nodeId;
    			}
    		}else{
    			return nodeId;
    		}
    	}
    }
    
 
    public static boolean isMetaNode(String nodeId) {
    	if(nodeId == null || nodeId.length() == 0)return false;
    	
    	int size = nodeId.split("[.]").length;
    	// For any non-empty id this is the exact negation of isMoNode: an odd segment count,
    	// except a single segment longer than 30 characters. split drops trailing empty segments,
    	// so "a." counts as one segment.
    	return (size != 1 || nodeId.length() <= 30) && size % 2 != 0;
    }
    
    public static boolean isMoNode(String nodeId){
    	if(nodeId == null || nodeId.length() == 0)return false;

    	int size = nodeId.split("[.]").length;
    	// An object id is a single segment of more than 30 characters or has an even segment
    	// count; "1.2" is an object id, "1.2.3" is not.
    	return (size == 1 && nodeId.length() > 30) || size % 2 == 0;
    }
       
    private static String _color(String str, String color){
    	// A null text becomes empty, so the result is never null.
    	if(str == null)str = "";
    	
    	if(color == null || color.length() == 0){
    		return str;
    	}else{
    		return "<font color=\"" + color + "\">" + str + "</font>";
    	}
    }
    
    public static String getNamingPathFromNodeId(String nodeId, String color){
    	// Only null gives an empty string; an empty id has one segment and falls through to the
    	// path lookup.
    	if(nodeId == null){
    		return "";
    	}
    	
    	if(PATH_ROOT.equals(nodeId)){
    		ConfigTreeNode root = (ConfigTreeNode)_getConfigManager().getConfigViewModel().getRoot();
    		// The root gets a leading space and the root node's own text instead of a looked-up
    		// naming path.
    		return " " + root.toString();
    	}
    	
		int size = nodeId.split("[.]").length;
		
		// Same test as isMoNode.
		if( (size == 1 && nodeId.length() > 30) || size % 2 == 0){
			MoInfo mo = _getConfigManager().findMoById(nodeId);
			if(mo != null){
				return _getConfigManager().getNamingPathById(nodeId);
			}else{
				return _color(nodeId + "[对象不存在]", color);
			}
		}else{
			String path = _getConfigManager().getNamingPathById(nodeId);
			if(path != null){
				return path;
			}else{
				return _color(nodeId + "[路径不存在]", color);
			}
		}
	}
    
    public static String getNamingPathFromDotPath(String path, String color){
    	if(path == null){
    		return "";
    	}
    	
    	if(PATH_ROOT.equals(path)){
    		ConfigTreeNode root = (ConfigTreeNode)_getConfigManager().getConfigViewModel().getRoot();
    		return " " + root.toString();
    	}
    	
		String namingPath = _getConfigManager().getNamingPathById(path);
		if(namingPath != null){
			return namingPath;
		}else{
			return _color(path + "[路径不存在]", color);
		}
	}
    
    public static String getNamingPathFromType(String type, String color){
		String retVal = "/";

		MetadataInfo meta = _getConfigManager().findMetadataByType(type);
		if(meta == null){
			return _color(type + "[类型不存在]", color);
		}

		String caption = meta.getCaption();
		
		// Captions are prepended while climbing to the base type, so a type B extending A gives
		// "/A/B".
		while( (meta = meta.getExtend()) != null){
			caption = meta.getCaption() + "/" + caption;
		}
		retVal += caption;
		return retVal;			
    }
    
    public static String getFullPathFromType(String type, String color){
		String retVal = "/";

		MetadataInfo meta = _getConfigManager().findMetadataByType(type);
		if(meta == null){
			return _color(type + "[类型不存在]", color);
		}

		String typePath = meta.getType();
		while( (meta = meta.getExtend()) != null){
			typePath = meta.getType() + "/" + typePath;
		}
		// Unlike getNamingPathFromType, this result also ends with a slash, e.g. "/A/B/".
		retVal = retVal + typePath + "/";
		return retVal;					
    }
    
    public static String trim(String str, int length){
    	// The limit is halved before use, rounding down: trim(" abcdefgh ", 6) trims to "abcdefgh"
    	// and then cuts to "abc". A null string is returned as null.
    	length = length / 2;
    	if(str != null){
    		str = str.trim();
			if(str.length() > length)str = str.substring(0, length);
		}
    	return str;
    }
    
    public static Map<String, String> getConfigViewNodeChildren(String path){
    	if(path == null || path.length() == 0){
    		return null;
    	}
    	
    	ConfigViewModel cvm = _getConfigManager().getConfigViewModel();
    	ConfigTreeNode node = null;
    	
    	if(PATH_ROOT.equals(path)){
    		node = (ConfigTreeNode)cvm.getRoot();
    	}else{
    		// Every path other than the root is converted from dot form to the model's short-array
    		// id before the node lookup.
    		node = cvm.getNodeByPath(BeanUtil.getIdbyDotId(path));
    	}
    	
    	if(node == null){
    		return null;
    	}
    	
    	int count = cvm.getChildCount(node);
    	if(count == 0){
    		return null;
    	}
    	
		// A TreeMap keeps the children sorted by dot id; null children are skipped.
		Map<String, String> map = new TreeMap<String, String>();
		ConfigTreeNode n = null;
		
		for(int i = 0 ; i < count ; i ++){
			n = (ConfigTreeNode)(cvm.getChild(node,i));
			if(n != null){
				short[] shortPath = n.getNodePath();
				map.put(BeanUtil.getDotIdbyId(shortPath), cvm.getPathCaption(shortPath));
			}
		}
		
		return map;		
    }
    
    public static void main(String[] args){
    	// The + quantifier needs at least one character, so the empty string does not match and
    	// false is printed.
    	boolean b = Pattern.matches("[0-9a-zA-Z$@=]+", "");
    	System.out.println(b);
    }
}
