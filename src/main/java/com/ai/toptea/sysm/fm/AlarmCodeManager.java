package com.ai.toptea.sysm.fm;

import java.util.Collection;
import java.util.List;

/**
 * <p>Title:AlarmCodeManager</p>
 * <p>Description:
 * 告警代码管理接口
 * </p>
 */

public interface AlarmCodeManager {

	/**
	 * 保存或更新告警代码。
	 * @param code
	 */
	public void saveOrUpdateAlarmCode(AlarmCodeInfo code);
	
	/**
	 * 删除告警代码。
	 * @param id
	 */
	public void removeAlarmCode(String id);
	
	/**
	 * 获取告警代码。
	 * @param id
	 * @return
	 */
	public AlarmCodeInfo getAlarmCode(String id);
	
	/**
	 * 获取所有告警代码。
	 * @return 告警代码集合
	 */
	public Collection findAllAlarmCodes();
	
	/**
	 * 对告警代码进行注册。
	 * @param alarms 告警数组
	 */
	public void registerAlarmCodes(AlarmInfo[] alarms);
	
	/**
	 * 获取告警代码对应告警信息
	 * @param paths 对象路径
	 * @param matchTypeCodes 根据对象类型的告警建议
	 * @param matchMoCodes 根据对象的告警建议
	 */
	public void fetchAlarmCodes(String[] paths, List matchTypeCodes,
			List matchMoCodes);
	
	/**
	 * Overload of the three-argument lookup below; it takes the alarm itself rather than its
	 * source, code and content.
	 */
	public List getAlarmAdvices(AlarmInfo alarm);
	
	/**
	 * 获取故障建议信息
	 * @param source
	 * @param code
	 * @param content
	 * @return
	 */
	public List getAlarmAdvices(String source,String code,String content);
	
	/**
	 * Mode is a bare int; this interface defines no named values for it.
	 */
	public int getMode();
	
}
