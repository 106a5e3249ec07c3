/*
 * Integration tests for the alarm view manager that run against real tables through the shared
 * jdbc template. Setup deletes every view and authorization row owned by ids starting with "g-",
 * upserts three users and reloads the manager. Each test then creates views through the manager,
 * changes them with the caller's operator id, and asserts on the reloaded state.
 */
package com.ai.toptea.sysm.fm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.toptea.sysm.fm.FmTestSupport;
import com.ai.toptea.sysm.fm.util.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Views of users g-u1 (张三), g-u2 (李四) and g-u3 (王五); each check reloads the views
 * from the database first, so it sees what was stored.
 */
public class AlarmViewManagerTest extends FmTestSupport {

	private final AlarmViewManagerImpl views = bean("alarmViewManager", AlarmViewManagerImpl.class);

	@Before
	public void clearViews() {
		// Authorization rows go first because their subselect finds view ids through the view rows
		// that the next statement deletes.
		jdbc.update("delete from SYSM_CD_ALARM_CUSTOM_VIEW_AUTH where VIEW_ID in (select ID from SYSM_CD_ALARM_CUSTOM_VIEW where OWNER_ID like 'g-%')");
		jdbc.update("delete from SYSM_CD_ALARM_CUSTOM_VIEW where OWNER_ID like 'g-%'");
		// Replace makes the insert repeatable across runs; the user names also decide the owner
		// order asserted for getAllAlarmViews.
		jdbc.update("replace into SYSM_RD_USER (ID, NAME) values ('g-u1', '张三'), ('g-u2', '李四'), ('g-u3', '王五')");
		// Reload so views cached from an earlier test are dropped along with their rows.
		views.init();
	}

	@Test
	public void viewsAreStoredChangedAndListedInOrder() {
		AlarmView mine = view("g-u1", "乙视图");
		AlarmView second = view("g-u1", "甲视图");
		AlarmView theirs = view("g-u2", "丙视图");
		AlarmView gone = view("g-u2", "戊视图");
		mine.setName("丁视图");
		mine.setModifyTime(new Date());
		views.modifyAlarmView(mine);
		views.setAlarmViewStatus(second.getId(), AlarmView.STATUS_DISABLE, "g-u1");
		views.changeAlarmViewOwner(theirs.getId(), "g-u3", "g-u2");
		views.deleteAlarmView(gone.getId(), "g-u2");

		views.init();
		assertEquals("丁视图", views.getAlarmViewById(mine.getId()).getName());
		assertEquals(AlarmView.STATUS_DISABLE, views.getAlarmViewById(second.getId()).getStatus());
		assertNull(views.getAlarmViewById(gone.getId()));
		// The disabled view still shows in its owner's list, and the view handed to g-u3 no longer
		// belongs to g-u2.
		assertEquals(Arrays.asList("丁视图", "甲视图"), names(views.getAlarmViewsByOwner("g-u1")));
		assertEquals(Arrays.asList("丙视图"), names(views.getAlarmViewsByOwner("g-u3")));
		// by owner name (王五 before 张三 in pinyin), then by view name
		assertEquals(Arrays.asList("丙视图", "丁视图", "甲视图"), names(ours(views.getAllAlarmViews())));
	}

	@Test
	public void authorizedUsersSeeActiveViewsAfterTheirOwn() {
		AlarmView mine = view("g-u1", "乙视图");
		AlarmView theirs = view("g-u2", "丙视图");
		AlarmViewAuthorization auth = new AlarmViewAuthorization();
		auth.setViewId(theirs.getId());
		auth.setAllowPerson(new String[] { "g-u3", "g-u1" });
		auth.setOperatorId("g-u2");
		auth.setOperationTime(new Date());
		views.addAlarmViewAuthorization(auth);

		views.init();
		// Owner gets 0, a user named in the authorization gets 1, and anyone else gets 2, even for
		// a view they could otherwise see.
		assertEquals(0, views.checkUserPrivilege(theirs, "g-u2"));
		assertEquals(1, views.checkUserPrivilege(theirs, "g-u3"));
		assertEquals(2, views.checkUserPrivilege(mine, "g-u3"));
		// A user's own views come before views shared with them.
		assertEquals(Arrays.asList("乙视图", "丙视图"), names(views.getAlarmViewsByUser("g-u1")));

		views.setAlarmViewStatus(theirs.getId(), AlarmView.STATUS_DISABLE, "g-u2");
		auth.setAllowPerson(new String[] { "g-u3" });
		views.modifyAlarmViewAuthorization(auth);
		views.init();
		// Disabling hides a shared view from authorized users, and a user left with no views gets
		// null rather than an empty list; the owner still sees it.
		assertNull(views.getAlarmViewsByUser("g-u3"));
		assertEquals(Arrays.asList("乙视图"), names(views.getAlarmViewsByUser("g-u1")));
		assertEquals(Arrays.asList("丙视图"), names(views.getAlarmViewsByUser("g-u2")));

		views.setAlarmViewStatus(theirs.getId(), AlarmView.STATUS_ACTIVE, "g-u2");
		views.removeAlarmViewAuthorization(theirs.getId(), "g-u2");
		views.init();
		assertNull(views.getAlarmViewAuthorizationByView(theirs.getId()));
		// Reactivating does not bring access back once the authorization is removed.
		assertNull(views.getAlarmViewsByUser("g-u3"));
	}

	@Test
	public void callerReadsSuccessAndRefusal() {
		AlarmView mine = view("g-u1", "乙视图");
		OperationResult done = views.setAlarmViewStatus(mine.getId(), AlarmView.STATUS_DISABLE, "g-u1");
		assertEquals(1, done.getResult());
		// An empty operator id is refused with a message, and an unknown view id also yields 0.
		OperationResult refused = views.setAlarmViewStatus(mine.getId(), AlarmView.STATUS_ACTIVE, "");
		assertEquals(0, refused.getResult());
		assertEquals("操作人为空", refused.getMessage());
		assertEquals(0, views.setAlarmViewStatus("g-none", AlarmView.STATUS_ACTIVE, "g-u1").getResult());
	}

	/** A view created by the manager. */
	private AlarmView view(String owner, String name) {
		AlarmView view = new AlarmView();
		view.setOwnerId(owner);
		view.setName(name);
		view.setCreateTime(new Date());
		view.setAlarmPageSize(0);
		// The manager sets the id on the passed object, which the tests read afterwards.
		views.createAlarmView(view);
		return view;
	}

	/**
	 * Keeps only this test's owners, because getAllAlarmViews also returns views stored by other
	 * owners.
	 */
	private static List<AlarmView> ours(List<AlarmView> views) {
		List<AlarmView> ours = new ArrayList<AlarmView>();
		for (AlarmView view : views) {
			if (view.getOwnerId().startsWith("g-")) {
				ours.add(view);
			}
		}
		return ours;
	}

	private static List<String> names(List<AlarmView> views) {
		List<String> names = new ArrayList<String>();
		for (AlarmView view : views) {
			names.add(view.getName());
		}
		return names;
	}
}
