/*
 * Grants every alarm to every user by always returning "*", ignoring both arguments.
 */
package com.ai.toptea.sysm.fm.privilege;

import com.ai.toptea.sysm.fm.AlarmInfo;

public class DefaultAlarmPrivilegeControlImpl implements AlarmPrivilegeControl {

	/**
	 * 默认直接返回*，表示最高权限
	 */
	public String getAlarmPrivilege(AlarmInfo alarm, String userId) {
		return "*";
	}
}
