package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.auc.BusinessLogger;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;
import com.ai.toptea.sysm.fm.track.AlarmTrackManager;
import com.ai.toptea.sysm.fm.util.AlarmUtil;
import com.ai.toptea.sysm.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * 告警管理实现类
 */
public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager,
		Listener {

	/** 日志对象 */
	protected Log logger;

	protected String modeName;

	protected DataSource source;

	private BusinessLogger businessLogger;

	private AlarmTrackManager alarmTrackManager;

	/**
	 * 设置alarm对象的CurrentGrade
	 * 
	 * @param alarm
	 *            告警对象
	 * @throws Exception
	 */
	private void _setAlarmCurrentGrade(AlarmInfo alarm) throws Exception {
		PreparedStatement ps = null;
		Connection con = null;
		try {
			// Only the active table is written, whatever the alarm's state.
			con = source.getConnection();
			// sql
			String sql = new StringBuilder("update ").append(
					_getActiveAlarmTable()).append(
					" t set t.ALARM_CURRENTGRADE=? where t.alarm_id=?")
					.toString();
			ps = con.prepareStatement(sql);
			ps.setInt(1, alarm.getCurrentGrade());
			ps.setString(2, alarm.getId());
			ps.executeUpdate();
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Ack fields go to the active table when state is 0 and to the history table otherwise.
	 */
	private void _setAlarmAckStatus(AlarmInfo alarm) throws Exception {
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = source.getConnection();
			// sql
			String sql = new StringBuilder(
					"update ")
					.append((alarm.getState() == 0) ? this
							._getActiveAlarmTable() : this
							._getHistoryAlarmTable())
					.append(
							" t set t.ack_time=?,t.ack_person=?, t.ack_status=?, t.ack_comment=?,t.first_ack_time=? where t.alarm_id=?")
					.toString();
			ps = con.prepareStatement(sql);
			ps.setTimestamp(1, new Timestamp(alarm.getAckTime()));
			ps.setString(2, alarm.getAckPerson());
			ps.setInt(3, alarm.getAckStatus());
			ps.setString(4, alarm.getAckComment());
			ps.setTimestamp(5, new Timestamp(alarm.getFirstAckTime()));
			ps.setString(6, alarm.getId());

			ps.executeUpdate();
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	@Override
	public int[] confirmAlarm(String[] alarmIds, int ackStatus, String userID) {
		// Short form with no comment, no removal and no repeated confirmation.
		return this.confirmAlarm(alarmIds, ackStatus, null, false, false,
				userID);
	}

	@Override
	public int[] confirmAlarm(String[] alarmIds, int ackStatus,
			String ackComment, boolean doRemove, String userID) {
		return this.confirmAlarm(alarmIds, ackStatus, ackComment, doRemove,
				false, userID);
	}

	@Override
	public int[] confirmAlarm(String[] alarmIds, int ackStatus,
			String ackComment, boolean doRemove, boolean repeatConfirm,
			String userID) {
		int count = 0;
		List<AlarmInfo> infoList = new ArrayList<AlarmInfo>();
		List<Integer> oldAckStatusList = new ArrayList<Integer>();

		if (alarmIds == null || alarmIds.length == 0) {
			return new int[2];
		}

		AlarmFilterInfo filter = null;

		// 取得要确认的情况范围。用于修改
		filter = new AlarmFilterInfo();
		filter.setAlarmIds(alarmIds);
		// Integer.MAX_VALUE as length keeps the lookup from cutting off matches.
		filter.setLength(new Integer(Integer.MAX_VALUE));

		AlarmInfo[] alarms = null;

		// 先查活动的告警
		AlarmInfo[] activeAlarms = this.fecthAlarm(filter);
		// A shortfall is judged by count alone. For example, 5 IDs with only 3 active hits
		// triggers a second lookup for the same IDs with state 1.
		if (activeAlarms == null || activeAlarms.length < alarmIds.length) {
			// 从活动的里面没有查全。
			// 再查历史的告警
			filter.setState(1);
			AlarmInfo[] hisAlarms = this.fecthAlarm(filter);
			if (hisAlarms != null && hisAlarms.length != 0) {
				if (activeAlarms == null || activeAlarms.length == 0) {
					alarms = hisAlarms;
				} else {
					alarms = new AlarmInfo[activeAlarms.length
							+ hisAlarms.length];
					for (int i = 0; i < activeAlarms.length; i++) {
						alarms[i] = activeAlarms[i];
					}
					for (int i = 0; i < hisAlarms.length; i++) {
						alarms[i + activeAlarms.length] = hisAlarms[i];
					}
				}
			} else {
				alarms = activeAlarms;
			}
		} else {
			alarms = activeAlarms;
		}

		if (alarms == null || alarms.length == 0) {
			// 不用处理
		} else {
			for (int i = 0; i < alarms.length; i++) {

				AlarmInfo info = alarms[i];

				// 复制对象
				AlarmInfo oldInfo = AlarmInfo.copy(info);
				info.setMainAlarmInfo(oldInfo);

				// 记录原来的确认状态
				int oldAckStatus = info.getAckStatus();

				// 当确认方式不一样，才去确认
				if (repeatConfirm || oldAckStatus != ackStatus) {

					// An alarm whose old ack status is 3 may only be confirmed again as 3. Any
					// other target leaves it untouched and it is not counted.
					if (oldAckStatus == 3 && ackStatus != 3) {
						// 原状态为3时，只允许确认为3，否则忽略。
						continue;
					}

					info.setAckStatus(ackStatus);
					info.setAckPerson(userID);
					// First ack time is set only when ack time is still zero. Later confirmations
					// move ack time only.
					if (info.getAckTime() == 0) {
						info.setFirstAckTime(System.currentTimeMillis());
					}
					info.setAckTime(System.currentTimeMillis());
					info.setAckComment(ackComment);

					try {
						// The row is written before the alarm is counted or tracked. If the write
						// throws, that alarm is logged and skipped and the others go on.
						this._setAlarmAckStatus(info);

						infoList.add(info);

						// Old statuses are appended together with infoList, so index i points to
						// the same alarm in both lists in the track loop below.
						oldAckStatusList.add(Integer.valueOf(oldAckStatus));

						count++;

						// Removal happens only for ack status 2 on an active alarm (state 0) with
						// doRemove set. A failed removal is logged, but the confirmation still
						// counts.
						if (2 == ackStatus) {
							// 设置为确认无效。
							if (info.getState() == 0
									&& doRemove) {

								// 要删除
								try {
									AlarmFilterInfo removeFilter = new AlarmFilterInfo();
									removeFilter
											.setAlarmIds(new String[] { info
													.getId() });
									this.dischargeAlarm(
											removeFilter,
											userID,
											this.modeName
													+ "确认无效，删除" + this.modeName);
								} catch (Exception ex) {
									logger.error(this.modeName + "删除失败 ", ex);
								}
							}
						}
					} catch (Exception e) {
						logger.error(this.modeName + "确认失败, ID: " + info.getId()
								+ ", ackStatus: " + ackStatus, e);
					}
				}
			}

			if (infoList.size() > 0) {
				List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();

				for (int i = 0; i < infoList.size(); i++) {
					AlarmInfo alarmInfo = infoList.get(i);

					AlarmTrackInfo trackInfo = new AlarmTrackInfo();
					trackInfo.setRecordTime(new Date());
					trackInfo.setAlarmId(alarmInfo.getId());
					trackInfo.setOldValue(String.valueOf(oldAckStatusList
							.get(i)));
					trackInfo.setNewValue(String.valueOf(alarmInfo
							.getAckStatus()));
					trackInfo.setAttribute(2);
					String remark = this.modeName + "确认，操作人：" + userID;
					if (ackComment != null && ackComment.length() > 0) {
						remark += "，备注说明：" + ackComment;
					}
					trackInfo.setRemark(AlarmUtil.trim(remark, 4000));

					switch (alarmInfo.getAckStatus()) {
					case 0:
						trackInfo.setOperation(43);
						break;
					case 1:
						trackInfo.setOperation(40);
						break;
					case 2:
						trackInfo.setOperation(41);
						break;
					default:
						trackInfo.setOperation(42);
						break;
					}

					trackInfo.setOperatorId(userID);
					trackList.add(trackInfo);

					alarmInfo.addTrack(trackInfo);

					// Actions by user "system" are tracked but get no business log entry.
					if (!"system".equals(userID)) {
						try {
							businessLogger
									.log(
											"fm",
											alarmInfo.getId(),
											this.modeName
													+ "确认, 原确认状态:"
													+ AlarmInfo.ACK_STATUS_NAMES[oldAckStatusList
															.get(i).intValue()]
													+ ", 新确认状态:"
													+ AlarmInfo.ACK_STATUS_NAMES[alarmInfo
															.getAckStatus()]);
						} catch (Exception e) {
							logger.error(this.modeName + "确认记录操作日志失败："
									+ e.getMessage(), e);
						}
					}
				}

				// All tracks are saved in one call, and one event with code 8 carries every
				// confirmed alarm. Nothing is saved or published when no alarm changed.
				alarmTrackManager.saveAlarmTrack(trackList);

				AlarmEventObject eventObject = new AlarmEventObject(this
						.getClass().getName(), 8,
						infoList.toArray(new AlarmInfo[infoList.size()]));
				DEFAULT_CALLBACK.call(eventObject);
			}
		}

		// Returns {requested, confirmed}, so 5 IDs with 3 updated gives {5, 3}. Null or empty
		// input returns {0, 0}.
		return new int[] { alarmIds.length, count };
	}

	@Override
	public boolean redefineAlarm(String alarmId, int newGrade, String operatorId) {
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setLength(new Integer(Integer.MAX_VALUE));
		filter.setAlarmIds(new String[] { alarmId });

		AlarmInfo[] alarms = this.fecthAlarm(filter);
		if (alarms == null || alarms.length == 0) {
			logger.error(this.modeName + "不存在,ID:" + alarmId);
			return false;
		}

		// Only the first match is used.
		AlarmInfo alarmInfo = alarms[0];
		int oldGrade = alarmInfo.getCurrentGrade();

		// An unchanged grade counts as success, with nothing written, tracked or published.
		if (oldGrade == newGrade) {
			logger.error(this.modeName + "新级别与旧级别一致,级别:" + newGrade);
			return true;
		}

		try {
			AlarmInfo oldAlarmInfo = AlarmInfo.copy(alarmInfo);

			alarmInfo.setCurrentGrade(newGrade);

			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setAlarmId(alarmId);
			trackInfo.setAttribute(0);
			trackInfo.setOldValue(String.valueOf(oldGrade));
			trackInfo.setNewValue(String.valueOf(newGrade));
			trackInfo.setRecordTime(new Date());
			trackInfo.setOperation(29);
			trackInfo.setOperatorId(operatorId);
			trackInfo.setRemark(this.modeName + "人工升降级,操作人:" + operatorId);

			// 加轨迹对象
			alarmInfo.addTrack(trackInfo);

			// 更新级别，保存轨迹
			this._setAlarmCurrentGrade(alarmInfo);

			alarmTrackManager.saveAlarmTrack(trackInfo);

			if (!"system".equals(operatorId)) {
				try {
					businessLogger.log("fm", alarmId, this.modeName + "人工升降级, 原级别:"
							+ oldGrade + ", 新级别:" + newGrade);
				} catch (Exception e) {
					logger.error(this.modeName + "人工升降级记录操作日志失败："
							+ e.getMessage(), e);
				}
			}

			// Event code 4 carries the {old, new} pair. The code 2 event sent afterwards carries
			// the new alarm with the old copy attached.
			Object eventMessage = new AlarmInfo[] { oldAlarmInfo, alarmInfo };

			if (logger.isInfoEnabled()) {
				logger
						.info(new StringBuilder("[人工升降级] 发布")
								.append("[UPDATE_DETAIL]")
								.append(this.modeName)
								.append("事件, ")
								.append(this.modeName)
								.append("ID:")
								.append(alarmInfo.getId())
								.append(" ,更新前级别:")
								.append(oldAlarmInfo.getCurrentGrade())
								.append(" ,更新后级别:")
								.append(alarmInfo.getCurrentGrade()).toString());
			}

			AlarmEventObject eventObject = new AlarmEventObject(this.getClass()
					.getName(), 4, eventMessage);
			DEFAULT_CALLBACK.call(eventObject);

			if (logger.isInfoEnabled()) {
				logger
						.info(new StringBuilder("[人工升降级] ")
								.append("发送类型为[UPDATE]的").append(this.modeName)
								.append("信息： ").append(alarmInfo.getId())
								.toString());
			}

			// The old copy is attached only after the code 4 event has been published.
			alarmInfo.setMainAlarmInfo(oldAlarmInfo);

			eventObject = new AlarmEventObject(this.getClass().getName(),
					2, new AlarmInfo[] { alarmInfo });
			DEFAULT_CALLBACK.call(eventObject);

			return true;
		} catch (Exception e) {
			logger.error("人工升降级失败:" + e.getMessage(), e);
		}

		return false;
	}

	@Override
	public int[] redefineAlarm(String[] alarmIds, int newGrade, String operatorId) {
		if (alarmIds == null || alarmIds.length == 0) {
			return new int[2];
		}

		int successCount = 0;
		for (int i = 0; i < alarmIds.length; i++) {
			// Each ID is handled on its own, so a failure does not stop the rest.
			successCount += redefineAlarm(alarmIds[i], newGrade, operatorId) ? 1
					: 0;
		}

		return new int[] { alarmIds.length, successCount };
	}

	/**
	 * The separator goes only between items. Null or empty input gives "", and a null item is
	 * appended as "null".
	 */
	protected String _join(String[] strs, String join) {
		if (strs == null || strs.length == 0) {
			return "";
		}

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < strs.length; i++) {
			if (i > 0) {
				buf.append(join);
			}
			buf.append(strs[i]);
		}

		return buf.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ai.toptea.sysm.fm.AlarmManager#mergeAlarm(java.lang.String[],
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public int mergeAlarm(String[] attachAlarmIds, String mainAlarmId,
			String operator) {
		logger.debug(this.modeName + "归并, 主ID:" + mainAlarmId + ", 从ID:"
				+ _join(attachAlarmIds, ";") + ", 操作人:" + operator);

		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setLength(new Integer(Integer.MAX_VALUE));
		filter.setAlarmIds(attachAlarmIds);
		AlarmInfo[] alarms = this.fecthAlarm(filter);
		if (alarms == null || alarms.length == 0) {
			logger.error("准从" + this.modeName + "不存在");
			return 0;
		}

		// 滤出独立告警，去掉从
		List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
		// Only independent alarms (category 0) can be attached. Others are dropped without notice.
		for (int i = 0; i < alarms.length; i++) {
			if (alarms[i].getCategory() == 0) {
				alarmList.add(alarms[i]);
			}
		}

		if (alarmList.size() == 0) {
			logger.error("准从" + this.modeName + "不是独立告警");
			return 0;
		}

		// Taken before the main alarm may be appended, so the return value counts attached alarms
		// only.
		int size = alarmList.size();

		AlarmInfo mainAlarm = null;

		filter = new AlarmFilterInfo();
		filter.setLength(new Integer(Integer.MAX_VALUE));
		filter.setAlarmIds(new String[] { mainAlarmId });
		alarms = this.fecthAlarm(filter);

		if (alarms == null || alarms.length == 0) {
			logger.error("准主" + this.modeName + "不存在, ID:" + mainAlarmId);
			return 0;
		}

		mainAlarm = alarms[0];
		// The main must be independent (0) or already a main (1).
		if (mainAlarm.getCategory() != 1
				&& mainAlarm.getCategory() != 0) {
			logger.error("准主" + this.modeName + "不是独立或主" + this.modeName + ", ID:"
					+ mainAlarmId);
			return 0;
		}

		PreparedStatement ps = null;
		Connection con = null;

		try {
			// 取数据库连接
			con = source.getConnection();

			// All owner and category updates run in one transaction, so attachments and the
			// promotion of the main commit together.
			con.setAutoCommit(false);

			// 修改关联的所有从的OwnerId
			String sql = new StringBuilder("update ").append(
					this._getActiveAlarmTable()).append(
					" t set t.owner_id=?,t.category=? where t.alarm_id=?")
					.toString();
			ps = con.prepareStatement(sql);
			for (int i = 0; i < alarmList.size(); i++) {
				AlarmInfo info = alarmList.get(i);
				info.setOwnerId(mainAlarmId);
				info.setCategory(2);

				ps.setString(1, mainAlarmId);
				ps.setInt(2, 2);
				ps.setString(3, info.getId());
				ps.addBatch();
			}

			// An independent main is promoted to category 1 in the same batch, with its owner_id
			// set to null.
			if (mainAlarm.getCategory() == 0) {
				mainAlarm.setCategory(1);
				alarmList.add(mainAlarm);

				ps.setString(1, null);
				ps.setInt(2, 1);
				ps.setString(3, mainAlarmId);
				ps.addBatch();
			}

			ps.executeBatch();

			con.commit();

			List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();

			for (int i = 0; i < alarmList.size(); i++) {
				AlarmInfo alarmInfo = alarmList.get(i);

				AlarmTrackInfo trackInfo = new AlarmTrackInfo();
				trackInfo.setAlarmId(alarmInfo.getId());
				trackInfo.setDetailId(alarmInfo.getOwnerId());
				trackInfo.setRecordTime(new Date());
				trackInfo.setAttribute(3);
				int category = alarmInfo.getCategory();
				// Every alarm in the list had category 0 before the merge: the attached ones
				// because of the filter above, and the main only when it was independent.
				trackInfo.setOldValue(String
						.valueOf(0));
				// 对于独立，要从归由其它告警来
				trackInfo.setNewValue(String.valueOf(category));
				// Attached alarms (new category 2) use operation 81, and the promoted main uses
				// 80.
				trackInfo
						.setOperation(category == 2 ? 81
								: 80);
				trackInfo.setOperatorId(operator);
				trackInfo.setRemark(this.modeName + "归并，操作人："
						+ operator + "。");

				trackList.add(trackInfo);
				alarmInfo.addTrack(trackInfo);
			}

			alarmTrackManager.saveAlarmTrack(trackList);

			AlarmEventObject eventObject = new AlarmEventObject(this.getClass()
					.getName(), 11, alarmList
					.toArray(new AlarmInfo[alarmList.size()]));
			DEFAULT_CALLBACK.call(eventObject);

			return size;
		} catch (Exception e) {
			// Any failure after the connection is taken rolls back the batch, and the method
			// returns 0.
			logger.error("归并操作更新数据库失败：" + e.getMessage(), e);
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.error("归并操作更新数据库回退失败：" + e1.getMessage(), e1);
			}
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		return 0;
	}

}
