/*
 * Declares no members, so it behaves exactly as AlarmDischargeManagerDB2Impl.
 */
package com.ai.toptea.sysm.fm.discharge;

class ForecastDischargeManagerDB2Impl extends
		AlarmDischargeManagerDB2Impl {
}
