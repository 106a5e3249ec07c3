/*
 * Tests the owner-rule manager by adding, modifying and deleting rules and confirming them in
 * SYSM_CD_ALARM_OWNER. getAlarmOwner is expected to return the owners of the matching rule, split
 * at ";", or null when no rule matches. Each test deletes every rule of user f-admin before and
 * after, so leftovers cannot add owners to the expected arrays.
 */
package com.ai.toptea.sysm.fm.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmOwnerRuleEntity;
import com.ai.toptea.sysm.fm.AlarmOwnerRuleManager;
import com.ai.toptea.sysm.fm.FmTestSupport;

import org.junit.Test;

/**
 * Owner rules (Hibernate) and the owners they give an alarm.
 */
public class AlarmOwnerRuleManagerTest extends FmTestSupport {

	private final AlarmOwnerRuleManager owners = bean("alarmOwnerRuleManager", AlarmOwnerRuleManager.class);

	/**
	 * Rule of user f-admin whose include paths hold the object id, with owners as a ";"-separated
	 * list; it is not stored until addRule.
	 */
	private AlarmOwnerRuleEntity rule(String moId, String owner) {
		AlarmOwnerRuleEntity rule = new AlarmOwnerRuleEntity();
		rule.setUserId("f-admin");
		rule.setOwners(owner);
		rule.setIncludePaths(moId);
		rule.setLogicMode(true);
		return rule;
	}

	/**
	 * An alarm built in memory only, never stored; source and code are fixed, and only object,
	 * grade and content vary.
	 */
	private static AlarmInfo alarm(String moId, int grade, String content) {
		AlarmInfo alarm = new AlarmInfo();
		alarm.setMoId(moId);
		alarm.setCurrentGrade(grade);
		alarm.setContent(content);
		alarm.setSource("test");
		alarm.setCode("f-own");
		return alarm;
	}

	/**
	 * Deletes only f-admin rules, leaving rules of other users in place.
	 */
	private void clean() {
		for (Object rule : owners.getAllRules()) {
			if ("f-admin".equals(((AlarmOwnerRuleEntity) rule).getUserId())) {
				owners.deleteRule(((AlarmOwnerRuleEntity) rule).getId());
			}
		}
	}

	@Test
	public void rulesAreKeptAndGiveOwners() {
		addMo("f-own", "70.91", "f-host", true, "0");
		clean();
		try {
			AlarmOwnerRuleEntity rule = rule("f-own", "f-u1;f-u2");
			owners.addRule(rule);
			assertEquals("f-u1;f-u2", owners.getRuleById(rule.getId()).getOwners());
			assertEquals("f-u1;f-u2", jdbc.queryForObject("select OWNERS from SYSM_CD_ALARM_OWNER where ID = ?", String.class, rule.getId()));
			// Wrapping the list in ";" lets contains match whole entries only, so ";f-own;" cannot
			// match inside a longer path.
			assertTrue((";" + owners.getRulesPathList() + ";").contains(";f-own;"));
			assertTrue((";" + owners.getRulesUserList() + ";").contains(";f-u2;"));
			assertArrayEquals(new String[] { "f-u1", "f-u2" }, owners.getAlarmOwner(alarm("f-own", 1, "x")));

			rule.setOwners("f-u3");
			owners.modifyRule(rule);
			assertArrayEquals(new String[] { "f-u3" }, owners.getAlarmOwner(alarm("f-own", 1, "x")));

			owners.deleteRule(rule.getId());
			assertEquals(0, jdbc.queryForObject("select count(*) from SYSM_CD_ALARM_OWNER where ID = ?", Integer.class, rule.getId()).intValue());
			assertNull(owners.getAlarmOwner(alarm("f-own", 1, "x")));
			// Each character becomes its code followed by ";": a is 97 and b is 98.
			assertEquals("97;98;", owners.ChineseToBytesString("ab"));
		} finally {
			clean();
		}
	}

	@Test
	public void ruleWithAnInvalidPatternGivesNoOwners() {
		addMo("f-own-bad", "70.93", "f-host", true, "0");
		clean();
		try {
			AlarmOwnerRuleEntity bad = rule("f-own-bad", "f-bad");
			// "f-(" does not compile. As a regex and as a plain content pattern alike, the rule is
			// expected to give no owner.
			bad.setAlarmContent("f-(");
			bad.setAlarmContentReg(true);
			owners.addRule(bad);
			assertNull(owners.getAlarmOwner(alarm("f-own-bad", 1, "f-(")));
			bad.setAlarmContentReg(false);
			bad.setContentPattern("f-(");
			owners.modifyRule(bad);
			assertNull(owners.getAlarmOwner(alarm("f-own-bad", 1, "f-(")));
		} finally {
			clean();
		}
	}

	@Test
	public void ownersFollowPathGradeAndContent() {
		addMo("f-own-top", "70.92", "f-host", true, "0");
		addMo("f-own-sub", "70.92.1.1", "f-disk", true, "0");
		addMo("f-own-next", "70.921", "f-host", true, "0");
		clean();
		try {
			// big needs grade 3 or more; down needs content matching "f-.* down"; both are on the
			// top object.
			AlarmOwnerRuleEntity big = rule("f-own-top", "f-big");
			big.setMiniGrade(3);
			owners.addRule(big);
			AlarmOwnerRuleEntity down = rule("f-own-top", "f-down");
			down.setAlarmContent("f-.* down");
			down.setAlarmContentReg(true);
			owners.addRule(down);

			// Grade 4 on the child matches big only. The neighbour 70.921 is not under the top
			// object. Grade 2 is below big's minimum.
			assertArrayEquals(new String[] { "f-big" }, owners.getAlarmOwner(alarm("f-own-sub", 4, "f-cpu busy")));
			assertNull(owners.getAlarmOwner(alarm("f-own-next", 4, "f-cpu busy")));
			assertNull(owners.getAlarmOwner(alarm("f-own-sub", 2, "f-cpu busy")));
			assertArrayEquals(new String[] { "f-down" }, owners.getAlarmOwner(alarm("f-own-sub", 1, "f-link down")));
			// "f-link down again" gives no owner, so the pattern must match the whole content, not
			// a part of it.
			assertNull(owners.getAlarmOwner(alarm("f-own-sub", 1, "f-link down again")));
		} finally {
			clean();
		}
	}
}
