package com.ai.toptea.sysm.fm.track;

/**
 * 预警轨迹管理者实现类
 * 
 */
class ForecastTrackManagerImpl extends AlarmTrackManagerImpl {
}
