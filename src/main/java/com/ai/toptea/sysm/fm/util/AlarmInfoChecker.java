package com.ai.toptea.sysm.fm.util;

import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.fm.AlarmCodeInfo;
import com.ai.toptea.sysm.fm.AlarmCodeManager;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.util.StringUtil;

import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

/**
 * 告警信息检查器
 *
 */
public class AlarmInfoChecker {
	/**
	 * "-1" is the root path; on either side of a path comparison it matches every path.
	 */
	private static final String ROOT_PATH = "-1";
	
	/** 按告警检查器列表匹配 */
	public static final int   LIST_MATCHING_MODE    = 0;
	/** 按告警检查器字段内容匹配 */
	public static final int   CUSTOM_MATCHING_MODE = 1; 
	
	private String source;
	private String code;
	private String content;
	
	private int  miniGrade; // 对象最小告警等级，与AlarmInfo中的currentGrade匹配
	private String moStatus; // 对象状态
	private String[] includeMoPaths; // 对象AlarmInfo中的moPath手动匹配，是开发用户想找到的对象
	private String[] excludeMoPaths; // 对象AlarmInfo中的moPath手动匹配，是开发用户想要排除的对象
	
	private String metaTypes; //对象类别
	private String moCaptions; //对象名称的正则表达式，多个以分号分隔
	
	private int beginHour; // 开始小时
	private int endHour; // 结束小时
	
	// 告警规则 true为规则，false不是规则
	private boolean logicMode = true;

	private String checkerNames;
	private String codeIds;	
	
	private AlarmCodeManager codeManager;
	
	/**
	 * 默认构造函数
	 */
	public AlarmInfoChecker(){}
	
	/**
	 * 构造函数
	 * @param source 告警源
	 * @param checkerNames 检查器名字，多个以分号分隔
	 * @param codeIds 告警码编号，多个以分号分隔
	 * @param miniGrade 最小级别 设置为<0时，表示不检查此项
	 * @param moStatus 对象状态 
	 * @param includeMoPaths 对象包含路径
	 * @param excludeMoPaths 对象排除路径
	 * @param metaTypes 对象metaype,多个以分号分隔
	 * @param beginHour 针对当前小时进行的判断 具体是beginHour <= hour <= endHour
	 */
	public AlarmInfoChecker(String source, 
			                String code,
			                String content,
			                String checkerNames,
			                String codeIds,
	                        int    miniGrade, 
	                        String moStatus, 
	                        String[] includeMoPaths, 
	                        String[] excludeMoPaths, 
	                        String   metaTypes,
	                        int beginHour, 
	                        int endHour) {	
		this.source = source;
		this.code = code;
		this.content = content;
		
		this.checkerNames =  checkerNames;
		this.codeIds = codeIds;

		this.miniGrade = miniGrade;
		this.moStatus = moStatus;
		this.includeMoPaths = includeMoPaths;
		this.excludeMoPaths = excludeMoPaths;
		
		this.metaTypes = metaTypes;

		this.beginHour = beginHour;
		this.endHour = endHour;
	}
	
	/**
	 * 设置该告警检查器使用的告警码管理器
	 * @param codeManager
	 */
	public void setCodeManager(AlarmCodeManager codeManager){
		this.codeManager = codeManager;
	}

	/**
	 * 设置该告警检查器告警对应的对象的名称
	 * @param moCaptions
	 */
	public void setMoCaptions(String moCaptions) {
		this.moCaptions = moCaptions;
	}
	
	/**
	 * @return beginHour 属性值
	 */
	public int getBeginHour() {
		return beginHour;
	}

	/**
	 * @param pBeginHour 要设置的 beginHour 
	 */
	public void setBeginHour(int pBeginHour) {
		beginHour = pBeginHour;
	}

	/**
	 * @return code 属性值
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param pCode 要设置的 code 
	 */
	public void setCode(String pCode) {
		code = pCode;
	}

	/**
	 * @return content 属性值
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param pContent 要设置的 content 
	 */
	public void setContent(String pContent) {
		content = pContent;
	}

	/**
	 * @return endHour 属性值
	 */
	public int getEndHour() {
		return endHour;
	}

	/**
	 * @param pEndHour 要设置的 endHour 
	 */
	public void setEndHour(int pEndHour) {
		endHour = pEndHour;
	}

	/**
	 * @return excludeMoPaths 属性值
	 */
	public String[] getExcludeMoPaths() {
		return excludeMoPaths;
	}

	/**
	 * @param pExcludeMoPaths 要设置的 excludeMoPaths 
	 */
	public void setExcludeMoPaths(String[] pExcludeMoPaths) {
		excludeMoPaths = pExcludeMoPaths;
	}

	/**
	 * @return includeMoPaths 属性值
	 */
	public String[] getIncludeMoPaths() {
		return includeMoPaths;
	}

	/**
	 * @param pIncludeMoPaths 要设置的 includeMoPaths 
	 */
	public void setIncludeMoPaths(String[] pIncludeMoPaths) {
		includeMoPaths = pIncludeMoPaths;
	}

	/**
	 * @return metaTypes 属性值
	 */
	public String getMetaTypes() {
		return metaTypes;
	}

	/**
	 * @param pMetaTypes 要设置的 metaType 
	 */
	public void setMetaTypes(String pMetaTypes) {
		metaTypes = pMetaTypes;
	}

	/**
	 * @return miniGrade 属性值
	 */
	public int getMiniGrade() {
		return miniGrade;
	}

	/**
	 * @param pMiniGrade 要设置的 miniGrade 
	 */
	public void setMiniGrade(int pMiniGrade) {
		miniGrade = pMiniGrade;
	}

	/**
	 * @return moStatus 属性值
	 */
	public String getMoStatus() {
		return moStatus;
	}

	/**
	 * @param pMoStatus 要设置的 moStatus 
	 */
	public void setMoStatus(String pMoStatus) {
		moStatus = pMoStatus;
	}

	/**
	 * @return source 属性值
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param pSource 要设置的 source 
	 */
	public void setSource(String pSource) {
		source = pSource;
	}
	
	/**
	 * 检查器的名字
	 * @return
	 */
	public String getCheckerNames(){
		return checkerNames;
	}

	public void setCheckerNames(String checkerNames){
		this.checkerNames = checkerNames;
	}
	
	/**
	 * @return the codeIds
	 */
	public String getCodeIds() {
		return codeIds;
	}

	/**
	 * @param codeIds the codeIds to set
	 */
	public void setCodeIds(String codeIds) {
		this.codeIds = codeIds;
	}

	/**
	 * @return logicMode 属性值
	 */
	public boolean isLogicMode() {
		return this.logicMode;
	}

	/**
	 * @param logicMode 要设置的 logicMode 
	 */
	public void setLogicMode(boolean logicMode) {
		this.logicMode = logicMode;
	}
	
    /**
     * 判断告警信息是否符合该告警检查器
     *
     * @param info AlarmInfo
     * @param moInfo MoInfo
     * @return boolean 告警信息符合条件返回true，否则false
     */	
	public boolean pass(AlarmInfo info, MoInfo moInfo){
		// A negative alarm grade skips this check, and a negative miniGrade never rejects, because
		// a grade of 0 or more cannot be below it.
		if(info.getCurrentGrade() >= 0 && info.getCurrentGrade() < miniGrade)return false;
		if(!validateSimpleString(moStatus, moInfo.getState()))return false;
		if(!validateTime(beginHour, endHour))return false;
		// Exclusion wins: a path under any excluded entry is rejected even if it is also included.
		// The null guard is needed because validateMultiplePath returns true for a null list,
		// which would reject every alarm.
		if(excludeMoPaths != null && validateMultiplePath(excludeMoPaths, moInfo.getDotPath()))return false;
		// A null include list accepts every path.
		if(!validateMultiplePath(includeMoPaths, moInfo.getDotPath()))return false;
		if(!validateMultipleString(metaTypes, moInfo.getType().getType()))return false;
		if(!validateMultipleContent(moCaptions,moInfo.getCaption()))return false;
		// XOR with logicMode: when true the alarm must satisfy the advanced rules; when false it
		// must fail them, so the checker acts as an exclusion rule.
		if((validateAdvanced(info) ^ logicMode)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 判断告警信息是否符合该告警检查器
	 * 根据matchingMode，
	 * 1）若为CUSTOM_MATCHING_MODE，则只需告警信息的告警源、故障码、告警触发条件与该告警检查器中对应字段一致，
	 * 	  则返回true，否则返回false；
	 * 2）若为LIST_MATCHING_MODE，则告警信息的告警源、故障码、告警触发条件依次与该告警检查器中的告警列表中
	 *    的所有告警相比较，只要有一项匹配则返回true，否则false
	 *    
	 * @param info AlarmInfo
	 * @return boolean 告警信息符合条件返回true，否则false
	 */	
	private boolean validateAdvanced(AlarmInfo info){
		// The mode depends only on whether source, code or content has non-blank text. In field
		// mode checkerNames and codeIds are ignored.
		int mode = getMatchingMode();
		if(mode == CUSTOM_MATCHING_MODE){
			// In field mode a blank but non-null field is not a wildcard here. It must equal the
			// alarm value exactly, for example a code of " " only matches a code of " ".
			if(!validateSimpleString(source, info.getSource())){
				return false;
			}
			if(!validateSimpleString(code, info.getCode())){
				return false;
			}
			if(!validateMultipleContent(content, info.getContent())){
				return false;
			}
			return true;
		}else if(mode == LIST_MATCHING_MODE){
			// With neither names nor code ids, list mode accepts every alarm.
			if(checkerNames == null && codeIds == null){
				return true;
			}
			
			if(checkerNames != null && info.getCaseId() != null){
				String[] checkerNamesArray = checkerNames.split(";");
				for(int i = 0 ; i < checkerNamesArray.length; i ++){
					// The name must follow a '-' at the end of the case id. For example, case id
					// "x-abc" matches name "abc", but "xabc" does not.
					if(info.getCaseId().endsWith("-" + checkerNamesArray[i])){
						return true;
					}
				}
			}
			
			if(codeIds != null){
				String[] codeIdsArray = codeIds.split(";");
				for(int i = 0 ; i < codeIdsArray.length; i ++){
					String codeId = codeIdsArray[i];
					// When codeIds is set, setCodeManager must already have been called.
					AlarmCodeInfo codeInfo = codeManager.getAlarmCode(codeId);
					String source = codeInfo.getSource();
					String code = codeInfo.getCode();
					String pattern = codeInfo.getPattern();
					// A null source, code or pattern in the code entry acts as a wildcard for that
					// field.
					if(validateSimpleString(source, info.getSource()) &&
						       validateSimpleString(code, info.getCode())   &&
						       validateMultipleContent(pattern, info.getContent())){
						return true;
					}
				}
				// With codeIds present, failing every code entry rejects the alarm even though
				// names were already tried.
				return false;
			}
			return false;
		}
		
		return false;
	}

	/**
	 * 判断告警时间，只需当前时间位于beginHour 和 endHour之间，则返回真
	 * 
	 * @param beginHour
	 * @param endHour
	 * @return 如果当前时间位于beginHour 和 endHour之间，则返回 true
	 */
	private boolean validateTime(int beginHour, int endHour) {
		Date current = new Date(System.currentTimeMillis());
		// This is the JVM's local-time hour, in the range 0 to 23.
		int hour = current.getHours();
		
		// The window is inclusive at both ends. When beginHour >= endHour it wraps past midnight:
		// 22 to 2 accepts 22, 23, 0, 1 and 2. Equal hours (e.g. 0 and 0 from the default
		// constructor) accept every hour.
		if(beginHour < endHour){
			if(!(beginHour <= hour && hour <= endHour))return false;
		}else{
			if(!(hour >= beginHour || hour <= endHour))return false;
		}
		
		return true;
	}
	
	/**
	 * 判断 checkerValue == null || checkerValue.equals(alarmValue)
	 * @param checkerValue
	 * @param alarmValue
	 * @return
	 */
	private boolean validateSimpleString(String checkerValue, String alarmValue){
		// A null checker value means no constraint. A null alarm value only passes when the
		// checker value is also null.
		if(checkerValue == null)return true;
		else if(!checkerValue.equals(alarmValue))return false;
		return true;
	}
	
	/**
	 * 判断 checkerValue == null ||
	 * Arrays.asList(checkerValue.split(";")).contains(alarmValue)
	 * 
	 *  @param checkerValue
	 * @param alarmValue
	 * @return
	 */
	private boolean validateMultipleString(String checkerValue, String alarmValue){
		if(checkerValue != null){
			// StringTokenizer skips empty tokens, so "a;;b" yields a and b. A non-null empty
			// string yields no tokens and matches nothing.
			StringTokenizer st = new StringTokenizer(checkerValue, ";");
			String value = null;
			while(st.hasMoreTokens()){
				value = st.nextToken();
				if(value.equals(alarmValue))return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 判断是否在指定路径下面或路径相等
	 * @param checkerValue
	 * @param alarmValue
	 * @return
	 */
	private boolean validateMultiplePath(String[] checkerValue, String alarmValue){
		if(checkerValue != null){
			String value = null;
			for(int i=0; i<checkerValue.length; i++){
				value = checkerValue[i];
				
				// The alarm path matches when it equals the entry or lies below it on a dot
				// boundary. For example, entry "1.2" matches "1.2" and "1.2.3" but not "1.23".
				if(alarmValue.startsWith(value + ".") || 
				   alarmValue.equals(value) ||
				   alarmValue.equals(ROOT_PATH) ||
				   value.equals(ROOT_PATH))return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 判断alarmValue 是否 与checkerValue 中的某个正则表达式匹配
	 * @param checkerValue
	 * @param alarmValue
	 * @return
	 */
	private boolean validateMultipleContent(String checkerValue, String alarmValue){
		if(checkerValue != null){
			StringTokenizer st = new StringTokenizer(checkerValue, ";");
			String value = null;
			while(st.hasMoreTokens()){
				value = st.nextToken();
				
				// Each semicolon-separated token is a separate pattern; one match is enough. An
				// invalid pattern matches nothing.
				try{
					if(StringUtil.checkRegex(value, alarmValue))return true;
				}catch(PatternSyntaxException e){
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 检查器可以由通过告警的要素来进行基础的检查，也可以直接从包含检查器名字的内容来进行构造
	 * 如果通过名字匹配，具体的告警源、故障码、告警触发条件将被忽略
	 * 返回值：
	 *   0 按名字匹配
	 *   1 按要素匹配
	 * @return
	 */
	public int getMatchingMode(){
		// Whitespace-only values count as unset when choosing the mode.
		if(source != null && source.trim().length() != 0 ||
		   code != null && code.trim().length() != 0 ||
		   content != null && content.trim().length() != 0){
			return CUSTOM_MATCHING_MODE;
		}else{
			return LIST_MATCHING_MODE;
		}
	}
}
