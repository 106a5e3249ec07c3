package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.auc.BusinessLogger;
import com.ai.toptea.sysm.auc.domain.impl.UserGroupManager;
import com.ai.toptea.sysm.cm.filter.AttrCondition;
import com.ai.toptea.sysm.cm.privilege.MoPrivilegeControl;
import com.ai.toptea.sysm.code.CodeManager;
import com.ai.toptea.sysm.count.CountManager;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.extend.AlarmExtendManager;
import com.ai.toptea.sysm.fm.plugin.AlarmPreprocessPlugin;
import com.ai.toptea.sysm.fm.plugin.AlarmProcessPlugin;
import com.ai.toptea.sysm.fm.track.AlarmTrackManager;
import com.ai.toptea.sysm.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager,Listener
{
	protected String modeName;
	
	protected DataSource source;

	private AlarmTrackManager alarmTrackManager;
	protected MoPrivilegeControl moPrivilegeControl;
	private BusinessLogger businessLogger;
	/** 日志处理工具 */
	protected Log logger;

	// 确认后是否执行单动作
	private boolean actionAfterConfirm;
	// 解除事件,事件定义本身是否挂载事件
	private boolean dischargeAttach;
	// 事件内容中是否包括备注
	private boolean contentWithRemark = false;
	/** 用于获取选填字段的值 */
	private CodeManager codeManager;
	
	//不统计告警的配置项
	private String moStateIgnore;
	
	private CountManager countManager;
	
	protected AlarmExtendManager alarmExtendManager;
	protected UserGroupManager userGroupManager;
	AlarmDefineManager alarmDefineManager;
	
	private List<AlarmPreprocessPlugin> alarmPreprocessPluginList;
	private List<AlarmProcessPlugin> alarmProcessPluginList;
	
	
	/* Fields for grade */
	
	/** Whether grade 0 is valid */
	public boolean grade0Valid;
	
	/** Name for each grade */
	public String[] gradeNames;

	/**
	 * <p>Description: anonymous SQL statement insert action</p>
	 */
	public interface InsertStatementAction {
		/**
		 * Binds one value at the given parameter index of the statement.
		 */
		public void insert(PreparedStatement pst, int idx) throws SQLException;
	}
	
	public String unregisterMissAlarm(String alarmId, String userId) {
		logger.debug("撤销漏"+modeName+", [alarmId] : "+alarmId+", [userId] : "+userId);
		if (alarmId == null || alarmId.length() == 0) {
			return "撤销漏"+modeName+"失败：告警ID为空";
		}

		AlarmInfo oldAlarmInfo = this.getAlarmById(alarmId);
		if(oldAlarmInfo == null) {
			return "撤销漏"+modeName+"失败：告警不存在";
		}

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			// State 0 rows are deleted from the active table and every other state from the
			// history table.
			ps = con.prepareStatement("delete from " +
					(oldAlarmInfo.getState() == 0 ? _getActiveAlarmTable() : _getHistoryAlarmTable()) +
					" where alarm_id=?");
			ps.setString(1, alarmId);
			ps.executeUpdate();
			//记录业务日志
			try{
				this.businessLogger.log("fm", alarmId, "撤销漏"+modeName);
			}catch(Exception e){
				logger.error("撤销漏"+modeName+"记录操作日志失败："+e.getMessage(), e);
			}

			// The removal is published with SMS and forwarding turned off. Failures come back as
			// the returned message instead of being thrown.
			AlarmEventObject eventObject = new AlarmEventObject(this.getClass().getName(),
					1, 
					new AlarmInfo[]{oldAlarmInfo});
			//不发送短信
			eventObject.setDoSendSMS(false);
			//不做告警转发
			eventObject.setDoTransmit(false);
			
			logger.info("发送类型为[MORE]的"+modeName+"信息： "+alarmId);
			DEFAULT_CALLBACK.call(eventObject);
			return "撤销漏"+modeName+"成功";
		} catch (Exception e) {
			String message = "撤销漏"+modeName+"失败："+e.getMessage();
			logger.error(message, e);
			return message;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}	
	
    /**
     * 获取告警处理时长SQL语句
     * @param type 0 活动告警表 1 过滤告警表 2 合并事件表 3 测试事件表
     */
    private String _getUpdateAlarmProcessDurationSQL(int type){
    	// Only types 0 to 3 map to a table name.
    	String table=null;
    	if(type==0)
    		table=this._getActiveAlarmTable();
    	else if(type==1)
    		table=this._getIgnoreAlarmTable();
    	else if(type==2)
    		table=this._getUniteAlarmTable();
    	else if(type==3)
    		table=this._getTestAlarmTable();
    	
		StringBuffer updateSql = new StringBuffer();
		updateSql.append(" update ").append(table).append(" set");
		updateSql.append(" DURATION_TOTAL=?, DURATION_COLLECT=?, DURATION_TRANSMIT=?, DURATION_DATA_PROCESS=?, PROCESS_TIME=?, PROCESS_DETAIL=?");
		updateSql.append(" where ALARM_ID = ?");
		
		return updateSql.toString();
    }
    
    /**
     * Parameter indexes 1 to 7 must match the column order of the SQL from
     * _getUpdateAlarmProcessDurationSQL.
     */
    private void _addToUpdateAlarmProcessDurationBatch(AlarmInfo alarm, PreparedStatement ps) throws SQLException{		
		ps.setLong(1, alarm.getProcessDuration().getTotalDuration());
		ps.setLong(2, alarm.getProcessDuration().getCollectDuration());
		ps.setLong(3, alarm.getProcessDuration().getTransmitDuration());
		ps.setLong(4, alarm.getProcessDuration().getDataProcessDuration());
		ps.setString(5, alarm.getProcessDuration().getProcessTime());
		ps.setString(6, alarm.getProcessDuration().getProcessDetail());
		ps.setString(7, alarm.getId());
		ps.addBatch();		
	}

	/**
	 * Stamps timing points on every alarm and its merged events before any filtering, so skipped
	 * alarms are still stamped. One endTime is shared by the whole call, and begin/end times of
	 * zero or less are not recorded.
	 */
	public void updateAlarmProcessDuration(AlarmInfo[] alarmInfos, Map<AlarmInfo,List<AlarmInfo>> uniteEventInfos, long beginTimeTODB, long endTimeTODB) {	
		Connection con = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		//测试事件表
		PreparedStatement ps4 = null;
		
		long endTime = System.currentTimeMillis();
		for(int i=0;i<alarmInfos.length;i++){
			AlarmInfo alarm = alarmInfos[i];			
						
			if(beginTimeTODB>0)
				alarm.getProcessDuration().addProcessTime(66, beginTimeTODB);
			if(endTimeTODB>0)
				alarm.getProcessDuration().addProcessTime(67, endTimeTODB);
			
			alarm.getProcessDuration().addProcessTime(61, endTime);	
			
			if(logger.isTraceEnabled())
				logger.trace("[alarmId] : "+alarm.getId()+"\n"+alarm.getProcessDuration());
			
			if(uniteEventInfos != null && uniteEventInfos.get(alarm) != null){
				List<AlarmInfo> uniteEvents = uniteEventInfos.get(alarm);					
				for(Iterator<AlarmInfo> iter = uniteEvents.iterator(); iter.hasNext();){					
					AlarmInfo uniteAlarm = iter.next();					
															
					if(beginTimeTODB>0)
						uniteAlarm.getProcessDuration().addProcessTime(66, beginTimeTODB);
					if(endTimeTODB>0)
						uniteAlarm.getProcessDuration().addProcessTime(67, endTimeTODB);
					
					uniteAlarm.getProcessDuration().addProcessTime(61, endTime);										
				}			
			}		
		}
		
		try{
			con = source.getConnection();	
			
			// Alarms with grade -1 or state 1 are skipped along with their merged events, so their
			// durations are never written.
			for(int i=0;i<alarmInfos.length;i++){		
				AlarmInfo alarm = alarmInfos[i];
				if(alarm.getCurrentGrade() == -1){//忽略事件和监控数据都不需要处理
					continue;					
				}else{
					if(alarm.getState() == 1){//监控数据不参与
						continue;
					}
				}

				//过滤告警原始事件处理
				if(alarm.getType() == 1) 
				{
					if(ps2 == null)
						ps2 = con.prepareStatement(this._getUpdateAlarmProcessDurationSQL(1));
					
					_addToUpdateAlarmProcessDurationBatch(alarm, ps2);											
				}
				else if (alarm.getType()==3)//测试事件
				{
					if(ps4 == null)
						ps4 = con.prepareStatement(this._getUpdateAlarmProcessDurationSQL(3));
					
					_addToUpdateAlarmProcessDurationBatch(alarm, ps4);	
								
				}else if (alarm.getType()==0)
				{
					if(ps1 == null)
						ps1 = con.prepareStatement(this._getUpdateAlarmProcessDurationSQL(0));	
						
					_addToUpdateAlarmProcessDurationBatch(alarm, ps1);		
				}
			
				//合并事件告警原始事件处理
				if(uniteEventInfos != null && uniteEventInfos.get(alarm) != null){
					List<AlarmInfo> uniteEvents = uniteEventInfos.get(alarm);					
					for(Iterator<AlarmInfo> iter = uniteEvents.iterator(); iter.hasNext();){
						AlarmInfo uniteAlarm = iter.next();
						
						if(ps3 == null)
							ps3 = con.prepareStatement(this._getUpdateAlarmProcessDurationSQL(2));
						_addToUpdateAlarmProcessDurationBatch(uniteAlarm, ps3);	
						
					}	
				}				
			}
			
			// Each batch runs and its statement is closed only when nothing before it threw; any
			// failure is logged and rethrown as BaseException.
			if(ps3 != null){
				ps3.executeBatch();			
				ps3.close();
			}
			
			if(ps1 != null){ 
				ps1.executeBatch();
				ps1.close();
			}
			
			if(ps2 != null){ 
				ps2.executeBatch();
				ps2.close();
			}
			if(ps4 != null){ 
				ps4.executeBatch();
				ps4.close();
			}
		}catch(Exception e){
			logger.error(modeName+"更新处理时长失败:"+e.getMessage(), e);
			throw new BaseException(modeName+"更新处理时长失败:"+e.getMessage(), e);
		}finally{
			BeanUtil.closeResource(con);
		}					
	}	

	public boolean isActionAfterConfirm() {
		return actionAfterConfirm;
	}

	public void setActionAfterConfirm(boolean actionAfterConfirm) {
		this.actionAfterConfirm = actionAfterConfirm;
	}
	
	public boolean isDischargeAttach() {
		return dischargeAttach;
	}

	public void setDischargeAttach(boolean dischargeAttach) {
		this.dischargeAttach = dischargeAttach;
	}
	

	/**
	 * 获取不接入告警的对象状态的信息
	 * @return 配置信息
	 */
	public String getMoStateIgnore() {
		return moStateIgnore;
	}

	/**
	 * 设置配置信息
	 * @param moStateIgnore 配置信息
	 */
	public void setMoStateIgnore(String moStateIgnore) {
		this.moStateIgnore = moStateIgnore;
	}


	/**
	 * 设置codeManager用于获取选填字段的值
	 * @param codeManager the codeManager to set
	 */
	public void setCodeManager(CodeManager codeManager) {
		this.codeManager = codeManager;
	}
	
	/**
	 * 为AlarmManagerImpl初始化AlarmPreprocessPlugin列表
	 * @param list 告警预处理插件列表
	 */
	public void setAlarmPreprocessPluginList(
			List<AlarmPreprocessPlugin> list) {
		this.alarmPreprocessPluginList = list;
	}

	/**
	 * 按优先级从高到低插入告警预处理插件，并注册其跟踪操作
	 * 
	 * @param alarmPreprocessPlugin
	 *            需要增加到告警预处理插件列表中的插件对象
	 * 
	 */
	public void addAlarmPreprocessPlugin(
			AlarmPreprocessPlugin alarmPreprocessPlugin) {
		// Keeps the list in descending priority. The new plugin goes after every plugin of equal
		// or higher priority, so equal priorities keep their insertion order. Example: priorities
		// [9,5,5,1] plus a 5 gives index 3. A list given to the setter is changed in place and
		// must allow add.
		if (alarmPreprocessPluginList != null) {
			int i = 0;
			while (i < alarmPreprocessPluginList.size()) {
				if (alarmPreprocessPlugin.getPriority() <= alarmPreprocessPluginList
						.get(i).getPriority()) {
					i++;
					continue;
				}
				break;
			}
			alarmPreprocessPluginList.add(i, alarmPreprocessPlugin);
		} else {
			alarmPreprocessPluginList = new ArrayList<AlarmPreprocessPlugin>();
			alarmPreprocessPluginList.add(alarmPreprocessPlugin);
		}
		
		// Custom track operations are registered with alarmTrackManager each time a plugin is
		// added.
		TreeMap<Integer,String> map=alarmPreprocessPlugin.getTrackOperations();
		if(map!=null&&map.size()>0)
			for(Iterator<Integer> it=map.keySet().iterator();it.hasNext();)
			{
				Integer op=it.next();
				alarmTrackManager.registerCustomOperation(op,map.get(op));
			}
	}
	
	/**
	 * @return List<AlarmPreprocessPlugin>
	 */
	public List<AlarmPreprocessPlugin> getAlarmPreprocessPluginList() {
		return alarmPreprocessPluginList;
	}
	
	/**
	 * @return List<AlarmProcessPlugin>
	 */
	public List<AlarmProcessPlugin> getAlarmProcessPluginList() {
		return alarmProcessPluginList;
	}
	
	public void setAlarmProcessPluginList(
			List<AlarmProcessPlugin> alarmProcessPluginList) {
		this.alarmProcessPluginList = alarmProcessPluginList;
	}
	
	/**
	 * 按优先级从高到低插入告警处理插件，并注册其跟踪操作
	 * 
	 * @param alarmProcessPlugin
	 *            需要增加到告警处理插件列表中的插件对象
	 */
	public void addAlarmProcessPlugin(AlarmProcessPlugin alarmProcessPlugin) {
		// Same ordering rule as addAlarmPreprocessPlugin: descending priority, with ties kept in
		// insertion order.
		if (alarmProcessPluginList != null) {
			int i = 0;
			while (i < alarmProcessPluginList.size()) {
				if (alarmProcessPlugin.getPriority() <= alarmProcessPluginList
						.get(i).getPriority()) {
					i++;
					continue;
				}
				break;
			}
			alarmProcessPluginList.add(i, alarmProcessPlugin);
		} else {
			alarmProcessPluginList = new ArrayList<AlarmProcessPlugin>();
			alarmProcessPluginList.add(alarmProcessPlugin);
		}
		
		TreeMap<Integer,String> map=alarmProcessPlugin.getTrackOperations();
		if(map!=null&&map.size()>0)
			for(Iterator<Integer> it=map.keySet().iterator();it.hasNext();)
			{
				Integer op=it.next();
				alarmTrackManager.registerCustomOperation(op,map.get(op));
			}
	}

	/**
	 * 设置业务日志记录器
	 * @param businessLogger
	 */
	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}
	
	public boolean isContentWithRemark() {
		return contentWithRemark;
	}

	public void setContentWithRemark(boolean contentWithRemark) {
		this.contentWithRemark = contentWithRemark;
	}
	
	/**
	 * Replaces the callback that unregisterMissAlarm uses to publish its event.
	 */
	public void setAlarmCallback(AlarmCallback alarmCallback) {
		DEFAULT_CALLBACK = alarmCallback;
	}
	/**
	 * @return the countManager
	 */
	public CountManager getCountManager() {
		return countManager;
	}

	/**
	 * @param countManager the countManager to set
	 */
	public void setCountManager(CountManager countManager) {
		this.countManager = countManager;
	}
	
	/**
	 * Builds nested subqueries, one per dot-separated level of the attribute path, and appends one
	 * binder to actions for each '?' in the same order. The caller must apply them with increasing
	 * indexes. Example: "a.b" with operation 0 gives "and mo_id in ( select ... name = ? and value
	 * in ( select ... name = ? and value = ? ) ) " and three binders: a, b, values[0].
	 */
	protected String getAttrSQL(AttrCondition attrCondition, List<InsertStatementAction> actions) {
		StringBuilder sb = new StringBuilder();
		String attrs[] = attrCondition.getAttribute().split("\\."); 
		sb.append(" and mo_id in ( ");
		for (int i = 0;i<attrs.length;i++) {
			sb.append(" select mo_id from SYSM_RD_ATTRIBUTE  where name = ?  ");
			final String attr = attrs[i];
			actions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, attr);
				}				
			});
			// Every level but the last leaves "value in (" open for the next level's subquery. The
			// loop after this one closes all of them.
			if(i<(attrs.length-1)) {
				sb.append(" and value in  (");
				continue;
 			}
			switch (attrCondition.getOperation()) {
			case 0:
				sb.append(" and value =  ?");
				actions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, attrCondition.getValues()[0]);
					}				
				});				
				break;
			case 1:
				// Needs at least one value. The last value is bound outside the loop so the list
				// ends with "?)" rather than a trailing comma.
				sb.append(" and value in (");
				final Object[] values = attrCondition.getValues();
				for(int j=0;j<(values.length-1);j++) {
					sb.append(" ?,");
					final String value = (String)values[j];
					actions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, value);
						}				
					});										
				}
				sb.append("?)");
				actions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, (String)values[values.length-1]);
					}				
				});
				break;
			case 2:
				sb.append(" and value like '%'||?||'%' ");
				actions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, attrCondition.getValues()[0]);
					}				
				});				
				break;
			case 3:
				// Adds no placeholder and therefore no binder.
				sb.append(" and value is not null and value !='' ");
				break;
			default:
				sb = new StringBuilder();
				break;
			}
		}
		for(int i = 0;i<attrs.length;i++) {
			sb.append(" ) ");
		}
		return sb.toString();
	}
	
	/**
	 * @return the alarmExtendManager
	 */
	public AlarmExtendManager getAlarmExtendManager() {
		return alarmExtendManager;
	}

	/**
	 * @param alarmExtendManager the alarmExtendManager to set
	 */
	public void setAlarmExtendManager(AlarmExtendManager alarmExtendManager) {
		this.alarmExtendManager = alarmExtendManager;
	}

	/**
	 * 设置告警定义消息本地处理接口
	 * @param alarmDefineManager 告警定义消息本地处理接口
	 */
	public void setAlarmDefineManager(AlarmDefineManager alarmDefineManager) {
		this.alarmDefineManager = alarmDefineManager;
	}

	/**
	 * @return the userGroupManager
	 */
	public UserGroupManager getUserGroupManager() {
		return userGroupManager;
	}

	/**
	 * @param userGroupManager the userGroupManager to set
	 */
	public void setUserGroupManager(UserGroupManager userGroupManager) {
		this.userGroupManager = userGroupManager;
	}
	
	/* Operation for moPrivilegeControl */
	
	/**
	 * @param moPrivilegeControl the moPrivilegeControl to set
	 */
	public void setMoPrivilegeControl(MoPrivilegeControl moPrivilegeControl)
	{
		this.moPrivilegeControl = moPrivilegeControl;
	}

	/**
	 * Return the moPrivilegeControl
	 */
	public MoPrivilegeControl getMoPrivilegeControl()
	{
		return moPrivilegeControl;
	}
	
	/* Operation for grade */
	
	/**
	 * Set the value of the gradeNames
	 * @param gradeNameStr Separated by semicolon
	 */
	public void setGradeNames(String gradeNameStr) {
		// String.split keeps a leading empty entry but drops trailing ones. ";Minor;Major" gives
		// ["", "Minor", "Major"], so grade 0 is invalid, the minimum grade is 1 and the maximum is
		// 2. A null argument throws NullPointerException.
		this.gradeNames = gradeNameStr.split(";");
		this.grade0Valid = this.gradeNames[0].length()>0;
	}
	
	/**
	 * Return the name of the different grades
	 */
	public String[] getGradeNames() {
		return this.gradeNames;
	}
	
	/**
	 * Return the name for the specified grade
	 */
	public String getGradeName(int grade) {
		// Grades outside 0 to gradeNames.length-1 throw ArrayIndexOutOfBoundsException.
		return gradeNames[grade];
	}
	
	/**
	 * Return whether the grade 0 is valid
	 */
	public boolean isGrade0Valid()
	{
		return grade0Valid;
	}

	/**
	 * Set whether the grade 0 is valid
	 */
	public void setGrade0Valid(boolean grade0Valid)
	{
		// Calling this after setGradeNames overrides the value that setGradeNames derived from the
		// first name.
		this.grade0Valid = grade0Valid;
	}
	
	/**
	 * Return the min grade
	 */
	public int getMinGrade() 
	{
		return grade0Valid?0:1;
	}
	
	/**
	 * Return the max grade
	 */
	public int getMaxGrade() 
	{
		return gradeNames.length - 1;
	}
}
