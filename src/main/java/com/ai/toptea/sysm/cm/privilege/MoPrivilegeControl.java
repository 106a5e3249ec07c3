package com.ai.toptea.sysm.cm.privilege;

import com.ai.toptea.sysm.auc.AuthorizationInfo;
import com.ai.toptea.sysm.auc.PrivilegeInfo;
import com.ai.toptea.sysm.auc.SecurityManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the SQL condition that limits rows to the tree paths a user may read, from the
 * managed-object privileges of the user's roles.
 */
public class MoPrivilegeControl {

	private static final String MO_DOMAIN = "被管对象域";

	private SecurityManager securityManager;

	public void setSecurityManager(SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	/**
	 * An SQL condition on pathColumn (a dotted path) that holds for the paths the user may read
	 * and that lie within includePaths (if any) and outside excludePaths (if any). A path may be
	 * read if a privilege of the managed-object domain with operation "*" or "r" of one of the
	 * user's roles includes it or a path above it and excludes neither. No such privilege gives
	 * "1=0". The bind values are appended to params in placeholder order; moIdColumn is not used.
	 */
	public String getPrivilegeSQLByUser(String userId, String[] includePaths, String[] excludePaths, List<Object> params, String moIdColumn, String pathColumn) {
		StringBuilder sql = new StringBuilder();
		for (AuthorizationInfo authorization : securityManager.listAuthorizations(userId)) {
			for (PrivilegeInfo privilege : securityManager.listPrivileges(authorization.getRoleId())) {
				String operations = privilege.getOperations();
				if (!MO_DOMAIN.equals(privilege.getDomainName()) || operations == null
						|| (operations.indexOf('*') == -1 && operations.indexOf('r') == -1) || privilege.getIncludes().length == 0) {
					continue;
				}
				sql.append(sql.length() == 0 ? "(" : " or (");
				_appendPaths(sql, params, pathColumn, _toDotPaths(privilege.getIncludes()));
				if (privilege.getExcludes().length > 0) {
					sql.append(" and not ");
					_appendPaths(sql, params, pathColumn, _toDotPaths(privilege.getExcludes()));
				}
				sql.append(")");
			}
		}
		if (sql.length() == 0) {
			return "1=0";
		}
		sql.insert(0, "((").append(")");
		if (includePaths != null && includePaths.length > 0) {
			sql.append(" and ");
			_appendPaths(sql, params, pathColumn, includePaths);
		}
		if (excludePaths != null && excludePaths.length > 0) {
			sql.append(" and not ");
			_appendPaths(sql, params, pathColumn, excludePaths);
		}
		return sql.append(")").toString();
	}

	/**
	 * "/1/2" becomes "1.2", and "/" the empty root path.
	 */
	private static String[] _toDotPaths(String[] paths) {
		String[] dotPaths = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			dotPaths[i] = StringUtils.strip(paths[i], "/").replace('/', '.');
		}
		return dotPaths;
	}

	/**
	 * Appends "(c = ? or c like ? or ...)", matching each path and the paths below it; the
	 * empty root path matches everything.
	 */
	private static void _appendPaths(StringBuilder sql, List<Object> params, String pathColumn, String[] paths) {
		sql.append("(");
		for (int i = 0; i < paths.length; i++) {
			if (i != 0) {
				sql.append(" or ");
			}
			if (paths[i].length() == 0) {
				sql.append("1=1");
			} else {
				sql.append(pathColumn).append(" = ? or ").append(pathColumn).append(" like ?");
				params.add(paths[i]);
				params.add(paths[i] + ".%");
			}
		}
		sql.append(")");
	}
}
