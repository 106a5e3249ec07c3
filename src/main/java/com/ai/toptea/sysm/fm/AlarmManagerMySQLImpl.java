/*
 * Runs MySQL queries over alarm tables, counting, paging, streaming and discharging alarms chosen
 * by an AlarmFilterInfo. buildFilterStatementSql turns each set filter field into a SQL condition
 * with "?" placeholders. For each placeholder it appends an InsertStatementAction to a shared
 * list, in the same order as the text. The statement builders pick the table: a custom table, or
 * one chosen by alarm type and state. When neither active nor inactive state is chosen, they wrap
 * a UNION ALL of the active and history tables. doBuildFilterStatement then adds an optional
 * LIMIT, prepares the SQL, and runs the actions in list order to bind the values.
 * dischargeAlarmSub calls a stored procedure instead and sends discharge events through the
 * inherited sendDischargeEvent.
 */
package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.cm.MoDimension;
import com.ai.toptea.sysm.cm.filter.AttrCondition;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.extend.AlarmExtendDefine;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.Callback;
import com.ai.toptea.sysm.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * MySQL variant of AlarmManagerImpl, using MySQL syntax such as LIMIT offset,count, concat() and @
 * session variables. It relies on inherited members such as source, logger, manager,
 * alarmExtendManager and the table-name helpers.
 */
public class AlarmManagerMySQLImpl extends AlarmManagerImpl {
	/**
	 * 获取某个告警对应的压缩和关联哟
	 */
	@Override
	public List getZipedAlarms(String id, int currentPage, int pageSize) {
		List alarms = new ArrayList();
		PreparedStatement ps = null;
		Connection con = null;
		ResultSet rs = null;
		String sql = "";
		try {
			con = source.getConnection();

			// Only this subset of columns is selected, so getAlarmInfoByRs receives rows that hold
			// just these fields.
			String columns = "ALARM_ID,CASE_ID,ALARM_CODE,ALARM_CONTENT,ALARM_COUNT,ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,MAIN,MO_ID,OWNER_ID,SOURCE";

			sql = new StringBuilder("select ").append(columns).append(" from ").append(_getUniteAlarmTable()).append(" where owner_id=?").toString();
			sql += " order by main asc,alarm_lastoccurtime desc";

			// currentPage is 1-based: currentPage 3 with pageSize 20 gives offset 40, so "limit
			// 40,20" returns rows 41 to 60 of the ordered result.
			int pageMin = (currentPage - 1) * pageSize;

			// Offset and size are written into the SQL text as ints; only owner_id is a bound
			// parameter, which is why parameter index 1 is set below.
			sql += " limit " + pageMin + "," + pageSize;
			ps = con.prepareStatement(sql);
			ps.setString(1, id);

			rs = ps.executeQuery();

			while (rs.next()) {
				
					alarms.add(getAlarmInfoByRs(rs));
			}
			rs.close();
		} catch (Exception e) {
			logger.error(new StringBuilder("获取告警/及关联告警的信息失败：").append(e.getMessage()).toString());
		} finally {
			// Releases the result set, statement and connection on both the success and the
			// failure path.
			BeanUtil.closeResource(rs, ps, con);
		}
		return alarms;
	}

	/**
	 * Returns the number of alarms matching the filter, or 0 when the query returns no row or any
	 * exception is thrown and logged.
	 */
	@Override
	public long countAlarm(AlarmFilterInfo alarmFilter) {
		Connection con = null;
		PreparedStatement statement = null;

		try {
			con = source.getConnection();

			String customTable = alarmFilter.getCustomTable();

			// The summed form is used only with no custom table, normal type and state ALL. Each
			// branch of the active/history union then yields "COUNT(*) AS value", and the outer
			// "SELECT SUM(value)" adds them: 12 active plus 30 history rows gives 42. Every other
			// case uses a single COUNT(*).
			if (customTable == null || customTable.length() == 0) {
				if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_NORMAL && alarmFilter.getState() != null && alarmFilter.getState().intValue() == AlarmInfo.STATE_ALL) {
					// Passing null actions lets the builder create its own binding list, and
					// page=false keeps LIMIT away from an aggregate query.
					statement = buildFilterUnionStatement(con, alarmFilter, 1, "SELECT COUNT(*) AS value", "", "SELECT SUM(value)", "", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY,
							false, null);
				} else {
					// Uses the inherited seven-argument overload; the table is still chosen from
					// the filter's type and state.
					statement = buildFilterStatement(con, alarmFilter, 1, "SELECT COUNT(*) ", "", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				}
			} else {
				// With a custom table, FROM is always that table, so a single COUNT(*) is enough
				// whatever the type or state.
				statement = buildFilterStatement(con, alarmFilter, 1, "SELECT COUNT(*) ", "", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			}

			ResultSet rs = statement.executeQuery();
			if (!rs.next()) {
				return 0;
			}

			// The first column holds the count, or the sum for the union form.
			return rs.getLong(1);
		} catch (Exception ex) {
			logger.error("查询" + modeName + "条数失败", ex);
		} finally {
			BeanUtil.closeResource(statement, con);
		}
		return 0;
	}

	/**
	 * Streams matching alarms to the callback row by row instead of building a list. An exception
	 * from the query or from the callback ends the loop; it is logged and not rethrown.
	 */
	@Override
	public void fecthAlarm(AlarmFilterInfo alarmFilter, Callback callback) {
		Connection con = null;
		PreparedStatement statement = null;

		try {
			con = source.getConnection();

			String orderBy = null;
			// An empty or null order falls back to newest last occurrence first. ALARM_ID
			// descending is the tie-breaker, so alarms with equal times keep a fixed order across
			// pages.
			if (alarmFilter.getOrderBy() != null && !"".equals(alarmFilter.getOrderBy())) {
				orderBy = alarmFilter.getOrderBy();
			} else {
				orderBy = "ALARM_LASTOCCURTIME DESC, ALARM_ID DESC";
			}
			// The order clause is passed as the suffix, so it ends up after the WHERE text and
			// before any LIMIT that paging adds.
			String orderSql = " ORDER BY " + orderBy;
			// Passes true as the paging flag, so position and length from the filter control which
			// slice is streamed.
			statement = buildFilterStatement(con, alarmFilter, 1, "SELECT * ", orderSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
			// Fetch size is only a hint to the driver about how many rows to pull per round trip.
			statement.setFetchSize(100);

			ResultSet rs = statement.executeQuery();

			while (rs.next()) {
				// The filter's type and state are passed along so the row can be mapped according
				// to the table it came from.
				AlarmInfo alarm = setAlarmInfoFromResultSet(rs, alarmFilter.getType(), alarmFilter.getState());
				callback.call(alarm);
			}
		} catch (Exception ex) {
			logger.error("查询" + modeName + "失败:" + ex.getMessage(), ex);
		} finally {
			BeanUtil.closeResource(statement, con);
		}
	}

	/**
	 * Builds the comma-led list of dynamic columns that both halves of an active/history union
	 * must select in the same order. Each MO dimension i adds MO_DIMENSIONi and DIMENSION_PATHi,
	 * then each extension field name follows. Two dimensions and one extension field F give
	 * ",MO_DIMENSION0,DIMENSION_PATH0,MO_DIMENSION1,DIMENSION_PATH1,F". With no dimensions and no
	 * extensions the result is an empty string.
	 */
	private String _builderAlarmDynamicField() {
		StringBuilder sb = new StringBuilder();
		// A null or empty dimension array adds no dimension columns; the column index i matches
		// the index that getMoDimensionIndex returns for filtering.
		MoDimension[] moDimensions = manager.getMoDimensions();
		if (moDimensions != null && moDimensions.length > 0) {
			for (int i = 0; i < moDimensions.length; i++) {
				sb.append(",MO_DIMENSION").append(i).append(",DIMENSION_PATH").append(i);
			}
		}
		// Extension columns follow the order of getAllAlarmExtendDefines, which must be the same
		// for both calls made while building one union.
		AlarmExtendDefine[] allExtendDefines = alarmExtendManager.getAllAlarmExtendDefines();
		for (int i = 0; i < allExtendDefines.length; i++) {
			sb.append(",").append(allExtendDefines[i].getFieldName());
		}
		return sb.toString();
	}

	/**
	 * Builds "unionPrefix FROM ( inner ) A unionSuffix", so an aggregate can run over the filtered
	 * rows. When the prefix has no FROM, the table is chosen in this order: custom table, ignore
	 * type, test type, detail type, active state, inactive state. If none of these applies, both
	 * the active and history tables are queried.
	 */
	@Override
	public PreparedStatement buildFilterUnionStatement(Connection con, AlarmFilterInfo alarmFilter, int paramOffset, String prefix, String suffix, String unionPrefix, String unionSuffix,
			int resultSetType, int resultSetConcurrency, boolean page, List<InsertStatementAction> actions) throws Exception {
		// A fresh list is needed because the SQL builder appends a binder for every placeholder it
		// writes.
		if (actions == null) {
			actions = new ArrayList<InsertStatementAction>();
		}

		// A caller may supply its own FROM; only the exact forms " FROM " and " from " with
		// surrounding spaces are recognised, and such a prefix is used unchanged.
		if ((prefix.indexOf(" FROM ") == -1) && (prefix.indexOf(" from ") == -1)) {
			String customTable = alarmFilter.getCustomTable();
			if ((customTable != null) && (customTable.length() > 0))
				prefix = prefix + " FROM " + customTable + " A ";
			else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_IGNORE)
				prefix = prefix + " FROM " + _getIgnoreAlarmTable() + " A ";
			else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_TEST)
				prefix = prefix + " FROM " + _getTestAlarmTable() + " A ";
			else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_DETAIL)
				prefix = prefix + " FROM " + _getUniteAlarmTable() + " A ";
			else if (alarmFilter.getState() != null && alarmFilter.getState().intValue() == AlarmInfo.STATE_ACTIVE)
				prefix = prefix + " FROM " + _getActiveAlarmTable() + " A ";
			else if (alarmFilter.getState() != null && alarmFilter.getState().intValue() == AlarmInfo.STATE_INACTIVE)
				prefix = prefix + " FROM " + _getHistoryAlarmTable() + " A ";
			else {
				// Copies whatever bindings were already in the list before the active branch adds
				// its own, and appends the copy after them. With a null or empty incoming list, as
				// countAlarm passes, the copy is empty. The list then holds the active branch's
				// bindings followed by the history branch's.
				List<InsertStatementAction> newActions = new ArrayList<InsertStatementAction>();
				newActions.addAll(actions);
				// Both branches get the same filter, so they write the same placeholders in the
				// same order. With only an owner set, the SQL holds two "owner_id =?" and the list
				// holds two owner bindings.
				String sql = unionPrefix + " FROM (" + buildFilterStatementSql(alarmFilter, prefix + " FROM " + _getActiveAlarmTable() + " A ", suffix, actions);
				actions.addAll(newActions);
				sql = sql + " UNION ALL " + buildFilterStatementSql(alarmFilter, prefix + " FROM " + _getHistoryAlarmTable() + " A ", suffix, actions) + ") A " + unionSuffix;

				// The same prefix (for example "SELECT COUNT(*) AS value") is applied to each
				// branch, and the outer unionPrefix combines them.
				return doBuildFilterStatement(con, alarmFilter, paramOffset, resultSetType, resultSetConcurrency, page, actions, sql);
			}
		}

		// Single-table case: the prefix now carries its FROM clause and the inner query is wrapped
		// once.
		String sql = unionPrefix + " FROM (" + buildFilterStatementSql(alarmFilter, prefix, suffix, actions) + ") A " + unionSuffix;

		return doBuildFilterStatement(con, alarmFilter, paramOffset, resultSetType, resultSetConcurrency, page, actions, sql);
	}

	/**
	 * Builds a filtered query against one table, or against a union of the active and history
	 * tables. The table choice follows the same order as in buildFilterUnionStatement. The
	 * caller's prefix and suffix wrap the result, and doBuildFilterStatement adds paging and binds
	 * values.
	 */
	@Override
	public PreparedStatement buildFilterStatement(Connection con, AlarmFilterInfo alarmFilter, int paramOffset, String prefix, String suffix, int resultSetType, int resultSetConcurrency, boolean page,
			List<InsertStatementAction> actions) throws Exception {
		if (actions == null) {
			actions = new ArrayList<InsertStatementAction>();
		}

		// A prefix already containing " FROM " or " from " skips table selection and is filtered
		// as given.
		if ((prefix.indexOf(" FROM ") == -1) && (prefix.indexOf(" from ") == -1)) {
			String customTable = alarmFilter.getCustomTable();

			if ((customTable != null) && (customTable.length() > 0))
				prefix = prefix + " FROM " + customTable + " A ";
			else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_IGNORE)
				prefix = prefix + " FROM " + _getIgnoreAlarmTable() + " A ";
			else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_TEST)
				prefix = prefix + " FROM " + _getTestAlarmTable() + " A ";
			else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_DETAIL)
				prefix = prefix + " FROM " + _getUniteAlarmTable() + " A ";
			else if (alarmFilter.getState() != null && alarmFilter.getState().intValue() == AlarmInfo.STATE_ACTIVE)
				prefix = prefix + " FROM " + _getActiveAlarmTable() + " A ";
			else if (alarmFilter.getState() != null && alarmFilter.getState().intValue() == AlarmInfo.STATE_INACTIVE) {
				prefix = prefix + " FROM " + _getHistoryAlarmTable() + " A ";
			} else {
				// Explicit column lists, not *, keep both UNION ALL branches the same width and
				// order. The active branch supplies NULL AS SID where the history branch reads
				// SID. Each branch is filtered separately with an empty suffix. The caller's
				// prefix and suffix, such as "SELECT * " and an ORDER BY, apply to the outer
				// derived table "A", so sorting covers both tables together.
				String sql = prefix + " FROM ("
						+ buildFilterStatementSql(
								alarmFilter,
								"SELECT ALARM_ID,MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,ALARM_RECEIVETIME,ALARM_FIRST_RECEIVETIME,ALARM_COUNT,ALARM_STATE,ALARM_DISCHARGEUSER,ALARM_DISCHARGETIME,WORK_ID,OWNER_ID,MAIN,METHOD,CASE_ID,PATH,CREATOR_ID,CREATOR_TYPE,ADDITIONAL_INFO,NULL AS SID,ACK_TIME,FIRST_ACK_TIME,ACK_PERSON,ACK_STATUS,ACK_COMMENT,CATEGORY,WORK_STATUS,DURATION_TOTAL,DURATION_COLLECT,DURATION_TRANSMIT,DURATION_DATA_PROCESS,PROCESS_TIME,PROCESS_DETAIL,MO_STATE,MO_TYPE,TYPE_PATH"
										+ _builderAlarmDynamicField() + " FROM " + _getActiveAlarmTable(), "", actions) + " UNION ALL "
						+ buildFilterStatementSql(
								alarmFilter,
								"SELECT ALARM_ID,MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,ALARM_RECEIVETIME,ALARM_FIRST_RECEIVETIME,ALARM_COUNT,ALARM_STATE,ALARM_DISCHARGEUSER,ALARM_DISCHARGETIME,WORK_ID,OWNER_ID,MAIN,METHOD,CASE_ID,PATH,CREATOR_ID,CREATOR_TYPE,ADDITIONAL_INFO,SID,ACK_TIME,FIRST_ACK_TIME,ACK_PERSON,ACK_STATUS,ACK_COMMENT,CATEGORY,WORK_STATUS,DURATION_TOTAL,DURATION_COLLECT,DURATION_TRANSMIT,DURATION_DATA_PROCESS,PROCESS_TIME,PROCESS_DETAIL,MO_STATE,MO_TYPE,TYPE_PATH"
										+ _builderAlarmDynamicField() + " FROM " + _getHistoryAlarmTable(), "", actions) + ") A " + suffix;

				// By now the list holds the active branch's bindings and then the history
				// branch's, matching the placeholder order in the union text.
				return doBuildFilterStatement(con, alarmFilter, paramOffset, resultSetType, resultSetConcurrency, page, actions, sql);
			}
		}

		// Single-table case: prefix, WHERE conditions and suffix are concatenated directly.
		String sql = buildFilterStatementSql(alarmFilter, prefix, suffix, actions);

		return doBuildFilterStatement(con, alarmFilter, paramOffset, resultSetType, resultSetConcurrency, page, actions, sql);
	}

	/**
	 * Report query over the active and history alarm tables, each left-joined to SYSM_RD_MO for
	 * CAPTION and FULL_CAPTION. The rows are numbered with a MySQL session variable and sorted by
	 * first occurrence, newest first.
	 */
	@Override
	public PreparedStatement buildFilterStatementReport(Connection con, AlarmFilterInfo alarmFilter, int paramOffset, String prefix, String suffix, int resultSetType, int resultSetConcurrency,
			boolean page, List<InsertStatementAction> actions) throws Exception {

		if (actions == null) {
			actions = new ArrayList<InsertStatementAction>();
		}

		// The LEFT JOIN keeps alarms whose MO_ID has no MO row; their CAPTION and FULL_CAPTION
		// come back as null.
		String alarmSelSql = " SELECT ALARM.ALARM_ID, ALARM.MO_ID, ALARM.ALARM_CURRENTGRADE, ALARM.ALARM_COUNT, ALARM.ALARM_CONTENT, ALARM.ALARM_FIRSTOCCURTIME, ALARM.ALARM_LASTOCCURTIME, MO.CAPTION, MO.FULL_CAPTION FROM SYSM_RD_ALARM ALARM "
				+ " LEFT JOIN (SELECT ID, CAPTION, FULL_CAPTION FROM SYSM_RD_MO) MO ON MO.ID = ALARM.MO_ID ";
		String alarmHisSelSql = " SELECT ALARM.ALARM_ID, ALARM.MO_ID, ALARM.ALARM_CURRENTGRADE, ALARM.ALARM_COUNT, ALARM.ALARM_CONTENT, ALARM.ALARM_FIRSTOCCURTIME, ALARM.ALARM_LASTOCCURTIME, MO.CAPTION, MO.FULL_CAPTION FROM SYSM_RD_ALARM_HIS ALARM "
				+ " LEFT JOIN (SELECT ID, CAPTION, FULL_CAPTION FROM SYSM_RD_MO) MO ON MO.ID = ALARM.MO_ID ";
		// The filter runs once per table, so each placeholder appears twice in the SQL and has two
		// bindings in the list, active first.
		String sql = buildFilterStatementSql(alarmFilter, alarmSelSql, "", actions) + " UNION ALL " + buildFilterStatementSql(alarmFilter, alarmHisSelSql, "", actions);
		// Cross-joining "(SELECT @rowno:=0) R" resets the counter each time the statement runs,
		// and ROWNO increments once per produced row. The ORDER BY follows the numbering, so any
		// LIMIT that paging adds lands after it.
		sql = "SELECT @rowno:=@rowno+1 AS ROWNO, T.* FROM (" + sql + ") T, (SELECT @rowno:=0) R ORDER BY T.ALARM_FIRSTOCCURTIME DESC ";
		logger.debug("reportSql : " + sql);
		return doBuildFilterStatement(con, alarmFilter, paramOffset, resultSetType, resultSetConcurrency, page, actions, sql);
	}

	/**
	 * Last step shared by every builder. It appends "LIMIT ?,?" when paging applies, prepares the
	 * statement, and binds action i at index paramOffset+i. With paramOffset 1 and three actions,
	 * indexes 1, 2 and 3 are bound in list order, so the list order must match the placeholder
	 * order in sql.
	 */
	public PreparedStatement doBuildFilterStatement(Connection con, final AlarmFilterInfo alarmFilter, int paramOffset, int resultSetType, int resultSetConcurrency, boolean page,
			List<InsertStatementAction> actions, String sql) throws Exception {
		// Paging defaults are length 100 when null and position 0 when null. Position 200 with
		// length 50 binds LIMIT 200,50 and returns rows 201 to 250.
		if (page) {
			Integer length = alarmFilter.getLength();
			final int count = length == null ? 100 : length.intValue();
			int pos = 0;

			if (alarmFilter.getPosition() != null) {
				pos = alarmFilter.getPosition().intValue();
			}
			// A length of zero or less, or exactly Integer.MAX_VALUE, adds no LIMIT at all.
			// dischargeAlarmSub uses the MAX_VALUE case to request every row.
			if ((count > 0) && (count < Integer.MAX_VALUE)) {
				final int start = pos;
				final int end = count;
				// LIMIT is the last text in the SQL, so its two binders are appended after all
				// filter binders to keep indexes aligned.
				sql = sql + " LIMIT ?,?";
				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setInt(at, start);
					}
				});

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setInt(at, end);
					}
				});
			}

		}

		logger.debug("[sql]: " + sql);
		PreparedStatement statement = null;

		// Passing -1 for either result-set option falls back to the driver's default type and
		// concurrency.
		if ((resultSetType != -1) && (resultSetConcurrency != -1))
			statement = con.prepareStatement(sql, resultSetType, resultSetConcurrency);
		else {
			statement = con.prepareStatement(sql);
		}

		// On a binding failure the statement is closed before rethrowing. The caller receives a
		// statement only on success and always keeps ownership of the connection.
		try {
			for (int i = 0; i < actions.size(); i++) {
				actions.get(i).insert(statement, paramOffset + i);
			}
		} catch (Exception e) {
			BeanUtil.closeResource(statement);
			throw e;
		}
		return statement;
	}

	/**
	 * Turns every set filter field into a condition through appendAnd, adding one binder to
	 * actions for each "?" at the moment the "?" is written. It returns prefix + " WHERE " +
	 * conditions + suffix, or prefix + " " + suffix when no field is set. It may store a default
	 * grade operator back into the filter, and it throws when that operator is not in the allowed
	 * set.
	 */
	public String buildFilterStatementSql(final AlarmFilterInfo alarmFilter, String prefix, String suffix, List<InsertStatementAction> actions) throws Exception {
		StringBuffer condition = new StringBuffer();

		logger.info(" buildFilterStatement: alarmFilter = " + alarmFilter.toString());
		// Zero means the bound is not set. Start and end form an overlap test: an alarm first seen
		// at 500 and last seen at 1500 matches a start of 1000 and an end of 2000, because its
		// last occurrence is at or after the start and its first occurrence at or before the end.
		if (alarmFilter.getStartTime() != 0L) {
			appendAnd(condition, " ALARM_LASTOCCURTIME >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getStartTime()));
				}
			});
		}

		if (alarmFilter.getEndTime() != 0L) {
			appendAnd(condition, " ALARM_FIRSTOCCURTIME <=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getEndTime()));
				}
			});
		}

		// The named begin/end ranges that follow are half-open, with begin inclusive and end
		// exclusive, and they apply only when the value is positive.
		if (alarmFilter.getFirstAckTimeBegin() > 0L) {
			appendAnd(condition, " FIRST_ACK_TIME >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getFirstAckTimeBegin()));
				}
			});
		}

		if (alarmFilter.getFirstAckTimeEnd() > 0L) {
			appendAnd(condition, " FIRST_ACK_TIME <? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getFirstAckTimeEnd()));
				}
			});
		}

		if (alarmFilter.getFirstOccurTimeBegin() > 0L) {
			appendAnd(condition, " ALARM_FIRSTOCCURTIME >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getFirstOccurTimeBegin()));
				}
			});
		}

		if (alarmFilter.getFirstOccurTimeEnd() > 0L) {
			appendAnd(condition, " ALARM_FIRSTOCCURTIME <? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getFirstOccurTimeEnd()));
				}
			});
		}

		if (alarmFilter.getLastOccurTimeBegin() > 0L) {
			appendAnd(condition, " ALARM_LASTOCCURTIME >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getLastOccurTimeBegin()));
				}
			});
		}

		if (alarmFilter.getLastOccurTimeEnd() > 0L) {
			appendAnd(condition, " ALARM_LASTOCCURTIME <? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getLastOccurTimeEnd()));
				}
			});
		}

		// Ids are OR-ed inside one pair of parentheses, so two ids give "( ALARM_ID =?  or
		// ALARM_ID =? )" with two bindings in array order.
		if ((alarmFilter.getAlarmIds() != null) && (alarmFilter.getAlarmIds().length != 0)) {
			String[] alarmId = alarmFilter.getAlarmIds();
			appendAnd(condition, "(");
			for (int i = 0; i < alarmId.length; i++) {
				String alarmId_i = alarmId[i];

				if (i != 0) {
					condition.append(" or ");
				}
				condition.append(" ALARM_ID =? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, alarmId_i);
					}
				});
			}
			condition.append(")");
		}

		// Same OR-group pattern for MO ids, each bound as a string.
		if ((alarmFilter.getMoIds() != null) && (alarmFilter.getMoIds().length != 0)) {
			String[] moId = alarmFilter.getMoIds();
			appendAnd(condition, "(");
			for (int i = 0; i < moId.length; i++) {
				String moId_i = moId[i];

				if (i != 0) {
					condition.append(" or ");
				}
				condition.append(" MO_ID =? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, moId_i);
					}
				});
			}
			condition.append(")");
		}

		// Case ids use the same OR-group pattern on case_id.
		if ((alarmFilter.getCaseIds() != null) && (alarmFilter.getCaseIds().length != 0)) {
			String[] caseId = alarmFilter.getCaseIds();
			appendAnd(condition, "(");
			for (int i = 0; i < caseId.length; i++) {
				if (i != 0) {
					condition.append(" or ");
				}
				final String caseId_i = caseId[i];

				condition.append("case_id=?");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, caseId_i);
					}
				});
			}
			condition.append(")");

		}

		// Codes come as one semicolon-separated string: "A;B" becomes two OR-ed equalities.
		// String.split drops trailing empty pieces, so "A;B;" also gives two.
		String alarmCodeStr = alarmFilter.getCode();
		if ((alarmCodeStr != null) && (alarmCodeStr.length() > 0)) {
			String[] alarmCodes = alarmCodeStr.split(";");
			appendAnd(condition, "(");
			for (int i = 0; i < alarmCodes.length; i++) {
				if (i != 0) {
					condition.append(" or ");
				}
				final String alarmCode_i = alarmCodes[i];
				condition.append(" ALARM_CODE = ? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, alarmCode_i);
					}
				});
			}
			condition.append(")");
		}

		if ((alarmFilter.getOwnerId() != null) && (alarmFilter.getOwnerId().length() > 0)) {
			appendAnd(condition, " owner_id =? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, alarmFilter.getOwnerId());
				}
			});
		}

		String alarmSourceStr = alarmFilter.getSource();
		if ((alarmSourceStr != null) && (alarmSourceStr.length() > 0)) {
			// Sources use the same semicolon-split OR group as codes.
			String[] alarmSources = alarmSourceStr.split(";");
			appendAnd(condition, "(");
			for (int i = 0; i < alarmSources.length; i++) {
				if (i != 0) {
					condition.append(" or ");
				}
				final String alarmSource_i = alarmSources[i];
				condition.append(" source = ? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, alarmSource_i);
					}
				});
			}
			condition.append(")");
		}

		// A null state or STATE_ALL adds no state condition. Any other value must equal
		// ALARM_STATE.
		if ((alarmFilter.getState() != null) && (alarmFilter.getState().intValue() != AlarmInfo.STATE_ALL)) {
			appendAnd(condition, " ALARM_STATE = ? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, alarmFilter.getState().intValue());
				}
			});
		}

		if ((alarmFilter.getAlarmContent() != null) && (alarmFilter.getAlarmContent().length() > 0)) {
			// Substring match: the bound value is wrapped in % on both sides by concat.
			appendAnd(condition, " ALARM_CONTENT LIKE concat('%',?,'%') ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, alarmFilter.getAlarmContent());
				}
			});
		}

		// The operator is written into the SQL text, not bound, so only these seven comparison
		// strings are accepted. An empty operator becomes ">=" and is stored back into the filter.
		// Grade 3 with the default gives "ALARM_CURRENTGRADE >= ?" bound to 3.
		String gradeOper = alarmFilter.getGradeOper();
		if (StringUtils.isEmpty(gradeOper)) {
			alarmFilter.setGradeOper(">=");
			gradeOper = ">=";
		} else if (!(gradeOper.equals(">")) && !(gradeOper.equals(">=")) && !(gradeOper.equals("<")) && !(gradeOper.equals("<=")) && !(gradeOper.equals("=")) && !(gradeOper.equals("!="))
				&& !(gradeOper.equals("<>"))) {
			throw new Exception("告警级别关系运算符非法：" + gradeOper);
		}
		if (alarmFilter.getGrade() != null) {
			// isOriginalGrade decides whether the original or the current grade column is
			// compared; the grades list below follows the same choice.
			if (alarmFilter.isOriginalGrade()) {
				appendAnd(condition, " ALARM_ORIGINALGRADE " + gradeOper + " ? ");
			} else {
				appendAnd(condition, " ALARM_CURRENTGRADE " + gradeOper + " ? ");
			}

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, alarmFilter.getGrade().intValue());
				}
			});
		}

		// Each listed grade becomes an OR-ed equality on the chosen grade column, bound in array
		// order.
		if (alarmFilter.getGrades() != null) {
			int[] grades = alarmFilter.getGrades();
			appendAnd(condition, "(");
			for (int i = 0; i < grades.length; i++) {
				final int grade = grades[i];
				if (i != 0) {
					condition.append(" OR ");
				}
				if (alarmFilter.isOriginalGrade())
					condition.append(" ALARM_ORIGINALGRADE = ? ");
				else {
					condition.append(" ALARM_CURRENTGRADE = ? ");
				}

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setInt(at, grade);
					}
				});
			}
			condition.append(")");
		}

		// A null main type, or the value 64, adds no MAIN condition; any other value must equal
		// MAIN.
		if ((alarmFilter.getMainType() == null) || (alarmFilter.getMainType().intValue() == 64))
			;
		else {
			final int main = alarmFilter.getMainType().intValue();

			appendAnd(condition, " MAIN = ? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, main);
				}
			});
		}

		if ((alarmFilter.getDischargeUser() != null) && (alarmFilter.getDischargeUser().length() > 0)) {
			appendAnd(condition, " ALARM_DISCHARGEUSER = ?");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, alarmFilter.getDischargeUser());
				}
			});
		}
		// SID is compared as a string when given; the active branch of a union selects it as NULL.
		if ((alarmFilter.getSid() != null) && (alarmFilter.getSid().length() > 0)) {
			appendAnd(condition, " SID = ? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, alarmFilter.getSid());
				}
			});
		}

		// Receive-time bounds apply when nonzero: begin is inclusive and end exclusive.
		if (alarmFilter.getReceiveTimeBegin() != 0L) {
			appendAnd(condition, " ALARM_RECEIVETIME >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getReceiveTimeBegin()));
				}
			});
		}

		if (alarmFilter.getReceiveTimeEnd() != 0L) {
			appendAnd(condition, " ALARM_RECEIVETIME <? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getReceiveTimeEnd()));
				}
			});
		}

		// Work, acknowledgement, dimension, path-style, MO, category and work-status conditions
		// apply only to normal-type alarms.
		if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_NORMAL) {
			if ((alarmFilter.getWorkId() != null) && (alarmFilter.getWorkId().length() > 0)) {
				appendAnd(condition, " work_id =? ");
				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, alarmFilter.getWorkId());
					}
				});
			}
			// FWD_ALARM_ONLY keeps rows with a work_id and NOT_INCLUDE_FWD_ALARM keeps rows
			// without one. Any other value adds no condition here.
			if (alarmFilter.isIncludeFwdAlarm() == AlarmFilterInfo.FWD_ALARM_ONLY)
				appendAnd(condition, " work_id is not null");
			else if (alarmFilter.isIncludeFwdAlarm() == AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM) {
				appendAnd(condition, " work_id is null");
			}

			// Acknowledgement statuses form an OR group, one bound int per status.
			int[] ackStatusArray = alarmFilter.getAckStatusArray();
			if ((ackStatusArray != null) && (ackStatusArray.length > 0)) {
				appendAnd(condition, "(");
				for (int i = 0; i < ackStatusArray.length; i++) {
					final int ackStatus = ackStatusArray[i];
					if (i != 0) {
						condition.append(" or ");
					}
					condition.append(" ACK_STATUS=? ");

					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setInt(at, ackStatus);
						}
					});
				}
				condition.append(")");
			}

			if ((alarmFilter.getAckPerson() != null) && (alarmFilter.getAckPerson().length() > 0)) {
				appendAnd(condition, " ACK_PERSON = ? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, alarmFilter.getAckPerson());
					}
				});
			}

			if (alarmFilter.getAckTimeBegin() != 0L) {
				appendAnd(condition, " ACK_TIME >=? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setTimestamp(at, new Timestamp(alarmFilter.getAckTimeBegin()));
					}
				});
			}

			if (alarmFilter.getAckTimeEnd() != 0L) {
				appendAnd(condition, " ACK_TIME <? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setTimestamp(at, new Timestamp(alarmFilter.getAckTimeEnd()));
					}
				});
			}

			// Dimension names are mapped to column indexes, and names that getMoDimensionIndex
			// does not know (-1) are skipped. Wrapping the stored value in ';' lets "%;v;%" match
			// v as a whole element: stored "a;b;c" matches "b" but not "bc".
			if ((alarmFilter.getDimensions() != null) && (alarmFilter.getDimensions().size() > 0)) {
				for (String dimension : alarmFilter.getDimensions().keySet()) {
					int index = manager.getMoDimensionIndex(dimension);
					if (index == -1) {
						continue;
					}
					final String dimensionValue = alarmFilter.getDimensions().get(dimension);
					if ((dimensionValue != null) && (dimensionValue.length() > 0)) {
						// The index selects the MO_DIMENSION column, the same one that
						// _builderAlarmDynamicField adds to union selects.
						String dimension_colName = "MO_DIMENSION" + String.valueOf(index);
						appendAnd(condition, "concat(';'," + dimension_colName + ", ';') like concat('%;', ?, ';%')");
						actions.add(new InsertStatementAction() {
							@Override
							public void insert(PreparedStatement statement, int at) throws SQLException {
								statement.setString(at, dimensionValue);
							}
						});
					}
				}
			}

			// "%/type/%" matches the type only as a whole slash-delimited segment of MO_TYPE.
			if ((alarmFilter.getMoType() != null) && (alarmFilter.getMoType().length() > 0)) {
				appendAnd(condition, " MO_TYPE like ?");
				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, "%/" + alarmFilter.getMoType() + "/%");
					}
				});

			}

			// Each semicolon-separated type path matches a whole ';' element or any deeper path
			// under it. "net/router" matches the element "net/router" and also "net/router/core".
			// The two patterns need the same value bound twice, so two binders are added per path.
			if (alarmFilter.getTypePath() != null && alarmFilter.getTypePath().length() > 0) {
				String[] typePaths = alarmFilter.getTypePath().split(";");

				appendAnd(condition, "(");
				for (int i = 0; i < typePaths.length; i++) {
					final String typePath = typePaths[i];
					if ((i > 0)) {
						condition.append(" or ");
					}

					condition.append("(concat(';', type_path, ';') like concat('%;', ?, ';%') or concat(';', type_path, ';') like concat('%;', ?, '/%'))");

					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, typePath);
						}
					});

					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, typePath);
						}
					});

				}
				condition.append(")");
			}

			// Dimension paths use the same two-pattern match as type paths, on the DIMENSION_PATH
			// column for the dimension's index. Unknown dimensions and empty values are skipped.
			if ((alarmFilter.getDimensionPaths() != null) && (alarmFilter.getDimensionPaths().size() > 0)) {
				for (String dimension : alarmFilter.getDimensionPaths().keySet()) {
					int index = manager.getMoDimensionIndex(dimension);
					if (index == -1) {
						continue;
					}

					String dimensionPath = alarmFilter.getDimensionPaths().get(dimension);
					if ((dimensionPath != null) && (dimensionPath.length() > 0)) {
						String[] dimensionPaths = dimensionPath.split(";");

						appendAnd(condition, "(");
						for (int j = 0; j < dimensionPaths.length; j++) {
							final String dPath = dimensionPaths[j];
							if ((j > 0)) {
								condition.append(" or ");
							}
							String dimensionPath_colName = "DIMENSION_PATH" + String.valueOf(index);
							condition.append("(concat(';'," + dimensionPath_colName + ", ';') like concat('%;', ?, ';%') or concat(';'," + dimensionPath_colName + ", ';') like concat('%;', ?, '/%'))");

							actions.add(new InsertStatementAction() {
								@Override
								public void insert(PreparedStatement statement, int at) throws SQLException {
									statement.setString(at, dPath);
								}
							});

							actions.add(new InsertStatementAction() {
								@Override
								public void insert(PreparedStatement statement, int at) throws SQLException {
									statement.setString(at, dPath);
								}
							});

						}
						condition.append(")");
					}
				}
			}

			// Caption and DN filters select the MO ids from SYSM_RD_MO with a substring LIKE,
			// binding the value wrapped in %.
			if ((alarmFilter.getFullCaption() != null) && (alarmFilter.getFullCaption().length() > 0)) {
				appendAnd(condition, "mo_id in (select id from SYSM_RD_MO where full_caption like ?)");
				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, "%" + alarmFilter.getFullCaption() + "%");
					}
				});
			}

			if ((alarmFilter.getMoDn() != null) && (alarmFilter.getMoDn().length() > 0)) {
				appendAnd(condition, "mo_id in (select id from SYSM_RD_MO where dn like ?)");
				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, "%" + alarmFilter.getMoDn() + "%");
					}
				});
			}

			// -1 means no transmit filter; 0 keeps rows without a work_id and 1 keeps rows with
			// one. Other values add nothing.
			if (alarmFilter.getTransmitStatus() != -1) {
				if (alarmFilter.getTransmitStatus() == 0)
					appendAnd(condition, "work_id is null");
				else if (alarmFilter.getTransmitStatus() == 1) {
					appendAnd(condition, "work_id is not null");
				}
			}
			// Process status 0 and 1 both require alarm_state 0, split by whether work_id is set;
			// 2 requires alarm_state 1. Other values add no condition.
			if (alarmFilter.getProcessStatus() == 0)
				appendAnd(condition, "alarm_state = 0 and work_id is null");
			else if (alarmFilter.getProcessStatus() == 1)
				appendAnd(condition, "alarm_state = 0 and work_id is not null");
			else if (alarmFilter.getProcessStatus() == 2) {
				appendAnd(condition, "alarm_state = 1 ");
			}

			// Restricts to source 'threshold-checker', then ORs one pattern per
			// semicolon-separated value: "cpu" binds to '%=cpu;%' matched against additional_info.
			if ((alarmFilter.getPerformances() != null) && (alarmFilter.getPerformances().length() > 0)) {
				String[] performances = alarmFilter.getPerformances().split(";");
				appendAnd(condition, " source='threshold-checker' and (");
				for (int i = 0; i < performances.length; i++) {
					final String performance = performances[i];
					if (i > 0) {
						condition.append(" or ");
					}

					condition.append(" additional_info like concat('%=',?,';%') ");
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, performance);
						}
					});
				}
				condition.append(")");

			}

			// getAttrSQL appends its own binders to actions while it builds the text, so the text
			// and the bindings stay aligned.
			List<AttrCondition> attrList = alarmFilter.getAttrConditions();
			if ((attrList != null) && (attrList.size() > 0)) {
				for (AttrCondition attrCondition : attrList) {
					appendAnd(condition, getAttrSQL(attrCondition, actions));
				}
			}
			// Unless attachments are included, rows of the attach category are excluded. The
			// explicit "CATEGORY is null" keeps uncategorised rows, which "!=" alone would drop.
			if (!alarmFilter.isIncludeAttach()) {
				appendAnd(condition, " (CATEGORY != ? or CATEGORY is null)");
				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setInt(at, AlarmInfo.ALARM_CATEGORY_ATTACH);
					}
				});
			}
			// A single category other than ALARM_CATEGORY_ALL must match exactly, in addition to
			// any categories list below.
			if (alarmFilter.getCategory() != AlarmInfo.ALARM_CATEGORY_ALL) {
				appendAnd(condition, " CATEGORY = ? ");
				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setInt(at, alarmFilter.getCategory());
					}
				});
			}
			// The categories list becomes "CATEGORY in (?,?,...)" with one bound int per entry.
			int[] categories = alarmFilter.getCategories();
			if ((categories != null) && (categories.length > 0)) {
				appendAnd(condition, " CATEGORY in (");
				for (int i = 0; i < categories.length; i++) {
					if (i > 0) {
						condition.append(",");
					}
					condition.append("?");
					final int category = categories[i];
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setInt(at, category);
						}
					});
				}
				condition.append(") ");
			}
			// isWorkStatusIn chooses between "in" and "not in"; every status is bound as a string
			// in array order.
			if ((alarmFilter.getWorkStatus() != null) && (alarmFilter.getWorkStatus().length > 0)) {
				appendAnd(condition, " WORK_STATUS ");
				condition.append(alarmFilter.isWorkStatusIn() ? " in (" : " not in (");
				for (int i = 0; i < alarmFilter.getWorkStatus().length; i++) {
					if (i > 0) {
						condition.append(",");
					}
					condition.append("?");
					final String workStatus = alarmFilter.getWorkStatus()[i];
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, workStatus);
						}
					});
				}
				condition.append(") ");
			}
		}

		// For ignore-type alarms, both IGNORE_TYPE and IGNORE_RULE are filtered, but only when a
		// rule is given; an ignore type alone adds nothing.
		if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_IGNORE) {
			if ((alarmFilter.getIgnoreRule() != null) && (alarmFilter.getIgnoreRule().length() > 0)) {
				appendAnd(condition, " IGNORE_TYPE = ? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setInt(at, alarmFilter.getIgnoreType());
					}
				});
				appendAnd(condition, " IGNORE_RULE = ? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, alarmFilter.getIgnoreRule());
					}
				});
			}

		}

		// Custom SQL is pasted verbatim in parentheses. Its "?" marks must correspond one-for-one
		// and in order to customValues, which are bound with setObject after the bindings of all
		// earlier conditions.
		String customSql = alarmFilter.getCustomSql();
		if ((customSql != null) && (customSql.length() > 0)) {
			appendAnd(condition, " ( ");
			condition.append(customSql).append(" )");

			List<Object> customValues = alarmFilter.getCustomValues();
			if ((customValues != null) && (customValues.size() > 0)) {
				for (int i = 0; i < customValues.size(); i++) {
					final Object value = customValues.get(i);
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setObject(at, value);
						}
					});
				}
			}
		}

		// The "last N" cutoffs are computed when the binder runs inside doBuildFilterStatement, as
		// the current time minus the interval in milliseconds. An interval of 3600000 binds the
		// moment one hour before binding.
		if (alarmFilter.getOccurTimeLastN() > 0) {
			appendAnd(condition, " ALARM_LASTOCCURTIME >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System.currentTimeMillis() - alarmFilter.getOccurTimeInterval()));
				}
			});
		}

		if (alarmFilter.getFirstOccurTimeBeginLastN() > 0) {
			appendAnd(condition, " ALARM_FIRSTOCCURTIME >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System.currentTimeMillis() - alarmFilter.getFirstOccurTimeBeginInterval()));
				}
			});
		}

		if (alarmFilter.getFirstOccurTimeEndLastN() > 0) {
			appendAnd(condition, " ALARM_FIRSTOCCURTIME <? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System.currentTimeMillis() - alarmFilter.getFirstOccurTimeEndInterval()));
				}
			});
		}

		if (alarmFilter.getLastOccurTimeBeginLastN() > 0) {
			appendAnd(condition, " ALARM_LASTOCCURTIME >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System.currentTimeMillis() - alarmFilter.getLastOccurTimeBeginInterval()));
				}
			});
		}

		if (alarmFilter.getLastOccurTimeEndLastN() > 0) {
			appendAnd(condition, " ALARM_LASTOCCURTIME <? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System.currentTimeMillis() - alarmFilter.getLastOccurTimeEndInterval()));
				}
			});
		}

		if (alarmFilter.getDischargeTimeBeginLastN() > 0) {
			appendAnd(condition, " ALARM_DISCHARGETIME >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System.currentTimeMillis() - alarmFilter.getDischargeTimeBeginInterval()));
				}
			});
		}

		if (alarmFilter.getDischargeTimeEndLastN() > 0) {
			appendAnd(condition, " ALARM_DISCHARGETIME <? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System.currentTimeMillis() - alarmFilter.getDischargeTimeEndInterval()));
				}
			});
		}

		// Absolute discharge-time bounds apply only when positive: begin inclusive, end exclusive.
		if (alarmFilter.getDischargeTimeBegin() > 0L) {
			appendAnd(condition, " ALARM_DISCHARGETIME >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getDischargeTimeBegin()));
				}
			});
		}

		if (alarmFilter.getDischargeTimeEnd() > 0L) {
			appendAnd(condition, " ALARM_DISCHARGETIME <? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getDischargeTimeEnd()));
				}
			});
		}

		// MO types form an OR group, each matched as a whole slash-delimited segment of MO_TYPE.
		String[] moTypes = alarmFilter.getMoTypes();
		if ((moTypes != null) && (moTypes.length > 0)) {
			appendAnd(condition, "(");
			for (int i = 0; i < moTypes.length; i++) {
				final String moType = moTypes[i];
				if (i != 0) {
					condition.append(" OR ");
				}

				condition.append(" MO_TYPE like ? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, "%/" + moType + "/%");
					}
				});
			}
			condition.append(")");
		}

		// maxCount is an exclusive upper bound and minCount an inclusive lower bound on
		// ALARM_COUNT. Zero or less means unset.
		if (alarmFilter.getMaxCount() > 0) {
			appendAnd(condition, " ALARM_COUNT <? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, alarmFilter.getMaxCount());
				}
			});
		}

		if (alarmFilter.getMinCount() > 0) {
			appendAnd(condition, " ALARM_COUNT >=? ");

			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, alarmFilter.getMinCount());
				}
			});
		}

		// Test id is filtered only for test-type alarms.
		if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_TEST) {
			String testId = alarmFilter.getTestId();
			if ((testId != null) && (testId.length() > 0)) {
				appendAnd(condition, " TEST_ID=? ");

				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, testId);
					}
				});
			}
		}

		// responsibleManager returns a condition and fills respParams in placeholder order. Each
		// parameter is wrapped as a setObject binder in that order.
		if ((alarmFilter.getResponsibleMap() != null) && (alarmFilter.getResponsibleMap().size() > 0)) {
			Map<String, String> moResp = alarmFilter.getResponsibleMap();
			List respParams = new ArrayList();
			String respSQL = responsibleManager.getResponsibleQuerySQL(moResp, respParams, "mo_id", "pathColumn");
			appendAnd(condition, respSQL);
			for (int i = 0; i < respParams.size(); i++) {
				final Object param = respParams.get(i);
				actions.add(new InsertStatementAction() {
					@Override
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setObject(at, param);
					}
				});
			}
		}
		// Each extension condition is built by alarmExtendManager, which receives actions so it
		// can add binders together with its text. The condition order follows the map's key
		// iteration.
		if (this.alarmExtendManager != null) {
			Map<String, String> extendConditions = alarmFilter.getExtendConditions();
			if (extendConditions != null) {
				Iterator<String> iter = extendConditions.keySet().iterator();
				while (iter.hasNext()) {
					String extendId = iter.next();
					String extendCondition = extendConditions.get(extendId);
					// The extension's text goes through appendAnd like every other condition.
					appendAnd(condition, this.alarmExtendManager.buildConditionSQL(extendId, extendCondition, actions));
				}
			}
		}

		// Without a user id, or for an admin, path includes and excludes are built here. Otherwise
		// moPrivilegeControl builds one condition that also takes the paths and exclusions.
		String userId = alarmFilter.getUserId();
		if ((userId == null) || (userId.length() <= 0) || (this.userManager.isAdmin(userId))) {
			// A path matches itself or any descendant with a dot separator. "1.2" binds "1.2" and
			// "1.2.%", so it matches "1.2" and "1.2.5" but not "1.20". All paths share one OR
			// group.
			if ((alarmFilter.getPaths() != null) && (alarmFilter.getPaths().length != 0)) {
				String[] paths = alarmFilter.getPaths();
				appendAnd(condition, "(");
				for (int i = 0; i < paths.length; i++) {
					if (i != 0) {
						condition.append(" or ");
					}
					final String path = paths[i];
					condition.append(" PATH = ? or ");
					condition.append(" PATH LIKE ? ");
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path);
						}
					});
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path + ".%");
						}
					});
				}
				condition.append(")");
			}
			// Each excluded path must differ from PATH and must not be its prefix followed by a
			// dot. All exclusions are AND-ed inside one group.
			String[] excludePaths = alarmFilter.getExcludePaths();
			if ((excludePaths != null) && (excludePaths.length > 0)) {
				appendAnd(condition, "(");
				for (int i = 0; i < excludePaths.length; i++) {
					if (i != 0) {
						condition.append(" and ");
					}
					final String path = excludePaths[i];
					condition.append(" PATH != ? and ");
					condition.append(" PATH not LIKE ? ");
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path);
						}
					});
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path + ".%");
						}
					});
				}
				condition.append(")");
			}
		} else {
			// Privilege parameters are converted with toString and bound as strings, in the order
			// privilegeSQL expects them.
			List params = new ArrayList();
			String privilegeSQL = this.moPrivilegeControl.getPrivilegeSQLByUser(userId, alarmFilter.getPaths(), alarmFilter.getExcludePaths(), params, "mo_id", "path");
			if ((privilegeSQL != null) && (privilegeSQL.length() > 0) && (!(privilegeSQL.equals("")))) {
				appendAnd(condition, privilegeSQL);
				for (int i = 0; i < params.size(); i++) {
					final String param = params.get(i).toString();
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, param);
						}
					});
				}
			}
		}

		// When no condition was added, no WHERE keyword is written and the prefix and suffix are
		// joined by a single space.
		String sql = prefix + (condition.length() == 0 ? " " : new StringBuilder(" WHERE ").append(condition).toString()) + suffix;

		logger.debug("[innerSql]: " + sql);

		return sql;
	}

	/**
	 * Turns a dotted attribute path into nested subqueries on SYSM_RD_ATTRIBUTE, where each
	 * level's value is the MO id looked up by the next level. "owner.name" with operation 0 and
	 * value "x" gives "mo_id in ( select mo_id … name = ? and value in ( select mo_id … name = ?
	 * and value = ? ) )". It binds "owner", "name" and "x" in that order.
	 */
	@Override
	protected String getAttrSQL(final AttrCondition attrCondition, List<InsertStatementAction> actions) {
		StringBuilder sb = new StringBuilder();
		// The split uses an escaped dot because the argument is a regular expression.
		String[] attrs = attrCondition.getAttribute().split("\\.");
		sb.append(" mo_id in ( ");
		for (int i = 0; i < attrs.length; i++) {
			sb.append(" select mo_id from SYSM_RD_ATTRIBUTE " + " where name = ?  ");
			final String attr = attrs[i];
			actions.add(new InsertStatementAction() {
				@Override
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, attr);
				}
			});

			// Every level except the last opens a "value in (" subquery; only the last level
			// applies the operation.
			if (i < attrs.length - 1) {
				sb.append(" and value in  (");
			} else {
				// Operation 0 compares the first value for equality, 1 uses an IN list of all
				// values, 2 is a substring LIKE on the first value, and 3 requires a non-null,
				// non-empty value with no binding.
				switch (attrCondition.getOperation()) {
				case 0: {
					sb.append(" and value =  ?");
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, attrCondition.getValues()[0]);
						}
					});

					break;
				}
				case 1: {
					sb.append(" and value in (");
					Object[] values = attrCondition.getValues();
					// For n values, n-1 "?," are written and then a final "?)". {"a","b","c"}
					// gives " ?, ?,?)" with three bindings in array order. Each value is cast to
					// String.
					for (int j = 0; j < values.length - 1; j++) {
						sb.append(" ?,");
						final String value = (String) values[j];
						actions.add(new InsertStatementAction() {
							@Override
							public void insert(PreparedStatement statement, int at) throws SQLException {
								statement.setString(at, value);
							}
						});

					}
					sb.append("?)");

					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, (String) values[values.length - 1]);
						}
					});

					break;
				}
				case 2: {
					sb.append(" and value like concat('%', ?, '%') ");
					actions.add(new InsertStatementAction() {
						@Override
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, attrCondition.getValues()[0]);
						}
					});
					break;
				}
				case 3: {
					sb.append(" and value is not null and value !='' ");
					break;
				}
				default: {
					sb = new StringBuilder();
				}
				}
			}
		}
		// One ")" per attribute level closes the outer "mo_id in (" and each nested "value in (";
		// the IN list of operation 1 already closed its own parenthesis.
		for (int i = 0; i < attrs.length; i++) {
			sb.append(" ) ");
		}
		return sb.toString();
	}

	/**
	 * Discharges alarms through a stored procedure with 19 parameters. Parameters 1 to 16 are
	 * inputs from the filter and the arguments, 17 and 19 are numeric outputs, and 18 is a
	 * generated UUID sent in and registered as output. How many times the procedure runs, and
	 * which discharge events are sent, depends on the filter's forwarded-alarm mode.
	 */
	@Override
	public void dischargeAlarmSub(AlarmFilterInfo filter, String caller, String method, boolean includeAttach, AlarmCallback callback) {
		logger.info("dischargeAlarmSub : " + filter.toString());
		// A length of Integer.MAX_VALUE makes doBuildFilterStatement add no LIMIT for this filter,
		// so a paged fetch through it returns every matching alarm.
		filter.setLength(new Integer(Integer.MAX_VALUE));
		Connection connection = null;
		CallableStatement cs = null;
		String sid = "";

		try {
			connection = this.source.getConnection();
			// mode picks one of two procedure names; both are called with the same 19-placeholder
			// signature.
			cs = connection.prepareCall("{call " + ((this.mode == AlarmInfo.MODE_ALARM) ? "P_SYSM_DISCHARGE_ALARMS_1" : "P_SYSM_DISCHARGE_FCTS_1") + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");

			// Each missing input is passed as a typed SQL NULL; the start and end times are
			// treated as missing when zero.
			if (filter.getSource() != null)
				cs.setString(1, filter.getSource());
			else {
				cs.setNull(1, Types.VARCHAR);
			}
			if (filter.getCode() != null)
				cs.setString(2, filter.getCode());
			else {
				cs.setNull(2, Types.VARCHAR);
			}
			if (filter.getStartTime() != 0L)
				cs.setTimestamp(3, new Timestamp(filter.getStartTime()));
			else {
				cs.setNull(3, Types.DATE);
			}
			if (filter.getEndTime() != 0L)
				cs.setTimestamp(4, new Timestamp(filter.getEndTime()));
			else {
				cs.setNull(4, Types.DATE);
			}
			if (filter.getGrade() != null)
				cs.setInt(5, filter.getGrade().intValue());
			else {
				cs.setNull(5, Types.NUMERIC);
			}
			if (filter.getAlarmContent() != null)
				cs.setString(6, filter.getAlarmContent());
			else {
				cs.setNull(6, Types.VARCHAR);
			}
			if (filter.getWorkId() != null)
				cs.setString(7, filter.getWorkId());
			else {
				cs.setNull(7, Types.VARCHAR);
			}

			// Arrays are joined with newline separators by toSQLString; a null or empty array is
			// sent as NULL.
			if ((filter.getGrades() == null) || (filter.getGrades().length == 0))
				cs.setNull(8, Types.VARCHAR);
			else {
				cs.setString(8, toSQLString(filter.getGrades()));
			}

			if ((filter.getMoIds() == null) || (filter.getMoIds().length == 0))
				cs.setNull(9, Types.VARCHAR);
			else {
				cs.setString(9, toSQLString(filter.getMoIds()));
			}

			if ((filter.getPaths() == null) || (filter.getPaths().length == 0))
				cs.setNull(10, Types.VARCHAR);
			else {
				cs.setString(10, toSQLString(filter.getPaths()));
			}

			if ((filter.getCaseIds() == null) || (filter.getCaseIds().length == 0))
				cs.setNull(11, Types.VARCHAR);
			else {
				cs.setString(11, toSQLString(filter.getCaseIds()));
			}

			if ((filter.getAlarmIds() == null) || (filter.getAlarmIds().length == 0))
				cs.setNull(12, Types.VARCHAR);
			else {
				cs.setString(12, toSQLString(filter.getAlarmIds()));
			}

			logger.info("caller:" + caller);
			if (caller != null) {
				cs.setString(13, caller);
			} else {
				cs.setNull(13, Types.VARCHAR);
			}

			logger.info("method:" + method);
			if (method != null) {
				cs.setString(14, method);
			} else {
				cs.setNull(14, Types.VARCHAR);
			}

			logger.info("includeAttach:" + (includeAttach ? 1 : 0));
			// The boolean is sent as 1 or 0 because the procedure takes a numeric flag.
			cs.setInt(15, includeAttach ? 1 : 0);

			// The acknowledgement status is passed as an int directly, with no null case.
			cs.setInt(16, filter.getAckStatus());

			cs.registerOutParameter(17, Types.NUMERIC);

			// The UUID is both the input value of parameter 18 and its registered output. When an
			// unforwarded discharge reports a nonzero result, it is passed to sendDischargeEvent
			// as the operation id.
			String uuid = StringUtil.createUUID();
			cs.setString(18, uuid);
			cs.registerOutParameter(18, Types.VARCHAR);
			logger.info("uuid:" + uuid);

			cs.registerOutParameter(19, Types.NUMERIC);

			// A work id in the filter forces forward-only handling and is stored into the filter,
			// which also changes any later filtering on work_id.
			if (filter.getWorkId() != null) {
				if (logger.isInfoEnabled())
					logger.info("删除" + this.modeName + "处理：工单号为：" + filter.getWorkId());
				filter.setIncludeFwdAlarm(AlarmFilterInfo.FWD_ALARM_ONLY);
			}

			int result = 0;
			if (filter.isIncludeFwdAlarm() == AlarmFilterInfo.FWD_ALARM_ONLY) {
				// Forward-only mode first fetches the matching alarms on the same connection. It
				// then runs the procedure once per alarm, replacing parameter 7 with that alarm's
				// work id; all other parameters keep their earlier values.
				AlarmInfo[] alarms = fecthAlarm(filter, connection);
				if (logger.isInfoEnabled()) {
					logger.info("----------删除" + this.modeName + "类型：FWD_ALARM_ONLY---------------");
				}
				if ((alarms != null) && (alarms.length > 0)) {
					List<AlarmInfo> alarmList = new ArrayList<>();
					for (int i = 0; i < alarms.length; i++) {
						cs.setString(7, alarms[i].getWorkId());
						cs.execute();
						result = cs.getInt(17);
						int count = cs.getInt(19);
						// A nonzero result from parameter 17 records a discharge. When parameter
						// 19 reports more than one, the record's work id is left null; otherwise
						// it carries the alarm's work id.
						if (result != 0) {
							AlarmInfo dischargeAlarm = new AlarmInfo();
							if (count > 1) {
								dischargeAlarm.setWorkId(null);
							} else {
								dischargeAlarm.setWorkId(alarms[i].getWorkId());
							}
							dischargeAlarm.setDischargeUser(caller);
							dischargeAlarm.setMethod(method);
							dischargeAlarm.setDischargeTime(System.currentTimeMillis());
							dischargeAlarm.setId(alarms[i].getId());
							alarmList.add(dischargeAlarm);

						}
					}
					if (logger.isInfoEnabled()) {
						logger.info("----------FWD_ALARM_ONLY-----------共删除：" + alarms.length);
					}

					// One event carries the records for all alarms that were discharged. It is
					// sent whenever the fetch found alarms, even if no call reported a result.
					sendDischargeEvent(caller, method, alarmList.toArray(new AlarmInfo[alarmList.size()]), callback);
				}

			} else if (filter.isIncludeFwdAlarm() == AlarmFilterInfo.ALL_ALARM) {
				if (logger.isInfoEnabled()) {
					logger.info("----------删除" + this.modeName + "类型：ALL_ALARM---------------");
				}
				// ALL_ALARM mode first runs one call with the filter's own parameters and reports
				// it by the UUID. It then repeats the per-alarm loop of forward-only mode over
				// alarms fetched afterwards.
				cs.execute();
				result = cs.getInt(17);
				if (result != 0) {
					sid = uuid;
					sid = sid == null ? "" : sid;

					if (logger.isInfoEnabled()) {
						logger.info("----------未派单-----------共删除：" + result);
						logger.info("----------未派单-----------操作ID：" + sid);
					}
					sendDischargeEvent(caller, method, sid, callback);
				}
				AlarmInfo[] alarms = fecthAlarm(filter, connection);
				if ((alarms != null) && (alarms.length > 0)) {
					List<AlarmInfo> alarmList = new ArrayList<>();
					for (int i = 0; i < alarms.length; i++) {
						cs.setString(7, alarms[i].getWorkId());
						cs.execute();
						result = cs.getInt(17);
						int count = cs.getInt(19);
						if (result != 0) {
							AlarmInfo dischargeAlarm = new AlarmInfo();
							if (count > 1) {
								dischargeAlarm.setWorkId(null);
							} else {
								dischargeAlarm.setWorkId(alarms[i].getWorkId());
							}
							dischargeAlarm.setDischargeUser(caller);
							dischargeAlarm.setMethod(method);
							dischargeAlarm.setDischargeTime(System.currentTimeMillis());
							dischargeAlarm.setId(alarms[i].getId());
							alarmList.add(dischargeAlarm);

						}
					}
					if (logger.isInfoEnabled()) {
						logger.info("----------已派单-----------共删除：" + result);
					}

					sendDischargeEvent(caller, method, alarmList.toArray(new AlarmInfo[alarmList.size()]), callback);
				}

			} else {
				if (logger.isInfoEnabled()) {
					logger.info("----------删除" + this.modeName + "类型：NOT_INCLUDE_FWD_ALARM---------------");
				}
				// NOT_INCLUDE_FWD_ALARM and any other value run a single call and report a nonzero
				// result by the UUID only.
				cs.execute();
				result = cs.getInt(17);
				if (result != 0) {
					sid = uuid;
					sid = sid == null ? "" : sid;
					sendDischargeEvent(caller, method, sid, callback);
				}
				if (logger.isInfoEnabled()) {
					logger.info("----------NOT_INCLUDE_FWD_ALARM-----------操作ID：" + sid);
					logger.info("----------NOT_INCLUDE_FWD_ALARM-----------共删除：" + result);
				}
			}
		} catch (SQLException e) {
			logger.error("清除" + this.modeName + "失败", e);
			throw new BaseException("清除" + this.modeName + "失败", e);
		} finally {
			BeanUtil.closeResource(cs, connection);
		}
	}

	/**
	 * Joins the values with "\n" between them and none at the end: {"a","b"} gives "a\nb". A null
	 * or empty array gives null, which callers here check for before sending NULL.
	 */
	@Override
	protected String toSQLString(String[] moIds) {
		if (moIds != null && moIds.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < moIds.length; ++i) {
				if (i == 0) {
					sb.append(moIds[i]);
				} else {
					sb.append("\n").append(moIds[i]);
				}
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Joins the ints the same way, so {1,3} gives "1\n3"; a null or empty array gives null.
	 */
	@Override
	protected String toSQLString(int[] grades) {
		if (grades != null && grades.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < grades.length; ++i) {
				if (i == 0) {
					sb.append(grades[i]);
				} else {
					sb.append("\n").append(grades[i]);
				}
			}
			return sb.toString();
		} else {
			return null;
		}
	}

}
