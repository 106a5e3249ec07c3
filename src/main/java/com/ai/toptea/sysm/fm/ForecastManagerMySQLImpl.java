package com.ai.toptea.sysm.fm;

/**
 * 预测告警管理，完全继承父类接口
 */
public class ForecastManagerMySQLImpl extends AlarmManagerMySQLImpl
{

}
