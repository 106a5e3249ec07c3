package com.ai.toptea.sysm.fm.plugin;

import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManager;

import java.util.TreeMap;

/**
 * 告警后处理插件
 * 
 *
 */
public abstract class AlarmProcessPlugin {

	/**
	 * 插件的优先级
	 */
	protected int priority;
	
	/**
	 * 告警管理器组件
	 */
	protected AlarmManager alarmManager;
	
	/**
	 * 对给定的告警事件进行后处理<br>
	 * 各个插件抽象类需要实现此方法<br>
	 * 
	 * @param alarmInfo 需要后处理的告警事件
	 * @return 已经被插件处理过的告警事件
	 */
	public abstract AlarmInfo process(AlarmInfo alarmInfo);
	
	
	/**
	 * 对告警公共事件处理逻辑<br>
	 * @param alarmInfo
	 */
	public abstract void afterProcess(AlarmInfo[] alarmInfo);
	
	/**
	 * 获取事件后处理时可跟踪的自定义操作名称<br>
	 * 插件可以通过此方法决定可跟踪的操作
	 * 
	 * @return 返回可跟踪操作
	 */
	public abstract TreeMap<Integer, String> getTrackOperations();
	
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * 将插件注入到程序中<br>
	 * 
	 * @param alarmManager
	 */
	public final void setAlarmManager(AlarmManager alarmManager) {
		// Setting the manager also registers this plugin for post-processing, so a null manager
		// throws NullPointerException here. Being final, subclasses cannot bypass this
		// registration.
		this.alarmManager = alarmManager;
		
		// 注册插件到告警管理器中
		this.alarmManager.addAlarmProcessPlugin(this);
	}
}
