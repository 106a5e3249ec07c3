/*
 * Tests the alarm track manager: saving tracks of alarm g-trk and reading them back newest first,
 * by operation and by page. Also checks the clear tracks a discharge writes, the track a recovery
 * of an ignored alarm writes, and the registration of custom operation names alongside the
 * existing ones.
 */
package com.ai.toptea.sysm.fm.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.FmTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The tracks of alarm g-trk, and those a discharge writes.
 */
public class AlarmTrackManagerTest extends FmTestSupport {

	private final AlarmTrackManager tracks = bean("alarmTrackManager", AlarmTrackManager.class);

	@Test
	public void tracksAreSavedAndReadBackNewestFirst() {
		// Removing earlier tracks of g-trk first keeps the counts and lists exact.
		jdbc.update("delete from SYSM_RD_ALARM_TRACK where ALARM_ID = 'g-trk'");
		tracks.saveAlarmTrack(track(29, "one"));
		// Saved last, "three" has the newest record time and so comes first.
		tracks.saveAlarmTrack(Arrays.asList(track(40, "two"), track(29, "three")));

		assertEquals(Arrays.asList("three", "two", "one"), remarks(tracks.getAlarmTrack("g-trk")));
		// Filtering by 29 gives three and one; -1 is expected to apply no filter.
		assertEquals(Arrays.asList("three", "one"), remarks(tracks.getAlarmTrack("g-trk", 29)));
		assertEquals(Arrays.asList("three", "two", "one"), remarks(tracks.getAlarmTrack("g-trk", -1)));
		// Pages seem to be numbered from 1: of [three, one], page 2 of size 1 is [one]. Of [three,
		// two, one], page 2 of size 2 is [one]. Page 3 of size 2 is past the end and gives null,
		// not an empty list.
		assertEquals(Arrays.asList("one"), remarks(tracks.getAlarmTrack("g-trk", 29, 2, 1)));
		assertEquals(Arrays.asList("one"), remarks(tracks.getAlarmTrack("g-trk", -1, 2, 2)));
		assertNull(tracks.getAlarmTrack("g-trk", -1, 3, 2));
		assertEquals(3, tracks.getAlarmTrackCount("g-trk", -1));
		assertEquals(2, tracks.getAlarmTrackCount("g-trk", 29));
	}

	@Test
	public void dischargeWritesOneClearTrackPerAlarm() {
		AlarmManager alarmManager = bean("alarmManager", AlarmManager.class);
		addMo("g-trk-mo", "78.1", "host", true, "0");
		// Both alarms are cleared through one filter, and each is expected to get exactly one
		// track of operation 50 carrying the operator and remark given.
		String[] ids = { alarmManager.alert(event("g-trk-mo", "g-a", 2, "g a")), alarmManager.alert(event("g-trk-mo", "g-b", 2, "g b")) };
		alarmManager.dischargeAlarm(moFilter("g-trk-mo"), "g-op", "g 清除");
		for (String id : ids) {
			List<AlarmTrackInfo> cleared = tracks.getAlarmTrack(id, 50);
			assertEquals(1, cleared.size());
			assertEquals("g-op", cleared.get(0).getOperatorId());
			assertEquals("g 清除", cleared.get(0).getRemark());
		}
	}

	@Test
	public void aRecoveryTrackIsNamedAfterTheTypeItChanged() {
		AlarmManager alarmManager = bean("alarmManager", AlarmManager.class);
		// The alarm is raised on an object added with false and "e-ignore". The track of operation
		// 60 that recovery writes has an attribute that indexes ATTRIBUTE_NAMES.
		addMo("g-trk-ign", "78.2", "host", false, "e-ignore");
		String id = alarmManager.alert(event("g-trk-ign", "g-i", 2, "g ignored"));
		alarmManager.recoverIgnoreAlarm(new String[] { id }, "g-op");
		AlarmTrackInfo recovered = tracks.getAlarmTrack(id, 60).get(0);
		assertEquals("类型", AlarmTrackInfo.ATTRIBUTE_NAMES[recovered.getAttribute()]);
	}

	@Test
	public void customOperationsJoinButDoNotReplaceTheOperationMap() {
		// The new code 9707 gets the name given, while the name already registered for 50 is kept.
		tracks.registerCustomOperation(9707, "g 自定义");
		tracks.registerCustomOperation(50, "g 其他");
		assertEquals("g 自定义", tracks.getAllOperations().get(9707));
		assertEquals("清除", tracks.getAllOperations().get(50));
	}

	/**
	 * A g-trk track stamped with the current time, so the save order decides the newest-first
	 * order.
	 */
	private static AlarmTrackInfo track(int operation, String remark) {
		AlarmTrackInfo track = new AlarmTrackInfo();
		track.setAlarmId("g-trk");
		track.setRecordTime(new Date());
		track.setOperation(operation);
		track.setRemark(remark);
		return track;
	}

	private static List<String> remarks(List<AlarmTrackInfo> tracks) {
		List<String> remarks = new ArrayList<String>();
		for (AlarmTrackInfo track : tracks) {
			remarks.add(track.getRemark());
		}
		return remarks;
	}
}
