package com.ai.toptea.sysm.fm.track;

/**
 * DB2预警轨迹管理者实现类
 * 
 */
class ForecastTrackManagerDB2Impl extends AlarmTrackManagerDB2Impl {
}
