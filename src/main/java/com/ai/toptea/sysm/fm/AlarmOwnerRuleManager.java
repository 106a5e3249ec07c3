/*
 * Declares operations to add, modify, delete and look up AlarmOwnerRuleEntity rules, list their
 * paths and users, and return an alarm's owners as strings.
 */
package com.ai.toptea.sysm.fm;

import java.util.List;

public interface AlarmOwnerRuleManager {
    public void addRule(AlarmOwnerRuleEntity rule);
    public void modifyRule(AlarmOwnerRuleEntity rule);
    public void deleteRule(String id);
    public List getAllRules();
    public String getRulesPathList();
    public String getRulesUserList();
    public AlarmOwnerRuleEntity getRuleById(String id);
    public String[] getAlarmOwner(AlarmInfo alarm);
    public String ChineseToBytesString(String alarmContent);
}
