/*
 * Checks how the fm beans react to events on the cm topic sent through the shared event center.
 * removeMo discharges an object's active alarms and forecasts into their history tables,
 * updateTreeNodePath rewrites the MO paths stored in redefine, unite, owner and discharge rules,
 * and removeMetadata makes the unite rules reload. Each test sets up rows, publishes a MapEvent
 * holding a type and one payload entry, then reads the tables over JDBC at once, so it expects the
 * handling to be finished when publishEvent returns.
 */
package com.ai.toptea.sysm.fm;

import static org.junit.Assert.assertEquals;

import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.discharge.AlarmDischargeManager;
import com.ai.toptea.sysm.fm.discharge.AlarmDischargeRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The events of the cm topic the managers listen to, published as the configuration does.
 */
public class CmEventsTest extends FmTestSupport {

	/**
	 * Builds the event body as the listeners read it: the type under "type" and the payload under
	 * the given key, such as "moId" with an array of ids or "changedNodeList" with an old-to-new
	 * path map.
	 */
	private static void publish(String topic, String type, String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put(key, value);
		bean("eventCenter", TopicEventCenter.class).publishEvent(topic, new MapEvent("h-test", map));
	}

	/**
	 * Returns the first value, or null when the query finds no row, so a missing row can be
	 * asserted as null instead of making queryForObject throw.
	 */
	private static String one(String sql, Object... args) {
		List<String> values = jdbc.queryForList(sql, String.class, args);
		return values.isEmpty() ? null : values.get(0);
	}

	@Test
	public void removeMoDischargesAlarmsAndForecastsOfTheObject() {
		addMo("h-rm", "88.9", "host", true, "0");
		String alarm = bean("alarmManager", AlarmManager.class).alert(event("h-rm", "ping", 3, "ping lost"));
		String forecast = bean("forecastManager", AlarmManager.class).alert(event("h-rm", "disk", 2, "disk filling"));
		String[] moIds = { "h-rm" };

		// another topic or another type leaves them active
		publish("forecast", "removeMo", "moId", moIds);
		publish("cm", "updateMo", "moId", moIds);
		publish("cm", "updateTreeNodePath", "moId", moIds);
		assertEquals(alarm, one("select ALARM_ID from SYSM_RD_ALARM where MO_ID = 'h-rm'"));

		// Only removeMo on the cm topic discharges; the alarm and the forecast each leave a
		// history row with the method text of its own mode.
		publish("cm", "removeMo", "moId", moIds);
		assertEquals(null, one("select ALARM_ID from SYSM_RD_ALARM where MO_ID = 'h-rm'"));
		assertEquals("对象删除，删除相关告警", one("select METHOD from SYSM_RD_ALARM_HIS where ALARM_ID = ?", alarm));
		assertEquals("对象删除，删除相关预警", one("select METHOD from SYSM_RD_FCT_HIS where ALARM_ID = ?", forecast));
	}

	private static void dropRules() {
		jdbc.update("delete from SYSM_CD_ALARM_REDEFINE_RULE where USER_ID = 'h-user'");
		jdbc.update("delete from SYSM_CD_ALARM_UNITE_RULE where USER_ID = 'h-user' or ID = 'h-meta'");
		jdbc.update("delete from SYSM_CD_ALARM_OWNER where USERID = 'h-user'");
		jdbc.update("delete from SYSM_CD_ALARM_DISCHARGE_RULE where DESCRIPTION = 'h-rule'");
	}

	@Test
	public void nodePathChangeRewritesTheRules() {
		// Clears leftovers first, since a run that stopped before its finally would leave rows
		// that the queries below would also match.
		dropRules();
		AlarmGradeDefineInfo define = new AlarmGradeDefineInfo();
		define.setMoId("88.11.1");
		define.setUserId("h-user");
		define.setState(-100);
		define.setMapGrade(2);
		bean("alarmDefineManager", AlarmDefineManager.class).addRule(define);
		UniteKeywordsInfo unite = new UniteKeywordsInfo();
		unite.setKeyword("h-key");
		unite.setMoId("88.11.1");
		unite.setUserId("h-user");
		bean("alarmUniteManager", AlarmUniteManager.class).addKeyword(unite);
		AlarmOwnerRuleEntity owner = new AlarmOwnerRuleEntity();
		owner.setUserId("h-user");
		owner.setOwners("h-owner");
		// These are semicolon lists, and 88.11.1 is first here but last in the discharge exclude
		// list, so the rewrite has to find it at either position and leave 88.13 as it is; for
		// example "88.13;88.11.1" becomes "88.13;88.11.3".
		owner.setIncludePaths("88.11.1;88.13");
		bean("alarmOwnerRuleManager", AlarmOwnerRuleManager.class).addRule(owner);
		AlarmDischargeRule discharge = new AlarmDischargeRule();
		discharge.setDesc("h-rule");
		discharge.setIncludeMoPath("88.11.1");
		discharge.setExcludeMoPath("88.13;88.11.1");
		bean("alarmDischargeManager", AlarmDischargeManager.class).createAlarmDischargeRule(discharge);

		Map<String, String> changed = new HashMap<String, String>();
		changed.put("88.11.1", "88.11.3");
		publish("cm", "updateTreeNodePath", "changedNodeList", changed);
		try {
			assertEquals("88.11.3", one("select MO_ID from SYSM_CD_ALARM_REDEFINE_RULE where USER_ID = 'h-user'"));
			assertEquals("88.11.3", one("select MO_ID from SYSM_CD_ALARM_UNITE_RULE where USER_ID = 'h-user'"));
			assertEquals("88.11.3;88.13", one("select INCLUDEPATHS from SYSM_CD_ALARM_OWNER where USERID = 'h-user'"));
			// Include and exclude are joined with '|' so both columns are checked in one query.
			assertEquals("88.11.3|88.13;88.11.3", one("select concat(MO_PATH_INCLUDE, '|', MO_PATH_EXCLUDE) from SYSM_CD_ALARM_DISCHARGE_RULE where DESCRIPTION = 'h-rule'"));
		} finally {
			dropRules();
		}
	}

	@Test
	public void removeMetadataReloadsTheUniteRules() {
		dropRules();
		// Inserted over JDBC rather than through the unite manager, so the manager only sees this
		// row after a reload; the removeMetadata event brings that reload, and the path change
		// that follows must then reach the row.
		jdbc.update("insert into SYSM_CD_ALARM_UNITE_RULE (ID, ALARM_KEYWORD, MO_ID) values ('h-meta', 'x', '88.15.1')");
		Map<String, String> changed = new HashMap<String, String>();
		changed.put("88.15.1", "88.15.3");

		publish("cm", "removeMetadata", "metadata", "h-type");
		publish("cm", "updateTreeNodePath", "changedNodeList", changed);

		try {
			assertEquals("88.15.3", one("select MO_ID from SYSM_CD_ALARM_UNITE_RULE where ID = 'h-meta'"));
		} finally {
			dropRules();
		}
	}
}
