package com.ai.toptea.sysm.fm.extend;

import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManagerImpl;

import java.util.List;

/**
 * Behaviour of one extension model, found in Context by the name stored in a definition's model
 * field.
 */
public interface AlarmExtendModel {
	/**
	 * 获取扩展属性需要自动设置的值
	 * 
	 * @param alarmExtendDefine
	 * @param alarmInfo
	 * @return String value
	 */
	public String getAutoSetValue(AlarmExtendDefine alarmExtendDefine,
			AlarmInfo alarmInfo);

	/**
	 * 获取扩展属性需要显示的信息
	 * 
	 * @param alarmExtendDefine
	 * @param alarmInfo
	 * @return String value
	 */
	public String getShowValue(AlarmExtendDefine alarmExtendDefine,
			AlarmInfo alarmInfo);

	/**
	 * 校验扩展属性的值是否合法
	 * 
	 * @param alarmExtendDefine
	 * @param alarmInfo
	 * @param value
	 * @return boolean
	 */
	public boolean checkValue(AlarmExtendDefine alarmExtendDefine,
			AlarmInfo alarmInfo, String value);

	/**
	 * AlarmExtendManagerImpl returns an empty string instead of calling this when the id has no
	 * definition.
	 */
	public String buildConditionSQL(AlarmExtendDefine alarmExtendDefine,
			String condition, List<AlarmManagerImpl.InsertStatementAction> actions);
}
