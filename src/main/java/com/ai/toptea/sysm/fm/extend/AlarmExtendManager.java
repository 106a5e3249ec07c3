package com.ai.toptea.sysm.fm.extend;

import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManagerImpl;

import java.util.List;
import java.util.Map;

/**
 * Reads alarm extension field definitions and writes their values into columns of alarm rows.
 */
public abstract interface AlarmExtendManager {
	
	public abstract AlarmExtendDefine getAlarmExtendDefine(String paramString);

	public abstract AlarmExtendDefine[] getAllAlarmExtendDefines();

	public abstract AlarmExtendModel getAlarmExtendModel(String paramString);

	public abstract AlarmExtendDefine[] getAutoSetAlarmExtendDefines(
			boolean paramBoolean);

	public abstract void autoSetAlarmExtendInfos(AlarmInfo paramAlarmInfo,
			boolean paramBoolean);

	public abstract void updateAlarmExtendInfo(String paramString1,
			String paramString2, String paramString3);
	
	public abstract void updateAlarmExtendInfos(String paramString,
			Map<String, String> paramMap);
	
	public abstract void updateAlarmsExtendInfos(String[] paramString,
			Map<String, String> paramMap);

	/**
	 * alarmIds and the value array are parallel: the i-th value is written to the i-th alarm.
	 */
	public abstract void batchUpdateAlarmExtendInfos(String[] paramArrayOfString1, 
			String paramString, String[] paramArrayOfString2);
	
	/**
	 * The i-th inner array holds one value per entry of the id array, in the same order, for the
	 * i-th alarm.
	 */
	public abstract void batchUpdateAlarmExtendInfos(String[] paramArrayOfString1, 
			String[] paramArrayOfString2, String[][] paramArrayOfString3);

	public abstract String buildConditionSQL(String paramString1,
			String paramString2, List<AlarmManagerImpl.InsertStatementAction> paramList);
	
	public abstract void batchUpdateAlarmExtendInfosByExtend(String paramString1, String[] paramArrayOfString1, 
			String paramString2, String[] paramArrayOfString2);
	
	/**
	 * Adds the given numbers to the stored column values instead of replacing them.
	 */
	public void updateAlarmsExtendInfosForTimes(String[] alarmIds, Map<String, String> extendInfos);
	
}
