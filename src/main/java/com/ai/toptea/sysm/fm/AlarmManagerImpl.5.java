package com.ai.toptea.sysm.fm;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MoDimension;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.pdm.ProcessDuration;
import com.ai.toptea.sysm.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Alarm manager backed by the active alarm table, using a JDBC DataSource alongside the Hibernate
 * support it extends. mode and modeName tag loaded alarms and log and error messages.
 */
public class AlarmManagerImpl extends HibernateDaoSupport implements
		AlarmManager, Listener {
	protected int mode;

	protected String modeName;

	protected DataSource source;

	/** 配置管理 */
	protected ConfigManager manager;

	protected Log logger;

	protected String _formatPath(String path) {
		if (path.startsWith(".")) {
			return path.substring(1);
		}
		return path;
	}

	/**
	 * Turns raw events into alarms and returns {AlarmInfo[], Map of AlarmInfo to the List of
	 * events merged into it}. Grade -2 clears an active alarm, grade -1 is neither merged nor
	 * looked up, and any other grade is a new alarm. A clear with no matching alarm is skipped, so
	 * the array can be shorter than events.
	 */
	private Object[] convertEvent(EventInfo[] events) {
		String hisSQL1 = new StringBuilder("select ALARM_ID, ALARM_FIRSTOCCURTIME, ALARM_COUNT from ")
			.append(_getActiveAlarmTable())
			.append("where MO_ID = ? ")
			.append("and SOURCE = ? and ALARM_CODE =? and ALARM_CONTENT = ? ").toString();
		String hisSQL2 = new StringBuilder("select ALARM_ID, ALARM_FIRSTOCCURTIME, ALARM_COUNT from ")
			.append(_getActiveAlarmTable())
			.append("where MO_ID = ? ")
			.append("and SOURCE = ? and ALARM_CODE =? and CASE_ID = ? ").toString();
		Connection con = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		Map alarmInfoMap = new HashMap();
		try {
			// result[k] > 0 marks an event already folded into an earlier alarm, so the outer loop
			// skips it.
			int[] result = new int[events.length];
			List list = new ArrayList(events.length);
			con = getSource().getConnection();
			for (int k = 0; k < events.length; k++) {
				if (events[k] == null || result[k] > 0) {
					continue;
				}
				String code = events[k].getCode();
				String source = events[k].getSource();
				String Mo_ID = events[k].getMoId();
				String content = events[k].getContent();
				long time = events[k].getTime();
				int grade = events[k].getGrade();
				String caseId = events[k].getCaseId();
				AlarmInfo alarmInfo;
				if (grade == -2) {// 清除告警
					AlarmFilterInfo filter = new AlarmFilterInfo();
					filter.setMoIds(new String[] {Mo_ID});					
					filter.setSource(source);
					filter.setCode(code);
					// A clear matches on caseId when it is non-empty and on content otherwise.
					// Only the first alarm found is marked state 1.
					if ((caseId != null) &&(caseId.length()!= 0)){
						filter.setCaseIds(new String[] {caseId});
					}else {
						filter.setAlarmContent(content);
					}					
					AlarmInfo[] alarms = fecthAlarm(filter);
					if (alarms.length == 0) {
						logger.warn("清除" + modeName + "失败, moId=" + Mo_ID
								+ ", source=" + source + ", code=" + code
								+ ", content=" + content + ", caseId=" + caseId);
						continue;
					}
					
					alarms[0].setState(1);
					alarmInfo = alarms[0];

				} else {// 新告警
					alarmInfo = new AlarmInfo();
					alarmInfo.setCode(code);
					alarmInfo.setSource(source);
					alarmInfo.setMoId(Mo_ID);
					//告警内容超过长度，截断处理
                    if(content.length()>1024){
                        alarmInfo.setContent(content.substring(0, 1000));
                    }else{
                        alarmInfo.setContent(content);
                    }
					alarmInfo.setFirstOccurTime(time);
					alarmInfo.setLastOccurTime(time);
					alarmInfo.setCount(1);
					alarmInfo.setOriginalGrade(grade);
					alarmInfo.setCurrentGrade(grade);
					alarmInfo.setCaseId(caseId);
					alarmInfo.setMainType(0);

					List uniteAlarms = new ArrayList();
					uniteAlarms.add(events[k]);
					// Grade -1 alarms skip merging and the active-table lookup. addAlarmToDB also
					// skips current grade -1, so they are never written.
					if (grade != -1) {
						for (int j = k + 1; j < events.length; j++) {
							// A later event merges when code, source and moId are equal and either
							// the content is equal or caseId is non-null and equal. Clears and
							// already merged events never merge.
							if (result[j] > 0
									|| events[j] == null
									|| events[j].getGrade() == -2
									|| !events[j].getCode().equals(code)
									|| !events[j].getSource()
											.equals(source)													
									|| !events[j].getMoId().equals(Mo_ID)
									|| !(events[j].getContent()
											.equals(content) || (caseId != null && caseId
											.equals(events[j].getCaseId())))) {
								continue;
							}						
							uniteAlarms.add(events[j]);
							// Any merge sets MAIN bits 1, 8 and 0x20. Bit 8 is also set when an
							// active row matches below.
							if ((alarmInfo.getMainType() & 1) != 1){
								alarmInfo.setMainType(alarmInfo.getMainType() | 1);
							}
							if ((alarmInfo.getMainType() & 8) != 8){
								alarmInfo.setMainType(alarmInfo.getMainType() | 8);
							}
							if ((alarmInfo.getMainType() & 0x20) != 0x20){
								alarmInfo.setMainType(alarmInfo.getMainType() | 0x20);
							}						
							//更新最早和最新发生时间
							if (events[j].getTime()>time){
								alarmInfo.setLastOccurTime(events[j].getTime());
							}							
							if (events[j].getTime()<time){
								alarmInfo.setFirstOccurTime(events[j].getTime());
							}								
							alarmInfo.setCount(alarmInfo.getCount() + 1);
							result[j] = 1;
						}

						// 查询活动告警表是否有相同的告警
						PreparedStatement ps;
						// A non-empty caseId takes precedence over content for the lookup. Each
						// statement is prepared once and rebound for every alarm. The bound
						// content is the truncated one.
						if ((alarmInfo.getCaseId()!=null) && (alarmInfo.getCaseId().length()!=0)){
							if (ps2 == null) {
								ps2 = con.prepareStatement(hisSQL2);
							}
							ps2.setString(4, alarmInfo.getCaseId());
							ps = ps2;
						}else{
							if (ps1 == null) {
								ps1 = con.prepareStatement(hisSQL1);
							}
							ps1.setString(4, alarmInfo.getContent());
							ps = ps1;
						}
						
						ps.setString(1, alarmInfo.getMoId());
						ps.setString(2, alarmInfo.getSource());
						ps.setString(3, alarmInfo.getCode());
						
						
						ResultSet rs = ps.executeQuery();
						// Only the first matching row is used. Taking its id makes addAlarmToDB
						// update instead of insert. The stored first time replaces the event's,
						// and the stored count is added, so 3 merged events plus a stored 5 give
						// 8.
						if (rs.next()) {
							alarmInfo.setId(rs.getString(1));
							alarmInfo.setFirstOccurTime(rs.getTimestamp(2)
									.getTime());
							alarmInfo.setCount(alarmInfo.getCount()
									+ rs.getInt(3));
							//带前活动告警标志
							if ((alarmInfo.getMainType() & 8) != 8 ){
								alarmInfo.setMainType(alarmInfo.getMainType() | 8);
							}
						}
						rs.close();
					}

					// The list always holds the leading event, so every new alarm gets a map
					// entry. Cleared alarms get none.
					if (uniteAlarms.size() > 0) {
						alarmInfoMap.put(alarmInfo, uniteAlarms);
					}
				}
				list.add(alarmInfo);
			}
			AlarmInfo[] alarm = new AlarmInfo[list.size()];
			list.toArray(alarm);
			return new Object[] { alarm, alarmInfoMap };
		} catch (Exception ex) {
			logger.error("convertEvent error", ex);
			throw new BaseException(ex);
		} finally {
			BeanUtil.closeResource(ps1, ps2, con);
		}
	}

	/**
	 * Null or empty expressions are ignored, and only the first expression goes in without " and
	 * ".
	 */
	protected void appendAnd(StringBuffer buffer, String exp) {
		if (exp == null || exp.length() == 0) {
			return;
		}
		if (buffer.length() == 0) {
			buffer.append(exp);
		} else {
			buffer.append(" and ").append(exp);
		}
	}

	/**
	 * 从ResultSet中抽取字段值设置到AlarmInfo中
	 */
	protected AlarmInfo setAlarmInfoFromResultSet(ResultSet rs, int alarmType, int alarmState)
			throws SQLException {
		AlarmInfo alarm = new AlarmInfo();
		alarm.setType(alarmType);
		alarm.setMode(mode);

		alarm.setId(rs.getString("ALARM_ID"));
		alarm.setMoId(rs.getString("MO_ID"));
		alarm.setSource(rs.getString("SOURCE"));
		alarm.setCode(rs.getString("ALARM_CODE"));
		alarm.setContent(rs.getString("ALARM_CONTENT"));
		alarm.setOriginalGrade(rs.getInt("ALARM_ORIGINALGRADE"));
		alarm.setCurrentGrade(rs.getInt("ALARM_CURRENTGRADE"));
		Timestamp ts = rs.getTimestamp("ALARM_FIRSTOCCURTIME");
		alarm.setFirstOccurTime(ts == null ? 0 : ts.getTime());
		ts = rs.getTimestamp("ALARM_LASTOCCURTIME");
		alarm.setLastOccurTime(ts == null ? 0 : ts.getTime());
		ts = rs.getTimestamp("ALARM_RECEIVETIME");
		alarm.setReceiveTime(ts == null ? 0 : ts.getTime());
		alarm.setCount(rs.getInt("ALARM_COUNT"));
		alarm.setState(rs.getInt("ALARM_STATE"));
		alarm.setDischargeUser(rs.getString("ALARM_DISCHARGEUSER"));
		ts = rs.getTimestamp("ALARM_DISCHARGETIME");
		alarm.setDischargeTime(ts == null ? 0 : ts.getTime());
		alarm.setWorkId(rs.getString("WORK_ID"));
		alarm.setOwnerId(rs.getString("OWNER_ID"));
		alarm.setMainType(rs.getInt("MAIN"));
		alarm.setMethod(rs.getString("METHOD"));
		alarm.setCaseId(rs.getString("CASE_ID"));
		alarm.setCreatorId(rs.getString("CREATOR_ID"));
		alarm.setCreatorType(rs.getInt("CREATOR_TYPE"));
		alarm.setAdditionalInfo(rs.getString("ADDITIONAL_INFO"));
		alarm.setMoType(rs.getString("MO_TYPE"));
		alarm.setTypePath(rs.getString("TYPE_PATH"));
		
		MoDimension[] moDimensions = manager.getMoDimensions();
		if (moDimensions != null && moDimensions.length > 0) {
			Map<String, String> moDimensionValues = new HashMap<String, String>();
			Map<String, String> moDimensionPaths = new HashMap<String, String>();
			for (int j = 0; j < moDimensions.length; j++) {
				if (rs.getString("MO_DIMENSION" + String.valueOf(j)) != null) {
					moDimensionValues
							.put(moDimensions[j].getId(), rs
									.getString("MO_DIMENSION"+ String.valueOf(j)));
				}
				if (rs.getString("DIMENSION_PATH" + String.valueOf(j)) != null) {
					moDimensionPaths
							.put(moDimensions[j].getId(), rs
									.getString("DIMENSION_PATH"
											+ String.valueOf(j)));
				}
			}
			alarm.setDimensions(moDimensionValues);
			alarm.setDimensionPaths(moDimensionPaths);
		}
        alarm.setProcessDuration(new ProcessDuration(rs.getString("PROCESS_TIME"),rs.getString("PROCESS_DETAIL")));
		// Type 2 rows are read without PATH or first-receive columns, so receive time stands in
		// for first receive time.
		if (alarmType != 2) {
            alarm.setPath(rs.getString("PATH"));
			ts = rs.getTimestamp("ALARM_FIRST_RECEIVETIME");
			alarm.setFirstReceiveTime(ts == null ? 0 : ts.getTime());
			setAlarmExtendInfosFromRs(alarm, rs);
		}else{
			alarm.setFirstReceiveTime(alarm.getReceiveTime());
		}

		if (alarmType == 0) {
			ts = rs.getTimestamp("ACK_TIME");
			Timestamp fts = rs.getTimestamp("FIRST_ACK_TIME");
			alarm.setAckTime(ts == null ? 0 : ts.getTime());
			alarm.setFirstAckTime(fts == null ? 0 : fts.getTime());
			alarm.setAckPerson(rs.getString("ACK_PERSON"));
			alarm.setAckStatus(rs.getInt("ACK_STATUS"));
			alarm.setAckComment(rs.getString("ACK_COMMENT"));
			alarm.setCategory(rs.getInt("CATEGORY"));
			alarm.setWorkStatus(rs.getString("WORK_STATUS"));			
			alarm.setMoState(rs.getString("MO_STATE"));
		} else if (alarmType == 1) {
			alarm.setIgnoreType(rs.getInt("IGNORE_TYPE"));
			alarm.setIgnoreRule(rs.getString("IGNORE_RULE"));
		}else if (alarmType == 3) {
			alarm.setTestId(rs.getString("TEST_ID"));
		}
		return alarm;
	}

	/**
	 * Writes non-(-1) alarms in batches. A null id inserts with a generated id, any other id
	 * updates by ALARM_ID. Insert and update bind the same positions: 21 fixed values, then two
	 * per dimension from 22, then ALARM_ID last. With 2 dimensions they take 22..25 and the id
	 * takes 26.
	 */
	private void addAlarmToDB(AlarmInfo[] alarmInfos) {
		Connection con = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		MoDimension[] moDimensions = manager.getMoDimensions();
		try {
			con = source.getConnection();

			for (int i = 0; i < alarmInfos.length; i++) {
				AlarmInfo alarm = alarmInfos[i];

				if (alarm.getCurrentGrade() != -1) {
					PreparedStatement ps;
					// 生成要插入的告警，告警保存前加入序号
					if (alarm.getId() == null) {
						alarm.setId(_generateAlarmId());
						// 插入数据库
						if (ps1 == null) {
							StringBuffer insertStr = new StringBuffer();

							insertStr.append(" insert into ")
									.append(_getActiveAlarmTable())
									.append("( ");
							insertStr
									.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,  ");
							insertStr
									.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,");
							insertStr
									.append(" ALARM_RECEIVETIME, ALARM_FIRST_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID,MAIN,    ");
							insertStr
									.append(" CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO, PATH, MO_STATE,MO_TYPE,TYPE_PATH");
							if (moDimensions != null && moDimensions.length > 0) {
								for (int j = 0; j < moDimensions.length; j++) {
									insertStr.append(
											",MO_DIMENSION"
													+ String.valueOf(j))
											.append(
													",DIMENSION_PATH"
															+ String.valueOf(j));
								}
							}
							// ALARM_ID is listed last so the insert shares its parameter order
							// with the update's where clause.
							insertStr.append(" , ALARM_ID ) ");
							insertStr
									.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,? ");
							if (moDimensions != null && moDimensions.length > 0) {
								for (int j = 0; j < moDimensions.length; j++) {
									insertStr.append(",?").append(",?");
								}
							}
							insertStr.append(" ,?)");

							ps1 = con.prepareStatement(insertStr.toString());
							alarm.setReceiveTime(System.currentTimeMillis());
							alarm.setFirstReceiveTime(alarm.getReceiveTime());							
						}
						ps = ps1;
					} else {
						// 更新活动告警表
						if (ps2 == null) {
							StringBuffer updateStr = new StringBuffer();
							updateStr
									.append(" update ")
									.append(_getActiveAlarmTable())
									.append(
											" set MO_ID=?,SOURCE=?,ALARM_CODE=?, ");
							updateStr
									.append(" ALARM_CONTENT=?,ALARM_ORIGINALGRADE=?, ALARM_CURRENTGRADE=?,");
							updateStr
									.append(" ALARM_FIRSTOCCURTIME=?,ALARM_LASTOCCURTIME=?, ");
							updateStr
									.append(" ALARM_RECEIVETIME=?,ALARM_FIRST_RECEIVETIME=?,ALARM_COUNT=?,ALARM_STATE=?,CASE_ID=?,   ");
							updateStr
									.append(" MAIN=?, CREATOR_ID=?, CREATOR_TYPE=?,ADDITIONAL_INFO=?,PATH=?,MO_STATE=?,MO_TYPE=?,TYPE_PATH=?");
							if (moDimensions != null && moDimensions.length > 0) {
								for (int j = 0; j < moDimensions.length; j++) {
									updateStr
											.append(
													",MO_DIMENSION"
															+ String.valueOf(j)
															+ "=?")
											.append(
													",DIMENSION_PATH"
															+ String.valueOf(j)
															+ "=?");
								}
							}
							updateStr.append(" where ALARM_ID = ? ");
							ps2 = con.prepareStatement(updateStr.toString());							
							alarm.setReceiveTime(System.currentTimeMillis());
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
					// A first receive time of 0 or less is stored as SQL NULL.
					ps.setTimestamp(10, alarm.getFirstReceiveTime() > 0 ? new Timestamp(
							alarm.getFirstReceiveTime()) : null);
					ps.setInt(11, alarm.getCount());
					ps.setInt(12, alarm.getState());
					ps.setString(13, alarm.getCaseId());
					ps.setInt(14, alarm.getMainType());
					ps.setString(15, alarm.getCreatorId());
					ps.setInt(16, alarm.getCreatorType());
					ps.setString(17, alarm.getAdditionalInfoString());
					// When the MO is unknown, PATH falls back to the moId and MO_TYPE stays empty.
					String path = alarm.getMoId();					
					String  moType = "";					
					MoInfo mo = manager.findMoById(alarm.getMoId()); 
					if (mo!=null){												
						path = manager.findMoById(alarm.getMoId()).getDotPath();					
						moType = _getAllPathType(mo.getType());						
					}
					ps.setString(18,path); //PATH
					
					ps.setString(19, _getMostate(alarm)); //MO_STATE
					ps.setString(20, moType); //MO_TYPE
					ps.setString(21, alarm.getTypePath());
					if (moDimensions != null && moDimensions.length > 0) {
						Map<String, String> moDimensionValues = alarm.getDimensions();
						Map<String, String> moDimensionPaths = alarm.getDimensionPaths();
						for (int j = 0; j < moDimensions.length; j++) {
							ps
									.setString(22 + j * 2, moDimensionValues
											.get(moDimensions[j].getId()));
							ps.setString(22 + j * 2 + 1, moDimensionPaths
									.get(moDimensions[j].getId()));
						}
					}
					// With no dimensions configured the offset is 0, so the id goes in position
					// 22.
					ps.setString(22 + (moDimensions == null ? 0 : moDimensions.length * 2), alarm.getId());
					ps.addBatch();					
				}
			}
			// Batches run only after every alarm is bound, inserts before updates.
			if (ps1 != null) {
				ps1.executeBatch();
			}
			if (ps2 != null) {
				ps2.executeBatch();
			}

		} catch (Exception e) {
			// Each alarm is dumped by reflection only when debug logging is on, then the failure
			// is rethrown.
			if (logger.isDebugEnabled()) {
				for (int i = 0; i < alarmInfos.length; i++) {
					logger
							.debug(ToStringBuilder
									.reflectionToString(alarmInfos[i]));
				}
			}
			throw new BaseException(modeName + "插入数据库失败", e);
		} finally {
			BeanUtil.closeResource(ps1, ps2, con);
		}
	}
}
