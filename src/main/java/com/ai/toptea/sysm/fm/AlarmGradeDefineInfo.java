package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.cm.filter.AttrCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>Title: AlarmGradeDefineInfo</p>
 * <p>Description:告警升级规则信息</p>
 */
public class AlarmGradeDefineInfo {

	/**
	 * Starts empty and stays empty for a rule that is being added.
	 */
	private String ruleId = "";			// 规则编码,在增加规则时为空

	private String moId = "";			// 资源ID

	private String type = "";			// 规则类型（设备&部件）

	private String caption = "";			// 规则简述(具体设备&部件描述)

	private String checkTime = "";		// 告警测试时间

	/**
	 * Kept in step with iOriginalGrades only through setOriginalGrades; assigning the string any
	 * other way leaves the array stale.
	 */
	private String originalGrades = "";	// 对应的源告警等级(例:1;2;3;4)
	
	/**
	 * Null until setOriginalGrades receives a non-empty string.
	 */
	private int[] iOriginalGrades;

	private String source = "";			// 告警来源
	
	private String code = "";
	
	private String alarmContent = "";	// 对应的源告警信息内容
	
	private boolean regExpr;
	
	private boolean includeChildren;
	
	/**
	 * Null until set; callers must check before iterating.
	 */
	private	List<AlarmGradeStrategyInfo>  strategys = null; 
	
	private Integer state = null;		// 规则的启停状态
	
	/**
	 * -1 is the default mapped grade.
	 */
	private Integer mapGrade = new Integer(-1);// 对应的映射等级
	
	private String userId = "";			// 用户ID

	private Integer priority = new Integer(0);	// 规则优先级

	private Date recordTime = null;		// 规则录入时间
	
	private String remark;
	
	private int relative_define;
	
	private String attrConditions;
	
	/**
	 * Starts as an empty list; setAttrConditions does not parse into it, so the string and the
	 * list are filled independently.
	 */
	private List<AttrCondition> attrConditionList = new ArrayList<AttrCondition>();
	
	/**
	 * Values 0 to 4 are the only ones getTypeDesc names.
	 */
	public static final int TYPE_REPEAT_COUNT 	= 0;		// 按重复次数升级

	public static final int TYPE_ALARM_COUNT	= 1;		// 按告警数量升级

	public static final int TYPE_DEAL_TIME		= 2;		// 按处理时限升级

	public static final int TYPE_TIME_REPEAT	= 3;		// 按时间次数升级
	
	public static final int TYPE_TIME_COUNT		= 4;		// 按时间数量升级
	
	/**
	 * @Function: getRuleId
	 * @Description: 获取规则编码
	 * 
	 * @return: String 规则编码
	 */
	public String getRuleId() {
		return ruleId;
	}
	/**
	 * @Function: setRuleId
	 * @Description: 设置规则编码
	 * 
	 * @param ruleId:规则编码
	 * @return: void
	 */
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
	/**
	 * @Function: getMoId
	 * @Description:获取资源ID
	 * 
	 * @return: String 资源ID 
	 */
	public String getMoId() {
		return moId;
	}
	/**
	 * @Function: setMoId
	 * @Description:设置资源ID 
	 * 
	 * @param moId: 资源ID
	 * @return: void
	 */
	public void setMoId(String moId) {
		this.moId = moId;
	}
	/**
	 * @Function: getType
	 * @Description: 获取规则类型（设备&部件）
	 * 
	 * @return: String 规则类型
	 */
	public String getType() {
		return type;
	}
	/**
	 * @Function: setType
	 * @Description:设置规则类型（设备&部件）
	 * 
	 * @param type: 规则类型
	 * @return: void
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @Function: getOriginalGrades
	 * @Description: 获取告警源告警等级
	 * 
	 * @return: String 告警源告警等级
	 */
	public String getOriginalGrades() {
		return originalGrades;
	}
	/**
	 * @Function: setOriginalGrades
	 * @Description: 设置告警源告警等级
	 * 
	 * @param originalGrades:  告警源告警等级
	 * @return: void
	 */
	public void setOriginalGrades(String originalGrades) {
		// Splits on ';' and parses each part, e.g. "1;2;3" gives {1, 2, 3} and "1;2;" gives {1, 2}
		// because split drops trailing empties. "1;;2" or " 2" throws NumberFormatException; by
		// then the string field is already updated and the array is replaced and filled with zeros
		// from the bad part on.
		this.originalGrades = originalGrades;
		// Null or empty input keeps the previous int array unchanged, not cleared.
		if (originalGrades != null && originalGrades.length()>0){
			String[] strGrades = originalGrades.split(";");
			iOriginalGrades = new int[strGrades.length];
			for (int i=0;i<strGrades.length;i++) {
				iOriginalGrades[i] = Integer.parseInt(strGrades[i]);
			}
		}
	}
	/**
	 * @Function: getAlarmContent
	 * @Description: 获取源告警信息内容
	 * 
	 * @return: String 源告警信息内容
	 */
	public String getAlarmContent() {
		return alarmContent;
	}
	/**
	 * @Function: setAlarmContent
	 * @Description: 设置源告警信息内容
	 * 
	 * @param alarmContent: 源告警信息内容
	 * @return: void
	 */
	public void setAlarmContent(String alarmContent) {
		this.alarmContent = alarmContent;
	}
	/**
	 * @Function: getCaption
	 * @Description: 获取规则简述
	 * 
	 * @return: String 规则简述
	 */
	public String getCaption() {
		return caption;
	}
	/**
	 * @Function: setCaption
	 * @Description: 设置规则简述
	 * 
	 * @param caption: 规则简述
	 * @return: void
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}
	/**
	 * @Function: getCheckTime()
	 * @Description: 获取告警测试时间
	 * 
	 * @return: String 告警测试时间
	 */
	public String getCheckTime() {
		return checkTime;
	}
	/**
	 * @Function: setCheckTime()
	 * @Description: 设置告警测试时间
	 * 
	 * @param checkTime: 告警测试时间
	 * @return: void
	 */
	public void setCheckTime(String checkTime) {
		this.checkTime = checkTime;
	}
	/**
	 * @Function: getState
	 * @Description: 获取规则状态
	 * 
	 * @return: Integer 规则状态
	 */
	public Integer getState() {
		return state;
	}
	/**
	 * @Function: setState
	 * @Description: 设置规则状态
	 * 
	 * @param state: 规则状态
	 * @return: void
	 */
	public void setState(Integer state) {
		this.state = state;
	}
	/**
	 * @Function: isRegExpr
	 * @Description: 检验是否合法表达式
	 * 
	 * @return: boolean true:合法表达式 false:非法表达式
	 */
	public boolean isRegExpr() {
		return regExpr;
	}
	/**
	 * @Function: setRegExpr
	 * @Description: 设置表达式是否合法
	 * 
	 * @param regExpr: true:合法表达式 false:非法表达式
	 * @return: void
	 */
	public void setRegExpr(boolean regExpr) {
		this.regExpr = regExpr;
	}
	
	public boolean isIncludeChildren() {
		return includeChildren;
	}
	public void setIncludeChildren(boolean includeChildren) {
		this.includeChildren = includeChildren;
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	
	public Integer getMapGrade() {
		return mapGrade;
	}
	public void setMapGrade(Integer mapGrade) {
		this.mapGrade = mapGrade;
	}
	public List<AlarmGradeStrategyInfo> getStrategys() {
		return strategys;
	}
	/**
	 * Does not set ownerRule on the given strategies; the caller must link each strategy back to
	 * this rule.
	 */
	public void setStrategys(List<AlarmGradeStrategyInfo> strategys) {
		this.strategys = strategys;
	}
	/**
	 * @Function: getUserId
	 * @Description: 获取用户ID 
	 * 
	 * @return: String 
	 */
	public String getUserId() {
		return userId;
	}
	/**
	 * @Function: setUserId
	 * @Description: 设置用户ID
	 * 
	 * @param userId: 用户ID
	 * @return: void
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * @Function: getPriority
	 * @Description: 获取规则优先级
	 * 
	 * @return: Integer 规则优先级
	 */
	public Integer getPriority() {
		return priority;
	}
	/**
	 * @Function: setPriority
	 * @Description: 设置规则优先级
	 * 
	 * @param priority: 规则优先级
	 * @return: void
	 */
	public void setPriority(Integer priority) {
		this.priority = priority;
	}
	/**
	 * @Function: getRecordTime
	 * @Description: 获取规则录入时间
	 * 
	 * @return: Date 规则录入时间
	 */
	public Date getRecordTime() {
		return recordTime;
	}
	/**
	 * @Function: setRecordTime
	 * @Description: 设置规则录入时间
	 * 
	 * @param recordTime: 规则录入时间
	 * @return: void
	 */
	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}
	/**
	 * @Function: getTypeDesc
	 * @Description: 根据升级类型获取对应的描述
	 * 
	 * @param type: 升级类型
	 * @return: String 对应的描述
	 */
	public static String getTypeDesc(int type){
		// Any value outside 0 to 4, including the -1 default of AlarmGradeStrategyInfo.strategy,
		// falls to the no-strategy text.
		switch(type){
			case TYPE_REPEAT_COUNT :
				return "按重复次数升级";
			case TYPE_ALARM_COUNT :  
				return "按告警数量升级";
			case TYPE_DEAL_TIME :
				return "按处理时限升级";
			case TYPE_TIME_REPEAT :
				return "按时间次数升级";
			case TYPE_TIME_COUNT :
				return "按时间数量升级";
			default :
				return "不采用任何策略:";
		}
	}
	
	/**
	 * Returns the internal array itself, so changes by the caller affect this rule; null until
	 * setOriginalGrades receives a non-empty string.
	 */
	public int[] getIntOriginalGrades() {
		return iOriginalGrades;
	}
	
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public int getRelative_define() {
		return relative_define;
	}
	public void setRelative_define(int relative_define) {
		this.relative_define = relative_define;
	}
	
	/**
	 * Returns the live list, so additions by the caller change this rule.
	 */
	public List<AttrCondition> getAttrConditionList() {
		return attrConditionList;
	}
	public void setAttrConditionList(List<AttrCondition> attrConditionList) {
		this.attrConditionList = attrConditionList;
	}

	public String getAttrConditions() {
		return attrConditions;
	}
	/**
	 * Stores the text only; attrConditionList is not rebuilt from it.
	 */
	public void setAttrConditions(String attrConditions) {
		this.attrConditions = attrConditions;
	}
}
