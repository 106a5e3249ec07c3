/*
 * Holds one alarm view's own attributes (name, type, status, owner, times, description) and an
 * AlarmFilterInfo that carries its filter conditions. Most alarm-related accessors are a string
 * facade over that filter. The setters split ';'-separated text into arrays, or parse numbers and
 * tagged time tokens, and push the results into the filter. The getters rebuild the same text with
 * the private join helpers. Because every facade method reads or writes the current filter,
 * replacing it through setFilter changes what each of them sees, and a null filter makes them
 * throw.
 */
package com.ai.toptea.sysm.fm.view;

import com.ai.toptea.sysm.fm.AlarmFilterInfo;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 告警视图信息。
 */
public class AlarmView {
	/**
	 * 默认分页大小，未显式设置分页大小时使用。
	 */
	public static final int PAGE_SIZE = 100;

	/**
	 * 表示状态可用。 
	 */
	public static final int STATUS_ACTIVE = 0;
	/**
	 * 表示状态不可用。
	 */
	public static final int STATUS_DISABLE = 1;
	
	/**
	 * 监控视图。
	 */
	public static final int TYPE_MONITOR = 0; 
	/**
	 * 查询视图。
	 */	
	public static final int TYPE_QUERY = 1; 
	
	/**
	 * Identifier of the view; the manager's privilege check expects it to be set.
	 */
	private String id;

	/**
	 * 视图名称。
	 */
	private String name;
	/**
	 * 视图类型。包括监控视图和查询视图两种。 	 
	 */
	private int type;
	/**
	 * 视图状态。可用和不可用。
	 */
	private int status;
	/**
	 * 视图所有者。 	
	 */
	private String ownerId;
	/**
	 * 视图创建时间。 	 
	 */
	private Date createTime;
	/**
	 * 视图修改时间。 	 
	 */
	private Date modifyTime;
	/**
	 * 视图描述。 	 
	 */
	private String desc;
	/**
	 * 视图显示的告警过滤条件。 	 
	 */
	private AlarmFilterInfo filter = new AlarmFilterInfo();
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public Date getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public AlarmFilterInfo getFilter() {
		return filter;
	}
	/**
	 * Replaces the shared filter object, so all the string facade accessors below act on the new
	 * instance from then on.
	 */
	public void setFilter(AlarmFilterInfo filter) {
		this.filter = filter;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

    /**
     * Splits on ';', so "a;b" becomes paths {"a","b"}. Null or empty text clears the paths by
     * passing null. The moType, grade, category and work status setters instead leave the old
     * value untouched on empty input.
     */
    public void setIncludeMoPath(String includeMoPath) {
		if (includeMoPath != null && includeMoPath.length() > 0) {
	    	filter.setPaths(includeMoPath.split(";"));
		} else {
			filter.setPaths(null);
		}
	}
	public String getIncludeMoPath() {
		return _join(filter.getPaths(), ";");
	}

	public void setExcludeMoPath(String excludeMoPath) {
		if (excludeMoPath != null && excludeMoPath.length() > 0) {
	        filter.setExcludePaths(excludeMoPath.split(";"));
		} else {
			filter.setExcludePaths(null);
		}
	}
	public String getExcludeMoPath() {
		return _join(filter.getExcludePaths(), ";");
	}

	/**
	 * Empty or null input is ignored, so a previously set type list stays in place.
	 */
	public void setMoType(String moType) {
		if (moType != null && moType.length() > 0) {
			filter.setMoTypes(moType.split(";"));
		}
	}
	public String getMoType() {
		return _join(filter.getMoTypes(), ";");
	}

	/**
	 * Each ';'-separated part must be a decimal integer, or Integer.parseInt throws
	 * NumberFormatException before the filter is touched; "1;3" yields grades {1,3}.
	 */
	public void setAlarmGrade(String alarmGrade) {
		if (alarmGrade != null && alarmGrade.length() > 0) {
			String[] temp = alarmGrade.split(";");
			int[] grades = new int[temp.length];
			for (int i = 0; i < grades.length; i++) {
				grades[i] = Integer.parseInt(temp[i]);
			}
			filter.setGrades(grades);
		}
	}
	public String getAlarmGrade() {
		return _join2(filter.getGrades(), ";");
	}

	public void setAlarmState(int state) {
		filter.setState(state);
	}
	public int getAlarmState() {
		return filter.getState();
	}

	public void setAlarmAckStatus(int ackStatus) {
		filter.setAckStatus(ackStatus);
	}
	public int getAlarmAckStatus() {
		return filter.getAckStatus();
	}

	public void setAlarmTransStatus(int transStatus) {
		filter.setIncludeFwdAlarm(transStatus);
	}
	public int getAlarmTransStatus() {
		return filter.isIncludeFwdAlarm();
	}

	/**
	 * Parsed the same way as grades: "2;5" gives categories {2,5}, non-numeric parts throw, and
	 * empty input keeps the old value.
	 */
	public void setAlarmCategory(String category) {
		if (category != null && category.length() > 0) {
			String[] temp = category.split(";");
			int[] categories = new int[temp.length];
			for (int i = 0; i < categories.length; i++) {
				categories[i] = Integer.parseInt(temp[i]);
			}
			filter.setCategories(categories);
		}
	}
	public String getAlarmCategory() {
		return _join2(filter.getCategories(), ";");
	}
	
	public void setAlarmSource(String source) {
		filter.setSource(source);
	}
	public String getAlarmSource() {
		return filter.getSource();
	}
	public void setAlarmCode(String code) {
		filter.setCode(code);
	}
	public String getAlarmCode() {
		return filter.getCode();
	}
	
	/**
	 * Besides storing the split statuses, switches the filter to inclusion matching via
	 * setWorkStatusIn(true); empty input changes neither.
	 */
	public void setWorkStatus(String workStatus) {
		if (workStatus != null && workStatus.length() > 0) {
			filter.setWorkStatus(workStatus.split(";"));
			filter.setWorkStatusIn(true);
		}
	}
	public String getWorkStatus() {
		return _join(filter.getWorkStatus(), ";");
	}
	
	/**
	 * Reads ';'-separated tokens of the form letter:value. B sets the start and E the end, both as
	 * longs; H, D or M set a relative window with unit 0, 1 or 2 and a count. Other letters are
	 * skipped and later tokens overwrite earlier ones, so "B:1000;H:2" sets start 1000, unit 0 and
	 * lastN 2. A matched letter with no value after ':' throws ArrayIndexOutOfBoundsException.
	 */
	public void setAlarmOccurTime(String alarmOccurTime) {
		if (alarmOccurTime != null && alarmOccurTime.length() > 0) {
			String[] temp = alarmOccurTime.split(";");
			for (int i = 0; i < temp.length; i++) {
				String[] temp2 = temp[i].split(":");
				if (temp2[0].equals("B")) {
					// 开始时间（格式： B:时间值 ）
					filter.setStartTime(Long.parseLong(temp2[1]));
				} else if (temp2[0].equals("E")) {
					// 结束时间（格式： E:时间值 ）
					filter.setEndTime(Long.parseLong(temp2[1]));
				} else if (temp2[0].equals("H")) {
					// N小时内（格式： H:N ）
					filter.setOccurTimeUnit(0);
					filter.setOccurTimeLastN(Integer.parseInt(temp2[1]));
				} else if (temp2[0].equals("D")) {
					// N天内（格式： D:N ）
					filter.setOccurTimeUnit(1);
					filter.setOccurTimeLastN(Integer.parseInt(temp2[1]));
				} else if (temp2[0].equals("M")) {
					// N月内（格式： M:N ）
					filter.setOccurTimeUnit(2);
					filter.setOccurTimeLastN(Integer.parseInt(temp2[1]));
				}
			}
		}
	}
	/**
	 * Rebuilds the tagged text from positive filter values only, so zero or negative times count
	 * as unset; the unit letter comes from filter.getUnitSTR. Each part ends with ';' and the last
	 * one is trimmed, so start 1000 and end 2000 give "B:1000;E:2000". With nothing set it returns
	 * null.
	 */
	public String getAlarmOccurTime() {
		StringBuffer buf = new StringBuffer();
		long beginTime = filter.getStartTime();
		if (beginTime > 0) {
			buf.append("B:").append(beginTime).append(";");
		}
		long endTime = filter.getEndTime();
		if (endTime > 0) {
			buf.append("E:").append(endTime).append(";");
		}
		int timeLastN = filter.getOccurTimeLastN();
		if (timeLastN > 0) {
			int timeUnit = filter.getOccurTimeUnit();
			buf.append(filter.getUnitSTR(timeUnit));
			buf.append(":").append(timeLastN).append(";");
		}
		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() - 1);
			return buf.toString();
		}
		return null;
	}
	
	/**
	 * Uses the same token format as setAlarmOccurTime, but fills the filter's discharge begin, end
	 * and relative window fields.
	 */
	public void setAlarmDischargeTime(String alarmDischargeTime) {
		if (alarmDischargeTime != null && alarmDischargeTime.length() > 0) {
			String[] temp = alarmDischargeTime.split(";");
			for (int i = 0; i < temp.length; i++) {
				String[] temp2 = temp[i].split(":");
				if (temp2[0].equals("B")) {
					// 开始时间（格式： B:时间值 ）
					filter.setDischargeTimeBegin(Long.parseLong(temp2[1]));
				} else if (temp2[0].equals("E")) {
					// 结束时间（格式： E:时间值 ）
					filter.setDischargeTimeEnd(Long.parseLong(temp2[1]));
				} else if (temp2[0].equals("H")) {
					// N小时内（格式： H:N ）
					filter.setDischargeTimeBeginUnit(0);
					filter.setDischargeTimeBeginLastN(Integer.parseInt(temp2[1]));
				} else if (temp2[0].equals("D")) {
					// N天内（格式： D:N ）
					filter.setDischargeTimeBeginUnit(1);
					filter.setDischargeTimeBeginLastN(Integer.parseInt(temp2[1]));
				} else if (temp2[0].equals("M")) {
					// N月内（格式： M:N ）
					filter.setDischargeTimeBeginUnit(2);
					filter.setDischargeTimeBeginLastN(Integer.parseInt(temp2[1]));
				}
			}
		}
	}
	/**
	 * Mirror of getAlarmOccurTime for the discharge fields, returning null when none of them is
	 * positive.
	 */
	public String getAlarmDischargeTime() {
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
		if (timeLastN > 0) {
			int timeUnit = filter.getDischargeTimeBeginUnit();
			buf.append(filter.getUnitSTR(timeUnit));
			buf.append(":").append(timeLastN).append(";");
		}
		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() - 1);
			return buf.toString();
		}
		return null;
	}
	
	public void setQuerySql(String sql) {
		filter.setCustomSql(sql);		
	}
	public String getQuerySql() {
		return filter.getCustomSql();
	}
	
	public void setAlarmType(int type) {
		filter.setType(type);
	}
	public int getAlarmType() {
		return filter.getType();
	}	
	
	/**
	 * Zero or negative sizes fall back to PAGE_SIZE, so 0 stores 100 and the filter length is set
	 * to a positive value either way.
	 */
	public void setAlarmPageSize(int pageSize){
		if(pageSize>0){
			filter.setLength(pageSize);
		}else{
			filter.setLength(PAGE_SIZE);
		}
		
	}
	public int getAlarmPageSize(){
		return filter.getLength();
	}
	/**
	 * Appends a reflection dump of the filter's fields after this object's own, so the filter
	 * conditions appear field by field.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this) + " " + ToStringBuilder.reflectionToString(filter);
	}
	
	/**
	 * Joins with the given separator and returns null for a null or empty array; {"a","b"} with
	 * ";" gives "a;b".
	 */
	private String _join(String[] array, String join) {
		if (array == null || array.length == 0) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				buf.append(join);
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}	
	/**
	 * int[] counterpart of _join used for grades and categories; {1,3} gives "1;3".
	 */
	private String _join2(int[] array, String join) {
		if (array == null || array.length == 0) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				buf.append(join);
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}
}
