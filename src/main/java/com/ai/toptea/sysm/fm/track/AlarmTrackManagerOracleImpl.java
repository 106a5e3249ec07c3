package com.ai.toptea.sysm.fm.track;

/**
 * Oracle告警/预警轨迹管理者实现类
 * 
 */
public class AlarmTrackManagerOracleImpl extends AlarmTrackManagerImpl {
}
