package com.ai.toptea.sysm.fm;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MoDimension;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;
import com.ai.toptea.sysm.fm.track.AlarmTrackManager;
import com.ai.toptea.sysm.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager,
        Listener {

	protected Log logger;

	protected String modeName;

	protected ConfigManager manager;

	protected DataSource source;
        
        private AlarmTrackManager alarmTrackManager;
        
        AlarmDefineManager alarmDefineManager;

        /**
         * Detaches attached alarms from a main alarm in one transaction. It returns 0 when the
         * main alarm is missing, is not category 1, has nothing to detach, or the update fails.
         */
        @Override
        public int unmergeAlarm(String[] attachAlarmIds, String mainAlarmId,
                String operator) {
            
            logger.debug(this.modeName + "归并撤销, 主ID:" + mainAlarmId + ", 从ID:" + _join(attachAlarmIds,";") + ", 操作人:" + operator);
        	
            // Looks up the main alarm among active alarms first, then among history alarms (state
            // 1).
            AlarmInfo mainAlarm = null;
            AlarmFilterInfo filter = new AlarmFilterInfo();
            filter.setLength(new Integer(Integer.MAX_VALUE));
            filter.setAlarmIds(new String[]{mainAlarmId});
            AlarmInfo[] alarms = fecthAlarm(filter);
            if(alarms != null && alarms.length > 0)
                mainAlarm = alarms[0];
            else {
            	filter = new AlarmFilterInfo();
                filter.setState(1);
                filter.setLength(new Integer(Integer.MAX_VALUE));
                filter.setAlarmIds(new String[]{mainAlarmId});
                alarms = fecthAlarm(filter);
            	if(alarms != null && alarms.length > 0)
                    mainAlarm = alarms[0];
            	
            }
            
            if(mainAlarm == null) {
                logger.error("主" + this.modeName + "不存在, ID:" + mainAlarmId);
                
                return 0;
            }
            
            // Only a category 1 alarm can have attached alarms detached from it.
            if(mainAlarm.getCategory() != 1) {
                logger.error("主" + this.modeName + "类别不正确, ID:" + mainAlarmId + ", 类别:" + mainAlarm.getCategory());
                
                return 0;
            }

            List<AlarmInfo> activeAlarmList = new ArrayList<AlarmInfo>();
            List<AlarmInfo> hisAlarmList = new ArrayList<AlarmInfo>();
            
            // The attached ids are fetched twice, from active and from history, because each set
            // is updated in its own table.
            filter = new AlarmFilterInfo();
            filter.setLength(new Integer(Integer.MAX_VALUE));
            filter.setAlarmIds(attachAlarmIds);
            alarms = fecthAlarm(filter);
            if(alarms != null) {
            	for(int i=0; i<alarms.length; i++) {
                    // Only category 2 rows are detached. Other ids in the list are skipped without
                    // error.
                    if(alarms[i].getCategory() == 2) {
                        activeAlarmList.add(alarms[i]);
                    }
            	}
            }

            filter = new AlarmFilterInfo();
            filter.setLength(new Integer(Integer.MAX_VALUE));
            filter.setAlarmIds(attachAlarmIds);
            filter.setState(1);
            alarms = fecthAlarm(filter);
            if(alarms != null) {
            	for(int i=0; i<alarms.length; i++) {
                    if(alarms[i].getCategory() == 2) {
                        hisAlarmList.add(alarms[i]);
                    }
            	}
            }
            
            // Nothing to detach, so no connection is opened.
            if(activeAlarmList.size() == 0 && hisAlarmList.size() == 0) {
            	return 0;
            }

            Connection con = null;
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                con = source.getConnection();
                // 开始事务
                con.setAutoCommit(false);
                
                String sql;
                AlarmInfo info;
                AlarmTrackInfo trackInfo;
                
                List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();

                // Clears owner_id and sets category 0 on both the database row and the in-memory
                // object. The event then carries the updated state.
                if (activeAlarmList.size() > 0) {
                    sql = "update " + this._getActiveAlarmTable() + " t set t.owner_id=null,t.category=? where t.alarm_id=?";
                    ps = con.prepareStatement(sql);

                    for (int i=0;i<activeAlarmList.size();i++) {
                        info = (AlarmInfo)activeAlarmList.get(i);
                        info.setCategory(0);
                        info.setOwnerId(null);

                        ps.setInt(1,0);
                        ps.setString(2,info.getId());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                    ps.close();
                    alarmList.addAll(activeAlarmList);
                }

                if (hisAlarmList.size() > 0) {
                    sql = "update " + this._getHistoryAlarmTable() + " t set t.owner_id=null,t.category=? where t.alarm_id=?";
                    ps = con.prepareStatement(sql);

                    for (int i=0;i<hisAlarmList.size();i++) {
                        info = (AlarmInfo)hisAlarmList.get(i);
                        info.setCategory(0);
                        info.setOwnerId(null);

                        ps.setInt(1,0);
                        ps.setString(2,info.getId());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                    ps.close();
                    alarmList.addAll(hisAlarmList);
                }
                
                // Counts the attached alarms still pointing at the main alarm, across both tables.
                // This runs on the same connection after the detach updates, so it sees their
                // uncommitted effect.
                long count = 0;
                
                sql = "select count(*) from " + this._getActiveAlarmTable() + " t where owner_id=?";
                ps = con.prepareStatement(sql);
                ps.setString(1,mainAlarmId);
                rs = ps.executeQuery();
                if(rs.next()) {
                	count += rs.getLong(1);
                }
                rs.close();
                ps.close();

                sql = "select count(*) from " + this._getHistoryAlarmTable() + " t where owner_id=?";
                ps = con.prepareStatement(sql);
                ps.setString(1,mainAlarmId);
                rs = ps.executeQuery();
                if(rs.next()) {
                	count += rs.getLong(1);
                }
                rs.close();
                ps.close();
                
                // The main alarm goes back to category 0 only when no attached alarm remains in
                // either table. It is updated in the table matching its state: 0 means the active
                // table, otherwise the history table.
                if(count == 0) {
                    sql = "update " + (mainAlarm.getState()==0?this._getActiveAlarmTable():this._getHistoryAlarmTable()) + " t set t.category=? where t.alarm_id=?";
                    ps = con.prepareStatement(sql);
                    ps.setInt(1,0);
                    ps.setString(2,mainAlarmId);
                    ps.executeUpdate();
                    mainAlarm.setCategory(0);
                    alarmList.add(mainAlarm);
                }

                // Commit comes before the tracks are saved and the event is sent. Listeners and
                // the track log therefore only see changes that reached the database.
                con.commit();

                // 加入轨迹保存
                List<AlarmTrackInfo> list = new ArrayList<AlarmTrackInfo>();
                String remark;
                for(int i=0; i<alarmList.size(); i++) {
                    AlarmInfo alarmInfo = (AlarmInfo)alarmList.get(i);

                    trackInfo = new AlarmTrackInfo();
                    trackInfo.setAlarmId(alarmInfo.getId());
                    trackInfo.setDetailId(mainAlarmId);
                    trackInfo.setRecordTime(new Date());
                    trackInfo.setAttribute(3);
                    // The old value is "1" only for the main alarm's track row and "0" for each
                    // detached alarm. The new value is always "0".
                    trackInfo.setOldValue(String.valueOf(alarmInfo.getId().equals(mainAlarmId)?1:0));
                    trackInfo.setNewValue(String.valueOf(0));
                    trackInfo.setOperation(82);
                    trackInfo.setOperatorId(operator);
                    remark = this.modeName + "归并撤销，操作人：" + operator + "。";
                    trackInfo.setRemark(remark);

                    list.add(trackInfo);

                    alarmInfo.addTrack(trackInfo);
                }
                this.alarmTrackManager.saveAlarmTrack(list);

                AlarmEventObject eventObject = new AlarmEventObject(this
                        .getClass().getName(), 11,
                        alarmList.toArray(new AlarmInfo[alarmList.size()]));
                DEFAULT_CALLBACK.call(eventObject);

                // Returns how many attached alarms were detached. The main alarm is not counted,
                // even when its category was reset.
                return activeAlarmList.size() + hisAlarmList.size();
            } catch (Exception e) {
                logger.error("撤销归并操作更新数据库失败：" + e.getMessage(), e);
                try {
                    con.rollback();
                    return 0;
                } catch (SQLException e1) {
                    logger.error("撤销归并操作更新数据库回退失败：" + e1.getMessage(), e1);
                    return 0;
                }
            } finally {
                BeanUtil.closeResource(ps, con);
            }
        }

        class AlarmComparator implements Comparator<AlarmInfo> {

            @Override
            public int compare(AlarmInfo alarm1, AlarmInfo alarm2) {
                // Orders alarms by last occurrence time, newest first. For example, times 2000 and
                // 1000 give -1, so the 2000 alarm sorts ahead. Equal times return 0.
                if(alarm1.getLastOccurTime() == alarm2.getLastOccurTime())
                    return 0;

                return alarm1.getLastOccurTime() - alarm2.getLastOccurTime() < 0 ? 1 : -1;
            }

        }

        /**
         * Returns the alarm with this id, checking active alarms first and history (state 1)
         * second. Returns null if neither has it.
         */
        @Override
        public AlarmInfo getAlarmById(String alarmId) {
            AlarmInfo alarm = null;
            AlarmFilterInfo filter = new AlarmFilterInfo();
            // A length of Integer.MAX_VALUE removes the page limit, so every matching row is
            // returned.
            filter.setLength(new Integer(Integer.MAX_VALUE));
            filter.setAlarmIds(new String[]{alarmId});
            AlarmInfo[] alarms = fecthAlarm(filter);

            if(alarms == null || alarms.length == 0) {
                filter = new AlarmFilterInfo();
                filter.setLength(new Integer(Integer.MAX_VALUE));
                filter.setState(1);
                filter.setAlarmIds(new String[]{alarmId});
                alarms = fecthAlarm(filter);
                if(alarms != null && alarms.length > 0)
                    alarm = alarms[0];
            } else {
                alarm = alarms[0];
            }
            
            return alarm;
        }
        
        /**
         * Collects attached alarms of a main alarm from both active and history, newest last
         * occurrence first. Returns null rather than an empty array when there are none.
         */
        @Override
        public AlarmInfo[] getAttachAlarmsByMainAlarm(String mainAlarmId) {
        	// 查询活动告警
        	AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
            alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
            alarmFilter.setOwnerId(mainAlarmId);
            alarmFilter.setLength(Integer.MAX_VALUE);
            AlarmInfo[] activeInfos = this.fecthAlarm(alarmFilter);
            
            // 查询历史告警
            alarmFilter = new AlarmFilterInfo();
            alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
            alarmFilter.setState(1);
            alarmFilter.setOwnerId(mainAlarmId);
            alarmFilter.setLength(Integer.MAX_VALUE);
            AlarmInfo[] hisInfos = this.fecthAlarm(alarmFilter);
        	
        	List<AlarmInfo> infoList = new ArrayList<AlarmInfo>();
        	if(activeInfos != null) {
        		for(int i=0; i<activeInfos.length; i++) {
        			infoList.add(activeInfos[i]);
        		}
        	}
        	
        	if(hisInfos != null) {
        		for(int i=0; i<hisInfos.length; i++) {
        			infoList.add(hisInfos[i]);
        		}
        	}
        	
        	if(infoList.size() > 0) {
        		Collections.sort(infoList,new AlarmComparator());
        		
        		return infoList.toArray(new AlarmInfo[infoList.size()]);
        	} else
        		return null;
        }

        /* (non-Javadoc)
         * @see com.ai.toptea.sysm.fm.AlarmManager#recoverIgnoreAlarm(java.lang.String[], java.lang.String)
         */
        @Override
        public AlarmInfo[] recoverIgnoreAlarm(String[] alarmIds, String operator) {
            if(alarmIds==null || alarmIds.length==0)
                return null;

            if (logger.isDebugEnabled()) {
                StringBuffer buf = new StringBuffer();
                buf.append("过滤" + this.modeName + "恢复， 操作人 " + operator + " : ");
                for (int i = 0; i < alarmIds.length; i++) {
                    buf.append("\n\t").append(alarmIds[i]);
                }
                logger.debug(buf.toString());
            }
            
            // Only active-state alarms with type 1 among the given ids are candidates.
            AlarmFilterInfo filter = new AlarmFilterInfo();
            filter.setType(1);
            filter.setAlarmIds(alarmIds);
            filter.setState(0);
            filter.setLength(Integer.MAX_VALUE);
            AlarmInfo[] alarms = this.fecthAlarm(filter);
            
            if(alarms==null || alarms.length==0)
                return null;
            
            List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
            for(int i=0; i<alarms.length; i++) {
                // Type is reset to 0 before the strategy check, so the check treats the alarm as a
                // normal one. Alarms for which checkStrategy returns null are not restored.
                alarms[i].setType(0);
                AlarmInfo newAlarm = alarmDefineManager.checkStrategy(alarms[i], null);
                if(newAlarm != null)
                    alarmList.add(newAlarm);
            }
            
            if(alarmList.size() == 0)
                return null;
            
            AlarmInfo[] newAlarms = alarmList.toArray(new AlarmInfo[alarmList.size()]);

            // 执行过滤告警恢复
            boolean success = this._recoverIgnoreAlarmInDB(newAlarms);
            
            if (success) {
                AlarmTrackInfo trackInfo;
                for (int i = 0; i < newAlarms.length; i++) {
                    trackInfo = new AlarmTrackInfo();
                    trackInfo.setAlarmId(newAlarms[i].getId());
        			trackInfo.setRecordTime(new Date());
        			trackInfo.setOperation(60);
        			trackInfo.setOperatorId(operator);
        			trackInfo.setAttribute(4);
        			trackInfo.setOldValue(String.valueOf(1));
        			trackInfo.setNewValue(String.valueOf(0));
        			trackInfo.setRemark("过滤" + this.modeName + "恢复，操作人：" + operator + "。");
                    // The recovery track is put at the head of the alarm's track list. That whole
                    // list is then saved for this alarm.
                    newAlarms[i].getTrackList().add(0,trackInfo);

                    this.alarmTrackManager.saveAlarmTrack(newAlarms[i].getTrackList());
        		}

                // Event type 0 is sent only after the database step succeeded.
                AlarmEventObject eventObject = new AlarmEventObject(this
                        .getClass().getName(), 0, newAlarms);

                // 日志记录
                if (logger.isInfoEnabled()) {
                    for (int i = 0; i < newAlarms.length; i++) {
                        logger.info("第  " + i + "  条");
                        logger.info("[过滤恢复] 发送类型为[ADD]的" + this.modeName + "信息： " + newAlarms[i].getId());
                    }
                }
                // 发送消息
                DEFAULT_CALLBACK.call(eventObject);
                
                return newAlarms;
            } else
                return null;
        }
        
        /**
         * Inserts the alarms into the active table and deletes them from the ignore table in one
         * transaction. Either both happen or the transaction is rolled back. Returns false for a
         * null or empty array.
         */
        private boolean _recoverIgnoreAlarmInDB(AlarmInfo[] alarms) {
            if(alarms == null)
                return false;
            
            if(alarms.length == 0)
                return false;
            
            Connection con = null;
            PreparedStatement ps = null;
            MoDimension[] moDimensions = this.manager.getMoDimensions();
            
            try {
                con = this.source.getConnection();
                con.setAutoCommit(false);

                StringBuffer insertSql = new StringBuffer();
                // Each dimension adds a MO_DIMENSIONn and DIMENSION_PATHn column pair, numbered
                // from 0. ALARM_ID is always the last column.
                insertSql.append(" insert into " + this._getActiveAlarmTable() + "( ");
                insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,   ");
                insertSql.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME, ");
                insertSql.append(" ALARM_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID, MAIN,");
                insertSql.append(" CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO, PATH ,TYPE,TYPE_PATH ");
                if(moDimensions != null && moDimensions.length > 0) {
                    for(int j = 0; j < moDimensions.length; j++) {
                        insertSql.append(",MO_DIMENSION" + String.valueOf(j)).append(",DIMENSION_PATH" + String.valueOf(j));
                    }
                }
                insertSql.append(" ,ALARM_ID )");
                // Nineteen placeholders, matching the nineteen fixed columns above. The loop below
                // adds one pair per dimension, and the final "?" is for ALARM_ID. The counts must
                // stay equal to the column list.
                insertSql.append(" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?");
                if(moDimensions != null && moDimensions.length > 0) {
                    for(int j = 0; j < moDimensions.length; j++) {
                        insertSql.append(",?").append(",?");
                    }
                 
                }
                insertSql.append(",? )");
                AlarmInfo alarm;
                // one statement for the whole batch
                ps = con.prepareStatement(insertSql.toString());
                for (int i = 0; i < alarms.length; i++) {
                    alarm = alarms[i];
                    ps.setString(1,alarm.getMoId());
                    ps.setString(2,alarm.getSource());
                    ps.setString(3,alarm.getCode());
                    ps.setString(4,alarm.getContent());
                    ps.setInt(5,alarm.getOriginalGrade());
                    ps.setInt(6,alarm.getCurrentGrade());
                    ps.setTimestamp(7,new Timestamp(alarm.getFirstOccurTime()));
                    ps.setTimestamp(8,new Timestamp(alarm.getLastOccurTime()));
                    // Receive time is set to the moment of recovery, not copied from the alarm.
                    ps.setTimestamp(9,new Timestamp(System.currentTimeMillis()));
                    ps.setInt(10,alarm.getCount());
                    ps.setInt(11,alarm.getState());
                    ps.setString(12, alarm.getCaseId());
                    ps.setInt(13, alarm.getMainType());
                    ps.setString(14, alarm.getCreatorId());
                    ps.setInt(15, alarm.getCreatorType());
                    ps.setString(16, alarm.getAdditionalInfoString());
                    
                    // If the managed object cannot be found, PATH falls back to the raw MO id and
                    // the type path is empty.
                    String path = alarm.getMoId();
                    String moType = "";
                    MoInfo mo = this.manager.findMoById(alarm.getMoId());
                    if(mo != null) {
                        path = mo.getDotPath();
                        moType = this._getAllPathType(mo.getType());
                    }
                    ps.setString(17,path);
                    ps.setString(18,moType);
                    ps.setString(19, alarm.getTypePath());
                    
                    if(moDimensions != null  && moDimensions.length>0) {
                        Map<String,String> moDimensionValues = alarm.getDimensions();
                        Map<String,String> moDimensionPaths = alarm.getDimensionPaths();

                        for(int j=0;j<moDimensions.length;j++) {
                            // Dimension values are looked up by dimension id. A dimension the
                            // alarm lacks is written as null.
                            ps.setString(20+j*2,moDimensionValues.get(moDimensions[j].getId()));
                            ps.setString(20+j*2+1,moDimensionPaths.get(moDimensions[j].getId()));
                        }
                    }
                    // The alarm id always takes the last placeholder, after 19 fixed values and
                    // two per dimension. With 2 dimensions, the dimension values fill 20 to 23 and
                    // the alarm id goes to 24.
                    ps.setString(20+moDimensions.length*2, alarm.getId());

                    ps.addBatch();
                }
                ps.executeBatch();
                ps.close();
                
                // Rows are deleted from the ignore table only in the same transaction as the
                // insert. A failed insert leaves them in place after rollback.
                ps = con.prepareStatement("delete from " + this._getIgnoreAlarmTable() + " where alarm_id = ?");
                for (int i = 0; i < alarms.length; i++) {
                    ps.setString(1, alarms[i].getId());
                    ps.addBatch();
                }
                ps.executeBatch();

                con.commit();
                return true;
            } catch (Exception e) {
                logger.error("过滤告警恢复，更新数据库失败："
                    + e.getMessage(), e);
                try {
                    con.rollback();
                    return false;
                } catch (SQLException e1) {
                    logger.error("过滤告警恢复，数据库回退失败："
                        + e.getMessage(), e);
                    return false;
                }
            } finally {
                BeanUtil.closeResource(ps, con);
            }
        }
}
