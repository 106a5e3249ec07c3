/*
 * Records and reads the change history of alarms or forecasts in one of two tables, and mode
 * decides which one. setMode works out the display name, the event topic, the table and all of the
 * SQL text, so it must run before init. init rebuilds the operation-code map and subscribes this
 * object to that topic, which means setEventCenter, setAlarmManager and setDataSource must also be
 * called first. Events of type 3 that reach onEvent become one history row per alarm, written
 * through saveAlarmTrack. Reads use either the JdbcTemplate or raw connections from the same data
 * source, and failures while paging or saving are logged rather than thrown.
 */
package com.ai.toptea.sysm.fm.track;

import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.AlarmEventObject;
import com.ai.toptea.sysm.fm.AlarmFilterInfo;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.util.AlarmUtil;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * 告警/预警轨迹管理者实现类
 * 
 */
public class AlarmTrackManagerImpl implements AlarmTrackManager, Listener {
	/**
	 * 日志记录器
	 */
	protected Logger logger = Logger.getLogger(this.getClass());

	/**
	 * JDBC模板
	 */
	protected JdbcTemplate jdbcTemplate;

	/**
	 * 数据源
	 */
	protected DataSource dataSource;

	/**
	 * 告警轨迹模式：0告警轨迹 ; 1预警轨迹
	 */
	protected int mode;

	/**
	 * 告警轨迹名称
	 */
	protected String modeName;

	/**
	 * 告警轨迹主题名称
	 */
	protected String modeTopic;

	/**
	 * 告警轨迹插入SQL语句
	 */
	protected String SQL_TRACK_INSERT;

	/**
	 * 告警轨迹查询SQL语句
	 */
	protected String SQL_TRACK_QUERY;

	/**
	 * 告警轨迹带操作条件查询SQL语句
	 */
	protected String SQL_TRACK_QUERY_WITH_OPERATION;

	/**
	 * 告警轨迹数量统计SQL语句
	 */
	protected String SQL_TRACK_COUNT;

	/**
	 * 告警轨迹带指定操作数量统计SQL语句
	 */
	protected String SQL_TRACK_COUNT_WITH_OPERATION;

	/**
	 * 事件中心
	 */
	private TopicEventCenter eventCenter;

	/**
	 * 告警轨迹信息映射类
	 */
	private class AlarmTrackInfoRowMapper implements RowMapper<AlarmTrackInfo> {
		/**
		 * Turns one row from the history table into an AlarmTrackInfo, reading the columns by
		 * name, so a renamed column in the SQL tables breaks every JdbcTemplate query here.
		 */
		public AlarmTrackInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();

			trackInfo.setId(rs.getLong("ID"));
			trackInfo.setRecordTime(rs.getTimestamp("RECORD_TIME"));
			trackInfo.setAlarmId(rs.getString("ALARM_ID"));
			trackInfo.setDetailId(rs.getString("DETAIL_ID"));
			trackInfo.setAttribute(rs.getInt("ATTRIBUTE"));
			trackInfo.setOldValue(rs.getString("OLD_VALUE"));
			trackInfo.setNewValue(rs.getString("NEW_VALUE"));
			trackInfo.setOperation(rs.getInt("OPERATION"));
			trackInfo.setRuleId(rs.getString("RULE_ID"));
			trackInfo.setRuleStrategy(rs.getString("RULE_STRATEGY"));
			trackInfo.setOperatorId(rs.getString("OPERATOR_ID"));
			trackInfo.setRemark(rs.getString("REMARK"));
			return trackInfo;
		}
	}

	/**
	 * onEvent needs this alarm manager when an event message is a String, because it fetches the
	 * affected alarms through it.
	 */
	@Override
	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	private AlarmManager alarmManager;

	/**
	 * 告警轨迹类型映射 。
	 */
	private TreeMap<Integer, String> opMap = new TreeMap<Integer, String>();

	/**
	 * Returns the internal map itself, not a copy, so changes made by a caller alter the codes
	 * that later lookups see.
	 */
	public TreeMap<Integer, String> getAllOperations() {
		return opMap;
	}

	// 初始化操作类型编码到描述的映射
	public void initOpMap() {
		// Cleared first so that calling init again after a mode change leaves no codes from the
		// other mode.
		opMap.clear();
		// The mode picks the code set, and forecasts get a smaller one. TreeMap keeps the keys
		// sorted, so code 6 being put before code 4 has no effect on iteration order.
		if (mode == AlarmInfo.MODE_ALARM) { // 0-告警
			opMap.put(0, "生成-未知来源");
			opMap.put(1, "生成-阀值校验");
			opMap.put(2, "生成-模板采集");
			opMap.put(3, "生成-应用程序");
			opMap.put(6, "生成-漏告警登记");
			opMap.put(4, "生成-推理");
			opMap.put(10, "合并-CaseId");
			opMap.put(11, "合并-内容");
			opMap.put(12, "合并-关键字");

			opMap.put(20, "级别重定义");
			opMap.put(21, "级别重定义-按重复次数");
			opMap.put(22, "级别重定义-按处理时长");
			opMap.put(29, "级别重定义-人工");

			opMap.put(30, "推理-按数量");

			opMap.put(43, "重置-未确认");
			opMap.put(40, "确认-有效");
			opMap.put(41, "确认-无效");
			opMap.put(42, "确认-漏");

			opMap.put(50, "清除");

			opMap.put(60, "过滤恢复");

			opMap.put(80, "归并-主");
			opMap.put(81, "归并-从");
			opMap.put(82, "归并-独立");

			opMap.put(90, "前转");
			opMap.put(100, "处理意见");
		} else {
			opMap.put(0, "生成-未知来源");
			opMap.put(3, "生成-应用程序");
			opMap.put(5, "生成-趋势预测");

			opMap.put(10, "合并-CaseId");
			opMap.put(11, "合并-内容");
			opMap.put(12, "合并-关键字");

			opMap.put(40, "确认-有效");
			opMap.put(41, "确认-无效");

			opMap.put(50, "清除");
		}
	}

	/**
	 * 初始化方法
	 */
	public void init() {
		// 初始化操作类型映射
		initOpMap();
		// 按模式主题（alarm或forecast）订阅事件，将清除的告警或预警记录到轨迹表
		eventCenter.addListener(modeTopic, this);
	}

	/**
	 * Built from the class name and the identity hash in hex, so two managers of the same class,
	 * such as one per mode, get different ids.
	 */
	public String getId() {
		return this.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
	}

	/**
	 * onEvent casts without checking, so it depends on this filter letting through only
	 * AlarmEventObject instances.
	 */
	public boolean accepts(EventObject event) {
		if (event instanceof AlarmEventObject) {
			return true;
		}
		return false;
	}

	public void onEvent(EventObject event) {
		AlarmEventObject alarmEvent = (AlarmEventObject) event;
		// Events of any other type are ignored.
		if (alarmEvent.getType() == 3) {
			Object msg = alarmEvent.getMessage();
			if (msg == null) {
				return;
			}
			AlarmInfo[] alarms = null;
			// A String message is treated as an sid: alarms with that sid and state 1 are fetched,
			// with the length set to Integer.MAX_VALUE so that the result is not cut short.
			if (msg instanceof String) {
				AlarmFilterInfo filterInfo = new AlarmFilterInfo();
				filterInfo.setState(1);
				filterInfo.setSid((String) msg);
				filterInfo.setLength(new Integer(Integer.MAX_VALUE));
				alarms = alarmManager.fecthAlarm(filterInfo);
			} else {
				// Any message that is not a String must already be an AlarmInfo array, or the cast
				// throws.
				alarms = (AlarmInfo[]) msg;
			}
			for (int j = 0; j < alarms.length; j++) {
				AlarmTrackInfo trackInfo = new AlarmTrackInfo();
				trackInfo.setAlarmId(alarms[j].getId());
				trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_STATE);
				trackInfo.setOldValue(String.valueOf(0));
				trackInfo.setNewValue(String.valueOf(1));

				trackInfo.setRecordTime(new Date());
				trackInfo.setRuleId("delete");
				trackInfo.setOperation(AlarmTrackInfo.OP_DISCHARGE_ALARM);
				trackInfo.setOperatorId(alarms[j].getDischargeUser());
				// The handling method entered for the alarm becomes the remark, bounded to 4000
				// through AlarmUtil.trim. When it is null or empty, a fixed text built from the
				// mode name is used instead.
				String remark = null;
				String method = alarms[j].getMethod();
				if (method != null && method.length() > 0) {
					remark = AlarmUtil.trim(method, 4000);
				} else {
					remark = this.modeName + "删除。";
				}
				trackInfo.setRemark(remark);
				// Each alarm is saved on its own, and the single-row save catches and logs its own
				// errors, so one failed insert does not stop the alarms that follow.
				this.saveAlarmTrack(trackInfo);
			}
		}
	}

	/**
	 * 设置JDBC模板 依赖注入
	 */
	public void setDataSource(DataSource dataSource) {
		// Both are kept: simple queries and single inserts use the template, while paging and
		// batch inserts open connections on the data source directly.
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.dataSource = dataSource;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ai.toptea.sysm.fm.track.AlarmTrackManager#getAlarmTrack(java.lang.String
	 * )
	 */
	public List<AlarmTrackInfo> getAlarmTrack(String alarmId) {
		// A null or empty id returns null rather than an empty list. Otherwise the rows come
		// newest first, because the SQL orders them by id descending.
		if (alarmId == null || alarmId.length() == 0) {
			return null;
		}

		return jdbcTemplate.query(this.SQL_TRACK_QUERY, new AlarmTrackInfoRowMapper(), alarmId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ai.toptea.sysm.fm.track.AlarmTrackManager#getAlarmTrack(java.lang.
	 * String, int)
	 */
	public List<AlarmTrackInfo> getAlarmTrack(String alarmId, int operation) {
		if (alarmId == null || alarmId.length() == 0) {
			return null;
		}

		// An operation of -1 means no filter on operation, so the unfiltered query is used.
		if (operation == -1) {
			return jdbcTemplate.query(this.SQL_TRACK_QUERY, new AlarmTrackInfoRowMapper(), alarmId);
		}

		return jdbcTemplate.query(this.SQL_TRACK_QUERY_WITH_OPERATION, new AlarmTrackInfoRowMapper(), alarmId,
				Integer.valueOf(operation));

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ai.toptea.sysm.fm.track.AlarmTrackManager#getAlarmTrack(java.lang.
	 * String, int, int, int)
	 */
	public List<AlarmTrackInfo> getAlarmTrack(String alarmId, int operation, int page, int limit) {
		if (alarmId == null || alarmId.length() == 0) {
			return null;
		}

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// setMode must already have run, or the SQL field is null when the statement is
			// prepared.
			con = this.dataSource.getConnection();
			String sql;
			if (operation == -1) {
				sql = this.SQL_TRACK_QUERY;
			} else {
				sql = this.SQL_TRACK_QUERY_WITH_OPERATION;
			}
			// The result set has to be scrollable so that absolute() can jump straight to the
			// first row of the page.
			ps = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps.setString(1, alarmId);

			if (operation != -1) {
				ps.setInt(2, operation);
			}

			// 计算分页查询的起始行号
			int start = ((page - 1) * limit) + 1;

			ps.setFetchSize(limit);
			rs = ps.executeQuery();
			// If there are fewer rows than start, for example 15 rows when page 3 is asked for,
			// there is nothing to return and the result is null.
			if (!rs.absolute(start)) {
				return null;
			}

			List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
			// Each pass copies the current row and then moves forward, so the loop stops early on
			// the last row and returns a partial page.
			for (int i = 0; i < limit; i++) {
				trackList.add(_setAlarmTrackInfo(rs));
				if (!rs.next()) {
					break;
				}
			}

			return trackList;

		} catch (Exception e) {
			// Any failure is logged with all four arguments and the method then returns null, the
			// same as for an empty page.
			logger.error("获取" + modeName + "轨迹失败, [alarmId]:" + alarmId + ", [operation]:" + operation + ", [page]:" + page
					+ ", [limit]:" + limit, e);
		} finally {
			// Closes the result set, statement and connection on every path, including the early
			// returns.
			BeanUtil.closeResource(rs, ps, con);
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ai.toptea.sysm.fm.track.AlarmTrackManager#getAlarmTrackCount(java.
	 * lang.String, int)
	 */
	public int getAlarmTrackCount(String alarmId, int operation) {
		if (alarmId == null || alarmId.length() == 0) {
			return 0;
		}

		// Both branches read the count through the alias num that setMode puts into the SQL, and
		// they return 0 when no row comes back.
		if (operation == -1) {
			List<Map<String, Object>> contlist = jdbcTemplate.queryForList(this.SQL_TRACK_COUNT, alarmId);
			if (contlist != null && contlist.size() > 0) { // 查询条件下有告警轨迹
				return ((Number) contlist.get(0).get("num")).intValue();
			}
			return 0;
		}

		// 带告警轨迹操作类型参数查询其总数量
		List<Map<String, Object>> contlist = jdbcTemplate.queryForList(this.SQL_TRACK_COUNT_WITH_OPERATION, alarmId,
				operation);
		if (contlist != null && contlist.size() > 0) { // 查询条件下有告警轨迹
			return ((Number) contlist.get(0).get("num")).intValue();
		}

		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ai.toptea.sysm.fm.track.AlarmTrackManager#saveAlarmTrack(java.util.List)
	 */
	public void saveAlarmTrack(List<AlarmTrackInfo> trackList) {
		if (trackList == null || trackList.size() == 0) {
			return;
		}

		Connection con = null;
		PreparedStatement ps = null;
		try {
			// All items are inserted as one batch on one connection and one statement.
			con = dataSource.getConnection();
			ps = con.prepareStatement(SQL_TRACK_INSERT);

			for (int i = 0; i < trackList.size(); i++) {
				AlarmTrackInfo trackInfo = trackList.get(i);
				// Every item needs a record time. A null one throws here, the exception is logged,
				// and nothing from the list is written, because executeBatch is never reached.
				ps.setTimestamp(1, new Timestamp(trackInfo.getRecordTime().getTime()));
				ps.setString(2, trackInfo.getAlarmId());
				ps.setString(3, trackInfo.getDetailId());
				ps.setInt(4, trackInfo.getAttribute());
				ps.setString(5, trackInfo.getOldValue());
				ps.setString(6, trackInfo.getNewValue());
				ps.setInt(7, trackInfo.getOperation());
				ps.setString(8, trackInfo.getRuleId());
				ps.setString(9, trackInfo.getRuleStrategy());
				ps.setString(10, trackInfo.getOperatorId());
				ps.setString(11, trackInfo.getRemark());
				ps.addBatch();
			}

			ps.executeBatch();

		} catch (Exception e) {
			logger.error("保存" + modeName + "轨迹失败", e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ai.toptea.sysm.fm.track.AlarmTrackManager#saveAlarmTrack(com.ai.toptea.
	 * sysm. fm.track.AlarmTrackInfo)
	 */
	public void saveAlarmTrack(AlarmTrackInfo trackInfo) {
		// Rows without an alarm id are skipped without any message. The arguments follow the order
		// of the placeholders in SQL_TRACK_INSERT, and the id is left to the sequence.
		if (trackInfo == null || trackInfo.getAlarmId() == null) {
			return;
		}

		try {
			jdbcTemplate.update(SQL_TRACK_INSERT, trackInfo.getRecordTime(), trackInfo.getAlarmId(),
					trackInfo.getDetailId(), trackInfo.getAttribute(), trackInfo.getOldValue(), trackInfo.getNewValue(),
					trackInfo.getOperation(), trackInfo.getRuleId(), trackInfo.getRuleStrategy(),
					trackInfo.getOperatorId(), trackInfo.getRemark());
		} catch (Exception e) {
			logger.error("保存" + modeName + "轨迹失败", e);
		}
	}

	/**
	 * 设置告警轨迹信息
	 * 
	 * @param rs
	 *            返回结果集
	 */
	private AlarmTrackInfo _setAlarmTrackInfo(ResultSet rs) throws SQLException {
		// Reads the row under the cursor, so the caller must position it first, as the paged query
		// does with absolute() and next().
		AlarmTrackInfo trackInfo = new AlarmTrackInfo();

		trackInfo.setId(rs.getLong("ID"));
		trackInfo.setRecordTime(rs.getTimestamp("RECORD_TIME"));
		trackInfo.setAlarmId(rs.getString("ALARM_ID"));
		trackInfo.setDetailId(rs.getString("DETAIL_ID"));
		trackInfo.setAttribute(rs.getInt("ATTRIBUTE"));
		trackInfo.setOldValue(rs.getString("OLD_VALUE"));
		trackInfo.setNewValue(rs.getString("NEW_VALUE"));
		trackInfo.setOperation(rs.getInt("OPERATION"));
		trackInfo.setRuleId(rs.getString("RULE_ID"));
		trackInfo.setRuleStrategy(rs.getString("RULE_STRATEGY"));
		trackInfo.setOperatorId(rs.getString("OPERATOR_ID"));
		trackInfo.setRemark(rs.getString("REMARK"));
		return trackInfo;
	}

	/**
	 * 获取轨迹的表名称
	 * 
	 * @return 轨迹表名称
	 */
	protected String _getTrackTable() {
		// setMode calls this, and the subclasses use it too, so mode must be assigned before it
		// runs.
		return mode == AlarmInfo.MODE_ALARM ? "SYSM_RD_ALARM_TRACK" : "SYSM_RD_FCT_TRACK";
	}

	/**
	 * 返回告警轨迹模式：0告警轨迹 ; 1预警轨迹
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * 设置告警轨迹模式：0告警轨迹 ; 1预警轨迹
	 * 
	 * @param mode
	 */
	public void setMode(int mode) {
		// Every derived field and every SQL string depends on mode, so changing the mode later
		// without calling init again leaves the old subscription and the old operation map in
		// place.
		this.mode = mode;
		this.modeName = this.mode == AlarmInfo.MODE_ALARM ? "告警" : "预警";
		this.modeTopic = this.mode == AlarmInfo.MODE_ALARM ? "alarm" : "forecast";
		// The id comes from the sequence seq_sysm_alarm_track, which both tables share, and the
		// other eleven values are bound in column order.
		this.SQL_TRACK_INSERT = "insert into " + this._getTrackTable()
				+ "(id,record_time,alarm_id,detail_id,attribute,old_value,new_value,operation,rule_id,"
				+ "rule_strategy,operator_id,remark) values (seq_sysm_alarm_track.nextval,?,?,?,?,?,?,?,?,?,?,?)";
		this.SQL_TRACK_QUERY = "select * from " + this._getTrackTable() + " t where t.alarm_id=? order by id desc";
		this.SQL_TRACK_QUERY_WITH_OPERATION = "select * from " + this._getTrackTable()
				+ " t where t.alarm_id=? and t.operation=?" + " order by t.id desc";
		this.SQL_TRACK_COUNT = "select count(*) as num from " + this._getTrackTable() + " t where t.alarm_id=?";
		this.SQL_TRACK_COUNT_WITH_OPERATION = "select count(*) as num from " + this._getTrackTable()
				+ " t where t.alarm_id=? and t.operation=?";
	}

	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	/**
	 * A code that is already registered, including any built-in code, keeps its old description,
	 * and the clash is logged as an error.
	 */
	@Override
	public void registerCustomOperation(Integer operation, String desc) {
		if (opMap.containsKey(operation)) {
			logger.error("告警操作已经注册: [operation]:" + operation + ", [newDesc]:" + desc + ", [oldDesc]:" + opMap.get(operation));
		} else {
			opMap.put(operation, desc);
		}
	}

}
