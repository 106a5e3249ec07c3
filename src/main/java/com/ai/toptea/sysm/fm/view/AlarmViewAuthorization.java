/*
 * Records which persons, organizations and workgroups may see one alarm view, plus who made the
 * change and when. Each allow list is kept as a String array and can also be read or written as
 * ';'-separated text through the AsString accessors. Those accessors go through the private _join
 * and _split helpers, so the two forms stay in step.
 */
package com.ai.toptea.sysm.fm.view;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 画面授权信息，也就是某个告警视图授权给哪些维度数据是可见的。<br>
 * 画面授权可允许：
 * <ul>
 * <li>哪些人可查看该视图。</li>
 * <li>哪些机构下的人可查看该视图。</li>
 * <li>哪些工作组下的人可查看该视图。</li>
 * </ul>
 */
public class AlarmViewAuthorization {

	/**
	 * 关联的告警视图。
	 */
	private String viewId;
	/**
	 * 允许哪些人的帐号经过授权后能使用该视图。
	 */
	private String[] allowPerson;
	/**
	 * 允许哪些机构可查看该视图。
	 */
	private String[] allowOrganization;
	/**
	 * 允许哪些工作组可查看该视图。
	 */
	private String[] allowWorkgroup;
	/**
	 * 操作员。
	 */
	private String operatorId;
	/**
	 * 操作时间。
	 */
	private Date operationTime;
	
	public String getViewId() {
		return viewId;
	}
	public void setViewId(String viewId) {
		this.viewId = viewId;
	}
	
	/**
	 * Returns null for a null or empty array, otherwise joins with ';'; {"u1","u2"} gives "u1;u2".
	 */
	private String _join(String[] array) {
		if (array == null || array.length == 0) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				buf.append(";");
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}
	/**
	 * Null or empty text yields null rather than an empty array, so clearing a list through a
	 * string setter leaves the field null.
	 */
	private String[] _split(String value) {
		if (value == null || value.length() <= 0) {
			return null;
		}
		return value.split(";");
	}
	
	/**
	 * Returns the stored array itself, and the array setters likewise keep the caller's array, so
	 * later changes to it show through.
	 */
	public String[] getAllowPerson() {
		return allowPerson;
	}
	public void setAllowPerson(String[] allowPerson) {
		this.allowPerson = allowPerson;
	}
	public String getAllowPersonAsString() {
		return _join(allowPerson);
	}
	public void setAllowPersonAsString(String allowPersonStr) {
		this.allowPerson = _split(allowPersonStr);
	}
	
	public String[] getAllowOrganization() {
		return allowOrganization;
	}
	public void setAllowOrganization(String[] allowOrganization) {
		this.allowOrganization = allowOrganization;
	}
	public String getAllowOrganizationAsString() {
		return _join(allowOrganization);
	}
	public void setAllowOrganizationAsString(String allowOrganizationStr) {
		this.allowOrganization = _split(allowOrganizationStr);
	}
	
	public String[] getAllowWorkgroup() {
		return allowWorkgroup;
	}
	public void setAllowWorkgroup(String[] allowWorkgroup) {
		this.allowWorkgroup = allowWorkgroup;
	}
	public String getAllowWorkgroupAsString() {
		return _join(allowWorkgroup);
	}
	public void setAllowWorkgroupAsString(String allowWorkgroupStr) {
		this.allowWorkgroup = _split(allowWorkgroupStr);
	}

	public String getOperatorId() {
		return operatorId;
	}
	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}
	public Date getOperationTime() {
		return operationTime;
	}
	public void setOperationTime(Date operationTime) {
		this.operationTime = operationTime;
	}
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
