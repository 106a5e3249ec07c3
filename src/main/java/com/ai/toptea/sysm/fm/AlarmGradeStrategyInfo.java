package com.ai.toptea.sysm.fm;

/**
 * <p>Title:AlarmGradeStrategyInfo</p >
 * <p>Description:告警升级策略信息</p >
 *
 */
public class AlarmGradeStrategyInfo {
	
	private String ruleId = "";				// 规则编码
	/**
	 * Unlike strategy, these Integer fields start null, and unboxing any of them before it is set
	 * throws NullPointerException.
	 */
	private Integer priority;				// 优先级
	/**
	 * -1 means no upgrade; getTypeDesc maps it to the no-strategy text.
	 */
	private Integer strategy = new Integer(-1);		// 告警升级策略（默认无告警升级）
	/**
	 * Read as a count or a time depending on the strategy type, so the same number means different
	 * things per strategy.
	 */
	private Integer count;					// 升级到目标告警的数量/时间
	private Integer repeatTime;				// 升级到目标告警的重复次数/时间
	private Integer targetGrade;			// 升级至目标等级
	private Integer limitTime;				// 告警的处理限制时间
	private String targetContent = "";		// 升级后目标告警的文字描述
	private String target = "";				// 升级到目标告警的条件（例:重复次数、告警数量）
	private String targetCode = "";
	private String targetSource = "";
	/**
	 * Back-reference to the owning rule; AlarmGradeDefineInfo.setStrategys does not set it, so
	 * both sides must be linked by the caller.
	 */
	private AlarmGradeDefineInfo ownerRule;	// 对应的规则
	private int relative_define;
	
	/**
	 * String constants, so compare them with equals rather than ==.
	 */
	public static final String ALARM_TARGET_TYPE_1 = "1";
	public static final String ALARM_TARGET_TYPE_2 = "2";
	public static final String ALARM_TARGET_TYPE_3 = "3";
	public static final String ALARM_TARGET_TYPE_4 = "4";
	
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
	 * @param ruleId	规则编码
	 */
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
	/**
	 * @Function: getCount
	 * @Description: 获取升级到目标告警的数量/时间
	 * 
	 * @return: Integer 升级到目标告警的数量/时间
	 */
	public Integer getCount() {
		return count;
	}
	/**
	 * @Function: setCount
	 * @Description: 设置升级到目标告警的数量/时间
	 * 
	 * @param count	升级到目标告警的数量/时间
	 */
	public void setCount(Integer count) {
		this.count = count;
	}
	/**
	 * @Function: getLimitTime
	 * @Description: 获取处理限制时间
	 * 
	 * @return: Integer 处理限制时间
	 */
	public Integer getLimitTime() {
		return limitTime;
	}
	/**
	 * @Function: setLimitTime
	 * @Description: 设置处理限制时间
	 * 
	 * @param limitTime	处理限制时间
	 */
	public void setLimitTime(Integer limitTime) {
		this.limitTime = limitTime;
	}
	/**
	 * @Function: getPriority
	 * @Description: 获取升级策略优先级
	 * 
	 * @return: Integer 升级策略优先级
	 */
	public Integer getPriority() {
		return priority;
	}
	/**
	 * @Function: setPriority
	 * @Description: 设置升级策略优先级
	 * 
	 * @param priority	升级策略优先级
	 */
	public void setPriority(Integer priority) {
		this.priority = priority;
	}
	/**
	 * @Function: getRepeatTime
	 * @Description: 获取升级到目标重复次数
	 * 
	 * @return: Integer 升级到目标重复次数
	 */
	public Integer getRepeatTime() {
		return repeatTime;
	}
	/**
	 * @Function: setRepeatTime
	 * @Description: 设置升级到目标重复次数
	 * 
	 * @param repeatTime	升级到目标重复次数
	 */
	public void setRepeatTime(Integer repeatTime) {
		this.repeatTime = repeatTime;
	}
	/**
	 * @Function: getStrategy
	 * @Description: 获取升级策略
	 * 
	 * @return: Integer 升级策略
	 */
	public Integer getStrategy() {
		return strategy;
	}
	/**
	 * @Function: setStrategy
	 * @Description: 设置升级策略
	 * 
	 * @param strategy	升级策略
	 */
	public void setStrategy(Integer strategy) {
		this.strategy = strategy;
	}
	/**
	 * @Function: getTargetContent
	 * @Description: 获取目标告警描述
	 * 
	 * @return: String 目标告警描述
	 */
	public String getTargetContent() {
		return targetContent;
	}
	/**
	 * @Function: setTargetContent
	 * @Description: 设置目标告警描述
	 * 
	 * @param targetContent	目标告警描述
	 */
	public void setTargetContent(String targetContent) {
		this.targetContent = targetContent;
	}
	/**
	 * @Function: getTarget
	 * @Description: 获取升级至目标类型（按处理时限&按重复次数升级...）
	 * 
	 * @return: String 目标类型
	 */
	public String getTarget() {
		return target;
	}
	/**
	 * @Function: setTarget
	 * @Description: 设置升级至目标类型
	 * 
	 * @param target	目标类型
	 */
	public void setTarget(String target) {
		this.target = target;
	}
	/**
	 * @Function: getTargetGrade
	 * @Description: 获取升级至目标对应的等级
	 * 
	 * @return: Integer 目标等级
	 */
	public Integer getTargetGrade() {
		return targetGrade;
	}
	/**
	 * @Function: setTargetGrade
	 * @Description: 设置升级至目标对应的等级
	 * 
	 * @param targetGrade	目标等级
	 */
	public void setTargetGrade(Integer targetGrade) {
		this.targetGrade = targetGrade;
	}
	
	public String getTargetCode() {
		return targetCode;
	}
	public void setTargetCode(String targetCode) {
		this.targetCode = targetCode;
	}
	
	public String getTargetSource() {
		return targetSource;
	}
	public void setTargetSource(String targetSource) {
		this.targetSource = targetSource;
	}
	
	/**
	 * @Function: getOwnerRule
	 * @Description: 获取对应的规则(一一对应)
	 * 
	 * @return: AlarmGradeDefineInfo 对应的规则
	 */
	public AlarmGradeDefineInfo getOwnerRule() {
		return ownerRule;
	}
	/**
	 * @Function: setOwnerRule
	 * @Description: 设置对应的规则
	 * 
	 * @param ownerRule	对应的规则
	 */
	public void setOwnerRule(AlarmGradeDefineInfo ownerRule) {
		// Does not add this strategy to the rule's strategy list.
		this.ownerRule = ownerRule;
	}
	public int getRelative_define() {
		return relative_define;
	}
	public void setRelative_define(int relative_define) {
		this.relative_define = relative_define;
	}
}
