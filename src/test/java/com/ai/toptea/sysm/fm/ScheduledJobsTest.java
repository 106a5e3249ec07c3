/*
 * Runs the fm scheduled tasks by hand rather than on their schedule: the daily cleaner, the
 * invalid-rule check in alarm and forecast mode, and the discharge of alarms whose object has left
 * the configuration. Alarms are aged by rewriting ALARM_FIRSTOCCURTIME, and results are read from
 * the history and active tables; settings changed on the shared cleaner bean are put back
 * afterwards.
 */
package com.ai.toptea.sysm.fm;

import static org.junit.Assert.assertEquals;

import com.ai.toptea.sysm.cm.ConfigManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The scheduled jobs, run once by hand: daily cleaner, invalid-rule check (both modes) and the
 * discharge of alarms whose object is gone.
 */
public class ScheduledJobsTest extends FmTestSupport {

	/** Raises an alarm and moves its first occurrence the given number of days back. */
	private static String oldAlarm(String moId, String code, int grade, int days) {
		String id = bean("alarmManager", AlarmManager.class).alert(event(moId, code, grade, code));
		// Moves the first occurrence back by whole days with date_sub; the cleaner tests compare
		// this age with the per-grade periods.
		jdbc.update("update SYSM_RD_ALARM set ALARM_FIRSTOCCURTIME = date_sub(now(), interval ? day) where ALARM_ID = ?", days, id);
		return id;
	}

	/** The discharge user and method of the alarm in history, null if it is not there. */
	private static String discharged(String id) {
		List<Map<String, Object>> rows = jdbc.queryForList("select ALARM_DISCHARGEUSER, METHOD from SYSM_RD_ALARM_HIS where ALARM_ID = ?", id);
		return rows.isEmpty() ? null : rows.get(0).get("ALARM_DISCHARGEUSER") + "/" + rows.get(0).get("METHOD");
	}

	@Test
	public void dailyCleanerDischargesExpiredAlarms() {
		addMo("h-clean", "88.1", "host", true, "0");
		// With the default period of 90 days for every grade, the 100-day-old alarm is discharged
		// by the system user and the 80-day-old one stays.
		String expired = oldAlarm("h-clean", "disk", 2, 100);
		String kept = oldAlarm("h-clean", "cpu", 2, 80);

		bean("dailyAlarmCleaner", DailyAlarmCleaner.class).run();

		assertEquals("system/日常清理过期告警", discharged(expired));
		assertEquals(null, discharged(kept));
	}

	@Test
	public void dailyCleanerKeepsEachGradeForItsOwnPeriod() {
		addMo("h-grade", "88.3", "host", true, "0");
		String grade1 = oldAlarm("h-grade", "g1", 1, 20);
		String grade2 = oldAlarm("h-grade", "g2", 2, 20);
		String grade4 = oldAlarm("h-grade", "g4", 4, 45);
		DailyAlarmCleaner cleaner = bean("dailyAlarmCleaner", DailyAlarmCleaner.class);
		// Position n of the list is grade n, counted from 0. Grade 1 gets 10 days, so its
		// 20-day-old alarm goes; grade 2 gets 30, so its 20-day-old alarm stays; grade 4 gets 40,
		// so its 45-day-old alarm goes.
		cleaner.setCleanDays("90,10,30,90,40");
		cleaner.setCleanUsers("h-op");
		try {
			// The bean is shared by every test in the context, so the finally restores its periods
			// and user even when run fails.
			cleaner.run();
		} finally {
			cleaner.setCleanDays("90,90,90,90,90");
			cleaner.setCleanUsers("system");
		}
		assertEquals("h-op/日常清理过期告警", discharged(grade1));
		assertEquals(null, discharged(grade2));
		assertEquals("h-op/日常清理过期告警", discharged(grade4));

		// grades a shorter list leaves out keep the default 90 days
		String grade3 = oldAlarm("h-grade", "g3", 3, 20);
		// Built outside the context with only the alarm manager set; its list stops at grade 1, so
		// the 20-day-old grade 3 alarm is measured against 90 days.
		DailyAlarmCleaner shortList = new DailyAlarmCleaner();
		shortList.setAlarmManager(bean("alarmManager", AlarmManager.class));
		shortList.setCleanDays("90,10");
		shortList.run();
		assertEquals(null, discharged(grade3));
	}

	@Test
	public void alarmsOfRemovedObjectsAreDischarged() {
		addMo("h-gone", "88.5", "host", true, "0");
		addMo("h-stay", "88.7", "host", true, "0");
		String gone = bean("alarmManager", AlarmManager.class).alert(event("h-gone", "ping", 3, "ping lost"));
		String stay = bean("alarmManager", AlarmManager.class).alert(event("h-stay", "ping", 3, "ping lost"));
		// The MO row is deleted and the configuration reloaded so the task sees h-gone as removed,
		// while h-stay stays configured and keeps its alarm.
		jdbc.update("delete from SYSM_RD_MO where ID = ?", "h-gone");
		bean("configManager", ConfigManager.class).init();

		bean("alarmDischargeTaskWhenMoRemove", Runnable.class).run();

		assertEquals("system/对象删除告警自动清除", discharged(gone));
		assertEquals(null, discharged(stay));
	}

	/** The active invalid-rule alarm of the mode on the object sysm: its grade and content, or null. */
	private static String invalidRuleAlarm(String table) {
		List<Map<String, Object>> rows = jdbc.queryForList("select ALARM_CURRENTGRADE, ALARM_CONTENT from " + table
				+ " where MO_ID = 'sysm' and ALARM_CODE = 'checkInvalidRule'");
		return rows.isEmpty() ? null : rows.get(0).get("ALARM_CURRENTGRADE") + " " + rows.get(0).get("ALARM_CONTENT");
	}

	/** Drops the invalid rules of the mode (left by anyone) and the alarms on the object sysm. */
	private static void noInvalidRules(String tableKind, String mode) {
		// Bean names come from the mode prefix and table names from the kind, so one helper serves
		// both modes; deleting the alarms on sysm lets each test start with no invalid-rule alarm.
		for (AlarmGradeDefineInfo rule : bean(mode + "DefineManager", AlarmDefineManager.class).getInvalidRules()) {
			jdbc.update("delete from SYSM_CD_" + tableKind + "_REDEFINE_RULE where RULE_ID = ?", rule.getRuleId());
		}
		for (UniteKeywordsInfo rule : bean(mode + "UniteManager", AlarmUniteManager.class).getInvalidRules()) {
			jdbc.update("delete from SYSM_CD_" + tableKind + "_UNITE_RULE where ID = ?", rule.getId());
		}
		jdbc.update("delete from SYSM_RD_" + tableKind + " where MO_ID = 'sysm'");
	}

	@Test
	public void invalidRuleAlarmIsRaisedAndCleared() {
		noInvalidRules("ALARM", "alarm");
		Runnable task = bean("checkAlarmInvalidRuleTask", Runnable.class);
		task.run();

		// A redefine rule on an MO id that no test adds counts as invalid; the alarm is raised at
		// grade 2, and its content gives the count of each kind.
		jdbc.update("insert into SYSM_CD_ALARM_REDEFINE_RULE (RULE_ID, MO_ID, PRIORITY) values ('h-rule', 'h-missing', 1)");
		task.run();
		assertEquals("2 无效告警级别重定义规则1条;无效告警合并关键字规则0条", invalidRuleAlarm("SYSM_RD_ALARM"));

		jdbc.update("delete from SYSM_CD_ALARM_REDEFINE_RULE where RULE_ID = 'h-rule'");
		// A unite rule typed with a metadata type that no test adds is invalid as well, and the
		// content now counts 0 redefine rules and 1 unite rule.
		jdbc.update("insert into SYSM_CD_ALARM_UNITE_RULE (ID, ALARM_KEYWORD, TYPE) values ('h-unite', 'x', 'h-notype')");
		task.run();
		assertEquals("2 无效告警级别重定义规则0条;无效告警合并关键字规则1条", invalidRuleAlarm("SYSM_RD_ALARM"));

		jdbc.update("delete from SYSM_CD_ALARM_UNITE_RULE where ID = 'h-unite'");
		// With no invalid rules left, the task clears the alarm, so none is active on sysm.
		task.run();
		assertEquals(null, invalidRuleAlarm("SYSM_RD_ALARM"));
	}

	@Test
	public void invalidForecastRuleRaisesForecast() {
		noInvalidRules("FCT", "forecast");
		jdbc.update("insert into SYSM_CD_FCT_REDEFINE_RULE (RULE_ID, MO_ID, PRIORITY) values ('h-frule', 'h-missing', 1)");
		// The rule is removed in finally, so a failing run leaves no invalid forecast rule behind
		// for later tests.
		try {
			bean("checkForecastInvalidRuleTask", Runnable.class).run();
		} finally {
			jdbc.update("delete from SYSM_CD_FCT_REDEFINE_RULE where RULE_ID = 'h-frule'");
		}
		assertEquals("2 无效预警级别重定义规则1条;无效预警合并关键字规则0条", invalidRuleAlarm("SYSM_RD_FCT"));
	}
}
