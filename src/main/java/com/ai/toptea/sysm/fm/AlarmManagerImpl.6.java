package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.count.CountManager;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;
import com.ai.toptea.sysm.fm.track.AlarmTrackManager;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager, Listener {
    
    protected int mode;
    protected String modeName;

    protected DataSource source;
    
    private int defaultTimeWindow;
    
    private AlarmTrackManager alarmTrackManager;
    
    protected Log logger;

    private boolean dischargeAttach;
    
    public static class Codes{
		private String source = null;
		private String code = null;
		public Codes() {
			
		}
		public String getSource() {
			return source;
		}
		public String getCode() {
			return code;
		}
		public void setSource(String source) {
			this.source = source;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public Codes(String source,String code) {
			this.source = source;this.code =code;
		}
		/**
		 * Two Codes are equal when both source and code match. hashCode uses the same two fields,
		 * so equal instances hash alike.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj != null && (obj instanceof Codes)) {
				Codes codes  = (Codes)obj;
				if(source.equals(codes.source) && code.equals(codes.code)){
					return true;
				}
				return false;
			}
			return false;
		}
		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(source).append(code).toHashCode();
		}
	}

    private CountManager countManager;

    /**
     * Type 1 updates the ignore table and any other type updates the test table. type must be a
     * valid index into ALARM_TYPE_NAMES.
     */
    public void dischargeOtherAlarm(final AlarmFilterInfo filter, final String caller, final String method) {
        if(filter == null) return;
        final int type = filter.getType();
        logger.debug(new StringBuilder("根据过滤器清除").append(AlarmInfo.ALARM_TYPE_NAMES[type]).append(modeName).toString());

        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = source.getConnection();
            
            // These actions fill the four SET placeholders in order: state 1, caller, the current
            // time, then method.
            List<InsertStatementAction> actions = new ArrayList<InsertStatementAction>();
            actions.add(new InsertStatementAction(){

                @Override
                public void insert(PreparedStatement statement, int at) throws SQLException {
                    statement.setInt(at, 1);
                }
                
            });
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement statement, int at) throws SQLException {
                    statement.setString(at, caller);
                }
            });
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement statement, int at) throws SQLException {
                    statement.setTimestamp(at, new Timestamp(System.currentTimeMillis()));
                }
            });
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement statement, int at) throws SQLException {
                    statement.setString(at, method);
                }
            });
            
            ps = buildFilterStatement(
                    con,
                    filter,
                    1, new StringBuilder("update ").append((type == 1 ? _getIgnoreAlarmTable() : _getTestAlarmTable()))
                         .append(" set alarm_state=?, alarm_dischargeuser=?, alarm_dischargetime=?, method=? ").toString(),
                    "",
                    1004,
                    1007,
                    false,
                    actions
                    );
            ps.executeUpdate();
        } catch(Exception e) {
            logger.error(new StringBuilder("清除").append(AlarmInfo.ALARM_TYPE_NAMES[type]).append(modeName).append("失败：").append(
                    e.getMessage()).toString(), e);
            return;
        } finally {
            BeanUtil.closeResource(ps, con);
        }
    }

    /**
     * Returns at once on a null or empty id list, so no connection is opened and no track records
     * are saved.
     */
    public void dischargeOtherAlarm(int type, List<String> alarmIdList, String caller, String method) {
        if(alarmIdList == null || alarmIdList.size() == 0) return;
        
        logger.debug(new StringBuilder("根据ID清除").append(AlarmInfo.ALARM_TYPE_NAMES[type]).append(modeName).toString());

        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = source.getConnection();
            
            String sql = new StringBuilder("update ").append((type == 1 ? _getIgnoreAlarmTable() : _getTestAlarmTable()))
                                .append(" set alarm_state=?, alarm_dischargeuser=?, alarm_dischargetime=?, method=? ")
                                .append("where alarm_id=?").toString();
            ps = con.prepareStatement(sql);
            
            // Each id gets its own batch row and its own discharge timestamp.
            for(int i = 0; i < alarmIdList.size(); i++) {
                ps.setInt(1, 1);
                ps.setString(2, caller);
                ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                ps.setString(4, method);
                ps.setString(5, alarmIdList.get(i));
                ps.addBatch();
            }
            
            ps.executeBatch();
        } catch(Exception e) {
            logger.error(new StringBuilder("清除").append(AlarmInfo.ALARM_TYPE_NAMES[type]).append(modeName).append("失败：").append(
                    e.getMessage()).toString(), e);
        } finally {
            BeanUtil.closeResource(ps, con);
        }
        
        // Because the catch does not return, track records are saved even when the batch update
        // failed. Each record marks attribute 1 changing from 0 to 1.
        List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
        for(int i = 0; i < alarmIdList.size(); i++) {
            AlarmTrackInfo trackInfo = new AlarmTrackInfo();
            trackInfo.setAlarmId(alarmIdList.get(i));
            trackInfo.setAttribute(1);
            trackInfo.setOldValue(String.valueOf(0));
            trackInfo.setNewValue(String.valueOf(1));
            trackInfo.setRecordTime(new Date());
            trackInfo.setRuleId("delete");
            trackInfo.setOperation(50);
            trackInfo.setOperatorId(caller);
            trackInfo.setRemark(new StringBuilder(String.valueOf(modeName)).append("删除。").toString());
            trackList.add(trackInfo);
        }
        alarmTrackManager.saveAlarmTrack(trackList);
    }

    @Override
    public void dischargeAlarm(final AlarmFilterInfo filter, final String caller, final String method) {
        // This uses the configured dischargeAttach flag and the default callback.
        dischargeAlarm(filter, caller, method, dischargeAttach);
    }

    @Override
    public void dischargeAlarm(final AlarmFilterInfo filter, final String caller, final String method, AlarmCallback callback) {
        dischargeAlarm(filter, caller, method, dischargeAttach, callback);
    }

    @Override
    public void dischargeAlarm(final AlarmFilterInfo filter, final String caller, final String method, final boolean includeAttach) {
        dischargeAlarm(filter, caller, method, includeAttach, DEFAULT_CALLBACK);
    }
    
    @Override
    public void dischargeAlarm(final AlarmFilterInfo filter, final String caller, final String method, final boolean includeAttach, AlarmCallback callback) {

        // The counter is raised once per call, before any branching, so paged and non-zero-type
        // calls each count once.
        if(countManager != null) {
        	countManager.increase("count_fm_data_discharge");
        }
        
        // A non-zero type skips paging and the stored procedure entirely and goes to the table
        // update in dischargeOtherAlarm.
        if(filter.getType() != 0) {
            dischargeOtherAlarm(filter, caller, method);
            return;
        }
        
        final String[] ids = filter.getAlarmIds();
        if(ids != null && ids.length > 100){
            // Ids are sent in chunks of at most 100. For example, 250 ids give page=3 and
            // other=50, so the chunks are 100, 100 and 50. 200 ids give other=0, so the last chunk
            // is a full 100.
            final int page = (int)Math.ceil(ids.length / 100d);
            final int other = ids.length % 100;
            logger.debug(new StringBuilder("dischargeAlarm [page] : ").append(page).append(", [other] : ").append(other).toString());
            for(int i = 0; i < page;i ++){
                final String[] newIds = new String[i < page - 1 ? 100 : other == 0 ? 100 : other];
                for(int j = 0; j < newIds.length; j ++){
                    newIds[j] = ids[i * 100 + j];
                }
                logger.debug(new StringBuilder("[page").append(i+1).append("Size] : ").append(newIds.length).toString());
                
                // The caller's filter is reused for each chunk. Its full id array is put back only
                // after the last chunk has run.
                filter.setAlarmIds(newIds);
				dischargeAlarmSub(filter, caller, method, includeAttach, callback);
            }
			filter.setAlarmIds(ids);
        }else{
			dischargeAlarmSub(filter, caller, method, includeAttach, callback);
        }
    }
    
	public void dischargeAlarmSub(final AlarmFilterInfo filter, final String caller, final String method, final boolean includeAttach, AlarmCallback callback) {

		// This changes the caller's filter, and the change is not undone. fecthAlarm below reads
		// this same filter.
		filter.setLength(new Integer(Integer.MAX_VALUE));

		Connection connection = null;
		CallableStatement cs = null;
		String sid = "";
		try {
			connection = source.getConnection();
			// Mode 0 calls the alarm procedure and any other mode calls the fcts one. Both take 16
			// inputs and return 3 outputs: 17 is a result number, 18 an operation id, 19 a count.
			cs = connection.prepareCall(new StringBuilder("{call ").append((mode == 0 ? "P_SYSM_DISCHARGE_ALARMS_1" : "P_SYSM_DISCHARGE_FCTS_1")).append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}").toString());

			if(filter.getSource() != null)
				cs.setString(1, filter.getSource());
			else
				cs.setNull(1, java.sql.Types.VARCHAR);

			if(filter.getCode() != null)
				cs.setString(2, filter.getCode());
			else
				cs.setNull(2, java.sql.Types.VARCHAR);

			// A time of 0 means no bound and is passed as NULL.
			if(filter.getStartTime() != 0)
				cs.setTimestamp(3, new Timestamp(filter.getStartTime()));
			else
				cs.setNull(3, java.sql.Types.DATE);

			if(filter.getEndTime() != 0)
				cs.setTimestamp(4, new Timestamp(filter.getEndTime()));
			else
				cs.setNull(4, java.sql.Types.DATE);

			if(filter.getGrade() != null)
				cs.setInt(5, filter.getGrade().intValue());
			else
				cs.setNull(5, java.sql.Types.NUMERIC);

			if(filter.getAlarmContent() != null)
				cs.setString(6, filter.getAlarmContent());
			else
				cs.setNull(6, java.sql.Types.VARCHAR);

			if(filter.getWorkId() != null)
				cs.setString(7, filter.getWorkId());
			else
				cs.setNull(7, java.sql.Types.VARCHAR);

			// Empty arrays are sent as NULL, the same as absent ones.
			if(filter.getGrades() != null && filter.getGrades().length != 0)
				cs.setString(8, this.toSQLString(filter.getGrades()));
			else
				cs.setNull(8, java.sql.Types.VARCHAR);

			if(filter.getMoIds() != null && filter.getMoIds().length != 0)
				cs.setString(9, this.toSQLString(filter.getMoIds()));
			else
				cs.setNull(9, java.sql.Types.VARCHAR);

			if(filter.getPaths() != null && filter.getPaths().length != 0)
				cs.setString(10, this.toSQLString(filter.getPaths()));
			else
				cs.setNull(10, java.sql.Types.VARCHAR);

			if(filter.getCaseIds() != null && filter.getCaseIds().length != 0)
				cs.setString(11, this.toSQLString(filter.getCaseIds()));
			else
				cs.setNull(11, java.sql.Types.VARCHAR);

			if(filter.getAlarmIds() != null && filter.getAlarmIds().length != 0)
				cs.setString(12, this.toSQLString(filter.getAlarmIds()));
			else
				cs.setNull(12, java.sql.Types.VARCHAR);


			if(caller != null)
				cs.setString(13, caller);
			else
				cs.setNull(13, java.sql.Types.VARCHAR);

			if(method != null)
				cs.setString(14, method);
			else
				cs.setNull(14, java.sql.Types.VARCHAR);

			cs.setInt(15, includeAttach ? 1 : 0);

			cs.setInt(16, filter.getAckStatus());

			cs.registerOutParameter(17, java.sql.Types.NUMERIC);
			cs.registerOutParameter(18, java.sql.Types.VARCHAR);
			cs.registerOutParameter(19, java.sql.Types.NUMERIC);

			// 按工单号清除时强制只清除转报警数据
			if(filter.getWorkId() != null) {
				if(logger.isInfoEnabled()) {
					logger.info(new StringBuilder("删除").append(modeName).append("处理：工单号为：").append(filter.getWorkId()).toString());
				}
				// This mutates the caller's filter, so a later call with the same filter also runs
				// in forward-only mode.
				filter.setIncludeFwdAlarm(2);
			}
			if(filter.isIncludeFwdAlarm() == 2) {
				// Each fetched alarm causes one more procedure call. All bound parameters are
				// reused, and only parameter 7 changes to that alarm's work id.
				AlarmInfo[] alarms = fecthAlarm(filter, connection);
				if(logger.isInfoEnabled()) {
					logger.info(new StringBuilder("----------删除").append(modeName).append("类型：FWD_ALARM_ONLY---------------").toString());
				}
				// If nothing is fetched, no procedure call runs and no event is sent.
				if(alarms != null && alarms.length > 0) {
					List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
					for(int i = 0; i < alarms.length; i++) {
						cs.setString(7, alarms[i].getWorkId());
						cs.execute();
						int result = cs.getInt(17);
						int count = cs.getInt(19);
						if(result != 0) {
							AlarmInfo dischargeAlarm = new AlarmInfo();
							// A count above 1 means the call covered several rows, so the event
							// carries no single work id.
							if(count > 1) {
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
					if(logger.isInfoEnabled()) {
						logger.info(new StringBuilder("----------FWD_ALARM_ONLY-----------共删除：").append(alarms.length).toString());
					}
					sendDischargeEvent(caller, method, (AlarmInfo[])alarmList.toArray(new AlarmInfo[alarmList.size()]), callback);
					return;
				}
			} else if(filter.isIncludeFwdAlarm() == 0) {// 删除全部数据
				if(logger.isInfoEnabled()) {
					logger.info(new StringBuilder("----------删除").append(modeName).append("类型：ALL_ALARM---------------").toString());
				}
				
				cs.execute();
				int result = cs.getInt(17);
				if(result != 0) {
					sid = cs.getString(18);
					sid = (sid == null ? "" : sid);
					if(logger.isInfoEnabled()) {
						logger.info(new StringBuilder("----------未派单-----------共删除：").append(result).toString());
						logger.info(new StringBuilder("----------未派单-----------操作ID：").append(sid).toString());
					}
					sendDischargeEvent(caller, method, sid, callback);
				}
				// 再逐个按工单号清除剩余的转报警数据
				AlarmInfo[] alarms = fecthAlarm(filter, connection);
				if(alarms != null && alarms.length > 0) {
					List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
					for(int i = 0; i < alarms.length; i++) {
						cs.setString(7, alarms[i].getWorkId());
						cs.execute();
						result = cs.getInt(17);
						int count = cs.getInt(19);
						if(result != 0) {
							AlarmInfo dischargeAlarm = new AlarmInfo();
							if(count > 1) {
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
					if(logger.isInfoEnabled()) {
						// result holds the value from the last call in the loop only.
						logger.info(new StringBuilder("----------已派单-----------共删除：").append(result).toString());
					}
					sendDischargeEvent(caller, method, (AlarmInfo[])alarmList.toArray(new AlarmInfo[alarmList.size()]), callback);
					return;
				}
			} else {// 仅删除转报警以外的数据
				if(logger.isInfoEnabled()) {
					logger.info(new StringBuilder("----------删除").append(modeName).append("类型：NOT_INCLUDE_FWD_ALARM---------------").toString());
				}
				cs.execute();
				int result = cs.getInt(17);
				if(result != 0) {
					sid = cs.getString(18);
					sid = (sid == null ? "" : sid);
					sendDischargeEvent(caller, method, sid, callback);
				}
				if(logger.isInfoEnabled()) {
					logger.info(new StringBuilder("----------NOT_INCLUDE_FWD_ALARM-----------操作ID：").append(sid).toString());
					logger.info(new StringBuilder("----------NOT_INCLUDE_FWD_ALARM-----------共删除：").append(result).toString());
				}
			}

		} catch(SQLException e) {
			logger.error(new StringBuilder("清除").append(modeName).append("失败").toString(), e);
			throw new BaseException(new StringBuilder("清除").append(modeName).append("失败").toString(), e);
		} finally {
			BeanUtil.closeResource(cs,connection);
		}
	}

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void sendDischargeEvent(String caller, String method, Object object, AlarmCallback callback) {
        AlarmEventObject eventObject = null;
        if("system".equals(caller)) {
            eventObject = new AlarmEventObject(getClass().getName(), 3, object, 2);
        } else {
            eventObject = new AlarmEventObject(getClass().getName(), 3, object);
        }
        if(logger.isInfoEnabled()) {
            logger.info(new StringBuilder("发送类型为[MORE]的").append(modeName).append("信息： ").append(object).toString());
        }
        callback.call(eventObject);
    }
    
    public interface InsertStatementAction {
        
        public void insert(PreparedStatement statement, int at) throws SQLException;
        
    }
    
    /**
     * Joins values with a trailing newline each. For example, {"a","b"} becomes "a\nb\n". Null or
     * empty input gives null.
     */
    protected String toSQLString(String[] moIds) {
        if(moIds == null || moIds.length <= 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < moIds.length; i++) {
            sb.append(moIds[i]).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Same format as the String version. For example, {1,3} becomes "1\n3\n".
     */
    protected String toSQLString(int[] grades) {
        if(grades == null || grades.length <= 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < grades.length; i++) {
            sb.append(grades[i]).append("\n");
        }
        return sb.toString();
    }
    
    public int getDefaultTimeWindow() {
        return defaultTimeWindow;
    }
    
    public void setDefaultTimeWindow(int mergeInterval) {
        this.defaultTimeWindow = mergeInterval;
    }

    @Override
    public void attach(String[] alarmId, String ownerId) {
        // Any failure is rethrown as BaseException.
        try {
            updateMainType(4, ownerId, alarmId);
        } catch(Exception e) {
            throw new BaseException(e);
        } 
    }
    
    @Override
    public void conclude(String alarmId, String context) {
        AlarmFilterInfo afi = new AlarmFilterInfo();
        afi.setAlarmIds(new String[]{alarmId});
        AlarmInfo[] ai = fecthAlarm(afi);
        // Only the first matching alarm is changed. A null content becomes the text "null" before
        // the inference note is added.
        if(ai.length > 0) {
            ai[0].setContent(new StringBuilder(String.valueOf(ai[0].getContent())).append(" 推理:").append(context).toString());
            addAlarmToDB(ai);
        }
    }
    
    @Override
    public AlarmInfo conclude(String[] alarmId, EventInfo event) {
        try {
            // The event is converted into a new alarm with main type 1 and stored first. The
            // source ids are then updated with main type 2 and the new alarm's id.
            Object[] convertEvents = convertEvent(new EventInfo[]{event});
            AlarmInfo[] alarmInfos = (AlarmInfo[])convertEvents[0];

            // 设置报警主类型
            alarmInfos[0].setMainType(1);

            addAlarmToDB(alarmInfos);
            updateMainType(2, alarmInfos[0].getId(), alarmId);

            AlarmEventObject eventObject = new AlarmEventObject(getClass().getName(), 0,
                    alarmInfos);

            // The event goes to DEFAULT_CALLBACK with event type 0. Any failure during the whole
            // step is wrapped in BaseException.
            DEFAULT_CALLBACK.call(eventObject);
            
            return alarmInfos[0];
        } catch(Exception e) {
            throw new BaseException(e);
        }
    }

}
