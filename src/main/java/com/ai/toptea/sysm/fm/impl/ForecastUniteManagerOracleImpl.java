/*
 * Forecast unite manager for Oracle; it reuses AlarmUniteManagerOracleImpl behaviour without
 * changes.
 */
package com.ai.toptea.sysm.fm.impl;

public class ForecastUniteManagerOracleImpl extends AlarmUniteManagerOracleImpl {

}
