package com.ai.toptea.sysm.fm.extend;

import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManagerImpl;

import java.util.List;
import java.util.Map;

/**
 * Reads alarm extension field definitions and writes their values into columns of alarm rows.
 */
public abstract interface AlarmExtendManager {
	
	public abstract AlarmExtendDefine getAlarmExtendDefine(String id);

	public abstract AlarmExtendDefine[] getAllAlarmExtendDefines();

	public abstract AlarmExtendModel getAlarmExtendModel(String model);

	public abstract AlarmExtendDefine[] getAutoSetAlarmExtendDefines(
			boolean add);

	public abstract void autoSetAlarmExtendInfos(AlarmInfo alarmInfo,
			boolean add);

	public abstract void updateAlarmExtendInfo(String alarmId,
			String id, String value);
	
	public abstract void updateAlarmExtendInfos(String alarmId,
			Map<String, String> extendInfos);
	
	public abstract void updateAlarmsExtendInfos(String[] alarmIds,
			Map<String, String> extendInfos);

	/**
	 * alarmIds and the value array are parallel: the i-th value is written to the i-th alarm.
	 */
	public abstract void batchUpdateAlarmExtendInfos(String[] alarmIds, 
			String id, String[] values);
	
	/**
	 * The i-th inner array holds one value per entry of the id array, in the same order, for the
	 * i-th alarm.
	 */
	public abstract void batchUpdateAlarmExtendInfos(String[] alarmIds, 
			String[] ids, String[][] values);

	public abstract String buildConditionSQL(String extendId,
			String condition, List<AlarmManagerImpl.InsertStatementAction> actions);
	
	public abstract void batchUpdateAlarmExtendInfosByExtend(String condiId, String[] condiValues, 
			String extendId, String[] extendValues);
	
	/**
	 * Adds the given numbers to the stored column values instead of replacing them.
	 */
	public void updateAlarmsExtendInfosForTimes(String[] alarmIds, Map<String, String> extendInfos);
	
}
