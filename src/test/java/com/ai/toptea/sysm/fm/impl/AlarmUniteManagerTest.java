/*
 * Tests the unite manager's keyword rules in SYSM_CD_ALARM_UNITE_RULE: their lookups, their
 * validity check, and their effect on alerts. The effect is measured by how many alarms two alerts
 * add to an object: two when they stay apart, one when merged. Further tests cover a rule written
 * straight into the table and announced by a rule-event message, an invalid pattern, a batch
 * holding a null entry, and merging in the forecast manager's own table.
 */
package com.ai.toptea.sysm.fm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.AlarmUniteManager;
import com.ai.toptea.sysm.fm.EventInfo;
import com.ai.toptea.sysm.fm.FmTestSupport;
import com.ai.toptea.sysm.fm.UniteKeywordsInfo;
import com.ai.toptea.sysm.msg.MessageCenter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Unite (merge) keyword rules and the merging they drive.
 */
public class AlarmUniteManagerTest extends FmTestSupport {

	private final AlarmUniteManager unites = bean("alarmUniteManager", AlarmUniteManager.class);

	private final AlarmManager alarms = bean("alarmManager", AlarmManager.class);

	/**
	 * Stores a keyword rule for the object with its child flag and regex flag, and returns it with
	 * the id addKeyword assigned.
	 */
	private UniteKeywordsInfo keyword(String keyword, String moId, int forChild, boolean regExpr) {
		UniteKeywordsInfo info = new UniteKeywordsInfo();
		info.setKeyword(keyword);
		info.setMoId(moId);
		info.setForChild(forChild);
		info.setRegExpr(regExpr);
		unites.addKeyword(info);
		return info;
	}

	private void clean(String... moIds) {
		for (String moId : moIds) {
			for (Object rule : unites.getRuleByMoId(moId)) {
				unites.removeKeyword(((UniteKeywordsInfo) rule).getId());
			}
		}
	}

	/** The number of alarms that two events with these contents, one after the other, add to the MO. */
	private int alarmsAfter(String moId, String first, String second) {
		// Counting before and after keeps alarms from earlier calls on the same object out of the
		// result; both events use code f-uni and grade 1.
		int before = alarms.fecthAlarm(moFilter(moId)).length;
		alarms.alert(event(moId, "f-uni", 1, first));
		alarms.alert(event(moId, "f-uni", 1, second));
		return alarms.fecthAlarm(moFilter(moId)).length - before;
	}

	@Test
	public void keywordsAreKept() {
		addMo("f-uni", "70.71", "f-host", true, "0");
		clean("f-uni", "f-uni-gone");
		try {
			UniteKeywordsInfo info = new UniteKeywordsInfo();
			info.setKeyword("f-disk full");
			info.setMoId("f-uni");
			info.setType("f-host");
			Timestamp modified = Timestamp.valueOf("2026-12-17 10:11:12");
			info.setModifyTime(modified);
			unites.addKeyword(info);
			// the full time is stored, as the rules are ordered by it
			assertEquals(modified, jdbc.queryForObject("select MODIFY_TIME from SYSM_CD_ALARM_UNITE_RULE where ID = ?", Timestamp.class, info.getId()));
			assertEquals("f-disk full", unites.getKeywordById(info.getId()).getKeyword());
			assertEquals(1, unites.getRuleByMoId("f-uni").size());
			// A part of the keyword ("disk ful") finds the rule, while a part of the type
			// ("f-hos") finds nothing, so types are matched whole.
			assertEquals(info.getId(), ((UniteKeywordsInfo) unites.getRuleByKeyword("disk ful").get(0)).getId());
			assertEquals(info.getId(), ((UniteKeywordsInfo) unites.getRuleByType("f-host").get(0)).getId());
			assertEquals(0, unites.getRuleByType("f-hos").size());
			assertTrue(ids(unites.getAllKeywords()).contains(info.getId()));
			boolean listed = false;
			// Each page row is a String[][] whose [0][0] holds the keyword; all rows are scanned
			// because other rules may be listed too.
			for (Object row : unites.getPageGridData("keyword")) {
				listed |= "f-disk full".equals(((String[][]) row)[0][0]);
			}
			assertTrue(listed);
			// 3600000 ms is one hour.
			assertEquals(3600000, unites.getIntervalTimeInMills());

			// f-uni-gone has no managed object, so its rule is expected among the invalid ones.
			String gone = keyword("x", "f-uni-gone", 0, false).getId();
			assertTrue(ids(unites.getInvalidRules()).contains(gone));
			assertFalse(ids(unites.getInvalidRules()).contains(info.getId()));

			unites.removeKeyword(info.getId());
			assertNull(unites.getKeywordById(info.getId()));
		} finally {
			clean("f-uni", "f-uni-gone");
		}
	}

	@Test
	public void keywordRulesMergeMatchingAlarms() {
		addMo("f-uni-top", "70.72", "f-host", true, "0");
		addMo("f-uni-sub", "70.72.1.1", "f-disk", true, "0");
		addMo("f-uni-next", "70.721", "f-host", true, "0");
		clean("f-uni-top");
		try {
			// With no rule yet, the two alerts stay apart.
			assertEquals(2, alarmsAfter("f-uni-top", "f-disk 80", "f-disk 90"));
			// a rule written elsewhere takes part once its message arrives
			jdbc.update("insert into SYSM_CD_ALARM_UNITE_RULE (ID, ALARM_KEYWORD, MO_ID, FOR_CHILD, REG_EXPR) values ('f-uni-r1', 'f-disk', 'f-uni-top', 0, 0)");
			bean("messageCenter", MessageCenter.class).publishMessage("sysmgr.ruleEvent", "UniteKeywordsInfo0f-uni-r1", null);
			// After the message, the "f-disk" rule on the top object merges the child's alerts
			// into one. The neighbour 70.721 and content without the keyword still give two.
			assertEquals(1, alarmsAfter("f-uni-sub", "f-disk 80", "f-disk 90"));
			assertEquals(2, alarmsAfter("f-uni-next", "f-disk 80", "f-disk 90"));
			assertEquals(2, alarmsAfter("f-uni-sub", "f-cpu 80", "f-cpu 90"));

			// Regex rule with child flag 1: the top object's "f-mem 80% used" alerts merge, the
			// child's stay apart, and content without "%" does not match.
			keyword("f-mem [0-9]+%", "f-uni-top", 1, true);
			assertEquals(1, alarmsAfter("f-uni-top", "f-mem 80% used", "f-mem 90% used"));
			assertEquals(2, alarmsAfter("f-uni-sub", "f-mem 80% used", "f-mem 90% used"));
			assertEquals(2, alarmsAfter("f-uni-top", "f-mem 80 used", "f-mem 90 used"));
		} finally {
			clean("f-uni-top");
		}
	}

	@Test
	public void invalidRegexRuleMergesNothing() {
		addMo("f-uni-bad", "70.75", "f-host", true, "0");
		clean("f-uni-bad");
		try {
			// The uncompilable pattern "f-(" merges nothing.
			keyword("f-(", "f-uni-bad", 0, true);
			assertEquals(2, alarmsAfter("f-uni-bad", "f-( 80", "f-( 90"));
		} finally {
			clean("f-uni-bad");
		}
	}

	@Test
	public void batchWithAnEmptyEntryIsUnited() {
		addMo("f-uni-gap", "70.74", "f-host", true, "0");
		// The null entry is skipped, and the batch yields one united alarm.
		assertEquals(1, unites.getUnitedAlarms(new EventInfo[] { event("f-uni-gap", "f-uni", 1, "a"), null }).size());
	}

	@Test
	public void forecastTestAlarmsMergeInTheirTable() {
		addMo("f-uni-fct", "70.73", "f-host", true, "0");
		// Two equal events of type 3 with a test id go through the forecast manager; SYSM_TD_FCT
		// is expected to hold one row for the object with ALARM_COUNT 2.
		AlarmManager forecasts = bean("forecastManager", AlarmManager.class);
		for (int i = 0; i < 2; i++) {
			EventInfo drill = event("f-uni-fct", "f-drill", 2, "f-drill");
			drill.setType(3);
			drill.setTestId("f-test");
			forecasts.alert(drill);
		}
		assertEquals(Arrays.asList(2), jdbc.queryForList("select ALARM_COUNT from SYSM_TD_FCT where MO_ID = 'f-uni-fct'", Integer.class));
	}

	private static List<String> ids(List<?> rules) {
		List<String> ids = new ArrayList<String>();
		for (Object rule : rules) {
			ids.add(((UniteKeywordsInfo) rule).getId());
		}
		return ids;
	}
}
