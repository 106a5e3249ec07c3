package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.auc.BusinessLogger;
import com.ai.toptea.sysm.auc.UserManager;
import com.ai.toptea.sysm.auc.domain.impl.UserGroupManager;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.privilege.MoPrivilegeControl;
import com.ai.toptea.sysm.cm.responsible.ResponsibleManager;
import com.ai.toptea.sysm.code.CodeManager;
import com.ai.toptea.sysm.count.CountManager;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.extend.AlarmExtendDefine;
import com.ai.toptea.sysm.fm.extend.AlarmExtendManager;
import com.ai.toptea.sysm.fm.plugin.AlarmPreprocessPlugin;
import com.ai.toptea.sysm.fm.plugin.AlarmProcessPlugin;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;
import com.ai.toptea.sysm.fm.track.AlarmTrackManager;
import com.ai.toptea.sysm.fm.util.AlarmUtil;
import com.ai.toptea.sysm.pdm.ProcessDuration;
import com.ai.toptea.sysm.util.StringUtil;
import com.ai.toptea.sysm.uuid.UUIDFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager, Listener {

	public static final String USER_SYSTEM = "system";

	protected int mode;  //模块类型
	
	protected String modeName;  //模块名称

	private String modeTopic; //事件discovery接收的topic
	
	protected static final int MAX_FETCH_SIZE = 100;
	protected DataSource source;
	
	private int defaultTimeWindow; //默认时间窗口
	
	protected ConfigManager manager;

	private AlarmUniteManager alarmUniteManager;
	
	private AlarmCodeManager alarmCodeManager;

	private AlarmTrackManager alarmTrackManager;

	private String overtime;

	public ResponsibleManager getResponsibleManager() {
		return responsibleManager;
	}

	public void setResponsibleManager(ResponsibleManager responsibleManager) {
		this.responsibleManager = responsibleManager;
	}

	public String getOvertime() {
		return overtime;
	}

	public void setOvertime(String overtime) {
		this.overtime = overtime;
	}

	public void setAlarmTrackManager(AlarmTrackManager alarmTrackManager) {
		this.alarmTrackManager = alarmTrackManager;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setAlarmUniteManager(AlarmUniteManager _manager) {
		this.alarmUniteManager = _manager;
	}
	
	public void setAlarmCodeManager(AlarmCodeManager _manager) {
		this.alarmCodeManager = _manager;
	}

	protected MoPrivilegeControl moPrivilegeControl;

	public void setConfigManager(ConfigManager _manager){
		manager = _manager;
	}

	//日志
	private static final String LOG_TYPE = "fm";
	
	private BusinessLogger businessLogger;
	
	/**
	 * Sorts by last occur time with the newest first; equal times compare as 0.
	 */
	class AlarmComparator implements Comparator<AlarmInfo> {

		public int compare(AlarmInfo _o1, AlarmInfo _o2) {
			if (_o1.getLastOccurTime() == _o2.getLastOccurTime()){
				return 0;
			}
			return (_o1.getLastOccurTime() - _o2.getLastOccurTime() < 0) ?
					1 : -1;
		}
	}

	private UUIDFactory UUID = UUIDFactory.create();
	
	private TopicEventCenter eventCenter;
	
	protected Log logger;  //日志
	
	private boolean actionAfterConfirm;
	
	private boolean dischargeAttach;

	private boolean contentWithRemark=false;
	
	private CodeManager codeManager;
	
	private String moStateIgnore;
	
	protected UserManager userManager;
	
	private Map<String, AlarmRefreshParam> refreshMap = new HashMap<String, AlarmRefreshParam>();
	
	private CountManager countManager;

	protected AlarmExtendManager alarmExtendManager;
	
	protected UserGroupManager userGroupManager;

	protected ResponsibleManager responsibleManager;

    AlarmDefineManager alarmDefineManager;

	/**
	 * Registers for "cm" events and hands this manager to its helpers, so all of them must be set
	 * before this runs.
	 */
	public void init() {
		this.eventCenter.addListener("cm", this);
		alarmDefineManager.setFm(this);
		alarmTrackManager.setAlarmManager(this);
		alarmUniteManager.setAlarmManager(this);
	}

	public String alert(EventInfo event) {
		return alert(event, DEFAULT_CALLBACK);
	}

	/**
	 * Returns null for a null event or when the event was dropped, e.g. because its MO is unknown
	 * or disabled.
	 */
	public String alert(EventInfo event, AlarmCallback callback) {
		if (event == null)
			return null;
		AlarmInfo[] als = alert(new EventInfo[] { event }, callback);
		if (als != null && als.length > 0)
			return als[0].getId();
		else {
			return null;
		}
	}
	
	/**
	 * Changes the events in place; a null content is left as null, and the MO description is
	 * appended only when it is not empty.
	 */
	private EventInfo[] trimContent(EventInfo[] event){
		for(int i=0; i<event.length; i++){
			if(event[i].getContent()==null)
				continue;
			if(contentWithRemark){
				MoInfo mo = manager.findMoById(event[i].getMoId());
				String remark = "";
				if(mo != null){
					String tmp = mo.getDescription();
					if(tmp != null && tmp.length()>0){
						remark="  备注："+tmp;
					}
				}
				event[i].setContent(event[i].getContent().trim()+remark);
			}else{
				event[i].setContent(event[i].getContent().trim());
			}
		}
		return event;
	}

	private AlarmCallback DEFAULT_CALLBACK = new AlarmCallback() {

			public void call(AlarmEventObject eventObject) {
				// 所有事件都发布到modeTopic；类型4、0、2的事件按告警类型决定是否为测试告警
				int evnetType = eventObject.getType();
				if (evnetType == 4 || evnetType == 0
					 || evnetType == 2) {
				} else {
					eventCenter.publishEvent(modeTopic, eventObject);
					return;
				}
				int type = (((AlarmInfo[]) eventObject.getMessage())[0])
						.getType();
				eventCenter.publishEvent(modeTopic, eventObject, type != 3);

			}
		};


	public static final int MAX_DISCHARGE_ALARM_COUNT = 100;
	
	private List<AlarmPreprocessPlugin> alarmPreprocessPluginList;
	
	private List<AlarmProcessPlugin> alarmProcessPluginList;
	
	public boolean grade0Valid;
	
	public String []gradeNames;
	
	public AlarmInfo[] alert(EventInfo[] event) {
		return alert(event, DEFAULT_CALLBACK);
	}
	
	/**
	 * 检查等级是否合法。等级不小于0且不在合法范围内的设置为最高或者最低告警等级
	 * @param events 事件列表
	 * @return 检查后的事件列表
	 */
	private EventInfo[] checkAlarmGrade(EventInfo[] events){
		for(int i=0;i<events.length;i++){
			int grade=events[i].getGrade();
			if(grade>=0){
				if(grade<this.getMinGrade()){
					events[i].setGrade(getMinGrade());
				}else{
					if(grade>this.getMaxGrade()){
						events[i].setGrade(getMaxGrade());
					}
				}
			}
		}
		return events;
	}
	
	public AlarmInfo[] alert(EventInfo[] event, AlarmCallback callback) {
		if (event == null || event.length == 0) {
			return new AlarmInfo[0];
		}
		long beginTime=System.currentTimeMillis();
		event = trimContent(event);
		event = checkAlarmGrade(event);
		// This step drops events for unknown or disabled MOs and gives each kept event a fresh
		// alarm id, so it must run before the track entries read that id.
		event = getEnabledMoEventInfos(event);
		for (int i = 0; i < event.length; i++) {
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setDetailId(event[i].getAlarmId());
			trackInfo.setAttribute(0);
			trackInfo.setOldValue(String.valueOf(event[i].getGrade()));
			trackInfo.setNewValue(String.valueOf(event[i].getGrade()));
			trackInfo.setRecordTime(new Date());
			trackInfo.setRemark("原始"+modeName+"生成。");
			String ruleId = event[i].getCreatorId();
			// A null or empty creator id is stored as a single space, so the track always has a
			// non-empty rule id.
			if (ruleId == null || "".equals(ruleId)) {
				ruleId = " ";
			}
			int type = event[i].getCreatorType();
			trackInfo.setRuleId(ruleId);
            	// Creator types map to operations 1 to 1, 2 to 2, 3 to 4 and 4 to 5; any other
            	// type maps to 0.
            	if (type == 1) {
					trackInfo.setOperation(1);
				} else if (type == 2) {
					trackInfo.setOperation(2);
				} else if (type == 3) {
					trackInfo.setOperation(4);
				} else if(type == 4){
					trackInfo.setOperation(5);				
				}else {
					trackInfo.setOperation(0);
				}

			//增加告警轨迹信息
			event[i].getTrackList().add(trackInfo);
			//修改告警处理周期
			event[i].setProcessTime(ProcessDuration.appendProcessTime(event[i].getProcessTime(),
					60,
					beginTime));
		}
		//预处理插件
		if(alarmPreprocessPluginList!=null && alarmPreprocessPluginList.size()>0){
			for(int i=0;i<alarmPreprocessPluginList.size();i++){
				alarmPreprocessPluginList.get(i).preprocess(event);
			}
		}

		ArrayList<AlarmInfo> updates = new ArrayList<AlarmInfo>(0);
		ArrayList<AlarmInfo> adds = new ArrayList<AlarmInfo>(event.length);
		long beginTimeUnite=System.currentTimeMillis();
		Map<AlarmInfo, List<AlarmInfo>> convertEvents = alarmUniteManager.getUnitedAlarms(event);
		long endTimeUnite=System.currentTimeMillis();
		
		AlarmInfo [] alarmInfos = convertEvents.keySet().toArray(new AlarmInfo[convertEvents.keySet().size()]);
		
		ArrayList<AlarmInfo> infoList=new ArrayList<AlarmInfo>();
		
		for(int m = 0; m < alarmInfos.length; m ++) {
			List<AlarmInfo> uniteAlarms = convertEvents.get(alarmInfos[m]);
			long beginTimeRedefine=System.currentTimeMillis();
			AlarmInfo info = alarmDefineManager.checkStrategy(alarmInfos[m], uniteAlarms);
			long endTimeRedefine=System.currentTimeMillis();
			//过程插件
			if(alarmProcessPluginList!=null && alarmProcessPluginList.size()>0){
				// Process plugins run as a chain; a plugin returning null drops the alarm and
				// skips the remaining plugins.
				for(int i=0;i<alarmProcessPluginList.size();i++){
					info = alarmProcessPluginList.get(i).process(info);
					if(info==null)
						break;
				}
			}
			//如果没被过滤，统计告警处理过程的各个时间点并加入列表
			if(info!=null){
				// Codes 62 to 65 mark the start and end of uniting and of strategy checking; the
				// uniting times are shared by the whole batch.
				info.getProcessDuration().addProcessTime(62, beginTimeUnite);
				info.getProcessDuration().addProcessTime(63, endTimeUnite);
				info.getProcessDuration().addProcessTime(64, beginTimeRedefine);
				info.getProcessDuration().addProcessTime(65, endTimeRedefine);
				if(alarmExtendManager!=null){
					alarmExtendManager.autoSetAlarmExtendInfos(info, info.getId()==null);
				}
				infoList.add(info);
				// 已有告警的等级发生变化时，发送告警变更事件
				AlarmInfo mainAlarm=info.getMainAlarmInfo();
				// A detail change event of type 4 is sent only for an existing alarm that is not
				// older than its main alarm and whose grade differs; its message is always the
				// pair main alarm, then this alarm.
				if(info.getType()!=1 && mainAlarm!=null && mainAlarm.getId()!=null && !"".equals(mainAlarm.getId()) 
										&& info.getId()!=null && !"".equals(info.getId()) 
										&& info.getLastOccurTime()>=mainAlarm.getLastOccurTime()
										&& mainAlarm.getCurrentGrade()!=info.getCurrentGrade()){
					AlarmInfo[] eventMessage = new AlarmInfo[]{mainAlarm, info};
					if(logger.isInfoEnabled()){
						logger.info("发送UPDATE_DETAIL"+modeName+"信息： "+mainAlarm.getId()+"  "+mainAlarm.getCurrentGrade());
						logger.info("发送的最新UPDATE_DETAIL"+modeName+"信息： "+info.getId()+"  "+info.getCurrentGrade());
					}
					AlarmEventObject eventObject=new AlarmEventObject(this.getClass().getName(),
							4,eventMessage);
					if(info.getType() == 3)
						eventObject.setTestId(info.getTestId());
					callback.call(eventObject);
				}	
			}
		}
		alarmInfos=infoList.toArray(new AlarmInfo[infoList.size()]);
		if (alarmCodeManager != null) {
			alarmCodeManager.registerAlarmCodes(alarmInfos);
		}
		for (int i = 0; i < alarmInfos.length; i++) {
			// Type 1 alarms come from disabled MOs whose state is in the ignore list; they are
			// stored and returned but never sent as events.
			if (alarmInfos[i].getType() == 1) {
				//被过滤的不发送事件,只做日志 
				if(logger.isInfoEnabled())
					logger.info("过滤"+modeName+"： " + alarmInfos[i].getId() 
							+ " mo = "+alarmInfos[i].getMoId());
				continue;
			}
			//有内码的是更新的
			if (alarmInfos[i].getId() == null) {
				adds.add(alarmInfos[i]);
			} else{
				updates.add(alarmInfos[i]);
			}
		}

		//存入数据库
		long beginTimeTODB=System.currentTimeMillis();
		// Every surviving alarm is written to the database, including filtered type 1 alarms that
		// were kept out of the add and update lists, and all of them are also returned to the
		// caller.
		addAlarmToDB(alarmInfos, convertEvents, callback);
		long endTimeTODB=System.currentTimeMillis();

		// 统计告警处理过程的各个时间点
		updateAlarmProcessDuration(alarmInfos,convertEvents,beginTimeTODB,endTimeTODB);

		// 发送updates事件
		if (updates.size() != 0) {
			AlarmEventObject eventObject = new AlarmEventObject(this.getClass()
					.getName(), 2, updates
					.toArray(new AlarmInfo[updates.size()]));
			if(logger.isInfoEnabled()){
				for (int m = 0; m < updates.size(); m++) {
					logger.info("第  " + m + "  条");
					logger.info("发送类型为[UPDATE]的"+modeName+"信息： "
							+ updates.get(m).getId());
				}
			}
			// The first alarm's type decides the test id for the whole batch, so a mixed batch
			// takes the first alarm's test id.
			int type = updates.get(0).getType();
			if (type == 3) {
				eventObject.setTestId(updates.get(0).getTestId());
			}
			callback.call(eventObject);
		}
		// 发送adds事件
		if (adds.size() != 0) {
			AlarmEventObject eventObject = new AlarmEventObject(this.getClass()
					.getName(), 0, adds
					.toArray(new AlarmInfo[adds.size()]));
			if(logger.isInfoEnabled()){
				for (int m = 0; m < adds.size(); m++) {
					logger.info("第  " + m + "  条");
					logger.info("发送类型为[ADD]的"+modeName+"信息： "
							+ adds.get(m).getId());
				}
			}
			int type = adds.get(0).getType();
			if (type == 3) {
				eventObject.setTestId(adds.get(0).getTestId());
			}
			callback.call(eventObject);
		}
		//后处理插件
		if(alarmProcessPluginList!=null && alarmProcessPluginList.size()>0){
			for(int i=0;i<alarmProcessPluginList.size();i++){
				alarmProcessPluginList.get(i).afterProcess(alarmInfos);
			}
		}
		//计数
		if(countManager!=null)
			countManager.increase("count_fm_data_alert",event.length);
		
		return alarmInfos;
	}
	
	/**
	 * 获得对管理对象的起用的告警事件列表。
	 * @param event 原始事件.
	 * @return 被起用的管理对象的事件列表
	 */
	private EventInfo[] getEnabledMoEventInfos(EventInfo[] event) {
		List<EventInfo> enabledMoEvents = new ArrayList<EventInfo>();
		for(int i=0; i<event.length; i++){
			EventInfo eventInfo = event[i];
			MoInfo mo = manager.findMoById(eventInfo.getMoId());
			if(mo==null)
				continue;
			int type = -1;
			// Type 3 events keep type 3 whatever the MO state; other events take their type from
			// the MO state, and -1 means drop.
			if(eventInfo.getType()!=3){
				type = _getAlarmTypeByMoState(mo);
			}else{
				type= 3;
			}
			if(type==-1)
				continue;
			eventInfo.setAlarmId(_generateAlarmId());
			eventInfo.setType(type);
			// Ignored events record ignore type 61 and the rule behind the MO's current state.
			if(type==1){
				eventInfo.setIgnoreType(61);
				eventInfo.setIgnoreRule(mo.getCurrentStateRuleId());
			}
			eventInfo.setMoPath(mo.getDotPath());
			eventInfo.setMoType(AlarmUtil.getFullPathFromType(mo.getType().getType(), null));
			enabledMoEvents.add(eventInfo);
		}
		event=enabledMoEvents.toArray(new EventInfo[enabledMoEvents.size()]);
		return event;
	}
	
	/**
	 * 获得管理对象的告警类型。
	 * @param mo 管理对象信息
	 * @return 告警类型
	 */
	private int _getAlarmTypeByMoState(MoInfo mo) {
		String state = mo.getState();
		if(mo.isEnable()){
			return 0;
		}else{
			// With no ignore list configured, events from a disabled MO are always dropped.
			if(moStateIgnore!=null && moStateIgnore.length()>0
					&& codeManager.isBaseCode("MO_STATE", moStateIgnore, state)){
				return 1;
			}
			else{
				return -1;
			}
		}
	}

	/**
	 * Builds the type path from the root ancestor down, e.g. type b extending a gives "/a/b/".
	 */
	private String _getAllPathType(MetadataInfo meta) {
		String type = meta.getType();
		while(meta.getExtend()!=null){
			meta = meta.getExtend();
			String extendType = meta.getType();
			type = extendType+"/"+type;
		}
		return new StringBuilder("/").append(type).append("/").toString();
	}


	private String _generateAlarmId() {
		// The Base64 characters '+' and '/' are replaced, so ids never contain them.
		return StringUtil.encodeBase64(UUID.createUUID().getBytes()).replace('+','@').replace('/', '$');
	}

	private void addAlarmToDB(AlarmInfo[] alarmInfos,
			Map<AlarmInfo, List<AlarmInfo>> uniteEventInfos) {
		this.addAlarmToDB(alarmInfos, uniteEventInfos, DEFAULT_CALLBACK);
	}
	
	/**
	 * Insert with prefix gives column names, insert without prefix gives placeholders, update
	 * gives field=?; e.g. fields F1 and F2 give ",F1,F2", ",?,?" or ",F1=?,F2=?".
	 */
	private void bulidAutoSetExtendSQL(StringBuffer sql, boolean add, boolean prefix){
		if(alarmExtendManager!=null){
			AlarmExtendDefine[] alarmExtendDefines=alarmExtendManager.getAutoSetAlarmExtendDefines(add);
			if(alarmExtendDefines!=null){
				for(int i=0;i<alarmExtendDefines.length;i++){
					if(add)
						sql.append(",").append(prefix?alarmExtendDefines[i].getFieldName():"?");
					else
						sql.append(",").append(alarmExtendDefines[i].getFieldName()).append("=?");
				}
			}
		}
	}
	
	/**
	 * 将告警的附属信息设置到SQL中.
	 * @return 下一个参数位置
	 * @throws SQLException
	 */
	private int autoSetAlarmExtendInfosToPs(AlarmInfo alarmInfo, PreparedStatement ps, int beginPos, boolean add) throws SQLException{
		if(alarmExtendManager!=null){
			AlarmExtendDefine[] alarmExtendDefines=alarmExtendManager.getAutoSetAlarmExtendDefines(add);
			if(alarmExtendDefines!=null){
				for(int i=0;i<alarmExtendDefines.length;i++){
					ps.setString(beginPos++, alarmInfo.getExtendInfo(alarmExtendDefines[i].getId()));
				}
			}
		}
		return beginPos;
	}
	
	/**
	 * Reads every extend define, not only the auto-set ones, so each of their columns must be in
	 * the result set.
	 */
	private void setAlarmExtendInfosFromRs(AlarmInfo alarmInfo,ResultSet rs) throws SQLException{
		if(alarmExtendManager!=null){
			AlarmExtendDefine[] alarmExtendDefines=alarmExtendManager.getAllAlarmExtendDefines();
			if(alarmExtendDefines!=null){
				for(int i=0;i<alarmExtendDefines.length;i++){
					alarmInfo.setExtendInfo(alarmExtendDefines[i].getId(),rs.getString(alarmExtendDefines[i].getFieldName()));
				}
			}
		}
	}
	



}
