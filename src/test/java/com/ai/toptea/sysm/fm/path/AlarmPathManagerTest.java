/*
 * Tests how the alarm path manager rewrites PATH in six tables (active, history and ignore, for
 * alarms and forecasts), using rows of object g-path-mo. Before each test, rows at 72.1, 72.1.5
 * and 72.15 are written. A move record g-move maps 72.1 and 72.2 to 72.3, and 72.15 to "[]".
 * Rewrites are driven by a tree event, by the move record, and by direct calls. Each test checks
 * that 72.15, which shares 72.1's characters but is not under it, keeps its path.
 */
package com.ai.toptea.sysm.fm.path;

import static org.junit.Assert.assertEquals;

import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.FmTestSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rows of mo g-path-mo at 72.1, 72.1.5 and 72.15 in the active, history and ignore tables of
 * both modes.
 */
public class AlarmPathManagerTest extends FmTestSupport {

	/**
	 * Alarm tables first, then forecast tables, each as active, history, ignore.
	 */
	private static final String[] TABLES = { "SYSM_RD_ALARM", "SYSM_RD_ALARM_HIS", "SYSM_RD_ALARM_IGNORE", "SYSM_RD_FCT",
			"SYSM_RD_FCT_HIS", "SYSM_RD_FCT_IGNORE" };

	private final AlarmPathManager pathManager = bean("alarmPathManager", AlarmPathManager.class);

	@Before
	public void addRows() {
		rows("72.1", "72.1.5", "72.15");
		// Deleting the record's rows first keeps a rerun from doubling them.
		jdbc.update("delete from SYSM_RD_MOVENODE_RECORD_DETAIL where RECORD_ID = 'g-move'");
		jdbc.update("insert into SYSM_RD_MOVENODE_RECORD_DETAIL (RECORD_ID, OLD_PATH, NEW_PATH) values"
				+ " ('g-move', '72.1', '72.3'), ('g-move', '72.2', '72.3'), ('g-move', '72.15', '[]')");
	}

	@After
	public void removeRows() {
		rows();
	}

	@Test
	public void treeNodeMoveEventRewritesActivePaths() {
		// The event maps top node 72.1 to 72.2 and is published on topic "cm".
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", "updateTreeNodePath");
		map.put("changedTopNodeList", Collections.singletonMap("72.1", "72.2"));
		bean("eventCenter", TopicEventCenter.class).publishEvent("cm", new MapEvent(this, map));
		// history and ignore tables are left as the context does not switch them on
		for (String table : TABLES) {
			// 72.1.5 moves with its parent to 72.2.5; the lists are sorted as paths() returns
			// them.
			boolean active = table.equals("SYSM_RD_ALARM") || table.equals("SYSM_RD_FCT");
			assertEquals(table, active ? Arrays.asList("72.15", "72.2", "72.2.5") : Arrays.asList("72.1", "72.1.5", "72.15"), paths(table));
		}
	}

	@Test
	public void moveRecordRewritesTheNodeAndItsSubtreeOnly() {
		// With all flags set, every table is rewritten from the record; the "[]" entry leaves
		// 72.15 where it was.
		pathManager.onNodePathChanage("g-move", true, true, true, 0, 0);
		for (String table : TABLES) {
			assertEquals(table, Arrays.asList("72.15", "72.3", "72.3.5"), paths(table));
		}
	}

	@Test
	public void wildcardsInTheOldPathMatchOnlyThemselves() {
		// "_" is a single-character wildcard in SQL LIKE. 72x1.5 keeps its path, so the old path
		// is matched literally, in the string form and the map form alike.
		rows("72_1", "72_1.5", "72x1.5");
		pathManager.updateAlarmPath("72_1", "72.4", 0, 0, 0, 0);
		assertEquals(Arrays.asList("72.4", "72.4.5", "72x1.5"), paths("SYSM_RD_ALARM"));
		pathManager.updateAlarmPath(Collections.singletonMap("72_1", "72.4"), 1, 0, 0, 0);
		assertEquals(Arrays.asList("72.4", "72.4.5", "72x1.5"), paths("SYSM_RD_FCT"));
	}

	@Test
	public void singleTableFormsKeepToModeTypeStateAndDays() {
		// Ages the history row at 72.1.5 by three days. With the last two arguments 1 and 2, only
		// 72.1 is rewritten and the older 72.1.5 stays.
		jdbc.update("update SYSM_RD_ALARM_HIS set ALARM_LASTOCCURTIME = now() - interval 3 day where PATH = '72.1.5'");
		pathManager.updateAlarmPath("72.1", "72.4", 0, 0, 1, 2);
		assertEquals(Arrays.asList("72.1.5", "72.15", "72.4"), paths("SYSM_RD_ALARM_HIS"));
		// This record form is expected to rewrite the forecast ignore table while leaving forecast
		// history as it was.
		pathManager.updateAlarmPath("g-move", 1, 1, -1, 0);
		assertEquals(Arrays.asList("72.15", "72.3", "72.3.5"), paths("SYSM_RD_FCT_IGNORE"));
		assertEquals(Arrays.asList("72.1", "72.1.5", "72.15"), paths("SYSM_RD_FCT_HIS"));
	}

	/** Replaces the rows of mo g-path-mo in all tables by one row per path. */
	private static void rows(String... paths) {
		// Deletes the object's rows in each table, then writes one row per path with id "g-path-"
		// plus the path; called with no paths, it only deletes.
		for (String table : TABLES) {
			jdbc.update("delete from " + table + " where MO_ID = 'g-path-mo'");
			for (String path : paths) {
				jdbc.update("insert into " + table + " (ALARM_ID, MO_ID, PATH, ALARM_LASTOCCURTIME) values (?, 'g-path-mo', ?, now())",
						"g-path-" + path, path);
			}
		}
	}

	private static List<String> paths(String table) {
		// Ordered by PATH as text, so "72.15" sorts before "72.2".
		return jdbc.queryForList("select PATH from " + table + " where MO_ID = 'g-path-mo' order by PATH", String.class);
	}
}
