/*
 * Contract for extended alarm attributes, each identified by a define id. In the implementation, a
 * define's model supplies auto-set values and condition SQL. The update methods write attribute
 * values into alarm rows, matching rows by alarm id or, in batchUpdateAlarmExtendInfosByExtend, by
 * another attribute's value. The add flag selects between the define sets that are auto-set when
 * an alarm is added and when it is updated.
 */
package com.ai.toptea.sysm.fm.extend;

import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManagerImpl;

import java.util.List;
import java.util.Map;

public interface AlarmExtendManager {
	
	public AlarmExtendDefine getAlarmExtendDefine(String id);

	public AlarmExtendDefine[] getAllAlarmExtendDefines();

	public AlarmExtendModel getAlarmExtendModel(String model);

	public AlarmExtendDefine[] getAutoSetAlarmExtendDefines(
			boolean add);

	public void autoSetAlarmExtendInfos(AlarmInfo alarmInfo,
			boolean add);

	public void updateAlarmExtendInfo(String alarmId,
			String id, String value);
	
	public void updateAlarmExtendInfos(String alarmId,
			Map<String, String> extendInfos);
	
	public void updateAlarmsExtendInfos(String[] alarmIds,
			Map<String, String> extendInfos);

	public void batchUpdateAlarmExtendInfos(String[] alarmIds, 
			String id, String[] values);
	
	public void batchUpdateAlarmExtendInfos(String[] alarmIds, 
			String[] ids, String[][] values);

	public String buildConditionSQL(String extendId,
			String condition, List<AlarmManagerImpl.InsertStatementAction> actions);
	
	public void batchUpdateAlarmExtendInfosByExtend(String condiId, String[] condiValues, 
			String extendId, String[] extendValues);
	
	public void updateAlarmsExtendInfosForTimes(String[] alarmIds, Map<String, String> extendInfos);
	
}
