/*
 * Base class for alarm preprocessing plugins. A subclass transforms an EventInfo array and
 * supplies trackable operation names keyed by integer. It also carries a priority. Injecting the
 * manager through the final setter also registers the plugin with that manager.
 */
package com.ai.toptea.sysm.fm.plugin;

import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.EventInfo;

import java.util.TreeMap;

/**
 * 告警前处理插件
 * 
 *
 */
public abstract class AlarmPreprocessPlugin {

	/**
	 * 插件的优先级
	 */
	protected int priority;
	
	/**
	 * 告警管理器组件
	 */
	protected AlarmManager alarmManager;
	
	/**
	 * 给定的事件进行前处理,将处理过的告警事件返回<br>
	 * 各个插件抽象类需要实现此方法<br>
	 * 
	 * @param eventInfos 需要处理的事件集合
	 * @return 已经处理过的告警事件
	 */
	public abstract EventInfo[] preprocess(EventInfo[] eventInfos);
	
	/**
	 * 获取事件前处理时可跟踪的自定义操作名称<br>
	 * 前处理的插件可以通过此方法决定可跟踪的操作
	 * 
	 * @return 操作名称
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
		// The field is set before registration, so the plugin already holds its manager when
		// addAlarmPreprocessPlugin runs.
		this.alarmManager = alarmManager;
		
		// 注册插件到告警管理器中
		this.alarmManager.addAlarmPreprocessPlugin(this);
	}
}
