/*
 * Covers the alarm code manager. Codes saved or removed through it are checked against
 * SYSM_CD_ALARM_CODE and its cache, and an alert with an unknown code registers a new one. Advices
 * are chosen by source, code and content pattern, and messages on sysmgr.alarmCode drop a cached
 * code or put it back.
 */
package com.ai.toptea.sysm.fm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.AlarmCodeInfo;
import com.ai.toptea.sysm.fm.AlarmCodeManager;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.FmTestSupport;
import com.ai.toptea.sysm.msg.MessageCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Alarm codes and advices, registered from alarms and kept in step through messages.
 */
public class AlarmCodeManagerTest extends FmTestSupport {

	private final AlarmCodeManager codes = bean("alarmCodeManager", AlarmCodeManager.class);

	/** Unique per run: registered codes stay in the table and in the cache. */
	private final String code = "f-code-" + System.nanoTime();

	/**
	 * saveOrUpdateAlarmCode gives the object its id, which is read afterwards through getId; every
	 * code saved here shares the run's code value.
	 */
	private AlarmCodeInfo save(String source, String pattern, String advice) {
		AlarmCodeInfo info = new AlarmCodeInfo();
		info.setSource(source);
		info.setCode(code);
		info.setPattern(pattern);
		info.setAdvice(advice);
		codes.saveOrUpdateAlarmCode(info);
		return info;
	}

	private String advice(String id) {
		return jdbc.queryForObject("select ADVICE from SYSM_CD_ALARM_CODE where ID = ?", String.class, id);
	}

	private int rows(String id) {
		return jdbc.queryForObject("select count(*) from SYSM_CD_ALARM_CODE where ID = ?", Integer.class, id);
	}

	@Test
	public void codesAreKeptAndRegistered() {
		addMo("f-code", "70.81", "f-host", true, "0");
		// .*disk.* matches any content that contains disk, such as "disk full" below.
		AlarmCodeInfo info = save("f-src", ".*disk.*", "清理磁盘");
		assertEquals("清理磁盘", advice(info.getId()));
		assertSame(info, codes.getAlarmCode(info.getId()));
		assertTrue(codes.findAllAlarmCodes().contains(info));
		// the forecast cache holds only the codes of its own table
		assertFalse(bean("forecastCodeManager", AlarmCodeManager.class).findAllAlarmCodes().contains(info));
		info.setAdvice("扩容");
		codes.saveOrUpdateAlarmCode(info);
		assertEquals("扩容", advice(info.getId()));
		assertTrue(codes.getAlarmAdvices("f-src", code, "disk full").contains(info));

		// Removal clears both the row and the cached entry, which leaves the code unknown to the
		// alert that follows.
		codes.removeAlarmCode(info.getId());
		assertEquals(0, rows(info.getId()));
		assertNull(codes.getAlarmCode(info.getId()));

		// An alert with a code the manager no longer knows registers a new code, described by the
		// alarm content and given the event's source (test), plus an SYSM_RD_ALARM_REF row that
		// ties the object and its type to it.
		bean("alarmManager", AlarmManager.class).alert(event("f-code", code, 1, "f-new fault"));
		AlarmCodeInfo registered = (AlarmCodeInfo) codes.getAlarmAdvices("test", code, "anything").get(0);
		assertTrue(registered.getDescription().startsWith("f-new fault"));
		assertEquals(1, rows(registered.getId()));
		assertEquals(1, jdbc.queryForObject("select count(*) from SYSM_RD_ALARM_REF where MO_ID = 'f-code' and TYPE = 'f-host' and SOURCE = 'test' and CODE = ?",
				Integer.class, code).intValue());
		List<AlarmCodeInfo> byType = new ArrayList<AlarmCodeInfo>();
		List<AlarmCodeInfo> byMo = new ArrayList<AlarmCodeInfo>();
		// Looked up by the object's path 70.81, the registered code shows up in the per-object
		// list.
		codes.fetchAlarmCodes(new String[] { "70.81" }, byType, byMo);
		assertTrue(byMo.contains(registered));

		AlarmInfo threshold = new AlarmInfo();
		threshold.setMoId("f-code");
		threshold.setSource("threshold-checker");
		threshold.setCode(code);
		codes.registerAlarmCodes(new AlarmInfo[] { threshold });
		// Registering an alarm from the threshold-checker source yields no advice for that source.
		assertEquals(0, codes.getAlarmAdvices("threshold-checker", code, null).size());
	}

	@Test
	public void invalidPatternGivesNoAdvice() {
		AlarmCodeInfo bad = save("f-src", "disk(", "检查");
		try {
			// A pattern that is not a valid regular expression gives no advice rather than an
			// exception.
			assertEquals(0, codes.getAlarmAdvices("f-src", code, "disk(").size());
		} finally {
			codes.removeAlarmCode(bad.getId());
		}
	}

	@Test
	public void advicesMatchSourceCodeAndPattern() {
		// With no source and no pattern, this advice applies to every alarm with this code.
		AlarmCodeInfo base = save(null, null, "通用");
		AlarmCodeInfo disk = save("f-src", "disk.*", "磁盘");
		AlarmInfo alarm = new AlarmInfo();
		alarm.setSource("f-other");
		alarm.setCode(code);
		alarm.setContent("disk full");
		// Source f-other with "disk full" gets only the general advice, since the disk advice is
		// tied to f-src.
		assertEquals(1, codes.getAlarmAdvices(alarm).size());
		assertTrue(codes.getAlarmAdvices("f-src", code, "disk full").contains(disk));
		// The pattern has to match the whole content: "full disk" does not start with disk, so
		// only the general advice is left.
		assertEquals(1, codes.getAlarmAdvices("f-src", code, "full disk").size());
		assertEquals(0, codes.getAlarmAdvices("f-src", "f-code-none", "disk full").size());
		try {
			// A general advice cannot be removed; the call throws BaseException and the row stays.
			codes.removeAlarmCode(base.getId());
			fail("a base advice is removed");
		} catch (BaseException e) {
			assertEquals(1, rows(base.getId()));
		}

		MessageCenter messages = bean("messageCenter", MessageCenter.class);
		// Type "2" with the id drops the code from the cache, and type "1" with the object puts
		// that same object back.
		messages.publishMessage("sysmgr.alarmCode", "2", base.getId());
		assertNull(codes.getAlarmCode(base.getId()));
		messages.publishMessage("sysmgr.alarmCode", "1", base);
		assertSame(base, codes.getAlarmCode(base.getId()));
	}
}
