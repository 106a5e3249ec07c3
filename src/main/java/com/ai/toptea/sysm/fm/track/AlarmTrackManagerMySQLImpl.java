/*
 * Stores alarm and forecast history in the same tables as the parent class but inserts
 * differently. The id column and its sequence are left out, and the month of saving is added as a
 * twelfth value. Queries and counts keep the parent's SQL and paging, and both save methods bind
 * the extra month value from getCurrentMonth.
 */
package com.ai.toptea.sysm.fm.track;

import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

/**
 * MySQL告警/预警轨迹管理者实现类
 * 
 */
public class AlarmTrackManagerMySQLImpl extends AlarmTrackManagerImpl {

	/**
	 * Repeats the parent's derivations, but the insert has twelve placeholders, with month last
	 * and no id, so both save methods below must bind it.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		this.modeName = this.mode == AlarmInfo.MODE_ALARM ? "告警" : "预警";
		this.modeTopic = this.mode == AlarmInfo.MODE_ALARM ? "alarm" : "forecast";
		this.SQL_TRACK_INSERT = "insert into " + this._getTrackTable()
				+ "(record_time,alarm_id,detail_id,attribute,old_value,new_value,operation,rule_id,"
				+ "rule_strategy,operator_id,remark,month) values (?,?,?,?,?,?,?,?,?,?,?,?)";
		this.SQL_TRACK_QUERY = "select * from " + this._getTrackTable() + " t where t.alarm_id=? order by id desc";
		this.SQL_TRACK_QUERY_WITH_OPERATION = "select * from " + this._getTrackTable()
				+ " t where t.alarm_id=? and t.operation=?" + " order by t.id desc";
		this.SQL_TRACK_COUNT = "select count(*) as num from " + this._getTrackTable() + " t where t.alarm_id=?";
		this.SQL_TRACK_COUNT_WITH_OPERATION = "select count(*) as num from " + this._getTrackTable()
				+ " t where t.alarm_id=? and t.operation=?";
	}

	/**
	 * The same as the parent's batch save, apart from the month value on each row. The month is
	 * read again for each row, so a batch that runs across midnight at a month's end can mix two
	 * months.
	 */
	public void saveAlarmTrack(List<AlarmTrackInfo> trackList) {
		if (trackList == null || trackList.size() == 0) {
			return;
		}

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = dataSource.getConnection();
			ps = con.prepareStatement(SQL_TRACK_INSERT);

			for (int i = 0; i < trackList.size(); i++) {
				AlarmTrackInfo trackInfo = trackList.get(i);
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
				// The month comes from the current clock, not from the row's record time, so a row
				// recorded on 31 December and saved on 1 January is stored with month 1.
				ps.setInt(12, getCurrentMonth());
				ps.addBatch();
			}

			ps.executeBatch();

		} catch (Exception e) {
			logger.error("保存" + modeName + "轨迹失败", e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * The month is appended as the last argument to match the twelfth placeholder. Rows without an
	 * alarm id are still skipped.
	 */
	public void saveAlarmTrack(AlarmTrackInfo trackInfo) {
		if (trackInfo == null || trackInfo.getAlarmId() == null) {
			return;
		}

		try {
			jdbcTemplate.update(SQL_TRACK_INSERT, trackInfo.getRecordTime(), trackInfo.getAlarmId(),
					trackInfo.getDetailId(), trackInfo.getAttribute(), trackInfo.getOldValue(), trackInfo.getNewValue(),
					trackInfo.getOperation(), trackInfo.getRuleId(), trackInfo.getRuleStrategy(),
					trackInfo.getOperatorId(), trackInfo.getRemark(), getCurrentMonth());
		} catch (Exception e) {
			logger.error("保存" + modeName + "轨迹失败", e);
		}
	}

	/**
	 * Calendar.MONTH counts from 0, so January gives 0 + 1 = 1 and December gives 12, and the
	 * default time zone of the JVM decides which month it is.
	 */
	public int getCurrentMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

}
