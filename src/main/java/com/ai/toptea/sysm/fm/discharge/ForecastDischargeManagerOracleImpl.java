/*
 * Declares no members, so it behaves exactly as AlarmDischargeManagerOracleImpl.
 */
package com.ai.toptea.sysm.fm.discharge;

class ForecastDischargeManagerOracleImpl extends
		AlarmDischargeManagerOracleImpl {
}
