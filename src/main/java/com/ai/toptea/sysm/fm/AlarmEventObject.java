/*
 * Carries one alarm notification: an event type taken from the constants below, an untyped message
 * payload, and a discharge kind telling manual from system clearing. Two flags, both true by
 * default, let a handler turn off SMS sending or forwarding for just this event. A non-empty test
 * id marks the event as a test.
 */
package com.ai.toptea.sysm.fm;

import java.util.EventObject;

/**
 * <p>Title:AlarmEventObject</p >
 * <p>Description:告警事件对象</p >
 */
public class AlarmEventObject extends EventObject{
	
	// 事件类型
	private int type;
	// 事件消息
	private Object message;
	// 人工或系统解除标识
	private int dischargeType;
	
	/**
	 * Event type codes, read back through getType; the numbering skips 5 and 6.
	 */
	public static final int ADD				= 0;	// 告警增加
	public static final int REMOVE			= 1;	// 告警移除
	public static final int UPDATE			= 2;	// 告警级别变化
	public static final int MORE			= 3;	// 未知信息
	public static final int UPDATE_DETAIL	= 4;	// 告警明细信息更新
	public static final int UPGRADE			= 7;	// 告警升级
	public static final int CONFIRM			= 8;	// 告警确认
	public static final int SUBSCRIBE		= 9;	// 订阅事件
	public static final int TRANSMIT		= 10;	// 转发事件
	public static final int MERGE			= 11;	// 告警合并
	/**
	 * Discharge kinds; the three-argument constructor always stores DISCHARGE_UNKNOWN.
	 */
	public static final int DISCHARGE_UNKNOWN = 0;
	public static final int DISCHARGE_MANNUAL = 1;
	public static final int DISCHARGE_SYSTEM = 2;

	private boolean doSendSMS = true;// 添加处理短信标识
	private boolean doTransmit = true;// 转发标识
	
	private String testId;
	
	public AlarmEventObject(Object source, int type, Object message) {
		super(source);
		this.type = type;
		this.message = message;
		this.dischargeType = DISCHARGE_UNKNOWN;
	}

	public AlarmEventObject(Object source, int type,Object message,int dischargeType) {
		super(source);
		this.type = type;
		this.message = message;
		this.dischargeType = dischargeType;
	}

	public int getType() {
		return type;
	}

	public Object getMessage() {
		return message;
	}
	
	public int getDischargeType()
	{
		return dischargeType;
	}

	public boolean isDoSendSMS() {
		return doSendSMS;
	}

	public void setDoSendSMS(boolean doSendSMS) {
		this.doSendSMS = doSendSMS;
	}

	public boolean isDoTransmit() {
		return doTransmit;
	}

	public void setDoTransmit(boolean doTransmit) {
		this.doTransmit = doTransmit;
	}
	
	public String getTestId() {
		return testId;
	}

	public void setTestId(String testId) {
		this.testId = testId;
	}

	/**
	 * Null and "" both count as not a test; any other id, even a single space, counts as a test.
	 */
	public boolean isTest() {
		if (testId != null && testId.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

}
