/*
 * Holds the optional criteria for an alarm query in one mutable bean, and each getter returns the
 * stored value for the query code to read. Criteria come in several forms: identifier arrays,
 * grade and ack-status selections, paging, free-form SQL with parameters, and time bounds. A time
 * bound is either an absolute value or a relative "last N units" pair that the interval getters
 * turn into milliseconds. Some accessors are derived views over shared fields. setHistory and
 * isHistory share state, setIgnore and isIgnore share type, and the single and array ack-status
 * accessors share ackStatusArray. clone copies the arrays and the parameter list so a copy can be
 * edited apart from its source, and toString prints a subset for logging.
 */
package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.cm.filter.AttrCondition;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 告警筛选条件
 */
public class AlarmFilterInfo implements Cloneable, Serializable{
	private static final long serialVersionUID = 1L;
	private String source;// 告警源
	private String code; // 告警码
	private long startTime;// 开始时间
	private long endTime;// 结束时间
	private Integer grade;// 告警级别
	private String gradeOper;// 告警级别运算符
	private int[] grades;// 告警级别集合
	private boolean isOriginalGrade = false;// 是否查询原始级别
	private String alarmContent;// 告警内容
	private String workId;// 工单号
	private String[] moIds;// 资源对象编号
	private String[] paths;// 资源MO路径
	private String dischargeUser;// 清除用户
	private String[] caseIds;// 故障编号
	private String[] alarmIds;// 告警编号
	private Integer mainType;// 主告警归属
	private String ownerId;// 主告警编号
	/**
	 * Boxed so that null means "not paged"; isByAlarmIdOnly needs both position and length to be
	 * null, so any value, even 0, stops the by-id-only shortcut.
	 */
	private Integer position;// 分页查询开始位置
	private Integer length;// 每页记录数
	/**
	 * Has no initializer, so it starts at 0, which equals ALL_ALARM.
	 */
	private int isIncludeFwdAlarm;// 详见ALL_ALARM、NOT_INCLUDE_FWD_ALARM、FWD_ALARM_ONLY
	private String sid;
	/**
	 * Starts true, so attachments are included unless a caller turns them off.
	 */
	private boolean includeAttach=true;
	private int category = AlarmInfo.ALARM_CATEGORY_ALL;// 告警类型
	private int[] categories;
	private String orderBy;//排序字段
	/**
	 * A null value means no ack-status restriction. getAckStatus then reports
	 * AlarmInfo.ACK_STATUS_ALL, and setAckStatus(ACK_STATUS_ALL) sets it back to null.
	 */
	private int[] ackStatusArray;// 确认状态集合
	private String ackPerson;// 确认人员name
	private long ackTimeBegin;//确认时间
	private long ackTimeEnd;
	private long receiveTimeBegin;//告警接入时间
	private long receiveTimeEnd;
	/**
	 * Written as a boolean by setIgnore and read back by isIgnore. setType can store other codes,
	 * and isIgnore reports false for all of them.
	 */
	private int type = AlarmInfo.ALARM_TYPE_NORMAL;//忽略状态
	private Integer state = AlarmInfo.STATE_ACTIVE;// 告警状态：0 未归档；1 已归档。
	public static final int ALL_ALARM = 0;
	public static final int NOT_INCLUDE_FWD_ALARM = 1;
	public static final int FWD_ALARM_ONLY = 2;
	private int ignoreType = 61;// 忽略状态
	private String ignoreRule;// 忽略规则
	private String userId;// 用户Id
	private String[] workStatus;//工单状态
	private boolean workStatusIn = true;//true,包含在多个工单状态以内的告警；false不包含在多个工单状态以内的
	private String[] excludePaths;//排除的节点
	private String customSql;//用户自定义sql条语句
	/**
	 * Kept next to customSql, the statement these values are bound to. clone rebuilds this list
	 * and copies only its Timestamp elements.
	 */
	private List<Object> customValues;//用户自定义sql条语句参数
	private String testId;//性能预警Id
	private String moState;
	private String[] moTypes;
	
	/**
	 * @return the moState
	 */
	public String getMoState() {
		return moState;
	}
	/**
	 * @param moState the moState to set
	 */
	public void setMoState(String moState) {
		this.moState = moState;
	}

	public static final int TIME_UNIT_HOUR = 0;
	public static final int TIME_UNIT_DAY = 1;
	public static final int TIME_UNIT_MINUTE =2;
	public static final String TIME_UNIT_HOUR_STR = "H";
	public static final String TIME_UNIT_DAY_STR = "D";
	public static final String TIME_UNIT_MINUTE_STR ="M";
	private int occurTimeLastN;//最近n个单位
	/**
	 * With both fields left at 0 the unit reads as TIME_UNIT_HOUR, so getOccurTimeInterval returns
	 * 0 until a count is set.
	 */
	private int occurTimeUnit;//最近n个单位的单位。0小时，1天
	
	/**
	 * Each relative bound below pairs a count with a TIME_UNIT_* code. The matching get...Interval
	 * method multiplies the unit's seconds by the count and by 1000 to get milliseconds.
	 */
	private int firstOccurTimeBeginLastN;//最近n个单位
	private int firstOccurTimeBeginUnit;//产生时间开始，最近n个单位的单位
	private int firstOccurTimeEndLastN;//最近n个单位
	private int firstOccurTimeEndUnit;//产生时间结束,最近n个单位的单位
	
	private int lastOccurTimeBeginLastN;//最近n个单位
	private int lastOccurTimeBeginUnit;//上报时间开始，最近n个单位的单位
	private int lastOccurTimeEndLastN;//最近n个单位
	private int lastOccurTimeEndUnit;//上报时间结束,最近n个单位的单位
	
	private int dischargeTimeBeginLastN;//最近n个单位
	private int dischargeTimeBeginUnit;
	private int dischargeTimeEndLastN;//最近n个单位
	private int dischargeTimeEndUnit;
	
	private long dischargeTimeBegin;//清除告警开始时间
	private long dischargeTimeEnd;//清除时间结束
	
	private long firstOccurTimeBegin;
	private long firstOccurTimeEnd;
	private long firstAckTimeBegin;
	private long firstAckTimeEnd;
	private long lastOccurTimeBegin;
	private long lastOccurTimeEnd;

	/**
	 * Starts as "config", so resource nodes are matched in that mode unless setPathMode changes
	 * it.
	 */
	private String pathMode = "config";//资源节点的查询方式，config或data
	private int processStatus = -1;//派单状态
	private String moType;//设备类型
	private String typePath;//业务路径
	private Map<String, String> dimensions;//基础维度
	private Map<String, String> dimensionPaths;//业务维度路径
	private String fullCaption;//节点名称
	private String moDn;//MO ID
	private int transmitStatus = -1;
	private String performances;
	/**
	 * Starts as an empty list rather than null, so callers can add to it without a null check.
	 * clone does not copy it, so a copy and its source share one list.
	 */
	private List<AttrCondition> attrConditions = new ArrayList<AttrCondition>();
	private Map<String, String> extendConditions;//扩展维度筛选，key维度id
	private Map<String, String> responsibleMap;//责任人信息
	private int maxCount;//告警数量条件
	private int minCount;//告警数量条件
	/**
	 * clone passes this same object to the copy, so changes made through either filter's
	 * customFilter show up in both.
	 */
	private AlarmCustomFilter customFilter;//告警自定义筛选
	
	private String customTable;//自定义告警筛选表名
	
	public String getPerformances() {
		return performances;
	}
	public void setPerformances(String performances) {
		this.performances = performances;
	}
	public List<AttrCondition> getAttrConditions() {
		return attrConditions;
	}
	public void setAttrConditions(List<AttrCondition> attrConditions) {
		this.attrConditions = attrConditions;
	}
	public String getFullCaption() {
		return fullCaption;
	}
	public void setFullCaption(String fullCaption) {
		this.fullCaption = fullCaption;
	}
	public String getMoDn() {
		return moDn;
	}
	public void setMoDn(String moDn) {
		this.moDn = moDn;
	}
	public int getTransmitStatus() {
		return transmitStatus;
	}
	public void setTransmitStatus(int transmitStatus) {
		this.transmitStatus = transmitStatus;
	}
	public String getMoType() {
		return moType;
	}
	public void setMoType(String moType) {
		this.moType = moType;
	}
	public String getTypePath() {
		return typePath;
	}
	public void setTypePath(String typePath) {
		this.typePath = typePath;
	}
	public String getAlarmContent() {
		return alarmContent;
	}
	public void setAlarmContent(String alarmContent) {
		this.alarmContent = alarmContent;
	}
	public String[] getAlarmIds() {
		return alarmIds;
	}
	public void setAlarmIds(String[] alarmIds) {
		this.alarmIds = alarmIds;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getDischargeUser() {
		return dischargeUser;
	}
	public void setDischargeUser(String dischargeUser) {
		this.dischargeUser = dischargeUser;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public Integer getGrade() {
		return grade;
	}
	public void setGrade(Integer grade) {
		this.grade = grade;
	}
	public Integer getMainType() {
		return mainType;
	}
	/**
	 * Writes the same field as setMainType, so either setter sets the value that getMainType
	 * returns.
	 */
	public void setMain(Integer main) {
		this.mainType = main;
	}
	public Integer getLength() {
		return length;
	}
	public void setLength(Integer length) {
		this.length = length;
	}
	public String[] getMoIds() {
		return moIds;
	}
	public void setMoIds(String[] moIds) {
		this.moIds = moIds;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public String[] getPaths() {
		return paths;
	}
	public void setPaths(String[] paths) {
		this.paths = paths;
	}
	public Integer getPosition() {
		return position;
	}
	public void setPosition(Integer position) {
		this.position = position;
	}
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public String getWorkId() {
		return workId;
	}
	public String[] getCaseIds() {
		return caseIds;
	}
	public void setWorkId(String workId) {
		this.workId = workId;
	}
	public void setCaseIds(String[] caseIds) {
		this.caseIds = caseIds;
	}
	
	public boolean isHistory(){
		// Returns true only when state equals AlarmInfo.STATE_INACTIVE. Every other state code
		// counts as not history.
		if(state == AlarmInfo.STATE_INACTIVE){
			return true;
		}else{
			return false;
		}
	}
	
	public  void setHistory(boolean history){
		// false stores STATE_ACTIVE rather than null, which puts state back to its starting value.
		this.state = history?AlarmInfo.STATE_INACTIVE:AlarmInfo.STATE_ACTIVE;
	}
	
	public void setIgnore(boolean ignore){
		// true stores ALARM_TYPE_IGNORE and false stores ALARM_TYPE_NORMAL. Any other code set
		// earlier through setType is overwritten.
		this.type = ignore?AlarmInfo.ALARM_TYPE_IGNORE:AlarmInfo.ALARM_TYPE_NORMAL;
	}
	
	public boolean isIgnore(){
		if(this.type == AlarmInfo.ALARM_TYPE_IGNORE){
			return true;
		} else{
			return false;
		}
	}
	
	public int[] getGrades() {
		return grades;
	}

	public void setGrades(int[] grades) {
		this.grades = grades;
	}

	public void setMainType(Integer mainType) {
		this.mainType = mainType;
	}
	/**
	 * 判断该过滤条件是否只用告警id来查询，
	 * 即告警Ids非空，其它查询条件（含位置、条数）都为null或0
	 */
	public boolean isByAlarmIdOnly(){
		// An empty alarmIds array counts the same as null, and state 0 (the default) the same as
		// null. Fields outside this list are not checked, such
		// as grades, categories, the ack, receive, discharge and occur time ranges, and the maps.
		if(null == alarmIds || alarmIds.length==0){
			return false;
		}else if(this.source != null 
				|| this.caseIds != null	|| this.code != null
				|| this.startTime != 0 || this.endTime != 0	|| this.grade != null
				|| this.alarmContent != null 
				|| this.workId != null || (this.state != null && this.state.intValue() != AlarmInfo.STATE_ACTIVE)
				|| this.moIds != null || this.paths != null
				|| this.dischargeUser != null
				|| this.mainType != null || this.ownerId != null
				|| this.position != null || this.length != null ){
			// Example: one alarm id plus setPosition(0) lands here and returns false, because
			// position and length are checked against null, not against their values.
			return false;
		}else{
			return true;			
		}
	}
	
	
	public String getGradeOper() {
		return gradeOper;
	}
	public void setGradeOper(String gradeOper) {
		this.gradeOper = gradeOper;
	}
	/**
	 * Named like a boolean test but returns the int code, one of ALL_ALARM, NOT_INCLUDE_FWD_ALARM
	 * or FWD_ALARM_ONLY.
	 */
	public int isIncludeFwdAlarm() {
		return isIncludeFwdAlarm;
	}
	/**
	 * Both this setter and setIsIncludeFwdAlarm write the same field, and neither checks that the
	 * code is one of the three constants.
	 */
	public void setIncludeFwdAlarm(int fwdAlarmTag) {
		this.isIncludeFwdAlarm = fwdAlarmTag;
	}
	public void setIsIncludeFwdAlarm(int isIncludeFwdAlarm){
		this.isIncludeFwdAlarm = isIncludeFwdAlarm;
	}
	public boolean isOriginalGrade() {
		return isOriginalGrade;
	}
	public void setOriginalGrade(boolean isOriginalGrade) {
		this.isOriginalGrade = isOriginalGrade;
	}
	
	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
	

	/**
	 * Reports only the first element. An array {2, 3} set through setAckStatusArray reads back as
	 * 2, while null or an empty array reads as ACK_STATUS_ALL.
	 */
	public int getAckStatus() {
		if(ackStatusArray != null && ackStatusArray.length > 0){
			return ackStatusArray[0];
		}
		return AlarmInfo.ACK_STATUS_ALL;
	}
	
	/**
	 * Stores a one-element array for a single status. ACK_STATUS_ALL clears the array, so
	 * getAckStatus and getAckStatusArray agree on "no restriction".
	 */
	public void setAckStatus(int ackStatus) {
		if(ackStatus != AlarmInfo.ACK_STATUS_ALL){
			this.ackStatusArray = new int[] { ackStatus };
		}else{
			this.ackStatusArray = null;
		}
	}
	public boolean isIncludeAttach() {
		return includeAttach;
	}
	public void setIncludeAttach(boolean includeAttach) {
		this.includeAttach = includeAttach;
	}
	
	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
	public String getAckPerson() {
		return ackPerson;
	}

	public void setAckPerson(String ackPerson) {
		this.ackPerson = ackPerson;
	}

	public long getAckTimeBegin() {
		return ackTimeBegin;
	}

	public void setAckTimeBegin(long ackTimeBegin) {
		this.ackTimeBegin = ackTimeBegin;
	}

	public long getAckTimeEnd() {
		return ackTimeEnd;
	}

	public void setAckTimeEnd(long ackTimeEnd) {
		this.ackTimeEnd = ackTimeEnd;
	}

	public long getReceiveTimeBegin() {
		return receiveTimeBegin;
	}

	public void setReceiveTimeBegin(long receiveTimeBegin) {
		this.receiveTimeBegin = receiveTimeBegin;
	}

	public long getReceiveTimeEnd() {
		return receiveTimeEnd;
	}

	public void setReceiveTimeEnd(long receiveTimeEnd) {
		this.receiveTimeEnd = receiveTimeEnd;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIgnoreType() {
		return ignoreType;
	}

	public void setIgnoreType(int ignoreType) {
		this.ignoreType = ignoreType;
	}

	public String getIgnoreRule() {
		return ignoreRule;
	}

	public void setIgnoreRule(String ignoreRule) {
		this.ignoreRule = ignoreRule;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String[] getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(String[] workStatus) {
		this.workStatus = workStatus;
	}

	public boolean isWorkStatusIn() {
		return workStatusIn;
	}
	public void setWorkStatusIn(boolean workStatusIn) {
		this.workStatusIn = workStatusIn;
	}
	public String getCustomSql() {
		return customSql;
	}

	public void setCustomSql(String customSql) {
		this.customSql = customSql;
	}

	public List<Object> getCustomValues() {
		return customValues;
	}

	public void setCustomValues(List<Object> customValues) {
		this.customValues = customValues;
	}

	public String[] getExcludePaths() {
		return excludePaths;
	}

	public void setExcludePaths(String[] excludePaths) {
		this.excludePaths = excludePaths;
	}
	
	public int getOccurTimeLastN() {
		return occurTimeLastN;
	}

	public void setOccurTimeLastN(int occurTimeLastN) {
		this.occurTimeLastN = occurTimeLastN;
	}

	public int getOccurTimeUnit() {
		return occurTimeUnit;
	}

	public void setOccurTimeUnit(int occurTimeUnit) {
		this.occurTimeUnit = occurTimeUnit;
	}

	public long getOccurTimeInterval(){
		// Any unit other than TIME_UNIT_DAY is taken as an hour here, TIME_UNIT_MINUTE included,
		// unlike getUnitInterval. Example: unit 1 and N = 3 gives 86400 * 3 * 1000 = 259200000 ms.
		// The seconds product is int arithmetic, so it is exact only while it fits in an int, up
		// to 24855 days, before the 1000L factor widens it to long.
		return (occurTimeUnit == TIME_UNIT_DAY ? 24*3600:3600)*occurTimeLastN*1000L;
	}

	public int getDischargeTimeBeginLastN() {
		return dischargeTimeBeginLastN;
	}

	public void setDischargeTimeBeginLastN(int dischargeTimeBeginLastN) {
		this.dischargeTimeBeginLastN = dischargeTimeBeginLastN;
	}

	public int getDischargeTimeEndLastN() {
		return dischargeTimeEndLastN;
	}

	public void setDischargeTimeEndLastN(int dischargeTimeEndLastN) {
		this.dischargeTimeEndLastN = dischargeTimeEndLastN;
	}

	public int getDischargeTimeBeginUnit() {
		return dischargeTimeBeginUnit;
	}

	public void setDischargeTimeBeginUnit(int dischargeTimeBeginUnit) {
		this.dischargeTimeBeginUnit = dischargeTimeBeginUnit;
	}

	public int getDischargeTimeEndUnit() {
		return dischargeTimeEndUnit;
	}

	public void setDischargeTimeEndUnit(int dischargeTimeEndUnit) {
		this.dischargeTimeEndUnit = dischargeTimeEndUnit;
	}
	
	public long getDischargeTimeBeginInterval(){
		// Follows the same rule as getOccurTimeInterval: a day unit gives 86400 seconds per step
		// and every other unit code gives 3600.
		return (dischargeTimeBeginUnit == TIME_UNIT_DAY ? 24*3600:3600)*dischargeTimeBeginLastN*1000L;
	}
	
	public long getDischargeTimeEndInterval(){
		// Mirrors getDischargeTimeBeginInterval for the end bound. The seconds count times N is
		// likewise computed in int before the widening multiply.
		return (dischargeTimeEndUnit == TIME_UNIT_DAY ? 24*3600:3600)*dischargeTimeEndLastN*1000L;
	}
	
	public int[] getCategories() {
		return categories;
	}

	public void setCategories(int[] categories) {
		this.categories = categories;
	}
	
	public long getDischargeTimeBegin() {
		return dischargeTimeBegin;
	}

	public void setDischargeTimeBegin(long dischargeTimeBegin) {
		this.dischargeTimeBegin = dischargeTimeBegin;
	}

	public long getDischargeTimeEnd() {
		return dischargeTimeEnd;
	}

	public void setDischargeTimeEnd(long dischargeTimeEnd) {
		this.dischargeTimeEnd = dischargeTimeEnd;
	}

	@Override
  public Object clone() throws CloneNotSupportedException {
		// super.clone copies every field value, so arrays, lists and maps would stay shared. The
		// steps below give the copy its own arrays and parameter list. A null source field is
		// skipped, and the copy keeps that null.
		AlarmFilterInfo clone = (AlarmFilterInfo)super.clone();
	
		if(this.alarmIds != null){
			clone.setAlarmIds(this.alarmIds.clone());
		}
		if(this.caseIds != null){
			clone.setCaseIds(this.caseIds.clone());
		}
		if(this.categories != null){
			clone.setCategories(this.categories.clone());
		}
		if(this.customValues != null){
			// Builds a new list so that adding or removing parameters on the copy leaves the
			// source alone. Timestamp elements are cloned because they can be changed in place,
			// and other elements are added as the same objects.
			List<Object> values = new ArrayList<Object>();
			for (int i = 0; i < customValues.size(); i++) {
				Object value = customValues.get(i);
				if(value instanceof Timestamp){
					values.add(((Timestamp)value).clone());
				}else{
					values.add(value);
				}
			}
			clone.setCustomValues(values);
		}
		if(this.excludePaths != null){
			clone.setExcludePaths(this.excludePaths.clone());
		}
		if(this.grades != null){
			clone.setGrades(this.grades.clone());
		}
		if(this.moIds != null){
			clone.setMoIds(this.moIds.clone());
		}
		if(this.paths != null){
			clone.setPaths(this.paths.clone());
		}
		if(this.workStatus != null){
			clone.setWorkStatus(this.workStatus.clone());
		}
		
		if(this.ackStatusArray != null){
			// ackStatusArray is copied, so a later setAckStatus or setAckStatusArray on either
			// filter does not affect the other.
			clone.setAckStatusArray(this.ackStatusArray.clone());
		}
		if(this.customFilter != null){
			clone.setCustomFilter(this.customFilter);
		}
		
	  // Not copied apart here: moTypes, attrConditions, dimensions, dimensionPaths,
	  // extendConditions and responsibleMap. Non-null values of these stay shared, so, for
	  // example, setExtendCondition on the copy also changes the source's map.
	  return clone;
  }
	
	/**
	 * 测试clone
	 */
	public static void main(String[] args) throws CloneNotSupportedException {
	  // Checks that a boxed paging field changed on the copy leaves the source as it was.
	  AlarmFilterInfo filterInfo = new AlarmFilterInfo();
	  filterInfo.setPosition(100);

	  AlarmFilterInfo cfilter = (AlarmFilterInfo) filterInfo.clone();
	  cfilter.setPosition(200);
	  // Prints "100 200": setPosition replaces the copy's own field reference and does not touch
	  // the source's.
	  System.out.println(filterInfo.getPosition() + " " + cfilter.getPosition());
  }
	
	public String[] getMoTypes() {
		return moTypes;
	}
	public void setMoTypes(String[] moTypes) {
		this.moTypes = moTypes;
	}
	/**
	 * 产生时间段查询开始值
	 */
	public long getFirstOccurTimeBegin() {
		return firstOccurTimeBegin;
	}
	/**
	 * 产生时间段查询开始值
	 */
	public void setFirstOccurTimeBegin(long firstOccurTimeBegin) {
		this.firstOccurTimeBegin = firstOccurTimeBegin;
	}
	/**
	 * 产生时间段查询结束值
	 */
	public long getFirstOccurTimeEnd() {
		return firstOccurTimeEnd;
	}
	
	public void setFirstOccurTimeEnd(long firstOccurTimeEnd) {
		this.firstOccurTimeEnd = firstOccurTimeEnd;
	}
	/**
	 * 上报时间段查询开始值
	 */
	public long getLastOccurTimeBegin() {
		return lastOccurTimeBegin;
	}
	/**
	 * 上报时间段查询开始值
	 */
	public void setLastOccurTimeBegin(long lastOccurTimeBegin) {
		this.lastOccurTimeBegin = lastOccurTimeBegin;
	}
	/**
	 * 上报时间段查询结束值
	 */
	public long getLastOccurTimeEnd() {
		return lastOccurTimeEnd;
	}
	/**
	 * 上报时间段查询结束值
	 */
	public void setLastOccurTimeEnd(long lastOccurTimeEnd) {
		this.lastOccurTimeEnd = lastOccurTimeEnd;
	}
	
	/**
	 * 产生时间查询开始时间，最近N个单位
	 */
	public int getFirstOccurTimeBeginLastN() {
		return firstOccurTimeBeginLastN;
	}
	public void setFirstOccurTimeBeginLastN(int firstOccurTimeBeginLastN) {
		this.firstOccurTimeBeginLastN = firstOccurTimeBeginLastN;
	}
	/**
	 * 产生时间查询开始时间，最近N个单位的单位
	 */
	public int getFirstOccurTimeBeginUnit() {
		return firstOccurTimeBeginUnit;
	}
	public void setFirstOccurTimeBeginUnit(int firstOccurTimeBeginUnit) {
		this.firstOccurTimeBeginUnit = firstOccurTimeBeginUnit;
	}
	/**
	 * 产生时间查询结束时间，最近N个单位
	 */
	public int getFirstOccurTimeEndLastN() {
		return firstOccurTimeEndLastN;
	}
	public void setFirstOccurTimeEndLastN(int firstOccurTimeEndLastN) {
		this.firstOccurTimeEndLastN = firstOccurTimeEndLastN;
	}
	/**
	 * 产生时间查询结束时间，最近N个单位的单位
	 */
	public int getFirstOccurTimeEndUnit() {
		return firstOccurTimeEndUnit;
	}
	public void setFirstOccurTimeEndUnit(int firstOccurTimeEndUnit) {
		this.firstOccurTimeEndUnit = firstOccurTimeEndUnit;
	}
	/**
	 * 上报时间查询开始时间，最近N个单位
	 */
	public int getLastOccurTimeBeginLastN() {
		return lastOccurTimeBeginLastN;
	}
	public void setLastOccurTimeBeginLastN(int lastOccurTimeBeginLastN) {
		this.lastOccurTimeBeginLastN = lastOccurTimeBeginLastN;
	}
	/**
	 * 上报时间查询开始时间，最近N个单位的单位
	 */
	public int getLastOccurTimeBeginUnit() {
		return lastOccurTimeBeginUnit;
	}
	public void setLastOccurTimeBeginUnit(int lastOccurTimeBeginUnit) {
		this.lastOccurTimeBeginUnit = lastOccurTimeBeginUnit;
	}
	/**
	 * 上报时间查询结束时间，最近N个单位
	 */
	public int getLastOccurTimeEndLastN() {
		return lastOccurTimeEndLastN;
	}
	public void setLastOccurTimeEndLastN(int lastOccurTimeEndLastN) {
		this.lastOccurTimeEndLastN = lastOccurTimeEndLastN;
	}
	/**
	 * 上报时间查询结束时间，最近N个单位的单位
	 */
	public int getLastOccurTimeEndUnit() {
		return lastOccurTimeEndUnit;
	}
	public void setLastOccurTimeEndUnit(int lastOccurTimeEndUnit) {
		this.lastOccurTimeEndUnit = lastOccurTimeEndUnit;
	}
	
	public long getFirstOccurTimeBeginInterval(){
		// Uses getUnitInterval, so a minute unit counts as 60 seconds. Example: unit
		// TIME_UNIT_MINUTE with N = 15 gives 60 * 15 * 1000 = 900000 ms. The product before the
		// 1000L factor is int arithmetic.
		return getUnitInterval(firstOccurTimeBeginUnit)*firstOccurTimeBeginLastN*1000L;
	}
	public long getFirstOccurTimeEndInterval(){
		return getUnitInterval(firstOccurTimeEndUnit)*firstOccurTimeEndLastN*1000L;
	}
	public long getLastOccurTimeBeginInterval(){
		return getUnitInterval(lastOccurTimeBeginUnit)*lastOccurTimeBeginLastN*1000L;
	}
	public long getLastOccurTimeEndInterval(){
		return getUnitInterval(lastOccurTimeEndUnit)*lastOccurTimeEndLastN*1000L;
	}
	/**
	 * 获取时间单位对应的秒数
	 */
	public int getUnitInterval(int unit){
		// Any code other than hour or day, including an unknown one, falls through to 60 seconds,
		// the minute size.
		switch(unit){
			case TIME_UNIT_HOUR:
				return 3600;
			case TIME_UNIT_DAY:
				return 24*3600;
			default:
				return 60;
		}
	}
	public String getUnitSTR(int unit){
		// Maps a unit code to its one-letter string. Like getUnitInterval, any code other than
		// hour or day returns the minute string.
		switch(unit){
		case TIME_UNIT_HOUR:
			return TIME_UNIT_HOUR_STR;
		case TIME_UNIT_DAY:
			return TIME_UNIT_DAY_STR;
		default:
			return TIME_UNIT_MINUTE_STR;
	}
	}
	
	public int[] getAckStatusArray() {
		return ackStatusArray;
	}
	public void setAckStatusArray(int[] ackStatusArray) {
		this.ackStatusArray = ackStatusArray;
	}
	
	
	public int getMaxCount() {
		return maxCount;
	}
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	public int getMinCount() {
		return minCount;
	}
	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}
	public AlarmCustomFilter getCustomFilter() {
		return customFilter;
	}
	public void setCustomFilter(AlarmCustomFilter customFilter) {
		this.customFilter = customFilter;
	}
	
	
	public String getCustomTable() {
		return customTable;
	}
	public void setCustomTable(String customTable) {
		this.customTable = customTable;
	}
	
	public String getTestId() {
		return testId;
	}
	public void setTestId(String testId) {
		this.testId = testId;
	}
	
	

	public String getOrderBy() {
		return orderBy;
	}
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	
	public String getPathMode() {
  	return pathMode;
  }
	public void setPathMode(String pathMode) {
  	this.pathMode = pathMode;
  }

	public int getProcessStatus() {
		return processStatus;
	}
	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}
	public Map<String, String> getDimensions() {
		return dimensions;
	}
	public void setDimensions(Map<String, String> dimensions) {
		this.dimensions = dimensions;
	}
	
	public Map<String, String> getDimensionPaths() {
  	return dimensionPaths;
  }
	public void setDimensionPaths(Map<String, String> dimensionPaths) {
  	this.dimensionPaths = dimensionPaths;
  }
	
	public Map<String, String> getExtendConditions() {
		return extendConditions;
	}
	public void setExtendConditions(Map<String, String> extendConditions) {
		this.extendConditions = extendConditions;
	}
	public void setExtendCondition(String extendId, String condition) {
		// Creates the map on first use, so a new filter needs no setExtendConditions call. Putting
		// the same extendId again replaces the earlier condition.
		if(extendConditions == null){
			extendConditions = new HashMap<String, String>();
		}
		extendConditions.put(extendId, condition);
	}
	public Map<String, String> getResponsibleMap() {
  	return responsibleMap;
  }
	public void setResponsibleMap(Map<String, String> responsibleMap) {
  	this.responsibleMap = responsibleMap;
  }
	public long getFirstAckTimeBegin() {
		return firstAckTimeBegin;
	}
	public void setFirstAckTimeBegin(long firstAckTimeBegin) {
		this.firstAckTimeBegin = firstAckTimeBegin;
	}
	public long getFirstAckTimeEnd() {
		return firstAckTimeEnd;
	}
	public void setFirstAckTimeEnd(long firstAckTimeEnd) {
		this.firstAckTimeEnd = firstAckTimeEnd;
	}
	
	
	
	@Override
	public String toString() {
		// A new SimpleDateFormat is made on each call, so calls never share a formatter. It
		// formats in the JVM's default time zone, and the one Date object is reset before each
		// use.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		StringBuffer sb = new StringBuffer();
		sb.append("source:").append(this.source).append("; ");
		sb.append("code:").append(this.code).append("; ");
		// Each time field here is formatted as epoch milliseconds when greater than 0. A value of
		// 0 or below prints the word null.
		if(startTime > 0){
			date.setTime(startTime);
			sb.append("startTime:").append(sdf.format(date)).append("; ");
		}else{
			sb.append("startTime:").append("null").append("; ");
		}
		if(endTime > 0){
			date.setTime(endTime);
			sb.append("endTime:").append(sdf.format(date)).append("; ");
		}else{
			sb.append("endTime:").append("null").append("; ");
		}
		if(this.firstAckTimeBegin > 0){
			date.setTime(firstAckTimeBegin);
			sb.append("firstAckTimeBegin:").append(sdf.format(date)).append("; ");
		}else{
			sb.append("firstAckTimeBegin:").append("null").append("; ");
		}
		if(this.firstAckTimeEnd > 0){
			date.setTime(firstAckTimeEnd);
			sb.append("firstAckTimeEnd:").append(sdf.format(date)).append("; ");
		}else{
			sb.append("firstAckTimeEnd:").append("null").append("; ");
		}
		sb.append("grade:").append(this.grade).append("; ");
		
		// Prints the elements comma-separated, e.g. grades {1, 3} become "grades[]:[1,3]; ". A
		// null or empty array both print "grades: null", so the two cases look the same in the
		// output. The three loops below follow the same format.
		if(grades != null && grades.length > 0){
			sb.append("grades[]:[");
			for (int i = 0; i < grades.length; i++) {
				if(i == 0){
					sb.append(grades[i]);
				}else{
					sb.append(",").append(grades[i]);
				}
			}
			sb.append("]; ");
		}else{
			sb.append("grades: ").append("null").append("; ");
		}
		
		sb.append("alarmContent:").append(this.alarmContent).append("; ");
		sb.append("workId:").append(this.workId).append("; ");
		if(moIds != null && moIds.length > 0){
			sb.append("moIds[]:[");
			for (int i = 0; i < moIds.length; i++) {
				if(i == 0){
					sb.append(moIds[i]);
				}else{
					sb.append(",").append(moIds[i]);
				}
			}
			sb.append("]; ");
		}else{
			sb.append("moIds: ").append("null").append("; ");
		}
		if(paths != null && paths.length > 0){
			sb.append("paths[]:[");
			for (int i = 0; i < paths.length; i++) {
				if(i == 0){
					sb.append(paths[i]);
				}else{
					sb.append(",").append(paths[i]);
				}
			}
			sb.append("]; ");
		}else{
			sb.append("paths: ").append("null").append("; ");
		}
		if(caseIds != null && caseIds.length > 0){
			sb.append("caseIds[]:[");
			for (int i = 0; i < caseIds.length; i++) {
				if(i == 0){
					sb.append(caseIds[i]);
				}else{
					sb.append(",").append(caseIds[i]);
				}
			}
			sb.append("]; ");
		}else{
			sb.append("caseIds: ").append("null").append("; ");
		}
		if(alarmIds != null && alarmIds.length > 0){
			sb.append("alarmIds[]:[");
			for (int i = 0; i < alarmIds.length; i++) {
				if(i == 0){
					sb.append(alarmIds[i]);
				}else{
					sb.append(",").append(alarmIds[i]);
				}
			}
			sb.append("]; ");
		}else{
			sb.append("alarmIds: ").append("null").append("; ");
		}
		// Goes through getAckStatus, so only the first element of ackStatusArray appears, or
		// ACK_STATUS_ALL when there is none.
		sb.append("ackStatus:").append(getAckStatus()).append("; ");
		
		return sb.toString();
	}
	
}
