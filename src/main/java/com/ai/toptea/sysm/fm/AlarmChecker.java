/*
 * Decides whether an alarm passes a user's alarm filter, and builds that filter from a JSON
 * parameter string. getAlarmFilter parses the JSON into an AlarmFilterInfo, resolving MO type
 * paths, responsible types and user groups through the three static managers. checkAlarm then runs
 * one alarm through a fixed chain of per-field checks and rejects it at the first one that fails.
 * Most per-field checks pass when their filter field is unset (null, empty, zero or -1). The
 * managers are static and are filled by instance setters, so the setters must run before
 * getAlarmFilter or any check that consults a manager, and one call changes them for every
 * instance.
 */
package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.auc.domain.GroupInfo;
import com.ai.toptea.sysm.auc.domain.impl.UserGroupManager;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.filter.AttrCondition;
import com.ai.toptea.sysm.cm.responsible.ResponsibleInfo;
import com.ai.toptea.sysm.cm.responsible.ResponsibleManager;
import com.ai.toptea.sysm.cm.responsible.ResponsibleUnit;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public class AlarmChecker {
	
	/**
	 * Shared by all instances; read by checkResponsible and by getAlarmFilter when a responsible
	 * condition gives no type.
	 */
	private static ResponsibleManager responsibleManager;
	
	/**
	 * Used to look up MOs by id, to test base types and to collect type paths; stays null until
	 * setConfigManager runs.
	 */
	private static ConfigManager configManager;
	
	/**
	 * Resolves the groups of users named in responsible conditions inside getAlarmFilter.
	 */
	private static UserGroupManager userGroupManager;
	
	/**
	 * Index table for the numeric gradeOper parameter: the position in the array is the number the
	 * client sends.
	 */
	private static final String[] gradeOperStr = new String[]{"<", "<=", "=", ">=", ">"};
	// 排序字段：列名（可带表别名）加可选的 asc/desc，多个以逗号分隔
	private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
			"\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*\\s*");

	// 根据过滤条件判断是否通过，返回true表示通过，false表示不通过
	public boolean checkAlarm(AlarmFilterInfo filter, AlarmInfo info,int excludeAttribute) {
		
		// Returns true only when every check passes; the first failing check ends the call.
		// excludeAttribute lets a caller skip one group of checks: 0 skips the grade check, 3 the
		// category check, 2 the acknowledgement status check, and 5 both the forward and work
		// status checks, while any other value runs them all. For example, with excludeAttribute 2
		// an alarm whose ackStatus is not in the filter's ack status array still passes if all
		// other checks pass.
		if (!checkMoPath(filter, info.getPath()))
			return false;
		
		if (!checkMoType(filter, info.getMoId()))
			return false;
		
		if (!checkAlarmSource(filter, info.getSource())){
			return false;
		}
		
		if (!checkAlarmCode(filter, info.getCode()))
			return false;
		
		if (!checkOccurTime(filter, info.getFirstOccurTime(), info.getLastOccurTime()))
			return false;
		
		if (!checkDischargeTime(filter, info.getDischargeTime()))
			return false;
		
		//查询条件:MO DN
		if(!checkMoDn(filter, info.getMoId()))
			return false;
		
		//查询条件:fullCaption
		if(!checkMoFullCaption(filter, info.getMoId()))
			return false;
		
		//查询条件:typePath
		if(!checkTypePath(filter, info.getTypePath()))
			return false;
		
		//查询条件:dimensionPath
		if(!checkDimensionPath(filter, info.getDimensionPaths()))
			return false;
		
		//根据传输状态字段(transmitStatus)筛选
		if(!checkTransmitStatus(filter, info.getTransmitStatus()))
			return false;
		
		//根据责任人responsibleMap进行筛选
		if(!checkResponsible(filter, info.getMoId()))
			return false;
		
		if (!checkFirstAckTime(filter, info.getFirstAckTime()))
			return false;
		
		if (!checkExtendInfos(filter, info.getExtendInfos()))
			return false;
		
		if (!checkAlarmId(filter, info.getId()))
			return false;
		
		if (excludeAttribute != 0 && !checkAlarmGrade(filter, info.getOriginalGrade(), info.getCurrentGrade()))
			return false;
		
		if (excludeAttribute != 3 && !checkAlarmCategory(filter, info.getCategory()))
			return false;
		
		if (excludeAttribute != 2 && !checkAlarmAckStatus(filter, info.getAckStatus())){
			return false;
		}
			
		if (excludeAttribute != 5 && !checkAlarmTransStatus(filter, info.getWorkId()))
			return false;
		
		if (excludeAttribute != 5 && !checkWorkStatus(filter, info.getWorkStatus()))
			return false;
		
		return true;
	}
	

	/**
	 * Passes when the filter lists no alarm ids; otherwise the alarm id must equal one of them
	 * exactly.
	 */
	private boolean checkAlarmId(AlarmFilterInfo filter, String id) {
		String[] alarmIds = filter.getAlarmIds();
		if(alarmIds != null && alarmIds.length > 0) {
			for(int i = 0; i < alarmIds.length; i++) {
				if(id.equals(alarmIds[i])) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Every extend condition must be present in the alarm's extendInfos with an equal value, so
	 * the keys are combined with AND. An alarm with no extendInfos fails as soon as one condition
	 * is set, and extra alarm keys that the filter does not name are ignored.
	 */
	private boolean checkExtendInfos(AlarmFilterInfo filter, Map<String, String> extendInfos) {
		if(filter.getExtendConditions() != null && filter.getExtendConditions().size() > 0) {
			if(extendInfos == null || extendInfos.size() == 0) {
				return false;
			} else {
				Map<String, String> extendConditions = filter.getExtendConditions();
				for(String key : extendConditions.keySet()) {
					if(extendInfos.containsKey(key) && extendInfos.get(key).equals(extendConditions.get(key))) {
						continue;
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}


	/**
	 * Applies two independent tests to either the original or the current grade, as chosen by
	 * filter.isOriginalGrade(). The first is membership in the grades list, the second is
	 * comparison with the single grade threshold through gradeOper, and both must pass when both
	 * are set.
	 */
	public boolean checkAlarmGrade(AlarmFilterInfo filter, int originalGrade, int currentGrade) {
		
		int grade = filter.isOriginalGrade() ? originalGrade : currentGrade;
		
		//判断等级是否在给定范围内
		if (filter.getGrades() != null && filter.getGrades().length > 0) {
			boolean pass = false;
			for (int i = 0; i < filter.getGrades().length; i++) {
				if (grade == filter.getGrades()[i]) {
					pass = true;
					break;
				}
			}
			
			if (!pass)
				return false;
		}
		
		// gradeOper compares the alarm grade on the left with the threshold on the right. For
		// example, with ">=" and grade 3, an alarm of grade 2 fails and one of grade 3 passes.
		// With no operator the test behaves like ">=". A non-empty operator not listed here
		// applies no comparison, so the threshold is then ignored.
		if(filter.getGrade() != null){
			
			if(">".equals(filter.getGradeOper())){
				if(grade <= filter.getGrade().intValue()){
					return false;
				}
			}
			if(">=".equals(filter.getGradeOper())){
				if(grade < filter.getGrade().intValue()){
					return false;
				}
			}
			if("<".equals(filter.getGradeOper())){
				if(grade >= filter.getGrade().intValue()){
					return false;
				}
			}
			if("<=".equals(filter.getGradeOper())){
				if(grade > filter.getGrade().intValue()){
					return false;
				}
			}
			if("=".equals(filter.getGradeOper())){
				if(grade != filter.getGrade().intValue()){
					return false;
				}
			}
			if("!=".equals(filter.getGradeOper())){
				if(grade == filter.getGrade().intValue()){
					return false;
				}
			}
			if("<>".equals(filter.getGradeOper())){
				if(grade == filter.getGrade().intValue()){
					return false;
				}
			}
			
			//未给运算符时, 级别比这个大不筛选
			if(StringUtils.isEmpty(filter.getGradeOper()) && grade < filter.getGrade().intValue()){
				return false;
			}
		}
		
		return true;
	}
	

	/**
	 * Keeps alarms first acknowledged in the half-open range [begin, end); a bound of zero or less
	 * disables that side. An alarm with firstAckTime 0 therefore fails any positive begin bound.
	 */
	private boolean checkFirstAckTime(AlarmFilterInfo filter, long firstAckTime) {
		if (filter.getFirstAckTimeBegin() > 0 && firstAckTime < filter.getFirstAckTimeBegin())
			return false;
		
		if (filter.getFirstAckTimeEnd() > 0 && firstAckTime >= filter.getFirstAckTimeEnd())
			return false;
		
		return true;
	}
	
	//过滤条件(责任人responsible)
	private boolean checkResponsible(AlarmFilterInfo filter, String moId){
		//判断责任人是否在给定范围类
		if(filter.getResponsibleMap() != null && filter.getResponsibleMap().size() > 0){
			// The filter's responsible map is keyed by ';'-joined responsible type indexes and
			// holds ';'-joined "unitType:unitId" entries, as getAlarmFilter builds them. An MO
			// with no responsible info, or with an empty map, fails whenever any responsible
			// condition is set.
			ResponsibleInfo responsibleInfo = responsibleManager.getResponsibleInfo(moId);
			if(responsibleInfo == null || responsibleInfo.getResponsibleMap() == null || responsibleInfo.getResponsibleMap().size() == 0){
				return false;
			}
			Map<Integer, List<ResponsibleUnit>> moResponsibleMap = responsibleInfo.getResponsibleMap();
			Map<Integer, List<String>> responsibleListMap = new HashMap<Integer, List<String>>();
			
			//将网元的责任人按类型转换为"单元类型:单元ID"字符串列表
			for(Integer key : moResponsibleMap.keySet()){
				List<ResponsibleUnit> respList = moResponsibleMap.get(key);
				List<String> respStrList = new ArrayList<String>();
				for(ResponsibleUnit ru: respList){
					// These strings use the same "unitType:unitId" form that getAlarmFilter
					// builds, so the two lists can be compared as plain strings.
					respStrList.add(ru.getUnitType() +":"+ ru.getUnitId());
				}
				responsibleListMap.put(key, respStrList);
			}
			
			// Each filter key starts unmatched and must become matched, so keys are combined with
			// AND. For example, key "0;1" with units "1:g2" matches when the MO's type 1
			// responsibles include "1:g2", even if type 0 has none.
			Map<String , Boolean> keyMatched = new HashMap<String, Boolean>();
			for(String key : filter.getResponsibleMap().keySet()){
				keyMatched.put(key, false);
				String typeStr = key;
				String unitStr = filter.getResponsibleMap().get(key);
				
				String[] types = typeStr.split(";");
				String[] units = unitStr.split(";");
				
				List<String> unitList = new ArrayList<String>();
				Collections.addAll(unitList, units);
				
				// Types within one key are alternatives: the first type whose units intersect the
				// requested units marks the key as matched. A type with no units of the MO does
				// not match.
				for(String type : types){
					// Type indexes come from the filter key as text and are parsed to match the
					// Integer keys of the MO map; a non-numeric part throws NumberFormatException.
					List<String> typeUnits = responsibleListMap.get(Integer.parseInt(type));
					if(typeUnits != null && !Collections.disjoint(unitList, typeUnits)){
						keyMatched.put(key, true);
						break;
					}
				}
			}
			
			for(Boolean matched : keyMatched.values()){
				if(!matched){
					return false;
				}
			}
			

		}
		return true;
	}

	/**
	 * The LastN checks compare against a window that ends now: they subtract the matching interval
	 * getter, in milliseconds, from System.currentTimeMillis() on each call, and each is enabled
	 * only when its LastN count is positive. The End bounds are exclusive and the Begin bounds
	 * inclusive.
	 */
	public boolean checkOccurTime(AlarmFilterInfo filter, long firstOccurTime, long lastOccurTime) {
		
		// startTime and endTime keep alarms whose span [firstOccurTime, lastOccurTime] overlaps
		// the requested span. For example, with startTime 10:00 and endTime 11:00, an alarm first
		// seen at 09:00 and last at 10:30 passes, while one last seen at 09:50 fails here.
		if (filter.getStartTime() > 0 && lastOccurTime < filter.getStartTime())
			return false;
		
		if (filter.getEndTime() > 0 && firstOccurTime > filter.getEndTime())
			return false;
		
		// 筛选lastOccurTime 在最近时间段内的数据
		if (filter.getOccurTimeLastN() > 0 && lastOccurTime < (System.currentTimeMillis() - filter.getOccurTimeInterval()))
			return false;
		
		//进行筛选，第一次出现时间开始时间
		if(filter.getFirstOccurTimeBeginLastN() > 0 && firstOccurTime < (System.currentTimeMillis() - filter.getFirstOccurTimeBeginInterval()))
			return false;
		
		//进行筛选，第一次出现时间结束时间
		if(filter.getFirstOccurTimeEndLastN() > 0 && firstOccurTime >= (System.currentTimeMillis() - filter.getFirstOccurTimeEndInterval()))
			return false;
		
		//进行筛选，出现时间开始时间
		if(filter.getLastOccurTimeBeginLastN() > 0 && lastOccurTime < (System.currentTimeMillis() - filter.getLastOccurTimeBeginInterval()))
			return false;
		
		//进行筛选，出现时间结束时间
		if(filter.getLastOccurTimeEndLastN() > 0 && lastOccurTime >= (System.currentTimeMillis() - filter.getLastOccurTimeEndInterval()))
			return false;
		
		return true;
	}

	/**
	 * Keeps alarms discharged in [begin, end) for the absolute bounds, where zero disables a side;
	 * the LastN bounds work the same way against a window measured back from the current time.
	 */
	public boolean checkDischargeTime(AlarmFilterInfo filter, long dischargeTime) {
		
		if (filter.getDischargeTimeBegin() > 0 && dischargeTime < filter.getDischargeTimeBegin())
			return false;
		
		if (filter.getDischargeTimeEnd() > 0 && dischargeTime >= filter.getDischargeTimeEnd())
			return false;
		
		//筛选处理时间开始时间
		if(filter.getDischargeTimeBeginLastN() > 0 && dischargeTime < (System.currentTimeMillis() - filter.getDischargeTimeBeginInterval()))
			return false;
		
		//筛选处理时间结束时间
		if(filter.getDischargeTimeEndLastN() > 0 && dischargeTime >= (System.currentTimeMillis() - filter.getDischargeTimeEndInterval()))
			return false;
		
		return true;
	}

	/**
	 * Paths are dot-separated, and a filter path matches the MO path itself or any descendant. For
	 * example, filter path "a.b" matches "a.b" and "a.b.c" but not "a.bc", because '.' is appended
	 * before the prefix test.
	 */
	public boolean checkMoPath(AlarmFilterInfo filter, String moPath) {
		
		//判断网元路径是否在给定范围类
		if (filter.getPaths() != null && filter.getPaths().length > 0) {
			boolean pass = false;
			for (int i = 0; i < filter.getPaths().length; i++) {
				if (moPath.equals(filter.getPaths()[i]) || moPath.startsWith(filter.getPaths()[i] + ".")) {
					pass = true;
					break;
				}
			}
			
			if (!pass)
				return false;
		}
		
		// Exclusions run after inclusions, so an MO under both an included and an excluded path is
		// rejected. With no include list set, only the exclusions apply.
		if (filter.getExcludePaths() != null && filter.getExcludePaths().length > 0) {
			for (int i = 0; i < filter.getExcludePaths().length; i++) {
				if (moPath.equals(filter.getExcludePaths()[i]) || moPath.startsWith(filter.getExcludePaths()[i] + ".")) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Looks the MO up by id and passes on the first listed filter type that
	 * configManager.isBaseType reports as a base of the MO's type. An unknown MO fails whenever a
	 * type filter is set.
	 */
	public boolean checkMoType(AlarmFilterInfo filter, String moId) {
		
		//判断网元类型是否在给定范围类
		if (filter.getMoTypes() != null && filter.getMoTypes().length > 0) {
			MoInfo mo = configManager.findMoById(moId);
			if (mo == null)
				return false;
			
			String moType = mo.getType().getType();
			for (int i = 0; i < filter.getMoTypes().length; i++) {
				if (configManager.isBaseType(filter.getMoTypes()[i], moType)) {
					return true;
				}
			}
			return false;
		}
		
		return true;
	}
	
	//查询条件:MO DN
	public boolean checkMoDn(AlarmFilterInfo filter, String moId){
		// DN matching is a case-sensitive substring test on the DN that configManager returns for
		// the MO; an unknown MO or a missing DN fails once a DN condition is given.
		if(filter.getMoDn() != null && filter.getMoDn().length() > 0){
			MoInfo mo = configManager.findMoById(moId);
			if(mo == null)
				return false;
			String moDn = mo.getDn();
			if(moDn != null){
				if(moDn.contains(filter.getMoDn())){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
			
		}
		return true;
	}
	
	//查询条件:fullCaption
	public boolean checkMoFullCaption(AlarmFilterInfo filter, String moId){
		// Works like checkMoDn on the MO's full caption: a substring match passes, and an unknown
		// MO or a missing caption fails.
		if(filter.getFullCaption() != null && filter.getFullCaption().length() > 0){
			MoInfo mo = configManager.findMoById(moId);
			if(mo == null)
				return false;
			String fullCaption = mo.getFullCaption();
			if(fullCaption != null){
				if(fullCaption.contains(filter.getFullCaption())){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
		return true;
	}
	
	//query条件（typePath）
	public boolean checkTypePath(AlarmFilterInfo filter, String typePath){
		// The alarm's typePath is a ';'-separated list of '/'-separated paths. Wrapping it in ';'
		// lets one indexOf test match either a whole entry or the start of one. For example,
		// "x/y;z" becomes ";x/y;z;": filter "x" passes through ";x/", filters "x/y" and "z" pass
		// through the full-entry form, and filter "y" fails.
		if(filter.getTypePath() != null && filter.getTypePath().length() > 0){
			if(typePath != null){
				typePath = ";"+ typePath +";";
				int segmentIndex = typePath.indexOf(";"+ filter.getTypePath() +";");
				int parentIndex = typePath.indexOf(";"+ filter.getTypePath() +"/");
				//不存在返回-1
				if(segmentIndex > -1 || parentIndex >-1){
					return true;
				}
				return false;
			}else{
				return false;
			}
		}
		return true;
	}
	
	
	//dimensionPath条件，只检查第一个维度
	public boolean checkDimensionPath(AlarmFilterInfo filter, Map<String, String> dimensionPaths){
		// Uses the same ';'-wrapped entry matching as checkTypePath for each dimension key taken
		// from the filter; a dimension missing from either map fails the check.
		if(filter.getDimensionPaths() == null || filter.getDimensionPaths().size() <= 0){
			return true;
		}
		
		if(dimensionPaths == null || dimensionPaths.size() <= 0){
			return false;
		}
		
		for(String key : filter.getDimensionPaths().keySet()){
			String dimensionPath = dimensionPaths.get(key);
			String filterDimensionPath = filter.getDimensionPaths().get(key);
			if(filterDimensionPath == null || dimensionPath == null){
				return false;
			}
			dimensionPath = ";"+ dimensionPath +";";
			int segmentIndex = dimensionPath.indexOf(";"+ filterDimensionPath +";");
			int parentIndex = dimensionPath.indexOf(";"+ filterDimensionPath +"/");
			//不存在返回-1
			if(segmentIndex > -1 || parentIndex >-1){
				return true;
			}else{
				return false;
			}
		}
		return true;
	}
	
	//query条件（告警传输状态字段(transmitStatus)）
	public boolean checkTransmitStatus(AlarmFilterInfo filter , int transmintStatus){
		// -1 in the filter disables the test; any other value must equal the alarm's transmit
		// status exactly.
		if(filter.getTransmitStatus() == -1){
			 return true;
		}else if(transmintStatus == filter.getTransmitStatus()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * The filter source is a ';'-separated list of alternatives, and the alarm's source must equal
	 * one of them exactly. For example, filter "s1;s2" passes source "s2" but not "s".
	 */
	public boolean checkAlarmSource(AlarmFilterInfo filter, String source) {
		
		if (filter.getSource() != null && filter.getSource().length() > 0) {
			String[] sources = filter.getSource().split(";");
			for(int i = 0; i < sources.length; i++) {
				if(source.equals(sources[i])){
					return true;
				}
			}
			
			return false;
		} else {
			return true;
		}
		
	}

	/**
	 * Same ';'-separated alternative matching as checkAlarmSource, applied to the alarm code.
	 */
	public boolean checkAlarmCode(AlarmFilterInfo filter, String code) {
		
		if (filter.getCode() != null && filter.getCode().length() > 0) {
			String[] codes = filter.getCode().split(";");
			for(int i = 0; i < codes.length; i++){
				if(code.equals(codes[i])){
					return true;
				}
			}
			
			return false;
		} else {
			return true;
		}
		
	}
	
	/**
	 * isWorkStatusIn sets the meaning of the listed statuses: in include mode the alarm's status
	 * must be one of them, and in exclude mode it must be none of them. A null workStatus never
	 * equals a listed value, so it fails include mode and passes exclude mode.
	 */
	public boolean checkWorkStatus(AlarmFilterInfo filter, String workStatus) {
		
		if (filter.getWorkStatus() != null && filter.getWorkStatus().length > 0) {
			if (filter.isWorkStatusIn()) {
				for (int i = 0; i < filter.getWorkStatus().length; i++) {
					if (filter.getWorkStatus()[i].equals(workStatus)) {
						return true;
					}
				}
				
				return false;
			} else {
				// 填了工单状态，但是是排除，不是包含
				for(int i = 0; i < filter.getWorkStatus().length; i++) {
					if (filter.getWorkStatus()[i].equals(workStatus))
						return false;
				}

				return true;
			}
		} else {
			return true;
		}
		
	}
	
	
	/**
	 * 确认状态
	 */
	public boolean checkAlarmAckStatus(AlarmFilterInfo filter,int ackStatus){
		
		// Only a null array disables the test. A non-null but empty array matches nothing, so
		// every alarm fails.
		if (filter.getAckStatusArray() == null ){
			return true;
		}
		
		for(int i=0; i<filter.getAckStatusArray().length; i++){
			if (filter.getAckStatusArray()[i] == ackStatus){
				return true;
			}
		}
		
		return false;
	}
	
	//转发告警筛选。0：关闭筛选。1：不显示转发告警。2：只显示转发告警
	public boolean checkAlarmTransStatus(AlarmFilterInfo filter , String workId){
		// An alarm counts as forwarded when its workId is non-empty. Any mode value other than the
		// three constants rejects every alarm.
		if(filter.isIncludeFwdAlarm() == AlarmFilterInfo.ALL_ALARM){
			return true;
		}else if(filter.isIncludeFwdAlarm() == AlarmFilterInfo.FWD_ALARM_ONLY && (workId != null && workId.length() > 0) ){
			return true;
		}else if(filter.isIncludeFwdAlarm() == AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM && (workId == null || workId.length() == 0)){
			return true;
		}
		return false;
	}

	
	public boolean checkAlarmCategory(AlarmFilterInfo filter, int category) {
		//判断是否附加告警
		if (!filter.isIncludeAttach() && category == AlarmInfo.ALARM_CATEGORY_ATTACH)
			return false;
		
		// Unless the filter asks for ALARM_CATEGORY_ALL, its single category must match exactly. A
		// non-empty categories list is then tested as well, so both conditions must hold.
		if(filter.getCategory() != AlarmInfo.ALARM_CATEGORY_ALL && category != filter.getCategory()){
			return false;
		}
		//查询告警类别
		if (filter.getCategories() != null && filter.getCategories().length > 0) {
			boolean pass = false;
			for (int i = 0; i < filter.getCategories().length; i++) {
				if (category == filter.getCategories()[i]) {
					pass = true;
					break;
				}
			}
			
			if (!pass)
				return false;
			
			return true;
		} else {
			return true;
		}
	}
	
	
	//解析过滤条件
	public static AlarmFilterInfo getAlarmFilter(String paramstr) throws ParseException {
		// Reads each known key of the JSON object in a fixed order and copies it into a new
		// filter. Where a later key writes the same field as an earlier one, the later key wins. A
		// null or empty string returns a filter with default values. Date keys use the pattern
		// yyyy-MM-dd HH:mm:ss in the default time zone, and a value that does not parse ends the
		// call with ParseException.
		AlarmFilterInfo filter = new AlarmFilterInfo();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(!isNotNull(paramstr)){
			return filter;
		}
			JSONObject param = JSONObject.parseObject(paramstr);
			
			// Plain "paths" is read here only when no pathMode is given. With a pathMode, the
			// block below decides whether paths holds MO paths, a type path or a dimension path.
			if (param.containsKey("paths") && !param.containsKey("pathMode")) {
				String paths = (String) param.get("paths");
				if(isNotNull(paths))
					filter.setPaths(paths.split(";"));
			}
			
			if(param.containsKey("userId")){
				String userId = param.getString("userId");
				filter.setUserId(userId);
			}
			
			if (param.containsKey("alarmIds")) {
				String alarmIds = param.getString("alarmIds");
				if(isNotNull(alarmIds)) {
					filter.setAlarmIds(alarmIds.split(";"));
				}
			}
			
			if (param.containsKey("pathMode")) {
				
				//处理pathMode字段
				String pathMode = param.getString("pathMode");
				if(isNotNull(pathMode)){
					filter.setPathMode(pathMode);
					if("config".equals(pathMode) ){
						
						if(param.containsKey("paths"))
						{
							String paths = param.getString("paths");
							if(isNotNull(paths)){
								filter.setPaths(paths.split(";"));
							}
						}
					}else if ("moType".equals(pathMode)){
						
						if(param.containsKey("paths"))
						{
							String paths = param.getString("paths");
							if(isNotNull(paths)){
								filter.setTypePath(paths);							
							}
						}
					}else if ("moDimension.belong_to_system".equals(pathMode)){
						if(param.containsKey("paths"))
						{
							String paths = param.getString("paths");
							if(isNotNull(paths)){
								// Splitting the mode name on '.' yields the dimension key after
								// the dot, so the map holds that key with the paths string as its
								// value.
								String[] dimension = pathMode.split("\\.");							
								Map<String, String> dimensionPath = new HashMap<String, String>();
								dimensionPath.put(dimension[1], paths);							
								filter.setDimensionPaths(dimensionPath);							
							}
						}
					}
				}
			}
			
			//处理typePaths字段
			if(param.containsKey("typePaths")){
				// Read after pathMode, so a typePaths key replaces a type path set by pathMode
				// "moType"; it is stored even when empty, and checkTypePath treats an empty value
				// as no condition.
				String typePaths = param.getString("typePaths");
				filter.setTypePath(typePaths);
			}
			
			if(param.containsKey("dimensionPaths.belong_to_system")){
				// Likewise replaces any dimension map set earlier by pathMode.
				String dimensionPath = param.getString("dimensionPaths.belong_to_system");
				Map<String , String> dimensionPaths = new HashMap<String, String>();
				dimensionPaths.put("belong_to_system", dimensionPath);
				filter.setDimensionPaths(dimensionPaths);
			}			
			
			if (param.containsKey("moIds")) {
				String moIds = (String) param.get("moIds");
				if(isNotNull(moIds))
					filter.setMoIds(moIds.split(";"));
			}
			
			if (param.containsKey("moIdsWithChildren")) {
				String moIdsWithChildren = (String) param.get("moIdsWithChildren");
				if(isNotNull(moIdsWithChildren)){
					// Collects the type paths of every listed MO into a set, which drops
					// duplicates, and stores them ';'-joined as the filter type path. This
					// replaces any earlier type path, but only when at least one path was found.
					Set<String> typePaths = new HashSet<String>(); 
					for(String moId : moIdsWithChildren.split(";")){
						MoInfo info = configManager.findMoById(moId);						
						// An MO that does not exist (any more) has no children to add.
						if(info == null)
							continue;
						for(String typePath : info.getTypePath()){
							typePaths.add(typePath);							
						}
					}
					if(typePaths.size() > 0)
					filter.setTypePath(setToString(typePaths));
				}				
			}
			
			if (param.containsKey("moTypes")) {
				String moTypes = (String) param.get("moTypes");
				// The whole moTypes value becomes a single filter type; it is not split on ';'.
				if(isNotNull(moTypes))
					filter.setMoTypes(new String[] {moTypes});
			}
			
			if (param.containsKey("grades")) {
				String grades = (String) param.get("grades");
				if(isNotNull(grades)) {
					// Grades are ';'-separated integers; a non-numeric part throws
					// NumberFormatException.
					String[] strGrades = grades.split(";");
					int[] intGrades = new int[strGrades.length];
					for(int i = 0; i < strGrades.length; i++) {
						intGrades[i] = Integer.valueOf(strGrades[i]);
					}
					filter.setGrades(intGrades);
				}
			}
			//过滤条件gradeOper
			if(param.containsKey("gradeOper")){
				// gradeOper is an index into gradeOperStr: 0 "<", 1 "<=", 2 "=", 3 ">=", 4 ">".
				// For example, "3" makes checkAlarmGrade keep grades at or above the threshold.
				Integer gradeOper = Integer.valueOf(param.getString("gradeOper")); 
				if(gradeOper != null){
					filter.setGradeOper(gradeOperStr[gradeOper.intValue()]);
				}
			}
			//过滤条件grade
			if(param.containsKey("grade")){
				Integer grade = param.getInteger("grade");
				if(grade != null){
					filter.setGrade(grade);
				}
			}
			
			//过滤条件state
			if(param.containsKey("state")){
				Integer state = param.getInteger("state");
				if(state != null){
					filter.setState(state);
				}
			}
			
			if (param.containsKey("startTime")) {
				// Absolute time bounds are stored as epoch milliseconds of the parsed date.
				Date startTime = sdf1.parse((String) param.get("startTime"));
				if (startTime != null)
					filter.setStartTime(startTime.getTime());
			}
			
			if (param.containsKey("endTime")) {				
				Date endTime = sdf1.parse((String) param.get("endTime"));
				if (endTime != null)
					filter.setEndTime(endTime.getTime());
			}
			if(param.containsKey("firstOccurTimeBegin")){
				Date firstOccurTimeBegin = sdf1.parse((String) param.get("firstOccurTimeBegin"));
				if(firstOccurTimeBegin != null){
					filter.setFirstOccurTimeBegin(firstOccurTimeBegin.getTime());
				}
			}
			if(param.containsKey("firstOccurTimeEnd")){
				Date firstOccurTimeEnd = sdf1.parse((String) param.get("firstOccurTimeEnd"));
				if(firstOccurTimeEnd != null){
					filter.setFirstOccurTimeEnd(firstOccurTimeEnd.getTime());
				}
			}
			if(param.containsKey("lastOccurTimeBegin")){
				Date lastOccurTimeBegin = sdf1.parse((String) param.get("lastOccurTimeBegin"));
				if(lastOccurTimeBegin != null){
					filter.setLastOccurTimeBegin(lastOccurTimeBegin.getTime());
				}
			}
			if(param.containsKey("lastOccurTimeEnd")){
				Date lastOccurTimeEnd = sdf1.parse((String) param.get("lastOccurTimeEnd"));
				if(lastOccurTimeEnd != null){
					filter.setLastOccurTimeEnd(lastOccurTimeEnd.getTime());
				}
			}
			
			// The first acknowledgement bounds are skipped when their value is empty; for the
			// other date keys an empty value reaches parse and throws ParseException.
			if (param.containsKey("firstAckTimeBegin")&& !StringUtils.isEmpty(param.get("firstAckTimeBegin"))) {
				Date firstAckTimeBegin = sdf1.parse((String) param.get("firstAckTimeBegin"));
				if (firstAckTimeBegin != null)
					filter.setFirstAckTimeBegin(firstAckTimeBegin.getTime());
			}
			
			if (param.containsKey("firstAckTimeEnd") && !StringUtils.isEmpty(param.get("firstAckTimeEnd"))) {
				Date firstAckTimeEnd = sdf1.parse((String) param.get("firstAckTimeEnd"));
				if (firstAckTimeEnd != null)
					filter.setFirstAckTimeEnd(firstAckTimeEnd.getTime());
			}
			
			if (param.containsKey("dischargePerson")) {
				String dischargeUser = (String) param.get("dischargePerson");
				if(isNotNull(dischargeUser))
					filter.setDischargeUser(dischargeUser);
			}
			
			if (param.containsKey("dischargeTimeBegin")) {
				Date dischargeTimeBegin = sdf1.parse((String) param.get("dischargeTimeBegin"));
				if (dischargeTimeBegin != null)
					filter.setDischargeTimeBegin(dischargeTimeBegin.getTime());
			}
			
			if (param.containsKey("dischargeTimeEnd")) {
				Date dischargeTimeEnd = sdf1.parse((String) param.get("dischargeTimeEnd"));
				if (dischargeTimeEnd != null)				
					filter.setDischargeTimeEnd(dischargeTimeEnd.getTime());
			}
			
			if (param.containsKey("source")) {
				String source = (String) param.get("source");
				if(isNotNull(source))
					filter.setSource(source);
			}
			
			if (param.containsKey("code")) {
				String code = (String) param.get("code");
				if(isNotNull(code))
					filter.setCode(code);
			}
			
			if (param.containsKey("content")) {
				String content = (String) param.get("content");
				if(isNotNull(content))
					filter.setAlarmContent(content);
			}
			
			if (param.containsKey("caseIds")) {
				String caseIds = (String) param.get("caseIds");
				if(isNotNull(caseIds))
					filter.setCaseIds(caseIds.split(";"));
			}
			
			if (param.containsKey("type")) {
				Integer type = param.getInteger("type");
				if(type != null)
					filter.setType(type);
			}
			
			if(param.containsKey("category")){
				Integer category = param.getInteger("category");
				if(category != null){
					filter.setCategory(category);
				}
			}
			
			if (param.containsKey("categories")) {
				String categories = (String) param.get("categories");
				if(isNotNull(categories)) {
					String[] strcategories = categories.split(";");
					int[] intcategories = new int[strcategories.length];
					for(int i = 0; i < strcategories.length; i++) {
						intcategories[i] = Integer.valueOf(strcategories[i]);
					}
					filter.setCategories(intcategories);
				}
			}
			
			if (param.containsKey("workId")) {
				String workId = (String) param.get("workId");
				if(isNotNull(workId))
					filter.setWorkId(workId);
			}
			
			if (param.containsKey("ownerId")) {
				String ownerId = (String) param.get("ownerId");
				if(isNotNull(ownerId))
					filter.setOwnerId(ownerId);
			}
			
			if (param.containsKey("ackPerson")) {
				String ackPerson = (String) param.get("ackPerson");
				if(isNotNull(ackPerson))
					filter.setAckPerson(ackPerson);
			}
			
			if (param.containsKey("ackTimeBegin")) {
				Date ackTimeBegin = sdf1.parse((String) param.get("ackTimeBegin"));
				if (ackTimeBegin != null)
					filter.setAckTimeBegin(ackTimeBegin.getTime());
			}
			
			if (param.containsKey("ackTimeEnd")) {
				Date ackTimeEnd = sdf1.parse((String) param.get("ackTimeEnd"));
				if (ackTimeEnd != null)
					filter.setAckTimeEnd(ackTimeEnd.getTime());
			}
			
			if (param.containsKey("receiveTimeBegin")) {
				Date receiveTimeBegin = sdf1.parse((String) param.get("receiveTimeBegin"));
				if (receiveTimeBegin != null)
					filter.setReceiveTimeBegin(receiveTimeBegin.getTime());
			}
			
			if (param.containsKey("receiveTimeEnd")) {
				Date receiveTimeEnd = sdf1.parse((String) param.get("receiveTimeEnd"));
				if (receiveTimeEnd != null)
					filter.setReceiveTimeEnd(receiveTimeEnd.getTime());
			}
			
			if (param.containsKey("start")) {
				Integer start = Integer.valueOf((String)param.get("start"));
				if(start != null)
					filter.setPosition(start);
			}
			
			if (param.containsKey("position")) {
				// position is read after start, so when both keys are given, position sets the
				// filter position.
				Integer position = param.getInteger("position");
				if (position != null)
					filter.setPosition(position);
			}
			
			if (param.containsKey("limit")) {
				// limit sets the filter length, the page size paired with position.
				Integer limit = Integer.valueOf((String)param.get("limit"));
				if(limit != null)
					filter.setLength(limit);
			}
			
			if(param.containsKey("processStatus")) {
				Integer processStatus = param.getInteger("processStatus");
				filter.setProcessStatus(processStatus);
			}
			
			//首次出现时间开始时间
			if(param.containsKey("firstOccurTimeBeginLastN")){
				// Relative windows are stored as a count and a unit per bound; checkOccurTime
				// enables each bound only when its count is positive.
				Integer firstOccurTimeBeginLastN = param.getInteger("firstOccurTimeBeginLastN");
				filter.setFirstOccurTimeBeginLastN(firstOccurTimeBeginLastN);
			}
			//首次出现时间开始时间单位
			if(param.containsKey("firstOccurTimeBeginUnit")){
				Integer firstOccurTimeBeginUnit = param.getInteger("firstOccurTimeBeginUnit");
				filter.setFirstOccurTimeBeginUnit(firstOccurTimeBeginUnit);
			}
			//首次出现时间结束时间
			if(param.containsKey("firstOccurTimeEndLastN")){
				Integer firstOccurTimeEndLastN = param.getInteger("firstOccurTimeEndLastN");
				filter.setFirstOccurTimeEndLastN(firstOccurTimeEndLastN);
			}
			//首次出现时间结束时间单位
			if(param.containsKey("firstOccurTimeEndUnit")){
				Integer firstOccurTimeEndUnit = param.getInteger("firstOccurTimeEndUnit");
				filter.setFirstOccurTimeEndUnit(firstOccurTimeEndUnit);
			}
			//出现时间开始时间
			if(param.containsKey("lastOccurTimeBeginLastN")){
				Integer lastOccurTimeBeginLastN = param.getInteger("lastOccurTimeBeginLastN");
				filter.setLastOccurTimeBeginLastN(lastOccurTimeBeginLastN);
			}
			//出现时间开始时间单位
			if(param.containsKey("lastOccurTimeBeginUnit")){
				Integer lastOccurTimeBeginUnit = param.getInteger("lastOccurTimeBeginUnit");
				filter.setLastOccurTimeBeginUnit(lastOccurTimeBeginUnit);
			}
			//出现时间结束时间
			if(param.containsKey("lastOccurTimeEndLastN")){
				Integer lastOccurTimeEndLastN = param.getInteger("lastOccurTimeEndLastN");
				filter.setLastOccurTimeEndLastN(lastOccurTimeEndLastN);
			}
			//出现时间结束时间单位
			if(param.containsKey("lastOccurTimeEndUnit")){
				Integer lastOccurTimeEndUnit = param.getInteger("lastOccurTimeEndUnit");
				filter.setLastOccurTimeEndUnit(lastOccurTimeEndUnit);
			}
			
			//转发告警隐藏功能
			if (param.containsKey("hideFwdAlarm")) {
				Boolean hideFwdAlarm = param.getBoolean("hideFwdAlarm");
				// Only true changes the forward mode; false leaves the filter's default mode in
				// place.
				if(hideFwdAlarm) {
					filter.setIncludeFwdAlarm(AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM);
				}
			} 
			
			
			if(param.containsKey("orderBy")){
				// Field names are rewritten to column names before validation, so "count desc"
				// becomes "alarm_count desc". The result is kept only when ORDER_BY_PATTERN
				// matches the whole string; otherwise orderBy stays unset.
				String orderBy = param.getString("orderBy");
				// 将字段名转换为数据库列名
				orderBy = orderBy.replace("lastOccurTime", "alarm_lastoccurtime")
						.replace("currentGrade", "alarm_currentgrade")
						.replace("count", "alarm_count");
				if(isNotNull(orderBy) && ORDER_BY_PATTERN.matcher(orderBy).matches()){
					filter.setOrderBy(orderBy);
				}
			}
			
			if(param.containsKey("fullCaption")){
				String fullCaption = (String) param.get("fullCaption");
				if(isNotNull(fullCaption)){
					filter.setFullCaption(fullCaption);
				}
			}
			
			if(param.containsKey("moDn")){
				String moDn = (String) param.get("moDn");
				if(isNotNull(moDn)){
					filter.setMoDn(moDn);
				}
			}
			
			if (param.containsKey("transmitStatus")) {
				Integer transmitStatus = param.getIntValue("transmitStatus");
				if(transmitStatus != null){
					filter.setTransmitStatus(transmitStatus);
				}
			}
			
			if (param.containsKey("performances")) {
				String performances = param.getString("performances");
				if(isNotNull(performances))
					filter.setPerformances(performances);
			}
			
			if(param.containsKey("attrConditions") && param.getJSONArray("attrConditions") != null) {
				// The array is written back to JSON text and parsed again into AttrCondition
				// objects.
				filter.setAttrConditions(JSONObject.parseArray(param.getJSONArray("attrConditions").toString(), AttrCondition.class));
			}
			
			if(param.containsKey("ackStatus")){
				String ackStatusArray = param.getString("ackStatus");
				if(isNotNull(ackStatusArray)){
					// Ack statuses are ';'-separated integers; checkAlarmAckStatus treats the
					// resulting array as the list of allowed values.
					String[] array = ackStatusArray.split(";");
					if(array != null){
						int[] arrays = new int[array.length];
						for(int i = 0 ; i < array.length ; i++){
							arrays[i] = Integer.valueOf(array[i]);
						}
						filter.setAckStatusArray(arrays);
					}
				}
			}
			
			
			if(param.containsKey("responsible") && param.getJSONArray("responsible") != null) {
				// Each array element gives a responsible type list and a ';'-separated persons
				// list of "kind:id" entries. The result maps each type list to ';'-joined
				// "kind:id" conditions, the form that checkResponsible compares against.
				Map<String, String> responsibleMap = new HashMap<String, String>();
				JSONArray moResponsibleArray = param.getJSONArray("responsible");
				for(Object moResponsible : moResponsibleArray) {
					JSONObject o = (JSONObject) moResponsible;
					String type = o.getString("type");
					if(type == null || type.length() == 0){
						type = "";
						// A missing type stands for all responsible types: with three type names
						// the key becomes "0;1;2".
						String[] types = responsibleManager.getResponsibleTypeNames();
						for(int i = 0 ; i < types.length ; i++){
							if(i != 0){
								type += ";";
							}
							type += i;
						}
					}
					String[] units = o.getString("persons").split(";");
					List<String> userIds = new ArrayList<String>();
					Set<String> condsSet = new HashSet<String>();
					for(String unit : units) {
						// Kind "0" marks a user, kept as "0:id" and remembered for the group
						// lookup; any other kind is stored as a group "1:id".
						if(unit.split(":")[0].equals("0")) {
							condsSet.add("0:" + unit.split(":")[1]);			
							userIds.add(unit.split(":")[1]);
						} else {
							condsSet.add("1:"+ unit.split(":")[1]);
						}
					}
					
					if(userIds.size() > 0)
					{
						//通过人查找对应的组
						GroupInfo[] groupInfos = userGroupManager.fetchGroupByUserId(userIds.toArray(new String[userIds.size()]));
						
						for(GroupInfo groupInfo : groupInfos) {
							condsSet.add("1:"+ groupInfo.getId());
						}
					}
					
					
					// Joined in HashSet iteration order; the set removes duplicates, such as a
					// group that is both listed and found through a user.
					StringBuffer conds = new StringBuffer();
					List<String> condsList = new ArrayList<String>(condsSet);
					for(int i = 0 ; i < condsList.size();i++)
					{
						if(i!=0)
						{
							conds.append(";");
						}
						conds.append(condsList.get(i));
					}
					
					// Elements with the same type string share one map key, so a later element
					// replaces an earlier one.
					responsibleMap.put(type, conds.toString());
				}
				filter.setResponsibleMap(responsibleMap);
			}
			
			if (param.containsKey("extendConditions")) {
				// Each entry is copied as a string, and checkExtendInfos then requires all of them
				// to match.
				JSONObject extendJSON = param.getJSONObject("extendConditions");
				for(String key : extendJSON.keySet()) {
					filter.setExtendCondition(key, extendJSON.getString(key));
				}
			}
		return filter;
	}
	
	public static boolean isNotNull(String str){
		// Whitespace-only strings count as not null here.
		if(str != null && !"".equals(str)){
			return true;
		}
		return false;
	}
	
	public static String setToString(Set set){
		// Joins the elements' string forms with ';' in the set's iteration order; a null or empty
		// set gives an empty string.
		StringBuilder sb = new StringBuilder();
		if(set != null && set.size() > 0){
			Object[] os = set.toArray();
			for(int i = 0 ; i < os.length ; i++){
				if(i != 0){
					sb.append(";");
				}				
				sb.append(os[i]);
			}
		}
		return sb.toString();
	}
	
	public void setResponsibleManager(ResponsibleManager responsibleManager) {
		// Writes the shared static field, so the last call from any instance sets the manager for
		// all instances and for the static getAlarmFilter.
		AlarmChecker.responsibleManager = responsibleManager;
	}
	
	public void setConfigManager(ConfigManager configManager) {
		// Same static sharing as setResponsibleManager; needed before checkMoType, checkMoDn,
		// checkMoFullCaption or a moIdsWithChildren key is used.
		AlarmChecker.configManager = configManager;
	}
	
	public void setUserGroupManager(UserGroupManager userGroupManager) {
		// Same static sharing; needed before getAlarmFilter parses responsible conditions that
		// name users.
		AlarmChecker.userGroupManager = userGroupManager;
	}

}
