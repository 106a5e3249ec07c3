/*
 * Finds alarms in SYSM_RD_ALARM whose mo_id matches no id in SYSM_RD_MO and clears them through
 * AlarmManager in a single call. run calls queryMos, which collects those ids into an
 * AlarmFilterInfo, and discharges only when the filter holds at least one id. Both setters must be
 * called before run, and each call to run does one pass.
 */
package com.ai.toptea.sysm.fm.discharge;

import com.ai.toptea.sysm.fm.AlarmFilterInfo;
import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmDischargeTaskWhenMoRemove implements Runnable {

	protected AlarmManager alarmManager;

	protected DataSource source;

	protected Log logger = LogFactory.getLog(AlarmDischargeTaskWhenMoRemove.class);

	public void run() {
		logger.info("对象删除告警自动清除start");
		AlarmFilterInfo filter = queryMos();
		// An empty result or a failed query leaves moIds unset, so nothing is cleared.
		if (filter.getMoIds() != null && filter.getMoIds().length > 0) {
			logger.info(new StringBuilder("对象删除告警自动清除:").append(filter.getMoIds().length)
					.toString());
			alarmManager.dischargeAlarm(filter, "system", "对象删除告警自动清除");
		}
	}

	public AlarmFilterInfo queryMos() {
		Connection con = null;
		PreparedStatement ps = null;
		
		AlarmFilterInfo filter = new AlarmFilterInfo();
		try {
			con = source.getConnection();
			String sql = "select mo_id from SYSM_RD_ALARM where mo_id not in (select id from SYSM_RD_MO)";
			ps = con.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			StringBuffer moIdStr = new StringBuffer();
			while(rs.next()) {
				// Rows a and b build a;b; and split drops the trailing empty piece, giving [a, b].
				// Duplicate mo_ids are kept.
				moIdStr.append(new StringBuilder(String.valueOf(rs.getString(1))).append(";").toString());
			}
			if(moIdStr.toString().length() > 0 ){
				filter.setMoIds(moIdStr.toString().split(";"));
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("AlarmDischargeTaskWhenMoRemove.queryMos").append(e.getMessage()).toString(), e);
		} finally {
			BeanUtil.closeResource(new Object[] { ps, con });
		}
		return filter;
	}

	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}
}
