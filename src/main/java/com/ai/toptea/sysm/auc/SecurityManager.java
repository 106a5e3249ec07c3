package com.ai.toptea.sysm.auc;

import java.util.Collection;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads the roles granted to users (SYSM_RD_AUTHORIZATION) and the privileges of roles
 * (SYSM_RD_PRIVILEGE).
 */
public class SecurityManager {

	private JdbcTemplate jdbcTemplate;

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * The grants of the user, empty if there are none.
	 */
	public Collection<AuthorizationInfo> listAuthorizations(String userId) {
		return jdbcTemplate.query("select ID, USER_ID, ROLE_ID from SYSM_RD_AUTHORIZATION where USER_ID=?",
				(rs, i) -> new AuthorizationInfo(rs.getString("ID"), rs.getString("USER_ID"), rs.getString("ROLE_ID")), userId);
	}

	/**
	 * The privileges of the role, empty if there are none. The ";"-joined INCLUDES and EXCLUDES
	 * become arrays, empty for no paths.
	 */
	public Collection<PrivilegeInfo> listPrivileges(String roleId) {
		return jdbcTemplate.query("select ID, DOMAIN_NAME, OPERATIONS, INCLUDES, EXCLUDES from SYSM_RD_PRIVILEGE where ROLE_ID=?",
				(rs, i) -> new PrivilegeInfo(rs.getString("ID"), rs.getString("DOMAIN_NAME"), rs.getString("OPERATIONS"),
						_split(rs.getString("INCLUDES")), _split(rs.getString("EXCLUDES"))), roleId);
	}

	private static String[] _split(String paths) {
		return paths == null || paths.length() == 0 ? new String[0] : paths.split(";");
	}
}
