/*
 * Forecast code manager; its body is empty, so it inherits AlarmCodeManagerImpl behaviour as is.
 */
package com.ai.toptea.sysm.fm.impl;

public class ForecastCodeManagerImpl extends AlarmCodeManagerImpl {

}
