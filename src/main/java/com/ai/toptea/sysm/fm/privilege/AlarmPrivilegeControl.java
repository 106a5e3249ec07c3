/*
 * Gives the privilege string for one alarm and a user operation number. The constants name the
 * alarm handling operations, with "*" standing for all of them.
 */
package com.ai.toptea.sysm.fm.privilege;

import com.ai.toptea.sysm.fm.AlarmInfo;

/**
 * 告警权限控制接口
 * 
 *
 */
public interface AlarmPrivilegeControl {
	
	public static final String OP_CONFIRM = "confirm";
	public static final String OP_DISCHARGE = "discharge";
	public static final String OP_TRANSMIT = "transmit";
	public static final String OP_SUBSCRIBE = "subscribe";
	/**
	 * 所有告警处理操作权限
	 */
	public static final String OP_ALL = "*";
	
	/**
	 * 获取特定告警的告警权限
	 * @param alarmInfo
	 * @param userOperationNo
	 * @return
	 */
	public String getAlarmPrivilege(AlarmInfo alarmInfo, String userOperationNo);

}
