package com.ai.toptea.sysm.fm;

/**
 * <p>Title:AlarmCallback</p >
 * <p>Description:告警回调接口</p >
 */
public interface AlarmCallback {

	/**
	 * @param event	触发告警事件
	 */
	public void call(AlarmEventObject event);
	
}
