package com.ai.toptea.sysm.fm.path;

/**
 * 告警路径管理器（Oracle）
 *
 */
public class AlarmPathManagerOracleImpl extends AlarmPathManagerImpl {

}
