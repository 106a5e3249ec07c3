/*
 * Stores and reads alarm redefinition rules, with their strategies, in MySQL, using the data
 * source, loggers, message center, config manager and mode that the class inherits. Rules are read
 * ordered by priority, and each rule row is followed by a separate lookup of its strategies.
 * Adding a rule writes the rule row first, then its strategies under the new id, then refreshes
 * the cache and publishes an event. Modifying replaces the strategies before updating the row, and
 * restores the old ones if the update fails.
 */
package com.ai.toptea.sysm.fm.impl;

import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.AlarmGradeDefineInfo;
import com.ai.toptea.sysm.fm.AlarmGradeStrategyInfo;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 告警重定义规则实现类
 */
@SuppressWarnings("unchecked")
public class AlarmDefineManagerMySQLImpl extends AlarmDefineManagerImpl {


    /**
     * Selects rules by managed-object id when nodeFlag is "MO", or by type when it is "TYPE"; any
     * other flag adds no WHERE clause and so returns every rule. Errors are only logged, and the
     * rows read so far are returned.
     */
    @Override
    public ArrayList<AlarmGradeDefineInfo> getRuleByNodeId(String nodeId, String nodeFlag) {
        ArrayList<AlarmGradeDefineInfo> infoList = new ArrayList<>();
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT RULE_ID,MO_ID, CAPTION, SOURCE,   ");
        sql.append("  CODE, STATE, CONTENT, INCLUDECHILDREN,  ");
        sql.append(" REG_EXPR, GRADES, CHECK_TIME,USER_ID,    ");
        sql.append(" MAP_GRADE,PRIORITY ,TYPE, RECORD_TIME, REMARK, RELATIVE_DEFINE, ATTRCONDITIONS  ");
        sql.append(new StringBuilder(" FROM  ").append(_getRuleTable()).append("           ").toString());
        if ("MO".equals(nodeFlag)) {
            sql.append(" WHERE  MO_ID = ?                     ");
        } else if ("TYPE".equals(nodeFlag)) {
            // TYPE holds a semicolon-separated list, and both sides are wrapped in semicolons so
            // whole entries match: TYPE "a;b" becomes ";a;b;", which matches "%;b;%" for nodeId
            // "b" but not for nodeId "a;" or a partial entry such as "".
            sql.append(" WHERE concat(';',TYPE,';') LIKE ?                   ");
        }
        sql.append(" ORDER BY PRIORITY DESC                   ");
        try {
            con = dataSource.getConnection();
            ps = con.prepareStatement(sql.toString());
            // The binding must follow the same branch as the WHERE clause; for an unknown flag the
            // statement has no placeholder, so nothing is bound.
            if ("MO".equals(nodeFlag)) {
                ps.setString(1, nodeId);
            } else if ("TYPE".equals(nodeFlag)) {
                ps.setString(1, new StringBuilder("%;").append(nodeId).append(";%").toString());
            }
            rset = ps.executeQuery();
            while (rset.next()) {
                AlarmGradeDefineInfo info = this.getAlarmGradeDefineInfo(rset);
                // Each rule costs one extra strategy query, run while this result set is still
                // open.
                info.setStrategys(this.getStrategys(info.getRuleId()));
                infoList.add(info);
            }
            return infoList;
        } catch (Exception e) {
            logger.error(e);
        } finally {

            BeanUtil.closeResource(ps, rset, con);
        }
        return infoList;
    }

    /**
     * Generates the rule id here; the caller's ruleId is ignored and later overwritten.
     */
    @Override
    public void addRule(AlarmGradeDefineInfo info) {
        Connection con = null;
        PreparedStatement ps = null;
        logger.debug("【添加一条重定义规则addRule： 】");
        // Base64 of the UUID bytes, with '+' turned into '@' and '/' into '$', so the id never
        // contains those two characters.
        String id = StringUtil.encodeBase64(UUID.createUUID().getBytes()).replace('+', '@').replace('/', '$');
        try {
            StringBuffer insertSql = new StringBuffer();
            insertSql.append(new StringBuilder(" INSERT  INTO  ").append(_getRuleTable()).append("  ( ").toString());
            insertSql.append(" RULE_ID, MO_ID, TYPE, CAPTION, SOURCE,CODE,STATE,  " );
            insertSql.append(" CONTENT, INCLUDECHILDREN,USER_ID,REG_EXPR, GRADES, ");
            insertSql.append(" CHECK_TIME, MAP_GRADE, PRIORITY, RECORD_TIME, REMARK, RELATIVE_DEFINE, ATTRCONDITIONS) VALUES    " );
            insertSql.append(" ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE(), ?, ?, ?) ");
            // Priority is one above the current maximum for this managed object, so the new rule
            // comes first in getRuleByNodeId's descending order; with an existing maximum of 5 it
            // gets 6.
            int priority = this.getMaxPriority(info.getMoId()) + 1;
            con = dataSource.getConnection();
            ps = con.prepareStatement(insertSql.toString());
            // Eighteen placeholders are bound in column-list order; RECORD_TIME comes from
            // SYSDATE() and takes no parameter, so remark is the sixteenth bind.
            int index = 1;
            ps.setString(index++, id);
            ps.setString(index++, info.getMoId());
            ps.setString(index++, info.getType());
            ps.setString(index++, info.getCaption());
            ps.setString(index++, info.getSource());
            ps.setString(index++, info.getCode());
            ps.setInt(index++, info.getState());
            ps.setString(index++, info.getAlarmContent());
            // Boolean flags are stored as 1 or 0.
            if (info.isIncludeChildren()) {
                ps.setInt(index++, 1);
            } else {
                ps.setInt(index++, 0);
            }
            ps.setString(index++, info.getUserId());
            if (info.isRegExpr()) {
                ps.setInt(index++, 1);
            } else {
                ps.setInt(index++, 0);
            }
            ps.setString(index++, info.getOriginalGrades());
            ps.setString(index++, info.getCheckTime());
            ps.setInt(index++, info.getMapGrade());
            ps.setInt(index++, priority);
            ps.setString(index++, info.getRemark());
            ps.setInt(index++, info.getRelative_define());
            ps.setString(index++, info.getAttrConditions());
            ps.executeUpdate();
            bussinessLogger.log("fm", id, new StringBuilder("增加").append(modeName).append("重定义规则，").append(ToStringBuilder.reflectionToString(info)).toString());
        } catch (Exception e) {
            // Failures are reported to the caller; no strategy, cache refresh or message follows.
            logger.error(new StringBuilder("addRule:").append(e.getMessage()).toString(), e);
            throw new BaseException(new StringBuilder("addRule:").append(e.getMessage()).toString(), e);
        } finally {

            BeanUtil.closeResource(ps, con);
        }
        // Strategies are linked to the rule only after the rule row has been inserted, and they
        // take the generated id.
        if (info.getStrategys() != null && info.getStrategys().size() != 0) {
            for (int i = 0; i < info.getStrategys().size(); i++) {
                AlarmGradeStrategyInfo strategyInfo = info.getStrategys().get(i);
                strategyInfo.setRuleId(id);
                this.addStrategy(strategyInfo);
            }
        }

        // The cache is refreshed before the event is sent, so listeners see the new rule. The key
        // part "0" marks an add, against "1" in modifyRule.
        refreshCache();
        if (messageCenter != null) {
            String key = new StringBuilder("AlarmGradeDefineInfo").append("0").append(id).toString();
            // The generated id is written back into the caller's object so that the published
            // message carries it.
            info.setRuleId(id);
            messageCenter.publishMessage("sysmgr.ruleEvent", key, info);
        }

    }

    /**
     * Updates every rule column except RULE_ID and PRIORITY. Priority changes go through
     * updateRulePriority.
     */
    @Override
    public void modifyRule(AlarmGradeDefineInfo info) {
        Connection con = null;
        PreparedStatement ps = null;
        logger.debug("【修改一条规则modifyRule】");
        // Strategies are replaced wholesale. A null or empty list leaves the rule with none. This
        // runs before the rule update; if the update fails, the former strategies are put back.
        List<AlarmGradeStrategyInfo> oldStrategys = this.getStrategys(info.getRuleId());
        this.deleteStrategy(info.getRuleId());
        if (info.getStrategys() != null && info.getStrategys().size() != 0) {
            for (int i = 0; i < info.getStrategys().size(); i++) {
                AlarmGradeStrategyInfo strategyInfo = info.getStrategys().get(i);
                strategyInfo.setRuleId(info.getRuleId());
                this.addStrategy(strategyInfo);
            }	
        }
        StringBuffer updateSql = new StringBuffer();
        updateSql.append(new StringBuilder(" UPDATE ").append(_getRuleTable()).append(" SET   ").toString());
        updateSql.append(" MO_ID = ?, TYPE = ?, REG_EXPR = ?,    ");
        updateSql.append(" CAPTION = ?, SOURCE = ?, CODE = ?,    ");
        updateSql.append(" STATE = ?, CONTENT = ?, USER_ID = ?,  ");
        updateSql.append(" INCLUDECHILDREN = ?, CHECK_TIME = ?,  ");
        updateSql.append(" GRADES = ?,MAP_GRADE = ?,RECORD_TIME  ");
        updateSql.append("  =SYSDATE(), REMARK = ? ,RELATIVE_DEFINE = ? ,ATTRCONDITIONS = ? WHERE RULE_ID = ?    ");
        try {
            con = dataSource.getConnection();
            ps = con.prepareStatement(updateSql.toString());
            // The bind order differs from addRule's; REG_EXPR is third here. The sequence must
            // match the SET list, and RULE_ID is bound last for the WHERE clause.
            int index = 1;
            ps.setString(index++, info.getMoId());
            ps.setString(index++, info.getType());

            if (info.isRegExpr()) {
                ps.setInt(index++, 1);
            } else {
                ps.setInt(index++, 0);
            }
            ps.setString(index++, info.getCaption());
            ps.setString(index++, info.getSource());
            ps.setString(index++, info.getCode());
            ps.setInt(index++, info.getState());
            ps.setString(index++, info.getAlarmContent());
            ps.setString(index++, info.getUserId());
            if (info.isIncludeChildren()) {
                ps.setInt(index++, 1);
            } else {
                ps.setInt(index++, 0);
            }
            ps.setString(index++, info.getCheckTime());
            ps.setString(index++, info.getOriginalGrades());
            ps.setInt(index++, info.getMapGrade());
            ps.setString(index++, info.getRemark());
            ps.setInt(index++, info.getRelative_define());
            ps.setString(index++, info.getAttrConditions());
            ps.setString(index++, info.getRuleId());
            ps.executeUpdate();
            bussinessLogger.log("fm", info.getRuleId(), new StringBuilder("更新").append(modeName).append("重定义规则，").append(ToStringBuilder.reflectionToString(info)).toString());
        } catch (Exception e) {
            logger.error(e);
            // The strategies written above are removed and the ones read before the change are
            // reinserted, so a failed update leaves them as they were.
            this.deleteStrategy(info.getRuleId());
            for (int i = 0; i < oldStrategys.size(); i++) {
                this.addStrategy(oldStrategys.get(i));
            }
            // The failure is rethrown after the restore, so no cache refresh or event follows.
            throw new BaseException(e);
        } finally {

            BeanUtil.closeResource(ps, con);
        }

        refreshCache();
        if (messageCenter != null) {
            // Same topic as addRule; the "1" in the key distinguishes a modification.
            String key = new StringBuilder("AlarmGradeDefineInfo").append("1").append(info.getRuleId()).toString();
            messageCenter.publishMessage("sysmgr.ruleEvent", key, info);
        }
    }

    /**
     * Sets a rule's priority and its record time. Errors are logged and not rethrown, so the
     * caller cannot tell whether the row changed.
     */
    protected void updateRulePriority(String ruleId, int priority) {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer updateSql = new StringBuffer();
        updateSql.append(new StringBuilder(" UPDATE ").append(_getRuleTable()).append(" SET  ").toString());
        updateSql.append(" PRIORITY = ?, RECORD_TIME = SYSDATE()  ");
        updateSql.append(" WHERE RULE_ID =  ?                   ");
        try {
            con = dataSource.getConnection();
            ps = con.prepareStatement(updateSql.toString());
            ps.setInt(1, priority);
            ps.setString(2, ruleId);
            ps.executeUpdate();
            bussinessLogger.log("fm", ruleId, new StringBuilder("更新").append(modeName).append("重定义规则，").append(ruleId).toString());
        } catch (Exception e) {
            logger.error(e);
        } finally {
            BeanUtil.closeResource(ps, con);
        }
    }

   
    /**
     * Returns "-1" as it is, without a lookup. A null or empty id, or an id with no matching
     * managed object, gives null; otherwise the object's dot path is returned.
     */
    protected String getPathByMoId(String moId) {
        if (moId != null && moId.length() != 0) {

            if ("-1".equals(moId)) {
                return moId;
            }
            MoInfo mo = configManager.findMoById(moId);
            if (mo != null) {
                return mo.getDotPath();
            }
        }
        return null;
    }

    /**
     * Alarm mode uses the alarm strategy table; any other mode value uses the other table.
     */
    protected String _getStrategyTable() {
        return mode == AlarmInfo.MODE_ALARM ? "SYSM_CD_ALARM_REDEFINE_STRA" : "SYSM_CD_FCT_REDEFINE_STRA";
    }

    /**
     * Treats null, the empty string and the literal text "null" as null, so isNull("null") is true
     * and isNull(" ") is false.
     */
    protected boolean isNull(String str) {
        if (str != null && !"".equals(str) && !"null".equals(str)) {
            return false;
        }
        return true;
    }
}
