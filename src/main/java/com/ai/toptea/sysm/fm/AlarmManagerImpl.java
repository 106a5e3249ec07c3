package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.auc.BusinessLogger;
import com.ai.toptea.sysm.auc.UserManager;
import com.ai.toptea.sysm.auc.domain.impl.UserGroupManager;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoDimension;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.filter.AttrCondition;
import com.ai.toptea.sysm.cm.privilege.MoPrivilegeControl;
import com.ai.toptea.sysm.cm.responsible.ResponsibleManager;
import com.ai.toptea.sysm.code.CodeManager;
import com.ai.toptea.sysm.context.Context;
import com.ai.toptea.sysm.count.CountManager;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.extend.AlarmExtendDefine;
import com.ai.toptea.sysm.fm.extend.AlarmExtendManager;
import com.ai.toptea.sysm.fm.plugin.AlarmPreprocessPlugin;
import com.ai.toptea.sysm.fm.plugin.AlarmProcessPlugin;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;
import com.ai.toptea.sysm.fm.track.AlarmTrackManager;
import com.ai.toptea.sysm.fm.util.AlarmUtil;
import com.ai.toptea.sysm.pdm.ProcessDuration;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.Callback;
import com.ai.toptea.sysm.util.StringUtil;
import com.ai.toptea.sysm.uuid.UUIDFactory;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * 告警管理实现类
 *
 * Alarm manager backed by the active alarm table, using a JDBC DataSource alongside the Hibernate
 * support it extends. mode and modeName tag loaded alarms and log and error messages.
 */
public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager, Listener {

	/**
	 * Caller name for actions the system takes itself. sendDischargeEvent marks discharges by this
	 * caller as system discharges, and confirm and manual regrade skip the business log for it.
	 */
	public static final String USER_SYSTEM = "system";

	/**
	 * Compared against AlarmInfo.MODE_ALARM throughout. That value selects the alarm tables,
	 * topic, define manager and stored procedure; any other value selects the forecast set.
	 */
	protected int mode;  //模块类型
	
	/**
	 * Set by setMode and spliced into log text, track remarks and the messages returned to
	 * callers.
	 */
	protected String modeName;  //模块名称

	/**
	 * Set by setMode; the default callback publishes every event object it receives to this topic.
	 */
	private String modeTopic; //事件discovery接收的topic
	
	/**
	 * Fetch size hint given to each query statement built for fetching alarms.
	 */
	protected static final int MAX_FETCH_SIZE = 100;
	/**
	 * Every method here that opens a connection takes it from this source and releases it in a
	 * finally block. The private fetch overload can use a connection passed in by its caller
	 * instead.
	 */
	protected DataSource source;
	
	private int defaultTimeWindow; //默认时间窗口
	
	/** 配置管理 */
	protected ConfigManager manager;

	/**
	 * Groups incoming events into united alarms during alert; init gives it a reference back to
	 * this manager.
	 */
	private AlarmUniteManager alarmUniteManager;
	
	/**
	 * Optional. When set, alert and the miss-alarm methods register the codes of the alarms they
	 * store.
	 */
	private AlarmCodeManager alarmCodeManager;

	/**
	 * Saves track records after each state-changing operation and registers plugin track
	 * operations; init gives it a reference back to this manager.
	 */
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

	/**
	 * Supplies the privilege SQL that buildFilterStatement adds when the filter names a user who
	 * is not an admin.
	 */
	protected MoPrivilegeControl moPrivilegeControl;

	public void setConfigManager(ConfigManager _manager){
		manager = _manager;
	}

	//日志
	private static final String LOG_TYPE = "fm";
	
	/**
	 * Records business log entries for confirm, manual regrade and removal of missed alarms;
	 * failures there are caught and logged.
	 */
	private BusinessLogger businessLogger;
	
	/**
	 * Orders alarms newest first by last occurrence time; it sorts the attached alarms of a main
	 * alarm. Example: times 5 and 3 give 5 - 3 = 2, which is not negative, so compare returns -1
	 * and the time-5 alarm comes first.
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

	/**
	 * Source of the UUIDs that _generateAlarmId encodes into alarm ids.
	 */
	private UUIDFactory UUID = UUIDFactory.create();
	
	/**
	 * init registers this manager on its cm topic, and the default callback publishes alarm events
	 * through it.
	 */
	private TopicEventCenter eventCenter;
	
	/**
	 * Assigned in setMode. Methods here log through it without a null check, so setMode has to run
	 * before any of them.
	 */
	protected Log logger;  //日志
	
	// 确认后是否执行单动作
	private boolean actionAfterConfirm;
	
	// 解除事件,事件定义本身是否挂载事件
	private boolean dischargeAttach;

	// 事件内容中是否包括备注
	private boolean contentWithRemark=false;
	
	/** 用于获取选填字段的值 */
	private CodeManager codeManager;
	
	//不统计告警的配置项
	private String moStateIgnore;
	
	/**
	 * Decides in buildFilterStatement whether the filter's user is an admin; admins skip the
	 * privilege SQL.
	 */
	protected UserManager userManager;
	
	/** alarm refresh parameter map, key: userId, value: AlarmRefreshParam */
	private Map<String, AlarmRefreshParam> refreshMap = new HashMap<String, AlarmRefreshParam>();
	
	/**
	 * Optional counter. alert raises it by the number of events left after preprocessing, and the
	 * full dischargeAlarm overload raises it once per call.
	 */
	private CountManager countManager;

	/**
	 * Optional. When null, alert, the writers and the row reader skip extend columns, and extend
	 * filter conditions are ignored.
	 */
	protected AlarmExtendManager alarmExtendManager;
	
	protected UserGroupManager userGroupManager;

	/**
	 * Builds the responsible-person SQL fragment when a filter carries a responsible map.
	 */
	protected ResponsibleManager responsibleManager;

    /**
     * Set by setMode from the shared Context or by its setter, and whichever runs last wins. alert
     * applies its strategy to each united alarm, and recoverIgnoreAlarm uses it to re-check
     * recovered alarms.
     */
    AlarmDefineManager alarmDefineManager;

	/**
	 * Registers for "cm" events and hands this manager to its helpers, so all of them must be set
	 * before this runs; then loads the saved alarm refresh parameters.
	 */
	public void init() {
		// Subscribes to the cm topic; onEvent then discharges the alarms of objects named in
		// removeMo map events.
		this.eventCenter.addListener("cm", this);
		alarmDefineManager.setFm(this);
		alarmTrackManager.setAlarmManager(this);
		alarmUniteManager.setAlarmManager(this);
		// Needs source and logger to be set, so the refresh map is loaded from the database only
		// after setMode and the data source injection.
		loadAlarmRefreshParam();
	}

	/**
	 * Single-event entry that publishes through the default callback.
	 */
	public String alert(EventInfo event) {
		return alert(event, DEFAULT_CALLBACK);
	}

	/**
	 * Runs the batch path on a one-element array and returns the id of the first alarm that came
	 * out. It returns null when the event is null or when every result was dropped, for example
	 * for an unknown or disabled object or a process plugin returning null.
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
	 * Trims each event's content in place and returns the same array; events whose content is null
	 * are left alone. With contentWithRemark on, the object's description is appended after two
	 * spaces and a remark label; nothing is appended when the object is unknown or its description
	 * is empty.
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

	/**
	 * Not final: setAlarmCallback replaces it, and each method that publishes without a callback
	 * argument reads this field at the moment it publishes.
	 */
	private AlarmCallback DEFAULT_CALLBACK = new AlarmCallback() {

			public void call(AlarmEventObject eventObject) {
				// 所有事件都发布到modeTopic；类型4、0、2的事件按告警类型决定是否为测试告警
				int eventType = eventObject.getType();
				if (eventType == AlarmEventObject.UPDATE_DETAIL || eventType == AlarmEventObject.ADD
					 || eventType == AlarmEventObject.UPDATE) {
				} else {
					eventCenter.publishEvent(modeTopic, eventObject);
					return;
				}
				// Needs the message to be an AlarmInfo array with at least one entry. For
				// UPDATE_DETAIL the first entry is the main alarm from before the change, so its
				// type decides the flag.
				int type = (((AlarmInfo[]) eventObject.getMessage())[0])
						.getType();
				eventCenter.publishEvent(modeTopic, eventObject, type != AlarmInfo.ALARM_TYPE_TEST);

			}
		};


	/**
	 * dischargeAlarm splits alarm id lists longer than this into pages of this size.
	 */
	public static final int MAX_DISCHARGE_ALARM_COUNT = 100;
	
	/**
	 * Kept in descending priority order when filled through addAlarmPreprocessPlugin. It may stay
	 * null, which skips preprocessing.
	 */
	private List<AlarmPreprocessPlugin> alarmPreprocessPluginList;
	
	/**
	 * Same ordering rule. Each plugin's process runs per united alarm, and afterProcess runs once
	 * on the stored batch.
	 */
	private List<AlarmProcessPlugin> alarmProcessPluginList;
	
	/* Fields for grade */
	
	/** Whether grade 0 is valid */
	public boolean grade0Valid;
	
	/** Name for each grade */
	public String []gradeNames;
	
	/**
	 * Batch entry that publishes through the default callback.
	 */
	public AlarmInfo[] alert(EventInfo[] event) {
		return alert(event, DEFAULT_CALLBACK);
	}
	
	/**
	 * 检查等级是否合法。等级不小于0且不在合法范围内的设置为最高或者最低告警等级
	 * @param events 事件列表
	 * @return 检查后的事件列表
	 */
	private EventInfo[] checkAlarmGrade(EventInfo[] events){
		// Mutates the events in place and returns the same array.
		for(int i=0;i<events.length;i++){
			int grade=events[i].getGrade();
			// Negative grades pass through untouched; others are clamped into the configured
			// range. Example: five grade names with an empty first entry give min 1 and max 4, so
			// grade 0 becomes 1, grade 7 becomes 4 and grade -1 stays -1.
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
	
	/**
	 * Main intake: it normalizes events, groups and redefines them, stores the survivors and
	 * publishes the changes. The steps run in a fixed order because later ones rely on earlier
	 * results: ids from getEnabledMoEventInfos link tracks to events, ids assigned by addAlarmToDB
	 * must exist before durations are written and events sent, and updates are published before
	 * adds. The returned array includes ignore-type alarms, which are stored but not published.
	 */
	public AlarmInfo[] alert(EventInfo[] event, AlarmCallback callback) {
		// Null or empty input returns an empty array without touching plugins, the database or the
		// counter.
		if (event == null || event.length == 0) {
			return new AlarmInfo[0];
		}
		// Recorded on each event as process point 60, the start of handling.
		long beginTime=System.currentTimeMillis();
		event = trimContent(event);
		event = checkAlarmGrade(event);
		// After this, only events of known objects with a usable type remain. Each carries a
		// freshly generated alarm id, its object dot path and its full type path.
		event = getEnabledMoEventInfos(event);
		for (int i = 0; i < event.length; i++) {
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			// The detail id is the alarm id just generated for this event in
			// getEnabledMoEventInfos.
			trackInfo.setDetailId(event[i].getAlarmId());
			trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_GRADE);
			// Old and new values hold the same grade because this track marks creation, not a
			// change.
			trackInfo.setOldValue(String.valueOf(event[i].getGrade()));
			trackInfo.setNewValue(String.valueOf(event[i].getGrade()));
			trackInfo.setRecordTime(new Date());
			trackInfo.setRemark("原始"+modeName+"生成。");
			// A missing or empty creator id is stored as a single space in the track's rule id.
			String ruleId = event[i].getCreatorId();
			if (ruleId == null || "".equals(ruleId)) {
				ruleId = " ";
			}
			int type = event[i].getCreatorType();
			trackInfo.setRuleId(ruleId);
            	// Creator types map to track operations one to one, except that upgrade-created
            	// events are recorded with the conclude operation. Unknown types get the unknown
            	// operation.
            	if (type == EventInfo.ALERT_BY_THRESHOLD) {
					trackInfo.setOperation(AlarmTrackInfo.OP_ALERT_BY_THRESHOLD);
				} else if (type == EventInfo.ALERT_BY_AGENT) {
					trackInfo.setOperation(AlarmTrackInfo.OP_ALERT_BY_AGENT);
				} else if (type == EventInfo.ALERT_BY_UPGRADE) {
					trackInfo.setOperation(AlarmTrackInfo.OP_ALERT_BY_CONCLUDE);
				} else if(type == EventInfo.ALERT_BY_TREND_FORECAST){
					trackInfo.setOperation(AlarmTrackInfo.OP_ALERT_BY_TREND);				
				}else {
					trackInfo.setOperation(AlarmTrackInfo.OP_ALERT_BY_UNKNOWN);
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
			// Each plugin receives the array the previous one returned and may drop, add or
			// replace events. Later steps, including the final count, use the last array.
			for(int i=0;i<alarmPreprocessPluginList.size();i++){
				event = alarmPreprocessPluginList.get(i).preprocess(event);
			}
		}

		ArrayList<AlarmInfo> updates = new ArrayList<AlarmInfo>(0);
		ArrayList<AlarmInfo> adds = new ArrayList<AlarmInfo>(event.length);
		long beginTimeUnite=System.currentTimeMillis();
		// Each key is a united alarm, and its value lists the events merged into it; those become
		// detail rows owned by that alarm in addAlarmToDB.
		Map<AlarmInfo, List<AlarmInfo>> convertEvents = alarmUniteManager.getUnitedAlarms(event);
		long endTimeUnite=System.currentTimeMillis();
		
		AlarmInfo [] alarmInfos = convertEvents.keySet().toArray(new AlarmInfo[convertEvents.keySet().size()]);
		
		ArrayList<AlarmInfo> infoList=new ArrayList<AlarmInfo>();
		
		for(int m = 0; m < alarmInfos.length; m ++) {
			List<AlarmInfo> uniteAlarms = convertEvents.get(alarmInfos[m]);
			long beginTimeRedefine=System.currentTimeMillis();
			// The define manager may return a changed alarm for the key. Process plugins then run
			// in list order, and the first one returning null drops the alarm from the batch.
			AlarmInfo info = alarmDefineManager.checkStrategy(alarmInfos[m], uniteAlarms);
			long endTimeRedefine=System.currentTimeMillis();
			//过程插件
			if(alarmProcessPluginList!=null && alarmProcessPluginList.size()>0){
				for(int i=0;i<alarmProcessPluginList.size();i++){
					info = alarmProcessPluginList.get(i).process(info);
					if(info==null)
						break;
				}
			}
			//如果没被过滤，统计告警处理过程的各个时间点并加入列表
			if(info!=null){
				// Points 62 and 63 bracket the unite step for the whole batch; points 64 and 65
				// bracket this alarm's own strategy check.
				info.getProcessDuration().addProcessTime(62, beginTimeUnite);
				info.getProcessDuration().addProcessTime(63, endTimeUnite);
				info.getProcessDuration().addProcessTime(64, beginTimeRedefine);
				info.getProcessDuration().addProcessTime(65, endTimeRedefine);
				if(alarmExtendManager!=null){
					// A null id means the alarm is new, so extend values are set as for an insert.
					alarmExtendManager.autoSetAlarmExtendInfos(info, info.getId()==null);
				}
				infoList.add(info);
				// 已有告警的等级发生变化时，发送告警变更事件
				AlarmInfo mainAlarm=info.getMainAlarmInfo();
				// An UPDATE_DETAIL event is sent only when all of these hold: the main alarm and
				// the new one both have ids, the new one is not older, and the current grade
				// changed. Example: main grade 2 and incoming grade 4 with a later last occurrence
				// send [main, incoming]. Ignore-type alarms never send it.
				if(info.getType()!=AlarmInfo.ALARM_TYPE_IGNORE && mainAlarm!=null && mainAlarm.getId()!=null && !"".equals(mainAlarm.getId()) 
										&& info.getId()!=null && !"".equals(info.getId()) 
										&& info.getLastOccurTime()>=mainAlarm.getLastOccurTime()
										&& mainAlarm.getCurrentGrade()!=info.getCurrentGrade()){
					AlarmInfo[] eventMessage = new AlarmInfo[]{mainAlarm, info};
					if(logger.isInfoEnabled()){
						logger.info("发送UPDATE_DETAIL"+modeName+"信息： "+mainAlarm.getId()+"  "+mainAlarm.getCurrentGrade());
						logger.info("发送的最新UPDATE_DETAIL"+modeName+"信息： "+info.getId()+"  "+info.getCurrentGrade());
					}
					AlarmEventObject eventObject=new AlarmEventObject(this.getClass().getName(),
							AlarmEventObject.UPDATE_DETAIL,eventMessage);
					if(info.getType() == AlarmInfo.ALARM_TYPE_TEST)
						eventObject.setTestId(info.getTestId());
					callback.call(eventObject);
				}	
			}
		}
		// From here the array holds only the alarms that survived the plugins, ignore-type ones
		// included.
		alarmInfos=infoList.toArray(new AlarmInfo[infoList.size()]);
		if (alarmCodeManager != null) {
			alarmCodeManager.registerAlarmCodes(alarmInfos);
		}
		for (int i = 0; i < alarmInfos.length; i++) {
			// Ignore-type alarms are still written to their table below but are left out of both
			// events.
			if (alarmInfos[i].getType() == AlarmInfo.ALARM_TYPE_IGNORE) {
				//被过滤的不发送事件,只做日志 
				if(logger.isInfoEnabled())
					logger.info("过滤"+modeName+"： " + alarmInfos[i].getId() 
							+ " mo = "+alarmInfos[i].getMoId());
				continue;
			}
			//有内码的是更新的
			if (alarmInfos[i].getId() == null) {
				// The split happens before addAlarmToDB runs. The add list holds the same objects
				// that addAlarmToDB gives ids to, so the ADD event sent later carries the new ids.
				adds.add(alarmInfos[i]);
			} else{
				updates.add(alarmInfos[i]);
			}
		}

		//存入数据库
		long beginTimeTODB=System.currentTimeMillis();
		// Throws BaseException on failure; in that case no durations are written, no events are
		// sent and afterProcess does not run.
		addAlarmToDB(alarmInfos, convertEvents, callback);
		long endTimeTODB=System.currentTimeMillis();

		// 统计告警处理过程的各个时间点
		updateAlarmProcessDuration(alarmInfos,convertEvents,beginTimeTODB,endTimeTODB);

		// 发送updates事件
		if (updates.size() != 0) {
			// One UPDATE event carries all updated alarms, and the test id of the first alarm is
			// used for the whole event.
			AlarmEventObject eventObject = new AlarmEventObject(this.getClass()
					.getName(), AlarmEventObject.UPDATE, updates
					.toArray(new AlarmInfo[updates.size()]));
			if(logger.isInfoEnabled()){
				for (int m = 0; m < updates.size(); m++) {
					logger.info("第  " + m + "  条");
					logger.info("发送类型为[UPDATE]的"+modeName+"信息： "
							+ updates.get(m).getId());
				}
			}
			int type = updates.get(0).getType();
			if (type == AlarmInfo.ALARM_TYPE_TEST) {
				eventObject.setTestId(updates.get(0).getTestId());
			}
			callback.call(eventObject);
		}
		// 发送adds事件
		if (adds.size() != 0) {
			AlarmEventObject eventObject = new AlarmEventObject(this.getClass()
					.getName(), AlarmEventObject.ADD, adds
					.toArray(new AlarmInfo[adds.size()]));
			if(logger.isInfoEnabled()){
				for (int m = 0; m < adds.size(); m++) {
					logger.info("第  " + m + "  条");
					logger.info("发送类型为[ADD]的"+modeName+"信息： "
							+ adds.get(m).getId());
				}
			}
			int type = adds.get(0).getType();
			if (type == AlarmInfo.ALARM_TYPE_TEST) {
				eventObject.setTestId(adds.get(0).getTestId());
			}
			callback.call(eventObject);
		}
		//后处理插件
		if(alarmProcessPluginList!=null && alarmProcessPluginList.size()>0){
			// afterProcess sees every stored alarm, ignore-type ones included, after the events
			// have gone out.
			for(int i=0;i<alarmProcessPluginList.size();i++){
				alarmProcessPluginList.get(i).afterProcess(alarmInfos);
			}
		}
		//计数
		if(countManager!=null)
			countManager.increase(COUNT_FM_DATA_ALERT,event.length);
		
		// The counter, when set, was raised by the length of the array left after preprocessing,
		// not by the number of stored alarms.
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
			// Events of unknown objects were skipped above. Test events keep the test type
			// whatever the object's state; other events take their type from the object's state,
			// and -1 drops the event.
			int type = -1;
			if(eventInfo.getType()!=AlarmInfo.ALARM_TYPE_TEST){
				type = _getAlarmTypeByMoState(mo);
			}else{
				type= AlarmInfo.ALARM_TYPE_TEST;
			}
			if(type==-1)
				continue;
			// Every kept event gets a fresh alarm id here, before any plugin or the unite step
			// sees it.
			eventInfo.setAlarmId(_generateAlarmId());
			eventInfo.setType(type);
			// Events of objects in an ignored state are kept as ignore-type, with ignore type 61
			// and the object's current state rule id as the ignore rule.
			if(type==AlarmInfo.ALARM_TYPE_IGNORE){
				eventInfo.setIgnoreType(61);
				eventInfo.setIgnoreRule(mo.getCurrentStateRuleId());
			}
			eventInfo.setMoPath(mo.getDotPath());
			eventInfo.setMoType(AlarmUtil.getFullPathFromType(mo.getType().getType(), null));
			enabledMoEvents.add(eventInfo);
		}
		return enabledMoEvents.toArray(new EventInfo[enabledMoEvents.size()]);
	}
	
	/**
	 * 获得管理对象的告警类型。
	 * @param mo 管理对象信息
	 * @return 告警类型
	 */
	private int _getAlarmTypeByMoState(MoInfo mo) {
		String state = mo.getState();
		if(mo.isEnable()){
			return AlarmInfo.ALARM_TYPE_NORMAL;
		}else{
			if(moStateIgnore!=null && moStateIgnore.length()>0
					&& codeManager.isBaseCode("MO_STATE", moStateIgnore, state)){
				return AlarmInfo.ALARM_TYPE_IGNORE;
			}
			else{
				return -1;
			}
		}
	}

	/**
	 * Walks the extend chain upward, putting each ancestor's type in front. Example: type host
	 * extending device, which extends node, gives /node/device/host/, which the MO_TYPE filter
	 * matches with %/device/%.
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


	/**
	 * Base64 of a new UUID's bytes with + turned into @ and / into $, so ids never contain those
	 * two characters.
	 */
	private String _generateAlarmId() {
		return StringUtil.encodeBase64(UUID.createUUID().getBytes()).replace('+','@').replace('/', '$');
	}

	/**
	 * Uses the default callback for discharge events; the miss-alarm methods store through this
	 * overload.
	 */
	private void addAlarmToDB(AlarmInfo[] alarmInfos,
			Map<AlarmInfo, List<AlarmInfo>> uniteEventInfos) {
		this.addAlarmToDB(alarmInfos, uniteEventInfos, DEFAULT_CALLBACK);
	}
	
	/**
	 * Appends one fragment per auto-set extend define. Example with defines A and B: the insert
	 * column list gets ,A,B, the insert values get ,?,?, and an update gets ,A=?,B=?; prefix only
	 * matters for inserts. It must be called with the same add flag as autoSetAlarmExtendInfosToPs
	 * so that placeholders and bound values line up.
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
					// Binds values in the define order returned for the same add flag. Example:
					// beginPos 22 with two defines sets 22 and 23 and returns 24 for ALARM_ID.
					ps.setString(beginPos++, alarmInfo.getExtendInfo(alarmExtendDefines[i].getId()));
				}
			}
		}
		return beginPos;
	}
	
	/**
	 * Reads every extend define, not only the auto-set ones, by its field name, so the queried
	 * table must carry all of those columns.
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

	/**
	 * Writes a batch of alarms to the database: prepares insert and update statements for each alarm type,
	 * binds their values, saves the alarm tracks and unite events, and discharges alarms marked for clearing.
	 */
	private void addAlarmToDB(AlarmInfo[] alarmInfos, Map<AlarmInfo, List<AlarmInfo>> uniteEventInfos, AlarmCallback callback) {
		// Statements are prepared lazily on the first alarm that needs them: ps1 and ps2 insert
		// and update normal alarms, ps4 and ps5 ignore alarms, ps6 and ps7 test alarms, and ps3
		// writes detail rows. Each statement's SQL is built once per call from the dimension and
		// extend definitions read during this call.
		Connection con = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		PreparedStatement ps4 = null;
		PreparedStatement ps5 = null;
		PreparedStatement ps6 = null;
		PreparedStatement ps7 = null;
		// Time of the call; its month plus one (1 to 12) fills the MONTH column of ignore, test
		// and detail rows.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Alarms arriving in discharge state are not written; their ids are collected by type and
		// cleared after the loop.
		List<String> toDischargeNormal = new ArrayList<String>();
		List<String> toDischargeIgnore = new ArrayList<String>();
		List<String> toDischargeTest = new ArrayList<String>();
		List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
		// Each dimension adds a column pair. Example: two dimensions add MO_DIMENSION0,
		// DIMENSION_PATH0, MO_DIMENSION1 and DIMENSION_PATH1, which shifts ALARM_ID four places to
		// the right.
		MoDimension[] moDimensions = manager.getMoDimensions();
		try {
			con = source.getConnection();
			for (int i = 0; i < alarmInfos.length; i++) {
				AlarmInfo alarm = alarmInfos[i];
				// Alarms at GRADE_IGNORE get no row, no track and no detail rows.
				if (alarm.getCurrentGrade() == GRADE_IGNORE) continue;
				if (alarm.getState() == AlarmInfo.STATE_DISCHARGE) {
					if (alarm.getType() == AlarmInfo.ALARM_TYPE_NORMAL) {
						toDischargeNormal.add(alarm.getId());
					} else if (alarm.getType() == AlarmInfo.ALARM_TYPE_IGNORE) {
						toDischargeIgnore.add(alarm.getId());
					} else if (alarm.getType() == AlarmInfo.ALARM_TYPE_TEST) {
						toDischargeTest.add(alarm.getId());
					}
				} else {
					PreparedStatement ps = null;
					String id = alarm.getId();
					if (alarm.getType() == AlarmInfo.ALARM_TYPE_NORMAL) {
						alarm.setMoState(_getMostate(alarm));
						// An empty id means insert; any other id updates the row with that
						// ALARM_ID.
						boolean add = (id == null || id.length() == 0);
						if (add) {
							// 获得新的报警id
							id = _generateAlarmId();
							alarm.setId(id);
							// New alarms get both receive times set to now.
							alarm.setReceiveTime(System.currentTimeMillis());
							alarm.setFirstReceiveTime(alarm.getReceiveTime());
							if (ps1 == null) {
								StringBuffer insertSql = new StringBuffer();
								insertSql.append(" insert into " + this._getActiveAlarmTable() + "( ");
								insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,   ");
								insertSql.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME, ");
								insertSql.append(" ALARM_RECEIVETIME, ALARM_FIRST_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID, MAIN,");
								insertSql.append(" CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO, PATH,");
								insertSql.append(" MO_STATE,MO_TYPE,TYPE_PATH");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",MO_DIMENSION" + String.valueOf(j)).append(",DIMENSION_PATH" + String.valueOf(j));
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, true);
								insertSql.append(",ALARM_ID)");
								// Twenty-one placeholders for the twenty-one fixed columns;
								// dimension pairs, extend columns and ALARM_ID follow in that
								// order.
								insertSql.append(" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",?").append(",?");
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, false);
								insertSql.append(",?)");
								ps1 = con.prepareStatement(insertSql.toString());
							}
							ps = ps1;
						} else {
							// Updates refresh only the receive time.
							alarm.setReceiveTime(System.currentTimeMillis());
							if (ps2 == null) {
								StringBuffer updateSql = new StringBuffer();
								updateSql.append(" update " + this._getActiveAlarmTable() + " set MO_ID=?,SOURCE=?,ALARM_CODE=?, ");
								updateSql.append(" ALARM_CONTENT=?, ALARM_ORIGINALGRADE=?,");
								updateSql.append(" ALARM_CURRENTGRADE=?, ALARM_FIRSTOCCURTIME=?,");
								updateSql.append(" ALARM_LASTOCCURTIME=?, ALARM_RECEIVETIME=?, ALARM_FIRST_RECEIVETIME=?,");
								updateSql.append(" ALARM_COUNT=?, ALARM_STATE=?, CASE_ID=?, MAIN=?, CREATOR_ID=?,");
								updateSql.append(" CREATOR_TYPE=?, ADDITIONAL_INFO=?, PATH=?, MO_STATE=?,MO_TYPE=?,TYPE_PATH=?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										updateSql.append(",MO_DIMENSION" + String.valueOf(j) + "=?").append(",DIMENSION_PATH" + String.valueOf(j) + "=?");
									}
								}
								this.bulidAutoSetExtendSQL(updateSql, add, true);
								updateSql.append(" where ALARM_ID = ?");
								ps2 = con.prepareStatement(updateSql.toString());
							}
							ps = ps2;
						}
						// Insert and update share this binding because both put the same fixed
						// columns first, dimensions from 22, extend values next and ALARM_ID last;
						// in the update, the WHERE clause supplies that last placeholder. Example:
						// two dimensions and one extend bind the dimensions at 22 to 25, the
						// extend at 26 and the id at 27.
						ps.setString(1, alarm.getMoId());
						ps.setString(2, alarm.getSource());
						ps.setString(3, alarm.getCode());
						ps.setString(4, alarm.getContent());
						ps.setInt(5, alarm.getOriginalGrade());
						ps.setInt(6, alarm.getCurrentGrade());
						ps.setTimestamp(7, new Timestamp(alarm.getFirstOccurTime()));
						ps.setTimestamp(8, new Timestamp(alarm.getLastOccurTime()));
						ps.setTimestamp(9, new Timestamp(alarm.getReceiveTime()));
						// The first receive time the object holds is written, or NULL when it is
						// zero.
						ps.setTimestamp(10, alarm.getFirstReceiveTime() > 0 ? new Timestamp(alarm.getFirstReceiveTime()) : null);
						ps.setInt(11, alarm.getCount());
						ps.setInt(12, alarm.getState());
						ps.setString(13, alarm.getCaseId());
						ps.setInt(14, alarm.getMainType());
						ps.setString(15, alarm.getCreatorId());
						ps.setInt(16, alarm.getCreatorType());
						ps.setString(17, alarm.getAdditionalInfoString());
						// The object's dot path and type chain are stored when the object is
						// known; otherwise PATH gets the object id and MO_TYPE an empty string.
						String path = alarm.getMoId();
						String moType = "";
						MoInfo mo = manager.findMoById(alarm.getMoId());
						if (mo != null) {
							path = manager.findMoById(alarm.getMoId()).getDotPath();
							moType = this._getAllPathType(mo.getType());
						}
						ps.setString(18, path);
						ps.setString(19, alarm.getMoState());
						ps.setString(20, moType);
						// 拓扑视图分类号(类型路径)
						ps.setString(21, alarm.getTypePath());
						Map<String, String> moDimensionValues = alarm.getDimensions();
						Map<String, String> moDimensionPaths = alarm.getDimensionPaths();
						int pos = 22;
						if (moDimensions != null && moDimensions.length > 0) {
							for (int j = 0; j < moDimensions.length; j++) {
								// Dimension j binds its value at 22 + 2j and its path at 23 + 2j,
								// read from the alarm's maps by dimension id; a missing key binds
								// null.
								ps.setString(22 + j * 2, moDimensionValues.get(moDimensions[j].getId()));
								// 维度类型路径对应的设置维度分类值
								ps.setString(22 + j * 2 + 1, moDimensionPaths.get(moDimensions[j].getId()));
							}
							pos = pos + moDimensions.length * 2;
						}
						pos = this.autoSetAlarmExtendInfosToPs(alarm, ps, pos, add);
						ps.setString(pos, alarm.getId());
						ps.addBatch();
					} else if (alarm.getType() == AlarmInfo.ALARM_TYPE_IGNORE) {
						// Same insert-or-update rule as for normal alarms.
						boolean add = (id == null || id.length() == 0);
						if (add) {
							// 获得新的报警id
							id = _generateAlarmId();
							alarm.setId(id);
							if (ps4 == null) {
								StringBuffer insertSql = new StringBuffer();
								insertSql.append(" insert into " + this._getIgnoreAlarmTable() + "( ");
								insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE, ALARM_CURRENTGRADE,");
								insertSql.append(" ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,ALARM_RECEIVETIME,ALARM_FIRST_RECEIVETIME, ALARM_COUNT,");
								// Ignore rows add MONTH, IGNORE_TYPE and IGNORE_RULE and drop
								// MO_STATE, giving 23 fixed columns, so dimensions start at 24.
								insertSql.append(" ALARM_STATE,CASE_ID,MAIN,CREATOR_ID,CREATOR_TYPE,MONTH,ADDITIONAL_INFO,PATH,IGNORE_TYPE,IGNORE_RULE,MO_TYPE,TYPE_PATH");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",MO_DIMENSION" + String.valueOf(j)).append(",DIMENSION_PATH" + String.valueOf(j));
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, true);
								insertSql.append(" ,ALARM_ID ) ");
								insertSql.append(" values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?,?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",?").append(",?");
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, false);
								insertSql.append(",?)");
								ps4 = con.prepareStatement(insertSql.toString());
							}
							// Receive times are set once the statement is ready, the same way as
							// for normal alarms.
							alarm.setReceiveTime(System.currentTimeMillis());
							alarm.setFirstReceiveTime(alarm.getReceiveTime());
							ps = ps4;
						} else {
							if (ps5 == null) {
								StringBuffer updateSql = new StringBuffer();
								updateSql.append(" update " + this._getIgnoreAlarmTable() + " set ");
								updateSql.append(" MO_ID=?,SOURCE=?,ALARM_CODE=?,ALARM_CONTENT=?,ALARM_ORIGINALGRADE=?, ALARM_CURRENTGRADE=?,");
								updateSql.append(" ALARM_FIRSTOCCURTIME=?,ALARM_LASTOCCURTIME=?,ALARM_RECEIVETIME=?, ALARM_FIRST_RECEIVETIME=?, ALARM_COUNT=?,");
								updateSql.append(" ALARM_STATE=?,CASE_ID=?,MAIN=?,CREATOR_ID=?,CREATOR_TYPE=?,MONTH=?,ADDITIONAL_INFO=?,PATH=?,IGNORE_TYPE=?,IGNORE_RULE=?,MO_TYPE=?,TYPE_PATH=?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										updateSql.append(",MO_DIMENSION" + String.valueOf(j) + "=?").append(",DIMENSION_PATH" + String.valueOf(j) + "=?");
									}
								}
								this.bulidAutoSetExtendSQL(updateSql, add, true);
								updateSql.append(" where ALARM_ID = ?");
								ps5 = con.prepareStatement(updateSql.toString());
							}
							alarm.setReceiveTime(System.currentTimeMillis());
							ps = ps5;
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
						ps.setTimestamp(10, alarm.getFirstReceiveTime() > 0 ? new Timestamp(alarm.getFirstReceiveTime()) : null);
						ps.setInt(11, alarm.getCount());
						ps.setInt(12, alarm.getState());
						ps.setString(13, alarm.getCaseId());
						ps.setInt(14, alarm.getMainType());
						ps.setString(15, alarm.getCreatorId());
						ps.setInt(16, alarm.getCreatorType());
						// MONTH is the month of the call, 1 to 12.
						ps.setInt(17, calendar.get(Calendar.MONTH) + 1);
						ps.setString(18, alarm.getAdditionalInfoString());
						String path = alarm.getMoId();
						String moType = "";
						MoInfo mo = manager.findMoById(alarm.getMoId());
						if (mo != null) {
							path = manager.findMoById(alarm.getMoId()).getDotPath();
							moType = this._getAllPathType(mo.getType());
						}
						ps.setString(19, path);
						ps.setInt(20, alarm.getIgnoreType());
						ps.setString(21, alarm.getIgnoreRule());
						ps.setString(22, moType);
						// 拓扑视图分类号(类型路径)
						ps.setString(23, alarm.getTypePath());
						Map<String, String> moDimensionValues = alarm.getDimensions();
						Map<String, String> moDimensionPaths = alarm.getDimensionPaths();
						int pos = 24;
						if (moDimensions != null && moDimensions.length > 0) {
							for (int j = 0; j < moDimensions.length; j++) {
								ps.setString(24 + j * 2, moDimensionValues.get(moDimensions[j].getId()));
								// 维度类型路径对应的设置维度分类值
								ps.setString(24 + j * 2 + 1, moDimensionPaths.get(moDimensions[j].getId()));
							}
							pos = pos + moDimensions.length * 2;
						}
						pos = this.autoSetAlarmExtendInfosToPs(alarm, ps, pos, add);
						ps.setString(pos, alarm.getId());
						ps.addBatch();
					} else if (alarm.getType() == AlarmInfo.ALARM_TYPE_TEST) {
						// Test rows replace the two ignore columns with TEST_ID, giving 22 fixed
						// columns, so dimensions start at 23.
						boolean add = (id == null || id.length() == 0);
						if (add) {
							// 获得新的报警id
							id = _generateAlarmId();
							alarm.setId(id);
							if (ps6 == null) {
								StringBuffer insertSql = new StringBuffer();
								insertSql.append(" insert into " + this._getTestAlarmTable() + "( ");
								insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE, ALARM_CURRENTGRADE,");
								insertSql.append(" ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,ALARM_RECEIVETIME,ALARM_FIRST_RECEIVETIME, ALARM_COUNT,");
								insertSql.append(" ALARM_STATE,CASE_ID,MAIN,CREATOR_ID,CREATOR_TYPE,MONTH,ADDITIONAL_INFO,PATH,TEST_ID,MO_TYPE,TYPE_PATH");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",MO_DIMENSION" + String.valueOf(j)).append(",DIMENSION_PATH" + String.valueOf(j));
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, true);
								insertSql.append(",ALARM_ID)");
								insertSql.append(" values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?,?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",?").append(",?");
									}
								}
								this.bulidAutoSetExtendSQL(insertSql, add, false);
								insertSql.append(",?)");
								ps6 = con.prepareStatement(insertSql.toString());
							}
							alarm.setReceiveTime(System.currentTimeMillis());
							alarm.setFirstReceiveTime(alarm.getReceiveTime());
							ps = ps6;
						} else {
							if (ps7 == null) {
								StringBuffer updateSql = new StringBuffer();
								updateSql.append(" update " + this._getTestAlarmTable() + " set ");
								updateSql.append(" MO_ID=?,SOURCE=?,ALARM_CODE=?,ALARM_CONTENT=?,ALARM_ORIGINALGRADE=?, ALARM_CURRENTGRADE=?,");
								updateSql.append(" ALARM_FIRSTOCCURTIME=?,ALARM_LASTOCCURTIME=?,ALARM_RECEIVETIME=?, ALARM_FIRST_RECEIVETIME=?, ALARM_COUNT=?,");
								updateSql.append(" ALARM_STATE=?,CASE_ID=?,MAIN=?,CREATOR_ID=?,CREATOR_TYPE=?,MONTH=?,ADDITIONAL_INFO=?,PATH=?,TEST_ID=?,MO_TYPE=?,TYPE_PATH=?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										updateSql.append(",MO_DIMENSION" + String.valueOf(j) + "=?").append(",DIMENSION_PATH" + String.valueOf(j) + "=?");
									}
								}
								this.bulidAutoSetExtendSQL(updateSql, add, true);
								updateSql.append(" where ALARM_ID = ?");
								ps7 = con.prepareStatement(updateSql.toString());
							}
							alarm.setReceiveTime(System.currentTimeMillis());
							ps = ps7;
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
						ps.setTimestamp(10, alarm.getFirstReceiveTime() > 0 ? new Timestamp(alarm.getFirstReceiveTime()) : null);
						ps.setInt(11, alarm.getCount());
						ps.setInt(12, alarm.getState());
						ps.setString(13, alarm.getCaseId());
						ps.setInt(14, alarm.getMainType());
						ps.setString(15, alarm.getCreatorId());
						ps.setInt(16, alarm.getCreatorType());
						ps.setInt(17, calendar.get(Calendar.MONTH) + 1);
						ps.setString(18, alarm.getAdditionalInfoString());
						String path = alarm.getMoId();
						String moType = "";
						MoInfo mo = manager.findMoById(alarm.getMoId());
						if (mo != null) {
							path = manager.findMoById(alarm.getMoId()).getDotPath();
							moType = this._getAllPathType(mo.getType());
						}
						ps.setString(19, path);
						// The test id is bound at 20 for both insert and update.
						ps.setString(20, alarm.getTestId());
						ps.setString(21, moType);
						// 拓扑视图分类号(类型路径)
						ps.setString(22, alarm.getTypePath());
						Map<String, String> moDimensionValues = alarm.getDimensions();
						Map<String, String> moDimensionPaths = alarm.getDimensionPaths();
						int pos = 23;
						if (moDimensions != null && moDimensions.length > 0) {
							for (int j = 0; j < moDimensions.length; j++) {
								ps.setString(23 + j * 2, moDimensionValues.get(moDimensions[j].getId()));
								// 维度类型路径对应的设置维度分类值
								ps.setString(23 + j * 2 + 1, moDimensionPaths.get(moDimensions[j].getId()));
							}
							pos = pos + moDimensions.length * 2;
						}
						pos = this.autoSetAlarmExtendInfosToPs(alarm, ps, pos, add);
						ps.setString(pos, alarm.getId());
						ps.addBatch();
					}
					// 插入报警轨迹
					for (int j = 0; j < alarm.getTrackList().size(); j++) {
						AlarmTrackInfo trackInfo = alarm.getTrackList().get(j);
						trackInfo.setAlarmId(id);
						trackInfo.setRemark("(" + (j + 1) + ") " + trackInfo.getRemark());
						trackList.add(trackInfo);
					}
					// 处理合并事件
					if (uniteEventInfos != null && uniteEventInfos.get(alarm) != null) {
						List<AlarmInfo> uniteEvents = uniteEventInfos.get(alarm);
						Iterator<AlarmInfo> iter = uniteEvents.iterator();
						while (iter.hasNext()) {
							AlarmInfo uniteAlarm = iter.next();
							// Detail rows have 22 fixed columns and no extend columns, so
							// dimensions start at 23 and no trailing ALARM_ID follows them.
							if (ps3 == null) {
								StringBuffer insertSql = new StringBuffer();
								insertSql.append(" insert into " + this._getUniteAlarmTable() + " ( ");
								insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,");
								insertSql.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,");
								insertSql.append(" ALARM_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID, MAIN,");
								insertSql.append(" OWNER_ID, ALARM_ID, MONTH, CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO, MO_STATE,MO_TYPE,TYPE_PATH");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",MO_DIMENSION" + String.valueOf(j)).append(",DIMENSION_PATH" + String.valueOf(j));
									}
								}
								insertSql.append(")");
								insertSql.append(" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?");
								if (moDimensions != null && moDimensions.length > 0) {
									for (int j = 0; j < moDimensions.length; j++) {
										insertSql.append(",?").append(",?");
									}
								}
								insertSql.append(")");
								ps3 = con.prepareStatement(insertSql.toString());
							}
							ps3.setString(1, uniteAlarm.getMoId());
							ps3.setString(2, uniteAlarm.getSource());
							ps3.setString(3, uniteAlarm.getCode());
							String content = uniteAlarm.getContent();
							// Content longer than 1024 characters is cut to its first 1000.
							if (content.length() > 1024) {
								content = content.substring(0, 1000);
							}
							ps3.setString(4, content);
							ps3.setInt(5, uniteAlarm.getOriginalGrade());
							ps3.setInt(6, uniteAlarm.getCurrentGrade());
							ps3.setTimestamp(7, new Timestamp(uniteAlarm.getFirstOccurTime()));
							ps3.setTimestamp(8, new Timestamp(uniteAlarm.getLastOccurTime()));
							// Each detail row records its own receive time, which is also set on
							// the event object.
							uniteAlarm.setReceiveTime(System.currentTimeMillis());
							ps3.setTimestamp(9, new Timestamp(uniteAlarm.getReceiveTime()));
							// Every detail row is written with count 1 and state 0.
							ps3.setInt(10, 1);
							ps3.setInt(11, 0);
							ps3.setString(12, uniteAlarm.getCaseId());
							ps3.setInt(13, AlarmInfo.TYPE_UNITE_DETAIL);
							// OWNER_ID links the detail row to the stored alarm's id, while
							// ALARM_ID is the united event's own id.
							ps3.setString(14, id);
							ps3.setString(15, uniteAlarm.getId());
							ps3.setInt(16, calendar.get(Calendar.MONTH) + 1);
							ps3.setString(17, uniteAlarm.getCreatorId());
							ps3.setInt(18, uniteAlarm.getCreatorType());
							ps3.setString(19, uniteAlarm.getAdditionalInfoString());
							// MO_STATE comes from the detail's own object, but MO_TYPE, TYPE_PATH
							// and the dimensions are taken from the owning alarm.
							ps3.setString(20, _getMostate(uniteAlarm));
							String moType = "";
							MoInfo mo = manager.findMoById(alarm.getMoId());
							if (mo != null) {
								moType = this._getAllPathType(mo.getType());
							}
							ps3.setString(21, moType);
							// 拓扑视图分类号(类型路径)
							ps3.setString(22, alarm.getTypePath());
							Map<String, String> moDimensionValues = alarm.getDimensions();
							Map<String, String> moDimensionPaths = alarm.getDimensionPaths();
							if (moDimensions != null && moDimensions.length > 0) {
								for (int j = 0; j < moDimensions.length; j++) {
									ps3.setString(23 + j * 2, moDimensionValues.get(moDimensions[j].getId()));
									// 维度类型路径对应的设置维度分类值
									ps3.setString(23 + j * 2 + 1, moDimensionPaths.get(moDimensions[j].getId()));
								}
							}
							ps3.addBatch();
						}
					}
				}
			}
			// Discharges run before the batches execute, on their own connections. Normal alarms
			// go through dischargeAlarm, which also publishes its MORE events via the given
			// callback; ignore and test alarms go through direct updates.
			if (toDischargeNormal.size() > 0) {
				AlarmFilterInfo filterInfo = new AlarmFilterInfo();
				filterInfo.setAlarmIds(toDischargeNormal.toArray(new String[toDischargeNormal.size()]));
				this.dischargeAlarm(filterInfo, USER_SYSTEM, "系统主动清除" + this.modeName, callback);
			}
			if (toDischargeIgnore.size() > 0) {
				this.dischargeOtherAlarm(AlarmInfo.ALARM_TYPE_IGNORE, toDischargeIgnore, USER_SYSTEM, "系统主动清除" + this.modeName);
			}
			if (toDischargeTest.size() > 0) {
				this.dischargeOtherAlarm(AlarmInfo.ALARM_TYPE_TEST, toDischargeTest, USER_SYSTEM, "系统主动清除" + this.modeName);
			}
			// Batches run in this order, detail rows first, and each statement is closed after it
			// runs. Tracks are saved last, and only if every batch succeeded.
			if (ps3 != null) {
				ps3.executeBatch();
				ps3.close();
			}
			if (ps1 != null) {
				ps1.executeBatch();
				ps1.close();
			}
			if (ps2 != null) {
				ps2.executeBatch();
				ps2.close();
			}
			if (ps4 != null) {
				ps4.executeBatch();
				ps4.close();
			}
			if (ps5 != null) {
				ps5.executeBatch();
				ps5.close();
			}
			if (ps6 != null) {
				ps6.executeBatch();
				ps6.close();
			}
			if (ps7 != null) {
				ps7.executeBatch();
				ps7.close();
			}
			if (trackList.size() > 0) this.alarmTrackManager.saveAlarmTrack(trackList);
		} catch (Exception e) {
			// With debug enabled, every alarm is dumped at error level by reflection before the
			// failure is rethrown as BaseException.
			if (this.logger.isDebugEnabled()) {
				for (int i = 0; i < alarmInfos.length; i++) {
					logger.error(ToStringBuilder.reflectionToString(alarmInfos[i]));
				}
			}
			throw new BaseException(this.modeName + "插入数据库失败", e);
		} finally {
			BeanUtil.closeResource(con);
		}
	}

    /**
     * Null when the object is unknown or the lookup fails, because any exception, including the
     * one from a missing object, is caught.
     */
    private String _getMostate(AlarmInfo info) {
        try {
            return this.manager.findMoById(info.getMoId()).getState();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same effect as setConfigManager.
     */
    public void setManager(ConfigManager manager) {
        this.manager = manager;
    }

    public void setSource(DataSource source) {
        this.source = source;
    }

    @Override
    public DataSource getSource() {
        return this.source;
    }

    public void setEventCenter(TopicEventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }

    /**
     * Counts using the same table choice as the public fetch: a custom table first, then the
     * ignore, test and detail types, then state active for the active table and inactive for the
     * history table, and otherwise the normal-alarm table. The FROM already in each prefix keeps
     * the builder from adding its own. Returns 0 on any error or when no row comes back.
     */
    @Override
    public long countAlarm(AlarmFilterInfo alarmFilter) {
        Connection con = null;
        PreparedStatement statement = null;
        try {
            con = this.source.getConnection();
            String customTable = alarmFilter.getCustomTable();

            if ((customTable != null) && (customTable.length() > 0))
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + customTable + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_IGNORE)
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getIgnoreAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_TEST)
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getTestAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_DETAIL) {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getUniteAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            } else if (alarmFilter.getState() != null && alarmFilter.getState().intValue() == AlarmInfo.STATE_ACTIVE)
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getActiveAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            else if (alarmFilter.getState() != null && alarmFilter.getState().intValue() == AlarmInfo.STATE_INACTIVE)
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getHistoryAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            else {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getNormalAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }

            ResultSet rs = statement.executeQuery();
            if (rs.next())
                return rs.getLong(1);
        } catch (Exception ex) {
            this.logger.error("查询" + this.modeName + "条数失败", ex);
            return 0L;
        } finally {
            BeanUtil.closeResource(statement, con);
        }
        return 0L;
    }

    /**
     * Collects the streamed rows into an array. The streaming method logs and swallows errors, so
     * a failed query yields whatever was read, possibly nothing.
     */
    @Override
    public AlarmInfo[] fecthAlarm(AlarmFilterInfo alarmFilter) {
        final List list = new ArrayList(100);
        fecthAlarm(alarmFilter, new Callback() {
            @Override
            public Object call(Object arg) {
                list.add(arg);
                return null;
            }
        });
        AlarmInfo[] result = new AlarmInfo[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Streams each matching row to the callback. The statement is built with paging on, so a
     * filter with no length returns at most 100 rows; callers that want every row set the length
     * to Integer.MAX_VALUE.
     */
    @Override
    public void fecthAlarm(AlarmFilterInfo alarmFilter, Callback callback) {
        Connection con = null;
        PreparedStatement statement = null;
        try {
            con = this.source.getConnection();
            String customTable = alarmFilter.getCustomTable();

            String orderBy = null;
            // A non-empty orderBy from the filter is used verbatim. Otherwise rows come newest
            // last occurrence first, with ALARM_ID breaking ties.
            if ((alarmFilter.getOrderBy() != null) && (!""
                    .equals(alarmFilter.getOrderBy())))
                orderBy = alarmFilter.getOrderBy();
            else {
                orderBy = "ALARM_LASTOCCURTIME DESC, ALARM_ID DESC";
            }

            String orderSql = " ORDER BY " + orderBy;

            // Same table precedence as countAlarm, each statement built with paging on.
            if ((customTable != null) && (customTable.length() > 0))
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + customTable + " A ", orderSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
            else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_IGNORE)
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getIgnoreAlarmTable() + " A ", orderSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
            else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_TEST) {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getTestAlarmTable() + " A ", orderSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
            }
            else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_DETAIL) {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getUniteAlarmTable() + " A ", orderSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
            }
            else if (alarmFilter.getState() != null && alarmFilter.getState().intValue() == AlarmInfo.STATE_ACTIVE) {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getActiveAlarmTable() + " A ", orderSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
            }
            else if (alarmFilter.getState() != null && alarmFilter.getState().intValue() == AlarmInfo.STATE_INACTIVE) {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getHistoryAlarmTable() + " A ", orderSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
            }
            else {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getNormalAlarmTable() + " A ", orderSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
            }

            statement.setFetchSize(MAX_FETCH_SIZE);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // Rows are mapped with the filter's type, which decides which type-specific
                // columns are read.
                AlarmInfo alarm = setAlarmInfoFromResultSet(rs, alarmFilter.getType(), alarmFilter.getState());
                callback.call(alarm);
            }
        } catch (Exception ex) {
            this.logger.error("查询" + this.modeName + "失败:" + ex.getMessage(), ex);
        } finally {
            BeanUtil.closeResource(statement, con);
        }
    }

    /**
     * Shortcut without paging or preset binders.
     */
    @Override
    public PreparedStatement buildFilterStatement(Connection con,
                                                  AlarmFilterInfo alarmFilter, int beginIndex, String columnNames,
                                                  String orderSql, int resultSetType, int resultSetConcurrency)
            throws Exception {
        return buildFilterStatement(con, alarmFilter, beginIndex,
                columnNames, orderSql, resultSetType, resultSetConcurrency,
                false, null);
    }

    /**
     * Shortcut without preset binders.
     */
    @Override
    public PreparedStatement buildFilterStatement(Connection con,
                                                  AlarmFilterInfo alarmFilter, int beginIndex, String columnNames,
                                                  String orderSql, int resultSetType, int resultSetConcurrency,
                                                  boolean hasPage) throws Exception {
        return buildFilterStatement(con, alarmFilter, beginIndex,
                columnNames, orderSql, resultSetType, resultSetConcurrency,
                hasPage, null);
    }

    @Override
    public PreparedStatement buildFilterUnionStatement(Connection con,
                                                       AlarmFilterInfo alarmFilter, int beginIndex, String columnNames,
                                                       String orderSql, String columnNames2, String orderSql2, int resultSetType,
                                                       int resultSetConcurrency, boolean queryAllCustomProperty, List<InsertStatementAction> appendActions)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public PreparedStatement buildFilterStatementReport(Connection con,
                                                        AlarmFilterInfo alarmFilter, int beginIndex, String columnNames,
                                                        String orderSql, int resultSetType, int resultSetConcurrency,
                                                        boolean queryAllCustomProperty, List<InsertStatementAction> appendActions)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a statement from fromClause, a WHERE clause assembled from every set field of the
     * filter, and postfixSql, optionally wrapped for paging. Each condition appends its ? marks to
     * andClause and, in the same order, a binder to actions; after preparing, binder k is applied
     * at beginIndex + k. Binders already in a passed-in actions list therefore fill the first
     * placeholders, which lets callers put parameters in front of the WHERE clause.
     */
    @Override
    public PreparedStatement buildFilterStatement(final Connection con,
            final AlarmFilterInfo alarmFilter, int beginIndex, String fromClause,
            String postfixSql, int resultSetType, int resultSetConcurrency,
            boolean hasPage, List<InsertStatementAction> actions) throws Exception {
        StringBuffer andClause = new StringBuffer();
        PreparedStatement pstmt = null;
        StringBuilder sql = null;
        if (actions == null) {
            actions = new ArrayList<InsertStatementAction>(2);
        }

        //判断fromClause是否已包含from子句，如未包含，则自动加入
        if (fromClause.indexOf(" FROM ") == -1 && fromClause.indexOf(" from ") == -1) {
            // A FROM is added only when fromClause contains neither upper- nor lower-case FROM
            // with a space on both sides. The table follows the same precedence as countAlarm.
            String customTable = alarmFilter.getCustomTable();
            if (customTable != null && customTable.length() > 0) {
                //有自定义表的话直接读取自定义表
                fromClause += " FROM " + customTable + " A ";
            } else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_IGNORE) {
                //忽略告警
                fromClause += " FROM " + _getIgnoreAlarmTable() + " A ";
            } else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_TEST) {
                //测试告警
                fromClause += " FROM " + _getTestAlarmTable() + " A ";
            } else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_DETAIL) {
                //集合
                fromClause += " FROM " + _getUniteAlarmTable() + " A ";
            } else {
                //判断是从告警表还是历史表读取
                if (alarmFilter.getState() != null && alarmFilter.getState() == AlarmInfo.STATE_ACTIVE) {
                    fromClause += " FROM " + _getActiveAlarmTable() + " A ";
                } else if (alarmFilter.getState() != null && alarmFilter.getState() == AlarmInfo.STATE_INACTIVE) {
                    fromClause += " FROM " + _getHistoryAlarmTable() + " A ";
                } else {
                    fromClause += " FROM " + _getNormalAlarmTable() + " A ";
                }
            }
        }

        // Start and end select by overlap: an alarm matches when it last occurred at or after the
        // start and first occurred at or before the end. Example: a 10:00 to 11:00 window keeps an
        // alarm that ran from 9:00 to 10:30.
        if (alarmFilter.getStartTime() != 0) {
            //起始时间
            appendAnd(andClause, " ALARM_LASTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getStartTime()));
                }

            });
        }
        if (alarmFilter.getEndTime() != 0) {
            //结束时间
            appendAnd(andClause, " ALARM_FIRSTOCCURTIME <=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getEndTime()));
                }

            });
        }
        // The ack and occurrence bounds from here on are inclusive at the start and exclusive at
        // the end, and only positive values take effect.
        if (alarmFilter.getFirstAckTimeBegin() > 0) {
            appendAnd(andClause, " FIRST_ACK_TIME >=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getFirstAckTimeBegin()));
                }

            });
        }
        if (alarmFilter.getFirstAckTimeEnd() > 0) {
            appendAnd(andClause, " FIRST_ACK_TIME <? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getFirstAckTimeEnd()));
                }

            });
        }
        if (alarmFilter.getFirstOccurTimeBegin() > 0) {
            //首次发生起始时间
            appendAnd(andClause, " ALARM_FIRSTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getFirstOccurTimeBegin()));
                }

            });
        }
        if (alarmFilter.getFirstOccurTimeEnd() > 0) {
            //首次发生结束时间
            appendAnd(andClause, " ALARM_FIRSTOCCURTIME <? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getFirstOccurTimeEnd()));
                }

            });
        }
        if (alarmFilter.getLastOccurTimeBegin() > 0) {
            //最后发生起始时间
            appendAnd(andClause, " ALARM_LASTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getLastOccurTimeBegin()));
                }

            });
        }
        if (alarmFilter.getLastOccurTimeEnd() > 0) {
            //最后发生结束时间
            appendAnd(andClause, " ALARM_LASTOCCURTIME <? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getLastOccurTimeEnd()));
                }

            });
        }
        // Lists become one parenthesized OR group with a binder per element. Example: three ids
        // give ( ALARM_ID =? or ALARM_ID =? or ALARM_ID =? ).
        if (alarmFilter.getAlarmIds() != null
                && alarmFilter.getAlarmIds().length != 0) {
            //告警ID
            final String[] alarmIds = alarmFilter.getAlarmIds();
            appendAnd(andClause, "(");
            for (int k = 0; k < alarmIds.length; k++) {
                final String alarmId = alarmIds[k];
                if (k != 0) {
                    andClause.append(" or ");
                }
                andClause.append(" ALARM_ID =? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmId);
                    }

                });
            }
            andClause.append(")");
        }
        if (alarmFilter.getMoIds() != null
                && alarmFilter.getMoIds().length != 0) {
            //MO ID
            final String[] moIds = alarmFilter.getMoIds();
            appendAnd(andClause, "(");
            for (int k = 0; k < moIds.length; k++) {
                final String moId = moIds[k];
                if (k != 0) {
                    andClause.append(" or ");
                }
                andClause.append(" MO_ID =? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, moId);
                    }

                });
            }
            andClause.append(")");
        }
        if (alarmFilter.getCaseIds() != null && alarmFilter.getCaseIds().length != 0) {
            //Case ID
            final String[] caseIds = alarmFilter.getCaseIds();
            appendAnd(andClause, "(");
            for (int k = 0; k < caseIds.length; k++) {
                if (k != 0) {
                    andClause.append(" or ");
                }
                final String caseId = caseIds[k];
                andClause.append("case_id=?");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, caseId);
                    }

                });
            }

            andClause.append(")");
        }
        String alarmCodeStr = alarmFilter.getCode();
        if (alarmCodeStr != null && alarmCodeStr.length() > 0) {
            //告警代码
            final String[] alarmCodes = alarmCodeStr.split(";");
            // Code and source strings are split on semicolons and matched as alternatives, so a;b
            // matches either code.
            appendAnd(andClause, "(");
            for (int k = 0; k < alarmCodes.length; k++) {
                if (k != 0) {
                    andClause.append(" or ");
                }
                final String alarmCode = alarmCodes[k];
                andClause.append(" ALARM_CODE = ? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmCode);
                    }

                });
            }
            andClause.append(")");
        }
        if (alarmFilter.getOwnerId() != null && alarmFilter.getOwnerId().length() > 0) {
            //集合告警Owner
            appendAnd(andClause, " owner_id =? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setString(index, alarmFilter.getOwnerId());
                }

            });
        }
        String alarmSourceStr = alarmFilter.getSource();
        if (alarmSourceStr != null && alarmSourceStr.length() > 0) {
            //告警来源
            final String[] alarmSources = alarmSourceStr.split(";");
            appendAnd(andClause, "(");
            for (int k = 0; k < alarmSources.length; k++) {
                if (k != 0) {
                    andClause.append(" or ");
                }
                final String alarmSource = alarmSources[k];
                andClause.append(" source = ? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmSource);
                    }

                });
            }
            andClause.append(")");
        }
        // Any state other than STATE_ALL is also matched on ALARM_STATE, on top of the table
        // already chosen by state.
        if (alarmFilter.getState() != null && alarmFilter.getState() != AlarmInfo.STATE_ALL) {
            //告警状态
            appendAnd(andClause, " ALARM_STATE = ? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setInt(index, alarmFilter.getState());
                }

            });
        }
        // The content is bound between % wildcards, so this is a contains match; % or _ inside the
        // value still act as wildcards.
        if (alarmFilter.getAlarmContent() != null && alarmFilter.getAlarmContent().length() > 0) {
            //告警内容
            appendAnd(andClause, " ALARM_CONTENT LIKE '%'||?||'%' ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setString(index, alarmFilter.getAlarmContent());
                }

            });
        }
        String gradeOper = alarmFilter.getGradeOper();
        // An empty operator defaults to >= and is written back into the filter. Anything outside
        // the seven listed comparisons throws before a statement exists, because the operator is
        // spliced into the SQL text rather than bound.
        if (StringUtils.isEmpty(gradeOper)) {
            alarmFilter.setGradeOper(">=");
            gradeOper = ">=";
        } else if (gradeOper.equals(">") || gradeOper.equals(">=")
                || gradeOper.equals("<") || gradeOper.equals("<=")
                || gradeOper.equals("=") || gradeOper.equals("!=")
                || gradeOper.equals("<>")) {
            //合法的
        } else {
            throw new Exception("告警级别关系运算符非法：" + gradeOper);
        }
        // isOriginalGrade picks the original or the current grade column, for both the single
        // grade and the grade list.
        if (alarmFilter.getGrade() != null) {
            //告警级别
            if (alarmFilter.isOriginalGrade()) {
                appendAnd(andClause, " ALARM_ORIGINALGRADE " + gradeOper + " ? ");
            } else {
                appendAnd(andClause, " ALARM_CURRENTGRADE " + gradeOper + " ? ");
            }
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setInt(index, alarmFilter.getGrade());
                }

            });
        }
        // A grade list matches any listed grade exactly, alongside any single-grade comparison
        // above.
        if (alarmFilter.getGrades() != null) {
            final int[] grades = alarmFilter.getGrades();
            appendAnd(andClause, "(");
            for (int k = 0; k < grades.length; k++) {
                final int grade = grades[k];
                if (k != 0) {
                    andClause.append(" OR ");
                }
                if (alarmFilter.isOriginalGrade()) {
                    andClause.append(" ALARM_ORIGINALGRADE = ? ");
                } else {
                    andClause.append(" ALARM_CURRENTGRADE = ? ");
                }
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, grade);
                    }

                });
            }
            andClause.append(")");
        }
        // MAIN is filtered unless the main type is null or 64.
        if (alarmFilter.getMainType() != null && alarmFilter.getMainType() != 64) {
            //主次告警
            final int main = alarmFilter.getMainType();

            appendAnd(andClause, " MAIN = ? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setInt(index, main);
                }
            });
        }
        if (alarmFilter.getDischargeUser() != null && alarmFilter.getDischargeUser().length() > 0) {
            //销警人
            appendAnd(andClause, " ALARM_DISCHARGEUSER = ?");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setString(index, alarmFilter.getDischargeUser());
                }

            });
        }
        if (alarmFilter.getSid() != null && alarmFilter.getSid().length() > 0) {
            //接入系统标识
            appendAnd(andClause, " SID = ? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setString(index, alarmFilter.getSid());
                }

            });
        }
        if (alarmFilter.getReceiveTimeBegin() != 0) {
            //接收起始时间
            appendAnd(andClause, " ALARM_RECEIVETIME >=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getReceiveTimeBegin()));
                }

            });
        }
        if (alarmFilter.getReceiveTimeEnd() != 0) {
            //接收结束时间
            appendAnd(andClause, " ALARM_RECEIVETIME <? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getReceiveTimeEnd()));
                }

            });
        }
        //以下条件只有未清告警时有效
        if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_NORMAL) {
            // The conditions up to the end of this block apply only to normal-type filters; for
            // ignore, test and detail filters these fields are not turned into SQL.
            if (alarmFilter.getWorkId() != null
                    && alarmFilter.getWorkId().length() > 0) {
                //任务单ID
                appendAnd(andClause, " work_id =? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmFilter.getWorkId());
                    }

                });
            }

            // FWD_ALARM_ONLY keeps alarms with a work id and NOT_INCLUDE_FWD_ALARM keeps those
            // without one; any other value adds nothing.
            if (alarmFilter.isIncludeFwdAlarm() == AlarmFilterInfo.FWD_ALARM_ONLY) {//只查询已转派的
                appendAnd(andClause, " work_id is not null");
            } else if (alarmFilter.isIncludeFwdAlarm() == AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM) {//只查询未转派
                appendAnd(andClause, " work_id is null");
            }

            //确认状态
            int[] ackStatusArray = alarmFilter.getAckStatusArray();
            // Acknowledgement statuses are matched as alternatives.
            if (ackStatusArray != null && ackStatusArray.length > 0) {
                appendAnd(andClause, "(");
                for (int k = 0; k < ackStatusArray.length; k++) {
                    final int ackStatus = ackStatusArray[k];
                    if (k != 0) {
                        andClause.append(" or ");
                    }
                    andClause.append(" ACK_STATUS=? ");
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setInt(index, ackStatus);
                        }

                    });
                }
                andClause.append(")");
            }
            if (alarmFilter.getAckPerson() != null
                    && alarmFilter.getAckPerson().length() > 0) {
                //确认人
                appendAnd(andClause, " ACK_PERSON = ? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmFilter.getAckPerson());
                    }

                });
            }
            if (alarmFilter.getAckTimeBegin() != 0) {
                //确认起始时间
                appendAnd(andClause, " ACK_TIME >=? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setTimestamp(index, new Timestamp(alarmFilter.getAckTimeBegin()));
                    }

                });
            }
            if (alarmFilter.getAckTimeEnd() != 0) {
                //确认结束时间
                appendAnd(andClause, " ACK_TIME <? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setTimestamp(index, new Timestamp(alarmFilter.getAckTimeEnd()));
                    }

                });
            }
            if (alarmFilter.getDimensions() != null
                    && alarmFilter.getDimensions().size() > 0) {
                for (String dimensionName : alarmFilter.getDimensions()
                        .keySet()) {
                    // Dimensions unknown to the config manager are skipped, as are empty values.
                    int index = manager.getMoDimensionIndex(dimensionName);
                    if (index == -1) {//维度不存在
                        continue;
                    }
                    final String dimensionValue = alarmFilter.getDimensions()
                            .get(dimensionName);
                    if (dimensionValue == null || dimensionValue.length() == 0) {
                        continue;
                    }
                    //维度的值用分号分隔，查询时只要匹配其中的一个元素即可
                    appendAnd(andClause, " ';'||MO_DIMENSION" + String.valueOf(index) + "||';' like '%;'||?||';%'");
                    // Dimension columns hold semicolon-separated values, so both sides are wrapped
                    // in semicolons to match one whole element. Example: column a;b and value b
                    // compare ;a;b; with %;b;%, which matches, while value bb would not match that
                    // column.
                    actions.add(new InsertStatementAction() {
                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, dimensionValue);
                        }
                    });
                }
            }
            if (alarmFilter.getMoType() != null
                    && alarmFilter.getMoType().length() > 0) {
                // MO_TYPE holds slash-wrapped type chains from _getAllPathType, so %/device/%
                // matches any alarm whose object type is device or extends it.
                final String path = "%/" + alarmFilter.getMoType() + "/%";
                appendAnd(andClause, " MO_TYPE like ?");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, path);
                    }

                });
            }
            if (alarmFilter.getTypePath() != null
                    && alarmFilter.getTypePath().length() > 0) {
                final String[] typePaths = alarmFilter.getTypePath().split(";");
                appendAnd(andClause, "(");
                for (int k = 0; k < typePaths.length; k++) {
                    final String typePath = typePaths[k];
                    if (k > 0) {
                        andClause.append(" or ");
                    }
                    // Each type path needs two binders: an exact element of the
                    // semicolon-separated column, or a prefix of one followed by a slash. Example:
                    // x/y matches elements x/y and x/y/z but not x/yz.
                    andClause.append("(';'||type_path||';' like '%;'||?||';%' or ';'||type_path||';' like '%;'||?||'/%')");
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, typePath);
                        }

                    });
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, typePath);
                        }

                    });
                }
                andClause.append(")");
            }
            if (alarmFilter.getDimensionPaths() != null
                    && alarmFilter.getDimensionPaths().size() > 0) {
                for (String dimensionName : alarmFilter.getDimensionPaths()
                        .keySet()) {
                    int index = manager.getMoDimensionIndex(dimensionName);
                    if (index == -1) {//维度不存在
                        continue;
                    }
                    String dimensionPath = alarmFilter.getDimensionPaths().get(
                            dimensionName);
                    if (dimensionPath == null || dimensionPath.length() == 0) {
                        continue;
                    }
                    final String[] dimensionPaths = dimensionPath.split(";");
                    appendAnd(andClause, "(");
                    for (int j = 0; j < dimensionPaths.length; j++) {
                        final String dPath = dimensionPaths[j];
                        if (j > 0) {
                            andClause.append(" or ");
                        }
                        // Same exact-or-descendant matching for each dimension path, with one OR
                        // group per dimension.
                        andClause.append(" (';'||DIMENSION_PATH" + index
                                + "||';' like '%;'||?||';%' or ';'||DIMENSION_PATH"
                                + index + "||';' like '%;'||?||'/%')");
                        actions.add(new InsertStatementAction() {

                            @Override
                            public void insert(PreparedStatement pstmt,
                                    int index) throws SQLException {
                                pstmt.setString(index, dPath);
                            }

                        });
                        actions.add(new InsertStatementAction() {

                            @Override
                            public void insert(PreparedStatement pstmt,
                                    int index) throws SQLException {
                                pstmt.setString(index, dPath);
                            }

                        });
                    }
                    andClause.append(")");
                }
            }
            if (alarmFilter.getFullCaption() != null && alarmFilter.getFullCaption().length() > 0) {
                // Caption and DN match anywhere in the object's text, through subqueries on the
                // object table.
                appendAnd(andClause, "mo_id in (select id from SYSM_RD_MO where full_caption like ?)");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, "%" + alarmFilter.getFullCaption() + "%");
                    }

                });

            }
            if (alarmFilter.getMoDn() != null && alarmFilter.getMoDn().length() > 0) {
                appendAnd(andClause, "mo_id in (select id from SYSM_RD_MO where dn like ?)");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, "%" + alarmFilter.getMoDn() + "%");
                    }

                });

            }
            //-1 查询全部，0 未转派，1 已转派
            if (alarmFilter.getTransmitStatus() != -1) {
                // Transmit status -1 adds nothing; 0 and 1 test work_id as noted.
                if (alarmFilter.getTransmitStatus() == 0) {//找出未转派的告警
                    appendAnd(andClause, "work_id is null");
                } else if (alarmFilter.getTransmitStatus() == 1) {//找出已转派的告警
                    appendAnd(andClause, "work_id is not null");
                }
            }
            //0 未处理，1 处理中，2 已清除
            if (alarmFilter.getProcessStatus() == 0) {
                // Process status combines alarm state and work id; any other value adds nothing.
                appendAnd(andClause, "alarm_state = 0 and work_id is null");
            } else if (alarmFilter.getProcessStatus() == 1) {
                appendAnd(andClause, "alarm_state = 0 and work_id is not null");
            } else if (alarmFilter.getProcessStatus() == 2) {
                appendAnd(andClause, "alarm_state = 1 ");
            }
            String performances = alarmFilter.getPerformances();
            if (performances != null && performances.length() > 0) {
                final String[] ps = performances.split(";");
                // Performance names match only threshold-checker alarms whose additional info
                // contains =name; followed by a semicolon, so cpu matches additional info
                // containing =cpu;.
                appendAnd(andClause, " source='threshold-checker' and (");
                for (int i1 = 0; i1 < ps.length; i1++) {
                    final String p = ps[i1];
                    if (i1 > 0) {
                        andClause.append(" or ");
                    }
                    andClause.append(" additional_info like '%='||?||';%' ");
                    actions.add(new InsertStatementAction() {
                        @Override
                        public void insert(PreparedStatement pstmt, int index) throws SQLException {
                            pstmt.setString(index, p);
                        }
                    });
                }
                andClause.append(")");
            }

            List<AttrCondition> attrList = alarmFilter.getAttrConditions();
            if (attrList != null && attrList.size() > 0) {  //处理自定义属性
                // getAttrSQL adds its own binders in placeholder order, so each attribute
                // condition stays aligned with its parameters.
                for (AttrCondition attrCondition : attrList) {
                    appendAnd(andClause, getAttrSQL(attrCondition, actions));
                }

            }
            // Attached alarms are hidden unless the filter includes them, and a NULL category
            // counts as not attached.
            if (!alarmFilter.isIncludeAttach()) {
                //如果不包含附加告警（即告警类别为2），将查不出来
                appendAnd(andClause, " (CATEGORY != ? or CATEGORY is null)");
                actions.add(new InsertStatementAction() {
                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, AlarmInfo.ALARM_CATEGORY_ATTACH);
                    }
                });
            }
            // -1 means no single-category filter; a category list may be given as well.
            if (alarmFilter.getCategory() != -1) {
                appendAnd(andClause, " CATEGORY = ? ");
                actions.add(new InsertStatementAction() {
                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, alarmFilter.getCategory());
                    }
                });
            }

            int[] categories = alarmFilter.getCategories();
            if (categories != null && categories.length > 0) {
                appendAnd(andClause, " CATEGORY in (");
                for (int i1 = 0; i1 < categories.length; i1++) {
                    if (i1 > 0) {
                        andClause.append(",");
                    }
                    andClause.append("?");
                    final int category = categories[i1];
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setInt(index, category);
                        }
                    });
                }
                andClause.append(") ");
            }

            if (alarmFilter.getWorkStatus() != null && alarmFilter.getWorkStatus().length > 0) {
                // isWorkStatusIn chooses between in and not in for the listed statuses.
                appendAnd(andClause, " WORK_STATUS ");
                andClause.append(alarmFilter.isWorkStatusIn() ? " in (" : " not in (");
                for (int i1 = 0; i1 < alarmFilter.getWorkStatus().length; i1++) {
                    if (i1 > 0) {
                        andClause.append(",");
                    }
                    andClause.append("?");
                    final String workStatus = alarmFilter.getWorkStatus()[i1];
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, workStatus);
                        }
                    });
                }
                andClause.append(") ");
            }
        }

        //以下两个值只有忽略告警有效
        if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_IGNORE) {
            // Ignore type and ignore rule are both filtered only when an ignore rule is given; the
            // ignore type is then bound whatever its value.
            if (alarmFilter.getIgnoreRule() != null
                    && alarmFilter.getIgnoreRule().length() > 0) {
                appendAnd(andClause, " IGNORE_TYPE = ? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, alarmFilter.getIgnoreType());
                    }

                });
                appendAnd(andClause, " IGNORE_RULE = ? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmFilter.getIgnoreRule());
                    }

                });
            }
        }

        String customSql = alarmFilter.getCustomSql();
        // Custom SQL is spliced in verbatim inside parentheses. Its values are bound in list order
        // with setObject, so the list must hold one value per ? in the text, in the same order.
        if (customSql != null && customSql.length() > 0) {
            appendAnd(andClause, " ( ");
            andClause.append(customSql).append(" )");
            //把自定义条件中的参数加入支持
            List<Object> customValues = alarmFilter.getCustomValues();
            if (customValues != null && customValues.size() > 0) {
                for (int k = 0; k < customValues.size(); k++) {
                    final Object value = customValues.get(k);
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setObject(index, value);
                        }

                    });
                }
            }
        }
        //最后X时间
        if (alarmFilter.getOccurTimeLastN() > 0) {
            // The LastN flag enables the condition, but the bound time is now minus the matching
            // interval, computed when the statement is built, so the window slides with each
            // build.
            appendAnd(andClause, " ALARM_LASTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getOccurTimeInterval()));
                }
            });
        }
        //最后X时间开始
        if (alarmFilter.getFirstOccurTimeBeginLastN() > 0) {
            appendAnd(andClause, " ALARM_FIRSTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getFirstOccurTimeBeginInterval()));
                }
            });
        }
        //最后X时间结束
        if (alarmFilter.getFirstOccurTimeEndLastN() > 0) {
            appendAnd(andClause, " ALARM_FIRSTOCCURTIME <? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getFirstOccurTimeEndInterval()));
                }
            });
        }
        //最后发生开始时间
        if (alarmFilter.getLastOccurTimeBeginLastN() > 0) {
            appendAnd(andClause, " ALARM_LASTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getLastOccurTimeBeginInterval()));
                }
            });
        }
        //最后发生结束时间
        if (alarmFilter.getLastOccurTimeEndLastN() > 0) {
            appendAnd(andClause, " ALARM_LASTOCCURTIME <? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getLastOccurTimeEndInterval()));
                }
            });
        }
        //销警开始时间
        if (alarmFilter.getDischargeTimeBeginLastN() > 0) {
            appendAnd(andClause, " ALARM_DISCHARGETIME >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getDischargeTimeBeginInterval()));
                }
            });
        }

        //销警结束时间
        if (alarmFilter.getDischargeTimeEndLastN() > 0) {
            appendAnd(andClause, " ALARM_DISCHARGETIME <? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getDischargeTimeEndInterval()));
                }
            });
        }
        if (alarmFilter.getDischargeTimeBegin() > 0) {
            appendAnd(andClause, " ALARM_DISCHARGETIME >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getDischargeTimeBegin()));
                }
            });
        }
        if (alarmFilter.getDischargeTimeEnd() > 0) {
            appendAnd(andClause, " ALARM_DISCHARGETIME <? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getDischargeTimeEnd()));
                }
            });
        }
        // Object types are joined with semicolons into one argument for the database function, and
        // the condition keeps rows where the function returns 1.
        String[] moTypes = alarmFilter.getMoTypes();
        if (moTypes != null && moTypes.length > 0) {
            appendAnd(andClause, " FN_SYSM_CHECK_MO_TYPE_PATH(PATH, ?) = 1");
            final String moTypeStr = _join(moTypes, ";");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index) throws SQLException {
                    pstmt.setString(index, moTypeStr);
                }
            });
        }
        // Max count is exclusive and min count inclusive, each applied only when positive.
        if (alarmFilter.getMaxCount() > 0) {
            appendAnd(andClause, " ALARM_COUNT <? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index) throws SQLException {
                    pstmt.setInt(index, alarmFilter.getMaxCount());
                }
            });
        }
        if (alarmFilter.getMinCount() > 0) {
            appendAnd(andClause, " ALARM_COUNT >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index) throws SQLException {
                    pstmt.setInt(index, alarmFilter.getMinCount());
                }
            });
        }

        //测试id
        if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_TEST) {
            // The test id applies only to test-type filters.
            final String testId = alarmFilter.getTestId();
            if (testId != null && testId.length() > 0) {
            	appendAnd(andClause, " TEST_ID=? ");
                actions.add(new InsertStatementAction() {
                    @Override
                    public void insert(PreparedStatement pstmt, int index) throws SQLException {
                        pstmt.setString(index, testId);
                    }
                });
            }
        }
        
        if (alarmFilter.getResponsibleMap() != null &&  alarmFilter.getResponsibleMap().size() > 0) {
            Map<String, String> moResp = alarmFilter.getResponsibleMap();
            List<Object> respParams = new ArrayList<Object>();
            // The responsible manager returns the SQL fragment and fills respParams in placeholder
            // order; each parameter is bound with setObject.
            String respSQL = responsibleManager.getResponsibleQuerySQL(moResp, respParams, "mo_id", "path");
            appendAnd(andClause, respSQL);
            for (int k = 0; k < respParams.size(); k++) {
                final Object param = respParams.get(k);
                actions.add(new InsertStatementAction() {
                    @Override
                    public void insert(PreparedStatement pstmt, int index) throws SQLException {
                        pstmt.setObject(index, param);
                    }
                });
            }
        }

        //对扩展的条件构建SQL
        if (alarmExtendManager != null) {
            Map<String, String> extendConditions = alarmFilter.getExtendConditions();
            if (extendConditions != null) {
                Iterator<String> iter = extendConditions.keySet().iterator();
                while (iter.hasNext()) {
                    String extendId = iter.next();
                    String extendCondition = extendConditions.get(extendId);
                    // The extend manager returns the SQL and appends its own binders to actions.
                    appendAnd(andClause, alarmExtendManager.buildConditionSQL(extendId, extendCondition, actions));
                }
            }
        }

        //用户权限和路径
        boolean isAdmin = false;
        // The admin check is made only when a user id is given.
        String userId = alarmFilter.getUserId();
        if (userId != null && userId.length() > 0) {
            isAdmin = userManager.isAdmin(userId);
        }

        // Non-admin users get privilege SQL built from their rights and from the filter's paths
        // and excluded paths, with every parameter bound as a string. Admins and filters without a
        // user fall through to the plain path conditions below.
        if (userId != null && userId.length() > 0 && (!isAdmin)) {
            //设置了用户ID的，通过权限来进行过滤
            List<Object> params = new ArrayList<Object>();
            String privilegeSQL = moPrivilegeControl.getPrivilegeSQLByUser(userId, alarmFilter.getPaths(), alarmFilter.getExcludePaths(), params, "mo_id", "path");
            if (privilegeSQL != null && privilegeSQL.length() > 0 && !privilegeSQL.equals("")) {
                appendAnd(andClause, privilegeSQL);
                for (int k = 0; k < params.size(); k++) {
                    final String param = params.get(k).toString();
                    actions.add(new InsertStatementAction() {
                        @Override
                        public void insert(PreparedStatement pstmt, int index) throws SQLException {
                            pstmt.setString(index, param);
                        }
                    });
                }
            }
        } else {
            //指定路径
            if (alarmFilter.getPaths() != null
                    && alarmFilter.getPaths().length != 0) {
                final String[] paths = alarmFilter.getPaths();
                appendAnd(andClause, "(");
                for (int k = 0; k < paths.length; k++) {
                    if (k != 0) {
                        andClause.append(" or ");
                    }
                    final String path = paths[k];
                    // A path matches itself or any descendant. Example: 1.2 matches PATH 1.2 and,
                    // through 1.2.%, 1.2.5, but not 1.20.
                    andClause.append(" PATH = ? or ");
                    andClause.append(" PATH LIKE ? ");
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, path);
                        }

                    });
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, path + ".%");
                        }

                    });


                }
                andClause.append(")");
            }
            //排除指定路径
            String[] excludePaths = alarmFilter.getExcludePaths();
            // Excluded paths drop each path and its descendants, with all exclusions joined by
            // and.
            if (excludePaths != null && excludePaths.length > 0) {
                appendAnd(andClause, "(");
                for (int k = 0; k < excludePaths.length; k++) {
                    if (k != 0) {
                        andClause.append(" and ");
                    }
                    final String path = excludePaths[k];
                    andClause.append(" PATH != ? and ");
                    andClause.append(" PATH not LIKE ? ");
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, path);
                        }

                    });
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, path + ".%");
                        }

                    });
                }
                andClause.append(")");
            }
        }


        //判断生成最后的SQL
        sql = new StringBuilder(fromClause)
                .append(andClause.length() == 0 ? ""
                                : (" WHERE " + andClause))
                .append(postfixSql);
        //是否分页查询
        if (hasPage) {
            //分页
            Integer length = alarmFilter.getLength();
            // Paging applies only when hasPage is set and the length is positive and below
            // Integer.MAX_VALUE; a null length means 100. Example: position 40 and length 20 give
            // x = 41 and y = 61, which returns row numbers 41 to 60.
            final int limit = (length == null ? 100 : length);
            int start = 0;
            if (alarmFilter.getPosition() != null) {
                start = alarmFilter.getPosition();
            }
            if (limit > 0 && limit < Integer.MAX_VALUE) {
                final int x = start + 1;
                final int y = x + limit;
                // The ordered query is numbered inside the wrapper, so ordering happens before
                // rows are counted. The two paging binders come after every filter binder and bind
                // ROWNUM<? and then NO>=?.
                sql = new StringBuilder(
                "SELECT * FROM (SELECT ROWNUM NO,T.* FROM (").append(sql).append(") T WHERE ROWNUM<?) WHERE NO>=?");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, y);
                    }

                });
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, x);
                    }

                });
            }
        }


        logger.debug("[sql]: " + sql);
        //创建PreparedStatement
        if (resultSetType != -1
                && resultSetConcurrency != -1) {
            // A value of -1 for either the result-set type or the concurrency gives a default
            // statement.
            pstmt = con.prepareStatement(sql.toString(), resultSetType,
                    resultSetConcurrency);
        } else {
            pstmt = con.prepareStatement(sql.toString());
        }
        try {
            // Binder k fills placeholder beginIndex + k; a failure closes the statement and
            // rethrows.
            for (int k = 0; k < actions.size(); k++) {
                actions.get(k).insert(pstmt, beginIndex + k);
            }
        } catch (Exception e) {
            BeanUtil.closeResource(pstmt);
            throw e;
        }
        return pstmt;
    }

	/**
	 * Drops one leading dot, so .1.2 becomes 1.2.
	 */
	protected String _formatPath(String path) {
		if (path.startsWith(".")) {
			return path.substring(1);
		}
		return path;
	}

	/**
	 * Folds a batch of events into alarms. A cleared-grade event finds its stored alarm and marks
	 * it for discharge. Any other event starts a new alarm that absorbs later events with the same
	 * object, source and code and either equal content or the same case id, then takes the id of a
	 * matching active alarm if one exists. Returns the alarm array and a map from each new alarm
	 * to its events.
	 */
	private Object[] convertEvent(EventInfo[] events) {
		String activeByContentSQL = new StringBuilder("select ALARM_ID, ALARM_FIRSTOCCURTIME, ALARM_COUNT from ")
			.append(_getActiveAlarmTable())
			.append(" where MO_ID = ? ")
			.append("and SOURCE = ? and ALARM_CODE =? and ALARM_CONTENT = ? ").toString();
		String activeByCaseIdSQL = new StringBuilder("select ALARM_ID, ALARM_FIRSTOCCURTIME, ALARM_COUNT from ")
			.append(_getActiveAlarmTable())
			.append(" where MO_ID = ? ")
			.append("and SOURCE = ? and ALARM_CODE =? and CASE_ID = ? ").toString();
		Connection con = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		Map alarmInfoMap = new HashMap();
		try {
			// result[j] = 1 marks an event already folded into an earlier alarm, so the outer loop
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
				// A cleared grade looks up the alarm by object, source, code and case id, or by
				// content when there is no case id, and marks the first match for discharge. With
				// no match the event is logged and produces nothing.
				if (grade == GRADE_CLEARED) {// 清除告警
					AlarmFilterInfo filter = new AlarmFilterInfo();
					filter.setMoIds(new String[] {Mo_ID});					
					filter.setSource(source);
					filter.setCode(code);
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
					
					alarms[0].setState(AlarmInfo.STATE_DISCHARGE);
					alarmInfo = alarms[0];

				} else {// 新告警
					// A new alarm starts as one occurrence at the event time, with main type 0.
					alarmInfo = new AlarmInfo();
					alarmInfo.setCode(code);
					alarmInfo.setSource(source);
					alarmInfo.setMoId(Mo_ID);
					//告警内容超过长度，截断处理
                    if(content.length()>1024){
                        // Content over 1024 characters is cut to its first 1000.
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
					// GRADE_IGNORE events are neither folded nor matched against stored alarms.
					if (grade != GRADE_IGNORE) {
						for (int j = k + 1; j < events.length; j++) {
							// A later event folds in only when it is unused and not cleared, has
							// the same code, source and object, and has equal content or, when
							// this alarm has a case id, that same case id.
							if (result[j] > 0
									|| events[j] == null
									|| events[j].getGrade() == GRADE_CLEARED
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
							// Folding sets main type bits 1, 8 and 0x20, each once.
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
							if (events[j].getTime()>alarmInfo.getLastOccurTime()){
								// First and last occurrence widen to cover every folded event, and
								// each folded event adds one to the count. Example: times 100, 50
								// and 200 give first 50, last 200 and count 3.
								alarmInfo.setLastOccurTime(events[j].getTime());
							}							
							if (events[j].getTime()<alarmInfo.getFirstOccurTime()){
								alarmInfo.setFirstOccurTime(events[j].getTime());
							}								
							alarmInfo.setCount(alarmInfo.getCount() + 1);
							result[j] = 1;
						}

						// 查询活动告警表是否有相同的告警
						PreparedStatement ps;
						// Stored alarms are matched by case id when there is one, otherwise by
						// content. Each of the two statements is prepared once and reused with new
						// parameters.
						if ((alarmInfo.getCaseId()!=null) && (alarmInfo.getCaseId().length()!=0)){
							if (ps2 == null) {
								ps2 = con.prepareStatement(activeByCaseIdSQL);
							}
							ps2.setString(4, alarmInfo.getCaseId());
							ps = ps2;
						}else{
							if (ps1 == null) {
								ps1 = con.prepareStatement(activeByContentSQL);
							}
							ps1.setString(4, alarmInfo.getContent());
							ps = ps1;
						}
						
						ps.setString(1, alarmInfo.getMoId());
						ps.setString(2, alarmInfo.getSource());
						ps.setString(3, alarmInfo.getCode());
						
						
						ResultSet rs = ps.executeQuery();
						if (rs.next()) {
							// A matching active alarm turns this into an update: its id and first
							// occurrence time are taken, its count is added and bit 8 is set.
							// Example: a count of 3 here and 4 stored give 7.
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

					// Every new alarm gets an entry, because its list always holds at least the
					// first event.
					if (uniteAlarms.size() > 0) {
						alarmInfoMap.put(alarmInfo, uniteAlarms);
					}
				}
				list.add(alarmInfo);
			}
			AlarmInfo[] alarm = new AlarmInfo[list.size()];
			list.toArray(alarm);
			// The map's keys are the new AlarmInfo objects, and its values hold the raw events.
			return new Object[] { alarm, alarmInfoMap };
		} catch (Exception ex) {
			logger.error("convertEvent error", ex);
			throw new BaseException(ex);
		} finally {
			BeanUtil.closeResource(ps1, ps2, con);
		}
	}

	/**
	 * Skips null or empty fragments and joins the rest with and. Example: a then b gives a and b.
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
	protected AlarmInfo setAlarmInfoFromResultSet(ResultSet rs, int alarmType, Integer alarmState)
			throws SQLException {
		// Reads the common columns, then the type-specific ones, so the result set must come from
		// the table that matches alarmType. Null timestamps become 0, and this manager's mode is
		// stamped on the alarm.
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
		
		// Dimension maps get entries only for non-null columns and are set only when dimensions
		// are configured.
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
        // PROCESS_TIME and PROCESS_DETAIL are read for every type.
        alarm.setProcessDuration(new ProcessDuration(rs.getString("PROCESS_TIME"),rs.getString("PROCESS_DETAIL")));
		// Detail rows have no PATH, first receive time or extend columns, so their receive time
		// also serves as the first receive time.
		if (alarmType != AlarmInfo.ALARM_TYPE_DETAIL) {
            alarm.setPath(rs.getString("PATH"));
			ts = rs.getTimestamp("ALARM_FIRST_RECEIVETIME");
			alarm.setFirstReceiveTime(ts == null ? 0 : ts.getTime());
			setAlarmExtendInfosFromRs(alarm, rs);
		}else{
			alarm.setFirstReceiveTime(alarm.getReceiveTime());
		}

		// Acknowledgement, category, work and object-state columns are read only for normal
		// alarms; ignore and test rows add their own fields.
		if (alarmType == AlarmInfo.ALARM_TYPE_NORMAL) {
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
		} else if (alarmType == AlarmInfo.ALARM_TYPE_IGNORE) {
			alarm.setIgnoreType(rs.getInt("IGNORE_TYPE"));
			alarm.setIgnoreRule(rs.getString("IGNORE_RULE"));
		}else if (alarmType == AlarmInfo.ALARM_TYPE_TEST) {
			alarm.setTestId(rs.getString("TEST_ID"));
		}
		return alarm;
	}

	/**
	 * Lighter writer used by conclude: it writes into the active table only, with no extend
	 * columns, tracks, detail rows or discharges, and skips GRADE_IGNORE alarms. Parameters are
	 * the 21 fixed columns, then dimension pairs from 22, then ALARM_ID. Example: one dimension
	 * binds 22 and 23 and puts the id at 24.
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

				if (alarm.getCurrentGrade() != GRADE_IGNORE) {
					PreparedStatement ps;
					// 生成要插入的告警，告警保存前加入序号
					if (alarm.getId() == null) {
						// A null id means insert, with a newly generated id and both receive times
						// set to now. Otherwise the row is updated and only the receive time
						// changes.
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
						}
						alarm.setReceiveTime(System.currentTimeMillis());
						alarm.setFirstReceiveTime(alarm.getReceiveTime());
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
						}
						alarm.setReceiveTime(System.currentTimeMillis());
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
					ps.setTimestamp(10, alarm.getFirstReceiveTime() > 0 ? new Timestamp(
							alarm.getFirstReceiveTime()) : null);
					ps.setInt(11, alarm.getCount());
					ps.setInt(12, alarm.getState());
					ps.setString(13, alarm.getCaseId());
					ps.setInt(14, alarm.getMainType());
					ps.setString(15, alarm.getCreatorId());
					ps.setInt(16, alarm.getCreatorType());
					ps.setString(17, alarm.getAdditionalInfoString());
					String path = alarm.getMoId();					
					String  moType = "";					
					MoInfo mo = manager.findMoById(alarm.getMoId()); 
					if (mo!=null){												
						path = manager.findMoById(alarm.getMoId()).getDotPath();					
						moType = _getAllPathType(mo.getType());						
					}
					ps.setString(18,path); //PATH
					
					// MO_STATE is looked up again here rather than taken from the alarm.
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
					ps.setString(22 + (moDimensions == null ? 0 : moDimensions.length * 2), alarm.getId());
					ps.addBatch();					
				}
			}
			if (ps1 != null) {
				ps1.executeBatch();
			}
			if (ps2 != null) {
				ps2.executeBatch();
			}

		} catch (Exception e) {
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

    /**
     * Value pair of source and code with null-safe equality and a hash built from the same two
     * fields, so it works as a map or set key.
     */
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
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj != null && (obj instanceof Codes)) {
				Codes codes  = (Codes)obj;
				if(StringUtils.equals(source, codes.source) && StringUtils.equals(code, codes.code)){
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

    /**
     * Discharges ignore or test alarms that match a filter, using one UPDATE whose WHERE is an id
     * subquery filled in by buildFilterStatement. Any type other than ignore targets the test
     * table. Errors are logged and swallowed, and no tracks or events are produced.
     */
    public void dischargeOtherAlarm(final AlarmFilterInfo filter, final String caller, final String method) {
        if(filter == null) return;
        final int type = filter.getType();
        logger.debug(new StringBuilder("根据过滤器清除").append(AlarmInfo.ALARM_TYPE_NAMES[type]).append(modeName).toString());

        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = source.getConnection();
            
            // These four binders fill SET placeholders 1 to 4, in order state, discharge user,
            // discharge time and method, because the builder appends the filter's binders after
            // them.
            List<InsertStatementAction> actions = new ArrayList<InsertStatementAction>();
            actions.add(new InsertStatementAction(){

                @Override
                public void insert(PreparedStatement statement, int at) throws SQLException {
                    statement.setInt(at, AlarmInfo.STATE_DISCHARGE);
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
            
            // The filter builder fills in the WHERE of the id subquery, whose " from " keeps it from
            // appending a FROM clause of its own.
            String table = (type == AlarmInfo.ALARM_TYPE_IGNORE ? _getIgnoreAlarmTable() : _getTestAlarmTable());
            // The closing parenthesis is passed as the postfix so the subquery ends after the
            // WHERE, and paging is off so every match is updated.
            ps = buildFilterStatement(
                    con,
                    filter,
                    1, new StringBuilder("update ").append(table)
                         .append(" set alarm_state=?, alarm_dischargeuser=?, alarm_dischargetime=?, method=? ")
                         .append("where alarm_id in (select alarm_id from ").append(table).append(" A ").toString(),
                    ")",
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY,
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
     * Discharges ignore or test alarms by id in one batch; any type other than ignore targets the
     * test table. A failure is logged and rethrown as BaseException.
     */
    public void dischargeOtherAlarm(int type, List<String> alarmIdList, String caller, String method) {
        if(alarmIdList == null || alarmIdList.size() == 0) return;
        
        logger.debug(new StringBuilder("根据ID清除").append(AlarmInfo.ALARM_TYPE_NAMES[type]).append(modeName).toString());

        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = source.getConnection();
            
            // The update sets state, discharge user, discharge time and method, and the id in the
            // WHERE clause is parameter 5.
            String sql = new StringBuilder("update ").append((type == AlarmInfo.ALARM_TYPE_IGNORE ? _getIgnoreAlarmTable() : _getTestAlarmTable()))
                                .append(" set alarm_state=?, alarm_dischargeuser=?, alarm_dischargetime=?, method=? ")
                                .append("where alarm_id=?").toString();
            ps = con.prepareStatement(sql);
            
            for(int i = 0; i < alarmIdList.size(); i++) {
                ps.setInt(1, AlarmInfo.STATE_DISCHARGE);
                ps.setString(2, caller);
                // Each row gets its own discharge time, taken as it is added to the batch.
                ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                ps.setString(4, method);
                ps.setString(5, alarmIdList.get(i));
                ps.addBatch();
            }
            
            ps.executeBatch();
        } catch(Exception e) {
            logger.error(new StringBuilder("清除").append(AlarmInfo.ALARM_TYPE_NAMES[type]).append(modeName).append("失败：").append(
                    e.getMessage()).toString(), e);
            throw new BaseException(new StringBuilder("清除").append(AlarmInfo.ALARM_TYPE_NAMES[type]).append(modeName).append("失败").toString(), e);
        } finally {
            BeanUtil.closeResource(ps, con);
        }
        
        // Track records are saved only after the batch update succeeded. Each record marks
        // attribute 1 changing from 0 to 1.
        List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
        for(int i = 0; i < alarmIdList.size(); i++) {
            AlarmTrackInfo trackInfo = new AlarmTrackInfo();
            trackInfo.setAlarmId(alarmIdList.get(i));
            trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_STATE);
            trackInfo.setOldValue(String.valueOf(0));
            trackInfo.setNewValue(String.valueOf(1));
            trackInfo.setRecordTime(new Date());
            trackInfo.setRuleId("delete");
            trackInfo.setOperation(AlarmTrackInfo.OP_DISCHARGE_ALARM);
            trackInfo.setOperatorId(caller);
            trackInfo.setRemark(new StringBuilder(String.valueOf(modeName)).append("删除。").toString());
            trackList.add(trackInfo);
        }
        alarmTrackManager.saveAlarmTrack(trackList);
    }

    /**
     * Discharge with the configured dischargeAttach default.
     */
    @Override
    public void dischargeAlarm(final AlarmFilterInfo filter, final String caller, final String method) {
        dischargeAlarm(filter, caller, method, dischargeAttach);
    }

    /**
     * Discharge with the configured dischargeAttach default and a caller-supplied callback.
     */
    @Override
    public void dischargeAlarm(final AlarmFilterInfo filter, final String caller, final String method, AlarmCallback callback) {
        dischargeAlarm(filter, caller, method, dischargeAttach, callback);
    }

    /**
     * Discharge that publishes through the default callback.
     */
    @Override
    public void dischargeAlarm(final AlarmFilterInfo filter, final String caller, final String method, final boolean includeAttach) {
        dischargeAlarm(filter, caller, method, includeAttach, DEFAULT_CALLBACK);
    }
    
    /**
     * Counts the call and sends non-normal types to the filter-based update. It splits long id
     * lists so that each stored procedure call receives at most 100 ids.
     */
    @Override
    public void dischargeAlarm(final AlarmFilterInfo filter, final String caller, final String method, final boolean includeAttach, AlarmCallback callback) {

        if(countManager != null) {
        	countManager.increase(COUNT_FM_DATA_DISCHARGE);
        }
        
        if(filter.getType() != AlarmInfo.ALARM_TYPE_NORMAL) {
            dischargeOtherAlarm(filter, caller, method);
            return;
        }
        
        final String[] ids = filter.getAlarmIds();
        if(ids != null && ids.length > MAX_DISCHARGE_ALARM_COUNT){
            // Example: 250 ids give 3 pages with other = 50, so pages of 100, 100 and 50; 200 ids
            // give 2 pages with other = 0, so both pages are full.
            final int page = (int)Math.ceil(ids.length / (double) MAX_DISCHARGE_ALARM_COUNT);
            final int other = ids.length % MAX_DISCHARGE_ALARM_COUNT;
            logger.debug(new StringBuilder("dischargeAlarm [page] : ").append(page).append(", [other] : ").append(other).toString());
            for(int i = 0; i < page;i ++){
                final String[] newIds = new String[i < page - 1 ? MAX_DISCHARGE_ALARM_COUNT : other == 0 ? MAX_DISCHARGE_ALARM_COUNT : other];
                for(int j = 0; j < newIds.length; j ++){
                    newIds[j] = ids[i * MAX_DISCHARGE_ALARM_COUNT + j];
                }
                logger.debug(new StringBuilder("[page").append(i+1).append("Size] : ").append(newIds.length).toString());
                
                // The filter's id list is swapped for each page and restored afterwards; the other
                // filter fields apply to every page.
                filter.setAlarmIds(newIds);
				dischargeAlarmSub(filter, caller, method, includeAttach, callback);
            }
			filter.setAlarmIds(ids);
        }else{
			dischargeAlarmSub(filter, caller, method, includeAttach, callback);
        }
    }
    
	/**
	 * Clears normal alarms through a stored procedure chosen by mode. The procedure takes 16
	 * inputs and returns a result at 17, an operation id at 18 and a count at 19. The length on
	 * the caller's filter is set to Integer.MAX_VALUE so the internal fetches are not paged.
	 */
	public void dischargeAlarmSub(final AlarmFilterInfo filter, final String caller, final String method, final boolean includeAttach, AlarmCallback callback) {

		filter.setLength(new Integer(Integer.MAX_VALUE));

		Connection connection = null;
		CallableStatement cs = null;
		String sid = "";
		try {
			connection = source.getConnection();
			cs = connection.prepareCall(new StringBuilder("{call ").append((mode == AlarmInfo.MODE_ALARM ? "P_SYSM_DISCHARGE_ALARMS_1" : "P_SYSM_DISCHARGE_FCTS_1")).append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}").toString());

			// Each optional input is either bound or set to a typed NULL, so the procedure sees
			// NULL for every filter field left unset.
			if(filter.getSource() != null)
				cs.setString(1, filter.getSource());
			else
				cs.setNull(1, java.sql.Types.VARCHAR);

			if(filter.getCode() != null)
				cs.setString(2, filter.getCode());
			else
				cs.setNull(2, java.sql.Types.VARCHAR);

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

			// Grade, object, path, case and alarm id lists are passed as newline-joined strings
			// from toSQLString.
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

			// Parameter 15 carries includeAttach as 1 or 0, and parameter 16 the filter's
			// acknowledgement status.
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
				filter.setIncludeFwdAlarm(AlarmFilterInfo.FWD_ALARM_ONLY);
			}
			// Forwarded only: the matching alarms are fetched on this connection, and the
			// procedure runs once per alarm with that alarm's work id at 7 and the other
			// parameters unchanged. Each non-zero result adds a stub alarm to one MORE event; the
			// stub's work id is left null when the count output exceeds 1.
			if(filter.isIncludeFwdAlarm() == AlarmFilterInfo.FWD_ALARM_ONLY) {
				AlarmInfo[] alarms = fecthAlarm(filter, connection);
				if(logger.isInfoEnabled()) {
					logger.info(new StringBuilder("----------删除").append(modeName).append("类型：FWD_ALARM_ONLY---------------").toString());
				}
				if(alarms != null && alarms.length > 0) {
					List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
					for(int i = 0; i < alarms.length; i++) {
						cs.setString(7, alarms[i].getWorkId());
						cs.execute();
						int result = cs.getInt(17);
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
						logger.info(new StringBuilder("----------FWD_ALARM_ONLY-----------共删除：").append(alarms.length).toString());
					}
					sendDischargeEvent(caller, method, alarmList.toArray(new AlarmInfo[alarmList.size()]), callback);
					return;
				}
			} else if(filter.isIncludeFwdAlarm() == AlarmFilterInfo.ALL_ALARM) {// 删除全部数据
				if(logger.isInfoEnabled()) {
					logger.info(new StringBuilder("----------删除").append(modeName).append("类型：ALL_ALARM---------------").toString());
				}
				
				// All alarms: one call with the filter as given, which publishes the operation id
				// from output 18 as a MORE event when the result is non-zero.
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
				// Whatever still matches afterwards is cleared one work id at a time, as in the
				// forwarded-only case.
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
						logger.info(new StringBuilder("----------已派单-----------共删除：").append(result).toString());
					}
					sendDischargeEvent(caller, method, alarmList.toArray(new AlarmInfo[alarmList.size()]), callback);
					return;
				}
			} else {// 仅删除转报警以外的数据
				// Otherwise a single call, which publishes the operation id when the result is
				// non-zero.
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
			// Only SQLException is wrapped here; other exceptions pass through unchanged, and the
			// statement and connection are closed either way.
			logger.error(new StringBuilder("清除").append(modeName).append("失败").toString(), e);
			throw new BaseException(new StringBuilder("清除").append(modeName).append("失败").toString(), e);
		} finally {
			BeanUtil.closeResource(cs,connection);
		}
	}

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void sendDischargeEvent(String caller, String method, Object object, AlarmCallback callback) {
        AlarmEventObject eventObject = null;
        // Discharges by the system caller are marked DISCHARGE_SYSTEM. The payload is either an
        // operation id string or an array of discharged stub alarms.
        if(USER_SYSTEM.equals(caller)) {
            eventObject = new AlarmEventObject(getClass().getName(), AlarmEventObject.MORE, object, AlarmEventObject.DISCHARGE_SYSTEM);
        } else {
            eventObject = new AlarmEventObject(getClass().getName(), AlarmEventObject.MORE, object);
        }
        if(logger.isInfoEnabled()) {
            logger.info(new StringBuilder("发送类型为[MORE]的").append(modeName).append("信息： ").append(object).toString());
        }
        callback.call(eventObject);
    }
    
    /**
     * Ends every element with a newline. Example: {a, b} gives a\nb\n, and null or empty input
     * gives null.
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
     * Same format for grades. Example: {1, 3} gives 1\n3\n.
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
    
    /**
     * Stored here and returned by the getter; the setter's parameter is named mergeInterval.
     */
    public int getDefaultTimeWindow() {
        return defaultTimeWindow;
    }
    
    public void setDefaultTimeWindow(int mergeInterval) {
        this.defaultTimeWindow = mergeInterval;
    }

    /**
     * Marks the listed active alarms as attached to ownerId through updateMainType, wrapping any
     * failure in BaseException.
     */
    @Override
    public void attach(String[] alarmId, String ownerId) {
        try {
            updateMainType(AlarmInfo.TYPE_ATTACH, ownerId, alarmId);
        } catch(Exception e) {
            throw new BaseException(e);
        } 
    }
    
    /**
     * Appends the conclusion text to the first fetched alarm's content and rewrites the alarm
     * through the light writer; a null content becomes the text null. No event is sent.
     */
    @Override
    public void conclude(String alarmId, String context) {
        AlarmFilterInfo afi = new AlarmFilterInfo();
        afi.setAlarmIds(new String[]{alarmId});
        AlarmInfo[] ai = fecthAlarm(afi);
        if(ai.length > 0) {
            // The label and the context are added after the existing content.
            ai[0].setContent(new StringBuilder(String.valueOf(ai[0].getContent())).append(" 推理:").append(context).toString());
            addAlarmToDB(ai);
        }
    }
    
    @Override
    public AlarmInfo conclude(String[] alarmId, EventInfo event) {
        try {
            // convertEvent folds the event and may match a stored active alarm; the alarm's main
            // type is then set to 1, which replaces any bits set while folding.
            Object[] convertEvents = convertEvent(new EventInfo[]{event});
            AlarmInfo[] alarmInfos = (AlarmInfo[])convertEvents[0];

            // 设置报警主类型
            alarmInfos[0].setMainType(1);

            // Stored first so that the new id exists before the listed alarms point to it as
            // owner, with their main increased by 2.
            addAlarmToDB(alarmInfos);
            updateMainType(2, alarmInfos[0].getId(), alarmId);

            AlarmEventObject eventObject = new AlarmEventObject(getClass().getName(), AlarmEventObject.ADD,
                    alarmInfos);

            // Published as ADD even when the folded alarm matched a stored one.
            DEFAULT_CALLBACK.call(eventObject);
            
            return alarmInfos[0];
        } catch(Exception e) {
            throw new BaseException(e);
        }
    }

	/**
	 * Adds main to each alarm's MAIN value and sets its owner, but only for rows that have no
	 * owner yet, so an alarm keeps its first owner. A main value of 1 is rejected with
	 * IllegalArgumentException.
	 */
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
			// Rows are ordered by main type ascending, then by newest last occurrence.
			sql = "select * from ("+sql+") order by main asc,alarm_lastoccurtime desc";
			// Pages are 1-based. Example: page 2 of size 20 gives pageMax 40 and pageMin 20, which
			// returns rows 21 to 40.
			int pageMax = currentPage*pageSize;
			int pageMin = (currentPage-1)*pageSize;
			sql = "select * from (select alarm.*, rownum as alarm_number from ("+sql+") alarm where rownum <="+pageMax+")" + 
			"where alarm_number >"+pageMin;
			ps = con.prepareStatement(sql);
			ps.setString(1, id);
			rs = ps.executeQuery();
			while (rs.next()) {
				alarms.add(getAlarmInfoByRs(rs));
			}
			rs.close();
		} catch (Exception e) {
			// Errors are logged, and whatever was read so far is returned.
			logger.error("获取告警/及关联告警的信息失败："+e.getMessage());
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}
		return alarms;
	}
	/**
	 * Maps the detail-table columns that getZipedAlarms selects. A null result set gives null, and
	 * a read error leaves a partly filled alarm.
	 */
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
			Timestamp ts = rs.getTimestamp("ALARM_FIRSTOCCURTIME");
			ai.setFirstOccurTime(ts == null ? 0 : ts.getTime());
			ts = rs.getTimestamp("ALARM_LASTOCCURTIME");
			ai.setLastOccurTime(ts == null ? 0 : ts.getTime());
			ai.setMainType(rs.getInt("Main"));
			ai.setMoId(rs.getString("MO_ID"));
			ai.setOwnerId(rs.getString("OWNER_ID"));
			ai.setSource(rs.getString("SOURCE"));
		} catch (Exception e) {
			logger.error("通过数据记录集返回告警对象", e);
		}
		return ai;
	}

	/**
	 * Rewrites the listed columns of the active row with this id; path, dimensions and
	 * acknowledgement fields are left untouched. A zero discharge time is stored as NULL, and a
	 * failure throws BaseException.
	 */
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
			ps.setTimestamp(12, alarmInfo.getDischargeTime() == 0 ? null : new Timestamp(alarmInfo.getDischargeTime()));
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

	/**
	 * Identity of this listener: the class name, @ and the identity hash in hex.
	 */
	public String getId() {
		return this.getClass().getName() + "@"
				+ Integer.toHexString(System.identityHashCode(this));
	}
	
	public void onEvent(EventObject event) {
		// Expects a MapEvent whose moId entry is a String array. Every alarm on those objects is
		// discharged with the system caller.
		String[] moIds = (String[]) ((MapEvent) event).get("moId");
		//删除相关告警
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setMoIds(moIds);
		this.dischargeAlarm(filter, USER_SYSTEM,"对象删除，删除相关"+modeName);
	}

	/**
	 * Accepts only map events whose type entry equals removeMo.
	 */
	public boolean accepts(EventObject event) {
		if (event instanceof MapEvent) {
			MapEvent mapEvent = (MapEvent) event;
			String type = (String) mapEvent.get("type");
			return type != null && type.equals("removeMo");
		}
		return false;
	}
	/**
	 * Links alarms to an existing work order. The work id must already appear on at least one
	 * counted alarm, every selected alarm must exist and none may already carry a work id; then
	 * each is rewritten through updateAlarm. Returns a message, and any exception becomes the
	 * failure message.
	 */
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
    	// Unpaged so that every selected id is fetched.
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
	/**
	 * Removes work ids from the selected alarms, grouped by work id. It refuses when any selected
	 * alarm has no work id, or when the selection covers every alarm counted for a work id.
	 * Example: if work id W is counted on 3 alarms, selecting all 3 is refused, while selecting 2
	 * clears them.
	 */
	@Override
	public String deleteAssociatWorkId(String[] alarmIds){
    
    try{ 
    	
    	if(alarmIds == null || alarmIds.length==0) return "ERROR:没有找到相关"+modeName+"!";
    	AlarmFilterInfo alarmFilter =new AlarmFilterInfo();   	
    	alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
    	alarmFilter.setAlarmIds(alarmIds);
    	AlarmInfo[] infos = fecthAlarm(alarmFilter);
    	HashMap<String, ArrayList<AlarmInfo>> alarmsByWorkId = new HashMap<String, ArrayList<AlarmInfo>>();
    	
    	for(int i =0;i<infos.length;i++)
    	{
    		String workId =infos[i].getWorkId();
    		if( workId==null || "".equals(workId))
    		return "ERROR:选择的"+modeName+"中存在未派单的"+modeName+"，不能撤消!"	;
    		
    		if(alarmsByWorkId.containsKey(infos[i].getWorkId()))
    		{
    				alarmsByWorkId.get(workId).add(infos[i]);
    		}
    		else
    		{
    			ArrayList<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
    			alarms.add(infos[i]);
    			alarmsByWorkId.put(infos[i].getWorkId(),alarms );
    		}
 
    	}
    	
    	// An empty fetch leaves the map empty, which returns the nothing-to-undo message.
    	if(alarmsByWorkId.size()>0)
    	{
    		for(String key:alarmsByWorkId.keySet())
    		{
    			AlarmFilterInfo filterInfo = new AlarmFilterInfo();
    			filterInfo.setWorkId(key);
    			long count = this.countAlarm(filterInfo);
    			if(count ==alarmsByWorkId.get(key).size())
    			{
    				return "ERROR:你不能将工单全部撤消,请至少保留一条!";
    			}
    		}
    		for(String key:alarmsByWorkId.keySet())
    		{
    			for(int i =0;i<alarmsByWorkId.get(key).size();i++)
    			{
    				AlarmInfo alarm = alarmsByWorkId.get(key).get(i);
    				alarm.setWorkId(null);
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
	
	/**
	 * True when none of the ids are found or when any found alarm carries a work id.
	 */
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
    
    
	/**
	 * Like the public fetch, but it can reuse the caller's connection; dischargeAlarmSub passes
	 * its own connection so the fetch shares it.
	 */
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
		// isClose records whether the connection was opened here. A borrowed connection is left
		// open and only the statement is closed.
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
				if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_IGNORE) {
					statement = this
							.buildFilterStatement(con, alarmFilter, 1,
							    "SELECT * FROM "+this._getIgnoreAlarmTable()+" A ", " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",
							    ResultSet.TYPE_SCROLL_INSENSITIVE,
							    ResultSet.CONCUR_READ_ONLY,true);
				} else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_TEST) {
					statement = this
							.buildFilterStatement(con, alarmFilter, 1,
								    "SELECT * FROM "+this._getTestAlarmTable()+" A ", " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",
								    ResultSet.TYPE_SCROLL_INSENSITIVE,
								    ResultSet.CONCUR_READ_ONLY,true);
				}
				else if (alarmFilter.getType() == AlarmInfo.ALARM_TYPE_DETAIL) {
					statement = this
							.buildFilterStatement(con, alarmFilter, 1,
									"SELECT * FROM "+this._getUniteAlarmTable()+" A ", " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",
									ResultSet.TYPE_SCROLL_INSENSITIVE,
									ResultSet.CONCUR_READ_ONLY,true);
				} else {
					if (alarmFilter.getState().intValue() == AlarmInfo.STATE_ACTIVE) {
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
			statement.setFetchSize(MAX_FETCH_SIZE);

			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				AlarmInfo alarm = this.setAlarmInfoFromResultSet(rs,alarmFilter.getType(),alarmFilter.getState());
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

	/**
	 * Derives everything that depends on mode: the name, the logger, the topic, and the define
	 * manager from the Context attribute for alarms or forecasts. A define manager set earlier
	 * through its setter is overwritten here.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		this.modeName = this.mode == AlarmInfo.MODE_ALARM ? AlarmInfo.MODE_NAME_ALARM : AlarmInfo.MODE_NAME_FORECAST;
		this.logger = LogFactory.getLog(this.getClass());
		this.modeTopic = this.mode == AlarmInfo.MODE_ALARM ? AlarmInfo.MODE_TOPIC_ALARM : AlarmInfo.MODE_TOPIC_FORECAST;
		this.alarmDefineManager =  (AlarmDefineManager) Context.getContext().getAttribute(this.mode == AlarmInfo.MODE_ALARM ? "alarmDefineManager" : "forecastDefineManager");
	}

	/**
	 * Table names come in pairs chosen by mode; the methods below follow the same rule.
	 */
	protected String _getActiveAlarmTable() {
		return mode == AlarmInfo.MODE_ALARM ? "SYSM_RD_ALARM" : "SYSM_RD_FCT";
	}

	protected String _getHistoryAlarmTable() {
		return mode == AlarmInfo.MODE_ALARM ? "SYSM_RD_ALARM_HIS" : "SYSM_RD_FCT_HIS";
	}
	
	protected String _getUniteAlarmTable() {
		return mode == AlarmInfo.MODE_ALARM ? "SYSM_RD_ALARM_DETAIL" : "SYSM_RD_FCT_DETAIL";
	}
	protected String _getIgnoreAlarmTable() {
		return mode == AlarmInfo.MODE_ALARM ? "SYSM_RD_ALARM_IGNORE" : "SYSM_RD_FCT_IGNORE";
	}
	protected String _getTestAlarmTable() {
		return mode == AlarmInfo.MODE_ALARM ? "SYSM_TD_ALARM" : "SYSM_TD_FCT";
	}
	protected String _getNormalAlarmTable(){
		return mode == AlarmInfo.MODE_ALARM ? "VW_SYSM_ALARM_NORMAL" : "VW_SYSM_FCT_NORMAL";
	}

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
	 * Writes the acknowledgement fields to the active table for active alarms and to the history
	 * table otherwise; errors propagate to the caller.
	 */
	private void _setAlarmAckStatus(AlarmInfo alarm) throws Exception {
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = source.getConnection();
			// sql
			String sql = new StringBuilder(
					"update ")
					.append((alarm.getState() == AlarmInfo.STATE_ACTIVE) ? this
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

	/**
	 * Confirms without comment, removal or forced repeat.
	 */
	@Override
	public int[] confirmAlarm(String[] alarmIds, int ackStatus, String userID) {
		return this.confirmAlarm(alarmIds, ackStatus, null, false, false,
				userID);
	}

	/**
	 * Confirms without forcing a repeat.
	 */
	@Override
	public int[] confirmAlarm(String[] alarmIds, int ackStatus,
			String ackComment, boolean doRemove, String userID) {
		return this.confirmAlarm(alarmIds, ackStatus, ackComment, doRemove,
				false, userID);
	}

	/**
	 * Sets the acknowledgement status on the given alarms. It looks first with the default filter,
	 * then with the inactive state when not all ids were found. Returns {requested ids, confirmed
	 * alarms}. Example: three ids, where one already has the target status and repeatConfirm is
	 * off, give {3, 2}.
	 */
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
		// Unpaged so that all ids can be found; the same filter is reused for the history lookup
		// with only its state changed.
		filter.setLength(new Integer(Integer.MAX_VALUE));

		AlarmInfo[] alarms = null;

		// 先查活动的告警
		AlarmInfo[] activeAlarms = this.fecthAlarm(filter);
		if (activeAlarms == null || activeAlarms.length < alarmIds.length) {
			// 从活动的里面没有查全。
			// 再查历史的告警
			filter.setState(AlarmInfo.STATE_INACTIVE);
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
				// The copy from before the change travels with the alarm as its main alarm info,
				// for event listeners.
				info.setMainAlarmInfo(oldInfo);

				// 记录原来的确认状态
				int oldAckStatus = info.getAckStatus();

				// 当确认方式不一样，才去确认
				if (repeatConfirm || oldAckStatus != ackStatus) {

					// An alarm with the missed status can only be confirmed as missed again; any
					// other target skips it.
					if (oldAckStatus == AlarmInfo.ACK_STATUS_MISS && ackStatus != AlarmInfo.ACK_STATUS_MISS) {
						// 原状态为3时，只允许确认为3，否则忽略。
						continue;
					}

					info.setAckStatus(ackStatus);
					info.setAckPerson(userID);
					// The first ack time is set only when the alarm was never acknowledged.
					if (info.getAckTime() == 0) {
						info.setFirstAckTime(System.currentTimeMillis());
					}
					info.setAckTime(System.currentTimeMillis());
					info.setAckComment(ackComment);

					try {
						// Each alarm is written on its own. A failure is logged, and that alarm is
						// left out of the count, the tracks and the event.
						this._setAlarmAckStatus(info);

						infoList.add(info);

						oldAckStatusList.add(Integer.valueOf(oldAckStatus));

						count++;

						// Confirming as invalid with doRemove discharges an active alarm; a failed
						// discharge is only logged.
						if (AlarmInfo.ACK_STATUS_ACK_NO == ackStatus) {
							// 设置为确认无效。
							if (info.getState() == AlarmInfo.STATE_ACTIVE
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
					trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_ACK_STATUS);
					String remark = this.modeName + "确认，操作人：" + userID;
					if (ackComment != null && ackComment.length() > 0) {
						remark += "，备注说明：" + ackComment;
					}
					// Remarks are capped through AlarmUtil.trim at 4000.
					trackInfo.setRemark(AlarmUtil.trim(remark, 4000));

					// Statuses map to track operations; any status other than the three named ones
					// records the miss operation.
					switch (alarmInfo.getAckStatus()) {
					case AlarmInfo.ACK_STATUS_NOT_ACK:
						trackInfo.setOperation(AlarmTrackInfo.OP_ACK_STATUS_NOT_ACK);
						break;
					case AlarmInfo.ACK_STATUS_ACK_YES:
						trackInfo.setOperation(AlarmTrackInfo.OP_ACK_STATUS_YES);
						break;
					case AlarmInfo.ACK_STATUS_ACK_NO:
						trackInfo.setOperation(AlarmTrackInfo.OP_ACK_STATUS_NO);
						break;
					default:
						trackInfo.setOperation(AlarmTrackInfo.OP_ACK_STATUS_MISS);
						break;
					}

					trackInfo.setOperatorId(userID);
					trackList.add(trackInfo);

					alarmInfo.addTrack(trackInfo);

					// Business log entries are skipped for the system caller, and failures there
					// are only logged.
					if (!USER_SYSTEM.equals(userID)) {
						try {
							businessLogger
									.log(
											LOG_TYPE,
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

				alarmTrackManager.saveAlarmTrack(trackList);

				AlarmEventObject eventObject = new AlarmEventObject(this
						.getClass().getName(), AlarmEventObject.CONFIRM,
						infoList.toArray(new AlarmInfo[infoList.size()]));
				// One CONFIRM event covers all confirmed alarms and goes through the default
				// callback.
				DEFAULT_CALLBACK.call(eventObject);
			}
		}

		return new int[] { alarmIds.length, count };
	}

	/**
	 * Changes one alarm's current grade by hand. An unknown id returns false, and an unchanged
	 * grade is logged and returns true without writing. Otherwise the active row is updated, a
	 * track is saved, and UPDATE_DETAIL with [old, new] followed by UPDATE with the new alarm are
	 * published; any exception returns false.
	 */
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

		AlarmInfo alarmInfo = alarms[0];
		int oldGrade = alarmInfo.getCurrentGrade();

		if (oldGrade == newGrade) {
			logger.error(this.modeName + "新级别与旧级别一致,级别:" + newGrade);
			return true;
		}

		try {
			AlarmInfo oldAlarmInfo = AlarmInfo.copy(alarmInfo);

			alarmInfo.setCurrentGrade(newGrade);

			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setAlarmId(alarmId);
			trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_GRADE);
			trackInfo.setOldValue(String.valueOf(oldGrade));
			trackInfo.setNewValue(String.valueOf(newGrade));
			trackInfo.setRecordTime(new Date());
			trackInfo.setOperation(AlarmTrackInfo.OP_GRADE_REDEFINE_MANUAL);
			trackInfo.setOperatorId(operatorId);
			trackInfo.setRemark(this.modeName + "人工升降级,操作人:" + operatorId);

			// 加轨迹对象
			alarmInfo.addTrack(trackInfo);

			// 更新级别，保存轨迹
			this._setAlarmCurrentGrade(alarmInfo);

			// Saved after the grade write, so a failed write leaves no track.
			alarmTrackManager.saveAlarmTrack(trackInfo);

			if (!USER_SYSTEM.equals(operatorId)) {
				try {
					businessLogger.log(LOG_TYPE, alarmId, this.modeName + "人工升降级, 原级别:"
							+ oldGrade + ", 新级别:" + newGrade);
				} catch (Exception e) {
					logger.error(this.modeName + "人工升降级记录操作日志失败："
							+ e.getMessage(), e);
				}
			}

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
					.getName(), AlarmEventObject.UPDATE_DETAIL, eventMessage);
			DEFAULT_CALLBACK.call(eventObject);

			if (logger.isInfoEnabled()) {
				logger
						.info(new StringBuilder("[人工升降级] ")
								.append("发送类型为[UPDATE]的").append(this.modeName)
								.append("信息： ").append(alarmInfo.getId())
								.toString());
			}

			// The UPDATE event carries the old copy as main alarm info, which is set only after
			// UPDATE_DETAIL has gone out.
			alarmInfo.setMainAlarmInfo(oldAlarmInfo);

			eventObject = new AlarmEventObject(this.getClass().getName(),
					AlarmEventObject.UPDATE, new AlarmInfo[] { alarmInfo });
			DEFAULT_CALLBACK.call(eventObject);

			return true;
		} catch (Exception e) {
			logger.error("人工升降级失败:" + e.getMessage(), e);
		}

		return false;
	}

	/**
	 * Returns {requested, changed}; ids whose grade already matched count as changed.
	 */
	@Override
	public int[] redefineAlarm(String[] alarmIds, int newGrade, String operatorId) {
		if (alarmIds == null || alarmIds.length == 0) {
			return new int[2];
		}

		int successCount = 0;
		for (int i = 0; i < alarmIds.length; i++) {
			successCount += redefineAlarm(alarmIds[i], newGrade, operatorId) ? 1
					: 0;
		}

		return new int[] { alarmIds.length, successCount };
	}

	/**
	 * Example: {a, b} joined with ; gives a;b, and null or empty input gives the empty string.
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
		// Attaches independent alarms to a main alarm. Candidates that are not of single category
		// are dropped, and the target must be of main or single category; a single target becomes
		// main. All category and owner changes on the active table form one transaction, after
		// which tracks are saved and a MERGE event is sent. Returns the number of alarms attached,
		// or 0 on any refusal or failure.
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
		for (int i = 0; i < alarms.length; i++) {
			if (alarms[i].getCategory() == AlarmInfo.ALARM_CATEGORY_SINGLE) {
				alarmList.add(alarms[i]);
			}
		}

		if (alarmList.size() == 0) {
			logger.error("准从" + this.modeName + "不是独立告警");
			return 0;
		}

		// Taken before the main alarm may join the list, so the return value counts only the
		// attached alarms.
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
		if (mainAlarm.getCategory() != AlarmInfo.ALARM_CATEGORY_MAIN
				&& mainAlarm.getCategory() != AlarmInfo.ALARM_CATEGORY_SINGLE) {
			logger.error("准主" + this.modeName + "不是独立或主" + this.modeName + ", ID:"
					+ mainAlarmId);
			return 0;
		}

		PreparedStatement ps = null;
		Connection con = null;

		try {
			// 取数据库连接
			con = source.getConnection();

			// Manual commit, so the attach updates and the main update succeed or roll back
			// together.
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
				info.setCategory(AlarmInfo.ALARM_CATEGORY_ATTACH);

				ps.setString(1, mainAlarmId);
				ps.setInt(2, AlarmInfo.ALARM_CATEGORY_ATTACH);
				ps.setString(3, info.getId());
				ps.addBatch();
			}

			// A single target becomes main with no owner, in the same batch.
			if (mainAlarm.getCategory() == AlarmInfo.ALARM_CATEGORY_SINGLE) {
				mainAlarm.setCategory(AlarmInfo.ALARM_CATEGORY_MAIN);
				alarmList.add(mainAlarm);

				ps.setString(1, null);
				ps.setInt(2, AlarmInfo.ALARM_CATEGORY_MAIN);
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
				trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_CATEGORY);
				int category = alarmInfo.getCategory();
				// Tracks record 0 as the old value and the new category as the new value; the
				// operation is attach or main according to the category.
				trackInfo.setOldValue(String
						.valueOf(0));
				// 对于独立，要从归由其它告警来
				trackInfo.setNewValue(String.valueOf(category));
				trackInfo
						.setOperation(category == AlarmInfo.ALARM_CATEGORY_ATTACH ? AlarmTrackInfo.OP_MERGE_ATTACH
								: AlarmTrackInfo.OP_MERGE_MAIN);
				trackInfo.setOperatorId(operator);
				trackInfo.setRemark(this.modeName + "归并，操作人："
						+ operator + "。");

				trackList.add(trackInfo);
				alarmInfo.addTrack(trackInfo);
			}

			alarmTrackManager.saveAlarmTrack(trackList);

			AlarmEventObject eventObject = new AlarmEventObject(this.getClass()
					.getName(), AlarmEventObject.MERGE, alarmList
					.toArray(new AlarmInfo[alarmList.size()]));
			DEFAULT_CALLBACK.call(eventObject);

			return size;
		} catch (Exception e) {
			logger.error("归并操作更新数据库失败：" + e.getMessage(), e);
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) {
				logger.error("归并操作更新数据库回退失败：" + e1.getMessage(), e1);
			}
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		return 0;
	}

        /**
         * Detaches alarms from a main alarm across the active and history tables. The main alarm
         * is looked up first with the default filter, then in history, and must be of main
         * category; only candidates in the attach category are detached. If no attached alarms
         * remain in either table afterwards, the main alarm reverts to single. Returns the number
         * detached, or 0.
         */
        @Override
        public int unmergeAlarm(String[] attachAlarmIds, String mainAlarmId,
                String operator) {
            
            logger.debug(this.modeName + "归并撤销, 主ID:" + mainAlarmId + ", 从ID:" + _join(attachAlarmIds,";") + ", 操作人:" + operator);
        	
            AlarmInfo mainAlarm = null;
            AlarmFilterInfo filter = new AlarmFilterInfo();
            filter.setLength(new Integer(Integer.MAX_VALUE));
            filter.setAlarmIds(new String[]{mainAlarmId});
            AlarmInfo[] alarms = fecthAlarm(filter);
            if(alarms != null && alarms.length > 0)
                mainAlarm = alarms[0];
            else {
            	filter = new AlarmFilterInfo();
                filter.setState(AlarmInfo.STATE_INACTIVE);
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
            
            if(mainAlarm.getCategory() != AlarmInfo.ALARM_CATEGORY_MAIN) {
                logger.error("主" + this.modeName + "类别不正确, ID:" + mainAlarmId + ", 类别:" + mainAlarm.getCategory());
                
                return 0;
            }

            List<AlarmInfo> activeAlarmList = new ArrayList<AlarmInfo>();
            List<AlarmInfo> hisAlarmList = new ArrayList<AlarmInfo>();
            
            filter = new AlarmFilterInfo();
            filter.setLength(new Integer(Integer.MAX_VALUE));
            filter.setAlarmIds(attachAlarmIds);
            // Candidates are collected from both tables, so an id found in each table is handled
            // in each.
            alarms = fecthAlarm(filter);
            if(alarms != null) {
            	for(int i=0; i<alarms.length; i++) {
                    if(alarms[i].getCategory() == AlarmInfo.ALARM_CATEGORY_ATTACH) {
                        activeAlarmList.add(alarms[i]);
                    }
            	}
            }

            filter = new AlarmFilterInfo();
            filter.setLength(new Integer(Integer.MAX_VALUE));
            filter.setAlarmIds(attachAlarmIds);
            filter.setState(AlarmInfo.STATE_INACTIVE);
            alarms = fecthAlarm(filter);
            if(alarms != null) {
            	for(int i=0; i<alarms.length; i++) {
                    if(alarms[i].getCategory() == AlarmInfo.ALARM_CATEGORY_ATTACH) {
                        hisAlarmList.add(alarms[i]);
                    }
            	}
            }
            
            if(activeAlarmList.size() == 0 && hisAlarmList.size() == 0) {
            	return 0;
            }

            Connection con = null;
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                // All updates and the remaining-count check run in one transaction.
                con = source.getConnection();
                // 开始事务
                con.setAutoCommit(false);
                
                String sql;
                AlarmInfo info;
                AlarmTrackInfo trackInfo;
                
                List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();

                if (activeAlarmList.size() > 0) {
                    sql = "update " + this._getActiveAlarmTable() + " t set t.owner_id=null,t.category=? where t.alarm_id=?";
                    ps = con.prepareStatement(sql);

                    for (int i=0;i<activeAlarmList.size();i++) {
                        info = activeAlarmList.get(i);
                        info.setCategory(AlarmInfo.ALARM_CATEGORY_SINGLE);
                        info.setOwnerId(null);

                        ps.setInt(1,AlarmInfo.ALARM_CATEGORY_SINGLE);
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
                        info = hisAlarmList.get(i);
                        info.setCategory(AlarmInfo.ALARM_CATEGORY_SINGLE);
                        info.setOwnerId(null);

                        ps.setInt(1,AlarmInfo.ALARM_CATEGORY_SINGLE);
                        ps.setString(2,info.getId());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                    ps.close();
                    alarmList.addAll(hisAlarmList);
                }
                
                long count = 0;
                
                // Counts the leftovers owned by the main alarm in both tables after the detaching
                // updates, inside the same transaction.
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
                
                if(count == 0) {
                    // The main alarm's table follows its state.
                    sql = "update " + (mainAlarm.getState()==AlarmInfo.STATE_ACTIVE?this._getActiveAlarmTable():this._getHistoryAlarmTable()) + " t set t.category=? where t.alarm_id=?";
                    ps = con.prepareStatement(sql);
                    ps.setInt(1,AlarmInfo.ALARM_CATEGORY_SINGLE);
                    ps.setString(2,mainAlarmId);
                    ps.executeUpdate();
                    mainAlarm.setCategory(AlarmInfo.ALARM_CATEGORY_SINGLE);
                    alarmList.add(mainAlarm);
                }

                con.commit();

                // 加入轨迹保存
                List<AlarmTrackInfo> list = new ArrayList<AlarmTrackInfo>();
                String remark;
                for(int i=0; i<alarmList.size(); i++) {
                    AlarmInfo alarmInfo = alarmList.get(i);

                    trackInfo = new AlarmTrackInfo();
                    trackInfo.setAlarmId(alarmInfo.getId());
                    trackInfo.setDetailId(mainAlarmId);
                    trackInfo.setRecordTime(new Date());
                    trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_CATEGORY);
                    // The old value is 1 for the main alarm and 0 for the detached ones; the new
                    // value is always 0.
                    trackInfo.setOldValue(String.valueOf(alarmInfo.getId().equals(mainAlarmId)?1:0));
                    trackInfo.setNewValue(String.valueOf(0));
                    trackInfo.setOperation(AlarmTrackInfo.OP_MERGE_SINGLE);
                    trackInfo.setOperatorId(operator);
                    remark = this.modeName + "归并撤销，操作人：" + operator + "。";
                    trackInfo.setRemark(remark);

                    list.add(trackInfo);

                    alarmInfo.addTrack(trackInfo);
                }
                this.alarmTrackManager.saveAlarmTrack(list);

                AlarmEventObject eventObject = new AlarmEventObject(this
                        .getClass().getName(), AlarmEventObject.MERGE,
                        alarmList.toArray(new AlarmInfo[alarmList.size()]));
                DEFAULT_CALLBACK.call(eventObject);

                return activeAlarmList.size() + hisAlarmList.size();
            } catch (Exception e) {
                logger.error("撤销归并操作更新数据库失败：" + e.getMessage(), e);
                try {
                    if (con != null) {
                        con.rollback();
                    }
                    return 0;
                } catch (SQLException e1) {
                    logger.error("撤销归并操作更新数据库回退失败：" + e1.getMessage(), e1);
                    return 0;
                }
            } finally {
                BeanUtil.closeResource(ps, con);
            }
        }

        /**
         * Looks with the default filter first, then in history; returns null when neither has the
         * alarm.
         */
        @Override
        public AlarmInfo getAlarmById(String alarmId) {
            AlarmInfo alarm = null;
            AlarmFilterInfo filter = new AlarmFilterInfo();
            filter.setLength(new Integer(Integer.MAX_VALUE));
            filter.setAlarmIds(new String[]{alarmId});
            AlarmInfo[] alarms = fecthAlarm(filter);

            if(alarms == null || alarms.length == 0) {
                filter = new AlarmFilterInfo();
                filter.setLength(new Integer(Integer.MAX_VALUE));
                filter.setState(AlarmInfo.STATE_INACTIVE);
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
         * Gathers the attached alarms from the default query and from history, sorted newest first
         * by AlarmComparator; returns null when there are none.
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
            alarmFilter.setState(AlarmInfo.STATE_INACTIVE);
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
            // Moves active ignore-type alarms back to normal. Each is re-run through the define
            // strategy without united events, and null results are dropped. The survivors are
            // moved in one transaction, get a recover track at the front of their track list and
            // are published as ADD. Returns null when nothing is given, found, kept or moved.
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
            
            AlarmFilterInfo filter = new AlarmFilterInfo();
            filter.setType(AlarmInfo.ALARM_TYPE_IGNORE);
            filter.setAlarmIds(alarmIds);
            filter.setState(AlarmInfo.STATE_ACTIVE);
            filter.setLength(Integer.MAX_VALUE);
            AlarmInfo[] alarms = this.fecthAlarm(filter);
            
            if(alarms==null || alarms.length==0)
                return null;
            
            List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
            for(int i=0; i<alarms.length; i++) {
                alarms[i].setType(AlarmInfo.ALARM_TYPE_NORMAL);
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
        			trackInfo.setOperation(AlarmTrackInfo.OP_IGNORE_RECOVER);
        			trackInfo.setOperatorId(operator);
        			trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_TYPE);
        			trackInfo.setOldValue(String.valueOf(1));
        			trackInfo.setNewValue(String.valueOf(0));
        			trackInfo.setRemark("过滤" + this.modeName + "恢复，操作人：" + operator + "。");
                    newAlarms[i].getTrackList().add(0,trackInfo);

                    // Each alarm's whole track list is saved, including whatever tracks it already
                    // held.
                    this.alarmTrackManager.saveAlarmTrack(newAlarms[i].getTrackList());
        		}

                AlarmEventObject eventObject = new AlarmEventObject(this
                        .getClass().getName(), AlarmEventObject.ADD, newAlarms);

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
         * Inserts the alarms into the active table under their existing ids and deletes them from
         * the ignore table, in one transaction. The insert has 19 fixed columns, without first
         * receive time, MO_STATE or extend columns, so dimensions start at 20 and ALARM_ID follows
         * them. Receive time is set to now.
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
                insertSql.append(" insert into " + this._getActiveAlarmTable() + "( ");
                insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,   ");
                insertSql.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME, ");
                insertSql.append(" ALARM_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID, MAIN,");
                insertSql.append(" CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO, PATH ,MO_TYPE,TYPE_PATH ");
                if(moDimensions != null && moDimensions.length > 0) {
                    for(int j = 0; j < moDimensions.length; j++) {
                        insertSql.append(",MO_DIMENSION" + String.valueOf(j)).append(",DIMENSION_PATH" + String.valueOf(j));
                    }
                }
                insertSql.append(" ,ALARM_ID )");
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
                    ps.setTimestamp(9,new Timestamp(System.currentTimeMillis()));
                    ps.setInt(10,alarm.getCount());
                    ps.setInt(11,alarm.getState());
                    ps.setString(12, alarm.getCaseId());
                    ps.setInt(13, alarm.getMainType());
                    ps.setString(14, alarm.getCreatorId());
                    ps.setInt(15, alarm.getCreatorType());
                    ps.setString(16, alarm.getAdditionalInfoString());
                    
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
                            ps.setString(20+j*2,moDimensionValues.get(moDimensions[j].getId()));
                            ps.setString(20+j*2+1,moDimensionPaths.get(moDimensions[j].getId()));
                        }
                    }
                    ps.setString(20+(moDimensions == null ? 0 : moDimensions.length*2), alarm.getId());

                    ps.addBatch();
                }
                ps.executeBatch();
                ps.close();
                
                // Deletion runs only after every insert succeeded; a failure rolls both steps back
                // and returns false.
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
                    if (con != null) {
                        con.rollback();
                    }
                    return false;
                } catch (SQLException e1) {
                    logger.error("过滤告警恢复，数据库回退失败："
                        + e1.getMessage(), e1);
                    return false;
                }
            } finally {
                BeanUtil.closeResource(ps, con);
            }
        }

	/**
	 * Records a forwarded work order on one alarm. Empty ids return null, as do an unknown alarm
	 * and a failed update. On success a TRANSMIT event carries the alarm, with its previous copy
	 * as main alarm info.
	 */
	@Override
	public AlarmInfo updateAlarmWorkInfo(String alarmId, String workId,
			String workStatus) {
		if (alarmId == null || alarmId.length() == 0) return null;
		if (workId == null || workId.length() == 0) return null;
		// The alarm is found with the default filter or in history, and its state then decides
		// which table is updated.
		AlarmInfo alarmInfo = getAlarmById(alarmId);
		if (alarmInfo == null) {
			return null;
		}
		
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
				.append(alarmInfo.getState() == AlarmInfo.STATE_ACTIVE ? _getActiveAlarmTable() : _getHistoryAlarmTable())
				.append(" set work_id=?, work_status=? where alarm_id=?");
			ps = con.prepareStatement(sqlBuilder.toString());
			ps.setString(1, workId);
			ps.setString(2, workStatus);
			ps.setString(3, alarmId);
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("更新告警的前转工单信息，更新数据库失败：" + e.getMessage(), e);
			alarmInfo = null;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		if (alarmInfo != null) {
			AlarmEventObject eventObject = new AlarmEventObject(this.getClass().getName(), AlarmEventObject.TRANSMIT, new AlarmInfo[] {alarmInfo});
			DEFAULT_CALLBACK.call(eventObject);
		}
		return alarmInfo;
	}
	
	/**
	 * 从数据库加载告警刷新参数
	 */
	public void loadAlarmRefreshParam() {
		// Replaces the whole map under its lock with one entry per row, keyed by user id;
		// SHOW_COUNT_DOWN equal to 1 means true. A failure is logged, and if it happens while rows
		// are being read, the map keeps only the rows read so far.
		logger.debug("加载告警刷新参数...");
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = source.getConnection();

			String sql = "select * from SYSM_CD_ALARM_REFRESH t";
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			synchronized (refreshMap) {
				refreshMap.clear();
				while (rs.next()) {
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
		// An empty user id gives null, as does a user with no entry when no * entry exists either.
		if (userId == null || userId.length() == 0) return null;
		synchronized (refreshMap) {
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
		// Needs a non-empty user id and a positive count. The lock covers both the database write
		// and the map update, and the map changes only after the write succeeded; update or insert
		// is chosen by whether the map already knows the user.
		if (userId == null || userId.length() == 0) {
			logger.error("设置告警刷新参数失败，用户名为空");
			return false;
		}
		if (count <= 0) {
			logger.error("设置告警刷新参数失败，周期小于等于零");
			return false;
		}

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

	/**
	 * Stores a manually registered missed alarm. The object must exist and be enabled or in state
	 * MO_STATE_4; path, type path and dimensions are filled from it, the content is trimmed to
	 * 4000 and the grade must not be negative. The alarm is stored with one detail copy, published
	 * as ADD with the SMS and transmit flags, and confirmed with the missed status. Returns a
	 * message, and any exception becomes the failure message.
	 */
	@Override
	public String registerMissAlarm(AlarmInfo alarmInfo, String userId, String ackComment, boolean doSendSMS, boolean doTransmit) {
		if (alarmInfo == null) return "登记漏" + modeName + "失败：告警为空";
		MoInfo mo = manager.findMoById(alarmInfo.getMoId());
		if (mo == null) return "登记漏" + modeName + "失败：找不到监控对象";
		
		if (!mo.isEnable() && !MO_STATE_4.equals(mo.getState())) {
			return "登记漏" + modeName + "失败：监控对象状态非正常，对象状态为" + mo.getState();
		}
		
		alarmInfo.setPath(mo.getDotPath());

		alarmInfo.setTypePath(mo.getTypePathToString());
		
		MoDimension[] moDimensions = manager.getMoDimensions();
		if (moDimensions != null && moDimensions.length > 0) {
			Map<String, String> moDimensionValues = new HashMap<String, String>();
			Map<String, String> moDimensionPaths = new HashMap<String, String>();
			for (int i = 0; i < moDimensions.length; i++) {
				String dimensionPath = "";
				if (mo.getDimensionPathToString(moDimensions[i].getId()) != null) {
					dimensionPath = mo.getDimensionPathToString(moDimensions[i]
							.getId());
				}
				moDimensionPaths.put(moDimensions[i].getId(), dimensionPath);

				String dimensionValue = "";
				// A dimension value joins the attribute values that are present with semicolons.
				// Example: with attributes a and b where only b is set, the value is b's value;
				// with both set, it is a's value, a semicolon, then b's value.
				String[] attrs = moDimensions[i].getAttributes();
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

		alarmInfo.setContent(AlarmUtil.trim(alarmInfo.getContent(), 4000));
		if (alarmInfo.getCurrentGrade() < 0) {
			return "登记漏" + modeName + "失败：告警级别错误 " + alarmInfo.getCurrentGrade();
		}

		alarmInfo.setProcessDuration(new ProcessDuration());
		// Process point 60 marks the registration time as the start of handling.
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
			// The detail copy gets its own id, so its row is distinct from the alarm's; the track
			// points at that copy.
			AlarmInfo detailAlarm = AlarmInfo.copy(alarmInfo);
			detailAlarm.setId(_generateAlarmId());
			list.add(detailAlarm);
			map.put(alarmInfo, list);
			
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setRecordTime(new Date());
			trackInfo.setDetailId(detailAlarm.getId());
			trackInfo.setOperation(AlarmTrackInfo.OP_ALERT_BY_REGISTER_MISS);
			trackInfo.setOperatorId(userId);
			trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_GRADE);
			trackInfo.setOldValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setNewValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setRemark("漏" + modeName + "登记，操作人：" + userId + "。");
			alarmInfo.getTrackList().add(trackInfo);
			
			long beginTimeTODB = System.currentTimeMillis();
			// Written through the full writer with the default callback, so a normal alarm without
			// an id is inserted with a new id.
			addAlarmToDB(alarmInfos, map);
			long endTimeTODB = System.currentTimeMillis();
			
			updateAlarmProcessDuration(alarmInfos, map, beginTimeTODB, endTimeTODB);

			AlarmEventObject eventObject = new AlarmEventObject(this.getClass().getName(), AlarmEventObject.ADD, alarmInfos);
			eventObject.setDoSendSMS(doSendSMS);
			eventObject.setDoTransmit(doTransmit);
			logger.info("发送类型为[ADD]的" + modeName + "信息： " + alarmInfo.getId() + ", [doSendSMS]:" + doSendSMS + ", [doTransmit]:" + doTransmit);
			DEFAULT_CALLBACK.call(eventObject);

			// repeatConfirm is on, so the missed status is written even if the alarm already had
			// it.
			confirmAlarm(new String[] {alarmInfo.getId()}, AlarmInfo.ACK_STATUS_MISS, ackComment, false, true, userId);
			return "登记漏" + modeName + "成功";
		}
		catch (Exception e) {
			String message = "登记漏" + modeName + "失败：" + e.getMessage();
			logger.error(message, e);
			return message;
		}
	}

	/**
	 * Edits a missed alarm that has not been cleared. A copy of the stored alarm takes the
	 * editable fields from the argument, its count rises by one and it keeps the stored id, so the
	 * writer updates the row. An UPDATE event goes out, plus UPDATE_DETAIL with [old, new] when
	 * the grade changed, and then the alarm is confirmed as missed.
	 */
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
		if (oldAlarmInfo.getState() == AlarmInfo.STATE_DISCHARGE) {
			return "修改漏" + modeName + "失败：告警已清除";
		}
		
		AlarmInfo newAlarmInfo = AlarmInfo.copy(oldAlarmInfo);
		newAlarmInfo.setCode(alarmInfo.getCode());
		newAlarmInfo.setSource(alarmInfo.getSource());
		newAlarmInfo.setContent(alarmInfo.getContent());
		newAlarmInfo.setCurrentGrade(alarmInfo.getCurrentGrade());
		newAlarmInfo.setOriginalGrade(alarmInfo.getOriginalGrade());
		newAlarmInfo.setFirstOccurTime(alarmInfo.getFirstOccurTime());
		newAlarmInfo.setLastOccurTime(alarmInfo.getLastOccurTime());
		// Each edit counts as one more occurrence.
		newAlarmInfo.setCount(newAlarmInfo.getCount() + 1);
		newAlarmInfo.setCaseId(alarmInfo.getCaseId());
		newAlarmInfo.setMainAlarmInfo(oldAlarmInfo);
		alarmInfo = newAlarmInfo;
		
		MoInfo mo = manager.findMoById(alarmInfo.getMoId());
		if (mo == null) return "登记漏" + modeName + "失败：找不到监控对象";
		
		if (!mo.isEnable() && !MO_STATE_4.equals(mo.getState())) {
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
		    // Extend values are set as for an update.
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
			trackInfo.setOperation(AlarmTrackInfo.OP_ALERT_BY_REGISTER_MISS);
			trackInfo.setOperatorId(userId);
			trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_GRADE);
			trackInfo.setOldValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setNewValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setRemark("漏" + modeName + "修改，操作人：" + userId + "。");
			alarmInfo.getTrackList().add(trackInfo);
			
			long beginTimeTODB = System.currentTimeMillis();
			addAlarmToDB(alarmInfos, map);
			long endTimeTODB = System.currentTimeMillis();

			updateAlarmProcessDuration(alarmInfos, map, beginTimeTODB, endTimeTODB);

			AlarmEventObject eventObject = new AlarmEventObject(this.getClass().getName(), AlarmEventObject.UPDATE, alarmInfos);
			eventObject.setDoSendSMS(doSendSMS);
			eventObject.setDoTransmit(doTransmit);
			logger.info("发送类型为[UPDATE]的" + modeName + "信息： " + alarmInfo.getId() + ", [doSendSMS]:" + doSendSMS + ", [doTransmit]:" + doTransmit);
			DEFAULT_CALLBACK.call(eventObject);

			if (alarmInfo.getCurrentGrade() != oldAlarmInfo.getCurrentGrade()) {
				Object eventMessage = new AlarmInfo[] {oldAlarmInfo, alarmInfo};
				eventObject = new AlarmEventObject(this.getClass().getName(), AlarmEventObject.UPDATE_DETAIL, eventMessage);
				eventObject.setDoSendSMS(doSendSMS);
				eventObject.setDoTransmit(doTransmit);
				logger.info("发送[UPDATE_DETAIL]" + modeName + "信息： " + alarmId + "  [oldGrade]:" + oldAlarmInfo.getCurrentGrade() +
						", [newGrade]:" + alarmInfo.getCurrentGrade() + ", [doSendSMS]:" + doSendSMS + ", [doTransmit]:" + doTransmit);
				DEFAULT_CALLBACK.call(eventObject);
			}

			confirmAlarm(new String[] {alarmInfo.getId()}, AlarmInfo.ACK_STATUS_MISS, ackComment, false, true, userId);
			return "修改漏" + modeName + "成功";
		}
		catch (Exception e) {
			String message = "修改漏" + modeName + "失败：" + e.getMessage();
			logger.error(message, e);
			return message;
		}
	}

	/**
	 * <p>Description: anonymous SQL statement insert action</p>
	 */
	public interface InsertStatementAction {
		/**
		 * Binds one value; buildFilterStatement calls it with placeholder index beginIndex plus
		 * the binder's position in the list.
		 */
		public void insert(PreparedStatement pst, int idx) throws SQLException;
	}
	
	/**
	 * Deletes the alarm row from the active or history table according to its state, logs the
	 * business action and publishes REMOVE with SMS and transmit turned off. Returns a message,
	 * and any failure becomes the failure message.
	 */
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
			ps = con.prepareStatement("delete from " +
					(oldAlarmInfo.getState() == AlarmInfo.STATE_ACTIVE ? _getActiveAlarmTable() : _getHistoryAlarmTable()) +
					" where alarm_id=?");
			ps.setString(1, alarmId);
			ps.executeUpdate();
			//记录业务日志
			try{
				this.businessLogger.log(LOG_TYPE, alarmId, "撤销漏"+modeName);
			}catch(Exception e){
				logger.error("撤销漏"+modeName+"记录操作日志失败："+e.getMessage(), e);
			}

			AlarmEventObject eventObject = new AlarmEventObject(this.getClass().getName(),
					AlarmEventObject.REMOVE, 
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
    	// The seven placeholders follow the order in which _addToUpdateAlarmProcessDurationBatch
    	// binds them, with ALARM_ID last.
    	String table=null;
    	if(type==AlarmInfo.ALARM_TYPE_NORMAL)
    		table=this._getActiveAlarmTable();
    	else if(type==AlarmInfo.ALARM_TYPE_IGNORE)
    		table=this._getIgnoreAlarmTable();
    	else if(type==AlarmInfo.ALARM_TYPE_DETAIL)
    		table=this._getUniteAlarmTable();
    	else if(type==AlarmInfo.ALARM_TYPE_TEST)
    		table=this._getTestAlarmTable();
    	
		StringBuffer updateSql = new StringBuffer();
		updateSql.append(" update ").append(table).append(" set");
		updateSql.append(" DURATION_TOTAL=?, DURATION_COLLECT=?, DURATION_TRANSMIT=?, DURATION_DATA_PROCESS=?, PROCESS_TIME=?, PROCESS_DETAIL=?");
		updateSql.append(" where ALARM_ID = ?");
		
		return updateSql.toString();
    }
    
    /**
     * Adds one row of durations and raw process text, keyed by this alarm's id, to the batch.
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
	 * First stamps process points on every alarm and on its united events: 66 and 67 for the write
	 * window when those times are positive, and 61 as an end time shared by the whole batch. Then
	 * it writes durations for the alarms that were stored, each to its type's table, and for their
	 * united events to the detail table.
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
			
			for(int i=0;i<alarmInfos.length;i++){		
				AlarmInfo alarm = alarmInfos[i];
				// Alarms at GRADE_IGNORE or in discharge state got no row from the writer, so they
				// are skipped here.
				if(alarm.getCurrentGrade() == GRADE_IGNORE){//忽略事件和监控数据都不需要处理
					continue;					
				}else{
					if(alarm.getState() == AlarmInfo.STATE_DISCHARGE){//监控数据不参与
						continue;
					}
				}

				//过滤告警原始事件处理
				if(alarm.getType() == AlarmInfo.ALARM_TYPE_IGNORE) 
				{
					if(ps2 == null)
						ps2 = con.prepareStatement(this._getUpdateAlarmProcessDurationSQL(AlarmInfo.ALARM_TYPE_IGNORE));
					
					_addToUpdateAlarmProcessDurationBatch(alarm, ps2);											
				}
				else if (alarm.getType()==AlarmInfo.ALARM_TYPE_TEST)//测试事件
				{
					if(ps4 == null)
						ps4 = con.prepareStatement(this._getUpdateAlarmProcessDurationSQL(AlarmInfo.ALARM_TYPE_TEST));
					
					_addToUpdateAlarmProcessDurationBatch(alarm, ps4);	
								
				}else if (alarm.getType()==AlarmInfo.ALARM_TYPE_NORMAL)
				{
					if(ps1 == null)
						ps1 = con.prepareStatement(this._getUpdateAlarmProcessDurationSQL(AlarmInfo.ALARM_TYPE_NORMAL));	
						
					_addToUpdateAlarmProcessDurationBatch(alarm, ps1);		
				}
			
				//合并事件告警原始事件处理
				if(uniteEventInfos != null && uniteEventInfos.get(alarm) != null){
					// United events of each written alarm go to the detail table, whatever the
					// alarm's type.
					List<AlarmInfo> uniteEvents = uniteEventInfos.get(alarm);					
					for(Iterator<AlarmInfo> iter = uniteEvents.iterator(); iter.hasNext();){
						AlarmInfo uniteAlarm = iter.next();
						
						if(ps3 == null)
							ps3 = con.prepareStatement(this._getUpdateAlarmProcessDurationSQL(AlarmInfo.ALARM_TYPE_DETAIL));
						_addToUpdateAlarmProcessDurationBatch(uniteAlarm, ps3);	
						
					}	
				}				
			}
			
			// Each batch runs and its statement is closed; any failure is logged and rethrown as
			// BaseException, and the statements still open are closed with the connection.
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
			BeanUtil.closeResource(ps1, ps2, ps3, ps4, con);
		}					
	}	

	public boolean isActionAfterConfirm() {
		return actionAfterConfirm;
	}

	public void setActionAfterConfirm(boolean actionAfterConfirm) {
		this.actionAfterConfirm = actionAfterConfirm;
	}
	
	/**
	 * Default includeAttach for the shorter dischargeAlarm overloads.
	 */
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
		// Passed as the code argument to codeManager.isBaseCode, together with MO_STATE, when
		// deciding whether a disabled object's events become ignore-type; an empty value turns
		// that check off.
		this.moStateIgnore = moStateIgnore;
	}


	/**
	 * 设置codeManager用于获取选填字段的值
	 * @param codeManager the codeManager to set
	 */
	public void setCodeManager(CodeManager codeManager) {
		// Must be set whenever moStateIgnore is non-empty.
		this.codeManager = codeManager;
	}
	
	/**
	 * 为AlarmManagerImpl初始化AlarmPreprocessPlugin列表
	 * @param list 告警预处理插件列表
	 */
	public void setAlarmPreprocessPluginList(
			List<AlarmPreprocessPlugin> list) {
		// Replaces the list as given without re-sorting it; addAlarmPreprocessPlugin then inserts
		// into this same list.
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
		if (alarmPreprocessPluginList != null) {
			int i = 0;
			// Walks past every plugin whose priority is greater than or equal to the new one, so
			// plugins of equal priority keep insertion order. Example: with priorities 9, 5, 5, 1,
			// a new 5 lands at index 3, before the 1.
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
		
		// Each custom track operation of the plugin is registered with the track manager, which
		// must already be set.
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
		// Used as given; addAlarmProcessPlugin inserts into this same list.
		this.alarmProcessPluginList = alarmProcessPluginList;
	}
	
	/**
	 * 按优先级从高到低插入告警处理插件，并注册其跟踪操作
	 * 
	 * @param alarmProcessPlugin
	 *            需要增加到告警处理插件列表中的插件对象
	 */
	public void addAlarmProcessPlugin(AlarmProcessPlugin alarmProcessPlugin) {
		// Same priority placement and track registration as for preprocess plugins.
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
	 * Replaces the default callback, which publishes the events of every call that is given no
	 * callback of its own.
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
	 * indexes. Example: "a.b" with operation 0 gives "mo_id in ( select ... name = ? and value
	 * in ( select ... name = ? and value = ? ) ) " and three binders: a, b, values[0].
	 */
	protected String getAttrSQL(AttrCondition attrCondition, List<InsertStatementAction> actions) {
		StringBuilder sb = new StringBuilder();
		// The attribute path is split on dots, giving one nested subquery level per part.
		String attrs[] = attrCondition.getAttribute().split("\\."); 
		sb.append(" mo_id in ( ");
		for (int i = 0;i<attrs.length;i++) {
			sb.append(" select mo_id from SYSM_RD_ATTRIBUTE  where name = ?  ");
			final String attr = attrs[i];
			actions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, attr);
				}				
			});
			// Every level except the last opens a value in ( for the next level.
			if(i<(attrs.length-1)) {
				sb.append(" and value in  (");
				continue;
 			}
			// Operation 0 is equality, 1 a list, 2 a contains match and 3 a non-empty check; only
			// the last level carries the operation.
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
				// n values give n-1 fragments of the form ?, and a final ?). Example: three values
				// give ?, ?,?).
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
				// The non-empty check adds no binder.
				sb.append(" and value is not null and value !='' ");
				break;
			default:
				sb = new StringBuilder();
				break;
			}
		}
		// One closing parenthesis per level balances mo_id in ( and each value in (.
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
		// Splits on semicolons, and grade 0 is valid only when the first name is non-empty.
		// Example: ;minor;major;critical gives four names, min grade 1 and max grade 3. Trailing
		// empty names are dropped by split.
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
		// Indexes the names directly, so a grade outside 0 to length-1 throws.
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
		this.grade0Valid = grade0Valid;
	}
	
	/**
	 * Return the min grade
	 */
	public int getMinGrade() 
	{
		// Returns 1 when grade 0 is not valid.
		return grade0Valid?0:1;
	}
	
	/**
	 * Return the max grade
	 */
	public int getMaxGrade() 
	{
		// Needs gradeNames to be set, so setGradeNames must run before alert clamps grades.
		return gradeNames.length - 1;
	}
}
