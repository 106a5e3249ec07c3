/*
 * Rewrites the path prefix of alarm rows for MySQL, in the table chosen by _getAlarmTable from
 * mode, type and state. Both overloads build the same UPDATE: a row whose path equals oldPath, or
 * starts with oldPath followed by a dot, gets that prefix replaced by newPath, and its suffix is
 * kept. A positive day limits the update to recent alarms. The single overload runs one update,
 * while the map overload queues one batch entry per pair on a shared statement. Errors are logged
 * rather than thrown, and resources are closed in finally.
 */
package com.ai.toptea.sysm.fm.path;

import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.Map;

/**
 * 告警路径管理器（MySQL）
 *
 */
public class AlarmPathManagerMySQLImpl extends AlarmPathManagerImpl {

	@Override
	public void updateAlarmPath(String oldPath, String newPath, int mode,
			int type, int state, int day) {
		
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("更新告警路径 [mode] : ").append(mode)
					.append(", [type] : ").append(type).append(", [state] : ")
					.append(state).append(", [day] : ").append(day)
					.append("\n[oldPath] : ").append(oldPath)
					.append(", [newPath] : ").append(newPath).toString());
		}
		
		// An empty or null old path returns before any connection is opened.
		if (oldPath == null || oldPath.length() == 0 ) {
			return;
		}
		
		if (newPath == null || newPath.length() == 0 ) {
			return;
		}
		
		// A new path of "[]" is skipped and leaves the rows unchanged.
		if ("[]".equals(newPath)) {
			return;
		}
		
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = dataSource.getConnection();
			// 将 oldPath 及其子路径的前缀替换为 newPath
			String sql = new StringBuilder("update ")
				.append(_getAlarmTable(mode, type, state))
				.append(" set path = concat(?,substring(path, CHAR_LENGTH(?)+1)) where (path = ? or path like concat(?,'.%') escape '!')")
				.toString();
			// Only a positive day adds the time filter and its fifth placeholder; zero or a
			// negative value updates matching rows whatever their last occurrence time.
			if (day > 0) {
				sql += " and alarm_lastoccurtime > DATE_ADD(SYSDATE(), INTERVAL -? DAY)";
			}
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("[sql] : ").append(sql).toString());
			}
			ps = conn.prepareStatement(sql);
			// Example: oldPath "a.b", newPath "x" and row path "a.b.c" give CHAR_LENGTH 3, so
			// substring starts at position 4, which is ".c", and the result is "x.c". A row "a.bc"
			// does not match, because the pattern requires a dot after the prefix.
			ps.setString(1, newPath);
			ps.setString(2, oldPath);
			ps.setString(3, oldPath);
			// The LIKE clause uses '!' as its escape character, so only this parameter goes
			// through _escapeLike; the equality and length parameters take the raw path.
			ps.setString(4, _escapeLike(oldPath));
			// This bind must follow the same day test as the SQL, or the parameter count would not
			// match the placeholders.
			if (day > 0) {
				ps.setInt(5, day);
			}
			int count = ps.executeUpdate();
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("更新告警路径成功，共更新 ")
						.append(count).append(" 条记录").toString());
			}
		} catch (Exception e) {
			// The exception is logged and swallowed, so the caller gets no signal that the update
			// failed.
			logger.error(new StringBuilder("更新告警路径失败 : ")
					.append(e.getMessage()).toString(), e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}

	@Override
	public void updateAlarmPath(Map<String, String> pathChangeMap, int mode,
			int type, int state, int day) {
		
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("更新告警路径 [mode] : ").append(mode)
					.append(", [type] : ").append(type).append(", [state] : ")
					.append(state).append(", [day] : ").append(day)
					.append("\n[changeMap] : ").append(pathChangeMap).toString());
		}
		
		// A null or empty map returns before any connection is opened.
		if (pathChangeMap == null || pathChangeMap.size() == 0 ) {
			return;
		}
		
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = dataSource.getConnection();
			String sql = new StringBuilder("update ")
				.append(_getAlarmTable(mode, type, state))
				.append(" set path = concat(?,substring(path, CHAR_LENGTH(?)+1)) where (path = ? or path like concat(?,'.%') escape '!')")
				.toString();
			if (day > 0) {
				sql += " and alarm_lastoccurtime > DATE_ADD(SYSDATE(), INTERVAL -? DAY)";
			}
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("[sql] : ").append(sql).toString());
			}
			
			// A single prepared statement is rebound for each entry and added to one batch.
			ps = conn.prepareStatement(sql);
			int count = 0;
			Iterator<String> iter = pathChangeMap.keySet().iterator();
			while (iter.hasNext()) {
				String oldPath = iter.next();
				String newPath = pathChangeMap.get(oldPath);
				
				if ("[]".equals(newPath)) {
					continue;
				}
				
				if (logger.isDebugEnabled()) {
					// count is only incremented inside this debug branch, so it only numbers the
					// logged entries.
					logger.debug(new StringBuilder("更新告警路径 [").append(count++)
							.append("] [oldPath] : ").append(oldPath)
							.append(", [newPath] : ").append(newPath).toString());
				}
				
				ps.setString(1, newPath);
				ps.setString(2, oldPath);
				ps.setString(3, oldPath);
				ps.setString(4, _escapeLike(oldPath));
				if (day > 0) {
					ps.setInt(5, day);
				}
				ps.addBatch();
			}
			// The update counts come back in the order entries were added, which follows the map's
			// key iteration order.
			int[] counts = ps.executeBatch();
			if (logger.isDebugEnabled() 
					&& counts != null 
					&& counts.length > 0) {
				for (int i = 0; i < counts.length; i++) {
					logger.debug(new StringBuilder("更新告警路径 [").append(i)
							.append("] 条数 ").append(counts[i]).toString());
				}
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("更新告警路径失败 : ")
				.append(e.getMessage()).toString(), e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}
}
