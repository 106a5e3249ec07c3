/*
 * Tests the alarm-grade redefinition manager against the shared database and the alarm manager.
 * Each test adds a managed object, deletes its rules, and stores new rules through the helpers. It
 * then checks the grade an alert ends with, the rule cache keyed by object path, and the
 * strategies that regrade, raise or time alarms. Rules are deleted both before and in finally, so
 * rows left by an earlier failed run cannot change the expected grades. The processing-time
 * checker is run once by reflection instead of waiting for its thread.
 */
package com.ai.toptea.sysm.fm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.AlarmDefineManager;
import com.ai.toptea.sysm.fm.AlarmGradeDefineInfo;
import com.ai.toptea.sysm.fm.AlarmGradeStrategyInfo;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.FmTestSupport;
import com.ai.toptea.sysm.msg.MessageCenter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Grade redefinition rules and strategies, their cache and the processing-time checker.
 */
public class AlarmDefineManagerTest extends FmTestSupport {

	private final AlarmDefineManager defines = bean("alarmDefineManager", AlarmDefineManager.class);

	private final AlarmManager alarms = bean("alarmManager", AlarmManager.class);

	/**
	 * Stores a rule for the object and alarm code with state -100 and the given mapped grade, and
	 * returns it so the test can read the id that addRule assigned. With no strategies the list is
	 * null rather than empty; otherwise it is a resizable ArrayList rather than the fixed-size
	 * Arrays.asList view.
	 */
	private AlarmGradeDefineInfo rule(String moId, String code, int mapGrade, AlarmGradeStrategyInfo... strategies) {
		AlarmGradeDefineInfo rule = new AlarmGradeDefineInfo();
		rule.setMoId(moId);
		rule.setCode(code);
		rule.setState(-100);
		rule.setMapGrade(mapGrade);
		rule.setStrategys(strategies.length == 0 ? null : new ArrayList<AlarmGradeStrategyInfo>(Arrays.asList(strategies)));
		defines.addRule(rule);
		return rule;
	}

	/**
	 * The times argument goes to both count and repeat time, so one helper serves count and repeat
	 * strategies: strategy(TYPE_REPEAT_COUNT, 3, 4, null) sets both to 3. Priority 1 and limit
	 * time 60 are fixed.
	 */
	private AlarmGradeStrategyInfo strategy(int kind, int times, int targetGrade, String target) {
		AlarmGradeStrategyInfo strategy = new AlarmGradeStrategyInfo();
		strategy.setPriority(1);
		strategy.setStrategy(kind);
		strategy.setCount(times);
		strategy.setRepeatTime(times);
		strategy.setLimitTime(60);
		strategy.setTargetGrade(targetGrade);
		strategy.setTarget(target);
		return strategy;
	}

	/**
	 * Deletes each rule stored for the object under node type "MO"; getRuleByNodeId returns
	 * untyped objects, hence the cast.
	 */
	private void clean(String moId) {
		for (Object rule : defines.getRuleByNodeId(moId, "MO")) {
			defines.deleteRule(((AlarmGradeDefineInfo) rule).getRuleId());
		}
	}

	/** One run of the processing-time checker, as its thread does. */
	private void check() throws Exception {
		// doChecker is private, so it is looked up by name on AlarmDefineManagerImpl and made
		// accessible; invoke needs the bean to be an instance of that class.
		Method check = AlarmDefineManagerImpl.class.getDeclaredMethod("doChecker");
		check.setAccessible(true);
		check.invoke(defines);
	}

	private AlarmInfo[] fetch(String moId) {
		return alarms.fecthAlarm(moFilter(moId));
	}

	@Test
	public void rulesAreKeptAndApplied() {
		addMo("f-def", "70.61", "f-host", true, "0");
		clean("f-def");
		try {
			AlarmGradeDefineInfo low = rule("f-def", "f-cpu", 2);
			AlarmGradeDefineInfo high = rule("f-def", "f-cpu", 4);
			// Both rules match f-cpu on path 70.61, and the cache lists the later rule (grade 4)
			// first, which is why the first alert takes grade 4.
			assertEquals(Arrays.asList(high.getRuleId(), low.getRuleId()), ids(defines.getCacheMap().get("70.61")));
			assertEquals(2, defines.getRuleByNodeId("f-def", "MO").size());
			assertEquals("f-cpu", defines.getRuleById(low.getRuleId()).getCode());
			assertTrue(defines.getNodeId("MO").contains("f-def"));
			assertEquals(4, alarms.getAlarmById(alarms.alert(event("f-def", "f-cpu", 1, "a"))).getCurrentGrade());

			// Priority 1 moves the low rule ahead of the high one, so the next alert takes its
			// grade 2.
			defines.modifyRulePriority(low.getRuleId(), 1);
			assertEquals(Arrays.asList(low.getRuleId(), high.getRuleId()), ids(defines.getCacheMap().get("70.61")));
			assertEquals(2, alarms.getAlarmById(alarms.alert(event("f-def", "f-cpu", 1, "b"))).getCurrentGrade());

			// The rule now matches f-mem with grade 3; testRule is expected to find exactly this
			// one rule for an f-mem event.
			low.setMapGrade(3);
			low.setCode("f-mem");
			defines.modifyRule(low);
			assertEquals(Integer.valueOf(3), defines.getRuleById(low.getRuleId()).getMapGrade());
			assertEquals(1, defines.testRule(event("f-def", "f-mem", 1, "c")).size());

			defines.deleteRule(low.getRuleId());
			defines.deleteRule(high.getRuleId());
			// With both rules deleted, the path has no cache entry at all: null, not an empty
			// list.
			assertNull(defines.getCacheMap().get("70.61"));
			assertEquals(0, defines.getRuleByNodeId("f-def", "MO").size());
		} finally {
			clean("f-def");
		}
	}

	@Test
	public void failedRuleWritesAreReportedAndLeaveTheStrategies() {
		addMo("f-def-bad", "70.66", "f-host", true, "0");
		clean("f-def-bad");
		// Pads "x" to a 256-character caption; both writes below are expected to throw
		// BaseException with it.
		String tooLong = String.format("%256s", "x");
		try {
			// The kept rule has one count strategy with count 2; the strategy row count is taken
			// only after it is stored.
			AlarmGradeDefineInfo kept = rule("f-def-bad", "f-bad", -1, strategy(AlarmGradeDefineInfo.TYPE_ALARM_COUNT, 2, 3, "MO_2"));
			int strategies = jdbc.queryForObject("select count(*) from SYSM_CD_ALARM_REDEFINE_STRA", Integer.class);
			AlarmGradeDefineInfo added = new AlarmGradeDefineInfo();
			added.setMoId("f-def-bad");
			added.setState(-100);
			added.setMapGrade(2);
			added.setCaption(tooLong);
			// The added rule shares the kept rule's strategy list, so a failed add must leave the
			// strategy row count as it was.
			added.setStrategys(kept.getStrategys());
			try {
				defines.addRule(added);
				fail("a rule that is not stored is added");
			} catch (BaseException e) {
				assertEquals(strategies, jdbc.queryForObject("select count(*) from SYSM_CD_ALARM_REDEFINE_STRA", Integer.class).intValue());
			}

			kept.setCaption(tooLong);
			// The count in memory is changed to 5, but after the failed modify the stored strategy
			// still has count 2.
			kept.getStrategys().get(0).setCount(5);
			try {
				defines.modifyRule(kept);
				fail("a rule that is not stored is modified");
			} catch (BaseException e) {
				assertEquals(Integer.valueOf(2), defines.getRuleById(kept.getRuleId()).getStrategys().get(0).getCount());
			}
		} finally {
			clean("f-def-bad");
		}
	}

	@Test
	public void ruleWithAnInvalidPatternLeavesTheOthers() {
		addMo("f-def-re", "70.69", "f-host", true, "0");
		clean("f-def-re");
		try {
			rule("f-def-re", "f-re", 3);
			// The later rule with grade 4 gets the uncompilable pattern "f-(". The alert still
			// takes grade 3 from the earlier rule, so the bad rule is passed over rather than
			// ending the lookup.
			AlarmGradeDefineInfo bad = rule("f-def-re", "f-re", 4);
			bad.setAlarmContent("f-(");
			bad.setRegExpr(true);
			defines.modifyRule(bad);
			assertEquals(3, alarms.getAlarmById(alarms.alert(event("f-def-re", "f-re", 1, "f-("))).getCurrentGrade());
		} finally {
			clean("f-def-re");
		}
	}

	@Test
	public void rulesReachTheObjectAndItsChildrenOnly() {
		addMo("f-def-top", "70.62", "f-host", true, "0");
		addMo("f-def-sub", "70.62.1.1", "f-disk", true, "0");
		addMo("f-def-next", "70.621", "f-host", true, "0");
		clean("f-def-top");
		try {
			// Without includeChildren the rule reaches only the object itself, and the child's
			// alert keeps grade 1.
			rule("f-def-top", "f-io", 3);
			assertEquals(3, alarms.getAlarmById(alarms.alert(event("f-def-top", "f-io", 1, "a"))).getCurrentGrade());
			assertEquals(1, alarms.getAlarmById(alarms.alert(event("f-def-sub", "f-io", 1, "b"))).getCurrentGrade());

			// With includeChildren the child takes grade 4 while 70.621 keeps 1, so children are
			// matched by path segments, not by string prefix. The child's map lists two rules
			// under "OTHERS", and the neighbour has no map at all.
			AlarmGradeDefineInfo tree = rule("f-def-top", "f-io", 4);
			tree.setIncludeChildren(true);
			defines.modifyRule(tree);
			assertEquals(4, alarms.getAlarmById(alarms.alert(event("f-def-sub", "f-io", 1, "c"))).getCurrentGrade());
			assertEquals(1, alarms.getAlarmById(alarms.alert(event("f-def-next", "f-io", 1, "d"))).getCurrentGrade());
			assertEquals(2, defines.getRulesByMo("f-def-sub").get("OTHERS").size());
			assertNull(defines.getRulesByMo("f-def-next"));
		} finally {
			clean("f-def-top");
		}
	}

	@Test
	public void aRuleOnAnOrganisationReachesTheObjectsUnderIt() {
		addMo("f-def-org", "69.1", "f-host", true, "0");
		// The rule is set on node id "69", the first segment of the object's path 69.1; clean uses
		// the same id.
		clean("69");
		try {
			AlarmGradeDefineInfo tree = rule("69", "f-org", 4);
			tree.setIncludeChildren(true);
			defines.modifyRule(tree);
			assertEquals(4, alarms.getAlarmById(alarms.alert(event("f-def-org", "f-org", 1, "a"))).getCurrentGrade());
		} finally {
			clean("69");
		}
	}

	@Test
	public void strategiesRegradeRaiseAndCheck() throws Exception {
		addMo("f-def-str", "70.63", "f-host", true, "0");
		clean("f-def-str");
		try {
			// Count strategy with count 2, target grade 3 and target "MO_2". One alert gives one
			// alarm. The second gives three: the new alert plus a raised alarm whose case id
			// starts with [UPGRADE] and whose grade is 3.
			rule("f-def-str", "f-cnt", -1, strategy(AlarmGradeDefineInfo.TYPE_ALARM_COUNT, 2, 3, "MO_2"));
			alarms.alert(event("f-def-str", "f-cnt", 1, "one"));
			assertEquals(1, fetch("f-def-str").length);
			alarms.alert(event("f-def-str", "f-cnt", 1, "two"));
			assertEquals(3, fetch("f-def-str").length);
			assertEquals(3, jdbc.queryForObject("select ALARM_CURRENTGRADE from SYSM_RD_ALARM where MO_ID = 'f-def-str' and CASE_ID like '[UPGRADE]%'",
					Integer.class).intValue());

			// Equal content folds into the same alarm id. With repeat time 3, two alerts leave
			// grade 1 and the third lifts it to 4.
			rule("f-def-str", "f-rep", -1, strategy(AlarmGradeDefineInfo.TYPE_REPEAT_COUNT, 3, 4, null));
			String id = alarms.alert(event("f-def-str", "f-rep", 1, "same"));
			alarms.alert(event("f-def-str", "f-rep", 1, "same"));
			assertEquals(1, alarms.getAlarmById(id).getCurrentGrade());
			alarms.alert(event("f-def-str", "f-rep", 1, "same"));
			assertEquals(4, alarms.getAlarmById(id).getCurrentGrade());

			// Deal-time strategy with time 0: the alarm keeps grade 1 until the checker runs, then
			// has grade 2 and exactly one track row with operation 22.
			rule("f-def-str", "f-time", -1, strategy(AlarmGradeDefineInfo.TYPE_DEAL_TIME, 0, 2, null));
			String late = alarms.alert(event("f-def-str", "f-time", 1, "late"));
			assertEquals(1, alarms.getAlarmById(late).getCurrentGrade());
			check();
			assertEquals(2, alarms.getAlarmById(late).getCurrentGrade());
			assertEquals(1, jdbc.queryForObject("select count(*) from SYSM_RD_ALARM_TRACK where ALARM_ID = ? and OPERATION = 22", Integer.class, late).intValue());
		} finally {
			clean("f-def-str");
		}
	}

	@Test
	public void strategyRaisesOnTheOwnerOfAType() {
		// The parent object has type f-def-top, and the leaf sits under it at 70.67.1.1. The
		// target "MO_4=f-def-top" names that type, and the raised alarm is expected on the parent,
		// which ends with exactly one alarm.
		addMo("f-def-typed", "70.67", "f-def-top", true, "0");
		addMo("f-def-leaf", "70.67.1.1", "f-disk", true, "0");
		clean("f-def-leaf");
		try {
			rule("f-def-leaf", "f-own", -1, strategy(AlarmGradeDefineInfo.TYPE_ALARM_COUNT, 1, 3, "MO_4=f-def-top"));
			alarms.alert(event("f-def-leaf", "f-own", 1, "leaf"));
			assertEquals(1, fetch("f-def-typed").length);
		} finally {
			clean("f-def-leaf");
		}
	}

	@Test
	public void checkerRegradesEachAlarmFromItsOwnGrade() throws Exception {
		addMo("f-def-chk", "70.68", "f-host", true, "0");
		clean("f-def-chk");
		try {
			// Both alarms exist at grade 2 before the rules are added. The relative strategy has
			// target 1, and after one check each alarm is at 3, which is 2 + 1 taken from its own
			// grade.
			String first = alarms.alert(event("f-def-chk", "f-chk", 2, "first"));
			String second = alarms.alert(event("f-def-chk", "f-chk", 2, "second"));
			AlarmGradeStrategyInfo raise = strategy(AlarmGradeDefineInfo.TYPE_DEAL_TIME, 0, 1, null);
			raise.setRelative_define(1);
			rule("f-def-chk", "f-chk", -1, raise);
			rule("f-def-chk", "f-chk", -1, strategy(AlarmGradeDefineInfo.TYPE_DEAL_TIME, 0, -1, null));
			check();
			assertEquals(3, alarms.getAlarmById(first).getCurrentGrade());
			assertEquals(3, alarms.getAlarmById(second).getCurrentGrade());
		} finally {
			clean("f-def-chk");
		}
	}

	@Test
	public void cacheFollowsRuleMessagesAndInvalidRulesAreFound() {
		addMo("f-def-msg", "70.64", "f-host", true, "0");
		clean("f-def-msg");
		clean("f-def-gone");
		try {
			// A rule written straight into the table is not cached until the rule-event message
			// naming it is published; after that it is the first cached rule for 70.64.
			jdbc.update("insert into SYSM_CD_ALARM_REDEFINE_RULE (RULE_ID, MO_ID, STATE, MAP_GRADE, PRIORITY) values ('f-def-r1', 'f-def-msg', -100, 2, 1)");
			assertNull(defines.getCacheMap().get("70.64"));
			bean("messageCenter", MessageCenter.class).publishMessage("sysmgr.ruleEvent", "AlarmGradeDefineInfo0f-def-r1", null);
			assertEquals("f-def-r1", defines.getCacheMap().get("70.64").get(0).getRuleId());

			// f-def-gone has no managed object, and the typed rule names a type no object has;
			// both are reported invalid, while the rule on a real object is not.
			AlarmGradeDefineInfo gone = rule("f-def-gone", null, 2);
			AlarmGradeDefineInfo typed = rule("f-def-msg", null, 2);
			typed.setType("f-no-type");
			defines.modifyRule(typed);
			List<String> invalid = ids(defines.getInvalidRules());
			assertTrue(invalid.contains(typed.getRuleId()));
			assertTrue(invalid.contains(gone.getRuleId()));
			assertFalse(invalid.contains("f-def-r1"));
			// checkRegExp returns "success" for a pattern that compiles and anything else for
			// "f(".
			assertEquals("success", defines.checkRegExp("f.*"));
			assertFalse("success".equals(defines.checkRegExp("f(")));
		} finally {
			clean("f-def-msg");
			clean("f-def-gone");
		}
	}

	/**
	 * Keeps list order, so the assertions above can compare cache ordering.
	 */
	private static List<String> ids(List<AlarmGradeDefineInfo> rules) {
		List<String> ids = new ArrayList<String>();
		for (AlarmGradeDefineInfo rule : rules) {
			ids.add(rule.getRuleId());
		}
		return ids;
	}
}
