/*
 * Holds an injected AlarmManager for an interface that declares no operations.
 */
package com.ai.toptea.sysm.fm.rmi;

import com.ai.toptea.sysm.fm.AlarmManager;

public class FmServiceImpl implements IFmService
{
    private AlarmManager alarmManager;

    public void setAlarmManager(AlarmManager alarmManager)
    {
        this.alarmManager = alarmManager;
    }
}
