/*
 * Keeps alarm or forecast discharge rules in memory, mirrors them to a database table, and applies
 * them to alarms through a stored procedure. init loads the rules into two caches guarded by one
 * read/write lock: a map by ID, and a list kept in descending order of each rule's first filter
 * path. Create, modify and remove write the table first and change the cache only if that write
 * succeeds, then record an operation log. Each run takes a copy of the list and calls the stored
 * procedure once for each rule that needs discharge, publishing an event on the mode topic when
 * the procedure reports discharged records. Node-path events from the "cm" topic rewrite rule
 * paths in the table and then reload the caches.
 */
package com.ai.toptea.sysm.fm.discharge;

import com.ai.toptea.sysm.auc.BusinessLogger;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.AlarmEventObject;
import com.ai.toptea.sysm.fm.AlarmFilterInfo;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.util.OperationResult;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * 自动清除告警的实现类
 * @see com.ai.toptea.sysm.fm.discharge.AlarmDischargeManager
 */
public class AlarmDischargeManagerImpl implements AlarmDischargeManager, Runnable {

	/**
	 * Operation-log category passed as the first argument to every businessLogger.log call below.
	 */
	public static final String LOG_TYPE = "fm";
	
	/**
	 * Created in setMode, so it stays null until setMode runs; every method that logs needs
	 * setMode to have been called first.
	 */
	protected Log logger;
	
	/**
	 * 目前模式	0:告警	1:预警
	 */
	protected int mode;
	
	/**
	 * 模式名称:告警	预警
	 */
	protected String modeName;
	
	/**
	 * 模式主题:alarm	forecast
	 */
	private String modeTopic;
	
	/**
	 * Receives discharge events published on modeTopic and delivers "cm" topic events to the
	 * listener registered in init, so it must be set before init.
	 */
	private TopicEventCenter eventCenter;
	/**
	 * 规则缓存	通过ID访问
	 * Key: 规则ID
	 * value: 规则对象
	 */
	private Map<String, AlarmDischargeRule> cacheById = new HashMap<String, AlarmDischargeRule>();
	
	/**
	 * 规则缓存	通过路径访问
	 */
	private List<AlarmDischargeRule> cacheByPath = new LinkedList<AlarmDischargeRule>();
	
	/**
	 * 告警清除规则表的JDBC数据源
	 */
	protected DataSource dataSource;
	
	/**
	 * 数据库查询工具
	 */
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * 操作日志记录器
	 */
	private BusinessLogger businessLogger;
	
	/**
	 * 并发读写锁,保证对规则缓存的并发访问安全
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Reads of cacheById and cacheByPath take rlock, and every change, including the full reload,
	 * takes wlock. Because the lock is reentrant, a thread holding wlock in onNodePathChanage can
	 * take it again inside loadAllAlarmDischargeRules.
	 */
	private ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
	private ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();
	
	/**
	 * 将规则从数据库录入的结果集转换为对象的编码类
	 */
	private class AlarmDischargeRuleRowMapper implements RowMapper<AlarmDischargeRule> {

		/**
		 * Builds one rule per row of the select. JDBC getInt yields 0 for a SQL NULL, so a NULL
		 * INCLUDE_ATTACH maps to false and a NULL ALARM_TRANS_STATUS maps to 0, while the string
		 * and timestamp getters give null.
		 */
		public AlarmDischargeRule mapRow(ResultSet rs, int rowNum) throws SQLException {
			
			AlarmDischargeRule rule = new AlarmDischargeRule();
			rule.setId(rs.getString("ID"));
			rule.setStatus(rs.getInt("STATUS"));
			rule.setCreateTime(rs.getTimestamp("CREATE_TIME"));
			rule.setModifyTime(rs.getTimestamp("MODIFY_TIME"));
			rule.setDesc(rs.getString("DESCRIPTION"));
			rule.setIncludeMoPath(rs.getString("MO_PATH_INCLUDE"));
			rule.setExcludeMoPath(rs.getString("MO_PATH_EXCLUDE"));
			rule.setAlarmGrade(rs.getString("ALARM_GRADE"));
			rule.setAlarmAckStatus(rs.getString("ALARM_ACK_STATUS"));
			rule.setAlarmTransStatus(rs.getInt("ALARM_TRANS_STATUS"));
			rule.setAlarmCategory(rs.getString("ALARM_CATEGORY"));
			rule.setAlarmSource(rs.getString("ALARM_SOURCE"));
			rule.setAlarmCode(rs.getString("ALARM_CODE"));
			rule.setAlarmFirstOccurTime(rs.getString("ALARM_FIRSTOCCURTIME"));
			rule.setAlarmLastOccurTime(rs.getString("ALARM_LASTOCCURTIME"));
			rule.setWorkStatus(rs.getString("WORK_STATUS"));
			rule.setIncludeAttach(rs.getInt("INCLUDE_ATTACH") == 1);
			rule.setDischargeMethod(rs.getString("DISCHARGE_METHOD"));
			rule.setDischargeUsersAsString(rs.getString("DISCHARGE_USER"));
			rule.setDischargeSchedule(rs.getString("DISCHARGE_SCHEDULE"));
			return rule;
		}
	}

	/**
	 * 初始化清除规则的缓存
	 */
	public void init() {
		// Order matters: the caches are filled before path-change events can arrive, because the
		// handler scans cacheByPath to find the rules it must rewrite.
		loadAllAlarmDischargeRules();
		_addCmListener();
	}

	/**
	 * 注册CM变更监听器
	 */
	private void _addCmListener() {
		// accepts passes only MapEvents whose map type is updateTreeNodePath; onEvent checks the
		// type again and ignores an absent or empty changedNodeList.
		eventCenter.addListener("cm", new Listener() {
			public boolean accepts(EventObject event) {
				if (event instanceof MapEvent) {
					Map<String, Object> map = ((MapEvent) event).getMap();
					if (map != null && "updateTreeNodePath".equals(map.get("type"))) {
						return true;
					}
					return false;
				}
				return false;
			}
			public String getId() {
				return getClass().getName();
			}
			public void onEvent(EventObject event) {
				MapEvent mapEvent = (MapEvent) event;
				@SuppressWarnings("unchecked")
				Map<String, Object> map = mapEvent.getMap();
				//只处理"节点路径变更"事件
				if ("updateTreeNodePath".equals(map.get("type"))) {
					@SuppressWarnings("unchecked")
					Map<String, String> changedNodeMap = (Map<String, String>) map.get("changedNodeList");
					//如果变更节点信息不为空
					if (changedNodeMap != null && changedNodeMap.size() > 0) {
						// The map is keyed by each node's path before the move, with its path
						// after the move as the value.
						onNodePathChanage(changedNodeMap);
					}
				}
			}});
	}

	/**
	 * 节点迁移	更新告警清除规则表，并重新加载所有规则到缓存
	 * @param changedNodeMap	变化的节点列表 格式:{"变更前的路径":"变更后的路径"，...}
	 */
	public void onNodePathChanage(Map<String, String> changedNodeMap) {
		logger.debug("响应节点迁移事件" + changedNodeMap);
		// The write lock is held across the scan, the table update and the reload, so no reader
		// sees the rules partway between the old and the new paths.
		wlock.lock();
		try {
			List<RulePath> rulePathList = new ArrayList<RulePath>();
			//检查当前清除规则列表中是否有需要变更的规则	有的话放入需要变更的规则列表rulePathList中
			for (int i = 0; i < cacheByPath.size(); i++) {
				AlarmDischargeRule rule = cacheByPath.get(i);
				// Example: a rule with include path "/root;/root/a" and a change map {"/root/a":
				// "/root/b"} yields a RulePath carrying "/root;/root/b" together with the rule's
				// unchanged exclude paths.
				RulePath rulePath = _checkRulePath(rule, changedNodeMap);
				if (rulePath != null) rulePathList.add(rulePath);
			}
			//如果需要变更的规则列表部位空
			if (rulePathList.size() > 0) {
				//更新告警清除规则表
				_updateRulePathToDB(rulePathList);
				//重新加载清除规则
				loadAllAlarmDischargeRules();
			}
		} finally {
			wlock.unlock();
		}
	}
	
	/**
	 * 更新告警清除规则表	有规则的路径变更时调用
	 * @param rulePathList 包含有路径的变更信息的规则列表
	 */
	private void _updateRulePathToDB(List<RulePath> rulePathList) {

		// Opens its own connection and sends all updates as one JDBC batch. Any failure is logged
		// and swallowed, so onNodePathChanage still reloads, and the cache then reflects whatever
		// the table holds.
		if (rulePathList == null || rulePathList.size() == 0) return;
		
		logger.debug("节点迁移，更新规则路径，共更新规则" + rulePathList.size() + "条");
		
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = dataSource.getConnection();
			String sql = "update " + _getTable() + " set MO_PATH_INCLUDE=?,MO_PATH_EXCLUDE=? where ID=?";
			ps = con.prepareStatement(sql);
			for (int i = 0; i < rulePathList.size(); i++) {
				RulePath rulePath = rulePathList.get(i);
				if (logger.isDebugEnabled()) {
					// Runs under the caller's write lock, so the old rule looked up here is the
					// same one the new paths were computed from.
					AlarmDischargeRule oldRule = cacheById.get(rulePath.getId());
					logger.debug("[" + i + "] [id] : " + rulePath.getId() 
							+ ", [includePaths] : " + oldRule.getIncludeMoPath() + "=>" + rulePath.getIncludePaths() 
							+ ", [excludePaths] : " + oldRule.getExcludeMoPath() + "=>" + rulePath.getExcludePaths());
				}
				ps.setString(1, rulePath.getIncludePaths());
				ps.setString(2, rulePath.getExcludePaths());
				ps.setString(3, rulePath.getId());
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
	 * 规则列表中规则路径变更记录类	包括规则ID，包含的路径列表，排除的路径列表
	 */
	class RulePath {
		
		/**
		 * Holds the full replacement values for both path columns, not just the changed segments;
		 * a side with no change carries the rule's current value.
		 */
		private String id;
		private String includePaths;
		private String excludePaths;
		public RulePath(String id, String includePaths, String excludePaths) {
			this.id = id;
			this.includePaths = includePaths;
			this.excludePaths = excludePaths;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getIncludePaths() {
			return includePaths;
		}
		public void setIncludePaths(String includePaths) {
			this.includePaths = includePaths;
		}
		public String getExcludePaths() {
			return excludePaths;
		}
		public void setExcludePaths(String excludePaths) {
			this.excludePaths = excludePaths;
		}
	}
	
	/**
	 * 检查规则中包含的路径列表以及排除的路径列表中是否有变更
	 * @param rule 告警清除规则对象
	 * @param changedNodeMap 变更的路径表
	 * @return 规则变更对象，返回null表明无变更
	 */
	private RulePath _checkRulePath(AlarmDischargeRule rule, Map<String, String> changedNodeMap) {
		// change becomes true if either side differs. A rule with only new exclude paths still
		// gets a record, and its include paths are written back as they were.
		boolean change = false;
		String includePaths = _getNewPath(rule.getIncludeMoPath(), changedNodeMap);
		if (includePaths != null) {
			change = true;
		} else {
			includePaths = rule.getIncludeMoPath();
		}
		String excludePaths = _getNewPath(rule.getExcludeMoPath(), changedNodeMap);
		if (excludePaths != null) {
			change = true;
		} else {
			excludePaths = rule.getExcludeMoPath();
		}
		return change ? new RulePath(rule.getId(), includePaths, excludePaths) : null;
	}
	
	/**
	 * 
	 * 	如果规则中定义的路径有在变更表中	则更新为新的路径
	 * 	有多个路径的采用分号进行分割
	 * @param path 原始路径 分号进行分割  如/root;/root/10.aaa.bbb.ccc;/root/10.aaa.bbb.ddd
	 * @param changedNodeMap 路径变更表
	 * @return 返回更新后的路径，如有多个则采用分号进行分割 如:/root;/root/10.aaa.bbb.ccc;/root/10.aaa.bbb.ddd；无变更返回null
	 */
	private String _getNewPath(String path, Map<String, String> changedNodeMap) {
		
		// Null or empty input means the rule has no paths on this side, which is reported as no
		// change.
		if (path == null || path.length() == 0) return null;
		
		String[] paths = path.split(";");
		boolean change = false;
		for (int i = 0; i < paths.length; i++) {
			// Only whole segments that exactly equal a key are replaced, and a mapped value that
			// is empty or "[]" leaves the segment as it was. Example: "/root;/root/a" with
			// {"/root/a":"/root/x"} gives "/root;/root/x", while {"/root":"[]"} gives null.
			String newPath = changedNodeMap.get(paths[i]);
			if (newPath != null && newPath.length() > 0 && !newPath.equals("[]")) {
				paths[i] = newPath;
				change = true;
			}
		}
		return change ? _join(paths, ";") : null;
	}

	/**
	 * 将数组的各项使用字符串join连接起来
	 * @param array 字符串数组
	 * @param join 连接字符串
	 * @return 将数组的各项使用字符串join连接起来
	 */
	private String _join(String[] array, String join) {
		
		// Returns null for an empty array; _getNewPath calls it only after a replacement, when the
		// array has at least one item.
		if (array == null || array.length == 0) return null;
		
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) buf.append(join);
			buf.append(array[i]);
		}
		return buf.toString();
	}

	/**
	 * 清空缓存 此操作只在写锁锁定下才可操作
	 */
	private void _clearCache() {
		cacheById.clear();
		cacheByPath.clear();
	}
	
	/**
	 * 取得规则的路径值 只用作排序比较
	 * @param rule 清除规则对象
	 * @return 规则的路径值  如规则包括任意节点,则返回-1
	 */
	private String _compareValue(AlarmDischargeRule rule) {
		// Rules whose filter has no paths get "-1". Because '-' sorts before '/', they land behind
		// rules whose first path starts with '/' in the descending list.
		String[] paths = rule.getFilter().getPaths();
		if (paths == null || paths.length == 0) {
			return "-1";
		} else {
			return paths[0];
		}
	}
	
	/**
	 * 将单条规则添加到缓存列表	此操作仅在写锁定下才可操作
	 * @param rule 要添加的清除规则
	 */
	private void _addRuleToCache(AlarmDischargeRule rule) {
		//按ID的添加到MAP
		cacheById.put(rule.getId(), rule);
		// Inserts before the first cached rule with a smaller key, which keeps cacheByPath in
		// descending string order; a rule whose key equals existing keys goes after them. Example:
		// keys ["/root/b","/root/a"] plus "/root/a2" give ["/root/b","/root/a2","/root/a"].
		String v = _compareValue(rule);
		//按路径值从大到小排列到LIST里
		int i = 0;
		for (i = 0; i < cacheByPath.size(); i++) {
			if (v.compareTo(_compareValue(cacheByPath.get(i))) > 0) break;
		}
		cacheByPath.add(i, rule);
	}
	
	/**
	 * 移除的规则缓存 调用者要保证已经对写锁锁定
	 * @param ruleId 规则ID
	 */
	private void _removeRuleFromCache(String ruleId) {
		// Drops the map entry and the matching list entries by ID; an unknown ID changes nothing.
		cacheById.remove(ruleId);
		for (int i = 0; i < cacheByPath.size(); i++) {
			if (cacheByPath.get(i).getId().equals(ruleId)) {
				cacheByPath.remove(i);
			}
		}
	}
	
	/**
	 * Replaces both caches with the table's current rows, inserting each one through
	 * _addRuleToCache so the path order is rebuilt from scratch.
	 */
	public void loadAllAlarmDischargeRules() {
		logger.debug("加载告警清除规则...");
		wlock.lock();
		try {
			// The cache is emptied after the query. If the query throws, the error is only logged
			// and the cache keeps the rules it had.
			List<AlarmDischargeRule> ruleList = jdbcTemplate.query(
					"select * from " + _getTable(), 
					new AlarmDischargeRuleRowMapper());
			_clearCache();
			for (int i = 0; i < ruleList.size(); i++) {
				_addRuleToCache(ruleList.get(i));
			}
			logger.debug("加载告警清除规则成功，共加载规则" + cacheById.size() + "个");
		} catch (Exception e) {
			logger.error("加载告警清除规则失败:" + e.getMessage(), e);
		} finally {
			wlock.unlock();
		}
	}

	/**
	 * Returns a new list in cacheByPath order, so callers can iterate it without the lock while
	 * rules change; the rule objects in it are the cached ones.
	 */
	public List<AlarmDischargeRule> getAllAlarmDischargeRules() {
		rlock.lock();
		try {
			List<AlarmDischargeRule> ruleList = new ArrayList<AlarmDischargeRule>();
			ruleList.addAll(cacheByPath);
			return ruleList;
		} finally {
			rlock.unlock();
		}
	}

	public AlarmDischargeRule getAlarmDischargeRuleById(String ruleId) {
		// Null or empty IDs return null without taking the lock, the same result as an unknown ID.
		if (ruleId == null || ruleId.length() == 0) return null;
		rlock.lock();
		try {
			return cacheById.get(ruleId);
		} finally {
			rlock.unlock();
		}
	}

	public OperationResult createAlarmDischargeRule(AlarmDischargeRule rule) {
		if (rule == null) return new OperationResult(0, "规则对象为空", null);
		// Any ID already on the incoming rule is replaced by a fresh UUID before the insert, and
		// that ID becomes the cache key afterwards.
		rule.setId(StringUtil.createUUID());
		logger.debug("新增" + modeName + "清除规则，ID：" + rule.getId());
		
		try {
			// The 19 placeholders map one-to-one, in order, to the values array below. CREATE_TIME
			// is taken from the clock here, and MODIFY_TIME is left out of the insert.
			jdbcTemplate.update(
					"insert into " + _getTable() + "("
						+ "ID,"
						+ "STATUS,"
						+ "CREATE_TIME,"
						+ "DESCRIPTION,"
						+ "MO_PATH_INCLUDE,"
						+ "MO_PATH_EXCLUDE,"
						+ "ALARM_GRADE,"
						+ "ALARM_ACK_STATUS,"
						+ "ALARM_TRANS_STATUS,"
						+ "ALARM_CATEGORY,"
						+ "ALARM_SOURCE,"
						+ "ALARM_CODE,"
						+ "ALARM_FIRSTOCCURTIME,"
						+ "ALARM_LASTOCCURTIME,"
						+ "WORK_STATUS,"
						+ "DISCHARGE_METHOD,"
						+ "DISCHARGE_USER,"
						+ "DISCHARGE_SCHEDULE,"
						+ "INCLUDE_ATTACH"
					+ ") values(" 
						+ "?,?,?,?,?,"
						+ "?,?,?,?,?,"
						+ "?,?,?,?,?,"
						+ "?,?,?,?)",
					new Object[] { rule.getId(),
									rule.getStatus(),
									new Timestamp(System.currentTimeMillis()),
									rule.getDesc(),
									rule.getIncludeMoPath(),
									rule.getExcludeMoPath(),
									rule.getAlarmGrade(),
									rule.getAlarmAckStatus(),
									rule.getAlarmTransStatus(),
									rule.getAlarmCategory(),
									rule.getAlarmSource(),
									rule.getAlarmCode(),
									rule.getAlarmFirstOccurTime(),
									rule.getAlarmLastOccurTime(),
									rule.getWorkStatus(),
									rule.getDischargeMethod(),
									rule.getDischargeUsersAsString(),
									rule.getDischargeSchedule(),
									rule.isIncludeAttach() ? 1 : 0,
									});
		} catch (Exception e) {
			logger.error("新增" + modeName + "清除规则，更新数据库失败：" + e.getMessage(), e);
			// A failed insert returns code 0 with the exception and leaves the cache untouched.
			return new OperationResult(0, "更新数据库失败：" + e.getMessage(), e);
		}
		
		// The cache is changed only after the database write has succeeded.
		wlock.lock();
		try {
			_addRuleToCache(rule);
		} finally {
			wlock.unlock();
		}
		
		try {
			// A failed operation log is only logged; the rule stays created and the result still
			// reports success.
			businessLogger.log(LOG_TYPE, rule.getId(), "（添加" + modeName + "清除规则）" + rule.toString(), "create" + modeTopic + "DischargeRule", null, 0);
		} catch (Exception e) {
			logger.error("新增" + modeName + "清除规则，记录操作日志失败：" + e.getMessage(), e);
		}
		return new OperationResult(1, "操作成功", null);
	}

	public OperationResult modifyAlarmDischargeRule(AlarmDischargeRule rule) {
		
		if (rule == null) return new OperationResult(0, "规则对象为空", null);
		
		String ruleId = rule.getId();
		if (ruleId == null || ruleId.length() == 0) return new OperationResult(0, "规则ID为空", null);
		
		// The existence check reads the cache, not the table.
		AlarmDischargeRule oldRule = getAlarmDischargeRuleById(ruleId);
		if (oldRule == null) return new OperationResult(0, "规则不存在", null);

		logger.debug("修改" + modeName + "清除规则，ID：" + ruleId);
		
		try {
			// Every column except ID and CREATE_TIME is overwritten from the incoming rule, so any
			// field it leaves null becomes NULL in the table; MODIFY_TIME comes from the clock.
			jdbcTemplate.update(
					"update " + _getTable() + " set "
										+ "STATUS=?,"
										+ "MODIFY_TIME=?,"
										+ "DESCRIPTION=?,"
										+ "MO_PATH_INCLUDE=?,"
										+ "MO_PATH_EXCLUDE=?,"
										+ "ALARM_GRADE=?,"
										+ "ALARM_ACK_STATUS=?,"
										+ "ALARM_TRANS_STATUS=?,"
										+ "ALARM_CATEGORY=?,"
										+ "ALARM_SOURCE=?,"
										+ "ALARM_CODE=?,"
										+ "ALARM_FIRSTOCCURTIME=?,"
										+ "ALARM_LASTOCCURTIME=?,"
										+ "WORK_STATUS=?,"
										+ "DISCHARGE_METHOD=?,"
										+ "DISCHARGE_USER=?,"
										+ "DISCHARGE_SCHEDULE=?,"
										+ "INCLUDE_ATTACH=?"
									+ " where ID=?",
					new Object[] { rule.getStatus(),
								   	new Timestamp(System.currentTimeMillis()),
								   	rule.getDesc(),
								   	rule.getIncludeMoPath(),
								   	rule.getExcludeMoPath(),
								   	rule.getAlarmGrade(),
								   	rule.getAlarmAckStatus(),
								   	rule.getAlarmTransStatus(),
								   	rule.getAlarmCategory(),
								   	rule.getAlarmSource(),
								   	rule.getAlarmCode(),
								   	rule.getAlarmFirstOccurTime(),
								   	rule.getAlarmLastOccurTime(),
								   	rule.getWorkStatus(),
								   	rule.getDischargeMethod(),
								   	rule.getDischargeUsersAsString(),
								   	rule.getDischargeSchedule(),
								   	rule.isIncludeAttach() ? 1 : 0,
						   			rule.getId()});
		} catch (Exception e) {
			logger.error("修改" + modeName + "清除规则，更新数据库失败：" + e.getMessage(), e);
			return new OperationResult(0, "更新数据库失败：" + e.getMessage(), e);
		}
		
		wlock.lock();
		try {
			// The rule is removed and then re-added so it is re-sorted in cacheByPath by its
			// possibly new first path.
			_removeRuleFromCache(ruleId);
			_addRuleToCache(rule);
		} finally {
			wlock.unlock();
		}
		
		try {
			businessLogger.log(LOG_TYPE, rule.getId(), "（修改" + modeName + "清除规则）" + rule.toString(), "modify" + modeTopic + "DischargeRule", null, 0);
		} catch (Exception e) {
			logger.error("修改" + modeName + "清除规则，记录操作日志失败：" + e.getMessage(), e);
		}
		return new OperationResult(1, "操作成功", null);
	}

	public OperationResult removeAlarmDischargeRule(String ruleId, String operatorId) {
		// Both the rule ID and the operator ID must be non-empty, and the rule must be in the
		// cache, before the row is deleted.
		if (ruleId == null || ruleId.length() == 0) return new OperationResult(0, "规则ID为空", null);
		if (operatorId == null || operatorId.length() == 0) return new OperationResult(0, "操作人为空", null);
		
		AlarmDischargeRule rule = getAlarmDischargeRuleById(ruleId);
		if (rule == null) return new OperationResult(0, "规则不存在", null);
		
		logger.debug("删除" + modeName + "清除规则，ID：" + ruleId);
		
		try {
			jdbcTemplate.update(
					"delete from " + _getTable() + " where ID=?",
					new Object[] {ruleId });
		} catch (Exception e) {
			logger.error("删除" + modeName + "清除规则，更新数据库失败：" + e.getMessage(), e);
			return new OperationResult(0, "更新数据库失败：" + e.getMessage(), e);
		}
		
		wlock.lock();
		try {
			_removeRuleFromCache(ruleId);
		} finally {
			wlock.unlock();
		}
		
		try {
			// Unlike create and modify, this log entry carries only the ID and no rule text.
			businessLogger.log(LOG_TYPE, ruleId, "（删除" + modeName + "清除规则）", "delete" + modeTopic + "DischargeRule", null, 0);
		} catch (Exception e) {
			logger.error("删除" + modeName + "清除规则，记录操作日志失败：" + e.getMessage(), e);
		}
		return new OperationResult(1, "操作成功", null);
	}

	public void dischargeAlarm(String ruleId) {
		// An unknown, null or empty ID is a silent no-op.
		AlarmDischargeRule rule = getAlarmDischargeRuleById(ruleId);
		if (rule != null) dischargeAlarm(rule);
	}

	public void dischargeAlarm(AlarmDischargeRule rule) {
		
		logger.debug("清除" + modeName + "\n规则 " + rule);
		
		// Only rules whose needDischarge returns true reach the stored procedure; the user and
		// method passed to it come from the rule's getRandomDischargeUser and
		// getRealDischargeMethod.
		if (rule.needDischarge()) {
			
			dischargeAlarm(rule.getFilter(),
							rule.getRandomDischargeUser(),
							rule.getRealDischargeMethod(),
							rule.isIncludeAttach());
		}
	}
	
	/**
	 * 按缓存中的所有规则执行清除，由run调用
	 */
	public void doDischarge() {
		
		// Rules are processed in the cacheByPath order, from highest sort key to lowest, on the
		// copy that getAllAlarmDischargeRules takes under the read lock.
		List<AlarmDischargeRule> rules = getAllAlarmDischargeRules();
		for (int i = 0;i < rules.size(); i++) {
			try {
				dischargeAlarm(rules.get(i));
			} catch (BaseException e) {
				// dischargeAlarm has logged it; the rules after this one still run
			}
		}
	}

	/**
	 * 清除告警
	 * @param filter 框选条件,除了告警的过滤条件,还有告警的工单状态
	 * @param dischargeUser 清除人
	 * @param dischargeMethod 清除方式
	 * @param includeAttach 包含关联的告警
	 */
	public void dischargeAlarm(AlarmFilterInfo filter, String dischargeUser,
			String dischargeMethod, boolean includeAttach) {
		
		Connection connection = null;
		CallableStatement cs = null;
        String sid = "";
		try {
			// Uses one connection and one call per invocation. The procedure name depends on mode;
			// positions 1 to 22 are inputs, and positions 23 to 25 are registered as outputs.
			connection = dataSource.getConnection();
			
			//调用存储过程 执行清除告警			
			cs = connection.prepareCall("{call " + (mode == AlarmInfo.MODE_ALARM ? "P_SYSM_DISCHARGE_ALARMS_MAIN" : "P_SYSM_DISCHARGE_FCTS_MAIN") + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			// Each optional input is sent as SQL NULL when it is unset, meaning a null object, an
			// empty array, or a time equal to 0.
			if (filter.getSource() != null) cs.setString(1, filter.getSource());else cs.setNull(1, Types.VARCHAR);
			if (filter.getCode() != null) cs.setString(2, filter.getCode());else cs.setNull(2, Types.VARCHAR);
			if (filter.getStartTime() != 0) cs.setTimestamp(3, new Timestamp(filter.getStartTime()));else cs.setNull(3, Types.DATE);
			if (filter.getEndTime() != 0) cs.setTimestamp(4, new Timestamp(filter.getEndTime()));else cs.setNull(4, Types.DATE);
			if (filter.getGrade() != null) cs.setInt(5, filter.getGrade()); else cs.setNull(5, Types.NUMERIC);
			if (filter.getAlarmContent() != null) cs.setString(6, filter.getAlarmContent());else cs.setNull(6, Types.VARCHAR);
			if (filter.getWorkId() != null) cs.setString(7, filter.getWorkId());else cs.setNull(7, Types.VARCHAR);
			// Array filters are joined with newlines by toSQLString; for example, grades {1,3}
			// become "1\n3".
			if (filter.getGrades() == null || filter.getGrades().length == 0) cs.setNull(8, Types.VARCHAR);else cs.setString(8, toSQLString(filter.getGrades()));
			if (filter.getMoIds() == null || filter.getMoIds().length == 0) cs.setNull(9, Types.VARCHAR);else cs.setString(9, toSQLString(filter.getMoIds()));
			if (filter.getPaths() == null || filter.getPaths().length == 0) cs.setNull(10, Types.VARCHAR);else cs.setString(10, toSQLString(filter.getPaths()));
			if (filter.getCaseIds() == null || filter.getCaseIds().length == 0) cs.setNull(11, Types.VARCHAR);else cs.setString(11, toSQLString(filter.getCaseIds()));
			if (filter.getAlarmIds() == null || filter.getAlarmIds().length == 0) cs.setNull(12, Types.VARCHAR);else cs.setString(12, toSQLString(filter.getAlarmIds()));
			
			if (dischargeUser != null) cs.setString(13, dischargeUser);else cs.setNull(13, Types.VARCHAR);
			if (dischargeMethod != null) cs.setString(14, dischargeMethod); else cs.setNull(14, Types.VARCHAR);
			cs.setInt(15, includeAttach ? 1 : 0);
			
			if (filter.getAckStatusArray() == null || filter.getAckStatusArray().length == 0) cs.setNull(16, Types.VARCHAR);	else cs.setString(16, toSQLString(filter.getAckStatusArray()));//确认状态
			//首次发生时间起始
			if (filter.getFirstOccurTimeBeginLastN() > 0) {
				// When a LastN count is positive, the bound is relative: the interval is
				// subtracted from the current time in milliseconds, so an interval of 3600000
				// gives one hour before now. Otherwise the absolute time is used, or NULL if it is
				// 0.
				cs.setTimestamp(17, new Timestamp(System.currentTimeMillis() - filter.getFirstOccurTimeBeginInterval())); //从当前时间往前推N个时间单位
			} else {
				if (filter.getFirstOccurTimeBegin() != 0) cs.setTimestamp(17, new Timestamp(filter.getFirstOccurTimeBegin()));
				else cs.setNull(17, Types.DATE);
			}
			//首次发生时间结束
			if (filter.getFirstOccurTimeEndLastN() > 0) {
				cs.setTimestamp(18, new Timestamp(System.currentTimeMillis() - filter.getFirstOccurTimeEndInterval())); //从当前时间往前推N个时间单位
			} else {
				if (filter.getFirstOccurTimeEnd() != 0) cs.setTimestamp(18, new Timestamp(filter.getFirstOccurTimeEnd()));
				else cs.setNull(18, Types.DATE);
			}
			//最近发生时间起始
			if (filter.getLastOccurTimeBeginLastN() > 0) {
				cs.setTimestamp(19, new Timestamp(System.currentTimeMillis() - filter.getLastOccurTimeBeginInterval())); //从当前时间往前推N个时间单位
			} else {
				if (filter.getLastOccurTimeBegin() != 0) cs.setTimestamp(19, new Timestamp(filter.getLastOccurTimeBegin()));
				else cs.setNull(19, Types.DATE);
			}
			//最近发生时间结束
			if (filter.getLastOccurTimeEndLastN() > 0) {
				cs.setTimestamp(20, new Timestamp(System.currentTimeMillis() - filter.getLastOccurTimeEndInterval())); //从当前时间往前推N个时间单位
			} else {
				if (filter.getLastOccurTimeEnd() != 0) cs.setTimestamp(20, new Timestamp(filter.getLastOccurTimeEnd()));
				else cs.setNull(20, Types.DATE);
			}
			cs.setInt(21, filter.isIncludeFwdAlarm());
			//工单状态
			if (filter.getWorkStatus() == null || filter.getWorkStatus().length == 0) cs.setNull(22, Types.VARCHAR);
			else cs.setString(22, toSQLString(filter.getWorkStatus()));
			
			// Out parameter 23 is read as the count of discharged records, and out parameter 24 as
			// the string carried by the published event.
			cs.registerOutParameter(23, Types.NUMERIC);
			cs.registerOutParameter(24, Types.VARCHAR);
			cs.registerOutParameter(25, Types.NUMERIC);
			
			cs.execute();
			
			int result = cs.getInt(23);
			
			// An event is published only when the count is non-zero; a null value from out
			// parameter 24 is sent as an empty string.
			if(result != 0){
                sid = cs.getString(24);
                sid = sid == null ? "": sid;
                sendDischargeEvent(dischargeUser, dischargeMethod, sid);
            }
			
			logger.debug("共清除" + modeName + " " + result + "条");
			
		} catch (SQLException e) {
			logger.error("清除" + modeName + "失败", e);
			// SQL failures are logged and rethrown as BaseException, which doDischarge catches for
			// each rule; the statement and connection are closed either way.
			throw new BaseException("清除" + modeName + "失败", e);
		} finally {
			BeanUtil.closeResource(cs, connection);
		}
	}
	
	protected void sendDischargeEvent(String caller, String method, Object object) {
		AlarmEventObject eventObject = null;
		// Discharges by the caller "system" use the four-argument event constructor with
		// DISCHARGE_SYSTEM. All other callers use the three-argument form.
		if("system".equals(caller)){
			eventObject = new AlarmEventObject(this, 3, object, AlarmEventObject.DISCHARGE_SYSTEM);
		} else {
			eventObject = new AlarmEventObject(this, 3, object);
		}
		// Events go to the "alarm" or "forecast" topic set by setMode.
		eventCenter.publishEvent(modeTopic, eventObject);
	}
	
	/**
	 * 根据moId列表，拼成以换行符间隔的sql字符串
	 * @param values
	 * @return 拼接后的字符串，列表为空时返回null
	 */
	protected String toSQLString(String[] values){
		// Null or empty input returns null, though the callers above call it only with at least
		// one value. Example: {"m1","m2"} becomes "m1\nm2".
		if(values != null && values.length > 0){
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<values.length; i++){
				if(i > 0) sb.append("\n");
				sb.append(values[i]);
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * 根据grade列表，拼成以换行符间隔的sql字符串
	 * @param grades
	 * @return 拼接后的字符串，列表为空时返回null
	 */
	protected String toSQLString(int[] grades){
		// Uses the same newline joining as the String version, applied to int values.
		if(grades != null && grades.length > 0){
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<grades.length; i++){
				if(i > 0) sb.append("\n");
				sb.append(grades[i]);
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * 配置告警清除主库的JDBC数据源
	 * @param dataSource 告警清除主库的JDBC数据源
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		// The JdbcTemplate is built from the same DataSource, so queries through it and the direct
		// connections used elsewhere reach one database.
		jdbcTemplate = new JdbcTemplate(dataSource);
	}
	
	/**
	 * 配置清除工作模式
	 * @param mode 0:告警模式	1:预警模式
	 */
	public void setMode(int mode) {
		this.mode = mode;		
		// Any mode other than MODE_ALARM is treated as forecast for the name, the logger class,
		// the topic and, through _getTable, the rule table.
		this.modeName = this.mode == AlarmInfo.MODE_ALARM ? "告警" : "预警";
		this.logger = LogFactory.getLog(this.mode == AlarmInfo.MODE_ALARM ? AlarmDischargeManagerImpl.class : ForecastDischargeManagerImpl.class);
		this.modeTopic = this.mode == AlarmInfo.MODE_ALARM ? "alarm" : "forecast";
	}
	
	/**
	 * 返回当前配置的数据表
	 * @return 当前配置的数据表
	 */
	private String _getTable() {
		// Every SQL statement in this class takes its table name from here.
		return mode == AlarmInfo.MODE_ALARM ? "SYSM_CD_ALARM_DISCHARGE_RULE" : "SYSM_CD_FCT_DISCHARGE_RULE";
	}
	
	/**
	 * 配置操作日志记录器
	 * @param businessLogger 操作日志记录器
	 */
	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}
	
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	/**
	 * Each run handles all cached rules once. A BaseException from one rule is caught inside
	 * doDischarge, while other runtime exceptions propagate out of run.
	 */
	public void run() {
		doDischarge();
	}
}
