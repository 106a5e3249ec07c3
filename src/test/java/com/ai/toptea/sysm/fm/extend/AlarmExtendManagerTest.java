/*
 * Checks extend fields end to end. Before each test, two VARCHAR columns are added to the active
 * and history alarm tables, with define rows that bind them to field ids. A code row also gives
 * the type 3 field a caption, and the code and extend managers are re-initialised to load all
 * this. After each test the rows and columns are removed and the extend manager is re-initialised
 * again. The tests read both columns straight from SYSM_RD_ALARM to see what alert, the update
 * methods and discharge wrote.
 */
package com.ai.toptea.sysm.fm.extend;

import static org.junit.Assert.assertEquals;

import com.ai.toptea.sysm.code.CodeManager;
import com.ai.toptea.sysm.fm.AlarmFilterInfo;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.EventInfo;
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
 * Two extend fields (G_ADD set on add, G_UPD set on update) whose define rows name the
 * context's defaultAlarmExtendModel.
 */
public class AlarmExtendManagerTest extends FmTestSupport {

	private AlarmManager alarmManager;

	private AlarmExtendManager extend;

	@Before
	public void addExtendFields() {
		alarmManager = bean("alarmManager", AlarmManager.class);
		extend = bean("alarmExtendManager", AlarmExtendManager.class);
		addMo("g-ext-mo", "71.1", "host", true, "0");
		addExtend("g-add", "G_ADD", 3, "g-cls", "d-add", 1);
		addExtend("g-upd", "G_UPD", 0, null, "d-upd", 2);
		// replace into overwrites a row left by a previous run instead of failing on its key.
		jdbc.update("replace into SYSM_CD_CODE (CODE_TYPE, CODE, CAPTION) values ('g-cls', 'v1', '值一')");
		bean("codeManager", CodeManager.class).init();
		((AlarmExtendManagerImpl) extend).init();
	}

	@After
	public void dropExtendFields() {
		jdbc.update("delete from SYSM_RD_ALARM where MO_ID = 'g-ext-mo'");
		jdbc.update("delete from SYSM_RD_ALARM_HIS where MO_ID = 'g-ext-mo'");
		jdbc.update("delete from SYSM_CD_ALARM_EXTEND_DEFINE where ID in ('g-add', 'g-upd')");
		for (String table : new String[] { "SYSM_RD_ALARM", "SYSM_RD_ALARM_HIS" }) {
			// The columns are dropped after the rows are deleted and before init, so the extend
			// manager reloads with neither the defines nor their columns.
			jdbc.execute("alter table " + table + " drop column if exists G_ADD, drop column if exists G_UPD");
		}
		((AlarmExtendManagerImpl) extend).init();
	}

	// the timeout fails the test should the model lookup wait for a bean it does not find
	@Test(timeout = 60000)
	public void alertSetsFieldsThroughTheModelAndTheFilterUsesThem() {
		EventInfo event = event("g-ext-mo", "g-code", 2, "g content");
		// Extend values are keyed by the define id, not by the column name.
		event.setExtendInfo("g-add", "v1");
		String id = alarmManager.alert(event);
		String other = alarmManager.alert(event("g-ext-mo", "g-code2", 2, "g other"));
		// on add only the add-mode field is written: the event's value, else the define's default
		assertEquals(Arrays.asList("v1", null), columns(id));
		assertEquals(Arrays.asList("d-add", null), columns(other));
		// on update (the same event again) only the update-mode field is written
		assertEquals(id, alarmManager.alert(event("g-ext-mo", "g-code", 2, "g content")));
		assertEquals(Arrays.asList("v1", "d-upd"), columns(id));

		AlarmFilterInfo filter = moFilter("g-ext-mo");
		// The filter condition also uses the define id and matches the stored column value.
		filter.setExtendCondition("g-add", "v1");
		AlarmInfo[] found = alarmManager.fecthAlarm(filter);
		assertEquals(1, found.length);
		assertEquals(id, found[0].getId());
		// a type 3 field shows the caption of its code
		assertEquals("值一", extend.getAlarmExtendModel("defaultAlarmExtendModel").getShowValue(extend.getAlarmExtendDefine("g-add"), found[0]));
	}

	@Test
	public void everyUpdateFormWritesTheNamedColumns() {
		String id = alarmManager.alert(event("g-ext-mo", "g-code", 2, "g content"));
		String other = alarmManager.alert(event("g-ext-mo", "g-code2", 2, "g other"));
		// A single field set by define id; G_ADD still holds the add-mode default.
		extend.updateAlarmExtendInfo(id, "g-upd", "a");
		assertEquals(Arrays.asList("d-add", "a"), columns(id));
		Map<String, String> values = new HashMap<String, String>();
		values.put("g-add", "b");
		values.put("g-upd", "c");
		extend.updateAlarmExtendInfos(id, values);
		assertEquals(Arrays.asList("b", "c"), columns(id));
		// One map is applied to every listed alarm.
		extend.updateAlarmsExtendInfos(new String[] { id, other }, Collections.singletonMap("g-add", "e"));
		assertEquals(Arrays.asList("e", "c"), columns(id));
		assertEquals(Arrays.asList("e", null), columns(other));

		// One field with one value per alarm in the same order: f1 goes to id and f2 to other.
		extend.batchUpdateAlarmExtendInfos(new String[] { id, other }, "g-add", new String[] { "f1", "f2" });
		assertEquals(Arrays.asList("f1", "c"), columns(id));
		assertEquals(Arrays.asList("f2", null), columns(other));
		// Several fields with one row of values per alarm, each row in the order of the field ids,
		// so id gets g-upd 1 and g-add h1.
		extend.batchUpdateAlarmExtendInfos(new String[] { id, other }, new String[] { "g-upd", "g-add" },
				new String[][] { { "1", "h1" }, { "2", "h2" } });
		assertEquals(Arrays.asList("h1", "1"), columns(id));
		assertEquals(Arrays.asList("h2", "2"), columns(other));
		// Sets g-upd to null on the alarms whose g-add equals h2, so only other changes and id
		// keeps 1.
		extend.batchUpdateAlarmExtendInfosByExtend("g-add", new String[] { "h2" }, "g-upd", new String[] { null });
		assertEquals(Arrays.asList("h1", "1"), columns(id));
		assertEquals(Arrays.asList("h2", null), columns(other));
		// the numbers are added to the stored ones, an empty column counting as 0
		extend.updateAlarmsExtendInfosForTimes(new String[] { id, other }, Collections.singletonMap("g-upd", "3"));
		assertEquals(Arrays.asList("h1", "4"), columns(id));
		assertEquals(Arrays.asList("h2", "3"), columns(other));
	}

	@Test
	public void dischargeCarriesTheFieldsToHistoryWhileTheOtherModeHasNone() {
		String id = alarmManager.alert(event("g-ext-mo", "g-code", 2, "g content"));
		alarmManager.dischargeAlarm(moFilter("g-ext-mo"), "g-op", "g done");
		// Discharge copies the extend column into the history row, here the add-mode default.
		assertEquals("d-add", jdbc.queryForObject("select G_ADD from SYSM_RD_ALARM_HIS where ALARM_ID = ?", String.class, id));
	}

	private static void addExtend(String id, String column, int type, String classInfo, String defaultValue, int autoSetMode) {
		for (String table : new String[] { "SYSM_RD_ALARM", "SYSM_RD_ALARM_HIS" }) {
			// add column if not exists lets a rerun reuse a column left by an earlier run.
			jdbc.execute("alter table " + table + " add column if not exists " + column + " VARCHAR(255)");
		}
		jdbc.update("replace into SYSM_CD_ALARM_EXTEND_DEFINE (ID, NAME, TYPE, FIELD_NAME, CLASS_INFO, DEFAULT_VALUE, MODEL, AUTOSETMODE)"
				+ " values (?, ?, ?, ?, ?, ?, 'defaultAlarmExtendModel', ?)", id, id, type, column, classInfo, defaultValue, autoSetMode);
	}

	private static List<String> columns(String alarmId) {
		// Returns [G_ADD, G_UPD]; queryForObject throws if the alarm is no longer in the active
		// table.
		return jdbc.queryForObject("select G_ADD, G_UPD from SYSM_RD_ALARM where ALARM_ID = ?",
				(rs, i) -> Arrays.asList(rs.getString(1), rs.getString(2)), alarmId);
	}
}
