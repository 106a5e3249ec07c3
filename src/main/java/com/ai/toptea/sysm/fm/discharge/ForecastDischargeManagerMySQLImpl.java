/*
 * Declares no members, so it behaves exactly as AlarmDischargeManagerMySQLImpl.
 */
package com.ai.toptea.sysm.fm.discharge;

class ForecastDischargeManagerMySQLImpl extends
		AlarmDischargeManagerMySQLImpl {
}
