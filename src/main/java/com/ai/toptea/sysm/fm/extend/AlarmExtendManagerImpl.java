/*
 * Loads extended alarm attribute definitions from SYSM_CD_ALARM_EXTEND_DEFINE and writes their
 * values into the alarm table chosen by mode. init must run after setSource: it fills the id-keyed
 * define map and then derives the add list, the update list and the array of all defines from that
 * map. Models are Context beans named by each define; they are fetched lazily and cached. Every
 * update maps define ids to column names through the map, binds values as parameters, rethrows SQL
 * failures as BaseException and closes its statement and connection.
 */
package com.ai.toptea.sysm.fm.extend;

import com.ai.toptea.sysm.context.Context;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManagerImpl;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmExtendManagerImpl implements AlarmExtendManager {
	/**
	 * Keyed by define id. Because this is a HashMap, iteration does not follow the load query's
	 * order by id, and a repeated id keeps the last row read.
	 */
	private Map<String, AlarmExtendDefine> alarmExtendDefineMap = new HashMap();

	/**
	 * Cache of models by bean name, filled only by getAlarmExtendModel and never emptied.
	 */
	private Map<String, AlarmExtendModel> alarmExtendModelMap = new HashMap();

	/**
	 * Null rather than empty when no define matches the add mode. Set only in init.
	 */
	private AlarmExtendDefine[] autoSetExtendDefinesOnAdd;

	private AlarmExtendDefine[] autoSetExtendDefinesOnUpdate;
	
	private AlarmExtendDefine[] allExtendDefines;

	protected DataSource source;
	/**
	 * 0:ACTIVE, otherwise FORECAST
	 */
	private int mode;
	
	protected Log logger = LogFactory.getLog(AlarmExtendManagerImpl.class);

	public void init() {
		// Loading comes first because both derived lists and the all-defines array are read from
		// the map it fills. If loading throws, init stops before any of them is set.
		loadAlarmExtendDefines();
		this.autoSetExtendDefinesOnAdd = getAlarmExtendDefines(1);
		this.autoSetExtendDefinesOnUpdate = getAlarmExtendDefines(2);
		
		allExtendDefines = new AlarmExtendDefine[this.alarmExtendDefineMap.size()];
		int i = 0;
        for (AlarmExtendDefine alarmExtendDefine : this.alarmExtendDefineMap.values()) {
          this.allExtendDefines[i++] = alarmExtendDefine;
        }
	}

	/**
	 * Clears the map before reading, so a failed query, which is logged and rethrown as
	 * BaseException, leaves it empty or partly filled.
	 */
	private void loadAlarmExtendDefines() {
		this.alarmExtendDefineMap.clear();
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = this.source.getConnection();
			ps = con
					.prepareStatement("select id,name,type,field_name,class_info,default_value,model,autoSetMode from SYSM_CD_ALARM_EXTEND_DEFINE order by id");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				AlarmExtendDefine alarmExtendDefine = new AlarmExtendDefine();
				alarmExtendDefine.setId(rs.getString(1));
				alarmExtendDefine.setName(rs.getString(2));
				alarmExtendDefine.setType(rs.getInt(3));
				alarmExtendDefine.setFieldName(rs.getString(4));
				alarmExtendDefine.setClassInfo(rs.getString(5));
				alarmExtendDefine.setDefaultValue(rs.getString(6));
				alarmExtendDefine.setModel(rs.getString(7));

				// getInt returns 0 for a NULL autoSetMode, and that 0 is what checkAutoSetMode
				// later tests.
				alarmExtendDefine.setAutoSetMode(rs.getInt(8));
				this.alarmExtendDefineMap.put(alarmExtendDefine.getId(),
						alarmExtendDefine);
			}
		} catch (Exception ex) {
			this.logger.error(
					"AlarmExtendManagerImpl.loadAlarmExtendDefines", ex);
			throw new BaseException(ex);
		} finally {
			BeanUtil.closeResource(new Object[] { ps, con });
		}
	}

	/**
	 * Collects, in map order, the defines whose checkAutoSetMode accepts the given code; init
	 * passes 1 for the add list and 2 for the update list. Returns null, not an empty array, when
	 * none match, which is why autoSetAlarmExtendInfos tests for null.
	 */
	private AlarmExtendDefine[] getAlarmExtendDefines(int mode) {
		List<AlarmExtendDefine> extendDefineList = new ArrayList();
		for (AlarmExtendDefine alarmExtendDefine : this.alarmExtendDefineMap
				.values()) {
			if (alarmExtendDefine.checkAutoSetMode(mode)) {
				extendDefineList.add(alarmExtendDefine);
			}
		}
		if (extendDefineList.size() > 0) {
			AlarmExtendDefine[] extendDefines = new AlarmExtendDefine[extendDefineList
					.size()];
			extendDefineList.toArray(extendDefines);
			return extendDefines;
		}
		return null;
	}

	public AlarmExtendDefine[] getAutoSetAlarmExtendDefines(boolean add) {
		// Returns the arrays cached by init directly, so callers share them and may receive null.
		return add ? this.autoSetExtendDefinesOnAdd
				: this.autoSetExtendDefinesOnUpdate;
	}

	public void autoSetAlarmExtendInfos(AlarmInfo alarmInfo, boolean add) {
		AlarmExtendDefine[] autoSetExtendDefines = getAutoSetAlarmExtendDefines(add);
		if (autoSetExtendDefines == null) {
			return;
		}
		AlarmExtendDefine alarmExtendDefine = null;
		String value = null;
		for (int i = 0; i < autoSetExtendDefines.length; i++) {
			alarmExtendDefine = autoSetExtendDefines[i];
			// Resolving the model can wait without limit for its Context bean, so the first alarm
			// processed may block here.
			value = getAlarmExtendModel(alarmExtendDefine.getModel()).getAutoSetValue(
					alarmExtendDefine, alarmInfo);
			// The default applies only when the model returns null and the define has a default;
			// otherwise null is stored. Example: a model returning null for a define whose default
			// is 0 stores 0 under that define's id.
			if ((value == null) && (alarmExtendDefine.hasDefaultValue())) {
				value = alarmExtendDefine.getDefaultValue();
			}
			alarmInfo.setExtendInfo(alarmExtendDefine.getId(), value);
		}
	}
	
	/**
	 * Polls Context every 500 ms with no time limit until the named bean appears, then caches it
	 * by name. An interrupt ends the wait with BaseException and keeps the interrupt flag set.
	 */
	public AlarmExtendModel getAlarmExtendModel(String model) {
		if (!this.alarmExtendModelMap.containsKey(model)) {
			AlarmExtendModel alarmExtendModel = null;
			while (alarmExtendModel == null) {
				alarmExtendModel = (AlarmExtendModel) Context.getContext().getAttribute(model);
				if (alarmExtendModel == null)
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new BaseException(e);
					}
			}
			this.alarmExtendModelMap.put(model, alarmExtendModel);
		}
		return this.alarmExtendModelMap.get(model);
	}

	public AlarmExtendDefine getAlarmExtendDefine(String id) {
		return this.alarmExtendDefineMap.get(id);
	}

	public AlarmExtendDefine[] getAllAlarmExtendDefines() {
		return this.allExtendDefines;
	}
	
	/**
	 * Updates one column of one alarm: the column is the field name of define id, value binds to
	 * parameter 1 and alarmId to parameter 2. id must name a loaded define, because its field name
	 * is read before any connection is taken.
	 */
	public void updateAlarmExtendInfo(String alarmId, String id, String value) {
		Connection connection = null;
		PreparedStatement ps = null;

		StringBuffer updateSql = new StringBuffer();
		AlarmExtendDefine alarmExtendDefine = this.alarmExtendDefineMap.get(id);

		updateSql.append("  update ")
				.append(_getActiveAlarmTable())
				.append(" set ")
				.append(alarmExtendDefine.getFieldName())
				.append(" = ? ");
		updateSql.append("  where ALARM_ID = ?  ");

		try {
			connection = this.source.getConnection();
			ps = connection.prepareStatement(updateSql.toString());
			ps.setString(1, value);
			ps.setString(2, alarmId);
			ps.executeUpdate();
		} catch (SQLException e) {
			this.logger.error(new StringBuilder("updateAlarmExtendInfo:")
					.append(this.mode).append("失败").toString(), e);

			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, connection);
		}
	}

	/**
	 * Sets several columns of one alarm in a single UPDATE. The map must be non-empty, since the
	 * last character of the built list is cut off, and every key must be a loaded define id. The
	 * key set is walked once to build the SQL and once to bind values; this code does not change
	 * the map between the two passes, so both see the same order. Example: with field names A and
	 * B the SQL reads set A = ? ,B = ? , the two values bind to parameters 1 and 2, and alarmId
	 * binds to 3.
	 */
	public void updateAlarmExtendInfos(String alarmId,
			Map<String, String> extendInfos) {
		Connection connection = null;
		PreparedStatement ps = null;

		StringBuffer updateSql = new StringBuffer();
		updateSql.append("  update ").append(_getActiveAlarmTable())
				.append(" set ");

		StringBuffer extendInfosSQL = new StringBuffer();
		for (String key : extendInfos.keySet()) {
			extendInfosSQL.append(this.alarmExtendDefineMap.get(key)
					.getFieldName()).append(" = ? ,");
		}
		updateSql.append(extendInfosSQL.substring(0,
				extendInfosSQL.length() - 1));
		updateSql.append("  where ALARM_ID = ? ");
		try {
			connection = this.source.getConnection();
			ps = connection.prepareStatement(updateSql.toString());
			int i = 1;
			for (String key : extendInfos.keySet()) {
				ps.setString(i, extendInfos.get(key));
				i++;
			}
			ps.setString(i, alarmId);

			ps.executeUpdate();
		} catch (SQLException e) {
			this.logger.error(new StringBuilder("updateAlarmExtendInfos:")
					.append(this.mode).append("失败").toString(), e);

			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, connection);
		}
	}
	

	/**
	 * Applies the same column values to many alarms in one statement, matching rows with ALARM_ID
	 * = ? clauses joined by or. Values bind first, then ids in array order: with two keys and
	 * three ids, parameters 1 and 2 take values and 3 to 5 take ids. Both the map and alarmIds
	 * must be non-empty for the SQL to be complete.
	 */
	public void updateAlarmsExtendInfos(String[] alarmIds,
			Map<String, String> extendInfos) {

		StringBuffer updateSql = new StringBuffer();
		updateSql.append("  update ").append(_getActiveAlarmTable())
				.append(" set ");

		StringBuffer extendInfosSQL = new StringBuffer();
		for (String key : extendInfos.keySet()) {
			extendInfosSQL.append(this.alarmExtendDefineMap.get(key)
					.getFieldName()).append(" = ? ,");
		}
		updateSql.append(extendInfosSQL.substring(0,
				extendInfosSQL.length() - 1));
		updateSql.append("  where 1=1 and ");
		updateSql.append("(");
		for (int i = 0; i < alarmIds.length; i++) {
			if (i != 0) {
				updateSql.append(" or ");
			}
			updateSql.append(" ALARM_ID = ? ");
		}
		updateSql.append(")");
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = this.source.getConnection();
			ps = connection.prepareStatement(updateSql.toString());
			int i = 1;
			for (String key : extendInfos.keySet()) {
				ps.setString(i, extendInfos.get(key));
				i++;
			}
			for (String alarmId : alarmIds) {
				ps.setString(i, alarmId);

				i++;
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			this.logger.error(new StringBuilder("updateAlarmExtendInfos:")
					.append(this.mode).append("失败").toString(), e);

			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, connection);
		}
	}

	/**
	 * Runs one prepared UPDATE per index as a JDBC batch: values[i] goes into the column of define
	 * id on the row whose ALARM_ID is alarmIds[i]. values needs at least as many entries as
	 * alarmIds; any extra values are ignored.
	 */
	public void batchUpdateAlarmExtendInfos(String[] alarmIds, String id,
			String[] values) {
		Connection connection = null;
		PreparedStatement ps = null;

		StringBuffer updateSql = new StringBuffer();
		updateSql.append("  update ").append(_getActiveAlarmTable())
				.append(" set ");

		updateSql.append(
				this.alarmExtendDefineMap.get(id).getFieldName()).append(
				" = ? ");
		updateSql.append("  where ALARM_ID = ? ");
		try {
			connection = this.source.getConnection();
			ps = connection.prepareStatement(updateSql.toString());
			for (int i = 0; i < alarmIds.length; i++) {
				ps.setString(1, values[i]);
				ps.setString(2, alarmIds[i]);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (SQLException e) {
			this.logger.error(
					new StringBuilder("batchUpdateAlarmExtendInfos:").append(
							this.mode).append("失败").toString(), e);

			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, connection);
		}
	}

	/**
	 * Builds the column list from ids, and row i fills it from values[i], so values[i][j] lands in
	 * the column of ids[j]. The binding loop runs over values[i].length, so each values[i] must
	 * hold exactly ids.length entries for the ALARM_ID to fall on the last placeholder. Example:
	 * with ids a,b and values[0] 1,2, parameters 1 and 2 take 1 and 2 and parameter 3 takes
	 * alarmIds[0].
	 */
	public void batchUpdateAlarmExtendInfos(String[] alarmIds, String[] ids,
			String[][] values) {
		Connection connection = null;
		PreparedStatement ps = null;

		StringBuffer updateSql = new StringBuffer();
		updateSql.append("  update ").append(_getActiveAlarmTable())
				.append(" set ");

		StringBuffer extendInfosSQL = new StringBuffer();
		for (String id : ids) {
			extendInfosSQL.append(this.alarmExtendDefineMap.get(id)
					.getFieldName()).append(" = ? ,");
		}
		updateSql.append(extendInfosSQL.substring(0,
				extendInfosSQL.length() - 1));
		updateSql.append("  where ALARM_ID = ? ");
		try {
			connection = this.source.getConnection();
			ps = connection.prepareStatement(updateSql.toString());
			for (int i = 0; i < alarmIds.length; i++) {
				String[] value = values[i];
				int j;
				for (j = 0; j < value.length; j++) {
					AlarmExtendDefine alarmExtendDefine = this.alarmExtendDefineMap
							.get(ids[j]);
					ps.setString(j + 1, value[j]);
				}
				// the ALARM_ID parameter follows the value parameters
				ps.setString(j + 1, alarmIds[i]);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (SQLException e) {
			this.logger.error(
					new StringBuilder("batchUpdateAlarmExtendInfos:").append(
							this.mode).append("失败").toString(), e);

			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, connection);
		}
	}
	
	/**
	 * Matches rows by another attribute instead of by alarm id. For each i, every row whose
	 * condiId column equals condiValues[i] gets extendValues[i] in the extendId column, with one
	 * batch entry per condition value. Both ids must be loaded defines, and extendValues needs at
	 * least condiValues.length entries.
	 */
	public void batchUpdateAlarmExtendInfosByExtend(String condiId, String[] condiValues,
			String extendId, String[] extendValues) {
		Connection connection = null;
		PreparedStatement ps = null;

		StringBuffer updateSql = new StringBuffer();
		updateSql.append("  update ").append(_getActiveAlarmTable())
				.append(" set ");

		updateSql.append(this.alarmExtendDefineMap.get(extendId).getFieldName()).append(" = ? ");

		updateSql.append("  where ").append(this.alarmExtendDefineMap.get(condiId).getFieldName()).append(" = ? ");

		try {
			connection = this.source.getConnection();
			ps = connection.prepareStatement(updateSql.toString());
			for (int i = 0; i < condiValues.length; i++) {
				ps.setString(1, extendValues[i]);
				ps.setString(2, condiValues[i]);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (SQLException e) {
			this.logger.error(
					new StringBuilder("batchUpdateAlarmExtendInfosForIVR:").append(
							this.mode).append("失败").toString(), e);

			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, connection);
		}
	}
	
	/**
	 * Returns the live map, so any change made through it is seen by every lookup and update here.
	 */
	public Map<String, AlarmExtendDefine> getAlarmExtendDefineMap() {
		return this.alarmExtendDefineMap;
	}
	
	/**
	 * mode, set through setMode, picks the table for every update: SYSM_RD_ALARM when it equals
	 * AlarmInfo.MODE_ALARM, SYSM_RD_FCT otherwise.
	 */
	private String _getActiveAlarmTable() {
		return this.mode == AlarmInfo.MODE_ALARM ? "SYSM_RD_ALARM" : "SYSM_RD_FCT";
	}

	public String buildConditionSQL(String extendId, String condition,
			List<AlarmManagerImpl.InsertStatementAction> actions) {
		// An unknown extendId yields an empty string instead of a condition. Otherwise the
		// define's model builds the fragment and receives the actions list as given.
		AlarmExtendDefine alarmExtendDefine = getAlarmExtendDefine(extendId);
		if (alarmExtendDefine == null) {
			return "";
		}
		return getAlarmExtendModel(alarmExtendDefine.getModel()).buildConditionSQL(
				alarmExtendDefine, condition, actions);
	}

	public DataSource getSource() {
		return this.source;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * 更新多条告警的扩展信息，在更新的时候会将原值与新值累加
	 */
	public void updateAlarmsExtendInfosForTimes(String[] alarmIds,
			Map<String, String> extendInfos) {
		// Each column becomes nvl(column,0) plus the bound value, so a NULL column counts as 0: a
		// stored 3 and a value of 2 give 5, and NULL with 2 gives 2. Rows are matched with the
		// same or-joined ALARM_ID list as in updateAlarmsExtendInfos, so both the map and alarmIds
		// must be non-empty.
		StringBuffer updateSql = new StringBuffer();
		updateSql.append("  update ").append(_getActiveAlarmTable())
				.append(" set ");

		StringBuffer extendInfosSQL = new StringBuffer();
		for (String key : extendInfos.keySet()) {
			extendInfosSQL.append(this.alarmExtendDefineMap.get(key)
					.getFieldName())
					.append(" = nvl(")
					.append(this.alarmExtendDefineMap.get(key).getFieldName())
					.append(",0) + ?  ,");
		}
		updateSql.append(extendInfosSQL.substring(0,
				extendInfosSQL.length() - 1));
		updateSql.append("  where 1=1 and ");
		updateSql.append("(");
		for (int i = 0; i < alarmIds.length; i++) {
			if (i != 0) {
				updateSql.append(" or ");
			}
			updateSql.append(" ALARM_ID = ? ");
		}
		updateSql.append(")");

		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = this.source.getConnection();
			ps = connection.prepareStatement(updateSql.toString());
			int i = 1;
			for (String key : extendInfos.keySet()) {
				// A non-numeric value makes Integer.parseInt throw NumberFormatException, which
				// the SQLException handler does not catch. The finally block still closes the
				// statement and connection.
				ps.setInt(i, Integer.parseInt(extendInfos.get(key)));
				i++;
			}
			for (String alarmId : alarmIds) {
				ps.setString(i, alarmId);

				i++;
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			this.logger.error(new StringBuilder("updateAlarmsExtendInfosForTimes:")
					.append(this.mode).append("失败").toString(), e);

			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, connection);
		}
	}

}
