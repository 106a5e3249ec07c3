/*
 * Inherits every behaviour of AlarmDischargeManagerImpl unchanged, adding nothing.
 */
package com.ai.toptea.sysm.fm.discharge;

public class AlarmDischargeManagerDB2Impl extends AlarmDischargeManagerImpl
{

}
