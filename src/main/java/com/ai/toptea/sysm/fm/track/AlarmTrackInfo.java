/*
 * Describes one tracking record of a change to an alarm or forecast. It records which attribute
 * changed, the old and new values, and the operation, rule and operator involved. The OP_
 * constants are operation codes grouped by tens: raising, uniting, grade redefinition, ack status,
 * merging and others. The ATTRIBUTE_ constants index into ATTRIBUTE_NAMES. A static lookup scans
 * an alarm's track list for the old value recorded by one family of operations.
 */
package com.ai.toptea.sysm.fm.track;

import com.ai.toptea.sysm.fm.AlarmInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * ATTRIBUTE_NAMES holds ten names, and each ATTRIBUTE_ constant from 0 to 9 is the index of its
 * own name. So ATTRIBUTE_SOURCE, 9, is the last entry even though it is declared fifth. A new
 * attribute needs an appended name and the next index.
 */
public class AlarmTrackInfo {
	/** 未知操作 */
	public static final int OP_ALERT_BY_UNKNOWN = 0;
	/** 由阙值触发产生 */
	public static final int OP_ALERT_BY_THRESHOLD = 1;
	/** 由被测对象的Agent触发产生 */
	public static final int OP_ALERT_BY_AGENT = 2;
	/** 由应用程序触发产生 */
	public static final int OP_ALERT_BY_APPLICATION = 3;
    /** 由结论触发产生 */
    public static final int OP_ALERT_BY_CONCLUDE = 4;
    /** 由趋势触发产生 */
    public static final int OP_ALERT_BY_TREND = 5;
    /** 由登记错误产生 */
    public static final int OP_ALERT_BY_REGISTER_MISS = 6;
	/** 由确认编码归并 */
	public static final int OP_UNITE_BY_CASEID = 10;
    /** 由内容归并 */
    public static final int OP_UNITE_BY_CONTENT = 11;
    /** 由关键字归并 */
    public static final int OP_UNITE_BY_KEYWORD = 12;
    /** 级别重定义（系统自动） */
    public static final int OP_GRADE_REDEFINE_NORAML = 20;
    /** 级别重定义（因重复次数自动） */
    public static final int OP_GRADE_REDEFINE_REPEAT_COUNT = 21;
    /** 级别重定义（因处理时长自动） */
    public static final int OP_GRADE_REDEFINE_DEAL_TIME = 22;
    /** 级别重定义（手工） */
    public static final int OP_GRADE_REDEFINE_MANUAL = 29;
    /** 汇总告警数量 */
    public static final int OP_CONCLUDE_ALARM_COUNT = 30;
    /** 确认：是 */
    public static final int OP_ACK_STATUS_YES = 40;
    /** 确认：否 */
    public static final int OP_ACK_STATUS_NO = 41;
    /** 确认：不予 */
    public static final int OP_ACK_STATUS_MISS = 42;
    /** 确认：不必 */
    public static final int OP_ACK_STATUS_NOT_ACK = 43;
	/** 销号 */
	public static final int OP_DISCHARGE_ALARM = 50;
	/** 由ignore被恢复 */
	public static final int OP_IGNORE_RECOVER = 60;
	/** 由mo状态为ignore屏蔽并恢复 */
	public static final int OP_IGNORE_BY_MO_STATE = 61;
	/** 由订阅规则订阅 */
	public static final int OP_SUBSCRIBE_BY_RULE = 70;
	/** 由手工订阅 */
	public static final int OP_SUBSCRIBE_BY_MANUAL = 71;
	/** 由主告警被合并 */
	public static final int OP_MERGE_MAIN = 80;
	/** 由附属告警被合并 */
	public static final int OP_MERGE_ATTACH = 81;
	/** 由单条告警合并 */
	public static final int OP_MERGE_SINGLE = 82;
	/** 由告警转发 */
	public static final int OP_TRANSMIT      = 90;
    /** 处理意见 */
	public static final int OP_COMMENT   = 100;
	
	/** 告警属性中文名称 */
    public static final String[] ATTRIBUTE_NAMES = {"级别","活动状态","确认状态","类别","类型","工单状态","告警对象","前转状态","处理意见","来源"};
	/** 属性：级别 */
	public static final int ATTRIBUTE_GRADE = 0;
	/** 属性：状态 */
	public static final int ATTRIBUTE_STATE = 1;
	/** 属性：是否确认 */
	public static final int ATTRIBUTE_ACK_STATUS = 2;
	/** 属性：类别 */
	public static final int ATTRIBUTE_CATEGORY = 3;
	/** 属性：来源 */
	public static final int ATTRIBUTE_SOURCE = 9;
	/** 属性：类型 */
	public static final int ATTRIBUTE_TYPE = 4;
	/** 属性：工单状态 */
	public static final int ATTRIBUTE_WORK_STATUS   = 5;
	/** 属性：归属对象id */
	public static final int ATTRIBUTE_MO = 6;
	/** 属性：前转状态 */
	public static final int ATTRIBUTE_TRANSMIT_STATUS = 7;
	/** 属性：处理意见 */
	public static final int ATTRIBUTE_COMMENT   = 8;
	
	/** ID */
	private long id;
	/** 告警/预警ID */
	private String alarmId;
	/** 告警/预警历史ID */
	private String detailId;
	/** 记录的日期 */
	private Date recordTime;
	/** 属性 */
	private int attribute;
	/** 旧值 */
	private String oldValue;
	/** 新值 */
	private String newValue;
	/** 操作 */
	private int operation;
	/** 规则ID */
	private String ruleId;
	/** 规则策略（序列化） */
	private String ruleStrategy;
	/** 操作员ID */
	private String operatorId;
	/** 备注 */
	private String remark;
			
	/**
	 * Leaves every field at its default, numbers 0 and references null. An unset operation
	 * therefore reads as OP_ALERT_BY_UNKNOWN, and an unset attribute as ATTRIBUTE_GRADE.
	 */
	public AlarmTrackInfo() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public String getDetailId() {
		return detailId;
	}

	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}

	public int getAttribute() {
		return attribute;
	}

	public void setAttribute(int attribute) {
		this.attribute = attribute;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleStrategy() {
		return ruleStrategy;
	}

	public void setRuleStrategy(String ruleStrategy) {
		this.ruleStrategy = ruleStrategy;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	/** 按事件类型在跟踪记录中查找相应操作的旧值 */
	public static String getAlarmAttributeOldValue(AlarmInfo alarm, int eventType) {
		// Scans the track list in stored order and returns the old value of the first record whose
		// operation is in the family that eventType picks. It returns null if the list is null or
		// empty, if nothing matches, or if eventType is none of 8, 2, 10 or 11.
		List<AlarmTrackInfo> trackList = alarm.getTrackList();
		if (trackList == null || trackList.size() == 0) {
			return null;
		}
		for (int i = 0; i < trackList.size(); i++) {
			AlarmTrackInfo trackInfo = trackList.get(i);
			int operation = trackInfo.getOperation();
			// Example: with operations [10, 40], eventType 8 skips the first record and returns
			// the second record's old value, while eventType 2 returns the first record's old
			// value.
			if (eventType == 8) {
				if (operation == OP_ACK_STATUS_NOT_ACK
						|| operation == OP_ACK_STATUS_YES
						|| operation == OP_ACK_STATUS_NO
						|| operation == OP_ACK_STATUS_MISS) {
					return trackInfo.getOldValue();
				}
			}
			if (eventType == 2) {
				if (operation == OP_UNITE_BY_CASEID
					|| operation == OP_UNITE_BY_CONTENT
					|| operation == OP_UNITE_BY_KEYWORD) {
					return trackInfo.getOldValue();
				}
			}
			if (eventType == 10) {
				if (operation == OP_TRANSMIT) {
					return trackInfo.getOldValue();
				}
			}
			if (eventType == 11) {
				if (operation == OP_MERGE_ATTACH
					|| operation == OP_MERGE_MAIN
					|| operation == OP_MERGE_SINGLE) {
					return trackInfo.getOldValue();
				}
			}
		}
		// A matching record whose old value is null also yields null, so callers cannot tell it
		// apart from no match.
		return null;
	}
	
	/**
	 * Prints the start of today and of tomorrow in local time. Milliseconds stay as read from the
	 * clock, but the pattern does not show them.
	 */
	public static void main(String[] args) {
        Calendar currentDay = Calendar.getInstance();
        currentDay.set(Calendar.HOUR_OF_DAY, 0);
        currentDay.set(Calendar.MINUTE, 0);
        currentDay.set(Calendar.SECOND, 0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println(sdf.format(currentDay.getTime()));
        // add rolls over month and year ends, so on the last day of a month it gives the first day
        // of the next month.
        currentDay.add(Calendar.DAY_OF_MONTH, 1);
        System.out.println(sdf.format(currentDay.getTime()));
	}
}
