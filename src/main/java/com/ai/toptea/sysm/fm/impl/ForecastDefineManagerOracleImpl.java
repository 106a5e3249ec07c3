/*
 * Forecast define manager for Oracle, using AlarmDefineManagerOracleImpl's behaviour unchanged.
 */
package com.ai.toptea.sysm.fm.impl;

public class ForecastDefineManagerOracleImpl extends AlarmDefineManagerOracleImpl {

}
