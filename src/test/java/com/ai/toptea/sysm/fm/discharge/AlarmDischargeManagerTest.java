/*
 * Exercises discharge rules through the manager's implementation bean. A rule gets an include
 * path, a discharge user and a cron schedule, and is then discharged either on demand by id or by
 * the scheduled run(); every test removes its rules in finally. An alarm counts as discharged once
 * SYSM_RD_ALARM_HIS holds an ALARM_DISCHARGEUSER for it.
 */
package com.ai.toptea.sysm.fm.discharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.AlarmEventObject;
import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.FmTestSupport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.Test;

/**
 * Discharge rules, applied on demand and on their cron schedule.
 */
public class AlarmDischargeManagerTest extends FmTestSupport {

	/**
	 * Instance fields can call bean() here because startModule has built the context before JUnit
	 * creates any test instance.
	 */
	private final AlarmDischargeManagerImpl discharges = bean("alarmDischargeManager", AlarmDischargeManagerImpl.class);

	private final AlarmManager alarms = bean("alarmManager", AlarmManager.class);

	/**
	 * createAlarmDischargeRule sets the id on the object passed in, and the tests read that id
	 * back through getId.
	 */
	private AlarmDischargeRule rule(String path, String schedule) {
		AlarmDischargeRule rule = new AlarmDischargeRule();
		rule.setStatus(AlarmDischargeRule.STATUS_ACTIVE);
		rule.setIncludeMoPath(path);
		rule.setDischargeUsersAsString("f-cleaner");
		rule.setDischargeSchedule(schedule);
		discharges.createAlarmDischargeRule(rule);
		return rule;
	}

	private String dischargedBy(String alarmId) {
		List<String> users = jdbc.queryForList("select ALARM_DISCHARGEUSER from SYSM_RD_ALARM_HIS where ALARM_ID = ?", String.class, alarmId);
		return users.isEmpty() ? null : users.get(0);
	}

	@Test
	public void rulesAreKeptAndDischarge() {
		addMo("f-dis", "70.95", "f-host", true, "0");
		final List<AlarmEventObject> events = new ArrayList<AlarmEventObject>();
		bean("eventCenter", TopicEventCenter.class).addListener("alarm", new Listener() {
			public String getId() {
				return "f-dis";
			}

			public boolean accepts(EventObject event) {
				// Accepts only events whose source is the discharge manager itself, so events from
				// other senders on the alarm topic are left out.
				return event.getSource() == discharges;
			}

			public void onEvent(EventObject event) {
				events.add((AlarmEventObject) event);
			}
		});
		AlarmDischargeRule rule = rule("70.95", "0 0 0 1 1 ? 2099");
		try {
			// assertSame shows the manager keeps the created object itself and not an equal one.
			assertSame(rule, discharges.getAlarmDischargeRuleById(rule.getId()));
			assertTrue(discharges.getAllAlarmDischargeRules().contains(rule));
			assertEquals("70.95", jdbc.queryForObject("select MO_PATH_INCLUDE from SYSM_CD_ALARM_DISCHARGE_RULE where ID = ?", String.class, rule.getId()));

			String id = alarms.alert(event("f-dis", "f-dis", 2, "a"));
			// While the rule still has a schedule, an on-demand discharge leaves the alarm active;
			// once the schedule is cleared below, the same call discharges it as f-cleaner.
			discharges.dischargeAlarm(rule.getId());
			assertNull(dischargedBy(id));

			rule.setDischargeSchedule(null);
			rule.setDischargeMethod("f-自动清除");
			discharges.modifyAlarmDischargeRule(rule);
			assertEquals("f-自动清除", jdbc.queryForObject("select DISCHARGE_METHOD from SYSM_CD_ALARM_DISCHARGE_RULE where ID = ?", String.class, rule.getId()));
			discharges.dischargeAlarm(rule.getId());
			assertEquals("f-cleaner", dischargedBy(id));
			assertEquals(0, alarms.fecthAlarm(moFilter("f-dis")).length);
			// The first event the manager published for this discharge has type MORE.
			assertEquals(AlarmEventObject.MORE, events.get(0).getType());
		} finally {
			discharges.removeAlarmDischargeRule(rule.getId(), "f-admin");
		}
		assertNull(discharges.getAlarmDischargeRuleById(rule.getId()));
		assertEquals(0, jdbc.queryForObject("select count(*) from SYSM_CD_ALARM_DISCHARGE_RULE where ID = ?", Integer.class, rule.getId()).intValue());
	}

	@Test
	public void anInvalidScheduleIsRefusedAndTheRuleKeepsItsOwn() {
		AlarmDischargeRule rule = rule("70.98", "0 0 0 1 1 ? 2099");
		try {
			try {
				// The setter rejects an hour of 25 with IllegalArgumentException and leaves the
				// old schedule on the object, so modify writes that schedule back unchanged.
				rule.setDischargeSchedule("0 0 25 * * ?");
				fail("an hour of 25 was taken");
			} catch (IllegalArgumentException expected) {
			}
			discharges.modifyAlarmDischargeRule(rule);
			assertEquals("0 0 0 1 1 ? 2099", jdbc.queryForObject("select DISCHARGE_SCHEDULE from SYSM_CD_ALARM_DISCHARGE_RULE where ID = ?", String.class, rule.getId()));
		} finally {
			discharges.removeAlarmDischargeRule(rule.getId(), "f-admin");
		}
	}

	@Test
	public void scheduledRunDischargesRulesThatAreDue() throws Exception {
		addMo("f-dis-due", "70.96", "f-host", true, "0");
		addMo("f-dis-later", "70.97", "f-host", true, "0");
		addMo("f-dis-past", "70.99", "f-host", true, "0");
		// These are Quartz-style schedules with seconds and a year: one fires every second, one at
		// a time far ahead, and one at a time already past.
		AlarmDischargeRule due = rule("70.96", "* * * * * ?");
		AlarmDischargeRule later = rule("70.97", "0 0 0 1 1 ? 2099");
		AlarmDischargeRule past = rule("70.99", "0 0 0 1 1 ? 2020");
		try {
			String dueId = alarms.alert(event("f-dis-due", "f-dis", 2, "a"));
			String laterId = alarms.alert(event("f-dis-later", "f-dis", 2, "a"));
			String pastId = alarms.alert(event("f-dis-past", "f-dis", 2, "a"));
			// Waits just over a second so the every-second schedule has had a firing time since
			// the rules were made, before run() decides which rules are due.
			Thread.sleep(1100);
			discharges.run();
			assertEquals("f-cleaner", dischargedBy(dueId));
			assertNull(dischargedBy(laterId));
			assertEquals(1, alarms.fecthAlarm(moFilter("f-dis-later")).length);
			// A schedule whose only time is already past is not treated as due, so its alarm stays
			// active.
			assertNull(dischargedBy(pastId));
		} finally {
			discharges.removeAlarmDischargeRule(due.getId(), "f-admin");
			discharges.removeAlarmDischargeRule(later.getId(), "f-admin");
			discharges.removeAlarmDischargeRule(past.getId(), "f-admin");
		}
	}
}
