/*
 * Forecast unite manager for MySQL; it reuses every query of AlarmUniteManagerMySQLImpl as is.
 */
package com.ai.toptea.sysm.fm.impl;

public class ForecastUniteManagerMySQLImpl extends AlarmUniteManagerMySQLImpl {

}
