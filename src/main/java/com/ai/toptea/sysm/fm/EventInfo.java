/*
 * Holds one event's data: source, code, content, grade, time, creator, and the monitored object's
 * id, path and type, plus free-form extras. Time is kept as epoch milliseconds. A private
 * formatted copy of it is written from time by setTimeStr and parsed back by the no-argument
 * setTime, so setTimeStr must run first. Extras live in two places: a Properties object rendered
 * by getAdditionalInfoString, and a string map created on the first setExtendInfo.
 */
package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.data.DataInfo;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 
 * 本类功能描述: 事件产生数据
 */
public class EventInfo implements Serializable, DataInfo {
    private static final long serialVersionUID = 1L;

    public static final int ALERT_BY_UNKNOW = -1;

    /** 应用程序事件 */
    public static final int ALERT_BY_APPLICATION = 0;

    /** 性能阀值事件 */
    public static final int ALERT_BY_THRESHOLD = 1;
    public static final int ALERT_BY_AGENT = 2;

    /** 创建的派单 */
    public static final int ALERT_BY_UPGRADE = 3;
    /** 趋势预测 */
    public static final int ALERT_BY_TREND_FORECAST = 4;

    private String code;

    private String source;

    private String content;

    /**
     * 告警的唯一性标识
     */
    private String moId;

    private String caseId; // 用于派单

    private long time;

    private int grade;

    /**
     * Starts as an empty list. getTrackList returns this same list, so callers can add tracks to
     * it directly. setTrackList may replace it with null.
     */
    private ArrayList<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();

    /**
     * Stays ALERT_BY_UNKNOW (-1), and creatorId stays empty, unless the two-argument constructor
     * or the setters change them.
     */
    private int creatorType = ALERT_BY_UNKNOW;

    private String creatorId = "";

    /**
     * Starts empty, but setAdditionalInfo can set it to null, which getAdditionalInfoString turns
     * into an empty string.
     */
    private Properties additionalInfo = new Properties();

    /**
     * 关联服务，表示该告警对应的被关联服务
     */
    private String alarmId;

    /**
     * 告警类型： 0、表示原始告警 1、表示阀值告警
     */
    private int type = 0;
    /**
     * 屏蔽条件
     */
    private int ignoreType = 61;
    /**
     * 屏蔽字串
     */
    private String ignoreRule;
    /**
     * 定义监控处理时间
     */
    private String processTime;
    /**
     * 定义告警mo的路径
     */
    private String moPath;

    /**
     * 被监控mo的类型
     * 
     */
    private String moType;
    /**
     * 用来标识是否是测试数据的条件
     */
    private String testId;
    
    /**
     * Null until setExtendInfos or the first setExtendInfo; getExtendInfo returns null in that
     * state.
     */
    private Map<String, String> extendInfos;

    public EventInfo() {
    }

    /**
     * Records who raised the event; all other fields keep their defaults.
     */
    public EventInfo(int cType, String cId) {
        this.creatorType = cType;
        this.creatorId = cId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return this.source;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }

    public void setMoId(String moId) {
        this.moId = moId;
    }

    public String getMoId() {
        return this.moId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return this.time;
    }

    public int getGrade() {
        return this.grade;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public void setCaseId(String eventId) {
        this.caseId = eventId;
    }

    public ArrayList<AlarmTrackInfo> getTrackList() {
        return trackList;
    }

    public void setTrackList(ArrayList<AlarmTrackInfo> trackList) {
        this.trackList = trackList;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public int getCreatorType() {
        return creatorType;
    }

    public void setCreatorType(int creatorType) {
        this.creatorType = creatorType;
    }

    /**
     * @return {@link #additionalInfo}
     */
    public Properties getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * @return {@link #additionalInfo}
     */
    public String getAdditionalInfoString() {
        // Renders each entry as key=value; in the Properties' hash order, not insertion order, so
        // {a=1, b=2} may give a=1;b=2; or b=2;a=1;. A non-String key throws ClassCastException,
        // and a non-String value prints as null.
        StringBuffer sb = new StringBuffer();
        if (additionalInfo == null)
            return "";
        Set keys = additionalInfo.keySet();
        if (keys == null)
            return "";
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = additionalInfo.getProperty(key);
            sb.append(key + "=" + value + ";");
        }
        return sb.toString();
    }

    /**
     * @param {@link #additionalInfo}
     */
    public void setAdditionalInfo(Properties additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    /**
     * Formatted copy of time, null until setTimeStr is called. It is not transient, so it travels
     * with the serialized object.
     */
    private String timeStr = null;

    /**
     * Does nothing while timeStr is null. An unparsable string prints a stack trace and leaves
     * time unchanged. The round trip keeps only whole seconds, so 1,700,000,000,123 comes back as
     * 1,700,000,000,000.
     */
    public void setTime() {
        if (timeStr != null)
            try {
                this.time = stringToLong(timeStr);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
    }

    public void setTimeStr() {
        this.timeStr = longToString(time);
    }

    private String longToString(long timeMillis) {
        // Creates a new formatter on each call because SimpleDateFormat is not thread-safe. It
        // uses the JVM's default time zone, so both halves of a round trip must run under the same
        // zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // DateFormat.format accepts the boxed long as a Number of epoch milliseconds.
        return timeFormat.format(timeMillis);
    }

    private long stringToLong(String timeString) throws ParseException {
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = timeFormat.parse(timeString);
        return date.getTime();
    }

    /**
     * @param {@link #alarmId}
     */
    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    /**
     * @return {@link #alarmId}
     */
    public String getAlarmId() {
        return alarmId;
    }

    /**
     * @param {@link #type}
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return {@link #type}
     */
    public int getType() {
        return type;
    }

    /**
     * @param {@link #ignoreType}
     */
    public void setIgnoreType(int ignoreType) {
        this.ignoreType = ignoreType;
    }

    /**
     * @return {@link #ignoreType}
     */
    public int getIgnoreType() {
        return ignoreType;
    }

    /**
     * @param {@link #ignoreRule}
     */
    public void setIgnoreRule(String ignoreRule) {
        this.ignoreRule = ignoreRule;
    }

    /**
     * @return {@link #ignoreRule}
     */
    public String getIgnoreRule() {
        return ignoreRule;
    }

    /**
     * @param {@link #processTime}
     */
    public void setProcessTime(String processTime) {
        this.processTime = processTime;
    }

    /**
     * @return {@link #processTime}
     */
    public String getProcessTime() {
        return processTime;
    }

    /**
     * {@link #moPath}
     * 
     * @return {@link #moPath}
     */
    public String getMoPath() {
        return this.moPath;
    }

    /**
     * {@link #moPath}
     * 
     * @param {@link #moPath}
     */
    public void setMoPath(String moPath) {
        this.moPath = moPath;
    }

    /**
     * {@link #moType}
     * 
     * @return {@link #moType}
     */
    public String getMoType() {
        return this.moType;
    }

    /**
     * {@link #moType}
     * 
     * @param {@link #moType}
     */
    public void setMoType(String moType) {
        this.moType = moType;
    }

    /**
     * {@link #testId}
     * 
     * @return {@link #testId}
     */
    public String getTestId() {
        return this.testId;
    }

    /**
     * {@link #testId}
     * 
     * @param {@link #testId}
     */
    public void setTestId(String testId) {
        this.testId = testId;
    }

    /**
     * True for any non-empty testId, whatever its content.
     */
    public boolean isTest() {
        if (testId != null && testId.length() > 0)
            return true;
        return false;
    }

    /**
     * {@link #extendInfos}
     * 
     * @return {@link #extendInfos}
     */
    public Map<String, String> getExtendInfos() {
        return this.extendInfos;
    }

    /**
     * {@link #extendInfos}
     * 
     * @param {@link #extendInfos}
     */
    public void setExtendInfos(Map<String, String> extendInfos) {
        this.extendInfos = extendInfos;
    }

    /**
     * {@link #extendInfos}
     * 
     * @return {@link #extendInfos}
     */
    public String getExtendInfo(String id) {
        // Returns null both when the map is absent and when the id has no entry.
        return extendInfos != null ? extendInfos.get(id) : null;
    }

    /**
     * {@link #extendInfos}
     * 
     * @param {@link #extendInfos}
     */
    public void setExtendInfo(String id, String value) {
        // The map is created lazily as a HashMap. An existing id is overwritten, and a null value
        // is stored as is.
        if (extendInfos == null)
            extendInfos = new HashMap<String, String>();
        extendInfos.put(id, value);
    }
}
