/*
 * AlarmInfo is a mutable holder for one alarm record. It carries the managed object, grades,
 * occurrence and receive times, acknowledgement and discharge data, work-order links, a list of
 * track entries, free-form Properties and an extension map. The constants supply codes for state,
 * type, mode, acknowledgement status and category, and the name arrays are indexed by those codes.
 * copy builds a detached duplicate, recursing into the main alarm. getAdditionalInfoString and
 * setAdditionalInfo(String) turn the Properties into "key=value;" text and back, and getKeyword
 * derives a key string from source, code and creatorId.
 */
package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;
import com.ai.toptea.sysm.pdm.ProcessDuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>
 * Title: 告警对象定义
 * </p>
 */

public class AlarmInfo {
	public static final int STATE_ALL = -1;
	public static final int STATE_ACTIVE = 0;
	public static final int STATE_INACTIVE = 1;
	/**
	 * STATE_DISCHARGE has the same value 1 as STATE_INACTIVE, so a state of 1 satisfies a
	 * comparison against either constant.
	 */
	public static final int STATE_DISCHARGE = 1;
	/**
	 * The TYPE_ values after TYPE_NORMAL are the powers of two 1 through 32, so several can be
	 * combined with bitwise OR. TYPE_NORMAL (0) sets no bit.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_FAULT = 1;
	public static final int TYPE_CONCLUDE = 2;
	public static final int TYPE_ATTACH = 4;
	public static final int TYPE_UNITE = 8;
	public static final int TYPE_UNITE_DETAIL = 16;
	public static final int TYPE_UPGRADE = 32;
	public static final int MODE_ALARM = 0;
	public static final int MODE_FORECAST = 1;
	public static final String MODE_NAME_ALARM = "告警";
	public static final String MODE_NAME_FORECAST = "预警";
	public static final String MODE_TOPIC_ALARM = "alarm";
	public static final String MODE_TOPIC_FORECAST = "forecast";
	public static final int ACK_STATUS_ALL = -1;
	public static final int ACK_STATUS_NOT_ACK = 0;
	public static final int ACK_STATUS_ACK_YES = 1;
	public static final int ACK_STATUS_ACK_NO = 2;
	public static final int ACK_STATUS_MISS = 3;
	/**
	 * Indexed by the ACK_STATUS_ code, so ACK_STATUS_MISS (3) maps to the last entry.
	 * ACK_STATUS_ALL (-1) has no entry and would be out of bounds.
	 */
	public static final String[] ACK_STATUS_NAMES = { "未确认", "有效", "误", "漏" };
	public static final int ALARM_TYPE_NORMAL = 0;
	public static final int ALARM_TYPE_IGNORE = 1;
	public static final int ALARM_TYPE_DETAIL = 2;
	public static final int ALARM_TYPE_TEST = 3;
	/**
	 * Indexed by the ALARM_TYPE_ codes 0 through 3, one name per code in the same order.
	 */
	public static final String[] ALARM_TYPE_NAMES = { "正常", "过滤", "明细", "测试" };
	public static final int ALARM_CATEGORY_ALL = -1;
	public static final int ALARM_CATEGORY_SINGLE = 0;
	public static final int ALARM_CATEGORY_MAIN = 1;
	public static final int ALARM_CATEGORY_ATTACH = 2;
	public static final int ALARM_CATEGORY_CONCLUDE = 3;
	/**
	 * Indexed by the ALARM_CATEGORY_ codes 0 through 3. ALARM_CATEGORY_ALL (-1) is not a valid
	 * index.
	 */
	public static final String[] ALARM_CATEGORY_NAMES = { "独立", "主", "从", "推理" };
	/**
	 * getKeyword compares source with this value; alarms from this source are keyed by creatorId
	 * alone.
	 */
	public static final String SOURCE_CHECKER = "threshold-checker";
	public static final int TRANSMIT_STATUS_NO = 1;
	public static final int TRANSMIT_STATUS_YES = 2;
	/** 告警对象路径*/
	private String path;
	/**id*/
	private String id;
	/**创建者id*/
	private String creatorId = "";
	/**创建者类型*/
	private int creatorType = EventInfo.ALERT_BY_UNKNOW;
	/**mo_id*/
	private String moId;
	/**对象名称*/
	private String moName;
	/**对象标注*/
	private String moLabel;
	private String moType;
	private String mtypePath;
	/**
	 * copy rebuilds dimensions, dimensionPaths and extendInfos as new HashMaps, so edits to a
	 * copy's maps leave the source's maps untouched.
	 */
	private Map<String, String> dimensions;
	private Map<String, String> dimensionPaths;
	private String fullCaption;
	private int processStatus;
	private int transmitStatus;
	private String moState;
	/**
	 * The getter and setter are named for typePath but read and write the mtypePath field.
	 */
	public String getTypePath() {
		return mtypePath;
	}
	public void setTypePath(String typePath) {
		this.mtypePath = typePath;
	}
	public String getMoType() {
		return moType;
	}
	public void setMoType(String moType) {
		this.moType = moType;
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
	public String getFullCaption() {
		return fullCaption;
	}
	public void setFullCaption(String fullCaption) {
		this.fullCaption = fullCaption;
	}

	/**
	 * New instances start with 61 instead of 0, and copy carries whatever value is set.
	 */
	private int ignoreType = 61;
	private String ignoreRule;
	
	/**
	 * This map can stay null until setExtendInfo first writes to it, so callers of getExtendInfos
	 * must allow for null.
	 */
	private Map<String,String> extendInfos;
	
	public int getProcessStatus() {
		return processStatus;
	}
	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}
	public int getTransmitStatus() {
		return transmitStatus;
	}
	public void setTransmitStatus(int transmitStatus) {
		this.transmitStatus = transmitStatus;
	}
	public String getMoState() {
		return moState;
	}
	public void setMoState(String moState) {
		this.moState = moState;
	}

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public Map<String, String> getExtendInfos() {
		return extendInfos;
	}
	public void setExtendInfos(Map<String, String> extendInfos) {
		this.extendInfos = extendInfos;
	}

	/**
	 * Returns null both when the map has never been created and when the key is absent, so the two
	 * cases cannot be told apart here.
	 */
	public String getExtendInfo(String id) {
		return extendInfos != null ? extendInfos.get(id) : null;
	}
	/**
	 * Creates the HashMap on first write, so this works even after setExtendInfos(null).
	 */
	public void setExtendInfo(String id, String value) {
		if (extendInfos == null) {
			extendInfos = new HashMap<String, String>();
		}
		extendInfos.put(id, value);
	}

	public String getCreatorId() {
		return creatorId;
	}
	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}
	private String caseId;

	/**
	 ** 处理信息列表
	 **/
	private List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();

	/**
	 * Returns the field itself rather than a copy, so adding to the returned list changes this
	 * alarm's history.
	 */
	public List<AlarmTrackInfo> getTrackList() {
		return trackList;
	}
	/**
	 * Accepts null. addTrack and addTrackList recreate the list on their next call, but copy would
	 * then fail on getTrackList().addAll.
	 */
	public void setTrackList(List<AlarmTrackInfo> trackList) {
		this.trackList = trackList;
	}

	/**code*/
	private String code;
	/**次数*/
	private int count;
	/**当前级别*/
	private int currentGrade;
	/**消除时间*/
	private long dischargeTime;
	/**消除者*/
	private String dischargeUser;
	/**首次发生时间*/
	private long firstOccurTime;
	/**最新发生时间*/
	private long lastOccurTime;
	/**源级别*/
	private int originalGrade;
	/**事件定义id*/
	private String ownerId;
	/**来源*/
	private String source;
	/**状态*/
	private int state;
	/**工单id*/
	private String workId;
	/**事件内容*/
	private String content;
	/**附加信息*/
	private Properties additionalInfo = new Properties();

	private String workStatus;

	/**分类 :1--主*/
	private int category ;

	private int mainType ;

	/**处理方式*/
  private String method;

	private long ackTime;

	private long firstAckTime;
	/**确认人*/
	private String ackPerson;
	/**模式（告警和预警）*/
	private int mode;
	/**确认人描述*/
	private String ackComment;

	/**
	 * copy recurses through this reference, so a chain of main alarms is duplicated level by
	 * level. The chain must end in null, or the recursion never stops.
	 */
	private AlarmInfo mainAlarmInfo ;

	/**接收时间*/
	private long receiveTime;
	private long firstReceiveTime;

	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}

	public int getCreatorType() {
		return creatorType;
	}
	public void setCreatorType(int creatorType) {
		this.creatorType = creatorType;
	}

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getCurrentGrade() {
		return currentGrade;
	}
	public void setCurrentGrade(int currentGrade) {
		this.currentGrade = currentGrade;
	}
	public long getDischargeTime() {
		return dischargeTime;
	}
	public void setDischargeTime(long dischargeTime) {
		this.dischargeTime = dischargeTime;
	}
	public String getDischargeUser() {
		return dischargeUser;
	}
	public void setDischargeUser(String dischargeUser) {
		this.dischargeUser = dischargeUser;
	}
	public long getFirstOccurTime() {
		return firstOccurTime;
	}
	public void setFirstOccurTime(long firstOccurTime) {
		this.firstOccurTime = firstOccurTime;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getMainType() {
		return mainType;
	}
	public void setMainType(int main) {
		this.mainType = main;
	}
	public long getLastOccurTime() {
		return lastOccurTime;
	}
	public void setLastOccurTime(long lastOccurTime) {
		this.lastOccurTime = lastOccurTime;
	}

	public String getMoId() {
		return moId;
	}
	public void setMoId(String moId) {
		this.moId = moId;
	}
	public int getOriginalGrade() {
		return originalGrade;
	}
	public void setOriginalGrade(int originalGrade) {
		this.originalGrade = originalGrade;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getWorkId() {
		return workId;
	}
	public void setWorkId(String workId) {
		this.workId = workId;
	}

	public long getReceiveTime() {
		return receiveTime;
	}
	public void setReceiveTime(long receiveTime) {
		this.receiveTime = receiveTime;
	}
	public String getContent() {
		return content;
	}

	public String getCaseId() {
		return caseId;
	}
	public void setContent(String content) {
		this.content = content;
	}

	public void setCaseId(String eventId) {
		this.caseId = eventId;
	}

	/**
	 * 返回附加信息属性
	 *
	 * @return 附加信息属性
	 */
	public Properties getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * Emits every property as key=value followed by ';', in the Properties hash order rather than
	 * insertion order. For example, {a=1, b=2} gives "a=1;b=2;" or "b=2;a=1;". Empty properties
	 * give "", and a non-String key put through Hashtable.put would fail the cast.
	 */
	public String getAdditionalInfoString(){
		StringBuffer sb = new StringBuffer();
		if(additionalInfo == null)
			return "";
		Set keys = additionalInfo.keySet();
		if(keys == null){
			return "";
		}
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = additionalInfo.getProperty(key);
			sb.append(key+"="+value+";");
		}

		return sb.toString();
	}

	/**
	 * Merges into the existing Properties without clearing them, and returns at once if either
	 * side is null. For example, "a=1;b;c=2=3;d=4" adds only a and d, because only pieces that
	 * split into exactly two parts are kept. "k=" splits to one part and is dropped, while "=v" is
	 * stored under the empty key.
	 */
	public void setAdditionalInfo(String additionalString){
		if(additionalInfo == null || additionalString == null)return ;
		String [] infos = additionalString.split(";");
		if(infos == null || infos.length == 0)return;
		for(int i=0;i<infos.length;i++){
			if(infos[i].split("=") != null && infos[i].split("=").length==2){
				String key = infos[i].split("=")[0];
				String value = infos[i].split("=")[1];
				additionalInfo.put(key, value);
			}
		}
	}

	/**
	 * 设置附加信息属性
	 *
	 * @param additionalInfo
	 *            附加信息属性定义
	 */
	public void setAdditionalInfo(Properties additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public AlarmInfo getMainAlarmInfo() {
		return mainAlarmInfo;
	}

	public void setMainAlarmInfo(AlarmInfo mainAlarmInfo) {
		this.mainAlarmInfo = mainAlarmInfo;
	}

	/**
	 * Builds a new alarm from the given one, field by field.
	 * The source's additionalInfo and trackList must be non-null, because both are dereferenced
	 * here.
	 */
	public static AlarmInfo copy(AlarmInfo info){
		// Text and primitive fields are copied by value. additionalInfo, processDuration and the
		// three string maps get fresh containers, the main alarm is copied recursively, and the
		// track list is new but holds the same AlarmTrackInfo objects.
		AlarmInfo newInfo = new AlarmInfo();
		newInfo.setAckComment(info.getAckComment());
		newInfo.setAckPerson(info.getAckPerson());
		newInfo.setAckStatus(info.getAckStatus());
		newInfo.setAckTime(info.getAckTime());
		newInfo.setFirstAckTime(info.getFirstAckTime());
		// Properties.clone gives a new table, so later puts on either alarm stay separate. The
		// values are Strings and can be shared.
		newInfo.setAdditionalInfo((Properties)info.getAdditionalInfo().clone());
		newInfo.setCaseId(info.getCaseId());
		newInfo.setCategory(info.getCategory());
		newInfo.setCode(info.getCode());
		newInfo.setContent(info.getContent());
		newInfo.setCount(info.getCount());
		newInfo.setCreatorId(info.getCreatorId());
		newInfo.setCreatorType(info.getCreatorType());
		newInfo.setCurrentGrade(info.getCurrentGrade());
		newInfo.setDischargeTime(info.getDischargeTime());
		newInfo.setDischargeUser(info.getDischargeUser());
		newInfo.setFirstOccurTime(info.getFirstOccurTime());
		newInfo.setFirstReceiveTime(info.getFirstReceiveTime());
		newInfo.setId(info.getId());
		newInfo.setIgnoreRule(info.getIgnoreRule());
		newInfo.setIgnoreType(info.getIgnoreType());
		newInfo.setLastOccurTime(info.getLastOccurTime());
		newInfo.setMainType(info.getMainType());
		newInfo.setMethod(info.getMethod());
		newInfo.setMode(info.getMode());
		newInfo.setMoId(info.getMoId());
		newInfo.setOriginalGrade(info.getOriginalGrade());
		newInfo.setOwnerId(info.getOwnerId());
		newInfo.setPath(info.getPath());
		newInfo.setReceiveTime(info.getReceiveTime());
		newInfo.setSource(info.getSource());
		newInfo.setState(info.getState());
		newInfo.setType(info.getType());
		newInfo.setWorkId(info.getWorkId());
		newInfo.setWorkStatus(info.getWorkStatus());
		// Appends to the copy's fresh empty list, so the list objects differ, but each
		// AlarmTrackInfo element is shared with the source.
		newInfo.getTrackList().addAll(info.getTrackList());
		if(info.getMainAlarmInfo() != null){
			newInfo.setMainAlarmInfo(copy(info.getMainAlarmInfo()));
		}
		if(info.processDuration != null){
			// Copied only when present, so a source without a process duration leaves the copy's
			// field null.
			newInfo.processDuration = info.processDuration.clone();
		}
		newInfo.setMoType(info.getMoType());
		newInfo.setDimensions(deepCloneMap(info.getDimensions()));
		newInfo.setDimensionPaths(deepCloneMap(info.getDimensionPaths()));
		newInfo.setTypePath(info.getTypePath());
		newInfo.setFullCaption(info.getFullCaption());
		newInfo.setExtendInfos(deepCloneMap(info.getExtendInfos()));
		newInfo.setMoName(info.getMoName());
		newInfo.setMoLabel(info.getMoLabel());
		newInfo.setProcessStatus(info.getProcessStatus());
		newInfo.setTransmitStatus(info.getTransmitStatus());
		newInfo.setMoState(info.getMoState());
		newInfo.setTestId(info.getTestId());

		return newInfo;
	}
	
	/**
	 * Rebuilds the entries into a plain HashMap. Null input gives null, and any ordering of the
	 * source map type, such as a LinkedHashMap, is lost.
	 */
	private static Map<String, String> deepCloneMap(Map<String, String> src) {
		if (src == null)
			return null;
		Map<String, String> des = new HashMap<String, String>();
		Iterator<String> it = src.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			des.put(key, src.get(key));
		}
		return des;
	}

		public String getMoName() {
			return moName;
		}
		public void setMoName(String moName) {
			this.moName = moName;
		}
	
		public String getMoLabel() {
			return moLabel;
		}
		public void setMoLabel(String moLabel) {
			this.moLabel = moLabel;
		}
		
		public int getMode() {
			return mode;
		}
		public void setMode(int mode) {
			this.mode = mode;
		}

	public int getAckStatus() {
		return ackStatus;
	}

	public void setAckStatus(int ackStatus) {
		this.ackStatus = ackStatus;
	}

	public long getFirstAckTime() {
		return firstAckTime;
	}

	public void setFirstAckTime(long firstAckTime) {
		this.firstAckTime = firstAckTime;
	}

	public long getAckTime() {
		return ackTime;
	}

	public void setAckTime(long ackTime) {
		this.ackTime = ackTime;
	}

	public String getAckPerson() {
		return ackPerson;
	}

	public void setAckPerson(String ackPerson) {
		this.ackPerson = ackPerson;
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

	public String getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(String workStatus) {
		this.workStatus = workStatus;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * A null or empty argument is ignored before anything else. Otherwise the list is created if
	 * needed and every element is appended in the argument's order.
	 */
	public void addTrackList(List<AlarmTrackInfo> trackList) {
		if (trackList == null || trackList.size() == 0)
			return;
		if (this.trackList == null) {
			this.trackList = new ArrayList<AlarmTrackInfo>();
		}
		this.trackList.addAll(trackList);
	}

	/**
	 * Recreates the list if it was set to null. A null trackInfo is appended as a null element,
	 * not rejected.
	 */
	public void addTrack(AlarmTrackInfo trackInfo) {
		if (trackList == null) {
			trackList = new ArrayList<AlarmTrackInfo>();
		}
		trackList.add(trackInfo);
	}

	public long getFirstReceiveTime() {
		return firstReceiveTime;
	}

	public void setFirstReceiveTime(long firstReceiveTime) {
		this.firstReceiveTime = firstReceiveTime;
	}

	public String getAckComment() {
		return ackComment;
	}

	public void setAckComment(String ackComment) {
		this.ackComment = ackComment;
	}
	/**
	 * Defaults to 0, which is ACK_STATUS_NOT_ACK, so a new alarm reads as unconfirmed until set.
	 */
	private int ackStatus;

	private int type;
	
	/** 告警所匹配到的告警过程信息 */
	private ProcessDuration processDuration;

	/** 测试标识，非空表示测试告警 */
	private String testId;
	
	public ProcessDuration getProcessDuration() {
		return processDuration;
	}
	public void setProcessDuration(ProcessDuration processDuration) {
		this.processDuration = processDuration;
	}

	/**
	 * For the threshold-checker source, returns creatorId unchanged. Otherwise it joins source and
	 * code with one space: source "snmp" and code "101" give "snmp 101", and a null part appears
	 * as the text "null".
	 */
	public String getKeyword(){
		if(SOURCE_CHECKER.equals(source)){
			return creatorId;
		}
		return source+" "+code;
	}

	public String getTestId() {
		return testId;
	}

	public void setTestId(String testId) {
		this.testId = testId;
	}

	/**
	 * Only a non-null, non-empty testId marks a test alarm; an empty string counts as not a test.
	 */
	public boolean isTest(){
		if(testId!=null && testId.length()>0)return true;
		return false;
		
	}
	/**
	 * Fields start at their declared defaults: an empty Properties, an empty track list, creatorId
	 * "", creatorType EventInfo.ALERT_BY_UNKNOW and ignoreType 61, with everything else at null or
	 * zero.
	 */
	public AlarmInfo() {
	}
}
