/*
 * Wraps one AlarmFilterInfo and exposes its criteria as text properties, so a rule can be edited
 * and stored as strings. The setters split semicolon-separated values, parse the numbers and write
 * them into the filter. The getters read the filter back and join the values with semicolons,
 * returning null when nothing is set. Each time criterion uses a tagged form of absolute
 * millisecond bounds and relative last-N windows. Each also has a getter that rebuilds that text
 * and one that renders a readable description through a per-thread date format. All criteria live
 * in the filter, while id, status, the two times and desc are the rule's own fields.
 */
package com.ai.toptea.sysm.fm;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AlarmRule {

    /**
     * 禁用
     */
    public static final int STATUS_DISABLE = 0;
    /**
     * 激活
     */
    public static final int STATUS_ACTIVE = 1;

    private String id;

    /**
     * Meant to hold STATUS_DISABLE or STATUS_ACTIVE, but setStatus stores any int without
     * checking.
     */
    private int status;

    private Date createTime;

    private Date modifyTime;

    private String desc;

    /**
     * Created eagerly so the criteria setters can write into it on a fresh rule. Every criteria
     * method dereferences it, so after setFilter(null) those methods throw NullPointerException.
     */
    private AlarmFilterInfo filter = new AlarmFilterInfo();

    public AlarmRule() {
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return the createTime
     */
    public Date getCreateTime() {
        return createTime;
    }

    /**
     * @param createTime
     *            the createTime to set
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * @return the modifyTime
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    /**
     * @param modifyTime
     *            the modifyTime to set
     */
    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc
     *            the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * 获得过滤条件
     * @return the filter
     */
    public AlarmFilterInfo getFilter() {
        return filter;
    }

    /**
     * 设置过滤条件
     * @param filter
     *            the filter to set
     */
    public void setFilter(AlarmFilterInfo filter) {
        // Swaps the object that every criteria getter and setter uses, so values set earlier
        // through those methods are no longer seen by this rule.
        this.filter = filter;
    }

    /**
     * 设置包括的路径,多个路径用分号;分隔
     *
     * @param includeMoPath
     */
    public void setIncludeMoPath(String includeMoPath) {
        // Null or empty input clears the paths to null. Otherwise each semicolon-separated piece
        // becomes one path, e.g. "a;b" gives {"a","b"}. String.split drops trailing empty pieces,
        // so "a;" gives just {"a"}.
        if(includeMoPath != null && includeMoPath.length() > 0){
            filter.setPaths(includeMoPath.split(";"));
        }else{
            filter.setPaths(null);
        }
    }

    /**
     * 获得包括的路径,以分号分隔多个路径
     *
     * @return
     */
    public String getIncludeMoPath() {
        // Gives null rather than an empty string when no paths are set, following _join.
        return this._join(filter.getPaths(),";");
    }

    /**
     * 设置过滤的路径,多个路径用分号;分隔
     *
     * @param excludeMoPath
     */
    public void setExcludeMoPath(String excludeMoPath) {
        // Parsed the same way as setIncludeMoPath: null or empty clears the excluded paths, and
        // anything else is split on semicolons.
        if(excludeMoPath != null && excludeMoPath.length() > 0){
            filter.setExcludePaths(excludeMoPath.split(";"));
        }else{
            filter.setExcludePaths(null);
        }
    }

    /**
     * 获得过滤的路径,以分号分隔多个路径
     *
     * @return
     */
    public String getExcludeMoPath() {
        return this._join(filter.getExcludePaths(),";");
    }

    /**
     * 设置MO类型,多个MO类型用分号;分隔
     *
     * @param moType
     */
    public void setMoType(String moType) {
        // Unlike the path setters, null or empty input leaves the current MO types in place
        // instead of clearing them.
        if(moType != null && moType.length() > 0){
            filter.setMoTypes(moType.split(";"));
        }
    }

    /**
     * 获得MO类型,以分号分隔多个MO类型
     *
     * @return
     */
    public String getMoType() {
        // Joins the stored types with semicolons, or returns null when none are set.
        return this._join(filter.getMoTypes(),";");
    }

    /**
     * 设置告警级别,多个告警级别用分号;分隔
     *
     * @param alarmGrade
     */
    public void setAlarmGrade(String alarmGrade) {
        // Null or empty input keeps the current grades. Otherwise each piece must be a plain
        // integer, e.g. "1;3" gives {1,3}.
        if(alarmGrade != null && alarmGrade.length() > 0){
            String[] parts = alarmGrade.split(";");
            int[] grades = new int[parts.length];
            for(int i=0;i<grades.length;i++){
                // A piece such as " 3" or "x" throws NumberFormatException here, before setGrades
                // runs, so the filter keeps its previous grades.
                grades[i] = Integer.parseInt(parts[i]);
            }
            filter.setGrades(grades);
        }
    }

    /**
     * 获得告警级别,以分号分隔多个告警级别
     *
     * @return
     */
    public String getAlarmGrade() {
        // Rebuilds the same text the setter accepts, e.g. {1,3} gives "1;3", or returns null when
        // no grades are set.
        return this._join2(filter.getGrades(),";");
    }

    /**
     * 设置告警状态
     *
     * @param state
     */
    public void setAlarmState(int state){
        filter.setState(state);
    }

    public int getAlarmState(){
        return filter.getState();
    }

    /**
     * 设置告警确认状态
     *
     * @param ackStatus
     */
    public void setAlarmAckStatus(String ackStatus){
        // Uses the same integer-list rules as setAlarmGrade: empty input is ignored, and a
        // non-numeric piece throws before the filter changes.
        if(ackStatus != null && ackStatus.length() > 0){
            String[] parts = ackStatus.split(";");
            int[] ackStatuses = new int[parts.length];
            for(int i=0;i<ackStatuses.length;i++){
                ackStatuses[i] = Integer.parseInt(parts[i]);
            }
            filter.setAckStatusArray(ackStatuses);
        }
    }

    /**
     * 获得告警确认状态
     *
     * @return
     */
    public String getAlarmAckStatus(){
    	return this._join2(filter.getAckStatusArray(),";");
    }

    /**
     * 设置告警流转状态
     *
     * @param transStatus
     */
    public void setAlarmTransStatus(int transStatus){
        filter.setIncludeFwdAlarm(transStatus);
    }

    /**
     * 获得告警流转状态
     *
     * @return
     */
    public int getAlarmTransStatus(){
        // Returns the int last stored by setAlarmTransStatus.
        return filter.isIncludeFwdAlarm();
    }

    /**
     * 设置故障类别,多个故障类别用分号;分隔
     *
     * @param category
     */
    public void setAlarmCategory(String category){
        // Uses the same integer-list parsing as setAlarmGrade, applied to categories.
        if(category != null && category.length() > 0){
            String[] parts = category.split(";");
            int[] categories = new int[parts.length];
            for(int i=0;i<categories.length;i++){
                categories[i] = Integer.parseInt(parts[i]);
            }
            filter.setCategories(categories);
        }
    }

    /**
     * 获得故障类别,以分号分隔多个故障类别
     *
     * @return
     */
    public String getAlarmCategory(){
        return this._join2(filter.getCategories(),";");
    }

    /**
     * 设置告警源
     *
     * @param source
     */
    public void setAlarmSource(String source){
        // Passed to the filter as given, with no splitting, so a semicolon here is kept as part of
        // the value.
        filter.setSource(source);
    }

    /**
     * 获得告警源
     *
     * @return
     */
    public String getAlarmSource(){
        return filter.getSource();
    }

    /**
     * 设置告警编码
     *
     * @param code
     */
    public void setAlarmCode(String code){
        filter.setCode(code);
    }

    /**
     * 获得告警编码
     *
     * @return
     */
    public String getAlarmCode(){
        return filter.getCode();
    }

    /**
     * 设置工作状态,多个工作状态用分号;分隔
     *
     * @param workStatus
     */
    public void setWorkStatus(String workStatus){
        // Non-empty input sets both the status list and workStatusIn to true. Null or empty
        // changes neither, and nothing in this class sets workStatusIn back to false.
        if(workStatus != null && workStatus.length() > 0){
            filter.setWorkStatus(workStatus.split(";"));
            filter.setWorkStatusIn(true);
        }
    }

    /**
     * 获得工作状态,以分号分隔多个工作状态
     *
     * @return
     */
    public String getWorkStatus(){
        return this._join(filter.getWorkStatus(),";");
    }

    /**
     * 设置告警首次发生时间
     *
     * @param alarmFirstOccurTime
     */
    public void setAlarmFirstOccurTime(String alarmFirstOccurTime){
        // Parses tagged parts such as "B:1000;EL:2d". B and E set absolute bounds in milliseconds,
        // while BL and EL set last-N windows. Tags are case-sensitive and unknown ones are
        // skipped. Criteria not named in the text keep their previous values, because nothing is
        // reset first.
        if(alarmFirstOccurTime != null && alarmFirstOccurTime.length() > 0){
            String[] parts = alarmFirstOccurTime.split(";");
            for(int i=0;i<parts.length;i++){
                // Each recognised tag needs a value after the colon. A bare "B" splits to one
                // element, so tagValue[1] throws ArrayIndexOutOfBoundsException. With a second
                // colon, as in "B:1:2", only "1" is used.
                String[] tagValue = parts[i].split(":");
                if(tagValue[0].equals("B")){ //开始时间
                    filter.setFirstOccurTimeBegin(Long.parseLong(tagValue[1]));
                }else if(tagValue[0].equals("E")){ //结束时间
                    filter.setFirstOccurTimeEnd(Long.parseLong(tagValue[1]));
                }else if(tagValue[0].equals("BL")){ //当前时间之前最近一段时间内
                    // The last character is the unit and the rest is N: for "5h" the unit is "h"
                    // and N is 5. The unit is compared case-insensitively with the hour string,
                    // and anything else means days. A one-character value leaves N empty, and
                    // parseInt throws.
                    String unit = tagValue[1].substring(tagValue[1].length()-1);
                    filter.setFirstOccurTimeBeginUnit(AlarmFilterInfo.TIME_UNIT_HOUR_STR.equalsIgnoreCase(unit)?AlarmFilterInfo.TIME_UNIT_HOUR:AlarmFilterInfo.TIME_UNIT_DAY);
                    filter.setFirstOccurTimeBeginLastN(Integer.parseInt(tagValue[1].substring(0,tagValue[1].length()-1)));
                }else if(tagValue[0].equals("EL")){ //当前时间之前一段时间以前
                    String unit = tagValue[1].substring(tagValue[1].length()-1);
                    filter.setFirstOccurTimeEndUnit(AlarmFilterInfo.TIME_UNIT_HOUR_STR.equalsIgnoreCase(unit)?AlarmFilterInfo.TIME_UNIT_HOUR:AlarmFilterInfo.TIME_UNIT_DAY);
                    filter.setFirstOccurTimeEndLastN(Integer.parseInt(tagValue[1].substring(0,tagValue[1].length()-1)));
                }
            }
        }
    }

    /**
     * 获得告警首次发生时间
     * 格式为 B:开始时间(毫秒);E:结束时间(毫秒);BL:最近N小时(H)或天(D)内;EL:N小时(H)或天(D)前,以分号分隔
     * @return
     */
    public String getAlarmFirstOccurTime(){
        // Emits only values above zero, in the fixed order B, E, BL, EL, each followed by a
        // semicolon, and then strips the last semicolon. For example, begin 1000 with a 5-hour BL
        // window and nothing else gives "B:1000;BL:5" followed by the hour unit string.
        StringBuffer buf = new StringBuffer();
        long beginTime = filter.getFirstOccurTimeBegin();
        if (beginTime > 0) {
            buf.append("B:").append(beginTime).append(";");
		}
        long endTime = filter.getFirstOccurTimeEnd();
        if (endTime > 0) {
            buf.append("E:").append(endTime).append(";");
        }

        int timeLastN = filter.getFirstOccurTimeBeginLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getFirstOccurTimeBeginUnit();
        	buf.append("BL");
			buf.append(":").append(timeLastN).append((timeUnit==AlarmFilterInfo.TIME_UNIT_HOUR)?AlarmFilterInfo.TIME_UNIT_HOUR_STR:AlarmFilterInfo.TIME_UNIT_DAY_STR).append(";");
        }

        timeLastN = filter.getFirstOccurTimeEndLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getFirstOccurTimeEndUnit();
        	buf.append("EL");
			buf.append(":").append(timeLastN).append((timeUnit==AlarmFilterInfo.TIME_UNIT_HOUR)?AlarmFilterInfo.TIME_UNIT_HOUR_STR:AlarmFilterInfo.TIME_UNIT_DAY_STR).append(";");
        }
        // An empty buffer means no time criterion is set, which is reported as null rather than as
        // an empty string.
        if(buf.length() > 0){
            buf.deleteCharAt(buf.length()-1);
            return buf.toString();
        }
        return null;
    }

    /**
     * 获得告警首次发生时间描述
     * @return
     */
    public String getAlarmFirstOccurTimeDesc() {
        // Selects the same criteria in the same order as getAlarmFirstOccurTime. Bounds are shown
        // as date-times, and windows as N followed by the Chinese word for hours or days plus 内
        // (within) or 前 (before).
        StringBuffer buf = new StringBuffer();
        long beginTime = filter.getFirstOccurTimeBegin();
        if (beginTime > 0) {
            // The long is boxed, and DateFormat.format(Object) accepts a Number as epoch
            // milliseconds. The pattern is yyyy-MM-dd HH:mm:ss in the JVM default time zone.
            buf.append("开始时间 ").append(sdf.get().format(beginTime)).append(";");
		}
        long endTime = filter.getFirstOccurTimeEnd();
        if (endTime > 0) {
            buf.append("结束时间 ").append(sdf.get().format(endTime)).append(";");
        }

        int timeLastN = filter.getFirstOccurTimeBeginLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getFirstOccurTimeBeginUnit();
        	// Only the hour constant is shown as hours; every other unit value is worded as days.
        	buf.append(timeLastN).append((timeUnit==AlarmFilterInfo.TIME_UNIT_HOUR)?"小时":"天").append("内").append(";");
        }

        timeLastN = filter.getFirstOccurTimeEndLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getFirstOccurTimeEndUnit();
        	buf.append(timeLastN).append((timeUnit==AlarmFilterInfo.TIME_UNIT_HOUR)?"小时":"天").append("前").append(";");
        }
        if(buf.length() > 0){
            buf.deleteCharAt(buf.length()-1);
            return buf.toString();
        }
        return null;
    }

    /**
     * 设置告警最后发生时间
     *
     * @param alarmLastOccurTime
     */
    public void setAlarmLastOccurTime(String alarmLastOccurTime){
        // Follows the same tagged format and parsing rules as setAlarmFirstOccurTime, applied to
        // the last-occurrence criteria.
        if(alarmLastOccurTime != null && alarmLastOccurTime.length() > 0){
            String[] parts = alarmLastOccurTime.split(";");
            for(int i=0;i<parts.length;i++){
                String[] tagValue = parts[i].split(":");
                if(tagValue[0].equals("B")){ //开始时间
                    filter.setLastOccurTimeBegin(Long.parseLong(tagValue[1]));
                }else if(tagValue[0].equals("E")){ //结束时间
                    filter.setLastOccurTimeEnd(Long.parseLong(tagValue[1]));
                }else if(tagValue[0].equals("BL")){ //当前时间之前最近一段时间内
                    String unit = tagValue[1].substring(tagValue[1].length()-1);
                    filter.setLastOccurTimeBeginUnit(AlarmFilterInfo.TIME_UNIT_HOUR_STR.equalsIgnoreCase(unit)?AlarmFilterInfo.TIME_UNIT_HOUR:AlarmFilterInfo.TIME_UNIT_DAY);
                    filter.setLastOccurTimeBeginLastN(Integer.parseInt(tagValue[1].substring(0,tagValue[1].length()-1)));
                }else if(tagValue[0].equals("EL")){ //当前时间之前一段时间以前
                    String unit = tagValue[1].substring(tagValue[1].length()-1);
                    filter.setLastOccurTimeEndUnit(AlarmFilterInfo.TIME_UNIT_HOUR_STR.equalsIgnoreCase(unit)?AlarmFilterInfo.TIME_UNIT_HOUR:AlarmFilterInfo.TIME_UNIT_DAY);
                    filter.setLastOccurTimeEndLastN(Integer.parseInt(tagValue[1].substring(0,tagValue[1].length()-1)));
                }
            }
        }
    }

    /**
     * 获得告警最后发生时间
     * 格式为 B:开始时间(毫秒);E:结束时间(毫秒);BL:最近N小时(H)或天(D)内;EL:N小时(H)或天(D)前,以分号分隔
     * @return
     */
    public String getAlarmLastOccurTime(){
        // Built like getAlarmFirstOccurTime from the last-occurrence fields: only positive values,
        // in B, E, BL, EL order, or null when none is set.
        StringBuffer buf = new StringBuffer();
        long beginTime = filter.getLastOccurTimeBegin();
        if (beginTime > 0) {
            buf.append("B:").append(beginTime).append(";");
		}
        long endTime = filter.getLastOccurTimeEnd();
        if (endTime > 0) {
            buf.append("E:").append(endTime).append(";");
        }

        int timeLastN = filter.getLastOccurTimeBeginLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getLastOccurTimeBeginUnit();
        	buf.append("BL");
			buf.append(":").append(timeLastN).append((timeUnit==AlarmFilterInfo.TIME_UNIT_HOUR)?AlarmFilterInfo.TIME_UNIT_HOUR_STR:AlarmFilterInfo.TIME_UNIT_DAY_STR).append(";");
        }

        timeLastN = filter.getLastOccurTimeEndLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getLastOccurTimeEndUnit();
        	buf.append("EL");
			buf.append(":").append(timeLastN).append((timeUnit==AlarmFilterInfo.TIME_UNIT_HOUR)?AlarmFilterInfo.TIME_UNIT_HOUR_STR:AlarmFilterInfo.TIME_UNIT_DAY_STR).append(";");
        }
        if(buf.length() > 0){
            buf.deleteCharAt(buf.length()-1);
            return buf.toString();
        }
        return null;
    }

    /**
     * 获得告警最后发生时间描述
     *
     * @return
     */
    public String getAlarmLastOccurTimeDesc(){
        // Readable form of the last-occurrence criteria, using the same wording and date format as
        // getAlarmFirstOccurTimeDesc.
        StringBuffer buf = new StringBuffer();
        long beginTime = filter.getLastOccurTimeBegin();
        if (beginTime > 0) {
            buf.append("开始时间 ").append(sdf.get().format(beginTime)).append(";");
		}
        long endTime = filter.getLastOccurTimeEnd();
        if (endTime > 0) {
            buf.append("结束时间 ").append(sdf.get().format(endTime)).append(";");
        }

        int timeLastN = filter.getLastOccurTimeBeginLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getLastOccurTimeBeginUnit();
        	buf.append(timeLastN).append((timeUnit==AlarmFilterInfo.TIME_UNIT_HOUR)?"小时":"天").append("内").append(";");
        }

        timeLastN = filter.getLastOccurTimeEndLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getLastOccurTimeEndUnit();
        	buf.append(timeLastN).append((timeUnit==AlarmFilterInfo.TIME_UNIT_HOUR)?"小时":"天").append("前").append(";");
        }
        if(buf.length() > 0){
            buf.deleteCharAt(buf.length()-1);
            return buf.toString();
        }
        return null;
    }

    /**
     * 设置告警清除时间
     *
     * @param alarmDischargeTime
     */
    public void setAlarmDischargeTime(String alarmDischargeTime){
        // Follows the same tagged parsing as the other time setters. main feeds it
        // "B:<now>;BL:5h;EL:1d", which sets the begin bound, a 5-unit BL window and a 1-unit EL
        // window.
        if(alarmDischargeTime != null && alarmDischargeTime.length() > 0){
            String[] parts = alarmDischargeTime.split(";");
            for(int i=0;i<parts.length;i++){
                String[] tagValue = parts[i].split(":");
                if(tagValue[0].equals("B")){ //开始时间
                    filter.setDischargeTimeBegin(Long.parseLong(tagValue[1]));
                }else if(tagValue[0].equals("E")){ //结束时间
                    filter.setDischargeTimeEnd(Long.parseLong(tagValue[1]));
                }else if(tagValue[0].equals("BL")){ //当前时间之前最近一段时间内
                    String unit = tagValue[1].substring(tagValue[1].length()-1);
                    filter.setDischargeTimeBeginUnit(AlarmFilterInfo.TIME_UNIT_HOUR_STR.equalsIgnoreCase(unit)?AlarmFilterInfo.TIME_UNIT_HOUR:AlarmFilterInfo.TIME_UNIT_DAY);
                    filter.setDischargeTimeBeginLastN(Integer.parseInt(tagValue[1].substring(0,tagValue[1].length()-1)));
                }else if(tagValue[0].equals("EL")){ //当前时间之前一段时间以前
                    String unit = tagValue[1].substring(tagValue[1].length()-1);
                    filter.setDischargeTimeEndUnit(AlarmFilterInfo.TIME_UNIT_HOUR_STR.equalsIgnoreCase(unit)?AlarmFilterInfo.TIME_UNIT_HOUR:AlarmFilterInfo.TIME_UNIT_DAY);
                    filter.setDischargeTimeEndLastN(Integer.parseInt(tagValue[1].substring(0,tagValue[1].length()-1)));
                }
            }
        }
    }

    /**
     * 获得告警清除时间
     * 格式为 B:开始时间(毫秒);E:结束时间(毫秒);BL:最近N个时间单位内;EL:N个时间单位前,以分号分隔
     * @return
     */
    public String getAlarmDischargeTime(){
        // Selects values and orders them exactly as the other tagged getters do, returning null
        // when no discharge criterion is positive.
        StringBuffer buf = new StringBuffer();
        long beginTime = filter.getDischargeTimeBegin();
        if (beginTime > 0) {
            buf.append("B:").append(beginTime).append(";");
		}
        long endTime = filter.getDischargeTimeEnd();
        if (endTime > 0) {
            buf.append("E:").append(endTime).append(";");
        }

        int timeLastN = filter.getDischargeTimeBeginLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getDischargeTimeBeginUnit();
        	buf.append("BL");
			// Unlike the first- and last-occurrence getters, this one takes the unit text from
			// filter.getUnitSTR instead of choosing inline between the hour and day strings.
			buf.append(":").append(timeLastN).append(filter.getUnitSTR(timeUnit)).append(";");
        }

        timeLastN = filter.getDischargeTimeEndLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getDischargeTimeEndUnit();
        	buf.append("EL");
			buf.append(":").append(timeLastN).append(filter.getUnitSTR(timeUnit)).append(";");
        }
        if(buf.length() > 0){
            buf.deleteCharAt(buf.length()-1);
            return buf.toString();
        }
        return null;
    }

    /**
     * 获得告警清除时间描述
     *
     * @return
     */
    public String getAlarmDischargeTimeDesc(){
        // Readable form of the discharge criteria. As in the other description getters, only the
        // hour constant is worded as hours and any other unit as days.
        StringBuffer buf = new StringBuffer();
        long beginTime = filter.getDischargeTimeBegin();
        if (beginTime > 0) {
            buf.append("开始时间 ").append(sdf.get().format(beginTime)).append(";");
		}
        long endTime = filter.getDischargeTimeEnd();
        if (endTime > 0) {
            buf.append("结束时间 ").append(sdf.get().format(endTime)).append(";");
        }

        int timeLastN = filter.getDischargeTimeBeginLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getDischargeTimeBeginUnit();
        	buf.append(timeLastN).append((timeUnit==AlarmFilterInfo.TIME_UNIT_HOUR)?"小时":"天").append("内").append(";");
        }

        timeLastN = filter.getDischargeTimeEndLastN();
        if(timeLastN > 0){
        	int timeUnit = filter.getDischargeTimeEndUnit();
        	buf.append(timeLastN).append((timeUnit==AlarmFilterInfo.TIME_UNIT_HOUR)?"小时":"天").append("前").append(";");
        }
        if(buf.length() > 0){
            buf.deleteCharAt(buf.length()-1);
            return buf.toString();
        }
        return null;
    }

    /**
     * 设置通过客户端查询语句生成的SQL查询语句
     *
     * @param sql
     */
    public void setQuerySql(String sql){
        // The SQL text is handed to the filter as given, without parsing or splitting.
        filter.setCustomSql(sql);
    }

    /**
     * 获得通过客户端查询语句生成的SQL查询语句
     *
     * @return
     */
    public String getQuerySql(){
        return filter.getCustomSql();
    }

    /**
     * 设置当前告警列表或历史告警列表
     *
     * @param type
     */
    public void setAlarmType(int type){
        filter.setType(type);
    }

    /**
     * 获得当前告警列表或历史告警列表
     *
     * @return
     */
    public int getAlarmType(){
        return filter.getType();
    }

    @Override
    public String toString(){
        // Appends a separate reflective dump of the filter after the rule's own fields, separated
        // by a space, so that the filter's criteria are listed too.
        return ToStringBuilder.reflectionToString(this) + " " + ToStringBuilder.reflectionToString(filter);
    }

    /**
     * Returns null, not an empty string, for a null or empty array, which is why the list getters
     * report null when nothing is set. Otherwise the separator goes only between elements, e.g.
     * {"a","b"} gives "a;b", and a null element is written as the text null.
     */
    protected String _join(String[] array,String join){
        if(array == null || array.length == 0){
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for(int i=0;i<array.length;i++){
            if(i>0){
                buf.append(join);
            }
            buf.append(array[i]);
        }
        return buf.toString();
    }

    /**
     * Int version of _join with the same null-for-empty rule, e.g. {2,5} gives "2;5".
     */
    protected String _join2(int[] array,String join){
        if(array == null || array.length == 0){
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for(int i=0;i<array.length;i++){
            if(i>0){
                buf.append(join);
            }
            buf.append(array[i]);
        }
        return buf.toString();
    }

    /**
     * Shared by all the description getters, one per thread.
     */
    private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Demonstration entry point that sets discharge criteria from tagged text and prints them back
     * in both tagged and descriptive form.
     */
    public static void main(String[] args) {
    	AlarmRule rule = new AlarmRule();
    	// The begin bound is the current time, so the printed B value and the formatted start time
    	// differ on every run.
    	rule.setAlarmDischargeTime("B:" + System.currentTimeMillis() + ";BL:5h;EL:1d");
    	System.out.println(rule.getAlarmDischargeTime());
    	System.out.println(rule.getAlarmDischargeTimeDesc());
	}

}
