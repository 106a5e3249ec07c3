/*
 * Holds one alarm unite rule as a mutable bean: the keyword, the rule object and its types, and
 * attribute conditions kept as JSON text. The field comments mark path and moTypes as derived from
 * moId and type, but here they are only set from outside. The one method with logic parses the
 * attrConditions text into AttrCondition objects anew on each call.
 */
package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.cm.filter.AttrCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * An alarm unite (merge) rule: alarms of the rule's objects whose content contains the keyword,
 * or matches it as a regular expression, are merged.
 */
public class UniteKeywordsInfo {

	private String id;

	/** 关键字：内容子串，或正则表达式 */
	private String keyword;

	/** 规则对象ID（对象或树节点） */
	private String moId;

	/** 对象类型，多个用";"分隔 */
	private String type;

	/** 0：包含子对象，其他：只匹配规则对象本身 */
	private int forChild;

	private String userId;

	private Date modifyTime;

	/** 关键字是否为正则表达式 */
	private boolean regExpr;

	/** 属性条件，AttrCondition的JSON数组 */
	private String attrConditions;

	/** 规则对象的点分路径，由moId得出 */
	private String path;

	/** 仍然存在的对象类型，由type得出 */
	private String[] moTypes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getMoId() {
		return moId;
	}

	public void setMoId(String moId) {
		this.moId = moId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getForChild() {
		return forChild;
	}

	public void setForChild(int forChild) {
		this.forChild = forChild;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public boolean isRegExpr() {
		return regExpr;
	}

	public void setRegExpr(boolean regExpr) {
		this.regExpr = regExpr;
	}

	public String getAttrConditions() {
		return attrConditions;
	}

	public void setAttrConditions(String attrConditions) {
		this.attrConditions = attrConditions;
	}

	/**
	 * The attribute conditions parsed from attrConditions; an empty list when there are none.
	 */
	public List<AttrCondition> getListAttrCondition() {
		// Null, empty or blank text gives a fresh empty list, so callers can iterate without a
		// null check; adding to the returned list never changes this rule.
		if (attrConditions == null || attrConditions.trim().length() == 0) {
			return new ArrayList<AttrCondition>();
		}
		// Malformed text is not caught here, so the parser's exception reaches the caller; the
		// null check keeps the empty-list result if the parser returns null.
		List<AttrCondition> list = JSON.parseArray(attrConditions, AttrCondition.class);
		return list != null ? list : new ArrayList<AttrCondition>();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String[] getMoTypes() {
		return moTypes;
	}

	/**
	 * The array is stored as given, so later changes to it by the caller show through getMoTypes.
	 */
	public void setMoTypes(String[] moTypes) {
		this.moTypes = moTypes;
	}
}
