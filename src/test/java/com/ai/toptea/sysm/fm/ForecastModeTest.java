/*
 * Drives the forecastManager bean through raise, query, confirm and discharge. Each step must land
 * in the SYSM_RD_FCT tables and on the forecast topic, while SYSM_RD_ALARM and the alarm topic get
 * nothing. Test events that carry a test id are counted in SYSM_TD_FCT instead.
 */
package com.ai.toptea.sysm.fm;

import static org.junit.Assert.assertEquals;

import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.TopicEventCenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.Test;

/**
 * Forecast mode: the forecast beans keep forecasts in the SYSM_RD_FCT tables and publish on the
 * forecast topic, apart from the alarms.
 */
public class ForecastModeTest extends FmTestSupport {

	/** Listens on the topic and notes the types of the events but those about other objects. */
	private static List<String> listen(String topic, final String moId) {
		final List<String> types = new ArrayList<String>();
		bean("eventCenter", TopicEventCenter.class).addListener(topic, new Listener() {
			public String getId() {
				return "h-listener";
			}

			public boolean accepts(EventObject event) {
				return event instanceof AlarmEventObject;
			}

			public void onEvent(EventObject event) {
				Object message = ((AlarmEventObject) event).getMessage();
				// A message that is not an alarm array is noted whatever object it concerns; an
				// array is noted only when its first alarm is on the watched object, and an empty
				// array is dropped.
				AlarmInfo[] alarms = message instanceof AlarmInfo[] ? (AlarmInfo[]) message : null;
				if (alarms == null || alarms.length > 0 && moId.equals(alarms[0].getMoId())) {
					types.add(String.valueOf(((AlarmEventObject) event).getType()));
				}
			}
		});
		return types;
	}

	@Test
	public void forecastsAreRaisedQueriedConfirmedAndDischarged() {
		addMo("h-fct", "88.17", "host", true, "0");
		// Listening on both topics lets the last asserts show that the forecast steps were
		// published on the forecast topic and nothing on the alarm topic.
		List<String> forecastEvents = listen("forecast", "h-fct");
		List<String> alarmEvents = listen("alarm", "h-fct");
		AlarmManager forecastManager = bean("forecastManager", AlarmManager.class);

		String id = forecastManager.alert(event("h-fct", "disk", 3, "disk filling"));
		AlarmInfo[] forecasts = forecastManager.fecthAlarm(moFilter("h-fct"));
		assertEquals(1, forecasts.length);
		assertEquals(id, forecasts[0].getId());
		assertEquals(0, jdbc.queryForObject("select count(*) from SYSM_RD_ALARM where MO_ID = 'h-fct'", Integer.class).intValue());

		forecastManager.confirmAlarm(new String[] { id }, 1, "h-op");
		assertEquals("1 h-op", jdbc.queryForObject("select concat(ACK_STATUS, ' ', ACK_PERSON) from SYSM_RD_FCT where ALARM_ID = ?", String.class, id));

		forecastManager.dischargeAlarm(moFilter("h-fct"), "h-op", "h-done");
		assertEquals("h-op h-done", jdbc.queryForObject("select concat(ALARM_DISCHARGEUSER, ' ', METHOD) from SYSM_RD_FCT_HIS where ALARM_ID = ?", String.class, id));
		assertEquals(0, jdbc.queryForObject("select count(*) from SYSM_RD_FCT where MO_ID = 'h-fct'", Integer.class).intValue());
		// The forecast's track rows are read in ID order so their sequence is fixed.
		assertEquals("[0, 40, 50]", jdbc.queryForList("select OPERATION from SYSM_RD_FCT_TRACK where ALARM_ID = ? order by ID", Integer.class, id).toString());
		assertEquals("[0, 8, 3]", forecastEvents.toString());
		assertEquals("[]", alarmEvents.toString());
	}

	@Test
	public void forecastTestAlarmsGoToTheForecastTestTable() {
		addMo("h-ftest", "88.19", "host", true, "0");
		EventInfo test = event("h-ftest", "disk", 3, "disk test");
		test.setType(3);
		test.setTestId("h-t1");
		AlarmManager forecastManager = bean("forecastManager", AlarmManager.class);
		forecastManager.alert(test);
		// The same event object is sent twice with a fresh time, and SYSM_TD_FCT keeps one row for
		// it whose ALARM_COUNT counts both sends.
		test.setTime(System.currentTimeMillis());
		forecastManager.alert(test);
		assertEquals(2, jdbc.queryForObject("select ALARM_COUNT from SYSM_TD_FCT where MO_ID = 'h-ftest'", Integer.class).intValue());
	}
}
