/*
 * Forecast define manager for MySQL, using AlarmDefineManagerMySQLImpl's behaviour unchanged.
 */
package com.ai.toptea.sysm.fm.impl;

public class ForecastDefineManagerMySQLImpl extends AlarmDefineManagerMySQLImpl {

}
