/*
 * Drives the started fault-management context end to end. Each test adds its own MOs with addMo
 * under a distinct 404.x subtree and ids starting "d-", then raises alarms through the
 * alarmManager or forecastManager bean. It checks the rows written, through jdbc, along with the
 * returned ids and AlarmInfo objects, the callback event types and the entries the listener
 * records on the alarm and forecast topics. The listener and published list are static and shared
 * by all tests, so tests only ask whether published contains an entry. Tests that change shared
 * settings restore them in finally blocks: moStateIgnore, grade rules, the extend column, the
 * dimension and the extend define.
 */
package com.ai.toptea.sysm.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.filter.AttrCondition;
import com.ai.toptea.sysm.cm.responsible.ResponsibleManager;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.extend.AlarmExtendManagerImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Raising alarms from events (alert) and querying them (fecthAlarm, countAlarm, the lookups, the
 * SQL builders, AlarmChecker) through the started context. MO ids start with "d-", paths with
 * "404."; each test has its own subtree.
 */
public class AlarmAlertQueryTest extends FmTestSupport {

	/** "topic type alarmId" of every event on the alarm and forecast topics about a "d-" MO. */
	private static final List<String> published = new CopyOnWriteArrayList<String>();

	/**
	 * Static so the listeners are registered once per class loader even if listen() runs again; a
	 * second pair would record each event twice.
	 */
	private static boolean listening;

	@BeforeClass
	public static void listen() {
		if (listening) {
			return;
		}
		listening = true;
		// One listener per topic; the captured topic goes into its id and into each entry, giving
		// entries such as "alarm 0 " plus the alarm id.
		for (final String topic : new String[] { "alarm", "forecast" }) {
			bean("eventCenter", TopicEventCenter.class).addListener(topic, new Listener() {
				public String getId() {
					return "d-" + topic;
				}

				// Only events whose message is an AlarmInfo[] reach onEvent. The cast throws for
				// any other event class, and TopicEventCenter then logs the failure and goes on.
				public boolean accepts(EventObject event) {
					return ((AlarmEventObject) event).getMessage() instanceof AlarmInfo[];
				}

				public void onEvent(EventObject event) {
					for (AlarmInfo alarm : (AlarmInfo[]) ((AlarmEventObject) event).getMessage()) {
						// Only alarms of the test MOs are recorded, so alarms other code raises on
						// the same topics stay out of published.
						if (alarm.getMoId() != null && alarm.getMoId().startsWith("d-")) {
							published.add(topic + " " + ((AlarmEventObject) event).getType() + " " + alarm.getId());
						}
					}
				}
			});
		}
	}

	private static AlarmManager alarms() {
		return bean("alarmManager", AlarmManager.class);
	}

	/**
	 * Reads one integer, used for count(*) and for single columns such as IGNORE_TYPE or
	 * ALARM_CURRENTGRADE; Spring throws if the query gives no row or several.
	 */
	private static int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}

	/**
	 * The four-argument event with its occurrence time set, for tests where merging depends on
	 * exact times.
	 */
	private static EventInfo event(String moId, String code, int grade, String content, long time) {
		EventInfo event = event(moId, code, grade, content);
		event.setTime(time);
		return event;
	}

	/**
	 * A filter on one path prefix and one state; the tests pass 0 for open alarms, 1 for history,
	 * -1 for both and null for no state condition.
	 */
	private static AlarmFilterInfo pathFilter(String path, Integer state) {
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setPaths(new String[] { path });
		filter.setState(state);
		return filter;
	}

	/**
	 * Ids kept in the returned order, so comparing lists also checks the sort order.
	 */
	private static List<String> ids(AlarmInfo[] alarms) {
		List<String> ids = new ArrayList<String>();
		for (AlarmInfo alarm : alarms) {
			ids.add(alarm.getId());
		}
		return ids;
	}

	/** All four forms of alert, in both modes. */
	@Test
	public void alertStoresTracksRegistersAndPublishes() {
		addMo("d-a1", "404.1.1.1", "dhost", true, "0");
		String id = alarms().alert(event("d-a1", "d-c1", 3, " disk full "));

		Map<String, Object> row = jdbc.queryForMap("select * from SYSM_RD_ALARM where ALARM_ID = ?", id);
		// Stored trimmed: the content " disk full " became "disk full".
		assertEquals("disk full", row.get("ALARM_CONTENT"));
		assertEquals(3, row.get("ALARM_CURRENTGRADE"));
		assertEquals("404.1.1.1", row.get("PATH"));
		assertEquals("/dhost/", row.get("MO_TYPE"));
		assertEquals("dhost/d-a1", row.get("TYPE_PATH"));
		// PROCESS_TIME is the ProcessDuration text; a 61 point is the module's end stamp.
		assertTrue(((String) row.get("PROCESS_TIME")).contains("61:"));
		// A new alarm writes one track row of operation 0, one detail row and one ref row for its
		// MO and code pair.
		assertEquals(1, count("select count(*) from SYSM_RD_ALARM_TRACK where ALARM_ID = ? and OPERATION = 0", id));
		assertEquals(1, count("select count(*) from SYSM_RD_ALARM_DETAIL where OWNER_ID = ?", id));
		assertEquals(1, count("select count(*) from SYSM_RD_ALARM_REF where MO_ID = 'd-a1' and CODE = 'd-c1'"));
		assertTrue(published.contains("alarm 0 " + id));

		// The callback records event types only for the two calls that pass it.
		final List<Integer> types = new ArrayList<Integer>();
		AlarmCallback callback = e -> types.add(e.getType());
		// The same MO, code and content again returns the same id, so the event merged into the
		// alarm above.
		assertEquals(id, alarms().alert(event("d-a1", "d-c1", 3, "disk full"), callback));
		assertEquals(2, alarms().alert(new EventInfo[] { event("d-a1", "d-c2", 2, "a"), event("d-a1", "d-c3", 2, "b") }).length);
		assertEquals(1, alarms().alert(new EventInfo[] { event("d-a1", "d-c4", 2, "c") }, callback).length);
		// Type 2 from that merge, then type 0 for the new d-c4 alarm.
		assertEquals(Arrays.asList(2, 0), types);
		// Codes d-c1 to d-c4 give four rows; the repeat added none.
		assertEquals(4, count("select count(*) from SYSM_RD_ALARM where MO_ID = 'd-a1'"));

		// The forecast manager writes to SYSM_RD_FCT and publishes on the forecast topic.
		String forecastId = bean("forecastManager", AlarmManager.class).alert(event("d-a1", "d-f1", 2, "trend"));
		assertEquals(1, count("select count(*) from SYSM_RD_FCT where ALARM_ID = ?", forecastId));
		assertTrue(published.contains("forecast 0 " + forecastId));
	}

	/** The filter's fields, the lookups, the SQL builders and AlarmChecker on the same alarms. */
	@Test
	public void queryFiltersLooksUpAndChecks() throws Exception {
		// Two MOs in separate subtrees of 404.2, so the path and exclude-path conditions below can
		// tell their alarms apart.
		addMo("d-q1", "404.2.1.1", "dhost", true, "0");
		addMo("d-q2", "404.2.3.1", "dhost", true, "0");
		String low = alarms().alert(event("d-q1", "d-qc1", 2, "cpu busy"));
		String high = alarms().alert(event("d-q2", "d-qc2", 4, "disk full"));

		// Grade 4 sorts first with DESC; position 1 and length 1 then skip one row and keep one.
		AlarmFilterInfo filter = pathFilter("404.2", 0);
		filter.setOrderBy("ALARM_CURRENTGRADE DESC");
		assertEquals(Arrays.asList(high, low), ids(alarms().fecthAlarm(filter)));
		filter.setPosition(1);
		filter.setLength(1);
		assertEquals(Arrays.asList(low), ids(alarms().fecthAlarm(filter)));
		// Each condition here holds for high only: grade 4, source test, a ";"-separated code
		// list, type dhost, start within the last minute and ack status 0.
		filter = pathFilter("404.2", 0);
		filter.setGrades(new int[] { 4 });
		filter.setSource("test");
		filter.setCode("d-qc1;d-qc2");
		filter.setMoTypes(new String[] { "dhost" });
		filter.setStartTime(System.currentTimeMillis() - 60000);
		filter.setAckStatusArray(new int[] { 0 });
		assertEquals(Arrays.asList(high), ids(alarms().fecthAlarm(filter)));
		filter = pathFilter("404.2", 0);
		// Only low's content matches "cpu".
		filter.setAlarmContent("cpu");
		assertEquals(1, alarms().countAlarm(filter));
		filter = pathFilter("404.2", 0);
		// Excluding 404.2.3 drops high; the full caption and DN are d-q1's.
		filter.setExcludePaths(new String[] { "404.2.3" });
		filter.setFullCaption("d-q1");
		filter.setMoDn("dn-d-q1");
		assertEquals(Arrays.asList(low), ids(alarms().fecthAlarm(filter)));

		// history, the active+history union, the lookups
		alarms().alert(event("d-q1", "d-qc1", -2, "cpu busy"));
		// The grade -2 event with the same content discharged low, so its state is now 1.
		assertEquals(1, alarms().getAlarmById(low).getState());
		assertEquals(Arrays.asList(low), ids(alarms().fecthAlarm(pathFilter("404.2", 1))));
		// State -1 reads active and history together: low in history plus high still open gives 2.
		assertEquals(2, alarms().countAlarm(pathFilter("404.2", -1)));
		assertEquals(2, alarms().fecthAlarm(pathFilter("404.2", -1)).length);
		// a filter with no state reads active and history alike
		assertEquals(2, alarms().countAlarm(pathFilter("404.2", null)));
		assertEquals(1, alarms().getZipedAlarms(high, 1, 10).size());
		// Making low the owner of high turns high into an alarm attached to low.
		jdbc.update("update SYSM_RD_ALARM set OWNER_ID = ? where ALARM_ID = ?", low, high);
		assertEquals(Arrays.asList(high), ids(alarms().getAttachAlarmsByMainAlarm(low)));

		// The builders return a statement on the given connection, which try-with-resources
		// closes.
		try (Connection con = alarms().getSource().getConnection()) {
			// The union builder wraps the COUNT(*) selects in SELECT SUM(value), so the single row
			// sums active and history: 2.
			ResultSet rs = alarms().buildFilterUnionStatement(con, pathFilter("404.2", -1), 1, "SELECT COUNT(*) AS value", "", "SELECT SUM(value)", "", -1, -1,
					false, null).executeQuery();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			filter = pathFilter("404.2", -1);
			filter.setExcludePaths(new String[] { "404.2.1" });
			// With 404.2.1 excluded only high is left, and its FULL_CAPTION is "/d-q2".
			rs = alarms().buildFilterStatementReport(con, filter, 1, null, null, -1, -1, false, null).executeQuery();
			assertTrue(rs.next());
			assertEquals(high, rs.getString("ALARM_ID"));
			assertEquals("/d-q2", rs.getString("FULL_CAPTION"));
			assertFalse(rs.next());
		}

		// A JSON filter with state -1, grade 3 and gradeOper "1" selects low, grade 2, and not
		// high, grade 4.
		AlarmFilterInfo json = AlarmChecker.getAlarmFilter("{\"paths\":\"404.2\",\"state\":-1,\"grade\":3,\"gradeOper\":\"1\"}");
		AlarmInfo[] fetched = alarms().fecthAlarm(json);
		assertEquals(Arrays.asList(low), ids(fetched));
		AlarmChecker checker = new AlarmChecker();
		// AlarmChecker applies the same filter in memory and agrees with the SQL result on both
		// alarms.
		assertTrue(checker.checkAlarm(json, fetched[0], -1));
		assertFalse(checker.checkAlarm(json, alarms().getAlarmById(high), -1));
		// an MO id that no longer exists adds no type path
		assertEquals("dhost/d-q1", AlarmChecker.getAlarmFilter("{\"moIdsWithChildren\":\"d-q1;d-gone\"}").getTypePath());
	}

	/** Filters parsed on several threads at once each keep their own dates. */
	@Test
	public void filtersParseConcurrently() throws Exception {
		// 4000 parses on 8 threads. Each task checks the parsed start time against a
		// SimpleDateFormat made fresh inside that task, so any interference between concurrent
		// parses shows as a false result.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<Boolean>> parses = new ArrayList<Future<Boolean>>();
		for (int i = 0; i < 4000; i++) {
			// Every field varies with i; for example, i = 13 gives "2013-02-14 13:23:36".
			final String date = String.format("20%02d-%02d-%02d 1%d:2%d:3%d", i % 30, i % 12 + 1, i % 28 + 1, i % 10, i % 10, i % 7);
			parses.add(pool.submit(() -> AlarmChecker.getAlarmFilter("{\"startTime\":\"" + date + "\"}").getStartTime() == new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").parse(date).getTime()));
		}
		// shutdown lets the queued tasks finish; get waits for each one and rethrows a task's
		// exception wrapped in ExecutionException.
		pool.shutdown();
		for (Future<Boolean> parse : parses) {
			assertTrue(parse.get());
		}
	}

	/** A repeat merges into the open alarm seen within the unite window, by content or case id. */
	@Test
	public void repeatsMergeWithinTheWindow() {
		addMo("d-m1", "404.3.1.1", "dhost", true, "0");
		// Cut to whole seconds so the later equality with ALARM_LASTOCCURTIME does not depend on
		// stored milliseconds.
		long time = System.currentTimeMillis() / 1000 * 1000;
		String id = alarms().alert(event("d-m1", "d-mc", 2, "link down", time));
		// Same MO, code and content two seconds later merges. The count becomes 2, the current
		// grade rises to 3, the last occurrence moves to the later time, a second detail row is
		// written and one track row of operation 11 is added.
		assertEquals(id, alarms().alert(event("d-m1", "d-mc", 3, "link down", time + 2000)));
		Map<String, Object> row = jdbc.queryForMap("select * from SYSM_RD_ALARM where ALARM_ID = ?", id);
		assertEquals(2, row.get("ALARM_COUNT"));
		assertEquals(3, row.get("ALARM_CURRENTGRADE"));
		assertEquals(time + 2000, ((java.util.Date) row.get("ALARM_LASTOCCURTIME")).getTime());
		assertEquals(2, count("select count(*) from SYSM_RD_ALARM_DETAIL where OWNER_ID = ?", id));
		assertEquals(1, count("select count(*) from SYSM_RD_ALARM_TRACK where ALARM_ID = ? and OPERATION = 11", id));

		// Different content starts a new alarm.
		assertNotEquals(id, alarms().alert(event("d-m1", "d-mc", 2, "link up")));
		// Moving the last occurrence back 7200000 ms, two hours, puts the alarm outside the unite
		// window, so even the same content starts a new alarm.
		jdbc.update("update SYSM_RD_ALARM set ALARM_LASTOCCURTIME = ? where ALARM_ID = ?", new java.sql.Timestamp(time - 7200000), id);
		assertNotEquals(id, alarms().alert(event("d-m1", "d-mc", 2, "link down")));

		// Different contents merge when they share a case id; in one array call the pair comes
		// back as one alarm of count 2, with grade 4 from the second event.
		EventInfo first = event("d-m1", "d-mk", 2, "first", time);
		first.setCaseId("d-case");
		EventInfo second = event("d-m1", "d-mk", 4, "second", time + 1000);
		second.setCaseId("d-case");
		AlarmInfo[] merged = alarms().alert(new EventInfo[] { first, second });
		assertEquals(1, merged.length);
		assertEquals(2, merged[0].getCount());
		assertEquals(4, merged[0].getCurrentGrade());
	}

	/** Grade -2 discharges the matching alarm into history, grade -3 every alarm of the MO. */
	@Test
	public void clearEventsDischarge() {
		addMo("d-c1", "404.5.1.1", "dhost", true, "0");
		String id = alarms().alert(event("d-c1", "d-cc", 3, "fan stopped"));
		// Grade -2 with different content leaves the alarm active, as the count below shows.
		alarms().alert(event("d-c1", "d-cc", -2, "fan started"));
		assertEquals(1, count("select count(*) from SYSM_RD_ALARM where ALARM_ID = ?", id));
		final List<Integer> types = new ArrayList<Integer>();
		// Grade -2 with the same content moves the alarm to history with state 1, and the callback
		// gets type 3.
		alarms().alert(event("d-c1", "d-cc", -2, "fan stopped"), e -> types.add(e.getType()));
		assertEquals(0, count("select count(*) from SYSM_RD_ALARM where ALARM_ID = ?", id));
		assertEquals(1, count("select count(*) from SYSM_RD_ALARM_HIS where ALARM_ID = ? and ALARM_STATE = 1", id));
		assertTrue(types.contains(3));

		// Two more alarms, then a -3 event for the MO moves all three of its alarms into history.
		alarms().alert(new EventInfo[] { event("d-c1", "d-c2", 2, "a"), event("d-c1", "d-c3", 2, "b") });
		alarms().alert(event("d-c1", "d-c9", -3, "all"));
		assertEquals(0, count("select count(*) from SYSM_RD_ALARM where MO_ID = 'd-c1'"));
		assertEquals(3, count("select count(*) from SYSM_RD_ALARM_HIS where MO_ID = 'd-c1'"));
	}

	/** An event of a disabled MO is dropped, or stored as ignored when its state is in moStateIgnore. */
	@Test
	public void disabledMoEventsAreDroppedOrIgnored() {
		// d-i1 is added disabled, with state "5".
		addMo("d-i1", "404.6.1.1", "dhost", false, "5");
		AlarmManagerImpl manager = (AlarmManagerImpl) alarms();
		// With the current moStateIgnore the event is dropped and alert returns null.
		assertNull(manager.alert(event("d-i1", "d-ic", 3, "down")));
		String ignore = manager.getMoStateIgnore();
		// Once state "5" is listed, the event is stored as ignored. It gets IGNORE_TYPE 61, is
		// found with filter type 1 and is not published as a new alarm.
		manager.setMoStateIgnore("5");
		try {
			String id = manager.alert(event("d-i1", "d-ic", 3, "down"));
			assertEquals(61, count("select IGNORE_TYPE from SYSM_RD_ALARM_IGNORE where ALARM_ID = ?", id));
			AlarmFilterInfo filter = moFilter("d-i1");
			filter.setType(1);
			assertEquals(Arrays.asList(id), ids(manager.fecthAlarm(filter)));
			assertFalse(published.contains("alarm 0 " + id));
		} finally {
			// Restored so later tests see the previous setting.
			manager.setMoStateIgnore(ignore);
		}
		// The ignored alarm never reached the active table.
		assertEquals(0, count("select count(*) from SYSM_RD_ALARM where MO_ID = 'd-i1'"));
	}

	/** Test alarms (type 3) go to the test table of their mode and merge there. */
	@Test
	public void testAlarmsGoToTheTestTable() {
		addMo("d-t1", "404.7.1.1", "dhost", true, "0");
		// For both managers, two type 3 events with one test id, one second apart, merge into one
		// test alarm of count 2, found with filter type 3 and that test id.
		for (String bean : new String[] { "alarmManager", "forecastManager" }) {
			String[] ids = new String[2];
			for (int i = 0; i < 2; i++) {
				EventInfo event = event("d-t1", "d-tc", 2, "drill", System.currentTimeMillis() + i * 1000);
				event.setType(3);
				event.setTestId("d-test");
				ids[i] = bean(bean, AlarmManager.class).alert(event);
			}
			assertEquals(ids[0], ids[1]);
			AlarmFilterInfo filter = moFilter("d-t1");
			filter.setType(3);
			filter.setTestId("d-test");
			AlarmInfo[] found = bean(bean, AlarmManager.class).fecthAlarm(filter);
			assertEquals(Arrays.asList(ids[0]), ids(found));
			assertEquals(2, found[0].getCount());
		}
		// a higher grade sends the pair (alarm before the merge, merged alarm), both test alarms
		EventInfo higher = event("d-t1", "d-tc", 3, "drill", System.currentTimeMillis() + 2000);
		higher.setType(3);
		higher.setTestId("d-test");
		final List<AlarmInfo> pair = new ArrayList<AlarmInfo>();
		// Keeps the messages of type 4 events, the pair; both carry the test id.
		alarms().alert(higher, e -> {
			if (e.getType() == 4) {
				Collections.addAll(pair, (AlarmInfo[]) e.getMessage());
			}
		});
		assertEquals(Arrays.asList("d-test", "d-test"), Arrays.asList(pair.get(0).getTestId(), pair.get(1).getTestId()));
		// No test alarm reached the active table.
		assertEquals(0, count("select count(*) from SYSM_RD_ALARM where MO_ID = 'd-t1'"));
	}

	/** Grades are clamped to the scale; a redefine rule maps them, a strategy upgrades or raises an alarm. */
	@Test
	public void gradesAreClampedAndRedefined() {
		addMo("d-g1", "404.8.1.1", "dhost", true, "0");
		// Grade 9 comes back as 4, the top of the scale.
		assertEquals(4, alarms().alert(new EventInfo[] { event("d-g1", "d-g0", 9, "high") })[0].getCurrentGrade());

		AlarmDefineManager rules = bean("alarmDefineManager", AlarmDefineManager.class);
		// Three rules on d-g1 with state -100. d-g1 maps the grade to 3; d-g2 has a repeat
		// strategy (kind 0, twice, to 4); d-g3 has an upgrade strategy (kind 1, once, to 4, target
		// MO_2) that raises a d-up alarm.
		AlarmGradeDefineInfo map = rule("d-g1", 3);
		AlarmGradeDefineInfo repeat = rule("d-g2", -1);
		repeat.getStrategys().add(strategy(0, 2, 4, null));
		AlarmGradeDefineInfo upgrade = rule("d-g3", -1);
		upgrade.getStrategys().add(strategy(1, 1, 4, "MO_2"));
		for (AlarmGradeDefineInfo rule : new AlarmGradeDefineInfo[] { map, repeat, upgrade }) {
			rules.addRule(rule);
		}
		try {
			AlarmInfo mapped = alarms().alert(new EventInfo[] { event("d-g1", "d-g1", 1, "map") })[0];
			// Mapping keeps the original grade 1, sets the current grade to 3 and writes one track
			// row of operation 20.
			assertEquals(3, mapped.getCurrentGrade());
			assertEquals(1, mapped.getOriginalGrade());
			assertEquals(1, count("select count(*) from SYSM_RD_ALARM_TRACK where ALARM_ID = ? and OPERATION = 20", mapped.getId()));

			// The first d-g2 event keeps grade 1; a second one a second later meets the repeat
			// time of 2 and gets grade 4.
			assertEquals(1, alarms().alert(new EventInfo[] { event("d-g1", "d-g2", 1, "rep") })[0].getCurrentGrade());
			assertEquals(4, alarms().alert(new EventInfo[] { event("d-g1", "d-g2", 1, "rep", System.currentTimeMillis() + 1000) })[0]
					.getCurrentGrade());

			// The d-g3 event raises a separate d-up alarm of grade 4 whose case id is "[UPGRADE]"
			// plus the rule id.
			alarms().alert(event("d-g1", "d-g3", 2, "cnt"));
			assertEquals(4, count("select ALARM_CURRENTGRADE from SYSM_RD_ALARM where MO_ID = 'd-g1' and ALARM_CODE = 'd-up' and CASE_ID = ?",
					"[UPGRADE]" + upgrade.getRuleId()));
		} finally {
			// Deleted even on failure, so later tests run without these rules.
			for (AlarmGradeDefineInfo rule : new AlarmGradeDefineInfo[] { map, repeat, upgrade }) {
				rules.deleteRule(rule.getRuleId());
			}
		}
	}

	/**
	 * A rule on d-g1 for one code; mapGrade -1 is what the two strategy rules pass.
	 */
	private static AlarmGradeDefineInfo rule(String code, int mapGrade) {
		AlarmGradeDefineInfo rule = new AlarmGradeDefineInfo();
		rule.setMoId("d-g1");
		rule.setCode(code);
		rule.setState(-100);
		rule.setMapGrade(mapGrade);
		rule.setStrategys(new ArrayList<AlarmGradeStrategyInfo>());
		return rule;
	}

	/**
	 * times fills both repeatTime and count; priority 1 and limitTime 0 are fixed, and the target
	 * code and content describe the alarm an upgrade raises.
	 */
	private static AlarmGradeStrategyInfo strategy(int kind, int times, int grade, String target) {
		AlarmGradeStrategyInfo strategy = new AlarmGradeStrategyInfo();
		strategy.setStrategy(kind);
		strategy.setPriority(1);
		strategy.setRepeatTime(times);
		strategy.setCount(times);
		strategy.setLimitTime(0);
		strategy.setTargetGrade(grade);
		strategy.setTarget(target);
		strategy.setTargetCode("d-up");
		strategy.setTargetContent("upgraded");
		return strategy;
	}

	/** Attribute, responsible, privilege, dimension and extend conditions, in SQL and in AlarmChecker. */
	@Test
	public void filterConditions() {
		addMo("d-f1", "404.9.1.1", "dhost", true, "0");
		addMo("d-f2", "404.9.3.1", "dhost", true, "0");
		// Attribute d-sys is s1 on d-f1 and s2 on d-f2, so attribute and dimension conditions can
		// tell the two alarms apart.
		jdbc.update("delete from SYSM_RD_ATTRIBUTE where MO_ID like 'd-f%'");
		jdbc.update("insert into SYSM_RD_ATTRIBUTE (MO_ID, NAME, VALUE) values ('d-f1', 'd-sys', 's1'), ('d-f2', 'd-sys', 's2')");
		jdbc.update("delete from SYSM_RD_MO_RESPONSIBLE where MO_ID like 'd-f%'");
		// Only d-f1 has d-u1 as responsible, and d-u1's role d-r1 gets read on /404/9/1/1; each
		// init reloads a manager after its rows change.
		jdbc.update("insert into SYSM_RD_MO_RESPONSIBLE (MO_ID, TYPE_INDEX, UNIT_TYPE, UNIT_ID) values ('d-f1', 1, 0, 'd-u1')");
		bean("responsibleManager", ResponsibleManager.class).init();
		jdbc.update("delete from SYSM_RD_USER where ID = 'd-u1'");
		jdbc.update("insert into SYSM_RD_USER (ID, NAME) values ('d-u1', 'd')");
		jdbc.update("delete from SYSM_RD_AUTHORIZATION where ID = 'd-a1'");
		jdbc.update("insert into SYSM_RD_AUTHORIZATION (ID, USER_ID, ROLE_ID) values ('d-a1', 'd-u1', 'd-r1')");
		jdbc.update("delete from SYSM_RD_PRIVILEGE where ID = 'd-p1'");
		jdbc.update("insert into SYSM_RD_PRIVILEGE (ID, ROLE_ID, DOMAIN_NAME, OPERATIONS, INCLUDES) values ('d-p1', 'd-r1', '被管对象域', 'r', '/404/9/1/1')");
		// EXT_D is added to every alarm and forecast table listed here; "if not exists" keeps a
		// rerun from failing.
		String[] tables = { "SYSM_RD_ALARM", "SYSM_RD_ALARM_HIS", "SYSM_RD_ALARM_IGNORE", "SYSM_RD_ALARM_DETAIL", "SYSM_TD_ALARM", "SYSM_RD_FCT",
				"SYSM_RD_FCT_HIS", "SYSM_RD_FCT_IGNORE", "SYSM_RD_FCT_DETAIL", "SYSM_TD_FCT" };
		for (String table : tables) {
			jdbc.execute("alter table " + table + " add column if not exists EXT_D varchar(64)");
		}
		jdbc.update("delete from SYSM_CD_ALARM_EXTEND_DEFINE where ID = 'd-ext'");
		// Extend field d-ext on EXT_D with default "none" and autoSetMode 3, both the add bit 1
		// and the update bit 2.
		jdbc.update("insert into SYSM_CD_ALARM_EXTEND_DEFINE (ID, NAME, TYPE, FIELD_NAME, DEFAULT_VALUE, MODEL, AUTOSETMODE) "
				+ "values ('d-ext', 'd', 1, 'EXT_D', 'none', 'defaultAlarmExtendModel', 3)");
		bean("alarmExtendManager", AlarmExtendManagerImpl.class).init();
		jdbc.update("delete from SYSM_RD_MO_DIMENSION where ID = 'd-dim'");
		// Dimension d-dim over attribute d-sys.
		jdbc.update("insert into SYSM_RD_MO_DIMENSION (ID, ORDER_NO, ATTRIBUTES) values ('d-dim', 0, 'd-sys')");
		bean("configManager", ConfigManager.class).init();
		try {
			EventInfo event = event("d-f1", "d-fc", 2, "one");
			event.setExtendInfo("d-ext", "e1");
			String one = alarms().alert(event);
			String two = alarms().alert(event("d-f2", "d-fc", 3, "two"));
			// one gets s1 in both dimension columns and its own extend value e1; two, which sets
			// none, gets the default "none".
			assertEquals(Arrays.asList("s1", "s1", "e1"), new ArrayList<Object>(
					jdbc.queryForMap("select MO_DIMENSION0, DIMENSION_PATH0, EXT_D from SYSM_RD_ALARM where ALARM_ID = ?", one).values()));
			assertEquals("none", jdbc.queryForObject("select EXT_D from SYSM_RD_ALARM where ALARM_ID = ?", String.class, two));

			// the attribute condition comes first in the WHERE clause: state -1 adds no condition, paths come last
			AttrCondition attr = new AttrCondition();
			// Operation 0 with value s2 selects two only.
			attr.setAttribute("d-sys");
			attr.setOperation(0);
			attr.setValues(new String[] { "s2" });
			AlarmFilterInfo filter = pathFilter("404.9", -1);
			filter.getAttrConditions().add(attr);
			assertEquals(Arrays.asList(two), ids(alarms().fecthAlarm(filter)));

			Map<String, String> responsible = new HashMap<String, String>();
			// With the responsible row inserted above only one matches, and AlarmChecker agrees in
			// memory.
			responsible.put("0;1", "0:d-u1");
			filter = pathFilter("404.9", 0);
			filter.setResponsibleMap(responsible);
			AlarmInfo[] found = alarms().fecthAlarm(filter);
			assertEquals(Arrays.asList(one), ids(found));
			AlarmChecker checker = new AlarmChecker();
			assertTrue(checker.checkAlarm(filter, found[0], -1));
			assertFalse(checker.checkAlarm(filter, alarms().getAlarmById(two), -1));

			filter = pathFilter("404.9", 0);
			filter.setUserId("d-u1");
			assertEquals(Arrays.asList(one), ids(alarms().fecthAlarm(filter)));
			filter = pathFilter("404.9", 0);
			// Dimension value s2 gives two; dimension path s1 together with extend value e1 gives
			// one, which carries e1 in its extend info.
			filter.setDimensions(Collections.singletonMap("d-dim", "s2"));
			assertEquals(Arrays.asList(two), ids(alarms().fecthAlarm(filter)));
			filter = pathFilter("404.9", 0);
			filter.setDimensionPaths(Collections.singletonMap("d-dim", "s1"));
			filter.setExtendCondition("d-ext", "e1");
			found = alarms().fecthAlarm(filter);
			assertEquals(Arrays.asList(one), ids(found));
			assertEquals("e1", found[0].getExtendInfo("d-ext"));
			assertTrue(checker.checkAlarm(filter, found[0], -1));
		} finally {
			// Cleanup removes the dimension and extend define and reloads both managers, then
			// drops EXT_D from every table.
			jdbc.update("delete from SYSM_RD_MO_DIMENSION where ID = 'd-dim'");
			bean("configManager", ConfigManager.class).init();
			jdbc.update("delete from SYSM_CD_ALARM_EXTEND_DEFINE where ID = 'd-ext'");
			bean("alarmExtendManager", AlarmExtendManagerImpl.class).init();
			for (String table : tables) {
				jdbc.execute("alter table " + table + " drop column if exists EXT_D");
			}
		}
	}
}
