/*
 * Integration tests drive the alarm manager bean through operator actions and check each result
 * three ways: rows read back from the alarm tables over JDBC, entries in the alarm track table,
 * and events captured from the event center's "alarm" topic. The @Before method registers one
 * recording listener and empties the shared event list, so each test sees only the events its own
 * calls produced. Each test creates an MO with its own id and path, so the rows it reads belong to
 * that test only. The helpers row, count, ops and published turn queries and captured events into
 * plain values for the assertions.
 */
package com.ai.toptea.sysm.fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.plugin.AlarmPreprocessPlugin;
import com.ai.toptea.sysm.fm.plugin.AlarmProcessPlugin;
import com.ai.toptea.sysm.fm.track.AlarmTrackManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

/**
 * Operator actions on alarms: confirm, redefine, discharge, merge, conclude, miss
 * alarms, ignored-alarm recovery, work ids, refresh parameters and plugins.
 */
public class AlarmOperatorActionTest extends FmTestSupport {

	/**
	 * Shared by the listener, which adds to it, and by published, which iterates over it. A
	 * synchronizedList guards single calls only, so published holds the list's lock while it
	 * iterates.
	 */
	private static final List<AlarmEventObject> events = Collections.synchronizedList(new ArrayList<AlarmEventObject>());

	/**
	 * Static because JUnit builds a new instance for every test method. An instance flag would add
	 * another listener before each test, and every event would then be recorded once per
	 * registration.
	 */
	private static boolean listening;

	/**
	 * Fetched again before each test, because each test method runs on a fresh instance.
	 */
	private AlarmManagerImpl am;

	@Before
	public void listen() {
		am = bean("alarmManager", AlarmManagerImpl.class);
		if (!listening) {
			listening = true;
			// The listener id and the accepts check stay the same across tests; onEvent only
			// records.
			bean("eventCenter", TopicEventCenter.class).addListener("alarm", new Listener() {
				public String getId() {
					return "e-recorder";
				}

				public void onEvent(EventObject event) {
					events.add((AlarmEventObject) event);
				}

				public boolean accepts(EventObject event) {
					return event instanceof AlarmEventObject;
				}
			});
		}
		// Emptied before each test, so published counts only events from the current test. For
		// example, the single type 8 event expected after one confirm is not inflated by events
		// from earlier tests.
		events.clear();
	}

	@Test
	public void confirmWritesAckOnActiveAndHistoryAlarms() {
		addMo("e-cf", "5005.1", "host", true, "0");
		String id = am.alert(event("e-cf", "c1", 2, "confirm me"));
		assertArrayEquals(new int[] { 1, 1 }, am.confirmAlarm(new String[] { id }, 1, "ok", false, "e-user"));
		Map<String, Object> row = row("SYSM_RD_ALARM", id);
		assertEquals(1, row.get("ACK_STATUS"));
		assertEquals("e-user", row.get("ACK_PERSON"));
		assertEquals("ok", row.get("ACK_COMMENT"));
		assertNotNull(row.get("FIRST_ACK_TIME"));
		// Attribute 2 tracks hold confirm operations, and one confirm leaves exactly one entry.
		assertEquals(Arrays.asList(40), ops(id, 2));
		assertEquals(1, published(8, id).size());

		dischargeOne(id);
		// Sets a known first-ack time on the history row, so the check below can show that later
		// confirms leave the first ack time as it was.
		jdbc.update("update SYSM_RD_ALARM_HIS set FIRST_ACK_TIME = '2020-01-02 03:04:05' where ALARM_ID = ?", id);
		// After the discharge the alarm is only in history, yet both confirm overloads still
		// return {1, 1}. Each adds a track entry, so the list grows from [40] to [40, 43, 43].
		assertArrayEquals(new int[] { 1, 1 }, am.confirmAlarm(new String[] { id }, 0, "e-user2"));
		assertArrayEquals(new int[] { 1, 1 }, am.confirmAlarm(new String[] { id }, 0, "again", false, true, "e-user3"));
		row = row("SYSM_RD_ALARM_HIS", id);
		assertEquals(0, row.get("ACK_STATUS"));
		assertEquals("e-user3", row.get("ACK_PERSON"));
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), row.get("FIRST_ACK_TIME"));
		assertEquals(Arrays.asList(40, 43, 43), ops(id, 2));
	}

	@Test
	public void ackStatus3StaysAndStatus2WithRemovalDischarges() {
		addMo("e-cf3", "5005.2", "host", true, "0");
		String miss = am.alert(event("e-cf3", "c1", 2, "missed"));
		String kept = am.alert(event("e-cf3", "c2", 2, "invalid kept"));
		String removed = am.alert(event("e-cf3", "c3", 2, "invalid removed"));
		// Sets ack status 3 first. A later confirm with status 1 then returns {1, 0} and leaves
		// the status at 3.
		am.confirmAlarm(new String[] { miss }, 3, "e-user");
		assertArrayEquals(new int[] { 1, 0 }, am.confirmAlarm(new String[] { miss }, 1, "e-user"));
		assertEquals(3, row("SYSM_RD_ALARM", miss).get("ACK_STATUS"));

		// The boolean picks the outcome. With false the alarm stays active with status 2; with
		// true it goes to history with a fixed METHOD text and its active row is deleted.
		am.confirmAlarm(new String[] { kept }, 2, null, false, "e-user");
		am.confirmAlarm(new String[] { removed }, 2, null, true, "e-user");
		assertEquals(2, row("SYSM_RD_ALARM", kept).get("ACK_STATUS"));
		Map<String, Object> his = row("SYSM_RD_ALARM_HIS", removed);
		assertEquals(2, his.get("ACK_STATUS"));
		assertEquals("告警确认无效，删除告警", his.get("METHOD"));
		assertEquals(0, count("SYSM_RD_ALARM", removed));
	}

	@Test
	public void redefineChangesGradeWithinTheScale() {
		addMo("e-rd", "5005.3", "host", true, "0");
		String a = am.alert(event("e-rd", "c1", 2, "grade a"));
		String b = am.alert(event("e-rd", "c2", 2, "grade b"));
		assertTrue(am.redefineAlarm(a, 4, "e-user"));
		assertEquals(4, row("SYSM_RD_ALARM", a).get("ALARM_CURRENTGRADE"));
		// Attribute 0 tracks get two entries for this alarm, the first written before the redefine
		// and 29 written by the redefine.
		assertEquals(Arrays.asList(0, 29), ops(a, 0));
		// The type 4 event carries a pair with the old grade first and the new grade second, here
		// 2 then 4.
		AlarmInfo[] pair = (AlarmInfo[]) published(4, a).get(0).getMessage();
		assertEquals(2, pair[0].getCurrentGrade());
		assertEquals(4, pair[1].getCurrentGrade());
		assertEquals(1, published(2, a).size());

		// The array form returns {2, 2} when both ids are redefined.
		assertArrayEquals(new int[] { 2, 2 }, am.redefineAlarm(new String[] { a, b }, 1, "e-user"));
		assertEquals(1, row("SYSM_RD_ALARM", b).get("ALARM_CURRENTGRADE"));
		// An unknown id gives false, not an exception.
		assertFalse(am.redefineAlarm("e-no-such-alarm", 1, "e-user"));

		// The scale has five grade names, covering grades 0 to 4, and grade 0 is valid, so 4 and 1
		// above are both in range.
		assertEquals(5, am.getGradeNames().length);
		assertEquals("严重", am.getGradeName(4));
		assertTrue(am.isGrade0Valid());
		assertEquals(0, am.getMinGrade());
		assertEquals(4, am.getMaxGrade());
	}

	@Test
	public void dischargeMovesAlarmsToHistoryThroughTheProcedure() {
		addMo("e-dc", "5005.4", "host", true, "0");
		String plain = am.alert(event("e-dc", "c1", 2, "no work"));
		String worked = am.alert(event("e-dc", "c2", 2, "with work"));
		am.updateAlarmWorkInfo(worked, "e-dc-w", "open");
		// Both alarms of the MO are discharged in one call, and the callback collects the events
		// it gets.
		List<AlarmEventObject> sent = discharge(moFilter("e-dc"), "manual", false);
		Map<String, Object> his = row("SYSM_RD_ALARM_HIS", plain);
		assertEquals(1, his.get("ALARM_STATE"));
		assertEquals("e-user", his.get("ALARM_DISCHARGEUSER"));
		assertEquals("manual", his.get("METHOD"));
		assertEquals(1, count("SYSM_RD_ALARM_HIS", worked));
		// Checked by MO id, so it proves that no active row of this MO is left.
		assertEquals(0, jdbc.queryForObject("select count(*) from SYSM_RD_ALARM where MO_ID = 'e-dc'", Integer.class).intValue());
		// The callback gets two events. The first carries the history row's SID, and the second an
		// AlarmInfo array whose first entry still has the work id.
		assertEquals(2, sent.size());
		assertEquals(his.get("SID"), sent.get(0).getMessage());
		assertEquals("e-dc-w", ((AlarmInfo[]) sent.get(1).getMessage())[0].getWorkId());
	}

	@Test
	public void dischargeByWorkIdAndWithAttachedAlarms() {
		addMo("e-dw", "5005.5", "host", true, "0");
		String plain = am.alert(event("e-dw", "c1", 2, "no work"));
		String w1 = am.alert(event("e-dw", "c2", 2, "work one"));
		String w2 = am.alert(event("e-dw", "c3", 2, "work two"));
		am.updateAlarmWorkInfo(w1, "e-dw-w", "open");
		am.updateAlarmWorkInfo(w2, "e-dw-w", "open");
		AlarmFilterInfo filter = moFilter("e-dw");
		// With includeFwdAlarm set to 1 only alarms without a work id are taken, so plain goes to
		// history while w1, which has a work id, stays active.
		filter.setIncludeFwdAlarm(1);
		am.dischargeAlarm(filter, "e-user", "without work");
		assertEquals(1, count("SYSM_RD_ALARM_HIS", plain));
		assertEquals(1, count("SYSM_RD_ALARM", w1));

		filter = moFilter("e-dw");
		// Filtering by work id moves both alarms linked to it in one call.
		filter.setWorkId("e-dw-w");
		List<AlarmEventObject> sent = discharge(filter, "by work", false);
		assertEquals(1, count("SYSM_RD_ALARM_HIS", w1));
		assertEquals(1, count("SYSM_RD_ALARM_HIS", w2));
		// one call moved both alarms of the work id, so the event names no single work id
		AlarmInfo[] moved = (AlarmInfo[]) sent.get(0).getMessage();
		assertEquals(1, moved.length);
		assertNull(moved[0].getWorkId());

		String main = am.alert(event("e-dw", "c4", 2, "main"));
		String attached = am.alert(event("e-dw", "c5", 2, "attached"));
		am.mergeAlarm(new String[] { attached }, main, "e-user");
		filter = new AlarmFilterInfo();
		filter.setAlarmIds(new String[] { main });
		// With includeAttach false only the main alarm is discharged, and the alarm attached to it
		// stays active.
		am.dischargeAlarm(filter, "e-user", "main only", false);
		assertEquals(1, count("SYSM_RD_ALARM", attached));
		String main2 = am.alert(event("e-dw", "c6", 2, "main two"));
		String attached2 = am.alert(event("e-dw", "c7", 2, "attached two"));
		am.mergeAlarm(new String[] { attached2 }, main2, "e-user");
		filter.setAlarmIds(new String[] { main2 });
		// With includeAttach true the attached alarm goes too, and it gets the same METHOD text.
		am.dischargeAlarm(filter, "e-user", "with attached", true);
		assertEquals("with attached", row("SYSM_RD_ALARM_HIS", attached2).get("METHOD"));
	}

	@Test
	public void dischargeIgnoredAndTestAlarms() {
		addMo("e-do", "5005.6", "host", true, "0");
		EventInfo test = event("e-do", "c1", 2, "test alarm");
		// Type 3 alarms are kept in SYSM_TD_ALARM, and a filter of type 3 discharges them there.
		// The row stays in that table with ALARM_STATE 1 and the user and method recorded.
		test.setType(3);
		String testId = am.alert(test);
		AlarmFilterInfo filter = moFilter("e-do");
		filter.setType(3);
		am.dischargeAlarm(filter, "e-user", "test done");
		Map<String, Object> row = row("SYSM_TD_ALARM", testId);
		assertEquals(1, row.get("ALARM_STATE"));
		assertEquals("e-user", row.get("ALARM_DISCHARGEUSER"));
		assertEquals("test done", row.get("METHOD"));

		String ignored = ignoredAlarm("e-doi", "5005.7");
		// Kind 1 addresses the ignore table. The row stays there with state 1, and one attribute 1
		// track is written.
		am.dischargeOtherAlarm(1, Arrays.asList(ignored), "e-user", "ignored done");
		assertEquals(1, row("SYSM_RD_ALARM_IGNORE", ignored).get("ALARM_STATE"));
		assertEquals(Arrays.asList(50), ops(ignored, 1));
	}

	@Test
	public void mergeAndUnmergeSetCategories() {
		addMo("e-mg", "5005.8", "host", true, "0");
		String main = am.alert(event("e-mg", "c1", 2, "main"));
		String b = am.alert(event("e-mg", "c2", 2, "b"));
		String c = am.alert(event("e-mg", "c3", 2, "c"));
		// Returns how many alarms were attached, here 2. The main alarm gets CATEGORY 1, and each
		// attached alarm gets CATEGORY 2 with OWNER_ID set to the main alarm.
		assertEquals(2, am.mergeAlarm(new String[] { b, c }, main, "e-user"));
		assertEquals(1, row("SYSM_RD_ALARM", main).get("CATEGORY"));
		assertEquals(2, row("SYSM_RD_ALARM", b).get("CATEGORY"));
		assertEquals(main, row("SYSM_RD_ALARM", c).get("OWNER_ID"));
		assertEquals(Arrays.asList(80), ops(main, 3));
		assertEquals(Arrays.asList(81), ops(b, 3));
		assertEquals(1, published(11, main).size());
		// an attached alarm can neither be attached again nor be a main alarm
		assertEquals(0, am.mergeAlarm(new String[] { b }, main, "e-user"));
		assertEquals(0, am.mergeAlarm(new String[] { main }, c, "e-user"));

		// Unmerging b resets its category and owner. main keeps CATEGORY 1 because c is still
		// attached to it.
		assertEquals(1, am.unmergeAlarm(new String[] { b }, main, "e-user"));
		assertEquals(0, row("SYSM_RD_ALARM", b).get("CATEGORY"));
		assertNull(row("SYSM_RD_ALARM", b).get("OWNER_ID"));
		assertEquals(1, row("SYSM_RD_ALARM", main).get("CATEGORY"));
		// Returns 0 because c's owner is main, not b.
		assertEquals(0, am.unmergeAlarm(new String[] { c }, b, "e-user"));
		dischargeOne(c);
		// Unmerge still works after c has moved to history. With no attached alarm left, main's
		// category drops back to 0.
		assertEquals(1, am.unmergeAlarm(new String[] { c }, main, "e-user"));
		assertEquals(0, row("SYSM_RD_ALARM_HIS", c).get("CATEGORY"));
		assertEquals(0, row("SYSM_RD_ALARM", main).get("CATEGORY"));
	}

	@Test
	public void attachAndConclude() {
		addMo("e-cc", "5005.9", "host", true, "0");
		String a = am.alert(event("e-cc", "c1", 2, "a"));
		String b = am.alert(event("e-cc", "c2", 2, "b"));
		String c = am.alert(event("e-cc", "c3", 2, "c"));
		// Attaching sets MAIN to 4 and makes b the owner of a.
		am.attach(new String[] { a }, b);
		assertEquals(4, row("SYSM_RD_ALARM", a).get("MAIN"));
		assertEquals(b, row("SYSM_RD_ALARM", a).get("OWNER_ID"));

		// The text form appends a fixed marker and the given text to the existing content.
		am.conclude(a, "link down");
		assertEquals("a 推理:link down", row("SYSM_RD_ALARM", a).get("ALARM_CONTENT"));

		// The array form raises a new root alarm from the event with MAIN 1. The listed alarms get
		// MAIN 2 and the root as owner, and one type 0 event names the root.
		AlarmInfo root = am.conclude(new String[] { b, c }, event("e-cc", "c4", 3, "root cause"));
		assertEquals(1, row("SYSM_RD_ALARM", root.getId()).get("MAIN"));
		assertEquals("root cause", row("SYSM_RD_ALARM", root.getId()).get("ALARM_CONTENT"));
		assertEquals(2, row("SYSM_RD_ALARM", c).get("MAIN"));
		assertEquals(root.getId(), row("SYSM_RD_ALARM", c).get("OWNER_ID"));
		assertEquals(1, published(0, root.getId()).size());
	}

	@Test
	public void missAlarmIsRegisteredEditedAndUnregistered() {
		addMo("e-ms", "5005.10", "host", true, "0");
		// A missed alarm is built by hand and has no id yet.
		AlarmInfo miss = new AlarmInfo();
		miss.setMoId("e-ms");
		miss.setSource("test");
		miss.setCode("miss");
		miss.setContent("missed alarm");
		miss.setCurrentGrade(3);
		miss.setCount(1);
		miss.setFirstOccurTime(System.currentTimeMillis());
		miss.setLastOccurTime(System.currentTimeMillis());
		// Registration returns a message string and writes the new id into the passed object,
		// which is why the id is read from miss afterwards.
		assertEquals("登记漏告警成功", am.registerMissAlarm(miss, "e-user", "forgot", false, false));
		String id = miss.getId();
		Map<String, Object> row = row("SYSM_RD_ALARM", id);
		assertEquals(3, row.get("ACK_STATUS"));
		assertEquals("forgot", row.get("ACK_COMMENT"));
		assertEquals(1, jdbc.queryForObject("select count(*) from SYSM_RD_ALARM_DETAIL where OWNER_ID = ?", Integer.class, id).intValue());
		assertEquals(1, published(0, id).size());
		assertEquals(1, published(8, id).size());

		// The edit works on a copy with a changed content and grade. The stored count goes from 1
		// to 2 and a type 4 event is published.
		AlarmInfo edit = AlarmInfo.copy(miss);
		edit.setContent("missed alarm, edited");
		edit.setCurrentGrade(4);
		assertEquals("修改漏告警成功", am.editMissAlarm(edit, "e-user", "edited", false, false));
		row = row("SYSM_RD_ALARM", id);
		assertEquals("missed alarm, edited", row.get("ALARM_CONTENT"));
		assertEquals(4, row.get("ALARM_CURRENTGRADE"));
		assertEquals(2, row.get("ALARM_COUNT"));
		assertEquals(1, published(4, id).size());

		// Unregistering deletes the active row and publishes a type 1 event.
		assertEquals("撤销漏告警成功", am.unregisterMissAlarm(id, "e-user"));
		assertEquals(0, count("SYSM_RD_ALARM", id));
		assertEquals(1, published(1, id).size());
	}

	@Test
	public void recoverIgnoredAlarmMovesItToActive() {
		String id = ignoredAlarm("e-ri", "5005.11");
		// The alarm leaves the ignore table for the active table, gets MO_TYPE "/host/" from the
		// MO's type, and gets an attribute 4 track and a type 0 event.
		AlarmInfo[] recovered = am.recoverIgnoreAlarm(new String[] { id }, "e-user");
		assertEquals(1, recovered.length);
		assertEquals("/host/", row("SYSM_RD_ALARM", id).get("MO_TYPE"));
		assertEquals(0, count("SYSM_RD_ALARM_IGNORE", id));
		assertEquals(Arrays.asList(60), ops(id, 4));
		assertEquals(1, published(0, id).size());
	}

	@Test
	public void workIdsAreLinkedAndUnlinked() {
		addMo("e-wk", "5005.12", "host", true, "0");
		String a = am.alert(event("e-wk", "c1", 2, "a"));
		String b = am.alert(event("e-wk", "c2", 2, "b"));
		String c = am.alert(event("e-wk", "c3", 2, "c"));
		// Returns the updated alarm, stores the work status and publishes a type 10 event.
		AlarmInfo info = am.updateAlarmWorkInfo(a, "e-wk-w", "open");
		assertEquals("e-wk-w", info.getWorkId());
		assertEquals("open", row("SYSM_RD_ALARM", a).get("WORK_STATUS"));
		assertEquals(1, published(10, a).size());

		// A work id can only be linked if it already exists. "e-wk-none" was never set, while
		// "e-wk-w" was set on a just above.
		assertEquals("ERROR:关联的工单不存在!", am.setWorkId(new String[] { b }, "e-wk-none"));
		assertEquals("工单关联成功!", am.setWorkId(new String[] { b }, "e-wk-w"));
		assertEquals("e-wk-w", row("SYSM_RD_ALARM", b).get("WORK_ID"));
		// True when any listed alarm has a work id; c alone has none.
		assertTrue(am.isContainWorkId(new String[] { b, c }));
		assertFalse(am.isContainWorkId(new String[] { c }));
		// a and b are the only alarms linked to "e-wk-w", so removing both is refused. Removing b
		// alone leaves a and succeeds.
		assertEquals("ERROR:你不能将工单全部撤消,请至少保留一条!", am.deleteAssociatWorkId(new String[] { a, b }));
		assertEquals("工单已经成功撤消!", am.deleteAssociatWorkId(new String[] { b }));
		assertNull(row("SYSM_RD_ALARM", b).get("WORK_ID"));
		// unlinked, it counts as without a work order: the daily cleaner's kind of discharge takes it
		AlarmFilterInfo unlinked = new AlarmFilterInfo();
		unlinked.setAlarmIds(new String[] { b });
		unlinked.setIncludeFwdAlarm(1);
		am.dischargeAlarm(unlinked, "e-user", "unlinked");
		assertEquals(0, count("SYSM_RD_ALARM", b));

		// Reads the alarm, changes its content and grade, and writes both back with updateAlarm.
		AlarmInfo alarm = am.getAlarmById(c);
		alarm.setContent("c updated");
		alarm.setCurrentGrade(3);
		am.updateAlarm(alarm);
		assertEquals("c updated", row("SYSM_RD_ALARM", c).get("ALARM_CONTENT"));
		assertEquals(3, row("SYSM_RD_ALARM", c).get("ALARM_CURRENTGRADE"));
	}

	@Test
	public void refreshParamIsSavedAndReadBackAtStart() {
		// Deletes the rows these tests write and reloads, so the cache and table start without
		// them on every run.
		jdbc.update("delete from SYSM_CD_ALARM_REFRESH where USER_ID like 'e-%'");
		am.loadAlarmRefreshParam();
		assertTrue(am.setAlarmRefreshParam("e-user", 30, true));
		// The second save overwrites the first. The count reads back as 20, and false is stored as
		// 0.
		assertTrue(am.setAlarmRefreshParam("e-user", 20, false));
		assertEquals(20, am.getAlarmRefreshParam("e-user").getMaxRefreshCount());
		assertEquals(0, jdbc.queryForObject("select SHOW_COUNT_DOWN from SYSM_CD_ALARM_REFRESH where USER_ID = 'e-user'", Integer.class).intValue());

		// saved while the manager was down: the start reads it back
		jdbc.update("insert into SYSM_CD_ALARM_REFRESH (USER_ID, REFRESH_COUNT, SHOW_COUNT_DOWN) values ('e-saved', 45, 1)");
		// init reads the row inserted straight into the table, the way a start would.
		am.init();
		AlarmRefreshParam saved = am.getAlarmRefreshParam("e-saved");
		assertEquals(45, saved.getMaxRefreshCount());
		assertTrue(saved.isShowCountDown());
		// Saving again for a user that was loaded at start also succeeds.
		assertTrue(am.setAlarmRefreshParam("e-saved", 50, true));
	}

	@Test
	public void pluginsRunInTheAlertChain() {
		addMo("e-pl", "5005.13", "host", true, "0");
		// Appends a marker to this MO's events and drops any event with code PREDROP before it can
		// become an alarm.
		AlarmPreprocessPlugin pre = new AlarmPreprocessPlugin() {
			public EventInfo[] preprocess(EventInfo[] eventInfos) {
				List<EventInfo> kept = new ArrayList<EventInfo>();
				for (EventInfo event : eventInfos) {
					if ("e-pl".equals(event.getMoId()))
						event.setContent(event.getContent() + " [pre]");
					if (!"PREDROP".equals(event.getCode()))
						kept.add(event);
				}
				return kept.toArray(new EventInfo[kept.size()]);
			}

			public TreeMap<Integer, String> getTrackOperations() {
				return new TreeMap<Integer, String>(Collections.singletonMap(9051, "e-pre"));
			}
		};
		// Returning null drops the alarm, and alert then returns null instead of an id.
		AlarmProcessPlugin drop = new AlarmProcessPlugin() {
			public AlarmInfo process(AlarmInfo alarmInfo) {
				return "e-pl".equals(alarmInfo.getMoId()) && "drop".equals(alarmInfo.getCode()) ? null : alarmInfo;
			}

			public void afterProcess(AlarmInfo[] alarmInfo) {
			}

			public TreeMap<Integer, String> getTrackOperations() {
				return new TreeMap<Integer, String>(Collections.singletonMap(9052, "e-process"));
			}
		};
		try {
			// Setting the manager adds each plugin to the manager's lists, as the contains checks
			// show.
			pre.setAlarmManager(am);
			drop.setAlarmManager(am);
			assertTrue(am.getAlarmPreprocessPluginList().contains(pre));
			assertTrue(am.getAlarmProcessPluginList().contains(drop));
			String id = am.alert(event("e-pl", "keep", 2, "kept"));
			assertEquals("kept [pre]", row("SYSM_RD_ALARM", id).get("ALARM_CONTENT"));
			assertNull(am.alert(event("e-pl", "drop", 2, "dropped")));
			am.alert(event("e-pl", "PREDROP", 2, "left out"));
			assertEquals(0, jdbc.queryForObject("select count(*) from SYSM_RD_ALARM where MO_ID = 'e-pl' and ALARM_CODE = 'PREDROP'", Integer.class).intValue());
			// Track operations that the plugins declare are merged into the track manager's
			// operation map.
			TreeMap<Integer, String> operations = bean("alarmTrackManager", AlarmTrackManager.class).getAllOperations();
			assertEquals("e-pre", operations.get(9051));
			assertEquals("e-process", operations.get(9052));
		} finally {
			// Removing the plugins here keeps them out of the alert chain of every later test,
			// even when an assertion fails.
			am.getAlarmPreprocessPluginList().remove(pre);
			am.getAlarmProcessPluginList().remove(drop);
		}
	}

	/** An ignored alarm of a disabled MO whose state is the one of the setting fm.moStateIgnore. */
	private String ignoredAlarm(String moId, String path) {
		addMo(moId, path, "host", false, "e-ignore");
		// The check proves that the alert went to the ignore table and not to the active one.
		String id = am.alert(event(moId, "c1", 2, "ignored alarm"));
		assertEquals(1, count("SYSM_RD_ALARM_IGNORE", id));
		return id;
	}

	private void dischargeOne(String id) {
		// Uses the overload without the attach flag or a callback.
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setAlarmIds(new String[] { id });
		am.dischargeAlarm(filter, "e-user", "test");
	}

	/** Discharges with a callback and returns the events it got. */
	private List<AlarmEventObject> discharge(AlarmFilterInfo filter, String method, boolean includeAttach) {
		// final so the anonymous callback can add to it.
		final List<AlarmEventObject> sent = new ArrayList<AlarmEventObject>();
		am.dischargeAlarm(filter, "e-user", method, includeAttach, new AlarmCallback() {
			public void call(AlarmEventObject eventObject) {
				sent.add(eventObject);
			}
		});
		return sent;
	}

	private Map<String, Object> row(String table, String id) {
		// Spring's queryForMap throws unless exactly one row matches, so a missing row fails the
		// test. Absence is checked with count instead.
		return jdbc.queryForMap("select * from " + table + " where ALARM_ID = ?", id);
	}

	private int count(String table, String id) {
		return jdbc.queryForObject("select count(*) from " + table + " where ALARM_ID = ?", Integer.class, id).intValue();
	}

	/** Operations of the alarm's tracks of that attribute, oldest first. */
	private List<Integer> ops(String id, int attribute) {
		return jdbc.queryForList("select OPERATION from SYSM_RD_ALARM_TRACK where ALARM_ID = ? and ATTRIBUTE = ? order by ID", Integer.class, id, attribute);
	}

	/** The published events of that type naming the alarm. */
	private List<AlarmEventObject> published(int type, String id) {
		List<AlarmEventObject> found = new ArrayList<AlarmEventObject>();
		synchronized (events) {
			for (AlarmEventObject event : events) {
				// Events whose message is not an AlarmInfo array, such as the ones carrying a SID,
				// are skipped.
				if (event.getType() == type && event.getMessage() instanceof AlarmInfo[]) {
					for (AlarmInfo alarm : (AlarmInfo[]) event.getMessage()) {
						if (id.equals(alarm.getId())) {
							found.add(event);
							// Stops after the first match, so an event is counted once even if it
							// names the alarm more than once.
							break;
						}
					}
				}
			}
		}
		return found;
	}
}
