/*
 * Declares no members, so it behaves exactly as AlarmDischargeManagerImpl.
 */
package com.ai.toptea.sysm.fm.discharge;

class ForecastDischargeManagerImpl extends AlarmDischargeManagerImpl {
}
