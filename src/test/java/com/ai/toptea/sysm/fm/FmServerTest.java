package com.ai.toptea.sysm.fm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The started module takes an event and serves it back as an active alarm.
 */
public class FmServerTest extends FmTestSupport {

	@Test
	public void alertIsStoredAndFetched() {
		addMo("fm-start-mo", "9.1", "host", true, "0");
		AlarmManager alarmManager = bean("alarmManager", AlarmManager.class);
		String id = alarmManager.alert(event("fm-start-mo", "cpu", 3, "cpu busy"));

		AlarmInfo[] alarms = alarmManager.fecthAlarm(moFilter("fm-start-mo"));
		assertEquals(1, alarms.length);
		assertEquals(id, alarms[0].getId());
		assertEquals("cpu busy", alarms[0].getContent());
		assertEquals(3, alarms[0].getCurrentGrade());
	}
}
