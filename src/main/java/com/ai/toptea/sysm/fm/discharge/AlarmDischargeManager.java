package com.ai.toptea.sysm.fm.discharge;

import com.ai.toptea.sysm.fm.util.OperationResult;

import java.util.List;

/**
 * <pre>
 * 
 * 本接口用于提供自动清除告警规则的维护操作，包括增删改查等
 * 
 * </pre>
 */

public interface AlarmDischargeManager
{
    /**
     * 查询全部的告警自动清除规则，包括某个应用下的全部的告警自动清除规则、系统的全部的告警自动清除规则
     * @return 告警自动清除规则集。
     */
    public List<AlarmDischargeRule> getAllAlarmDischargeRules();

    /**
     * <pre>
     * 根据ID查询判别规则的信息，用于更新前的查询。
     * </pre>
     * 
     * @param ruleId 要查询的规则的ID。
     * @return 规则设置的信息。
     */
    public AlarmDischargeRule getAlarmDischargeRuleById(String ruleId);

    /**
     * 创建告警自动清除规则
     * @param rule 创建的规则
     * @return
     */
    public OperationResult createAlarmDischargeRule(AlarmDischargeRule rule);
    /**
     * 修改告警自动清除规则。
     * 
     * @param rule 修改的告警自动清除规则
     * @return
     */
    public OperationResult modifyAlarmDischargeRule(AlarmDischargeRule rule);
    /**
     * <pre>
     * 删除告警自动清除规则。
     * </pre>
     * 
     * @param ruleId 要删除的判别规则的ID，不允许为空。
     * @param operatorId 提交删除操作的操作人ID，不允许为空。
     * @return 删除是否成功。
     */
    public OperationResult removeAlarmDischargeRule(String ruleId, String operatorId);

    public void dischargeAlarm(String ruleId);
}
