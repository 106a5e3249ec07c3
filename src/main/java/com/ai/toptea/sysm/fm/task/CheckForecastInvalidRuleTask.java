/*
 * Adds nothing; its class serves only as the logger name for non-alarm mode.
 */
package com.ai.toptea.sysm.fm.task;

class CheckForecastInvalidRuleTask extends CheckAlarmInvalidRuleTask {
}
