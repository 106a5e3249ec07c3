package com.ai.toptea.sysm.fm.track;

/**
 * 预警轨迹管理者mysql实现类
 * 
 */
class ForecastTrackManagerMySQLImpl extends AlarmTrackManagerMySQLImpl {
}
