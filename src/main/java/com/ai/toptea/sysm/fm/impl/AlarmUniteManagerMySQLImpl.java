/*
 * Finds, on MySQL, an earlier alarm that a new alarm should be merged into. It also lists keyword
 * merge rules by type. _getExistAlarm picks one of two paths. With a case id it runs a single
 * lookup on CASE_ID. Without one it first looks for identical content within a time window. If
 * nothing is found, it walks each keyword rule that applies to the alarm, queries with a LIKE or
 * REGEXP condition, and re-checks each returned row in Java. The WHERE fragments come from the
 * inherited _getBaseQuerySQL plus the _getQuerySQLWith* overrides. Their placeholders must line up
 * with the parameter list that _getExistAlarm builds.
 */
package com.ai.toptea.sysm.fm.impl;

import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.UniteKeywordsInfo;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class AlarmUniteManagerMySQLImpl extends AlarmUniteManagerImpl {

    @Override
    public List getRuleByType(String type) {
        // Null or empty type returns every rule ordered by modify_time. Otherwise the type column
        // is wrapped in semicolons so it matches only whole entries: a column value of "1;3"
        // becomes ";1;3;", which matches "%;3;%" but not "%;13;%".
        String sql = "select * from "+_getUniteKeywordTable()+" t";
        if(type!=null&&type.length()>0){
            return getJdbcTemplate().query(sql+" where concat(';',type,';') like ? order by t.modify_time",
                    new Object[]{"%;"+type+";%"},
                    new KeywordRowMapper());
        }else{
            return getJdbcTemplate().query(sql+" order by t.modify_time",
                    new KeywordRowMapper());
        }
    }
    
    @Override
    protected String _getQuerySQLWithCaseId(int type) {
        return _getBaseQuerySQL(type)+" AND CASE_ID = ? ";
    }
    @Override
    protected String _getQuerySQLWithContent(int type) {
        return _getBaseQuerySQL(type)+" AND ALARM_CONTENT = ? ";
    }
    @Override
    protected String _getQuerySQLWithKeywords(int type,UniteKeywordsInfo info) {
        // With useOralceRegexp set, MySQL REGEXP filters the content and no second check is
        // needed. Without it, no content condition or placeholder is added, so every alarm in the
        // window is returned for Java-side matching. Plain keywords become a substring LIKE.
        if(info.isRegExpr()){
            if(useOralceRegexp){
                return _getBaseQuerySQL(type)+" AND ALARM_CONTENT REGEXP ? ";
            }else{
                return _getBaseQuerySQL(type);
            }
        }else{
            return _getBaseQuerySQL(type)+" AND ALARM_CONTENT like concat('%',?,'%') ";
        }
    }
    
    @Override
    protected ExistAlarm _getExistAlarm(int type,String moId,String source,String code,String caseId,String content,
            int ignoreType,String ignoreRule,
            String testId,String moPath,String moType,List<UniteKeywordsInfo> keywords){
        String sql = null;
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(moId);
        parameters.add(source);
        parameters.add(code);
        // Parameters are appended in placeholder order: moId, source and code, then ignoreType and
        // ignoreRule for ignored alarms, or testId for test alarms.
        if(type==AlarmInfo.ALARM_TYPE_IGNORE){
            // 增加屏蔽类型参数
            parameters.add(ignoreType);
            parameters.add(ignoreRule);
        }
        if(type==AlarmInfo.ALARM_TYPE_TEST){
            // 增加测试ID参数
            parameters.add(testId);
        }

        
        if(caseId == null || caseId.length() == 0){
            // 1. 如果告警的Case_Id为空，则根据告警内容判断是否已经生成过
            sql = _getQuerySQLWithContent(type);
            parameters.add(content);
            
            // 增加时间条件 ALARM_LASTOCCURTIME >= 当前时间 - intervalTimeInMills
            sql += " and ALARM_LASTOCCURTIME >= ? order by ALARM_LASTOCCURTIME desc";
            // For example, with intervalTimeInMills at 600000, only alarms last seen in the past
            // ten minutes are candidates.
            Timestamp time = new Timestamp(System.currentTimeMillis() - intervalTimeInMills);
            parameters.add(time);
            
            // 只取一条记录
            sql += " LIMIT 0,1 ";
            
            long beginContent = System.currentTimeMillis();
            List alarms =  getJdbcTemplate().query(sql,parameters.toArray(new Object[parameters.size()]), new AlarmRowMapper(type));
            if(logger.isTraceEnabled())
                logger.trace("[Duration_Unite_Content] : "+(System.currentTimeMillis()-beginContent));

            if(alarms.size()>0){
                return new ExistAlarm((AlarmInfo)alarms.get(0),AlarmTrackInfo.OP_UNITE_BY_CONTENT,"content");
            }else{
                // 2. 如果根据条件查询不到content一致的告警，则判断告警内容是否匹配关键字
                if(keywords != null){
                    // 固定参数个数：moId、source、code及按类型追加的参数
                    int parametersFixedSize = 3;
                    // These sizes must match the counts appended above: 3 base values, plus 2 for
                    // ignore or 1 for test.
                    if(type == AlarmInfo.ALARM_TYPE_IGNORE) parametersFixedSize = 5;
                    if(type == AlarmInfo.ALARM_TYPE_TEST) parametersFixedSize = 4;
                    
                    // 遍历所有的关键字信息
                    for(int i=0;i<keywords.size();i++){
                        // Trims the list back to the fixed prefix before each rule. This drops the
                        // content and time values left by the content query or the previous rule.
                        // For a test alarm, [moId, source, code, testId, content, time] shrinks to
                        // its first 4 entries.
                        for(int j=parameters.size(); j > parametersFixedSize; j--){
                            parameters.remove(j-1);
                        }
                        
                        UniteKeywordsInfo info = keywords.get(i);
                        String keyword = info.getKeyword();
                        
                        // 根据配置规则，判断告警的有效性，如果有效，则执行关键字匹配判断
                        if(validateMo(info,moPath)
                            &&validateMetaTypes(info,moType)
                            &&validateKeywords(keyword,content,info.isRegExpr())){
                            // 增加关键字条件
                            sql = _getQuerySQLWithKeywords(type, info);
                            
                            // 如果sql语句中包含ALARM_CONTENT的条件，那么增加参数
                            if(sql.indexOf("ALARM_CONTENT")!=-1){
                                // A keyword value is bound only when the added condition has a
                                // placeholder. The regex-without-database-regex form adds none.
                                parameters.add(info.getKeyword());
                            }                      
                            // 增加时间条件 ALARM_LASTOCCURTIME >= 当前时间 - intervalTimeInMills
                            sql += " and ALARM_LASTOCCURTIME >= ? order by ALARM_LASTOCCURTIME desc";
                            time = new Timestamp(System.currentTimeMillis()-intervalTimeInMills);
                            parameters.add(time);
                            
                            // 不支持数据库正则表达式时不限制条数，查询结果再逐条匹配关键字
                            if(!info.isRegExpr()){
                                // 只取一条记录
                                sql += " LIMIT 0,1 ";
                            }else{
                                // LIMIT is added only when the database already filters by the
                                // keyword. Otherwise every row in the window must come back for
                                // the Java check below.
                                if(useOralceRegexp){
                                    // 只取一条记录
                                    sql += " LIMIT 0,1 ";
                                }
                            }
   
                            long beginKeyword = System.currentTimeMillis();
                            alarms =  getJdbcTemplate().query(sql,parameters.toArray(new Object[parameters.size()]), new AlarmRowMapper(type));
                            if(logger.isTraceEnabled())
                                logger.trace("[Duration_Unite_Keyword] : "+(System.currentTimeMillis()-beginKeyword));

                            // 如果取到了告警，则需要验证和关键字的匹配性
                            if(alarms!=null&&alarms.size()!=0){
                                // 遍历所有的告警，判断关键字有效性
                                AlarmInfo alarmInfo = null;
                                // Rows arrive newest first, so the newest alarm whose content
                                // passes validateKeywords wins. The rule id is recorded as the
                                // merge reason.
                                for(int k=0;k<alarms.size();k++){
                                    alarmInfo = (AlarmInfo)alarms.get(k);
                                    if(validateKeywords(keyword,alarmInfo.getContent(),info.isRegExpr())){
                                        return new ExistAlarm(alarmInfo,AlarmTrackInfo.OP_UNITE_BY_KEYWORD,info.getId());
                                    }
                                }
                            }
                        }
                        
                    }
    
                }     
            }
            
        }else{
            // 1. caseId不为空,则根据caseId判断是否已存在告警
            sql = _getQuerySQLWithCaseId(type);
            // 增加参数Case_ID
            parameters.add(caseId);
            
            // 如果caseIDTimeInMills==0，则不判断是否过期
            if(caseIDTimeInMills!=0) {
                // 增加时间条件 ALARM_LASTOCCURTIME >= 当前时间 - caseIDTimeInMills
                sql += " and ALARM_LASTOCCURTIME >= ? order by ALARM_LASTOCCURTIME desc ";
                Timestamp time = new Timestamp(System.currentTimeMillis() - caseIDTimeInMills);
                parameters.add(time);
            }
            // 只取一条记录
            sql += " LIMIT 0,1 ";
            long beginCaseId = System.currentTimeMillis();
            List alarms =  getJdbcTemplate().query(sql,parameters.toArray(new Object[parameters.size()]),new AlarmRowMapper(type));
            if(logger.isTraceEnabled())
                logger.trace("[Duration_Unite_CaseId] : "+(System.currentTimeMillis()-beginCaseId));
            if(alarms!=null&&alarms.size()>0){
                return new ExistAlarm((AlarmInfo)alarms.get(0),AlarmTrackInfo.OP_UNITE_BY_CASEID,"caseId");               
            }
        }
        
        // Null means nothing to merge with. This includes a content miss when keywords is null, or
        // when no rule both applies and finds a matching row.
        return null;
    }
}
