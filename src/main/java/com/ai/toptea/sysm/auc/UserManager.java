package com.ai.toptea.sysm.auc;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads users and their administrator flag from SYSM_RD_USER.
 */
public class UserManager {

	private JdbcTemplate jdbcTemplate;

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * The user, null if there is none with the id.
	 */
	public User getUser(String userId) {
		List<User> users = jdbcTemplate.query("select NAME from SYSM_RD_USER where ID=?", (rs, i) -> new User(rs.getString("NAME")), userId);
		return users.isEmpty() ? null : users.get(0);
	}

	public boolean isAdmin(String userId) {
		return jdbcTemplate.queryForObject("select count(*) from SYSM_RD_USER where ID=? and IS_ADMIN=1", Integer.class, userId) > 0;
	}
}
