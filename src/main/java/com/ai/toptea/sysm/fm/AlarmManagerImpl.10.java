package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MoDimension;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.fm.extend.AlarmExtendManager;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;
import com.ai.toptea.sysm.fm.util.AlarmUtil;
import com.ai.toptea.sysm.pdm.ProcessDuration;
import com.ai.toptea.sysm.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager, Listener {
	/** mode name, used by logger, exception */
	protected String modeName;

	protected DataSource source;
	protected ConfigManager manager;
	private AlarmCodeManager alarmCodeManager;
	protected Log logger;

	/** alarm refresh parameter map, key: userId, value: AlarmRefreshParam */
	private Map<String, AlarmRefreshParam> refreshMap = new HashMap<String, AlarmRefreshParam>();
	
    protected AlarmExtendManager alarmExtendManager;
    
	@Override
	public AlarmInfo updateAlarmWorkInfo(String alarmId, String workId,
			String workStatus) {
		if (alarmId == null || alarmId.length() == 0) return null;
		if (workId == null || workId.length() == 0) return null;
		AlarmInfo alarmInfo = getAlarmById(alarmId);
		if (alarmInfo == null) {
			return null;
		}
		
		// The unchanged snapshot is attached as the main alarm info before workId and workStatus
		// are overwritten.
		AlarmInfo oldAlarmInfo = AlarmInfo.copy(alarmInfo);
		alarmInfo.setMainAlarmInfo(oldAlarmInfo);
		
		alarmInfo.setWorkId(workId);
		alarmInfo.setWorkStatus(workStatus);
		
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			
			// state 0: active alarm table, otherwise history alarm table
			StringBuilder sqlBuilder = new StringBuilder("update ")
				.append(alarmInfo.getState() == 0 ? _getActiveAlarmTable() : _getHistoryAlarmTable())
				.append(" set work_id=?, work_status=? where alarm_id=?");
			String sql = sqlBuilder.toString();
			ps = con.prepareStatement(sql);
			ps.setString(1, workId);
			ps.setString(2, workStatus);
			ps.setString(3, alarmId);
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("更新告警的前转工单信息，更新数据库失败：" + e.getMessage(), e);
			// A failed write clears alarmInfo, so no event is sent and null is returned. Callers
			// get the same null for a blank id, an unknown alarm or a database error.
			alarmInfo = null;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		if (alarmInfo != null) {
			AlarmEventObject eventObject = new AlarmEventObject(this.getClass().getName(), 10, new AlarmInfo[] {alarmInfo});
			DEFAULT_CALLBACK.call(eventObject);
		}
		return alarmInfo;
	}
	
	/**
	 * 从数据库加载告警刷新参数
	 */
	public void loadAlarmRefreshParam() {
		logger.debug("加载告警刷新参数...");
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = source.getConnection();

			String sql = "select * from SYSM_CD_ALARM_REFRESH t";
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			// The map is cleared and refilled under one lock, so getAlarmRefreshParam never sees a
			// half-loaded map. If the query fails before this block, the old entries stay. If it
			// fails while rows are being read, the map keeps only the rows read so far.
			synchronized (refreshMap) {
				refreshMap.clear();
				while (rs.next()) {
					// Only SHOW_COUNT_DOWN = 1 means true. If USER_ID repeats, the last row wins.
					refreshMap.put(rs.getString("USER_ID"), new AlarmRefreshParam(rs.getString("USER_ID"),
							rs.getInt("REFRESH_COUNT"), rs
									.getInt("SHOW_COUNT_DOWN") == 1));
				}
			}
		} catch (Exception e) {
			logger.error("加载告警刷新参数失败：" + e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}
	}

	/**
	 * 根据用户ID获取告警刷新参数，无该用户时取默认项"*"
	 * @param userId 用户名
	 * @return {@link AlarmRefreshParam}
	 */
	@Override
	public AlarmRefreshParam getAlarmRefreshParam(String userId) {
		// A blank user id gets null, not the "*" default.
		if (userId == null || userId.length() == 0) return null;
		synchronized (refreshMap) {
			// An unknown user falls back to "*". If "*" is not loaded either, null is returned.
			if (refreshMap.containsKey(userId))
				return refreshMap.get(userId);
			else
				return refreshMap.get("*");
		}
	}

	/**
	 * 设置告警刷新、倒计时正参数
	 * @param userId 用户ID
	 * @param count 刷新频度
	 * @param showCountDown 是否显示倒计时
	 * @return 是否设置成功
	 */
	@Override
	public boolean setAlarmRefreshParam(String userId, int count,
			boolean showCountDown) {
		if (userId == null || userId.length() == 0) {
			logger.error("设置告警刷新参数失败，用户名为空");
			return false;
		}
		// The refresh count must be positive. Zero or less is rejected before any database access.
		if (count <= 0) {
			logger.error("设置告警刷新参数失败，周期小于等于零");
			return false;
		}

		// The lock covers both the update-or-insert choice and the cache write, so concurrent
		// calls for the same user cannot both choose insert. Both statements bind the user id as
		// the third parameter, so one set of bindings serves either.
		synchronized (refreshMap) {
			Connection con = null;
			PreparedStatement ps = null;
			String sql = null;
			if (refreshMap.containsKey(userId))
				sql = "update SYSM_CD_ALARM_REFRESH t set t.REFRESH_COUNT=?,t.SHOW_COUNT_DOWN=? where t.USER_ID=?";
			else
				sql = "insert into SYSM_CD_ALARM_REFRESH(REFRESH_COUNT,SHOW_COUNT_DOWN,USER_ID) values(?,?,?)";
			
			try {
				con = source.getConnection();
				ps = con.prepareStatement(sql);
				ps.setInt(1, count);
				ps.setInt(2, showCountDown ? 1 : 0);
				ps.setString(3, userId);
				ps.executeUpdate();

				// The cache changes only after the database write succeeds.
				refreshMap.put(userId, new AlarmRefreshParam(userId, count,
						showCountDown));
			} catch (Exception e) {
				logger.error("设置告警刷新参数更新数据库失败：" + e.getMessage(), e);
				return false;
			} finally {
				BeanUtil.closeResource(ps, con);
			}
			return true;
		}
	}

	@Override
	public String registerMissAlarm(AlarmInfo alarmInfo, String userId, String ackComment, boolean doSendSMS, boolean doTransmit) {
		if (alarmInfo == null) return "登记漏" + modeName + "失败：告警为空";
		MoInfo mo = manager.findMoById(alarmInfo.getMoId());
		if (mo == null) return "登记漏" + modeName + "失败：找不到监控对象";
		
		// The object is accepted if it is enabled or its state is "4".
		if (!mo.isEnable() && !"4".equals(mo.getState())) {
			return "登记漏" + modeName + "失败：监控对象状态非正常，对象状态为" + mo.getState();
		}
		
		alarmInfo.setPath(mo.getDotPath());

		String typePath = mo.getTypePathToString();
		alarmInfo.setTypePath(typePath);
		
		MoDimension[] moDimensions = manager.getMoDimensions();
		if (moDimensions != null && moDimensions.length > 0) {
			Map<String, String> moDimensionValues = new HashMap<String, String>();
			Map<String, String> moDimensionPaths = new HashMap<String, String>();
			for (int i = 0; i < moDimensions.length; i++) {
				// Every dimension id gets an entry, with "" when the object has no path for it.
				String dimensionPath = "";
				if (mo.getDimensionPathToString(moDimensions[i].getId()) != null) {
					dimensionPath = mo.getDimensionPathToString(moDimensions[i]
							.getId());
				}
				moDimensionPaths.put(moDimensions[i].getId(), dimensionPath);

				String dimensionValue = "";
				String[] attrs = moDimensions[i].getAttributes();
				// Only attributes the object actually has are joined with ";". For example,
				// attributes a, b, c where b is null give "va;vc". No attributes found gives "".
				for (int j = 0; j < attrs.length; j++) {
					if (mo.getAttribute(attrs[j]) != null) {
						if (dimensionValue.length() > 0) {
							dimensionValue += ";";
						}
						dimensionValue += mo.getAttribute(attrs[j]);
					}
				}
				moDimensionValues.put(moDimensions[i].getId(), dimensionValue);
			}
			alarmInfo.setDimensions(moDimensionValues);
			alarmInfo.setDimensionPaths(moDimensionPaths);
		}

		// Content is cut to 4000 before storing.
		alarmInfo.setContent(AlarmUtil.trim(alarmInfo.getContent(), 4000));
		// This check runs after path, type path and dimensions are already written onto the
		// caller's object. On this return nothing is stored or sent.
		if (alarmInfo.getCurrentGrade() < 0) {
			return "登记漏" + modeName + "失败：告警级别错误 " + alarmInfo.getCurrentGrade();
		}

		alarmInfo.setProcessDuration(new ProcessDuration());
		alarmInfo.getProcessDuration().addProcessTime(60, System.currentTimeMillis());
		
		if(alarmExtendManager!= null){
		    alarmExtendManager.autoSetAlarmExtendInfos(alarmInfo, true);
		}

		try {
			AlarmInfo[] alarmInfos = new AlarmInfo[] {alarmInfo};
			if (alarmCodeManager != null)
				alarmCodeManager.registerAlarmCodes(alarmInfos);

			Map<AlarmInfo, List<AlarmInfo>> map = new HashMap<AlarmInfo, List<AlarmInfo>>();
			List<AlarmInfo> list = new ArrayList<AlarmInfo>();
			// The stored detail is a copy with its own generated id. The track record points at
			// that detail id, and the map is keyed by the main alarm.
			AlarmInfo detailAlarm = AlarmInfo.copy(alarmInfo);
			detailAlarm.setId(_generateAlarmId());
			list.add(detailAlarm);
			map.put(alarmInfo, list);
			
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setRecordTime(new Date());
			trackInfo.setDetailId(detailAlarm.getId());
			trackInfo.setOperation(6);
			trackInfo.setOperatorId(userId);
			trackInfo.setAttribute(0);
			// Registration does not change the grade, so the old and new values are equal.
			trackInfo.setOldValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setNewValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setRemark("漏" + modeName + "登记，操作人：" + userId + "。");
			alarmInfo.getTrackList().add(trackInfo);
			
			// The time spent on the database write is measured and passed to
			// updateAlarmProcessDuration.
			long beginTimeTODB = System.currentTimeMillis();
			addAlarmToDB(alarmInfos, map);
			long endTimeTODB = System.currentTimeMillis();
			
			updateAlarmProcessDuration(alarmInfos, map, beginTimeTODB, endTimeTODB);

			// Event type 0 is logged as ADD. Type 2 below is logged as UPDATE.
			AlarmEventObject eventObject = new AlarmEventObject(this.getClass().getName(), 0, alarmInfos);
			eventObject.setDoSendSMS(doSendSMS);
			eventObject.setDoTransmit(doTransmit);
			logger.info("发送类型为[ADD]的" + modeName + "信息： " + alarmInfo.getId() + ", [doSendSMS]:" + doSendSMS + ", [doTransmit]:" + doTransmit);
			DEFAULT_CALLBACK.call(eventObject);

			// Confirmation runs after the alarm is stored and announced. If it throws, the catch
			// below reports failure even though the alarm already exists.
			confirmAlarm(new String[] {alarmInfo.getId()}, 3, ackComment, false, true, userId);
			return "登记漏" + modeName + "成功";
		}
		catch (Exception e) {
			String message = "登记漏" + modeName + "失败：" + e.getMessage();
			logger.error(message, e);
			return message;
		}
	}

	@Override
	public String editMissAlarm(AlarmInfo alarmInfo, String userId, String ackComment, boolean doSendSMS, boolean doTransmit) {
		if (alarmInfo == null) return "修改漏" + modeName + "失败：告警为空";
		String alarmId = alarmInfo.getId();
		if (alarmId == null || alarmId.length() == 0) return "修改漏" + modeName + "失败：告警ID为空";
		
		AlarmInfo oldAlarmInfo = getAlarmById(alarmId);
		if (oldAlarmInfo == null) {
			return "修改漏" + modeName + "失败：告警不存在";
		}
		// state 1: alarm already cleared
		if (oldAlarmInfo.getState() == 1) {
			return "修改漏" + modeName + "失败：告警已清除";
		}
		
		// Editing starts from the stored alarm. Only the fields set below come from the argument,
		// and the occurrence count goes up by one on every edit.
		AlarmInfo newAlarmInfo = AlarmInfo.copy(oldAlarmInfo);
		newAlarmInfo.setCode(alarmInfo.getCode());
		newAlarmInfo.setSource(alarmInfo.getSource());
		newAlarmInfo.setContent(alarmInfo.getContent());
		newAlarmInfo.setCurrentGrade(alarmInfo.getCurrentGrade());
		newAlarmInfo.setOriginalGrade(alarmInfo.getOriginalGrade());
		newAlarmInfo.setFirstOccurTime(alarmInfo.getFirstOccurTime());
		newAlarmInfo.setLastOccurTime(alarmInfo.getLastOccurTime());
		newAlarmInfo.setCount(newAlarmInfo.getCount() + 1);
		newAlarmInfo.setCaseId(alarmInfo.getCaseId());
		newAlarmInfo.setMainAlarmInfo(oldAlarmInfo);
		alarmInfo = newAlarmInfo;
		
		MoInfo mo = manager.findMoById(alarmInfo.getMoId());
		if (mo == null) return "登记漏" + modeName + "失败：找不到监控对象";
		
		if (!mo.isEnable() && !"4".equals(mo.getState())) {
			return "登记漏" + modeName + "失败：监控对象状态非正常，对象状态为" + mo.getState();
		}
		alarmInfo.setPath(mo.getDotPath());

		alarmInfo.setContent(AlarmUtil.trim(alarmInfo.getContent(), 4000));
		if (alarmInfo.getCurrentGrade() < 0) {
			return "登记漏" + modeName + "失败：告警级别错误 " + alarmInfo.getCurrentGrade();
		}

		alarmInfo.setProcessDuration(new ProcessDuration());
		alarmInfo.getProcessDuration().addProcessTime(60, System.currentTimeMillis());
		
		if(alarmExtendManager!= null){
		    // This passes false, where registration passes true.
		    alarmExtendManager.autoSetAlarmExtendInfos(alarmInfo, false);
		}
		try {
			AlarmInfo[] alarmInfos = new AlarmInfo[] {alarmInfo};
			if (alarmCodeManager != null)
				alarmCodeManager.registerAlarmCodes(alarmInfos);

			Map<AlarmInfo, List<AlarmInfo>> map = new HashMap<AlarmInfo, List<AlarmInfo>>();
			List<AlarmInfo> list = new ArrayList<AlarmInfo>();
			
			AlarmInfo detailAlarm = AlarmInfo.copy(alarmInfo);
			detailAlarm.setId(_generateAlarmId());
			list.add(detailAlarm);
			map.put(alarmInfo, list);
			
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setRecordTime(new Date());
			trackInfo.setDetailId(detailAlarm.getId());
			trackInfo.setOperation(6);
			trackInfo.setOperatorId(userId);
			trackInfo.setAttribute(0);
			trackInfo.setOldValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setNewValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setRemark("漏" + modeName + "修改，操作人：" + userId + "。");
			alarmInfo.getTrackList().add(trackInfo);
			
			long beginTimeTODB = System.currentTimeMillis();
			addAlarmToDB(alarmInfos, map);
			long endTimeTODB = System.currentTimeMillis();

			updateAlarmProcessDuration(alarmInfos, map, beginTimeTODB, endTimeTODB);

			AlarmEventObject eventObject = new AlarmEventObject(this.getClass().getName(), 2, alarmInfos);
			eventObject.setDoSendSMS(doSendSMS);
			eventObject.setDoTransmit(doTransmit);
			logger.info("发送类型为[UPDATE]的" + modeName + "信息： " + alarmInfo.getId() + ", [doSendSMS]:" + doSendSMS + ", [doTransmit]:" + doTransmit);
			DEFAULT_CALLBACK.call(eventObject);

			// The second event carries [old, new] and is sent only when the current grade changed.
			if (alarmInfo.getCurrentGrade() != oldAlarmInfo.getCurrentGrade()) {
				Object eventMessage = new AlarmInfo[] {oldAlarmInfo, alarmInfo};
				eventObject = new AlarmEventObject(this.getClass().getName(), 4, eventMessage);
				eventObject.setDoSendSMS(doSendSMS);
				eventObject.setDoTransmit(doTransmit);
				logger.info("发送[UPDATE_DETAIL]" + modeName + "信息： " + alarmId + "  [oldGrade]:" + oldAlarmInfo.getCurrentGrade() +
						", [newGrade]:" + alarmInfo.getCurrentGrade() + ", [doSendSMS]:" + doSendSMS + ", [doTransmit]:" + doTransmit);
				DEFAULT_CALLBACK.call(eventObject);
			}

			confirmAlarm(new String[] {alarmInfo.getId()}, 3, ackComment, false, true, userId);
			return "修改漏" + modeName + "成功";
		}
		catch (Exception e) {
			String message = "修改漏" + modeName + "失败：" + e.getMessage();
			logger.error(message, e);
			return message;
		}
	}
}
