/*
 * Finds, in a single query, the distinct groups that contain any of the given users; setDataSource
 * must be called before fetchGroupByUserId.
 */
package com.ai.toptea.sysm.auc.domain.impl;

import com.ai.toptea.sysm.auc.domain.GroupInfo;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads group membership from SYSM_RD_GROUP_USER.
 */
public class UserGroupManager {

	private JdbcTemplate jdbcTemplate;

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * The groups holding any of the users, empty if there are none.
	 */
	public GroupInfo[] fetchGroupByUserId(String[] userIds) {
		// Returns early because the loop below would otherwise leave the in list with no
		// placeholders.
		if (userIds.length == 0) {
			return new GroupInfo[0];
		}
		StringBuilder sql = new StringBuilder("select distinct GROUP_ID from SYSM_RD_GROUP_USER where USER_ID in (");
		for (int i = 0; i < userIds.length; i++) {
			// One placeholder per user, e.g. three users give "in (?,?,?)", bound in the same
			// order as userIds.
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(")");
		// The cast passes userIds as the varargs bind values, not as one single argument.
		List<GroupInfo> groups = jdbcTemplate.query(sql.toString(), (rs, i) -> new GroupInfo(rs.getString("GROUP_ID")), (Object[]) userIds);
		return groups.toArray(new GroupInfo[groups.size()]);
	}
}
