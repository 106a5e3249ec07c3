package com.ai.toptea.sysm.fm;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MoDimension;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;
import com.ai.toptea.sysm.fm.track.AlarmTrackManager;
import com.ai.toptea.sysm.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager, Listener {
	protected Log logger;

	protected DataSource source = null;

	private AlarmTrackManager alarmTrackManager;

	protected ConfigManager manager = null;

	protected String modeName;

	/**
	 * Writes a batch of alarms to the database: prepares insert and update statements for each alarm type,
	 * binds their values, saves the alarm tracks and unite events, and discharges alarms marked for clearing.
	 */
	private void addAlarmToDB(AlarmInfo[] alarmInfos, Map<AlarmInfo, List<AlarmInfo>> uniteEventInfos, AlarmCallback callback) {
		Connection con = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		PreparedStatement ps4 = null;
		PreparedStatement ps5 = null;
		PreparedStatement ps6 = null;
		PreparedStatement ps7 = null;
		// The month is taken once at the start, so every row in the batch gets the same MONTH
		// value even if the call runs past a month boundary.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		List<String> toDischargeNormal = new ArrayList<String>();
		List<String> toDischargeIgnore = new ArrayList<String>();
		List<String> toDischargeTest = new ArrayList<String>();
		List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
		// The dimension list is read once so that every statement in this call has the same number
		// of MO_DIMENSIONn and DIMENSION_PATHn pairs. Dimension j always maps to column suffix j.
		MoDimension[] moDimensions = manager.getMoDimensions();
		try {
			con = source.getConnection();
			for (int i = 0; i < alarmInfos.length; i++) {
				AlarmInfo alarm = alarmInfos[i];
				// An alarm whose current grade is -1 is dropped entirely: it is neither written,
				// cleared nor given tracks.
				if (alarm.getCurrentGrade() == -1) continue;
				// State 1 means the alarm is to be cleared. Its id is only collected here, and the
				// clearing happens after the loop. Types other than 0, 1 and 3 are neither written
				// nor cleared.
				if (alarm.getState() == 1) {
					if (alarm.getType() == 0) {
						toDischargeNormal.add(alarm.getId());
					} else if (alarm.getType() == 1) {
						toDischargeIgnore.add(alarm.getId());
					} else if (alarm.getType() == 3) {
						toDischargeTest.add(alarm.getId());
					}
				} else {
					PreparedStatement ps = null;
					String id = alarm.getId();
					if (alarm.getType() == 0) {
						// MO state is recomputed only for active alarms. Ignored and test rows
						// have no MO_STATE column.
						alarm.setMoState(_getMostate(alarm));
						// A null or empty id marks a new alarm. It gets a generated id, and both
						// receive times are set to now.
						boolean add = (id == null || id.length() == 0);
						if (add) {
							// 获得新的报警id
							id = _generateAlarmId();
							alarm.setId(id);
							alarm.setReceiveTime(System.currentTimeMillis());
							alarm.setFirstReceiveTime(alarm.getReceiveTime());
							// Each statement is built and prepared once per call, on the first
							// alarm that needs it, then reused for the batch. This works because
							// moDimensions and the add flag are the same for every later alarm
							// using that statement.
							if (ps1 == null) {
								StringBuffer insertSql = new StringBuffer();
								insertSql.append(" insert into " + this._getActiveAlarmTable() + "( ");
								insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,   ");
								insertSql.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME, ");
								insertSql.append(" ALARM_RECEIVETIME, ALARM_FIRST_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID, MAIN,");
								insertSql.append(" CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO, PATH,");
								insertSql.append(" MO_STATE,MO_TYPE,TYPE_PATH");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",MO_DIMENSION" + String.valueOf(j)).append(",DIMENSION_PATH" + String.valueOf(j));
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, true);
								insertSql.append(",ALARM_ID)");
								// 21 placeholders match the 21 fixed columns from MO_ID to
								// TYPE_PATH. Adding a column means changing both lists and every
								// bound index after it.
								insertSql.append(" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",?").append(",?");
									}
								}
								// Extension placeholders go in the same slot as their columns,
								// between the dimensions and ALARM_ID, so the binding order in
								// autoSetAlarmExtendInfosToPs lines up.
								this.bulidAutoSetExtendSQL(insertSql, add, false);
								insertSql.append(",?)");
								ps1 = con.prepareStatement(insertSql.toString());
							}
							ps = ps1;
						} else {
							// On update only the receive time is refreshed. The first receive time
							// is kept as the alarm carries it.
							alarm.setReceiveTime(System.currentTimeMillis());
							if (ps2 == null) {
								StringBuffer updateSql = new StringBuffer();
								updateSql.append(" update " + this._getActiveAlarmTable() + " set MO_ID=?,SOURCE=?,ALARM_CODE=?, ");
								updateSql.append(" ALARM_CONTENT=?, ALARM_ORIGINALGRADE=?,");
								updateSql.append(" ALARM_CURRENTGRADE=?, ALARM_FIRSTOCCURTIME=?,");
								updateSql.append(" ALARM_LASTOCCURTIME=?, ALARM_RECEIVETIME=?, ALARM_FIRST_RECEIVETIME=?,");
								updateSql.append(" ALARM_COUNT=?, ALARM_STATE=?, CASE_ID=?, MAIN=?, CREATOR_ID=?,");
								updateSql.append(" CREATOR_TYPE=?, ADDITIONAL_INFO=?, PATH=?, MO_STATE=?,MO_TYPE=?,TYPE_PATH=?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										updateSql.append(",MO_DIMENSION" + String.valueOf(j) + "=?").append(",DIMENSION_PATH" + String.valueOf(j) + "=?");
									}
								}
								this.bulidAutoSetExtendSQL(updateSql, add, true);
								updateSql.append(" where ALARM_ID = ?");
								ps2 = con.prepareStatement(updateSql.toString());
							}
							ps = ps2;
						}
						ps.setString(1, alarm.getMoId());
						ps.setString(2, alarm.getSource());
						ps.setString(3, alarm.getCode());
						ps.setString(4, alarm.getContent());
						ps.setInt(5, alarm.getOriginalGrade());
						ps.setInt(6, alarm.getCurrentGrade());
						ps.setTimestamp(7, new Timestamp(alarm.getFirstOccurTime()));
						ps.setTimestamp(8, new Timestamp(alarm.getLastOccurTime()));
						ps.setTimestamp(9, new Timestamp(alarm.getReceiveTime()));
						// A first receive time of 0 or less is stored as NULL rather than the
						// epoch.
						ps.setTimestamp(10, alarm.getFirstReceiveTime() > 0 ? new Timestamp(alarm.getFirstReceiveTime()) : null);
						ps.setInt(11, alarm.getCount());
						ps.setInt(12, alarm.getState());
						ps.setString(13, alarm.getCaseId());
						ps.setInt(14, alarm.getMainType());
						ps.setString(15, alarm.getCreatorId());
						ps.setInt(16, alarm.getCreatorType());
						ps.setString(17, alarm.getAdditionalInfoString());
						// If the MO is not found, PATH falls back to the raw MO id and MO_TYPE is
						// stored as an empty string.
						String path = alarm.getMoId();
						String moType = "";
						MoInfo mo = manager.findMoById(alarm.getMoId());
						if (mo != null) {
							path = manager.findMoById(alarm.getMoId()).getDotPath();
							moType = this._getAllPathType(mo.getType());
						}
						ps.setString(18, path);
						ps.setString(19, alarm.getMoState());
						ps.setString(20, moType);
						// 拓扑视图分类号(类型路径)
						ps.setString(21, alarm.getTypePath());
						Map<String, String> moDimensionValues = alarm.getDimensions();
						Map<String, String> moDimensionPaths = alarm.getDimensionPaths();
						// pos is the next free parameter index. It starts after the 21 fixed
						// parameters, and each dimension takes two. With 2 dimensions, indexes 22
						// to 25 hold dimensions, extension fields start at 26, and ALARM_ID
						// follows them.
						int pos = 22;
						if (moDimensions != null && moDimensions.length > 0) {
							for (int j = 0; j < moDimensions.length; j++) {
								// A dimension missing from the alarm's maps is bound as NULL.
								ps.setString(22 + j * 2, moDimensionValues.get(moDimensions[j].getId()));
								// 维度类型路径对应的设置维度分类值
								ps.setString(22 + j * 2 + 1, moDimensionPaths.get(moDimensions[j].getId()));
							}
							pos = pos + moDimensions.length * 2;
						}
						// The extension binder returns the next free index. ALARM_ID must be bound
						// last because it is the last insert column and the update's WHERE
						// parameter.
						pos = this.autoSetAlarmExtendInfosToPs(alarm, ps, pos, add);
						ps.setString(pos, alarm.getId());
						ps.addBatch();
					} else if (alarm.getType() == 1) {
						boolean add = (id == null || id.length() == 0);
						if (add) {
							// 获得新的报警id
							id = _generateAlarmId();
							alarm.setId(id);
							if (ps4 == null) {
								StringBuffer insertSql = new StringBuffer();
								insertSql.append(" insert into " + this._getIgnoreAlarmTable() + "( ");
								insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE, ALARM_CURRENTGRADE,");
								insertSql.append(" ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,ALARM_RECEIVETIME,ALARM_FIRST_RECEIVETIME, ALARM_COUNT,");
								insertSql.append(" ALARM_STATE,CASE_ID,MAIN,CREATOR_ID,CREATOR_TYPE,MONTH,ADDITIONAL_INFO,PATH,IGNORE_TYPE,IGNORE_RULE,MO_TYPE,TYPE_PATH");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",MO_DIMENSION" + String.valueOf(j)).append(",DIMENSION_PATH" + String.valueOf(j));
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, true);
								insertSql.append(" ,ALARM_ID ) ");
								insertSql.append(" values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?,?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",?").append(",?");
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, false);
								insertSql.append(",?)");
								ps4 = con.prepareStatement(insertSql.toString());
							}
							alarm.setReceiveTime(System.currentTimeMillis());
							alarm.setFirstReceiveTime(alarm.getReceiveTime());
							ps = ps4;
						} else {
							if (ps5 == null) {
								StringBuffer updateSql = new StringBuffer();
								updateSql.append(" update " + this._getIgnoreAlarmTable() + " set ");
								updateSql.append(" MO_ID=?,SOURCE=?,ALARM_CODE=?,ALARM_CONTENT=?,ALARM_ORIGINALGRADE=?, ALARM_CURRENTGRADE=?,");
								updateSql.append(" ALARM_FIRSTOCCURTIME=?,ALARM_LASTOCCURTIME=?,ALARM_RECEIVETIME=?, ALARM_FIRST_RECEIVETIME=?, ALARM_COUNT=?,");
								updateSql.append(" ALARM_STATE=?,CASE_ID=?,MAIN=?,CREATOR_ID=?,CREATOR_TYPE=?,MONTH=?,ADDITIONAL_INFO=?,PATH=?,IGNORE_TYPE=?,IGNORE_RULE=?,MO_TYPE=?,TYPE_PATH=?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										updateSql.append(",MO_DIMENSION" + String.valueOf(j) + "=?").append(",DIMENSION_PATH" + String.valueOf(j) + "=?");
									}
								}
								this.bulidAutoSetExtendSQL(updateSql, add, true);
								updateSql.append(" where ALARM_ID = ?");
								ps5 = con.prepareStatement(updateSql.toString());
							}
							alarm.setReceiveTime(System.currentTimeMillis());
							ps = ps5;
						}
						ps.setString(1, alarm.getMoId());
						ps.setString(2, alarm.getSource());
						ps.setString(3, alarm.getCode());
						ps.setString(4, alarm.getContent());
						ps.setInt(5, alarm.getOriginalGrade());
						ps.setInt(6, alarm.getCurrentGrade());
						ps.setTimestamp(7, new Timestamp(alarm.getFirstOccurTime()));
						ps.setTimestamp(8, new Timestamp(alarm.getLastOccurTime()));
						ps.setTimestamp(9, new Timestamp(alarm.getReceiveTime()));
						ps.setTimestamp(10, alarm.getFirstReceiveTime() > 0 ? new Timestamp(alarm.getFirstReceiveTime()) : null);
						ps.setInt(11, alarm.getCount());
						ps.setInt(12, alarm.getState());
						ps.setString(13, alarm.getCaseId());
						ps.setInt(14, alarm.getMainType());
						ps.setString(15, alarm.getCreatorId());
						ps.setInt(16, alarm.getCreatorType());
						// Calendar.MONTH counts from 0, so adding 1 stores 1 to 12.
						ps.setInt(17, calendar.get(Calendar.MONTH) + 1);
						ps.setString(18, alarm.getAdditionalInfoString());
						String path = alarm.getMoId();
						String moType = "";
						MoInfo mo = manager.findMoById(alarm.getMoId());
						if (mo != null) {
							path = manager.findMoById(alarm.getMoId()).getDotPath();
							moType = this._getAllPathType(mo.getType());
						}
						ps.setString(19, path);
						ps.setInt(20, alarm.getIgnoreType());
						ps.setString(21, alarm.getIgnoreRule());
						ps.setString(22, moType);
						// 拓扑视图分类号(类型路径)
						ps.setString(23, alarm.getTypePath());
						Map<String, String> moDimensionValues = alarm.getDimensions();
						Map<String, String> moDimensionPaths = alarm.getDimensionPaths();
						// The ignore table has 23 fixed parameters (MONTH, IGNORE_TYPE and
						// IGNORE_RULE are extra), so dimensions start at 24.
						int pos = 24;
						if (moDimensions != null && moDimensions.length > 0) {
							for (int j = 0; j < moDimensions.length; j++) {
								ps.setString(24 + j * 2, moDimensionValues.get(moDimensions[j].getId()));
								// 维度类型路径对应的设置维度分类值
								ps.setString(24 + j * 2 + 1, moDimensionPaths.get(moDimensions[j].getId()));
							}
							pos = pos + moDimensions.length * 2;
						}
						pos = this.autoSetAlarmExtendInfosToPs(alarm, ps, pos, add);
						ps.setString(pos, alarm.getId());
						ps.addBatch();
					} else if (alarm.getType() == 3) {
						boolean add = (id == null || id.length() == 0);
						if (add) {
							// 获得新的报警id
							id = _generateAlarmId();
							alarm.setId(id);
							if (ps6 == null) {
								StringBuffer insertSql = new StringBuffer();
								insertSql.append(" insert into " + this._getTestAlarmTable() + "( ");
								insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE, ALARM_CURRENTGRADE,");
								insertSql.append(" ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,ALARM_RECEIVETIME,ALARM_FIRST_RECEIVETIME, ALARM_COUNT,");
								insertSql.append(" ALARM_STATE,CASE_ID,MAIN,CREATOR_ID,CREATOR_TYPE,MONTH,ADDITIONAL_INFO,PATH,TEST_ID,MO_TYPE,TYPE_PATH");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",MO_DIMENSION" + String.valueOf(j)).append(",DIMENSION_PATH" + String.valueOf(j));
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, true);
								insertSql.append(",ALARM_ID)");
								insertSql.append(" values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?,?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",?").append(",?");
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, false);
								insertSql.append(",?)");
								ps6 = con.prepareStatement(insertSql.toString());
							}
							alarm.setReceiveTime(System.currentTimeMillis());
							alarm.setFirstReceiveTime(alarm.getReceiveTime());
							ps = ps6;
						} else {
							if (ps7 == null) {
								StringBuffer updateSql = new StringBuffer();
								updateSql.append(" update " + this._getTestAlarmTable() + " set ");
								updateSql.append(" MO_ID=?,SOURCE=?,ALARM_CODE=?,ALARM_CONTENT=?,ALARM_ORIGINALGRADE=?, ALARM_CURRENTGRADE=?,");
								updateSql.append(" ALARM_FIRSTOCCURTIME=?,ALARM_LASTOCCURTIME=?,ALARM_RECEIVETIME=?, ALARM_FIRST_RECEIVETIME=?, ALARM_COUNT=?,");
								updateSql.append(" ALARM_STATE=?,CASE_ID=?,MAIN=?,CREATOR_ID=?,CREATOR_TYPE=?,MONTH=?,ADDITIONAL_INFO=?,PATH=?,TEST_ID=?,MO_TYPE=?,TYPE_PATH=?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										updateSql.append(",MO_DIMENSION" + String.valueOf(j) + "=?").append(",DIMENSION_PATH" + String.valueOf(j) + "=?");
									}
								}
								this.bulidAutoSetExtendSQL(updateSql, add, true);
								updateSql.append(" where ALARM_ID = ?");
								ps7 = con.prepareStatement(updateSql.toString());
							}
							alarm.setReceiveTime(System.currentTimeMillis());
							ps = ps7;
						}
						ps.setString(1, alarm.getMoId());
						ps.setString(2, alarm.getSource());
						ps.setString(3, alarm.getCode());
						ps.setString(4, alarm.getContent());
						ps.setInt(5, alarm.getOriginalGrade());
						ps.setInt(6, alarm.getCurrentGrade());
						ps.setTimestamp(7, new Timestamp(alarm.getFirstOccurTime()));
						ps.setTimestamp(8, new Timestamp(alarm.getLastOccurTime()));
						ps.setTimestamp(9, new Timestamp(alarm.getReceiveTime()));
						ps.setTimestamp(10, alarm.getFirstReceiveTime() > 0 ? new Timestamp(alarm.getFirstReceiveTime()) : null);
						ps.setInt(11, alarm.getCount());
						ps.setInt(12, alarm.getState());
						ps.setString(13, alarm.getCaseId());
						ps.setInt(14, alarm.getMainType());
						ps.setString(15, alarm.getCreatorId());
						ps.setInt(16, alarm.getCreatorType());
						ps.setInt(17, calendar.get(Calendar.MONTH) + 1);
						ps.setString(18, alarm.getAdditionalInfoString());
						String path = alarm.getMoId();
						String moType = "";
						MoInfo mo = manager.findMoById(alarm.getMoId());
						if (mo != null) {
							path = manager.findMoById(alarm.getMoId()).getDotPath();
							moType = this._getAllPathType(mo.getType());
						}
						ps.setString(19, path);
						ps.setString(20, alarm.getTestId());
						ps.setString(21, moType);
						// 拓扑视图分类号(类型路径)
						ps.setString(22, alarm.getTypePath());
						Map<String, String> moDimensionValues = alarm.getDimensions();
						Map<String, String> moDimensionPaths = alarm.getDimensionPaths();
						// The test table has 22 fixed parameters (MONTH and TEST_ID are extra), so
						// dimensions start at 23.
						int pos = 23;
						if (moDimensions != null && moDimensions.length > 0) {
							for (int j = 0; j < moDimensions.length; j++) {
								ps.setString(23 + j * 2, moDimensionValues.get(moDimensions[j].getId()));
								// 维度类型路径对应的设置维度分类值
								ps.setString(23 + j * 2 + 1, moDimensionPaths.get(moDimensions[j].getId()));
							}
							pos = pos + moDimensions.length * 2;
						}
						pos = this.autoSetAlarmExtendInfosToPs(alarm, ps, pos, add);
						ps.setString(pos, alarm.getId());
						ps.addBatch();
					}
					// 插入报警轨迹
					for (int j = 0; j < alarm.getTrackList().size(); j++) {
						AlarmTrackInfo trackInfo = (AlarmTrackInfo) alarm.getTrackList().get(j);
						trackInfo.setAlarmId(id);
						trackInfo.setRemark("(" + (j + 1) + ") " + trackInfo.getRemark());
						trackList.add(trackInfo);
					}
					// 处理合并事件
					if (uniteEventInfos != null && uniteEventInfos.get(alarm) != null) {
						List<AlarmInfo> uniteEvents = uniteEventInfos.get(alarm);
						Iterator<AlarmInfo> iter = uniteEvents.iterator();
						while (iter.hasNext()) {
							AlarmInfo uniteAlarm = (AlarmInfo) iter.next();
							if (ps3 == null) {
								StringBuffer insertSql = new StringBuffer();
								insertSql.append(" insert into " + this._getUniteAlarmTable() + " ( ");
								insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,");
								insertSql.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,");
								insertSql.append(" ALARM_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID, MAIN,");
								insertSql.append(" OWNER_ID, ALARM_ID, MONTH, CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO, MO_STATE,MO_TYPE,TYPE_PATH");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",MO_DIMENSION" + String.valueOf(j)).append(",DIMENSION_PATH" + String.valueOf(j));
									}
								}
								insertSql.append(")");
								insertSql.append(" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",?").append(",?");
									}
								}
								insertSql.append(")");
								ps3 = con.prepareStatement(insertSql.toString());
							}
							ps3.setString(1, uniteAlarm.getMoId());
							ps3.setString(2, uniteAlarm.getSource());
							ps3.setString(3, uniteAlarm.getCode());
							// Content longer than 1024 characters is cut to its first 1000
							// characters.
							String content = uniteAlarm.getContent();
							if (content.length() > 1024) {
								content = content.substring(0, 1000);
							}
							ps3.setString(4, content);
							ps3.setInt(5, uniteAlarm.getOriginalGrade());
							ps3.setInt(6, uniteAlarm.getCurrentGrade());
							ps3.setTimestamp(7, new Timestamp(uniteAlarm.getFirstOccurTime()));
							ps3.setTimestamp(8, new Timestamp(uniteAlarm.getLastOccurTime()));
							// Each unite event is stamped with its own receive time as it is
							// bound.
							uniteAlarm.setReceiveTime(System.currentTimeMillis());
							ps3.setTimestamp(9, new Timestamp(uniteAlarm.getReceiveTime()));
							// Count, state and MAIN are fixed values here rather than taken from
							// the unite alarm.
							ps3.setInt(10, 1);
							ps3.setInt(11, 0);
							ps3.setString(12, uniteAlarm.getCaseId());
							ps3.setInt(13, 16);
							ps3.setString(14, id);
							ps3.setString(15, uniteAlarm.getId());
							ps3.setInt(16, calendar.get(Calendar.MONTH) + 1);
							ps3.setString(17, uniteAlarm.getCreatorId());
							ps3.setInt(18, uniteAlarm.getCreatorType());
							ps3.setString(19, uniteAlarm.getAdditionalInfoString());
							ps3.setString(20, _getMostate(uniteAlarm));
							String moType = "";
							// MO type, type path and dimensions come from the owning alarm, while
							// MO state and the other fields come from the unite alarm.
							MoInfo mo = manager.findMoById(alarm.getMoId());
							if (mo != null) {
								moType = this._getAllPathType(mo.getType());
							}
							ps3.setString(21, moType);
							// 拓扑视图分类号(类型路径)
							ps3.setString(22, alarm.getTypePath());
							Map<String, String> moDimensionValues = alarm.getDimensions();
							Map<String, String> moDimensionPaths = alarm.getDimensionPaths();
							if (moDimensions != null && moDimensions.length > 0) {
								for (int j = 0; j < moDimensions.length; j++) {
									ps3.setString(23 + j * 2, moDimensionValues.get(moDimensions[j].getId()));
									// 维度类型路径对应的设置维度分类值
									ps3.setString(23 + j * 2 + 1, moDimensionPaths.get(moDimensions[j].getId()));
								}
							}
							ps3.addBatch();
						}
					}
				}
			}
			// Alarms to be cleared are cleared before any batch below is executed.
			if (toDischargeNormal.size() > 0) {
				AlarmFilterInfo filterInfo = new AlarmFilterInfo();
				filterInfo.setAlarmIds((String[]) toDischargeNormal.toArray(new String[toDischargeNormal.size()]));
				// Normal alarms are cleared through the filter with the caller's callback. Ignored
				// and test alarms go through dischargeOtherAlarm with their type code.
				this.dischargeAlarm(filterInfo, "system", "系统主动清除" + this.modeName, callback);
			}
			if (toDischargeIgnore.size() > 0) {
				this.dischargeOtherAlarm(1, toDischargeIgnore, "system", "系统主动清除" + this.modeName);
			}
			if (toDischargeTest.size() > 0) {
				this.dischargeOtherAlarm(3, toDischargeTest, "system", "系统主动清除" + this.modeName);
			}
			// Unite rows are flushed before the active alarm inserts and updates, then the ignore
			// and test tables follow. Each statement is closed right after its batch runs.
			if (ps3 != null) {
				ps3.executeBatch();
				ps3.close();
			}
			if (ps1 != null) {
				ps1.executeBatch();
				ps1.close();
			}
			if (ps2 != null) {
				ps2.executeBatch();
				ps2.close();
			}
			if (ps4 != null) {
				ps4.executeBatch();
				ps4.close();
			}
			if (ps5 != null) {
				ps5.executeBatch();
				ps5.close();
			}
			if (ps6 != null) {
				ps6.executeBatch();
				ps6.close();
			}
			if (ps7 != null) {
				ps7.executeBatch();
				ps7.close();
			}
			// Tracks are saved through the track manager, outside this connection, and only after
			// every batch has run without error.
			if (trackList.size() > 0) this.alarmTrackManager.saveAlarmTrack(trackList);
		} catch (Exception e) {
			if (this.logger.isDebugEnabled()) {
				for (int i = 0; i < alarmInfos.length; i++) {
					logger.error(ToStringBuilder.reflectionToString(alarmInfos[i]));
				}
			}
			throw new BaseException(this.modeName + "插入数据库失败", e);
		} finally {
			// The connection is closed whether the writes succeeded or failed.
			BeanUtil.closeResource(con);
		}
	}
}
