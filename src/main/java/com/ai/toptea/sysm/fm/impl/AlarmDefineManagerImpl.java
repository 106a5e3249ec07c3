/*
 * Stores alarm or forecast redefinition rules, each a rule row plus strategy rows, in a database,
 * keeps them in a map keyed by node dot path, and applies them to alarms. setMode picks the
 * tables, display name, logger and publish topic, and must run before init, because init and
 * refreshCache use that logger. init loads the map, can start a periodic checker thread, and
 * registers for configuration-tree events and message-center notices. Every rule write ends in
 * refreshCache and, when a message center is set, a message under MSG_TOPIC. checkStrategy is the
 * per-alarm path: it gathers the cached rules for the alarm's node and its ancestors, then either
 * changes the alarm's grade or raises a new alarm through the alarm manager.
 */
package com.ai.toptea.sysm.fm.impl;

import com.ai.toptea.sysm.auc.BusinessLogger;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.ConfigTreeNode;
import com.ai.toptea.sysm.cm.ConfigViewModel;
import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.filter.AttrCondition;
import com.ai.toptea.sysm.common.ThreadPool;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.AlarmDefineManager;
import com.ai.toptea.sysm.fm.AlarmEventObject;
import com.ai.toptea.sysm.fm.AlarmFilterInfo;
import com.ai.toptea.sysm.fm.AlarmGradeDefineInfo;
import com.ai.toptea.sysm.fm.AlarmGradeStrategyInfo;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.EventInfo;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;
import com.ai.toptea.sysm.fm.track.AlarmTrackManager;
import com.ai.toptea.sysm.fm.util.AlarmUtil;
import com.ai.toptea.sysm.msg.MessageCenter;
import com.ai.toptea.sysm.msg.MessageListener;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.StringUtil;
import com.ai.toptea.sysm.util.TimeExpressionUtil;
import com.ai.toptea.sysm.uuid.UUIDFactory;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.sql.DataSource;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * 告警\预警重定义管理器
 *
 */
public class AlarmDefineManagerImpl extends HibernateDaoSupport implements
		AlarmDefineManager,Listener {
	
	//0:告警重定义 其他:预警重定义
	protected int mode;
	
	// 规则类别（告警、预警）名称
	protected String modeName;
	
	// 是否进行重定义校验
	private boolean dochecker;
	
	// 事件发布主题
	private String modeTopic;
	
	/** 配置管理器对象 */
	protected ConfigManager configManager;
	
	/** 告警管理器对象 */
	private AlarmManager alarmManager;

	/** 记录日志的相关信息 */
	protected BusinessLogger bussinessLogger;

	/** 重定义校验时间间隔（毫秒），缺省为5分钟 */
	private long checkTimeInMills = 300000;
	
	/** 线程控制对象 */
	private ThreadPool threadPool;
	
	/** 数据源*/
	protected DataSource dataSource;
	/** 告警追踪对象 */
	private AlarmTrackManager alarmTrackManager;

	/** 新增规则消息类型 */
	protected final String ADD = "0";

	/** 更新规则消息类型 */
	protected final String MODIFY = "1";

	/** 删除规则消息类型*/
	protected final String DELLTE = "2";
	
	/** 规则优先级更新消息类型*/
	protected final String MODIFY_PRIORITY = "3";
	
	/** 用于生成UUID */
	protected UUIDFactory UUID = UUIDFactory.create();
	
	/** 日志对象 */
	protected Log logger;
	
	/**
	 * Category handed to the business logger for every rule insert, rule update, rule delete and
	 * priority update written here.
	 */
	protected static final String LOG_TYPE = "fm";
	
	public static final String DEFINE_TOPIC = "alarmDefine";
	
	/**
	 * 消息中心
	 */
	protected MessageCenter messageCenter;
	
	/**
	 * Topic for rule-change messages and for the listener that init registers. Keys are the rule
	 * class's simple name, then one of ADD, MODIFY, DELLTE or MODIFY_PRIORITY, then the rule id,
	 * for example "AlarmGradeDefineInfo" + "0" + id. Such keys contain the class name that the
	 * listener's accept(key, message) looks for.
	 */
	public static final String MSG_TOPIC = "sysmgr.ruleEvent";
	
	/**
	 * 按节点层次排序缓存
	 */
	protected TreeMap<String, ArrayList<AlarmGradeDefineInfo>> SORT_RULE_MAP_CACHE;

	/**
	 * Used two ways: init registers this object on the "cm" topic, and doChecker publishes alarm
	 * update events on modeTopic.
	 */
	private TopicEventCenter eventCenter;
	
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	/**
	 * 设置数据源
	 * 
	 * @param dataSource
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * 设置配置管理器对象
	 * @param configManager
	 *            配置管理器对象
	 */
	public void setConfigManager(final ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * 设置告警管理器对象
	 * @param fm
	 *            告警管理器对象
	 */
	public void setFm(final AlarmManager fm) {
		alarmManager = fm;
	}
 
	/**
	 * 设置日志管理的相关信息
	 * 
	 * @param bussinessLogger
	 */
	public void setBusinessLogger(final BusinessLogger bussinessLogger) {
		this.bussinessLogger = bussinessLogger;
	}

	/**
	 * 设置重定义校验时间间隔
	 * @param timeInMills
	 *            时间间隔（毫秒）
	 */
	public void setCheckTimeInMills(final long timeInMills) {
		this.checkTimeInMills = timeInMills;
	}
	
	public void setThreadPool(final ThreadPool threadPool) {
		this.threadPool = threadPool;
	}
	
	public void setAlarmTrackManager(AlarmTrackManager alarmTrackManager) {
		this.alarmTrackManager = alarmTrackManager;
	}
	
	/**
	 * Returns the live map reference, not a copy. refreshCache replaces the field with a new map,
	 * so a caller that holds the result keeps seeing the map as it was when it was fetched.
	 */
	public TreeMap<String, ArrayList<AlarmGradeDefineInfo>> getCacheMap(){
		return this.SORT_RULE_MAP_CACHE;
	}
	
	/**
	 * 初始化加载缓存。
	 */
	public void init() {
		// Must exist before refreshCache runs, because refreshCache synchronizes on the current
		// map object and a null field would throw there.
		this.SORT_RULE_MAP_CACHE = new TreeMap<String, ArrayList<AlarmGradeDefineInfo>>();
		this.refreshCache();
		
		// The checker thread is started only when dochecker is set. It sleeps checkTimeInMills
		// before its first pass, so nothing is checked during that first interval.
		if (dochecker) {
			this.threadPool.addThread(new CheckRunable());
			if (logger.isDebugEnabled()) {
				logger.debug("------------" + modeName + "重定义规则主动校验启动------------");
			}
		}
		// accepts() narrows the "cm" events to MapEvents whose type is updateTreeNodePath, which
		// onEvent turns into rule MO_ID rewrites.
		eventCenter.addListener("cm", this);
		// The message center is optional; without it, no other instance hears about rule changes
		// and no remote change reloads this cache.
		if(messageCenter!=null){
			messageCenter.addMessageListener(MSG_TOPIC, new MessageListener(){
				
				// Reloads the whole cache from the database whatever the message carries; which
				// keys reach here is left to accept(key, message) below.
				public void onMessage(String key, Object message) {
					refreshCache();
				}
				
				// Messages without a key are dropped, and accept(Object) refuses them anyway.
				public void onMessage(Object message) {
					
				}
				
				public String getId() {
					return this.getClass().getName();
				}

				public boolean accept(Object message) {
					return false;
				}

				public boolean accept(String key, Object message) {
					// Matches any key containing the rule class's simple name, which covers every
					// key built in addRule, modifyRule, deleteRule and modifyRulePriority.
					if(key!=null && key.contains("AlarmGradeDefineInfo")){
						return true;
					}
					return false;
				}

				public void refresh() {
					//重定义规则发生变化或者新增规则后需要重新加载缓存
					refreshCache();
					
				}});
		}
	}
	
	/**
	 * 根据DB记录重新加载规则缓存
	 */
	protected void refreshCache() {
		// getAllRules returns rules by PRIORITY descending, each with its strategies. On a
		// database error it returns only the rows read so far, so a failed load swaps in a partial
		// or empty map.
		List<AlarmGradeDefineInfo> allRules = this.getAllRules();
		TreeMap<String,ArrayList<AlarmGradeDefineInfo>> tempTreeMap = new TreeMap<String, ArrayList<AlarmGradeDefineInfo>>();
		for(int i=0;i<allRules.size();i++){
			AlarmGradeDefineInfo rule = allRules.get(i);
			// A rule with no MO id can never be grouped under a path, so checkStrategy and the
			// checker never see it.
			if(this.isNull(rule.getMoId()))
				continue;
			
			// The key comes from AlarmUtil, not from the configuration manager. A rule whose id
			// yields no path is left out of the map, although it stays in the database and in
			// getAllRules.
			String path = AlarmUtil.getDotPathFromNodeId(rule.getMoId());
			if (this.isNull(path))
				continue;
			
			List<AlarmGradeDefineInfo> rules = null;
			// Groups rules by path, keeping the database order inside each group until sortRule
			// reorders it below.
			if(tempTreeMap.containsKey(path)){
				rules = tempTreeMap.get(path);
				rules.add(rule);
			}else{
				rules = new ArrayList<AlarmGradeDefineInfo>();
				rules.add(rule);
				tempTreeMap.put(path, (ArrayList<AlarmGradeDefineInfo>)rules);
			}
		}
		
		Iterator it = tempTreeMap.keySet().iterator();
		while(it.hasNext()){
			String key = (String) it.next();
			ArrayList<AlarmGradeDefineInfo> value= tempTreeMap.get(key);
			// The List overload of sortRule is the one used here: longer dot path first, then
			// higher priority, then newer RECORD_TIME. modifyRulePriority relies on that order for
			// each group.
			this.sortRule(value);
		}
		// The new map is built outside the lock and swapped in as a whole; the old map is left as it
		// is for readers still walking it.
		synchronized (SORT_RULE_MAP_CACHE) {
			SORT_RULE_MAP_CACHE = tempTreeMap;
			logger.debug("共加载"+modeName+"重定义规则:" + SORT_RULE_MAP_CACHE.size() + "条。");
		}
	}
	
	/**
	 * 增加新规则，同时需要更新内存中缓存（以便重定义已经存在的告警）
	 * @param info
	 */
	public void addRule(AlarmGradeDefineInfo info) {
		
		Connection con = null;
		PreparedStatement ps = null;
		// The rule id is a fresh UUID, Base64-encoded, with '+' changed to '@' and '/' to '$', so
		// the stored id contains neither character.
		String id = StringUtil.encodeBase64(UUID.createUUID().getBytes()).replace('+', '@').replace('/', '$');
		try {
			// 插入告警重定义规则
			StringBuffer insertSql = new StringBuffer();
			insertSql.append(" INSERT  INTO  ").append(this._getRuleTable()).append("  ( ");
			insertSql.append(" RULE_ID, MO_ID, TYPE, CAPTION, SOURCE,CODE,STATE,  ");
			insertSql.append(" CONTENT, INCLUDECHILDREN,USER_ID,REG_EXPR, GRADES, ");
			insertSql.append(" CHECK_TIME, MAP_GRADE, PRIORITY, RECORD_TIME, REMARK, RELATIVE_DEFINE, ATTRCONDITIONS) VALUES    ");
			// RECORD_TIME comes from the database clock, leaving 18 placeholders. The setter calls
			// below fill them in exactly the column order listed, so a column added here needs a
			// setter in the same position.
			insertSql.append(" ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE, ?, ?, ?) ");

			// A new rule goes above every existing rule on the same MO_ID. For example, existing
			// priorities 1, 2 and 5 give 6. getMaxPriority returns 0 when there are none, so the
			// first rule gets 1.
			int priority = this.getMaxPriority(info.getMoId()) + 1;
			
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(insertSql.toString());
			int index = 1;
			
			ps.setString(index++, id);
			ps.setString(index++, info.getMoId());
			ps.setString(index++, info.getType());
			ps.setString(index++, info.getCaption());
			ps.setString(index++, info.getSource());
			ps.setString(index++, info.getCode());
			ps.setInt(index++, info.getState());
			ps.setString(index++, info.getAlarmContent());
			// Booleans are stored as 1 or 0; getAlarmGradeDefineInfo reads 1 as true and any other
			// value as false.
			if (info.isIncludeChildren())
				ps.setInt(index++, 1);
			else
				ps.setInt(index++, 0);
			ps.setString(index++, info.getUserId());
			if (info.isRegExpr())
				ps.setInt(index++, 1);
			else
				ps.setInt(index++, 0);
			ps.setString(index++, info.getOriginalGrades());
			ps.setString(index++, info.getCheckTime());
			ps.setInt(index++, info.getMapGrade());
			ps.setInt(index++, priority);
			ps.setString(index++, info.getRemark());
			ps.setInt(index++, info.getRelative_define());
			ps.setString(index++, info.getAttrConditions());
			ps.executeUpdate();
			// The log entry records every field of the submitted object through reflection.
			this.bussinessLogger.log(AlarmDefineManagerImpl.LOG_TYPE, id, "增加" + modeName + "重定义规则，" + ToStringBuilder.reflectionToString(info));
		} catch (Exception e) {
			// A failed insert is reported to the caller; no strategy, reload or message follows.
			logger.error("addRule:"+e.getMessage(), e);
			throw new BaseException("addRule:"+e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		
		// 把策略插入到告警策略表
		if (info.getStrategys() != null && info.getStrategys().size() != 0) {
			for (int i = 0; i < info.getStrategys().size(); i++) {
				AlarmGradeStrategyInfo strategyInfo = info.getStrategys().get(i);
				strategyInfo.setRuleId(id);
				this.addStrategy(strategyInfo);
			}
		}
		
		// Reloaded before publishing, so this instance already applies the new rule when other
		// listeners hear of it.
		this.refreshCache();
		
		//如果消息中心不为空，触发规则添加事件
		if(this.messageCenter!=null){
			String key = AlarmGradeDefineInfo.class.getSimpleName() + ADD + id;
			// The generated id is written back into the caller's object only on this branch;
			// without a message center, info keeps whatever ruleId it came in with.
			info.setRuleId(id);//赋值新产生的 ruleId
			this.messageCenter.publishMessage(MSG_TOPIC, key, info);
		}
	}

	/**
	 * 新增策略。
	 * @param info
	 */
	public void addStrategy(AlarmGradeStrategyInfo info) {
		Connection con = null;
		PreparedStatement ps = null;
		// 新增策略
		StringBuffer insertSql = new StringBuffer();
		// Twelve columns and twelve placeholders, filled below in the same order.
		insertSql.append(" INSERT  INTO  ").append(this._getStrategyTable()).append(" ( ");
		insertSql.append(" RULE_ID, PRIORITY,STRATEGY,COUNT, TARGET, ");
		insertSql.append(" REPEAT_TIME, LIMIT_TIME, TARGET_GRADE,    ");
		insertSql.append(" TARGET_CONTENT,TARGET_CODE,TARGET_SOURCE ,RELATIVE_DEFINE)");
		insertSql.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? , ?)");
		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(insertSql.toString());
			int index = 1;
			ps.setString(index++, info.getRuleId());
			ps.setInt(index++, info.getPriority());
			ps.setInt(index++, info.getStrategy());
			ps.setInt(index++, info.getCount());
			ps.setString(index++, info.getTarget());
			ps.setInt(index++, info.getRepeatTime());
			ps.setInt(index++, info.getLimitTime());
			ps.setInt(index++, info.getTargetGrade());
			ps.setString(index++, info.getTargetContent());
			ps.setString(index++, info.getTargetCode());
			ps.setString(index++, info.getTargetSource());
			ps.setInt(index++, info.getRelative_define());
			ps.executeUpdate();
		} catch (Exception e) {
			// Failures are logged and swallowed; addRule and modifyRule have no way to learn that
			// a strategy is missing.
			logger.error(e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * 修改规则，同时需要更新内存中缓存（以便重定义已经存在的告警）
	 * @param info
	 */
	public void modifyRule(AlarmGradeDefineInfo info) {
		
		// Strategies are replaced, not merged. All strategy rows for the rule are deleted and the
		// given ones inserted, before the rule row itself is updated; if that update fails, the
		// former strategies are put back and the failure goes to the caller.
		Connection con = null;
		PreparedStatement ps = null;
		
		//先暂时把策略清空
		List<AlarmGradeStrategyInfo> oldStrategys = this.getStrategys(info.getRuleId());
		this.deleteStrategy(info.getRuleId());
		//再重新把策略插入
		if (info.getStrategys() != null && info.getStrategys().size() != 0) {
			for (int i = 0; i < info.getStrategys().size(); i++) {
				AlarmGradeStrategyInfo strategyInfo = info.getStrategys().get(i);
				// Submitted strategies are tied to the existing rule id, whatever ruleId they
				// carried before.
				strategyInfo.setRuleId(info.getRuleId());
				this.addStrategy(strategyInfo);
			}
		}
		
		// 更新告警重定义规则
		StringBuffer updateSql = new StringBuffer();
		// PRIORITY is not among the updated columns, so a modified rule keeps its priority even
		// when MO_ID moves it to another node; only modifyRulePriority changes it.
		updateSql.append(" UPDATE ").append(this._getRuleTable()).append(" SET   ");
		updateSql.append(" MO_ID = ?, TYPE = ?, REG_EXPR = ?,    ");
		updateSql.append(" CAPTION = ?, SOURCE = ?, CODE = ?,    ");
		updateSql.append(" STATE = ?, CONTENT = ?, USER_ID = ?,  ");
		updateSql.append(" INCLUDECHILDREN = ?, CHECK_TIME = ?,  ");
		updateSql.append(" GRADES = ?,MAP_GRADE = ?,RECORD_TIME  ");
		updateSql.append("  =SYSDATE, REMARK = ? ,RELATIVE_DEFINE = ? ,ATTRCONDITIONS = ? WHERE RULE_ID = ?    ");

		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(updateSql.toString());
			int index = 1;
			// Seventeen parameters: sixteen column values in the order of the SET list, then the
			// rule id for the WHERE clause.
			ps.setString(index++, info.getMoId());
			ps.setString(index++, info.getType());
			if (info.isRegExpr())
				ps.setInt(index++, 1);
			else
				ps.setInt(index++, 0);
			ps.setString(index++, info.getCaption());
			ps.setString(index++, info.getSource());
			ps.setString(index++, info.getCode());
			ps.setInt(index++, info.getState());
			ps.setString(index++, info.getAlarmContent());
			ps.setString(index++, info.getUserId());
			if (info.isIncludeChildren())
				ps.setInt(index++, 1);
			else
				ps.setInt(index++, 0);
			ps.setString(index++, info.getCheckTime());
			ps.setString(index++, info.getOriginalGrades());
			ps.setInt(index++, info.getMapGrade());
			ps.setString(index++, info.getRemark());
			ps.setInt(index++, info.getRelative_define());
			ps.setString(index++, info.getAttrConditions());
			ps.setString(index++, info.getRuleId());
			ps.executeUpdate();
			this.bussinessLogger.log(AlarmDefineManagerImpl.LOG_TYPE, info.getRuleId(), "更新" + modeName + "重定义规则，" +ToStringBuilder.reflectionToString(info));
		} catch (Exception e) {
			logger.error(e);
			// Clears whatever new strategies were written, then reinserts the snapshot taken
			// before deletion.
			this.deleteStrategy(info.getRuleId());
			for (int i = 0; i < oldStrategys.size(); i++)
				this.addStrategy(oldStrategys.get(i));
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		
		// Reached only when the rule update succeeded, since the catch block rethrows.
		this.refreshCache();
		
		//如果消息中心不为空，触发规则修改事件
		if(this.messageCenter!=null){
			String key = AlarmGradeDefineInfo.class.getSimpleName() + MODIFY + info.getRuleId();
			messageCenter.publishMessage(MSG_TOPIC, key, info);
		}
	}
	
	/**
	 * 删除告警重定义规则，同时要删除其对应策略。
	 * 同时需要更新内存中缓存（以便重定义已经存在的告警）
	 * @param ruleId
	 */
	public void deleteRule(String ruleId) {
		Connection con = null;
		PreparedStatement ps = null;
		String sql = " DELETE from " + this._getRuleTable() + " WHERE RULE_ID = ? ";
		// Strategy rows go first. A failure on the rule delete is only logged, and the reload and
		// the delete message below still follow.
		this.deleteStrategy(ruleId);
		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, ruleId);
			ps.executeUpdate();
			this.bussinessLogger.log(AlarmDefineManagerImpl.LOG_TYPE, ruleId, "更新" + modeName + "重定义规则：" + ruleId);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		
		this.refreshCache();
		
		//如果消息中心不为空，触发规则删除事件
		if(this.messageCenter!=null){
			String key = AlarmGradeDefineInfo.class.getSimpleName() + DELLTE + ruleId;
			// The message carries a bare object that holds only the rule id.
			AlarmGradeDefineInfo info = new AlarmGradeDefineInfo();
			info.setRuleId(ruleId);
			messageCenter.publishMessage(MSG_TOPIC, key, info);
		}
	}
	
	/**
	 * 根据规则 ID获取规则对象。
	 * @param ruleId
	 * @return AlarmGradeDefineInfo
	 */
	public AlarmGradeDefineInfo getRuleById(String ruleId) {
		// Never returns null. An unknown id, or a failed query, yields an empty object whose
		// strategy list is whatever getStrategys finds for that id.
		AlarmGradeDefineInfo info = new AlarmGradeDefineInfo();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		//查询条件规则
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT RULE_ID,MO_ID,CAPTION, SOURCE,  ");
		sql.append(" CODE, STATE, CONTENT, INCLUDECHILDREN, ");
		sql.append(" REG_EXPR, GRADES, CHECK_TIME,USER_ID,  ");
		sql.append(" MAP_GRADE,PRIORITY, TYPE, RECORD_TIME, REMARK ,RELATIVE_DEFINE,ATTRCONDITIONS ");
		sql.append(" FROM  ").append(this._getRuleTable()).append("         ");
		sql.append(" WHERE  RULE_ID = ?                     ");
		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, ruleId);
			rset = ps.executeQuery();
			if (rset.next())
				info = this.getAlarmGradeDefineInfo(rset);
			info.setStrategys(this.getStrategys(ruleId));
		} catch (Exception e) {
			logger.error(e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}
		return info;
	}

	/**
	 * 根据对象ID或元数据类型查找已定义的规则。
	 * 注意：不带分页
	 * @param nodeId 对象ID或元数据类型
	 * @param nodeFlag 标识，MO代表对象ID，TYPE代表元数据（type）
	 * @return List 
	 */
	public ArrayList<AlarmGradeDefineInfo> getRuleByNodeId(String nodeId,String nodeFlag) {
		//返回结果集
		ArrayList<AlarmGradeDefineInfo> infoList = new ArrayList<AlarmGradeDefineInfo>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		//查询条件规则
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT RULE_ID,MO_ID, CAPTION, SOURCE,   ");
		sql.append("  CODE, STATE, CONTENT, INCLUDECHILDREN,  ");
		sql.append(" REG_EXPR, GRADES, CHECK_TIME,USER_ID,    ");
		sql.append(" MAP_GRADE,PRIORITY ,TYPE, RECORD_TIME, REMARK, RELATIVE_DEFINE, ATTRCONDITIONS  ");
		sql.append(" FROM  ").append(this._getRuleTable()).append("           ");
		// "MO" matches MO_ID exactly. "TYPE" treats the TYPE column as a ';'-separated list by
		// wrapping both the column and the search value in ';'. Any other flag adds no WHERE
		// clause and sets no parameter, so every rule is returned.
		if("MO".equals(nodeFlag)){
			sql.append(" WHERE  MO_ID = ?                     ");
		}else if("TYPE".equals(nodeFlag)){
			sql.append(" WHERE ';'||TYPE||';' LIKE ?                   ");
		}
		sql.append(" ORDER BY PRIORITY DESC                   ");
		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			if("MO".equals(nodeFlag)){
				ps.setString(1, nodeId);
			}else if("TYPE".equals(nodeFlag)){
				// Example: a TYPE of "host;db" becomes ";host;db;", which matches "%;db;%" but not
				// "%;d;%", so a type never matches part of another type name.
				ps.setString(1,"%;" + nodeId + ";%");
			}
			rset = ps.executeQuery();
			while (rset.next()) {
				AlarmGradeDefineInfo info = this.getAlarmGradeDefineInfo(rset);
				// Each rule found costs one more query, for its strategies.
				info.setStrategys(this.getStrategys(info.getRuleId()));
				infoList.add(info);
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}
		return infoList;
	}

	/**
	 * 修改优先级,需更新内存
	 * @param ruleId 规则id
	 * @param offset 位移量（正负数）
	 */
	public void modifyRulePriority(String ruleId,int offset) {
		AlarmGradeDefineInfo currRule = this.getRuleById(ruleId);
		if (currRule == null)
			throw new BaseException("找不到规则,id=" + ruleId);
		// getPathByMoId asks the configuration manager for the MO's dot path; "-1" is returned
		// unchanged.
		String path = this.getPathByMoId(currRule.getMoId());
		if (this.isNull(path))
			throw new BaseException("找不到对象,id=" + ruleId);
		// The cached group is in sortRule order, highest priority first at equal depth, so index
		// i-1 is the neighbour above and i+1 the neighbour below.
		ArrayList<AlarmGradeDefineInfo> ruleList = this.SORT_RULE_MAP_CACHE.get(path);
		
		// Only the sign of offset counts: the rule moves one place, whatever the magnitude. Zero
		// changes nothing, but still publishes the message below.
		if(offset<0){
			//规则下移，与后一条规则交换优先级
			for (int i = 0; i < ruleList.size(); i++) {
				AlarmGradeDefineInfo ruleInLoop = ruleList.get(i);
				if (ruleInLoop.getRuleId().equals(ruleId)) {
					//如果已经是最后一个（优先级最低），则不需要处理
					if (i == ruleList.size() - 1)
						return;
					AlarmGradeDefineInfo nextRule = ruleList.get(i + 1);
					// Swaps the two priorities using values read from the database. Example:
					// current rule 3 with neighbour below 1 ends as 1 and 3. Both writes also
					// stamp RECORD_TIME, which breaks ties between equal priorities in sortRule.
					this.updateRulePriority(currRule.getRuleId(), nextRule.getPriority());
					this.updateRulePriority(nextRule.getRuleId(), currRule.getPriority());
					this.refreshCache();
					break;
				}
			}
		}else if(offset>0){
			//规则上移，与前一条规则交换优先级
			for (int i = 0; i < ruleList.size(); i++) {
				AlarmGradeDefineInfo ruleInLoop = ruleList.get(i);
				if (ruleInLoop.getRuleId().equals(ruleId)) {
					//如果已经是第一个（优先级最高），则不需要处理
					if (i == 0)
						return;
					AlarmGradeDefineInfo prevRule = ruleList.get(i - 1);
					this.updateRulePriority(currRule.getRuleId(), prevRule.getPriority());
					this.updateRulePriority(prevRule.getRuleId(), currRule.getPriority());
					this.refreshCache();
					break;
				}
			}
		}
		if(this.messageCenter != null){
			String key = AlarmGradeDefineInfo.class.getSimpleName() + MODIFY_PRIORITY + ruleId;
			// The message payload is the offset itself, not a rule object.
			this.messageCenter.publishMessage(MSG_TOPIC, key, Integer.valueOf(offset));
		}
	}
	
	protected int getMaxPriority(String moId) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		int result = 0;
		// MAX over no rows gives SQL NULL, which ResultSet.getInt reads as 0; a query error also
		// leaves 0.
		String sql = " SELECT MAX(PRIORITY) FROM " + this._getRuleTable()
				+ " WHERE MO_ID = ? ";
		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, moId);
			rset = ps.executeQuery();
			if (rset.next())
				result = rset.getInt(1);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}
		return result;
	}
	
	/**
	 * 根据给定的规则ID查询策略信息列表。
	 * @param ruleId
	 * @return List
	 */
	public List<AlarmGradeStrategyInfo> getStrategys(String ruleId) {
		List<AlarmGradeStrategyInfo> strategyList = new ArrayList<AlarmGradeStrategyInfo>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT RULE_ID, PRIORITY, STRATEGY, COUNT ,   ");
		sql.append(" REPEAT_TIME, LIMIT_TIME, TARGET_GRADE,TARGET, ");
		sql.append(" TARGET_CONTENT, TARGET_CODE,TARGET_SOURCE, RELATIVE_DEFINE   ");
		sql.append(" FROM ").append(this._getStrategyTable()).append("                ");
		sql.append(" WHERE  RULE_ID = ?                            ");
		// Ascending priority fixes the index of each strategy, and sortStrategy and sortRule
		// consider strategies round by round by that index.
		sql.append(" ORDER BY PRIORITY ASC                         ");
		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, ruleId);
			rset = ps.executeQuery();
			while (rset.next()) {
				strategyList.add(this.getAlarmGradeStrategyInfo(rset));
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}
		return strategyList;
	}
	
	/**
	 * 获得所有的规则，按优先级（高-->低）排序
	 * @return List
	 */
	public List<AlarmGradeDefineInfo> getAllRules() {
		List<AlarmGradeDefineInfo> infoList = new ArrayList<AlarmGradeDefineInfo>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT RULE_ID,MO_ID,CAPTION, SOURCE,  ");
		sql.append(" CODE, STATE, CONTENT, INCLUDECHILDREN, ");
		sql.append(" REG_EXPR, GRADES, CHECK_TIME,USER_ID,  ");
		// The column list must match what getAlarmGradeDefineInfo reads by name; a column missing
		// here stops that mapping at the first read of it.
		sql.append(" MAP_GRADE ,PRIORITY,TYPE, RECORD_TIME, REMARK, RELATIVE_DEFINE, ATTRCONDITIONS ");
		sql.append(" FROM  ").append(this._getRuleTable()).append("         ");
		sql.append(" ORDER BY PRIORITY DESC                 ");
		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			rset = ps.executeQuery();
			while (rset.next()) {
				AlarmGradeDefineInfo info = this.getAlarmGradeDefineInfo(rset);
				info.setStrategys(this.getStrategys(info.getRuleId()));
				infoList.add(info);
			}
		} catch (Exception e) {
			logger.error("getAllRules:"+e.getMessage(),e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}
		return infoList;
	}
	
	/**
	 * 把ResultSet 的数据封装到AlarmGradeDefineInfo对象。
	 * @param rset
	 * @return AlarmGradeDefineInfo
	 */
	protected AlarmGradeDefineInfo getAlarmGradeDefineInfo(ResultSet rset) {
		// A null result set gives an empty object. An exception partway through leaves the fields
		// read so far set and the rest at their defaults, and is only logged.
		AlarmGradeDefineInfo info = new AlarmGradeDefineInfo();
		if (rset != null) {
			try {
				info.setAlarmContent(rset.getString("CONTENT"));
				info.setCaption(rset.getString("CAPTION"));
				info.setCheckTime(rset.getString("CHECK_TIME"));
				info.setCode(rset.getString("CODE"));
				if (rset.getInt("INCLUDECHILDREN") == 1)
					info.setIncludeChildren(true);
				else
					info.setIncludeChildren(false);
				info.setMapGrade(rset.getInt("MAP_GRADE"));
				info.setMoId(rset.getString("MO_ID"));

				if (rset.getInt("REG_EXPR") == 1)
					info.setRegExpr(true);
				else
					info.setRegExpr(false);
				info.setRuleId(rset.getString("RULE_ID"));
				info.setSource(rset.getString("SOURCE"));
				info.setState(rset.getInt("STATE"));
				info.setType(rset.getString("TYPE"));
				info.setOriginalGrades(rset.getString("GRADES"));
				info.setUserId(rset.getString("USER_ID"));
				info.setPriority(rset.getInt("PRIORITY"));
				Timestamp ts = rset.getTimestamp("RECORD_TIME");
				// A null RECORD_TIME becomes time 0, so the record-time comparison in sortRule
				// never meets a null date.
				info.setRecordTime(new Date(ts != null ? ts.getTime() : 0L));
				info.setRemark(rset.getString("REMARK"));
				info.setRelative_define(rset.getInt("RELATIVE_DEFINE"));
				info.setAttrConditions(rset.getString("ATTRCONDITIONS"));
				// ATTRCONDITIONS holds a JSON array parsed with fastjson into AttrCondition
				// objects. When it is null or empty, the list stays unset and
				// validateAttrCondition accepts every MO.
				if(info.getAttrConditions()!=null && !info.getAttrConditions().equals("")){
					info.setAttrConditionList(JSONObject.parseArray(info.getAttrConditions(), AttrCondition.class));
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return info;
	}

	/**
	 * 把RESULTSET 列封装到 AlarmGradeStrategyInfo 对象。
	 * @param rset
	 * @return AlarmGradeStrategyInfo
	 */
	private AlarmGradeStrategyInfo getAlarmGradeStrategyInfo(ResultSet rset) {
		// Mirrors the strategy columns selected in getStrategys; the owner rule is not set here,
		// sortStrategy sets it later.
		AlarmGradeStrategyInfo info = new AlarmGradeStrategyInfo();
		if (rset != null) {
			try {
				info.setCount(rset.getInt("COUNT"));
				info.setLimitTime(rset.getInt("LIMIT_TIME"));
				info.setPriority(rset.getInt("PRIORITY"));
				info.setRepeatTime(rset.getInt("REPEAT_TIME"));
				info.setRuleId(rset.getString("RULE_ID"));
				info.setStrategy(rset.getInt("STRATEGY"));
				info.setTargetContent(rset.getString("TARGET_CONTENT"));
				info.setTarget(rset.getString("TARGET"));
				info.setTargetGrade(rset.getInt("TARGET_GRADE"));
				info.setTargetCode(rset.getString("TARGET_CODE"));
				info.setTargetSource(rset.getString("TARGET_SOURCE"));
				info.setRelative_define(rset.getInt("RELATIVE_DEFINE"));
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return info;
	}
	
	/**
	 * 查询出已经在重定义规则中使用了指定的对象节点路径的数据
	 * @param nodeType
	 * @return 对象节点路径
	 */
	public ArrayList<String> getNodeId(String nodeType) {
		ArrayList<String> nodeList = new ArrayList<String>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		// Defaults to the distinct MO ids; any nodeType other than "TYPE" takes this branch.
		String sql = "SELECT DISTINCT MO_ID  FROM "+this._getRuleTable()+" ORDER BY MO_ID";
		if ("TYPE".equals(nodeType)) {
			sql = "SELECT DISTINCT TYPE  FROM "+this._getRuleTable()+" ORDER BY TYPE";
		}
		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(sql);
			rset = ps.executeQuery();
			while (rset.next()) {
				String nodeId = rset.getString(1);
				if(nodeId==null||"".equals(nodeId)) continue;
				if ("TYPE".equals(nodeType)) {
					// TYPE values are ';'-separated lists, so each is split and only names not yet
					// collected are added. Example: rows "a;b" and "b;c" give [a, b, c].
					String[] nodeIds=nodeId.split(";");
					for(int i=0;i<nodeIds.length;i++){
						if(!nodeList.contains(nodeIds[i])){
							nodeList.add(nodeIds[i]);
						}
					}
				} else {
					nodeList.add(nodeId);
				}
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}
		return nodeList;
	}
	
	/**
	 * 删除指定规则的策略信息。
	 * @param ruleId
	 */
	protected void deleteStrategy(String ruleId) {
		Connection con = null;
		PreparedStatement ps = null;
		// Removes every strategy of the rule. Errors are logged and not thrown, which modifyRule
		// and deleteRule both depend on to carry on.
		String sql = " DELETE from " + this._getStrategyTable() + " WHERE RULE_ID = ? ";
		logger.debug("[删除策略sql：]" + sql);
		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, ruleId);
			int count = ps.executeUpdate();
			logger.debug("[删除一条策略：]" + sql + "[返回值：]" + count);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}
	
	protected void updateRulePriority(String ruleId, int priority) {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer updateSql = new StringBuffer();
		updateSql.append(" UPDATE ").append(this._getRuleTable()).append(" SET  ");
		// RECORD_TIME is stamped together with the priority, changing the tie-break that sortRule
		// applies to equal priorities.
		updateSql.append(" PRIORITY = ?, RECORD_TIME = SYSDATE  ");
		updateSql.append(" WHERE RULE_ID =  ?                   ");
		try {
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(updateSql.toString());
			ps.setInt(1, priority);
			ps.setString(2, ruleId);
			ps.executeUpdate();
			this.bussinessLogger.log(AlarmDefineManagerImpl.LOG_TYPE, ruleId, "更新" + modeName + "重定义规则，" + ruleId);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * 
	 * @param alarmInfo
	 *            当前告警
	 * @param newGrade
	 *            更新后的告警级别
	 * @param ruleId
	 *            规则Id
	 * @param trackType
	 *            跟踪类型
	 * @return 重定义后的告警对象
	 */
	private AlarmInfo updateAlarmGrade(AlarmInfo alarmInfo, int newGrade,
			String ruleId, int trackType) {
		
		// A target grade of -1 returns null instead of an alarm; checkStrategy then returns null
		// for the whole check, and doChecker skips that alarm.
		if (newGrade == -1) {
			return null;
		}
		
		int oldGrade = alarmInfo.getCurrentGrade();
		alarmInfo.setCurrentGrade(newGrade);
		// Main type 33 is what the upgrade stop in checkStrategy looks for, so an alarm regraded
		// once is not run through the strategy stages again.
		alarmInfo.setMainType(33);
		AlarmTrackInfo trackInfo = new AlarmTrackInfo();

		String alarmId = alarmInfo.getId();
		// An alarm not yet stored may have no id. doChecker writes the id into the track entry
		// itself before saving it.
		if (alarmId != null && alarmId.length() > 0) {
			trackInfo.setAlarmId(alarmId);
		}
		trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_GRADE);
		trackInfo.setOldValue(String.valueOf(oldGrade));
		trackInfo.setNewValue(String.valueOf(newGrade));
		trackInfo.setRecordTime(new Date());
		trackInfo.setRuleId(ruleId);
		trackInfo.setOperation(trackType);
		trackInfo.setRemark(this.modeName + "重定义。");
		// The track entry is appended last, and doChecker saves exactly the last entry of the
		// list.
		List<AlarmTrackInfo> list = alarmInfo.getTrackList();
		list.add(trackInfo);
		alarmInfo.setTrackList(list);
		
		return alarmInfo;
	}

	/**
	 * 产生一条新告警。
	 * @param strategy
	 *            策略
	 * @param alarmInfo
	 *            当前告警
	 * @param alarms
	 * @return String 新告警id
	 */
	private String newAlarm(AlarmGradeStrategyInfo strategy,
			AlarmInfo alarmInfo, AlarmInfo[] alarms) {

		// -1 in either the target grade or the strategy type means nothing is raised.
		if (strategy.getTargetGrade().intValue() == -1) {
			return null;
		}
		if (strategy.getStrategy().intValue() == -1) {
			return null;
		}
		EventInfo eventInfo = new EventInfo();
		eventInfo.setCreatorType(EventInfo.ALERT_BY_UPGRADE);
		eventInfo.setCreatorId(strategy.getRuleId());
		// An unresolvable target MO stops the upgrade, and only an info log line records it.
		String targetAlarmMoId = this.getMoIdByStrategy(strategy, alarmInfo.getMoId());
		if (this.isNull(targetAlarmMoId)) {
			if(logger.isInfoEnabled()) logger.info("【"+modeName+"重定义】设置新"+modeName+"对象错误：对象ID不存在");
			return null;
		}
		eventInfo.setMoId(targetAlarmMoId);
		
		// Code and source fall back to the triggering alarm's own values when the strategy leaves
		// them empty.
		if(this.isNull(strategy.getTargetCode())){
			eventInfo.setCode(alarmInfo.getCode());
		}else{
			eventInfo.setCode(strategy.getTargetCode());
		}
		
		if(this.isNull(strategy.getTargetSource())){
			eventInfo.setSource(alarmInfo.getSource());
		}else{
			eventInfo.setSource(strategy.getTargetSource());
		}
		
		eventInfo.setGrade(strategy.getTargetGrade());
		eventInfo.setTime(System.currentTimeMillis());
		
		// Generated alarms carry "[UPGRADE]" + rule id as case id; filterMoState skips case ids
		// with that prefix, so generated alarms never count toward later thresholds.
		eventInfo.setCaseId("[UPGRADE]" + strategy.getRuleId());
		if (this.isNull(strategy.getTargetContent())) {
			StringBuffer newContent = new StringBuffer();
			// Without fixed content, the text gathers the contents of the fetched alarms, one per
			// line, skipping any whose case id equals the rule id.
			int j = 0;
			if(logger.isInfoEnabled()){
				logger.info("get alarm:" + alarms.length +",ruleId=" + strategy.getRuleId());
			}
			for (int i = 0; i < alarms.length; i++) {
				if(!strategy.getRuleId().equals(alarms[i].getCaseId())){
					if(logger.isInfoEnabled()){
						logger.info(i + "  " +  alarms[i].getId() + "," + alarms[i].getCaseId() + " = " + alarms[i].getContent());
					}
					newContent.append("\n" + alarms[i].getContent());
					// j++ is post-increment, so the loop stops after the tenth appended content,
					// or as soon as the text passes 1900 characters. Example: twelve alarms of 50
					// characters give ten entries of 51 characters, 510 in total.
					if (newContent.length() <= 1900 && j++ < 9)
						continue;
					break;
				}
			}
			// The text is cut to 1900 characters, and "..." is added even when nothing was cut.
			eventInfo.setContent("【" + modeName + "升级】" + newContent.substring(0, Math.min(1900, newContent.length())) + "...");
		} else {
			eventInfo.setContent(strategy.getTargetContent());
		}
		//增加演练类型的判断
		if (alarmInfo.getType() == AlarmInfo.ALARM_TYPE_TEST) {
			eventInfo.setType(alarmInfo.getType());
			eventInfo.setTestId(alarmInfo.getTestId());

		}
		// The alarm manager's result is returned as the new alarm id; checkStrategy ignores it.
		return alarmManager.alert(eventInfo);
	}

	/**
	 * 根据策略对象的TARGET属性，
	 * 产生新的告警对象的MOID。
	 * @param strategy
	 * @param alarmMoId 来源告警对象ID
	 * @return
	 */
	private String getMoIdByStrategy(AlarmGradeStrategyInfo strategy,String alarmMoId){
		// Resolves the MO of a generated alarm from TARGET. "DN_<dn>" looks the object up by DN.
		// "MO_1" takes the rule's MO, "MO_2" the source alarm's MO, "MO_3" that MO's owner and
		// "MO_4=<type>" its nearest owner of that metadata type. Anything else has "MO_" removed
		// and the rest is used as the MO id. Every failed lookup returns null, and newAlarm then
		// raises nothing.
		String alarmTarget = strategy.getTarget();
		if(this.isNull(alarmTarget)) return null;
		
		//策略目标为对象DN
		if(alarmTarget.startsWith("DN_")){
			String dn = alarmTarget.replace("DN_", "");
			MoInfo mo = this.configManager.findMoByDn(dn);
			if(mo==null) return null;
			return mo.getId();
		}
		
		String targetType = alarmTarget.replace("MO_", "");
		// Keeps only the part before '='. Example: "MO_4=host" gives "4" here, and typeId "host"
		// below.
		targetType = targetType.split("=")[0];
		if ("1".equals(targetType))
			//取定义规则对应MO对象ID
			return strategy.getOwnerRule().getMoId();
		else if ("2".equals(targetType))
			//取告警对应MO对象
			return alarmMoId;
		else if ("3".equals(targetType)) {
			//告警对应MO对象的父对象ID
			MoInfo mo = this.configManager.findMoById(alarmMoId);
			if (mo == null) return null;
			MoInfo ownerMo = mo.getOwner();
			if (ownerMo == null) return null;
			return ownerMo.getId();
		}else if ("4".equals(targetType)) {
			//告警对应MO对象的指定元数据类型的父对象ID
			String typeId = alarmTarget.split("=")[1];
			if(this.isNull(typeId)) return null;
			
			MetadataInfo metaInfo = this.configManager.findMetadataByType(typeId);
			if(metaInfo==null) return null;
			
			MoInfo mo = this.configManager.findMoById(alarmMoId);
			if (mo == null) return null;
			MoInfo ownerMo = mo.getOwner();
			if (ownerMo == null) return null;
			//在当前对象存储目录中，根据指定类型查找到对应对象ID
			while (ownerMo.getType() != null) {
				MetadataInfo mi = ownerMo.getType();
				if (this.configManager.isBaseType(typeId, mi.getType()))
					return ownerMo.getId();

				ownerMo = ownerMo.getOwner();
				if (ownerMo == null)
					break;
			}
			//如果查找不到，返回NULL
			return null;
		}
		
		//去掉前缀，剩余部分作为对象ID
		return alarmTarget.replace("MO_", "");
	}
	
	/**
	 * 规则校验入口，校验给定的告警是否符合指定的规则。
	 * 分别根据REPEAT和COUNTS两种策略类型做处理，
	 * 如果满足，则更新其级别，即完成重定义功能。
	 * 1.校验告警对象本身是否符合当前告警；
	 * 2.校验时不需要去判断是否来自于自动入库或侦听产生，如果校验到满足条件，则结合告警的创建类型是否为规则或演练；
	 * @param alarmInfo
	 * @param uniteAlarms
	 * @return 重定义后了的告警对象
	 */
	@SuppressWarnings("unchecked")
	public AlarmInfo checkStrategy(AlarmInfo alarmInfo,
			List<AlarmInfo> uniteAlarms) {
		
		// oldAlarmInfo, not alarmInfo, feeds the creator-type and main-type test further down,
		// because updateAlarmGrade puts main type 33 on alarmInfo in the first stage.
		AlarmInfo oldAlarmInfo = AlarmInfo.copy(alarmInfo);
		try {
			MoInfo mo = null;

			mo = configManager.findMoById(alarmInfo.getMoId());
			// An alarm on an unknown MO gives null, unlike an alarm with no rules, which comes
			// back unchanged.
			if (mo == null) {
				return null;
			}

			if(alarmInfo.getType()==1){
				// 历史告警不做重定义
				return alarmInfo;
			}
			
			//(1)根据告警MO的路径dotPath检索已经定义的规则，返回同一个或上级对象的规则。
			//(2)检索到的历史规则也需要排序
			//(3)类型为历史告警的不处理重定义
			//(4)同一个对象内规则按优先级排序
			//(5)上级对象内规则顺排，下级对象内规则逆排
			ArrayList<AlarmGradeDefineInfo> ruleList = this.checkMoPath(alarmInfo.getMoId());
			
			if (ruleList == null || ruleList.size() == 0) {
				return alarmInfo;
			}
			
			if (logger.isDebugEnabled()) {
				for (int i = 0; i < ruleList.size(); i++) {
					logger.debug("[rule_" + i + "] : " + ruleList.get(i).getRuleId());
				}
			}
			
			// Rules without strategies go to OTHERS, repeat-type strategies to REPEAT, count-type
			// strategies to COUNTS; deal-time strategies are left to the checker thread.
			Map<String,ArrayList> result = this.sortStrategy(ruleList);
			ArrayList noStrategyRuleList = result.get("OTHERS");
			ArrayList strategyListTimes = result.get("REPEAT");
			ArrayList strategyListCount = result.get("COUNTS");
			
			//没有策略规则
			int i = 0;
			// Rules are tried in checkMoPath order, deepest node first, and only the first rule
			// that validates changes the grade.
			while (i < noStrategyRuleList.size()) {
				AlarmGradeDefineInfo ruleInfo = (AlarmGradeDefineInfo) noStrategyRuleList
						.get(i);
				String ruleId = ruleInfo.getRuleId();
				
				if(!this.validateRule(alarmInfo, ruleInfo))
					{i++;continue;}
				
				int mapGrade = ruleInfo.getMapGrade();
				// In relative mode the rule grade is an offset from the current grade, clamped to
				// the manager's range. Example: current 3 with offset +5 and a maximum of 6 gives
				// 6; offset -1 gives 2.
				if(ruleInfo.getRelative_define() == 1){
					mapGrade += alarmInfo.getCurrentGrade();
					if(mapGrade > this.alarmManager.getMaxGrade()){
						mapGrade = this.alarmManager.getMaxGrade();
					}else if(mapGrade < this.alarmManager.getMinGrade()){
						mapGrade = this.alarmManager.getMinGrade();
					}
				}
				alarmInfo = this.updateAlarmGrade(alarmInfo,mapGrade, ruleId, AlarmTrackInfo.OP_GRADE_REDEFINE_NORAML);
				break;
			}
			
			// Null here means a matching rule had grade -1; the caller gets null and no further
			// stage runs.
			if (alarmInfo == null) {
				return null;
			}
			
			//更新联合告警级别
			if (uniteAlarms != null && uniteAlarms.size() > 0) {
				for (int i1 = 0; i1 < uniteAlarms.size(); i1++) {
					AlarmInfo info = uniteAlarms.get(i1);
					if (info != null)
						info.setCurrentGrade(alarmInfo.getCurrentGrade());
				}
			}
			
			// Alarms raised by an upgrade, or already regraded by a rule, stop here, so generated
			// alarms cannot set off further upgrades.
			if (oldAlarmInfo.getCreatorType() == EventInfo.ALERT_BY_UPGRADE
					|| oldAlarmInfo.getMainType() == 33) {
				return alarmInfo;
			}
			
			for (int i1 = 0; i1 < strategyListTimes.size(); i1++) {
				AlarmGradeStrategyInfo strategy = (AlarmGradeStrategyInfo) strategyListTimes.get(i1);
				AlarmGradeDefineInfo ruleInfo = strategy.getOwnerRule();
				String ruleId = ruleInfo.getRuleId();
				// Relative targets are offsets from the grade left by the first stage, clamped the
				// same way.
				int targetGrade = strategy.getTargetGrade();
				if(strategy.getRelative_define() == 1){
					targetGrade += alarmInfo.getCurrentGrade();
					if(targetGrade > this.alarmManager.getMaxGrade()){
						targetGrade = this.alarmManager.getMaxGrade();
					}else if(targetGrade < this.alarmManager.getMinGrade()){
						targetGrade = this.alarmManager.getMinGrade();
					}
				}
				
				if (!this.validateRule(alarmInfo, ruleInfo))
					continue;

				// The detail records counted belong to this alarm's id and must carry one of the
				// rule's original grades.
				AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
				alarmFilter.setOwnerId(alarmInfo.getId());
				alarmFilter.setType(AlarmInfo.ALARM_TYPE_DETAIL);
				alarmFilter.setOriginalGrade(false);
				alarmFilter.setGrades(ruleInfo.getIntOriginalGrades());

				//(1)累计发生次数
				if (strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_REPEAT_COUNT) {
					long count = 0L;
					if (uniteAlarms != null)
						count += uniteAlarms.size();
					if (!this.isNull(alarmInfo.getId()))
						count += this.alarmManager.countAlarm(alarmFilter);
					//当前含联合告警在内的次数达到阀值，就需要立即升级为该策略目标级别
					if (strategy.getRepeatTime().intValue() <= count) {
						// The first repeat strategy to reach its threshold wins; the break skips
						// the rest.
						alarmInfo = this.updateAlarmGrade(alarmInfo,targetGrade,ruleId,AlarmTrackInfo.OP_GRADE_REDEFINE_REPEAT_COUNT);
						break;
					}
				}
				//(2)最后一次发生时间向前推m个分钟内的发生次数
				else if (strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_TIME_REPEAT) {
					// The window reaches limit-time minutes back from the last occurrence.
					// Example: 10 minutes puts the start 600000 ms before the end.
					long startTime = alarmInfo.getLastOccurTime()
							- strategy.getLimitTime().intValue() * 1000 * 60L;
					alarmFilter.setStartTime(startTime);
					alarmFilter.setEndTime(alarmInfo.getLastOccurTime());
					long count = 0L;
					if (uniteAlarms != null)
						count += uniteAlarms.size();
					if (!this.isNull(alarmInfo.getId()))
						count += this.alarmManager.countAlarm(alarmFilter);
					//当前含联合告警在内的次数达到阀值，就需要立即升级为该策略目标级别
					if (strategy.getRepeatTime().intValue() <= count) {
						alarmInfo = this.updateAlarmGrade(alarmInfo,targetGrade,ruleId,AlarmTrackInfo.OP_GRADE_REDEFINE_REPEAT_COUNT);
						break;
					}
				}
			}
			
			if (alarmInfo == null) {
				return null;
			}
			
			//(3)统计已经规则范围内的对象且等于指定级别的告警所在对象的状态为指定性质的个数
			for (int i1 = 0; i1 < strategyListCount.size(); i1++) {
				AlarmGradeStrategyInfo strategy = (AlarmGradeStrategyInfo) strategyListCount.get(i1);
				AlarmGradeDefineInfo ruleInfo = strategy.getOwnerRule();
				
				if (!this.validateRule(alarmInfo, ruleInfo))
					continue;
				
				String rulePath = getPathByMoId(ruleInfo.getMoId());
				if (this.isNull(rulePath))
					continue;
				
				AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
				// With children included, the fetch covers the whole subtree under the rule's
				// path; otherwise only the rule's own MO.
				if(ruleInfo.isIncludeChildren())
					alarmFilter.setPaths(new String[] { rulePath });
				else
					alarmFilter.setMoIds(new String[] { ruleInfo.getMoId() });
				alarmFilter.setOriginalGrade(false);
				alarmFilter.setGrades(ruleInfo.getIntOriginalGrades());
				// A test alarm counts only alarms of the same test run.
				if (alarmInfo.getType() == AlarmInfo.ALARM_TYPE_TEST ) {
					alarmFilter.setType(alarmInfo.getType());
					alarmFilter.setTestId(alarmInfo.getTestId());
				}

				//累计发生次数
				if (strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_ALARM_COUNT) {
					AlarmInfo[] alarms = this.alarmManager.fecthAlarm(alarmFilter);
					int count = filterMoState(ruleInfo.getState(), alarms);
					//当前含联合告警在内的次数达到阀值，就需要立即升级为该策略目标级别
					if (strategy.getCount().intValue() <= count + 1) {
						newAlarm(strategy, alarmInfo, alarms);
						return alarmInfo;
					}
				}
				//(2)最后一次发生时间向前推m个分钟内的发生次数
				else if (strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_TIME_COUNT) {
					long startTime = alarmInfo.getLastOccurTime()
							- strategy.getLimitTime().intValue() * 1000 * 60L;
					alarmFilter.setStartTime(startTime);
					alarmFilter.setEndTime(alarmInfo.getLastOccurTime());
					AlarmInfo[] alarms = this.alarmManager.fecthAlarm(alarmFilter);
					int count = filterMoState(ruleInfo.getState(), alarms);//只统计符合指定类型的对象的数量
					//当前含联合告警在内的次数达到阀值，就需要立即升级为该策略目标级别
					if (strategy.getCount().intValue() <= count + 1) {
						newAlarm(strategy, alarmInfo, alarms);
						return alarmInfo;
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the check; the caller receives the alarm as far as it was changed
			// before the failure.
			logger.error("重定义策略校验失败!", e);
		}
		return alarmInfo;
	}

	protected boolean isNull(String str) {
		// The literal text "null" counts as empty, as do null and "".
		if(str == null || "".equals(str) || "null".equals(str)) return true;
		return false;
	}

	/**
	 * 告警是否符合定义规则
	 * @param alarmInfo
	 * @param ruleInfo
	 * @return Boolean
	 */
	private boolean validateRule(AlarmInfo alarmInfo, AlarmGradeDefineInfo ruleInfo){
		boolean r = false;
		String alarmMoId = alarmInfo.getMoId();
		// Every check needs the alarm's MO from the configuration manager; an unknown MO fails the
		// rule.
		MoInfo alarmMo = configManager.findMoById(alarmMoId);
		if(alarmMo==null) return false;

		// The node path check comes first and is cheap, so alarms outside the rule's scope skip
		// the other validators.
		if(!this.validateMoPath(ruleInfo.getMoId(),alarmMo.getDotPath(),ruleInfo.isIncludeChildren()))
			return false;
		
		String rulesource = ruleInfo.getSource();
		String ruleContent = ruleInfo.getAlarmContent();
		boolean isRegExpr = ruleInfo.isRegExpr();
		String ruleCode = ruleInfo.getCode();
		String ruleGrades = ruleInfo.getOriginalGrades();
		int ruleState = ruleInfo.getState();
		String ruleCaption = ruleInfo.getCaption();
		String ruleTypes = ruleInfo.getType();
		String checkTime = ruleInfo.getCheckTime();
		
		String alarmSource = alarmInfo.getSource();
		String alarmContent = alarmInfo.getContent();
		String alarmCode = alarmInfo.getCode();
		int alarmGrade = alarmInfo.getCurrentGrade();
				
		// At info level every validator runs twice, once for the log and once for the decision,
		// doubling the configuration lookups.
		if(logger.isInfoEnabled()){
			logger.info("----->--before check--->-------");
			logger.info("------>---validateTime--->------" + this.validateTime(checkTime));
			logger.info("------>---validateCode--->------" + this.validateCode(ruleCode, alarmCode));
			logger.info("------>---validateGrade--->------" + this.validateGrade(ruleGrades, alarmGrade));
			logger.info("------>---validateMetaTypes--->------" + this.validateMetaTypes(ruleTypes,alarmMo,ruleInfo.isIncludeChildren()));
			logger.info("------>---validateSource--->------" + this.validateSource(rulesource,alarmSource));
			logger.info("------>---validateMo--->------" + this.validateMo(ruleCaption, ruleState, alarmMoId));
			logger.info("------>---validateContent--->------" + this.validateContent(ruleContent,alarmContent,isRegExpr));
			logger.info("--------------------");
		}
		
		// All conditions must hold, and they are tested in this order. validateTime compares
		// against the current clock, not the alarm's time.
		if(	this.validateTime(checkTime) && 
			this.validateCode(ruleCode, alarmCode) &&
			this.validateGrade(ruleGrades, alarmGrade) &&
			this.validateMetaTypes(ruleTypes,alarmMo,ruleInfo.isIncludeChildren())&&
			this.validateSource(rulesource,alarmSource) && 
			this.validateMo(ruleCaption, ruleState, alarmMoId) &&
			this.validateContent(ruleContent,alarmContent,isRegExpr)&&
			this.validateAttrCondition(ruleInfo.getAttrConditionList(),alarmMo)){
			r = true;
		}
		
		return r;
	}
	
	/**
	 * 主动校验方法，校验告警是否符合规则并更新告警状态
	 */
	private void doChecker(){
		//对于每一个节点
		String rulePath = null,moId = null;
		String ruleContent = null,ruleSource = null, ruleCode = null, ruleGrades = null, ruleCaption = null, ruleTypes = null;
		boolean isRegExpr = false, isIncludeChildren = false;
		int ruleState = 1;
		// The iterator runs over the map present at the start of the pass, but each get below
		// reads the field again. A path missing from a newly swapped-in map returns null and is
		// skipped.
		Iterator<String> iter  = this.SORT_RULE_MAP_CACHE.keySet().iterator();
		nextPath:
		while(iter.hasNext()){
			rulePath = iter.next();
			ArrayList<AlarmGradeDefineInfo> ruleList = this.SORT_RULE_MAP_CACHE.get(rulePath);
			if(ruleList==null) continue;
			//存在规则
			for(int ruleIndex = 0 ;ruleIndex < ruleList.size() ;ruleIndex++){
				//遍历每一条规则
				AlarmGradeDefineInfo ruleInfo = ruleList.get(ruleIndex);
				if(ruleInfo == null)continue;
				
				List strategys = ruleInfo.getStrategys();
				if(strategys == null ||strategys.size()==0)continue;
				
				String ruleId = ruleInfo.getRuleId();
				moId = ruleInfo.getMoId();
				
				ruleSource = ruleInfo.getSource();
				ruleContent = ruleInfo.getAlarmContent();
				isRegExpr = ruleInfo.isRegExpr();
				ruleCode = ruleInfo.getCode();
				ruleGrades = ruleInfo.getOriginalGrades();
				ruleState = ruleInfo.getState();
				ruleCaption = ruleInfo.getCaption();
				ruleTypes = ruleInfo.getType();
				isIncludeChildren = ruleInfo.isIncludeChildren();
				
				for(int i=0;i<strategys.size();i++){
					//遍历每一条策略
					AlarmGradeStrategyInfo strategy = (AlarmGradeStrategyInfo) strategys.get(i);
					if(strategy == null) continue;
					// Only deal-time strategies are handled by this periodic pass.
					if(strategy.getStrategy().intValue() != AlarmGradeDefineInfo.TYPE_DEAL_TIME)continue ;
					//不在校验时间内，跳过该节点的其余规则
					if(!this.validateTime(ruleInfo.getCheckTime()))continue nextPath;
					//根据策略反查已经产生的告警信息
					AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
					// With children included, the fetch covers the whole subtree under the cache
					// path; otherwise only the rule's own MO.
					if(isIncludeChildren){
						alarmFilter.setPaths(new String[]{rulePath});
					}else{
						alarmFilter.setMoIds(new String[]{moId});
					}
					AlarmInfo[] alarms = this.alarmManager.fecthAlarm(alarmFilter);
					// continue nextPath also skips the remaining strategies and rules of this
					// path, not just this strategy.
					if(alarms==null||alarms.length==0)continue nextPath;
					
					int newGrade = strategy.getTargetGrade();
					for(int j = 0 ;j<alarms.length;j++){
						
						String alarmMoId = alarms[j].getMoId();
						String alarmSource = alarms[j].getSource();
						String alarmContent = alarms[j].getContent();
						String alarmCode = alarms[j].getCode();
						// The grade filter here tests the alarm's original grade, whereas
						// validateRule tests the current grade.
						int alarmGrade = alarms[j].getOriginalGrade();

						// Alarms already at the strategy's target grade are left untouched.
						if(alarms[j].getCurrentGrade() !=strategy.getTargetGrade().intValue()){
							//level不等时才需要进行规则校验
							if(strategy.getRelative_define() == 1){
								newGrade = strategy.getTargetGrade() + alarms[j].getCurrentGrade();
								if(newGrade > this.alarmManager.getMaxGrade()){
									newGrade = this.alarmManager.getMaxGrade();
								}else if(newGrade < this.alarmManager.getMinGrade()){
									newGrade = this.alarmManager.getMinGrade();
								}
							}
							
							MoInfo alarmMo = configManager.findMoById(alarmMoId);
							if(alarmMo==null) continue;
							
							if(logger.isInfoEnabled()){
								logger.info("----->--before check--->-------");
								logger.info("------>---validateCode--->------" + this.validateCode(ruleCode, alarmCode));
								logger.info("------>---validateGrade--->------" + this.validateGrade(ruleGrades, alarmGrade));
								logger.info("------>---validateMetaTypes--->------" + this.validateMetaTypes(ruleTypes,alarmMo,ruleInfo.isIncludeChildren()));
								logger.info("------>---validateSource--->------" + this.validateSource(ruleSource,alarmSource));
								logger.info("------>---validateMo--->------" + this.validateMo(ruleCaption, ruleState, alarmMoId));
								logger.info("------>---validateContent--->------" + this.validateContent(ruleContent,alarmContent,isRegExpr));
								logger.info("--------------------");
							}
							if(	this.validateCode(ruleCode, alarmCode) &&
									this.validateGrade(ruleGrades, alarmGrade) &&
									this.validateMetaTypes(ruleTypes,alarmMo,ruleInfo.isIncludeChildren())&&
									this.validateSource(ruleSource,alarmSource) && 
									this.validateMo(ruleCaption, ruleState, alarmMoId) &&
									this.validateContent(ruleContent,alarmContent,isRegExpr) &&
									this.validateAttrCondition(ruleInfo.getAttrConditionList(), alarmMo)){
								
								// Taken before updateAlarmGrade changes alarms[j], so the
								// published event carries the alarm before and after as a pair.
								AlarmInfo exist = AlarmInfo.copy(alarms[j]);
								AlarmInfo info = updateAlarmGrade(alarms[j],newGrade,ruleId,AlarmTrackInfo.OP_GRADE_REDEFINE_DEAL_TIME);
								if(info == null) continue;
								//更新告警
								alarmManager.updateAlarm(info);
								Object eventMessage = new AlarmInfo[]{exist, info};
								AlarmEventObject eventObject = new AlarmEventObject(this,AlarmEventObject.UPDATE_DETAIL,eventMessage);
								this.eventCenter.publishEvent(this.modeTopic, eventObject);
								//保存告警跟踪信息
								AlarmTrackInfo trackInfo = info.getTrackList().get(info.getTrackList().size() - 1);
								trackInfo.setAlarmId(info.getId());
								this.alarmTrackManager.saveAlarmTrack(trackInfo);

							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Strategies are gathered in rounds by index: all first strategies in rule order, then all
	 * second ones, and so on for five rounds. Example: rules R1[s1, s2] and R2[t1] of repeat type
	 * give s1, t1, s2. Strategies past the fifth are never considered.
	 */
	private Map<String,ArrayList> sortStrategy(ArrayList<AlarmGradeDefineInfo> rules){
		ArrayList<AlarmGradeDefineInfo> noStrategyRuleList = new ArrayList<AlarmGradeDefineInfo>();
		ArrayList<AlarmGradeStrategyInfo> strategyListTimes = new ArrayList<AlarmGradeStrategyInfo>();
		ArrayList<AlarmGradeStrategyInfo> strategyListCount = new ArrayList<AlarmGradeStrategyInfo>();
		for(int m=0;m<5;m++){
			for (int i = 0; i < rules.size(); i++) {
				AlarmGradeDefineInfo ruleInfo = rules.get(i);
				List<AlarmGradeStrategyInfo> strategys = ruleInfo.getStrategys();
				if (strategys == null || strategys.size() == 0) {
					// 没有策略的规则，不重复加入
					if(!noStrategyRuleList.contains(ruleInfo))noStrategyRuleList.add(ruleInfo);
				} else {
					if(strategys.size()>m){
						AlarmGradeStrategyInfo strategy = strategys.get(m);
						if (strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_REPEAT_COUNT
								|| strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_TIME_REPEAT) {
							strategyListTimes.add(strategy);
						} else if (strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_ALARM_COUNT
								|| strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_TIME_COUNT) {
							strategyListCount.add(strategy);
						}
						// Every strategy in the first five gets its owner rule set, whatever its
						// type. This changes the strategy objects shared with the cached rules.
						strategy.setOwnerRule(ruleInfo);
					}
				}
			}
		}
		Map<String,ArrayList> resultMap = new HashMap<String,ArrayList>(); 
		resultMap.put("REPEAT", strategyListTimes);
		resultMap.put("COUNTS", strategyListCount);
		resultMap.put("OTHERS", noStrategyRuleList);
		return resultMap;
	}
	
	private boolean validateMoPath(String nodeId,String alarmPath,boolean includeChildren){
		if(this.isNull(alarmPath))return false;
		
		String rulePath = AlarmUtil.getDotPathFromNodeId(nodeId);
		if(this.isNull(rulePath))return false;
		
		if(includeChildren){
			// A rule path of "-1" that includes children matches every alarm; without children it
			// matches only an alarm whose path is "-1".
			if ("-1".equals(rulePath)) return true;
			// The "." suffix limits the prefix test to whole path segments. Example: rule path
			// "1.2" covers "1.2.7" but not "1.20".
			if(alarmPath.startsWith(rulePath + ".")||alarmPath.equals(rulePath)){
				return true;
			}
			return false;
		}else{
			return alarmPath.equals(rulePath);
		}
	}
	
	private boolean validateSource(String ruleSource,String alarmSource){
		// An empty rule source accepts any alarm source; otherwise the match is exact and
		// case-sensitive.
		if(this.isNull(ruleSource)) return true;
		return ruleSource.equals(alarmSource);
	}

	private boolean validateCode(String ruleCode, String alarmCode) {
		if(this.isNull(ruleCode)) return true;
		// Rule codes are a ';'-separated list matched exactly. Example: "101;102" accepts 102 but
		// not 10.
		String[] codes = ruleCode.split(";");
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(alarmCode)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean validateContent(String ruleContent,String alarmContent,boolean isRegExpr){
		if(this.isNull(ruleContent))return true;//规则未设置内容则不校验
		if(this.isNull(alarmContent))return false;
		// Plain content is a substring test. A regular expression must match the whole content,
		// not just part of it. An invalid pattern matches nothing; checkRegExp can test a pattern
		// beforehand.
		if(!isRegExpr) {
			if(alarmContent.indexOf(ruleContent)>-1)
				return true;
			else
				return false;
		}
		try{
			Pattern pattern = Pattern.compile(ruleContent);
			Matcher matcher = pattern.matcher(alarmContent);
			return matcher.matches();
		}catch(PatternSyntaxException e){
			return false;
		}
	}

	private boolean validateGrade(String ruleGrades, int alarmGrade) {
		if(this.isNull(ruleGrades)) return true;
		// Rule grades are a ';'-separated list of integers. A non-numeric entry throws
		// NumberFormatException to the caller; in checkStrategy the outer catch ends the check.
		String[] rGrades = ruleGrades.split(";");
		for (int i = 0; i < rGrades.length; i++) {
			if (Integer.parseInt(rGrades[i]) == alarmGrade) {
				return true;
			}
		}
		return false;
	}
	
	private boolean validateMo(String ruleMoCaptions,int ruleMoState, String alarmMoId){
		boolean caption = false;
		boolean state = false;
		MoInfo mo = this.configManager.findMoById(alarmMoId);
		if(this.isNull(ruleMoCaptions)) caption = true;
		// A state of -100 accepts any MO state.
		if(ruleMoState==-100) state=true;
		// When the MO cannot be found, the rule passes only if it sets neither caption nor state.
		if(mo!=null){
			if(!caption){
				String moCaption = mo.getCaption();
				String[] captions = ruleMoCaptions.split(";");
				for(int i=0;i<captions.length;i++){
					// Each ';'-separated caption is tested as a substring of the MO caption.
					// Example: "web;db" accepts "db-node-1".
					if(moCaption.indexOf(captions[i])!=-1){
						caption = true;
						break;
					}
				}
			}
			
			if(!state){
				// The MO state is a string and is compared with the rule state written in decimal.
				// Example: rule state 2 matches only "2".
				state = mo.getState().equals(String.valueOf(ruleMoState));
			}
		}
		
		if(caption && state){
			return true;
		}else
			return false;
	}
	
	protected String getPathByMoId(String moId) {
		if (this.isNull(moId)) return null;
		// "-1" stands for itself and is never looked up in the configuration.
		if ("-1".equals(moId)) return moId;	
		MoInfo mo = this.configManager.findMoById(moId);
		if(mo!=null){
			return mo.getDotPath();
		}else{
			return null;
		}
	}
	
	private ArrayList<AlarmGradeDefineInfo> checkMoPath(String moId){
		ArrayList<AlarmGradeDefineInfo> result = new ArrayList<AlarmGradeDefineInfo>();
		if(this.isNull(moId))return result;
		// The alarm's path comes from AlarmUtil.getDotPathFromMoId, and the cache keys from
		// getDotPathFromNodeId in refreshCache.
		String path = AlarmUtil.getDotPathFromMoId(moId);
		if(this.isNull(path))return result;
		String rulePath = null;
		Iterator<String> iter  = this.SORT_RULE_MAP_CACHE.keySet().iterator();
		while(iter.hasNext()){
			rulePath = iter.next();
			ArrayList<AlarmGradeDefineInfo> ruleList = this.SORT_RULE_MAP_CACHE.get(rulePath);
			if(ruleList==null||ruleList.size()==0)continue;
			if(path.equals(rulePath)||path.startsWith(rulePath + ".")||rulePath.equals("-1")){
				//从下级到上级逆排（同一对象内保持原有顺序）
				result.addAll(0, (ArrayList<AlarmGradeDefineInfo>)ruleList.clone());
			}
		}
		return result;
	}

	/**
	 * 对规则进行排序
	 * 
	 * @param infos
	 */
	@SuppressWarnings("unchecked")
	private void sortRule(List<AlarmGradeDefineInfo> infos) {
		try {
			// Depth is taken as the length of the dot path string, longer first. Ties go to higher
			// priority, then to newer record time. A rule whose MO cannot be found compares as 1.
			class Sort implements Comparator {

				public int compare(Object args0, Object args1) {
					if (args0 == null || args1 == null)
						return 1;
					int result = 1;
					AlarmGradeDefineInfo info0 = (AlarmGradeDefineInfo) args0;
					AlarmGradeDefineInfo info1 = (AlarmGradeDefineInfo) args1;
					
					MoInfo mo0 = configManager.findMoById(info0.getMoId());
					MoInfo mo1 = configManager.findMoById(info1.getMoId());
					if(mo0 == null || mo1 == null) return 1;

					//按层次
					if(mo0.getDotPath().length()>mo1.getDotPath().length()){
						result = -1;
					}else if(mo0.getDotPath().length()<mo1.getDotPath().length()){
						result = 1;
					}else{//同层次
						if(info0.getPriority().intValue() > info1.getPriority().intValue()){
							result = -1;
						}else if(info0.getPriority().intValue() < info1.getPriority().intValue()){
							result = 1;
						}else{//同优先级，按时间
							if(info0.getRecordTime().getTime()>info1.getRecordTime().getTime()){
								result = -1;
							}else if(info0.getRecordTime().getTime() == info1.getRecordTime().getTime()){
								result = 0;
							}else if(info0.getRecordTime().getTime()<info1.getRecordTime().getTime()){
								result = 1;
							}
						}
					}

					return result;
				}
			}
			// Any exception from the comparator is logged, and the list is left in whatever order
			// the sort reached.
			Collections.sort(infos, new Sort());
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * 根据状态过滤出符合状态的对象
	 * @param ruleMoState
	 * @param alarms
	 * @return 符合状态的对象数量
	 */
	private int filterMoState(int ruleMoState, AlarmInfo[] alarms) {
		int result = 0;
		if(alarms==null || alarms.length==0)
			return 0;
		// -100 counts every alarm that has an MO id and was not raised by an upgrade, without
		// looking at MO state.
		if(ruleMoState == -100){
			for(int i=0;i<alarms.length;i++){
				String caseId = alarms[i].getCaseId();
				if((this.isNull(caseId)||!caseId.startsWith("[UPGRADE]")) 
						&& !this.isNull(alarms[i].getMoId()))//过滤 非升级 和 moID为有值
					result++;
			}
		}else{
			for (int i = 0; i < alarms.length; i++) {
				String caseId = alarms[i].getCaseId();
				// Otherwise each alarm not raised by an upgrade counts only if its MO is found and
				// its state string equals the rule state, as in validateMo.
				if(this.isNull(caseId)||!caseId.startsWith("[UPGRADE]")){
					MoInfo mo = this.configManager.findMoById(alarms[i].getMoId());
					if (mo != null) {
						if (mo.getState().equals(String.valueOf(ruleMoState))) {
							result++;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 校验给定的时间表达式是否满足
	 * 
	 * @param checkTime
	 * @return true：满足 false：不满足
	 */
	private boolean validateTime(String checkTime) {
		boolean result = false;
		// An empty check-time expression always passes. An expression that fails to evaluate is
		// logged and counts as not satisfied.
		if (checkTime == null || checkTime.length() == 0)
			return true;
		try {
			Date now = new Date(System.currentTimeMillis());
			result = TimeExpressionUtil.isSatisfied(now, checkTime);
		} catch (Exception e) {
			logger.error(e);
		}
		return result;
	}

	/**
	 * 告警MO的元数据是否和规则中定义METATYPE相符合 
	 * @param ruleMetaTypes
	 * @param alarmMo
	 * @param isIncludeChildren 规则是否含有子节点：true包含子对象 false精确对象
	 * @return true/false：符合/不符合
	 */
	private boolean validateMetaTypes(String ruleMetaTypes, MoInfo alarmMo,boolean isIncludeChildren) {
		if(this.isNull(ruleMetaTypes)) return true;
		if(alarmMo==null) return false;
		
		// Types not known to the configuration are skipped. If every listed type is unknown, the
		// check fails.
		String[] types = ruleMetaTypes.split(";");
		for (int i = 0; i < types.length; i++) {
			
			String type = types[i];
			MetadataInfo ruleType = configManager.findMetadataByType(type);
			if(ruleType==null) continue;
			
			// With children included, the alarm's MO and each of its owners up to the root are
			// tested, so an MO inside a subtree of the rule's type matches too.
			if(isIncludeChildren){
				//逐级查找METATYPE和规则一致或者继承的上级对象
				MoInfo ownerMo = alarmMo;
				while(ownerMo!=null){
					if(this.isSameType(ownerMo.getType(),ruleType)||
							this.isExtendType(ownerMo.getType(),ruleType)){
						return true;
					}
					ownerMo = ownerMo.getOwner();
				}
			}else{
				if(this.isSameType(alarmMo.getType(),ruleType)||
						this.isExtendType(alarmMo.getType(),ruleType)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 根据告警MO对象的属性和条件，判断告警对象属性是否符合定义规则
	 * @param attrConditionList
	 * @param alarmMo
	 * @return true/false：符合/不符合
	 */
	private boolean validateAttrCondition(List<AttrCondition> attrConditionList,MoInfo alarmMo) {
		if(attrConditionList==null || attrConditionList.size()<=0){
			return true;
		}
		// Every condition must hold. An MO without the named attribute fails at once, and
		// operation codes other than 0, 1 and 2 pass.
		for(AttrCondition attrCondition : attrConditionList){
			String moAttr = alarmMo.getAttribute(attrCondition.getAttribute());
			if(this.isNull(moAttr))
				return false;
			String[] values = attrCondition.getValues();
			switch (attrCondition.getOperation()) {
			// 0 needs an exact match with the first value; 1 needs the attribute to be one of the
			// values.
			case 0:
				if(!moAttr.equals(values[0]))
					return false;
				break;
			case 1:
				Set<String> set = new HashSet<String>(Arrays.asList(values));
				if(!set.contains(moAttr))
					return false;
				break;
			case 2:
				// 2 is reversed: the MO's value must be a substring of the first condition value.
				// Example: first value "abc,def" accepts an attribute value of "def".
				if(values[0].indexOf(moAttr)<0)
					return false;
				break;
			}
		}
		return true;
	}
	
	/**
	 * 校验moType是否继承于规则类型
	 * @param moType
	 * @param gradeMapType
	 * @return
	 */
	private boolean isExtendType(MetadataInfo moType,
			MetadataInfo gradeMapType) {
		// The rule type goes first and the MO type second, the same order getMoIdByStrategy uses
		// with isBaseType.
		return this.configManager.isBaseType(gradeMapType.getType(), moType.getType());
	}

	private boolean isSameType(MetadataInfo moType,
			MetadataInfo gradeMapType) {
		return moType.getType().equals(gradeMapType.getType());
	}
	
	private String getTypeByTreeNode(String moId){
		String type = null;
		if(this.isNull(moId)) return null;
		if(moId.indexOf("\\.")!=-1){
			return this.configManager.findMoById(moId).getType().getInheritType();
		}
		String[] ids = moId.split("\\.");
		short[] dotId = new short[ids.length];
		ConfigViewModel viewModel = this.configManager.getConfigViewModel();
		ConfigTreeNode node = viewModel.getNodeByPath(dotId);
		if(node==null) return null;
		if(node.getUserObject() instanceof MoInfo){
			MoInfo info = (MoInfo) node.getUserObject();
			type = info.getType().getInheritType(); 
		}else{
			MetadataInfo info = (MetadataInfo) node.getUserObject();
			type = info.getInheritType();
		}
		return type;
	}

	/**
	 * 正则表达式校验
	 * @param reg  正则表达式内容
	 * @return 校验结果
	 */
	public String checkRegExp(String reg) {
		// Only compiles the pattern. The answer is "success" or the exception message, so a bad
		// REG_EXPR pattern can be reported before it is saved; in validateContent it would simply
		// match nothing.
		try{
			Pattern pattern = Pattern.compile(reg);
			pattern.matcher("OK");
			return "success";
		}catch(Exception e){
			return e.getMessage();
		}
	} 
	
	/**
	 * 模拟当前事件匹配的规则，返回的规则含策略信息
	 * @param event
	 * @return
	 */
	public ArrayList<AlarmGradeDefineInfo> testRule(EventInfo event) {
		// Reads the rules straight from the database instead of the cache and returns every rule
		// that validates, not only the first. Strategies are not applied.
		List<AlarmGradeDefineInfo> allRules = this.getAllRules();
		ArrayList<AlarmGradeDefineInfo> result = new ArrayList<AlarmGradeDefineInfo>();
		this.sortRule(allRules);
		for(int i=0;i<allRules.size();i++){
			// A fresh alarm is built from the event for each rule, so no change made during one
			// validation carries over to the next.
			if(this.validateRule(this.newAlarmInfo(event), allRules.get(i))){
				result.add(allRules.get(i));
			}
		}
		return result;
	}
	
	private AlarmInfo newAlarmInfo(EventInfo event){
		AlarmInfo alarmInfo = new AlarmInfo();
		alarmInfo.setCode(event.getCode());
		String content = event.getContent();
		// Content is cut to 2000 characters before matching.
		if(content.length()>2000)
			alarmInfo.setContent(content.substring(0, 2000));
		else
			alarmInfo.setContent(content);
		alarmInfo.setCurrentGrade(event.getGrade());
		alarmInfo.setOriginalGrade(event.getGrade());
		alarmInfo.setCaseId(event.getCaseId());
		alarmInfo.setFirstOccurTime(event.getTime());
		alarmInfo.setLastOccurTime(event.getTime());
		alarmInfo.setSource(event.getSource());
		alarmInfo.setMoId(event.getMoId());
		String path = getPathByMoId(event.getMoId());
		// When the configuration gives no path, the MO id itself stands in as the alarm path.
		if(this.isNull(path)) path = event.getMoId();
		alarmInfo.setPath(path);
		alarmInfo.setCount(1);
		alarmInfo.setMainType(16);
		return alarmInfo;
	}
	
	/**
	 * 告警主动校验线程类
	 */
	class CheckRunable implements Runnable {

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Sleeps first, then checks, for as long as the thread lives. Every exception, an
			// interrupt included, is logged and the loop goes on.
			while (true) {
				try {
					Thread.sleep(checkTimeInMills);
					if (logger.isDebugEnabled()) {
						logger.debug("------------执行" + modeName
								+ "重定义规则主动校验------------");
					}
					doChecker();
					if (logger.isDebugEnabled()) {
						logger.debug("------------完成" + modeName
								+ "重定义规则主动校验------------");
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			}
		}
	}

	@Override
	public boolean accepts(EventObject event) {
		// Only map events whose "type" entry is updateTreeNodePath are accepted; onEvent casts
		// without checking and relies on this filter.
		if (event instanceof MapEvent) {
			MapEvent mapEvent = (MapEvent) event;
			Map map = mapEvent.getMap();
			if (map != null && "updateTreeNodePath".equals(map.get("type"))) {
				return true;
			}		
		}
		return false;
	}

	@Override
	public String getId() {
		return this.getClass().getName();
	}

	@Override
	public void onEvent(EventObject event) {
		MapEvent mapEvent = (MapEvent) event;
		Map map = mapEvent.getMap();
		if ("updateTreeNodePath".equals(map.get("type"))) {
			
			// The changed-node map is keyed by a node's old path, with the new path as value.
			Map<String,String> changedNodeMap = (Map<String,String>) map.get("changedNodeList");
			if(changedNodeMap!=null&&changedNodeMap.size()>0){
				this.onNodePathChanage(changedNodeMap);
			}
			
		}

	}
	
	/**
	 * Pairs a rule id with the value to write into its MO_ID and the old cache key, which is used
	 * only for logging.
	 */
	class RulePath {
		private String id;
		private String path;
		private String oldPath;
		
		public RulePath(String id ,String path,String oldPath){
			this.id = id;
			this.path = path;
			this.oldPath = oldPath;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getOldPath() {
			return oldPath;
		}

		public void setOldPath(String oldPath) {
			this.oldPath = oldPath;
		}
		
		
	}
	
	public void onNodePathChanage(Map<String, String> changedNodeMap) {
		logger.debug("响应节点迁移事件" + changedNodeMap);
		// Held on the current map object. refreshCache, called inside, locks the same object,
		// which this thread already owns, so the reload does not block.
		synchronized (this.SORT_RULE_MAP_CACHE) {
			String path = null;
			List<RulePath> list = null;
			Iterator<String> iter = this.SORT_RULE_MAP_CACHE.keySet()
					.iterator();
			while (iter.hasNext()) {
				path = iter.next();
				// Only cache keys that AlarmUtil.isMetaNode accepts are rewritten; rules on other
				// nodes keep their MO_ID.
				if (!AlarmUtil.isMetaNode(path))
					continue;

				String newPath = changedNodeMap.get(path);
				// An empty value, or the text "[]", means the node did not move.
				if (newPath == null || newPath.length() <= 0
						|| newPath.equals("[]"))
					continue;// 没有发生迁移的处理
				ArrayList<AlarmGradeDefineInfo> ruleList = this.SORT_RULE_MAP_CACHE
						.get(path);
				if (ruleList == null || ruleList.size() == 0)
					continue;

				for (int i = 0; i < ruleList.size(); i++) {
					AlarmGradeDefineInfo rule = ruleList.get(i);

					if (list == null) {
						list = new ArrayList<RulePath>();
					}
					// Every rule cached under a moved key is collected, each with that key's new
					// path.
					list.add(new RulePath(rule.getRuleId(), newPath, path));
				}
			}

			// Database and cache are touched only when at least one rule moved.
			if (list != null) {
				this._updateRulePathToDB(list);
				this.refreshCache();
			}
		}
	}
	
	private void _updateRulePathToDB(List<RulePath> rulePathList) {
		if(rulePathList == null || rulePathList.size() == 0)
			return;
		logger.debug("节点迁移，更新规则路径，共更新规则" + rulePathList.size() + "条");
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = this.dataSource.getConnection();
			// The new path string itself becomes the rule's MO_ID; all updates go in one batch on
			// one connection.
			String sql = "update " + this._getRuleTable() + " set mo_id = ? "
					+ "where rule_id = ?";
			ps = con.prepareStatement(sql);
			for (int i = 0; i < rulePathList.size(); i++) {
				RulePath rulePath = rulePathList.get(i);
				if (logger.isDebugEnabled()) {
					logger.debug("[" + i + "] [id] : " + rulePath.getId()
							+ ", [path] : " + rulePath.getOldPath() + "=>"
							+ rulePath.getPath());
				}
				ps.setString(1, rulePath.getPath());
				ps.setString(2, rulePath.getId());
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (Exception e) {
			logger.error("节点迁移，更新规则路径失败:" + e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * 按策略类型对规则分组，同一规则在同一组内只出现一次
	 * @param rules
	 * @return 按策略类型分组的告警重定义规则
	 */
	private Map<String,ArrayList> sortRule(ArrayList<AlarmGradeDefineInfo> rules){
		// This overload is chosen for ArrayList arguments, as in getRulesByMo. List-typed
		// arguments, as in testRule and getInvalidRules, go to the sorting overload instead.
		// Groups whole rules by the types of their first five strategies, so a rule with mixed
		// strategies appears in several groups.
		ArrayList<AlarmGradeDefineInfo> noStrategyRuleList = new ArrayList<AlarmGradeDefineInfo>();
		ArrayList<AlarmGradeDefineInfo> strategyListTimes = new ArrayList<AlarmGradeDefineInfo>();
		ArrayList<AlarmGradeDefineInfo> strategyListCount = new ArrayList<AlarmGradeDefineInfo>();
		ArrayList<AlarmGradeDefineInfo> strategyListDealTime = new ArrayList<AlarmGradeDefineInfo>();
		for(int m=0;m<5;m++){
			for (int i = 0; i < rules.size(); i++) {
				AlarmGradeDefineInfo ruleInfo = rules.get(i);
				List strategys = ruleInfo.getStrategys();
				if (strategys == null || strategys.size() == 0) {
					// 没有策略的规则，不重复加入
					if(!noStrategyRuleList.contains(ruleInfo))noStrategyRuleList.add(ruleInfo);
				} else {
					if(strategys.size()>m){
						AlarmGradeStrategyInfo strategy = (AlarmGradeStrategyInfo)strategys.get(m);
						if (strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_REPEAT_COUNT
								|| strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_TIME_REPEAT) {
							if(!strategyListTimes.contains(ruleInfo))strategyListTimes.add(ruleInfo);
						} else if (strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_ALARM_COUNT
								|| strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_TIME_COUNT) {
							if(!strategyListCount.contains(ruleInfo))strategyListCount.add(ruleInfo);
						} else if (strategy.getStrategy().intValue() == AlarmGradeDefineInfo.TYPE_DEAL_TIME) {
							if(!strategyListDealTime.contains(ruleInfo))strategyListDealTime.add(ruleInfo);
						}
					}
				}
			}
		}
		Map<String,ArrayList> resultMap = new HashMap<String,ArrayList>(); 
		resultMap.put("REPEAT", strategyListTimes);
		resultMap.put("COUNTS", strategyListCount);
		resultMap.put("OTHERS", noStrategyRuleList);
		resultMap.put("DEALTIME", strategyListDealTime);
		return resultMap;
	}

	public Map<String,ArrayList> getRulesByMo(String moId) {
		if(moId==null||moId.length()==0)
			return null;
		// Uses the same cached lookup as checkStrategy, deepest node first.
		ArrayList<AlarmGradeDefineInfo> ruleList = this.checkMoPath(moId);
		if (ruleList != null && ruleList.size() != 0) {
			// Adds a DEALTIME group that sortStrategy does not build.
			return this.sortRule(ruleList);
		}else{
			return null;
		}
	}
	
	/**
	 * 获得失效的规则（对象或元数据类型已不存在）
	 * @return List
	 */
	public List<AlarmGradeDefineInfo> getInvalidRules() {
		List<AlarmGradeDefineInfo> allRules = this.getAllRules();
		List<AlarmGradeDefineInfo> ruleList = new ArrayList<AlarmGradeDefineInfo>();
		if(allRules!=null && allRules.size()>0){
			for(int i=0;i<allRules.size();i++){
				if(this._isInvalidRule(allRules.get(i))){
					ruleList.add(allRules.get(i));
				}
			}
		}
		this.sortRule(ruleList);
		return ruleList;
	}
	
	private boolean _isInvalidRule(AlarmGradeDefineInfo rule){
		String moId = rule.getMoId();
		// "-1" and an empty MO id never make a rule invalid; any other MO id that the
		// configuration no longer knows does.
		if(moId!=null&&moId.length()>0&& !moId.equals("-1")){
			MoInfo mo = this.configManager.findMoById(moId);
			if(mo==null) 
				return true;
		}
		String type = rule.getType();
		if(type ==null || type.length()<=0)
			return false;
		// A single unknown type in the ';'-separated list is enough to make the rule invalid.
		String[] moTypes = type.split(";");
		for(int i=0;i<moTypes.length;i++){
			MetadataInfo meta = this.configManager.findMetadataByType(moTypes[i]);
			if(meta==null)
				return true;
		}
		return false;
	}
	
	@Override
	public int getMode() {
		return this.mode;
	}

	public void setMode(int mode){
		this.mode = mode;
		// Any mode other than MODE_ALARM is treated as forecast, for the name, the logger class
		// and the topic.
		this.modeName = (this.mode == AlarmInfo.MODE_ALARM) ? "告警": "预警";
		this.logger = LogFactory.getLog(this.mode == AlarmInfo.MODE_ALARM ? 
				AlarmDefineManagerImpl.class : ForecastDefineManagerImpl.class);
		this.modeTopic = (this.mode == AlarmInfo.MODE_ALARM) ? "alarm" : "forecast";
	}
	
	protected String _getRuleTable(){
		// The mode picks which pair of rule and strategy tables every query in this class uses.
		return (this.mode == AlarmInfo.MODE_ALARM) ? "SYSM_CD_ALARM_REDEFINE_RULE":"SYSM_CD_FCT_REDEFINE_RULE";
	}
	
	protected String _getStrategyTable(){
		return (this.mode == AlarmInfo.MODE_ALARM) ? "SYSM_CD_ALARM_REDEFINE_STRA":"SYSM_CD_FCT_REDEFINE_STRA";
	}

	/**
	 * 设置告警重定义的消息中心
	 * @param messageCenter
	 */
	public void setMessageCenter(MessageCenter messageCenter) {
		this.messageCenter = messageCenter;
	}
	
	public MessageCenter getMessageCenter() {
		return messageCenter;
	}
	
	public boolean isDochecker() {
		return dochecker;
	}

	public void setDochecker(boolean dochecker) {
		this.dochecker = dochecker;
	}
	
}
