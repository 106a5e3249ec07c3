package com.ai.toptea.sysm.fm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>Title:AlarmDefineManager</p >
 * <p>Description:
 * 告警定义管理接口</p>
 *
 */
public interface AlarmDefineManager {
	
	/**
	 * Shared constant visible to every implementer; changing its text changes what each
	 * implementation writes or matches with it.
	 */
	public static final String UPGRADE_FLAG = "[UPGRADE]";
	
	/**
	 * 增加告警定义规则
	 * @param rule 告警定义规则
	 */
	public void addRule(AlarmGradeDefineInfo rule);
	/**
	 * 增加告警定义策略
	 * @param strategy 策略
	 */
	public void addStrategy(AlarmGradeStrategyInfo strategy);
	/**
	 * 根据规则编码取得对应的告警定义规则
	 * @param id 规则编码
	 * @return AlarmGradeDefineInfo 告警定义规则
	 */
	public AlarmGradeDefineInfo getRuleById(String id);
	/**
	 * 根据规则编码取得对应的告警升级策略
	 * @param id 规则编码
	 * @return List对应的策略列表
	 */
	public List<AlarmGradeStrategyInfo> getStrategys(String id);
	/**
	 * 获取所有的告警定义规则
	 * @return List 所有的告警定义规则
	 */
	public List<AlarmGradeDefineInfo> getAllRules();
	/**
	 * 获取资源&部件对应的规则
	 * @param nodeId 部件编码
	 * @param nodeFlag 标识，MO代表对象ID，TYPE代表元数据（type）
	 * @return
	 */
	public ArrayList getRuleByNodeId(String nodeId,String nodeFlag);
	/**
	 * 根据MOID获取资源&部件ID
	 * @param nodeType TYPE时取元数据类型，否则取MOID
	 * @return
	 */
	public ArrayList<String> getNodeId(String nodeType);
	
	/** 
	 * 修改告警定义规则
	 * @param rule 告警定义规则
	 */
	public void modifyRule(AlarmGradeDefineInfo rule);
	/** 
	 * 删除告警定义规则
	 * @param id 告警定义规则编码
	 */
	public void deleteRule(String id);
	
	/**
	 * 修改定义规则优先级
	 * @param id 规则编码
	 * @param offset 位移量（正负数）
	 */
	public void modifyRulePriority(String id,int offset);
	
	/**
	 * 验证告警是否需要升级，如需升级则返回升级后的告警，如不需要升级则返回null
	 * @param alarm
	 * @param list
	 * @return 返回升级后的告警
	 */
	public AlarmInfo checkStrategy(AlarmInfo alarm,List<AlarmInfo> list);

	/**
	 * 设置告警管理器
	 * @param fm 告警管理器
	 */
	public void setFm(AlarmManager fm);
	
	/**
	 * 检验合法的表达式
	 * @param regExp
	 * @return
	 */
	public String checkRegExp(String regExp);
	
	/**
	 * 测试定义规则
	 * @param test	测试告警事件
	 * @return		匹配的定义规则
	 */
	public ArrayList<AlarmGradeDefineInfo> testRule(EventInfo test);
	
	/**
	 * TreeMap, so keys are iterated in natural String order; each key maps to a list of rules, not
	 * a single rule.
	 */
	public TreeMap<String, ArrayList<AlarmGradeDefineInfo>> getCacheMap();
	
	/**
	 * Mode is a bare int; this interface defines no named values for it.
	 */
	public int getMode();
	
	/**
	 * 根据MOID获取对应的规则
	 * @param moid
	 * @return
	 */
	public Map<String,ArrayList> getRulesByMo(String moid);
	
	/**
	 * 取得规则同步时的无效规则
	 * @return
	 */
	public List<AlarmGradeDefineInfo> getInvalidRules();
	
}
