package com.ai.toptea.sysm.fm.track;

/**
 * <p>Title: 告警跟踪DB2数据提供处理类</p>
 */
public class AlarmTrackManagerDB2Impl extends AlarmTrackManagerImpl {
}
