package com.ai.toptea.sysm.fm.track;

import com.ai.toptea.sysm.fm.AlarmManager;

import java.util.List;
import java.util.TreeMap;

/**
 * <p>Title: 告警跟踪</p>
 */
public interface AlarmTrackManager {

	/**
	 * 功能：获取模式
	 * @return  int
	 */
	public int getMode();
	
	/**
	 * 功能：获取告警跟踪(历史)记录
	 * @param alarmId    告警ID
	 */
	public List<AlarmTrackInfo> getAlarmTrack(String alarmId);

	/**
	 * 功能：获取告警跟踪(历史)信息
	 * @param alarmId    告警ID
	 * @param operation  操作
	 */
	public List<AlarmTrackInfo> getAlarmTrack(String alarmId, int operation);
    
    /**
     * 功能：获取告警操作记录数量
     */
    public int getAlarmTrackCount(String alarmId, int operation);
    
    /**
     * 功能：分页加载告警操作记录
     */
    public List<AlarmTrackInfo> getAlarmTrack(String alarmId, int operation, int page, int pageSize);
    
	/**
	 * 功能：保存告警跟踪(历史)信息
	 * @param track      跟踪(历史)信息
	 */
	public void    saveAlarmTrack(AlarmTrackInfo track);
    
    /**
     * 功能：保存告警跟踪(历史)信息
     */
    public void    saveAlarmTrack(List<AlarmTrackInfo> tracks);
    
	/**
	 * 功能：设置告警管理器
	 * @param manager 告警管理器
	 */
	public void setAlarmManager(AlarmManager manager);
    
    /**
     * 功能：获取全部操作描述
     */
    public TreeMap<Integer, String> getAllOperations();
    
    /**
     * 功能：注册自定义操作描述
     */
    public void registerCustomOperation(Integer operation, String desc);
}
