package com.ai.toptea.sysm.fm;
import com.ai.toptea.sysm.context.Context;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.Callback;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements
		AlarmManager, Listener {

	protected int mode;
	protected String modeName;
	private String modeTopic;

	protected DataSource source;

	protected Log logger;

	
	AlarmDefineManager alarmDefineManager;
	
	private void updateMainType(int main, String owner_id, String[] alarmId)
			throws SQLException {
		if (main == 1)
			throw new IllegalArgumentException();
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = this.source.getConnection();
			ps = con.prepareStatement("update " + _getActiveAlarmTable()+ " set main = main+? ,owner_id = ? where alarm_id = ? and owner_id is null");
			for (int i = 0; i < alarmId.length; i++) {
				ps.setInt(1, main);
				ps.setString(2, owner_id);
				ps.setString(3, alarmId[i]);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (SQLException e) {
			throw e;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}
	@Override
	public List getZipedAlarms(String id, int currentPage, int pageSize) {
		List alarms = new ArrayList();
		PreparedStatement ps = null;
		Connection con = null;
		ResultSet rs = null;
		String sql = "";
		try {
			con = this.source.getConnection();
			String columns =  "ALARM_ID,CASE_ID,ALARM_CODE,ALARM_CONTENT,ALARM_COUNT,ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,MAIN,MO_ID,OWNER_ID,SOURCE";
			sql = "select "+ columns + " from " + this._getUniteAlarmTable()
					+" where owner_id=?";
			sql = "select * from ("+sql+") order by main asc,alarm_lastoccurtime desc";
			int pageMax = currentPage*pageSize;
			int pageMin = (currentPage-1)*pageSize;
			sql = "select * from (select alarm.*, rownum as alarm_number from ("+sql+") alarm where rownum <="+pageMax+")" + 
			"where alarm_number >"+pageMin;
			ps = con.prepareStatement(sql);
			ps.setString(1, id);
			rs = ps.executeQuery();
			int i = 0;
			while (rs.next()) {
				AlarmInfo ai = getAlarmInfoByRs(rs);
				alarms.add(ai);
				i++;
			}
			rs.close();
		} catch (Exception e) {
			logger.error("获取告警/及关联告警的信息失败："+e.getMessage());
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}
		return alarms;
	}
	protected AlarmInfo getAlarmInfoByRs(ResultSet rs) {
		AlarmInfo ai = new AlarmInfo();
		if (rs == null) {
			return null;
		}
		try {
			ai.setId(rs.getString("ALARM_ID"));
			ai.setCaseId(rs.getString("CASE_ID"));
			ai.setCode(rs.getString("ALARM_CODE"));
			ai.setContent(rs.getString("ALARM_CONTENT"));
			ai.setCount(rs.getInt("ALARM_COUNT"));
			ai.setCurrentGrade(rs.getInt("ALARM_CURRENTGRADE"));
			ai.setFirstOccurTime(rs.getTimestamp("ALARM_FIRSTOCCURTIME").getTime());
			ai.setLastOccurTime(rs.getTimestamp("ALARM_LASTOCCURTIME").getTime());
			ai.setMainType(rs.getInt("Main"));
			ai.setMoId(rs.getString("MO_ID"));
			ai.setOwnerId(rs.getString("OWNER_ID"));
			ai.setSource(rs.getString("SOURCE"));
		} catch (Exception e) {
			logger.error("通过数据记录集返回告警对象");
		}
		return ai;
	}

	@Override
	public AlarmInfo updateAlarm(AlarmInfo alarmInfo) {
		StringBuffer updateSql = new StringBuffer();
		updateSql.append("  update "+_getActiveAlarmTable()+" set MO_ID=?,SOURCE=?,ALARM_CODE=?, ");
		updateSql.append("  ALARM_CONTENT=?,ALARM_ORIGINALGRADE=?,ALARM_CURRENTGRADE=?, ");
		updateSql.append("  ALARM_FIRSTOCCURTIME=?,ALARM_LASTOCCURTIME=?,ALARM_COUNT=?, ");
		updateSql.append("  ALARM_STATE=?,ALARM_DISCHARGEUSER=?,ALARM_DISCHARGETIME=?,  ");
		updateSql.append("  WORK_ID=?,OWNER_ID=?,MAIN=?,METHOD=?,CASE_ID=?, ");
		updateSql.append("  CREATOR_ID = ?, CREATOR_TYPE = ?, ADDITIONAL_INFO = ?");
		updateSql.append("  where ALARM_ID = ?  ");
		java.sql.Connection connection = null;
		java.sql.PreparedStatement ps = null;
		try {
			connection = this.source.getConnection();
			ps = connection.prepareStatement(updateSql.toString());
			ps.setString(1, alarmInfo.getMoId());
			ps.setString(2, alarmInfo.getSource());
			ps.setString(3, alarmInfo.getCode());
			ps.setString(4, alarmInfo.getContent());
			ps.setInt(5, alarmInfo.getOriginalGrade());
			ps.setInt(6, alarmInfo.getCurrentGrade());
			ps.setTimestamp(7, new Timestamp(alarmInfo.getFirstOccurTime()));
			ps.setTimestamp(8, new Timestamp(alarmInfo.getLastOccurTime()));
			ps.setInt(9, alarmInfo.getCount());
			ps.setInt(10, alarmInfo.getState());
			ps.setString(11, alarmInfo.getDischargeUser());
			ps.setTimestamp(12, new Timestamp(alarmInfo.getDischargeTime()));
			ps.setString(13, alarmInfo.getWorkId());
			ps.setString(14, alarmInfo.getOwnerId());
			ps.setInt(15, alarmInfo.getMainType());
			ps.setString(16, alarmInfo.getMethod());
			ps.setString(17, alarmInfo.getCaseId());
			ps.setString(18, alarmInfo.getCreatorId());
			ps.setInt(19, alarmInfo.getCreatorType());
			ps.setString(20, alarmInfo.getAdditionalInfoString());
			ps.setString(21, alarmInfo.getId());
			ps.executeUpdate();
			
		} catch (SQLException e) {
			logger.error("更新"+modeName+"失败", e);
			throw new BaseException("更新"+modeName+"失败", e);
		} finally {
			BeanUtil.closeResource(ps, connection);
		}
		return alarmInfo;
	}

	public String getId() {
		return this.getClass().getName() + "@"
				+ Integer.toHexString(System.identityHashCode(this));
	}
	
	public void onEvent(EventObject event) {
		String[] moIds = (String[]) ((MapEvent) event).get("moId");
		//删除相关告警
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setMoIds(moIds);
		this.dischargeAlarm(filter, "system","对象删除，删除相关"+modeName);
	}

	public boolean accepts(EventObject event) {
		if (event instanceof MapEvent) {
			MapEvent mapEvent = (MapEvent) event;
			String type = (String) mapEvent.get("type");
			return type != null && type.equals("removeMo");
		}
		return false;
	}
	@Override
	public String setWorkId(String[] alarmIds,String workId){
    
    try{ 
    	
    	if(alarmIds == null || alarmIds.length==0) return "ERROR:没有找到相关 "+modeName+"!";
    	AlarmFilterInfo filterInfo = new AlarmFilterInfo();
    	filterInfo.setWorkId(workId);
    	long count = this.countAlarm(filterInfo);
    	if(count <=0)
    	{
    		return "ERROR:关联的工单不存在!";
    	}
    	AlarmFilterInfo alarmFilter =new AlarmFilterInfo();   	
    	alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
    	alarmFilter.setAlarmIds(alarmIds);
    	AlarmInfo[] infos = fecthAlarm(alarmFilter);
    	if(infos==null||infos.length==0) 
    		return "ERROR:选择的"+modeName+"不存在，可能已经被删除!"	;

    	
    	for(int i=0;i<infos.length;i++){
    		if(infos[i].getWorkId()!=null && !"".equals(infos[i].getWorkId()))
    			return "ERROR:选择的"+modeName+"中存在已经派单的"+modeName+"!";
    	}
    	for(int i=0;i<infos.length;i++){
    		infos[i].setWorkId(workId);
    		updateAlarm(infos[i]);
    	}
    	return "工单关联成功!";
    }
    catch (Exception e) {
    	logger.error(e);
      return "工单关联失败!";
    }
		
	
		
	}
	@Override
	public String deleteAssociatWorkId(String[] alarmIds){
    
    try{ 
    	
    	if(alarmIds == null || alarmIds.length==0) return "ERROR:没有找到相关"+modeName+"!";
    	AlarmFilterInfo alarmFilter =new AlarmFilterInfo();   	
    	alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
    	alarmFilter.setAlarmIds(alarmIds);
    	AlarmInfo[] infos = fecthAlarm(alarmFilter);
    	HashMap<String, ArrayList<AlarmInfo>> filter = new HashMap<String, ArrayList<AlarmInfo>>();
    	
    	for(int i =0;i<infos.length;i++)
    	{
    		String workId =infos[i].getWorkId();
    		if( workId==null || "".equals(workId))
    		return "ERROR:选择的"+modeName+"中存在未派单的"+modeName+"，不能撤消!"	;
    		
    		if(filter.containsKey(infos[i].getWorkId()))
    		{
    				filter.get(workId).add(infos[i]);
    		}
    		else
    		{
    			ArrayList<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
    			alarms.add(infos[i]);
    			filter.put(infos[i].getWorkId(),alarms );
    		}
 
    	}
    	
    	if(filter.size()>0)
    	{
    		for(String key:filter.keySet())
    		{
    			AlarmFilterInfo filterInfo = new AlarmFilterInfo();
    			filterInfo.setWorkId(key);
    			long count = this.countAlarm(filterInfo);
    			if(count ==filter.get(key).size())
    			{
    				return "ERROR:你不能将工单全部撤消,请至少保留一条!";
    			}
    		}
    		for(String key:filter.keySet())
    		{
    			for(int i =0;i<filter.get(key).size();i++)
    			{
    				AlarmInfo alarm = filter.get(key).get(i);
    				alarm.setWorkId("");
    				this.updateAlarm(alarm);
    			}
    		}
    		return "工单已经成功撤消!";
    	}
    	
    	else{
    		return "ERROR:没有"+modeName+"需要撤消工单!";
    	}
    	
    }
    catch (Exception e) {
      logger.error(e);
      return "工单撤消失败!";
    }
		
	
		
	}
	
	@Override
public boolean isContainWorkId(String[] alarmIds) {
    
    
    	AlarmFilterInfo alarmFilter =new AlarmFilterInfo();   	
    	alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
    	alarmFilter.setAlarmIds(alarmIds);
    	
    	AlarmInfo[] infos = fecthAlarm(alarmFilter);
    	if(infos==null||infos.length==0) return true ;
    	for(int i=0;i<infos.length;i++){
    		if(infos[i].getWorkId()!=null && !"".equals(infos[i].getWorkId()))
    			return true;
    	}
    	return false;
	
		
	}
    
    
	protected AlarmInfo[] fecthAlarm(AlarmFilterInfo alarmFilter, java.sql.Connection con) {
		final List list = new ArrayList(100);
		fecthAlarm(alarmFilter, new Callback() {
			@Override
			public Object call(Object value) {
				list.add(value);
				return null;
			}
		}, con);
		AlarmInfo[] result = new AlarmInfo[list.size()];
		list.toArray(result);
		return result;
	}
	
	private void fecthAlarm(AlarmFilterInfo alarmFilter, Callback callback,
			java.sql.Connection con) {

		java.sql.PreparedStatement statement = null;
		boolean isClose = false;
		try {
			if (con == null) {
				con = source.getConnection();
				isClose = true;
			}
			
			// a custom table wins; otherwise type 1 = ignored, 3 = test, 2 = unite,
			// and for other types state 0 reads the active table, any other state the history table
			String customTable = alarmFilter.getCustomTable();
			if(customTable!=null && customTable.length()>0){
				statement = this.buildFilterStatement(con, alarmFilter, 1,
						"SELECT * FROM "+customTable+" A ", " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY,true);
			}else{
				if (alarmFilter.getType() == 1) {
					statement = this
							.buildFilterStatement(con, alarmFilter, 1,
							    "SELECT * FROM "+this._getIgnoreAlarmTable()+" A ", " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",
							    ResultSet.TYPE_SCROLL_INSENSITIVE,
							    ResultSet.CONCUR_READ_ONLY,true);
				} else if (alarmFilter.getType() == 3) {
					statement = this
							.buildFilterStatement(con, alarmFilter, 1,
								    "SELECT * FROM "+this._getTestAlarmTable()+" A ", " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",
								    ResultSet.TYPE_SCROLL_INSENSITIVE,
								    ResultSet.CONCUR_READ_ONLY,true);
				}
				else if (alarmFilter.getType() == 2) {
					statement = this
							.buildFilterStatement(con, alarmFilter, 1,
									"SELECT * FROM "+this._getUniteAlarmTable()+" A ", " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",
									ResultSet.TYPE_SCROLL_INSENSITIVE,
									ResultSet.CONCUR_READ_ONLY,true);
				} else {
					if (alarmFilter.getState().intValue() == 0) {
						statement = this.buildFilterStatement(con, alarmFilter, 1,
										"SELECT * FROM "+this._getActiveAlarmTable()+" A ", " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",
										ResultSet.TYPE_SCROLL_INSENSITIVE,
										ResultSet.CONCUR_READ_ONLY,true);
					} else {
						statement = this.buildFilterStatement(con, alarmFilter, 1,
								    "SELECT * FROM "+this._getHistoryAlarmTable()+" A ", " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",
								    ResultSet.TYPE_SCROLL_INSENSITIVE,
								    ResultSet.CONCUR_READ_ONLY,true);
					}
				}
			}
			statement.setFetchSize(100);

			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				AlarmInfo alarm = AlarmManagerImpl.this.setAlarmInfoFromResultSet(rs,alarmFilter.getType(),alarmFilter.getState());
				callback.call(alarm);
			}
		} catch (Exception ex) {
			logger.error("查询"+modeName+"失败:" + ex.getMessage(), ex);
		} finally {
			if(isClose)
			  BeanUtil.closeResource(statement, con);
			else
			  BeanUtil.closeResource(statement);
		}
	}

	@Override
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		this.modeName = this.mode == 0 ? "告警" : "预警";
		this.logger = LogFactory.getLog(this.getClass());
		this.modeTopic = this.mode == 0 ? "alarm" : "forecast";
		this.alarmDefineManager =  (AlarmDefineManager) Context.getContext().getAttribute(this.mode == 0 ? "alarmDefineManager" : "forecastDefineManager");
	}

	protected String _getActiveAlarmTable() {
		return mode == 0 ? "SYSM_RD_ALARM" : "SYSM_RD_FCT";
	}

	protected String _getHistoryAlarmTable() {
		return mode == 0 ? "SYSM_RD_ALARM_HIS" : "SYSM_RD_FCT_HIS";
	}
	
	protected String _getUniteAlarmTable() {
		return mode == 0 ? "SYSM_RD_ALARM_DETAIL" : "SYSM_RD_FCT_DETAIL";
	}
	protected String _getIgnoreAlarmTable() {
		return mode == 0 ? "SYSM_RD_ALARM_IGNORE" : "SYSM_RD_FCT_IGNORE";
	}
	protected String _getTestAlarmTable() {
		return mode == 0 ? "SYSM_TD_ALARM" : "SYSM_TD_FCT";
	}
	protected String _getNormalAlarmTable(){
		return mode == 0 ? "VW_SYSM_ALARM_NORMAL" : "VW_SYSM_FCT_NORMAL";
	}


}
