package com.ai.toptea.sysm.fm;

/**
 * <p>
 * Title: Oracle数据库的告警管理实现类
 * </p>
 * 
 */
public class AlarmManagerOracleImpl extends AlarmManagerImpl {
}
