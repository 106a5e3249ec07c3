package com.ai.toptea.sysm.fm;

/**
 * 
 * <p>
 * Title: DB2数据库的告警管理实现类
 * </p>
 * 
 */

public class AlarmManagerDB2Impl  extends AlarmManagerImpl{
}
