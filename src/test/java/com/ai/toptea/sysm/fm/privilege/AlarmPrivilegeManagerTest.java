/*
 * Tests the path privileges built for a user from role privilege rows, read through toString. The
 * output is "[userId] : user", then one line per group: an include y(...) followed by its excludes
 * n(...), with "/" shown as ".". Rows are changed straight in the tables, and the cached result
 * stays the same until a matching security event is published on topic "security".
 */
package com.ai.toptea.sysm.fm.privilege;

import static org.junit.Assert.assertEquals;

import com.ai.toptea.sysm.auc.AuthorizationInfo;
import com.ai.toptea.sysm.auc.PrivilegeInfo;
import com.ai.toptea.sysm.auc.SecurityEventObject;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.FmTestSupport;

import org.junit.Test;

/**
 * Path privileges of users g-user and g-user2 from the roles the security service grants.
 */
public class AlarmPrivilegeManagerTest extends FmTestSupport {

	private final AlarmPrivilegeManager privileges = bean("alarmPrivilegeManager", AlarmPrivilegeManager.class);

	private final TopicEventCenter events = bean("eventCenter", TopicEventCenter.class);

	@Test
	public void privilegesAreCachedUntilASecurityEvent() {
		// g-p1 grants two includes with one exclude under the first; the other two rows are left
		// out, as the result shows.
		grant("g-user", "g-role", "('g-p1', 'g-role', '被管对象域', 'r', '/73/1;/73/9', '/73/1/2'),"
				+ " ('g-p2', 'g-role', '被管对象域', 'w', '/74', null), ('g-p3', 'g-role', '其他域', '*', '/75', null)");
		// only readable privileges of the managed-object domain count
		assertEquals("[userId] : g-user\ny(.73.1) n(.73.1.2)\ny(.73.9)", privileges.getPrivilegeByUserId("g-user").toString());

		jdbc.update("update SYSM_RD_PRIVILEGE set EXCLUDES = null where ID = 'g-p1'");
		// Clearing the exclude in the table alone changes nothing, as the user's privileges are
		// still cached.
		assertEquals("[userId] : g-user\ny(.73.1) n(.73.1.2)\ny(.73.9)", privileges.getPrivilegeByUserId("g-user").toString());
		// A security event of kind 4 carrying g-p1 refreshes the cache, and the exclude is gone.
		events.publishEvent("security", new SecurityEventObject(this, 4, new PrivilegeInfo("g-p1", "被管对象域", "r", null, null)));
		assertEquals("[userId] : g-user\ny(.73.1)\ny(.73.9)", privileges.getPrivilegeByUserId("g-user").toString());

		// Operations "*" make g-p2 count after an event of kind 6 with the user's authorization,
		// adding /74.
		jdbc.update("update SYSM_RD_PRIVILEGE set OPERATIONS = '*' where ID = 'g-p2'");
		events.publishEvent("security", new SecurityEventObject(this, 6, new AuthorizationInfo("g-auth-g-user", "g-user", "g-role")));
		assertEquals("[userId] : g-user\ny(.73.1)\ny(.73.9)\ny(.74)", privileges.getPrivilegeByUserId("g-user").toString());

		// With a null first argument, the control returns "*" for this user.
		assertEquals("*", bean("alarmPrivilegeControl", AlarmPrivilegeControl.class).getAlarmPrivilege(null, "g-user"));
	}

	@Test
	public void requestedPathsAreCutToTheUsersOwn() {
		grant("g-user2", "g-role2", "('g-p4', 'g-role2', '被管对象域', '*', '/76/1', '/76/1/2'), ('g-p5', 'g-role2', '被管对象域', 'r', '/76/1/2/3', null)");
		// an include of one role under an exclude of another stays a group of its own
		assertEquals("[userId] : g-user2\ny(.76.1) n(.76.1.2)\ny(.76.1.2.3)", privileges.getPrivilegeByUserId("g-user2").toString());
		// Requested includes are cut to what the user holds: /76/1/4 is kept, with the requested
		// exclude under it, and /77 is dropped.
		assertEquals("[userId] : g-user2\ny(.76.1.4) n(.76.1.4.5)",
				privileges.getPrivilegeByUserId("g-user2", new String[] { "/76/1/4", "/77" }, new String[] { "/76/1/4/5" }).toString());
		// excludes alone apply to all the user may see
		assertEquals("[userId] : g-user2\ny(.76.1) n(.76.1.2) n(.76.1.6)\ny(.76.1.2.3)",
				privileges.getPrivilegeByUserId("g-user2", null, new String[] { "/76/1/6" }).toString());
		// A requested path that lies under the user's exclude /76/1/2, and outside /76/1/2/3,
		// leaves no group.
		assertEquals("[userId] : g-user2", privileges.getPrivilegeByUserId("g-user2", new String[] { "/76/1/2/4" }, null).toString());
	}

	@Test
	public void aReIncludeUnderAnExcludeStaysAfterADeeperExclude() {
		// /79/1/2/1 is re-included under the exclude /79/1/2 and keeps its own deeper exclude;
		// /79/1/2/3 forms a separate group.
		grant("g-user3", "g-role3", "('g-p6', 'g-role3', '被管对象域', 'r', '/79/1;/79/1/2/1;/79/1/2/3', '/79/1/2;/79/1/2/1/5')");
		assertEquals("[userId] : g-user3\ny(.79.1) n(.79.1.2)\ny(.79.1.2.1) n(.79.1.2.1.5)\ny(.79.1.2.3)",
				privileges.getPrivilegeByUserId("g-user3").toString());
	}

	/** Grants the user one role with the privilege rows given, and drops what is cached for the user. */
	private void grant(String user, String role, String privilegeRows) {
		// Old rows of the user and role are deleted first, so reruns do not add duplicates;
		// privilegeRows is SQL values text spliced into the insert, and an event of kind 7
		// follows.
		jdbc.update("delete from SYSM_RD_AUTHORIZATION where USER_ID = ?", user);
		jdbc.update("delete from SYSM_RD_PRIVILEGE where ROLE_ID = ?", role);
		jdbc.update("insert into SYSM_RD_AUTHORIZATION (ID, USER_ID, ROLE_ID) values (?, ?, ?)", "g-auth-" + user, user, role);
		jdbc.update("insert into SYSM_RD_PRIVILEGE (ID, ROLE_ID, DOMAIN_NAME, OPERATIONS, INCLUDES, EXCLUDES) values " + privilegeRows);
		events.publishEvent("security", new SecurityEventObject(this, 7, new AuthorizationInfo("g-auth-" + user, user, role)));
	}
}
