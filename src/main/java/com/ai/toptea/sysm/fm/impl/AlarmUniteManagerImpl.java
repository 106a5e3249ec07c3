/*
 * Merges incoming alarm or forecast events into open alarms and manages the keyword rules that
 * drive those merges. getUnitedAlarms looks each event up through _getExistAlarm (case ID, then
 * exact content, then keyword rules), folds matches in with _uniteAlarm or builds a new alarm with
 * _eventToAlarm, and also merges later events of the same batch into it. Rules live in a
 * mode-specific table and are mirrored in RULE_CATCHE_LIST, which is reloaded on rule edits, on
 * keyed MSG_TOPIC messages and on config-model events. setMode must run first, since it creates
 * the logger and rule SQL, and init needs the event center.
 */
package com.ai.toptea.sysm.fm.impl;

import com.ai.toptea.sysm.auc.BusinessLogger;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoDimension;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.filter.AttrCondition;
import com.ai.toptea.sysm.context.Context;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.AlarmFilterInfo;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.AlarmUniteManager;
import com.ai.toptea.sysm.fm.EventInfo;
import com.ai.toptea.sysm.fm.UniteKeywordsInfo;
import com.ai.toptea.sysm.fm.extend.AlarmExtendDefine;
import com.ai.toptea.sysm.fm.extend.AlarmExtendManager;
import com.ai.toptea.sysm.fm.track.AlarmTrackInfo;
import com.ai.toptea.sysm.fm.util.AlarmUtil;
import com.ai.toptea.sysm.msg.MessageCenter;
import com.ai.toptea.sysm.msg.MessageListener;
import com.ai.toptea.sysm.pdm.ProcessDuration;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.StringUtil;
import com.ai.toptea.sysm.uuid.UUIDFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Shared by alarm and forecast handling: the mode given to setMode picks the rule, active, ignore
 * and test tables as well as the logger category.
 */
public class AlarmUniteManagerImpl extends JdbcDaoSupport implements
		AlarmUniteManager {

	/**
	 * Built by setMode from the mode's rule table and null until then, so the rule insert, delete
	 * and reload methods depend on setMode having run.
	 */
	private String INSERT_KEYWORD_SQL;
	private String DELTE_KEYWORD_SQL;
	private String SELECT_KEYWORDS_SQL;
	/**
	 * ADD and DELLTE are the markers placed between the class simple name and the rule id in
	 * message keys, e.g. UniteKeywordsInfo0 followed by the id for an added rule.
	 */
	private final String ADD = "0";
	private final String DELLTE = "2";

	/**
	 * Called from getUnitedAlarms for grade -3 events.
	 */
	private AlarmManager alarmManager; // 用于清除对象下所有告警
	/**
	 * Stamped onto each alarm built by AlarmRowMapper and compared with AlarmInfo.MODE_ALARM to
	 * pick table names; any other value selects the forecast tables.
	 */
	private int mode;
	private String modeName;

	/**
	 * Assigned only in setMode and null until then, while nearly every method logs through it.
	 */
	protected Log logger;
	
	/**
	 * Look-back window for content and keyword matches: only open alarms whose last occurrence is
	 * no older than now minus this value qualify, e.g. 300000 keeps the last five minutes. A value
	 * of 0 limits matches to alarms last seen at or after the current instant.
	 */
	protected long intervalTimeInMills;

	/**
	 * Same window for case ID matches, except that 0 turns the time limit off so any open alarm
	 * with the same case ID qualifies.
	 */
	protected long caseIDTimeInMills;

	private MessageCenter messageCenter;
	
	// 消息主题
	public static final String MSG_TOPIC = "sysmgr.ruleEvent";

	public void setIntervalTimeInMills(long _timeInMills){
		this.intervalTimeInMills = _timeInMills;
	}

	public void setCaseIDTimeInMills(long _timeInMills){
		this.caseIDTimeInMills = _timeInMills;
	}
	
	/**
	 * Must be set before init, which registers a listener on it without a null check.
	 */
	public void setEventCenter(TopicEventCenter _center) {
		this.eventCenter = _center;
	}
	
	/**
	 * Receives the audit entries written by addKeyword and removeKeyword.
	 */
	public void setBusinessLogger(BusinessLogger bussinessLogger) {
		this.bussinessLogger = bussinessLogger;
	}
	
	public long getIntervalTimeInMills(){
		return this.intervalTimeInMills;
	}

	/**
	 * When true, regular-expression rules are checked in the database with REGEXP_LIKE; when false
	 * the keyword query returns every candidate alarm and the pattern is tested in Java.
	 */
	protected boolean useOralceRegexp;

	/**
	 * With the default true, a found alarm is always united. When false, an alarm with a non-empty
	 * work ID is left alone if the event's grade differs from its current grade, and the event
	 * becomes a new alarm instead.
	 */
	private boolean uniteWhenFwdGradeChange = true;
	
	private TopicEventCenter eventCenter;

	/**
	 * Source of new rule ids in addKeyword.
	 */
	private UUIDFactory UUID = UUIDFactory.create();

	private BusinessLogger bussinessLogger;

	/**
	 * Looked up from the global Context when the instance is created, so the context must already
	 * hold a configManager attribute at that point.
	 */
	ConfigManager configManager = (ConfigManager) Context.getContext()
			.getAttribute("configManager");

	/**
	 * In-memory copy of all rules, ordered by keyword as SELECT_KEYWORDS_SQL sorts them.
	 * refreshCache replaces the list object rather than editing it, and getUnitedAlarms reads
	 * whichever list the field holds at that moment.
	 */
	private List<UniteKeywordsInfo> RULE_CATCHE_LIST = new ArrayList<UniteKeywordsInfo>();

	/**
	 * Optional; when null no extend columns are read from alarm rows.
	 */
	private AlarmExtendManager alarmExtendManager;

	/**
	 * Loads the rule cache, then registers the config-model listener and, when a message center is
	 * configured, a listener that reloads the cache for keyed messages on MSG_TOPIC.
	 */
	public void init() {
		refreshCache();
		_addCmListener();
		//加入监听器，更新cache
		if (this.messageCenter != null) {
		    // Only the keyed callbacks act: accept(Object) is always false, and accept(key,
		    // message) passes keys containing the UniteKeywordsInfo simple name, which is what
		    // addKeyword and removeKeyword put into their keys.
		    this.messageCenter.addMessageListener(MSG_TOPIC, new MessageListener(){
                // Reloads the whole rule table rather than applying the single rule carried by the
                // message.
                public void onMessage(String key, Object message) {
                    AlarmUniteManagerImpl.this.refreshCache();    
                }
                public void onMessage(Object message) {
                }
                
                public String getId() {
                    return this.getClass().getName();
                }
                
                public boolean accept(Object message) {
                    return false;
                }
                
                public boolean accept(String key, Object message) {
                    if(key != null && key.contains(UniteKeywordsInfo.class.getSimpleName())) {
                        return true;
                    }
                    return false;
                }
                
                public void refresh() {
                    AlarmUniteManagerImpl.this.refreshCache();
                }
            });
		}
	}

	/**
	 * Reads the full rule table and replaces the cache field with the new list while holding the
	 * monitor of the list being replaced.
	 */
	private void refreshCache() {
		synchronized (RULE_CATCHE_LIST) {
			this.RULE_CATCHE_LIST = this.getAllKeywords();
		}
	}
	
	/**
	 * Subscribes to the "cm" topic: node path moves rewrite rule paths and metadata removal
	 * reloads the cache; other event types are rejected in accepts.
	 */
	private void _addCmListener() {
		
		this.eventCenter.addListener("cm", new Listener() {
			public boolean accepts(EventObject event) {
				if(event instanceof MapEvent) {
					MapEvent mapEvent = (MapEvent) event;
					Map map = mapEvent.getMap();
					Object eventType = map.get("type");
					if ("removeMetadata".equals(eventType)) {
						return true;
					} else if ("updateTreeNodePath".equals(eventType)) {
						return true;
					}
				}
				return false;
			}

			public String getId() {
				return this.getClass().getName();
			}

			// Casts straight to MapEvent, relying on accepts having passed the event first.
			public void onEvent(EventObject event) {
				MapEvent mapEvent = (MapEvent) event;
				Map map = mapEvent.getMap();
				Object eventType = map.get("type");
				if ("updateTreeNodePath".equals(eventType)) {
					// changedNodeList maps a rule's current node id to its new path; an absent or
					// empty map does nothing.
					Map<String,String> changedNodeMap = (Map<String,String>)map.get("changedNodeList");
					if (changedNodeMap != null && changedNodeMap.size() > 0) {
						AlarmUniteManagerImpl.this.onNodePathChanage(changedNodeMap);
					}
				} else if ("removeMetadata".equals(eventType)){
					AlarmUniteManagerImpl.this.refreshCache();
				}
			}
		});
	}

	/**
	 * Pairs a rule id with its new node path and the old one, the old path being kept for the
	 * debug log.
	 */
	class RulePath {
		private String id;

		private String path;

		private String oldPath;

		public RulePath(String id, String path, String oldPath) {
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

	/**
	 * 对象模型节点产生的路径变化，需要更新相关告警合并规则中的对象路径
	 */
	public void onNodePathChanage(Map<String,String> changedNodeMap) {
		logger.debug("响应节点迁移事件" + changedNodeMap);
		// The lock stays held through the database update and reload. Example: a rule with moId X
		// and a map entry from X to Y is rewritten to Y; an entry of an empty string or "[]" is
		// ignored.
		synchronized (RULE_CATCHE_LIST) {
			List<RulePath> list = null;
			for (int i = 0; i < RULE_CATCHE_LIST.size(); i++) {
				UniteKeywordsInfo rule = RULE_CATCHE_LIST.get(i);
				String path = rule.getMoId();
				// Only rules whose stored moId is a metadata node are considered; other rules keep
				// their moId.
				if (AlarmUtil.isMetaNode(path)) {
					String newPath = changedNodeMap.get(path);
					if (newPath != null && newPath.length() > 0 && !newPath.equals("[]")) {
						if (list == null) {
							list = new ArrayList<RulePath>();
						}
						list.add(new RulePath(rule.getId(), newPath, path));
					}
				}
			}
			// list stays null when no rule changed, so no database write or reload happens.
			if (list != null) {
				this._updateRulePathToDB(list);
				this.refreshCache();
			}
		}
	}

	/**
	 * 节点迁移事件需要更新合并规则中的节点路径
	 * 
	 * @param rulePathList
	 */
	private void _updateRulePathToDB(List<RulePath> rulePathList) {
		// Returns early on null or empty input.
		if (rulePathList == null || rulePathList.size() == 0) {
			return;
		} else {
			this.logger.debug("节点迁移，更新规则路径，共更新规则" + rulePathList.size() + "条");
		}
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = this.getDataSource().getConnection();
			// One prepared update per rule id, sent together as a batch; any failure is logged and
			// not rethrown, so onNodePathChanage still reloads the cache afterwards.
			String sql = "update " + this._getUniteKeywordTable()
					+ " set mo_id = ? where id = ?";
			ps = con.prepareStatement(sql);
			for (int i = 0; i < rulePathList.size(); i++) {
				RulePath rulePath = rulePathList.get(i);
				if (this.logger.isDebugEnabled()) {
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
			this.logger.error("节点迁移，更新规则路径失败:" + e.getMessage(), e);
		} finally {
			// Closes statement and connection whether or not the batch succeeded.
			BeanUtil.closeResource(ps, con);
		}
	}

	public void addKeyword(UniteKeywordsInfo info) {
		this.logger.debug("info.getAttrConditions():------------------------>"+info.getAttrConditions());
		
		// The id is the Base64 text of a fresh UUID string's bytes, with '+' replaced by '@' and
		// '/' by '$'.
		String id = StringUtil.encodeBase64(UUID.createUUID().getBytes())
							  .replace('+', '@').replace('/', '$');

		// Binds nine values in the column order of INSERT_KEYWORD_SQL; regExpr is stored as 1 or
		// 0, matching the REG_EXPR == 1 test in KeywordRowMapper.
		this.getJdbcTemplate().update(INSERT_KEYWORD_SQL,
				new Object[] { id, info.getKeyword(),info.getAttrConditions(),info.getMoId(),
						info.getType(),info.getForChild(), info.getUserId(),info.getModifyTime(),info.isRegExpr()?1:0 },
				new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
						Types.VARCHAR, Types.VARCHAR, Types.INTEGER,
						Types.VARCHAR, Types.TIMESTAMP,Types.INTEGER});
		// The cache is reloaded before the message goes out, and the id is set on info only when a
		// message center exists.
		refreshCache();
		if (this.messageCenter != null) {
		    String key = UniteKeywordsInfo.class.getSimpleName() + ADD + id;
		    info.setId(id);
		    this.messageCenter.publishMessage(MSG_TOPIC, key, info);
		}
		// The audit entry dumps every field of info through reflection.
		this.bussinessLogger.log("fm", id, "添加一条" + this.modeName + "关键字规则，"
				+ ToStringBuilder.reflectionToString(info));
	}

	public void removeKeyword(String id)  {
		// Appends the id condition to the mode's delete statement; an unknown id deletes nothing
		// yet is still published and logged.
		String sql = DELTE_KEYWORD_SQL + " WHERE ID = ? ";
		this.getJdbcTemplate().update(sql, new Object[]{id}, new int[]{Types.VARCHAR});
		if (this.messageCenter != null) {
		    // Publishes a rule carrying only the id, with the DELLTE marker in the key.
		    String key = UniteKeywordsInfo.class.getSimpleName() + DELLTE + id;
		    UniteKeywordsInfo info = new UniteKeywordsInfo();
		    info.setId(id);
		    this.messageCenter.publishMessage(MSG_TOPIC, key, info);
		}
		this.refreshCache();
		this.bussinessLogger.log("fm", id, "删除一条" + this.modeName + "关键字规则，"
				+ id);

	}

	/**
	 * A null moId returns every rule; otherwise only rules stored with exactly that moId, oldest
	 * modification first in both cases.
	 */
	public List getRuleByMoId(String moId) {
		String sql = "select *  from " + this._getUniteKeywordTable()
				+ " t where mo_id=? order by t.modify_time  ";
		if (moId == null) {
			sql = "select  * from " + this._getUniteKeywordTable()
					+ " t order by t.modify_time  ";
			return this.getJdbcTemplate().query(sql, new KeywordRowMapper());
		} else {
			return this.getJdbcTemplate().query(sql, new Object[] { moId },
					new KeywordRowMapper());
		}
	}

	public List getRuleByType(String type) {
		// TYPE holds ';'-separated names, so both sides are wrapped in ';' to match whole names:
		// stored "AB;C" becomes ";AB;C;", which matches "%;C;%" but not "%;B;%". Null or empty
		// type returns all rules.
		String sql = "select * from " + this._getUniteKeywordTable() + " t";
		if (type != null && type.length() > 0) {
			return this.getJdbcTemplate().query(
					sql + " where ';'||type||';' like ? order by t.modify_time",
					new Object[] { "%;" + type + ";%" }, new KeywordRowMapper());
		} else {
			return this.getJdbcTemplate().query(sql + " order by t.modify_time",
					new KeywordRowMapper());
		}

	}

	public List getRuleByKeyword(String keyword) {
		// The keyword matches as a substring of stored keywords, so '%' or '_' inside it act as
		// LIKE wildcards; null or empty returns all rules.
		String sql = "select * from " + this._getUniteKeywordTable()
				+ "  where alarm_keyword like ? order by modify_time ";

		List tempList = null;
		if (keyword == null || "".equals(keyword)) {
			sql = "select * from " + this._getUniteKeywordTable()
					+ "  order by modify_time ";
			tempList = this.getJdbcTemplate().query(sql, new KeywordRowMapper());
		} else {
			tempList = this.getJdbcTemplate().query(sql,
					new Object[] { "%" + keyword + "%" }, new KeywordRowMapper());
		}
		return tempList;
	}

	/**
	 * Builds distinct option rows, each a String[][] of {{value},{display text}}: storeMo lists
	 * rule objects with their naming path, storeType lists each ';'-separated type name once,
	 * keyword lists each keyword with itself as display. Any other requestType returns null.
	 * Example for storeType: rules typed "A;B" and "B;C" give rows for A, B and C.
	 */
	public List getPageGridData(String requestType) {

		ArrayList result = new ArrayList();
		// Reads straight from the table, not RULE_CATCHE_LIST; temp collects values already
		// emitted so each appears once.
		List rules = this.getAllKeywords();
		List temp = new ArrayList();

		if (rules == null) {
			return null;
		} else if ("storeMo".equals(requestType)) {

			for (int i = 0; i < rules.size(); i++) {
				UniteKeywordsInfo info = (UniteKeywordsInfo) rules.get(i);
				if (info == null || temp.contains(info.getMoId())) {
					continue;
				} else {
					temp.add(info.getMoId());
					String[][] r = {
							{ info.getMoId() },
							{ AlarmUtil.getNamingPathFromNodeId(info.getMoId(), "red") } };
					result.add(r);
				}
			}
			return result;
		} else if ("storeType".equals(requestType)) {

			for (int i = 0; i < rules.size(); i++) {
				UniteKeywordsInfo info = (UniteKeywordsInfo) rules.get(i);
				if (info == null || info.getType() == null
						|| "".equals(info.getType())) {
					continue;
				} else {
					String[] types = info.getType().split(";");
					for (int m = 0; m < types.length; m++) {
						if (types[m] == null || "".equals(types[m])
								|| temp.contains(types[m])) {
							continue;
						} else {

							temp.add(types[m]);
							String[][] r = {
									{ types[m] },
									{ AlarmUtil.getNamingPathFromType(types[m],"red")
											} };
							result.add(r);
						}
					}
				}
			}
			return result;
		} else if ("keyword".equals(requestType)) {
			for (int i = 0; i < rules.size(); i++) {
				UniteKeywordsInfo info = (UniteKeywordsInfo) rules.get(i);

				if (info == null || info.getKeyword() == null
						|| temp.contains(info.getKeyword())) {
					continue;
				} else {
					temp.add(info.getKeyword());
					String[][] r = { { info.getKeyword() },
							{ info.getKeyword() } };
					result.add(r);
				}
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Returns the first row for the id, or null when none matches.
	 */
	public UniteKeywordsInfo getKeywordById(String id) {
		String sql = "select *  from " + this._getUniteKeywordTable()
				+ " t where id=? order by t.alarm_keyword ";
		List tempList = this.getJdbcTemplate().query(sql, new Object[] { id },
				new KeywordRowMapper());

		if (tempList.isEmpty() || tempList.get(0) == null) {
			return null;
		} else {
			return (UniteKeywordsInfo) tempList.get(0);
		}

	}

	/**
	 * Uses SELECT_KEYWORDS_SQL, so setMode must have run; rows come back ordered by keyword.
	 */
	public List<UniteKeywordsInfo> getAllKeywords() {
		return this.getJdbcTemplate().query(SELECT_KEYWORDS_SQL,
				new KeywordRowMapper());
	}

	/**
	 * Folds one event into an existing alarm in place. Count and occurrence span always change;
	 * grade, content, creator, additional info and extend infos are taken from the event only when
	 * it is newer than the alarm's last occurrence. Example: alarm first 200, last 300 and an
	 * event at 100 give first 100, last 300, count plus one and unchanged content; an event at 400
	 * makes 400 the last time and copies its grade and content.
	 */
	private void _uniteAlarm(AlarmInfo alarmInfo, EventInfo eventInfo,
			int operation, String ruleId) {
		// Captured before any change so the grade trace records old versus new grade.
		int oldGrade = alarmInfo.getCurrentGrade();
		alarmInfo.setProcessDuration(new ProcessDuration(eventInfo
				.getProcessTime(), null));
		//合并告警时，如果修改了对象路径，更新告警实时信息的对象路径
		alarmInfo.setPath(eventInfo.getMoPath());
		alarmInfo.setCount(alarmInfo.getCount() + 1);
		if (eventInfo.getTime() < alarmInfo.getFirstOccurTime()) {
			alarmInfo.setFirstOccurTime(eventInfo.getTime());
		}
		if (eventInfo.getTime() > alarmInfo.getLastOccurTime()) {
			alarmInfo.setLastOccurTime(eventInfo.getTime());
			alarmInfo.setCurrentGrade(eventInfo.getGrade());
			alarmInfo.setOriginalGrade(eventInfo.getGrade());
			String content = eventInfo.getContent();
			// Content is cut to its first 2000 characters.
			if (content.length() > 2000) {
				alarmInfo.setContent(content.substring(0, 2000));
			} else {
				alarmInfo.setContent(content);
			}
			alarmInfo.setCreatorId(eventInfo.getCreatorId());
			alarmInfo.setCreatorType(eventInfo.getCreatorType());
			alarmInfo.setAdditionalInfo(eventInfo.getAdditionalInfo());
			
			Map<String, String> extendInfos = eventInfo.getExtendInfos();
			if (extendInfos != null) {
				// Entries are set one key at a time rather than replacing the alarm's whole extend
				// map.
				for (String extendId : extendInfos.keySet()) {
					alarmInfo.setExtendInfo(extendId, extendInfos.get(extendId));
				}
			}
		}
		// The unite flag and the lowest main-type bit are each ORed in only when missing, leaving
		// other bits untouched.
		if ((alarmInfo.getMainType() & AlarmInfo.TYPE_UNITE) != AlarmInfo.TYPE_UNITE) {
			alarmInfo.setMainType(alarmInfo.getMainType()
					| AlarmInfo.TYPE_UNITE);
		}
		if ((alarmInfo.getMainType() & 1) != 1) {
			alarmInfo.setMainType(alarmInfo.getMainType()
					| 1);
		}
		
		// The event's own track entries are appended before the grade trace added below.
		alarmInfo.addTrackList(eventInfo.getTrackList());

		this._addAlarmUniteTrace(alarmInfo, oldGrade, operation, ruleId,
				eventInfo.getAlarmId());

	}

	/**
	 * Builds a fresh alarm from an event. With ALARM_TYPE_DETAIL it reuses the event's alarm id
	 * and gets TYPE_UNITE_DETAIL as main type; otherwise no id is set and the main type depends on
	 * the creator type. Type-specific fields follow the event's own type.
	 */
	private AlarmInfo _eventToAlarm(EventInfo eventInfo, int alarmType) {

		AlarmInfo alarmInfo = new AlarmInfo();
		if(alarmType == AlarmInfo.ALARM_TYPE_DETAIL) {
			alarmInfo.setId(eventInfo.getAlarmId());
		} 
		alarmInfo.setType(eventInfo.getType());
		if (eventInfo.getType() == AlarmInfo.ALARM_TYPE_IGNORE) {
			alarmInfo.setIgnoreType(eventInfo.getIgnoreType());
			alarmInfo.setIgnoreRule(eventInfo.getIgnoreRule());
		} else if (eventInfo.getType() == AlarmInfo.ALARM_TYPE_TEST) {
			alarmInfo.setTestId(eventInfo.getTestId());
		}
		alarmInfo.setCode(eventInfo.getCode());
		alarmInfo.setSource(eventInfo.getSource());
		alarmInfo.setMoId(eventInfo.getMoId());

		// Type path and dimension data come from the config model; a missing object leaves the
		// type path empty.
		MoInfo mo = this.configManager.findMoById(eventInfo.getMoId());

		String typePath = "";
		if (mo != null) {
			typePath = mo.getTypePathToString();
		}
		alarmInfo.setTypePath(typePath);

		// For each configured dimension the path defaults to "" and the value joins the object's
		// attribute values in attribute order with ';'. Example: attributes a and b valued x and y
		// give "x;y"; with b missing the result is "x;", with a missing it is "y".
		MoDimension[] moDimensions = this.configManager.getMoDimensions();
		if (moDimensions != null && moDimensions.length > 0) {
			Map moDimensionValues = new HashMap();
			Map moDimensionPaths = new HashMap();
			for (int i = 0; i < moDimensions.length; i++) {
				// 将对象维度path默认设置为空串，防止未设置path值的维度存储失败
				String dimensionPath = "";
				if (mo.getDimensionPathToString(moDimensions[i].getId()) != null) {
					dimensionPath = mo.getDimensionPathToString(moDimensions[i]
							.getId());
				}
				moDimensionPaths.put(moDimensions[i].getId(), dimensionPath);
				String dimensionValue = "";
				String[] attrs = moDimensions[i].getAttributes();
				for (int j = 0; j < attrs.length; j++) {
					if (dimensionValue.length() > 0) {
						dimensionValue += ";";
					}
					if (mo.getAttribute(attrs[j]) != null) {
						dimensionValue += mo.getAttribute(attrs[j]);
					}
				}
				moDimensionValues.put(moDimensions[i].getId(), dimensionValue);
			}
			alarmInfo.setDimensions(moDimensionValues);
			alarmInfo.setDimensionPaths(moDimensionPaths);
		}

		alarmInfo.setPath(eventInfo.getMoPath());
		String content = eventInfo.getContent();
		if (content.length() > 2000) {
			alarmInfo.setContent(content.substring(0, 2000));
		} else {
			alarmInfo.setContent(content);
		}
		alarmInfo.setFirstOccurTime(eventInfo.getTime());
		alarmInfo.setLastOccurTime(eventInfo.getTime());
		alarmInfo.setCount(1);
		alarmInfo.setOriginalGrade(eventInfo.getGrade());
		alarmInfo.setCurrentGrade(eventInfo.getGrade());
		alarmInfo.setCaseId(eventInfo.getCaseId());
		alarmInfo.setCreatorId(eventInfo.getCreatorId());
		alarmInfo.setCreatorType(eventInfo.getCreatorType());
		alarmInfo.setAdditionalInfo(eventInfo.getAdditionalInfo());
		// Detail records, upgrade-created events and all others each get their own main type.
		if (alarmType == AlarmInfo.ALARM_TYPE_DETAIL) {
			alarmInfo.setMainType(AlarmInfo.TYPE_UNITE_DETAIL);
		} else if(eventInfo.getCreatorType() == EventInfo.ALERT_BY_UPGRADE) {//如果由预处理模块产生
			 alarmInfo.setMainType(33);
		} else {
			alarmInfo.setMainType(AlarmInfo.TYPE_NORMAL);
		}
		
		alarmInfo.setProcessDuration(new ProcessDuration(eventInfo.getProcessTime(), null));

		alarmInfo.setExtendInfos(eventInfo.getExtendInfos());
		return alarmInfo;
	}

	/**
	 * Processes a batch in order and returns each resulting main alarm mapped to the detail alarms
	 * merged into it; a cleared alarm maps to null, and grade -1, grade -3, unknown-object and
	 * unmatched clear events add no entry. checkedTags marks later events already absorbed so they
	 * are not handled again. Any exception is logged and the whole result is null.
	 */
	public Map<AlarmInfo,List<AlarmInfo>> getUnitedAlarms(EventInfo[] events) {

		try {
			int[] checkedTags = new int[events.length];
			Map<AlarmInfo,List<AlarmInfo>> alarmInfoMap = new HashMap<AlarmInfo,List<AlarmInfo>>();
			for (int i = 0; i < events.length; i++) {
				long beginEvent = System.currentTimeMillis();
				EventInfo event = events[i];
				if (event == null || checkedTags[i] == 1) {
					continue;
				}
				String caseId = event.getCaseId();
				String moId = event.getMoId();
				String code = event.getCode();
				String source = event.getSource();
				String content = event.getContent();
				int grade = event.getGrade();

				// Events whose object is not in the config model are dropped.
				MoInfo moInfo = this.configManager.findMoById(moId);
				if (moInfo == null) {
					continue;
				}

				AlarmInfo alarmInfo = null;

				// 清除
				if (grade == -1) {
					continue;
				} else if (grade == -2) {
					// Keywords are passed as null, so a clear finds its alarm only by case ID or
					// by identical content within the time window.
					ExistAlarm exist = this._getExistAlarm(event.getType(),
							moId, source, code, caseId, content, event
									.getIgnoreType(), event.getIgnoreRule(),
							event.getTestId(), event.getMoPath(), event
									.getMoType(), null);
					if (exist == null) {
						this.logger.warn("清除" + this.modeName + "失败, moId="
								+ moId + ", source=" + source + ", code="
								+ code + ", content=" + content + ", caseId="
								+ caseId);
						continue;
					}
					alarmInfo = exist.getAlarmInfo();
					
					// The found alarm is given state 1 and stored with a null detail list.
					alarmInfo.setState(1);
					alarmInfo.setProcessDuration(new ProcessDuration(event.getProcessTime(), null));
					alarmInfoMap.put(alarmInfo, null);
				} else if (grade == -3) {
					this.logger.debug("清除对象下所有告警，对象ID：" + moId);
					try {
						// Targets every alarm of the object with the event's type and the
						// NOT_INCLUDE_FWD_ALARM setting; a failure is logged without stopping the
						// batch.
						AlarmFilterInfo filter = new AlarmFilterInfo();
						filter.setMoIds(new String[] { moId });
						filter.setIsIncludeFwdAlarm(AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM);
						filter.setType(event.getType());
						if (event.getType() == AlarmInfo.ALARM_TYPE_IGNORE) {
							filter.setIgnoreType(event.getIgnoreType());
							filter.setIgnoreRule(event.getIgnoreRule());
						} else if (event.getType() == AlarmInfo.ALARM_TYPE_TEST) {
							filter.setTestId(event.getTestId());
						}
						this.alarmManager.dischargeAlarm(filter,
								"system", "系统主动清除对象下所有"
										+ this.modeName);
					} catch (Exception e1) {
						this.logger.error("清除对象下所有告警失败:"
								+ e1.getMessage(), e1);
					}
				} else {
					List<AlarmInfo> uniteAlarms = new ArrayList<AlarmInfo>();
					long beginStep = System.currentTimeMillis();

					ExistAlarm exist = this._getExistAlarm(event.getType(),
							moId, source, code, caseId, content, event
									.getIgnoreType(), event.getIgnoreRule(),
							event.getTestId(), event.getMoPath(), event
									.getMoType(), this.RULE_CATCHE_LIST);
					if (this.logger.isTraceEnabled()) {
						this.logger.trace("[time _getExistAlarm] : "
								+ (System.currentTimeMillis() - beginStep));
					}
					boolean doUnite = false;
					if (exist != null) {
						alarmInfo = exist.getAlarmInfo();
						// Only when uniteWhenFwdGradeChange is off does a grade change on an alarm
						// with a non-empty work ID prevent merging.
						if (this.uniteWhenFwdGradeChange == false
								&& alarmInfo.getWorkId() != null
								&& alarmInfo.getWorkId().length() > 0
								&& grade != alarmInfo.getCurrentGrade()) {
							doUnite = false;
						} else {
							doUnite = true;
						}
					}
					if (doUnite) {
						beginStep = System.currentTimeMillis();
						alarmInfo = exist.getAlarmInfo();
						// The AlarmInfo.copy result is attached before _uniteAlarm modifies
						// alarmInfo, so it reflects the stored alarm before this merge.
						alarmInfo.setMainAlarmInfo(AlarmInfo.copy(alarmInfo));
						this._uniteAlarm(alarmInfo, event, exist.getOperation(),
								exist.getRuleId());
						if (this.logger.isTraceEnabled()) {
							this.logger.trace("[time _doUnite] : "
									+ (System.currentTimeMillis() - beginStep));
						}

					} else {
						beginStep = System.currentTimeMillis();
						// No usable open alarm, so the event becomes a new main alarm; its own
						// type is passed as alarmType, so it reuses the event's alarm id only if
						// that type equals ALARM_TYPE_DETAIL.
						alarmInfo = this._eventToAlarm(event, event.getType());
						if (alarmInfo == null) {
							continue;
						}
						alarmInfo.addTrackList(event.getTrackList());
						
						if (this.logger.isTraceEnabled()) {
							this.logger.trace("[time _doNew] : "
									+ (System.currentTimeMillis() - beginStep));
						}
					}
					// The head event is also recorded as a detail alarm, first in the list.
					uniteAlarms.add(this._eventToAlarm(event, AlarmInfo.ALARM_TYPE_DETAIL));
					beginStep = System.currentTimeMillis();
					// Later events join this alarm when moId, source and code are equal and they
					// share the head's case ID, or, when the head has no case ID, share its
					// content or pass a cached keyword rule. Events with grade -1 or -2 are
					// skipped here but not marked.
					for (int j = i + 1; j < events.length; j++) {
						EventInfo loopEvent = events[j];
						if (loopEvent == null || checkedTags[j] > 0) {
							continue;
						}
						if (loopEvent.getGrade() == -2
								|| loopEvent.getGrade() == -1) {
							continue;
						}
						if (loopEvent.getMoId().equals(moId)
								&& loopEvent.getSource().equals(source)
								&& loopEvent.getCode().equals(code)) {
							// operation stays -1 when no rule applies, leaving the event for a
							// later head.
							int operation = -1;
							String ruleId = null;
							if (caseId == null || caseId.length() == 0) {
								if (content.equals(loopEvent.getContent())) {
									operation = AlarmTrackInfo.OP_UNITE_BY_CONTENT;
									ruleId = "content";
								} else {
									// validate gets the head's content and the later event, so
									// both contents must satisfy the same rule.
									UniteKeywordsInfo keywordsInfo = this
											.validate(content, loopEvent,
													this.RULE_CATCHE_LIST);
									if (keywordsInfo != null) {
										operation = AlarmTrackInfo.OP_UNITE_BY_KEYWORD;
										ruleId = keywordsInfo.getId();
									}
								}
							} else {
								if (caseId.equals(loopEvent.getCaseId())) {
									operation = AlarmTrackInfo.OP_UNITE_BY_CASEID;
									ruleId = "caseId";
								}
							}
							if (operation != -1) {
								this._uniteAlarm(alarmInfo, loopEvent,
										operation, ruleId);
								AlarmInfo loopAlarm = this._eventToAlarm(
										loopEvent, AlarmInfo.ALARM_TYPE_DETAIL);
								if (loopAlarm != null) {
									uniteAlarms.add(loopAlarm);
								}
								// Marked so the outer loop does not process it again.
								checkedTags[j] = 1;
							}
						}
					}
					if (this.logger.isTraceEnabled()) {
						this.logger.trace("[time _loop] : "
								+ (System.currentTimeMillis() - beginStep));
					}
					alarmInfoMap.put(alarmInfo, uniteAlarms);
				}
				if (this.logger.isTraceEnabled()) {
					this.logger
							.trace("============="
									+ (System.currentTimeMillis() - beginEvent));
				}
			}
			return alarmInfoMap;
		} catch (Exception e) {
			this.logger.error("告警合并失败：" + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the first rule in list order whose object path and types fit the event and whose
	 * keyword is found in both the given content and the event's content, or null. When the two
	 * contents are equal the first rule is returned unchecked; null content or an empty list gives
	 * null. Example: keyword "disk" with "disk full" and "disk error" matches.
	 */
	private UniteKeywordsInfo validate(String content, EventInfo eventInfo,
			List<UniteKeywordsInfo> keywords) {
		Iterator<UniteKeywordsInfo> iter = keywords.iterator();
		while (iter.hasNext()) {
			UniteKeywordsInfo info = iter.next();
			if (content != null) {
				if (!content.equals(eventInfo.getContent())) {
					String keyword = info.getKeyword();
					if (this.validateMo(info, eventInfo.getMoPath())
							&& this
									.validateMetaTypes(info, eventInfo
											.getMoType())
							&& this.validateKeywords(keyword, content, info
									.isRegExpr())
							&& this.validateKeywords(keyword, eventInfo
									.getContent(), info.isRegExpr())) {
						return info;
					}
				} else {
					return info;
				}
			}
		}
		return null;
	}

	protected boolean validateKeywords(String keywords, String alarmContent,
			boolean isRegExpr) {
		// An empty keyword matches any content, and empty content matches no non-empty keyword.
		// Plain keywords match as substrings and regex keywords through find(), so "disk" matches
		// "disk full". An invalid regex keyword matches nothing.
		if (keywords == null || "".equals(keywords)) {
			return true;
		}
		if (alarmContent == null || "".equals(alarmContent)) {
			return false;
		}
		if (!isRegExpr) {
			if (alarmContent.indexOf(keywords) > -1) {
				return true;
			}
		} else {
			try {
				Pattern pattern = Pattern.compile(keywords);
				Matcher matcher = pattern.matcher(alarmContent);
				return matcher.find();
			} catch (PatternSyntaxException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Passes when the list is null or empty, or when any one condition holds for the alarm
	 * object's attribute: 0 equals the first value, 1 equals one of the values, 2 is found as a
	 * substring of the first value, 3 is null. Example: operation 2 with value "server01" and
	 * attribute "server" passes.
	 */
	protected boolean attrConditionFilter(AlarmInfo alarmInfo,
			List<AttrCondition> attrConditionsList) {
		MoInfo mo = this.configManager.findMoById(alarmInfo.getMoId());
		boolean flag = false;
		if (attrConditionsList == null || attrConditionsList.size() == 0) {
			flag = true;
		} else {
			for (int j = 0; j < attrConditionsList.size(); j++) {
				AttrCondition ac = attrConditionsList.get(j);
				String arrName = ac.getAttribute();
				String[] arrValues = ac.getValues();

				String moArrValue = mo.getAttribute(arrName);

				this.logger
						.debug("ac.getOperation()----------------------------->"
								+ ac.getOperation());
				this.logger.debug("arrName----------------------------->"
						+ arrName);
				this.logger.debug("moArrValue----------------------------->"
						+ moArrValue);
				this.logger.debug("arrValues[0]----------------------------->"
						+ arrValues[0]);

				if (ac.getOperation() == 0) {// ==
					if (arrValues[0].equals(moArrValue)) {

						flag = true;
					}
				} else if (ac.getOperation() == 1) {// in
					if (arrValues != null && moArrValue != null) {
						for (int k = 0; k < arrValues.length; k++) {
							if (arrValues[k].equals(moArrValue)) {
								flag = true;
								break;
							}
						}
					}

				} else if (ac.getOperation() == 2) {// like
					if (arrValues != null && moArrValue != null) {
						if (arrValues[0].indexOf(moArrValue) != -1) {
							flag = true;
						}
					}

				} else if (ac.getOperation() == 3) {// is null
					if (moArrValue == null) {
						flag = true;
					}
				}
			}
		}

		return flag;
	}

	/**
	 * @param info
	 * @param moPath
	 * @return
	 */
	protected boolean validateMo(UniteKeywordsInfo info, String moPath) {
		// With forChild 0 the rule covers its node and every descendant, and path "-1" covers all
		// objects; otherwise only the exact path. Example: rule "1.2" matches "1.2" and "1.2.3"
		// but not "1.20", since the prefix test requires the following dot. A null rule path never
		// matches.
		String rulePath = info.getPath();

		if (rulePath == null) {
			return false;
		}

		if (info.getForChild() == 0) {
			if ("-1".equals(rulePath)) {
				return true;
			}
			if (moPath.equals(rulePath)
					|| moPath.startsWith(rulePath + ".")) {
				return true;
			}
		} else {
			if (rulePath.equals(moPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rules without known types accept any object type. Otherwise the event's type must contain
	 * one rule type as a substring, e.g. "a.b" contains rule type "b"; a null event type fails.
	 */
	protected boolean validateMetaTypes(UniteKeywordsInfo info, String moType) {
		String[] ruleMoTypes = info.getMoTypes();
		if (ruleMoTypes == null || ruleMoTypes.length == 0) {
			return true;
		}
		if (moType == null) {
			return false;
		}
		for (int i = 0; i < ruleMoTypes.length; i++) {
			if (moType.indexOf(ruleMoTypes[i]) != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Result of _getExistAlarm: the open alarm found plus the track operation and rule id
	 * ("caseId", "content" or a keyword rule's id) that found it, later passed to _uniteAlarm.
	 */
	protected class ExistAlarm {
		private AlarmInfo alarmInfo;

		private int operation;

		private String ruleId;

		protected ExistAlarm(AlarmInfo alarmInfo, int operation, String ruleId) {
			this.alarmInfo = alarmInfo;
			this.operation = operation;
			this.ruleId = ruleId;
		}

		public AlarmInfo getAlarmInfo() {
			return alarmInfo;
		}

		public int getOperation() {
			return operation;
		}

		public String getRuleId() {
			return ruleId;
		}
	}

	/**
	 * Looks for one open alarm with the same object, source and code in the table for the type,
	 * trying the case ID when present, otherwise exact content and then each keyword rule in list
	 * order. Parameters are added in the same order as the placeholders of _getBaseQuerySQL and
	 * the suffix queries. Returns null when nothing matches; with a case ID the content and
	 * keyword steps are not tried.
	 */
	protected ExistAlarm _getExistAlarm(int type, String moId, String source,
			String code, String caseId, String content, int ignoreType,
			String ignoreRule, String testId, String moPath, String moType,
			List<UniteKeywordsInfo> keywords) {

		String sql = null;
		List<Object> parameters = new ArrayList<Object>();

		parameters.add(moId);
		parameters.add(source);
		parameters.add(code);
		if (type == AlarmInfo.ALARM_TYPE_IGNORE) {
			parameters.add(ignoreType);
			parameters.add(ignoreRule);
		}
		if (type == AlarmInfo.ALARM_TYPE_TEST) {
			parameters.add(testId);
		}

		List<AlarmInfo> alarms= null;
		ExistAlarm existAlarm = null;

		// A caseIDTimeInMills of 0 adds no time condition, so any open alarm with this case ID can
		// match.
		if (caseId != null && caseId.length() != 0) {
			// 执行一次查询
			sql = this._getQuerySQLWithCaseId(type);
			parameters.add(caseId);
			
			if (this.caseIDTimeInMills != 0){
				sql = sql + " and ALARM_LASTOCCURTIME >= ? order by ALARM_LASTOCCURTIME desc";
				Timestamp time = new Timestamp(System.currentTimeMillis() - this.caseIDTimeInMills);
				parameters.add(time);
			}
			
			long beginCaseId = System.currentTimeMillis();
			alarms = this.getJdbcTemplate().query(
					sql,
					parameters.toArray(new Object[parameters.size()]),
					new AlarmRowMapper(type));
			if (this.logger.isTraceEnabled()) {
				this.logger.trace("[Duration_Unite_CaseId] : "
						+ (System.currentTimeMillis() - beginCaseId));
			}
			if (alarms != null && alarms.size() > 0) {
				return new ExistAlarm(alarms.get(0), AlarmTrackInfo.OP_UNITE_BY_CASEID,
						"caseId");
			}
		} else {
			// 执行一次查询
			sql = this._getQuerySQLWithContent(type);
			parameters.add(content);
			// Content matches always apply intervalTimeInMills; results are newest first and the
			// first row wins.
			sql = sql + " and ALARM_LASTOCCURTIME >= ? order by ALARM_LASTOCCURTIME desc";
			Timestamp time = new Timestamp(System.currentTimeMillis() - this.intervalTimeInMills);
			parameters.add(time);
			
			long beginContent = System.currentTimeMillis();
			alarms = this.getJdbcTemplate().query(
					sql,
					parameters.toArray(new Object[parameters.size()]),
					new AlarmRowMapper(type));
			if (this.logger.isTraceEnabled()) {
				this.logger
				.trace("[Duration_Unite_Content] : " + (System.currentTimeMillis() - beginContent));
			}

			if (alarms.size() > 0) {
				return new ExistAlarm(alarms.get(0), AlarmTrackInfo.OP_UNITE_BY_CONTENT,
						"content");
			} else if (keywords != null) {
				// Fixed parameter count: moId, source and code, plus ignoreType and ignoreRule for
				// type 1 or testId for type 3.
				int parametersFixedSize = type == AlarmInfo.ALARM_TYPE_IGNORE ? 5
						: type == AlarmInfo.ALARM_TYPE_TEST ? 4 : 3;
				for (int i = 0; i < keywords.size(); i++) {
					// Strip every parameter after the fixed prefix before trying the next rule, so
					// values left by the content query or an earlier rule are not bound again. For
					// type 1 the prefix is moId, source, code, ignoreType, ignoreRule (5 values),
					// for type 3 moId, source, code, testId (4), otherwise 3. Example for type 0:
					// [moId, source, code, content, time] has size 5 and is cut back to
					// [moId, source, code].
					for (int j = parameters.size(); j > parametersFixedSize; j--) {
						parameters.remove(j - 1);
					}

					UniteKeywordsInfo info = keywords.get(i);
					String keyword = info.getKeyword();
					List<AttrCondition> attrConditionsList = info.getListAttrCondition();
					// A rule is tried only if it fits the object path and type and its keyword
					// occurs in the new content.
					if (this.validateMo(info, moPath)
							&& this.validateMetaTypes(info, moType)
							&& this.validateKeywords(keyword, content, info
									.isRegExpr())) {
						sql = this._getQuerySQLWithKeywords(type, info);
						// Regex rules without database regexp produce SQL with no content
						// placeholder, so the keyword is bound only when the query filters
						// ALARM_CONTENT; each candidate row is then checked in Java below.
						if(sql.indexOf("ALARM_CONTENT") != -1){
							parameters.add(info.getKeyword());
						}
						sql = sql + " and ALARM_LASTOCCURTIME >= ? order by ALARM_LASTOCCURTIME desc";
						time = new Timestamp(System.currentTimeMillis() - this.intervalTimeInMills);
						parameters.add(time);
						
						long beginKeyword = System.currentTimeMillis();
						alarms = this.getJdbcTemplate().query(
								sql,
								parameters.toArray(new Object[parameters
										.size()]), new AlarmRowMapper(type));
						if (this.logger.isTraceEnabled()) {
							this.logger.trace("[Duration_Unite_Keyword] : "
									+ (System.currentTimeMillis() - beginKeyword));
						}
						if (alarms == null || alarms.size() == 0) {
							continue;
						}
						// Rows are newest first; the first whose object passes the rule's
						// attribute conditions and whose stored content also matches the keyword
						// is returned, otherwise the next rule is tried.
						for(int index = 0;index < alarms.size(); index++){
							AlarmInfo alarmInfo = alarms.get(index);
							boolean flag = this.attrConditionFilter(alarmInfo, attrConditionsList);
							if(flag){
								if (this.validateKeywords(keyword,
										alarmInfo.getContent(), info
												.isRegExpr())) {
									return new ExistAlarm(alarmInfo,
											AlarmTrackInfo.OP_UNITE_BY_KEYWORD, info
													.getId());
								}
							}
						}
					}
				}
			}
		}
		return existAlarm;
	}

	/**
	 * Adds one grade track entry, from oldGrade to the grade after merging, tagged with the detail
	 * id, the rule id and a remark naming the merge kind; other operation values leave the remark
	 * unset.
	 */
	private void _addAlarmUniteTrace(AlarmInfo alarmInfo, int oldGrade,
			int opration, String ruleId, String detailId) {
		AlarmTrackInfo trackInfo = new AlarmTrackInfo();
		trackInfo.setAlarmId(alarmInfo.getId());
		trackInfo.setDetailId(detailId);
		trackInfo.setAttribute(AlarmTrackInfo.ATTRIBUTE_GRADE);
		trackInfo.setOldValue(String.valueOf(oldGrade));
		trackInfo.setNewValue(String.valueOf(alarmInfo.getCurrentGrade()));
		trackInfo.setRecordTime(new Date());
		trackInfo.setRuleId(ruleId);
		trackInfo.setOperation(opration);
		if (opration == AlarmTrackInfo.OP_UNITE_BY_CASEID) {
			trackInfo.setRemark(this.modeName + "CASEID【"
					+ alarmInfo.getCaseId() + "】相同合并。");
		} else if (opration == AlarmTrackInfo.OP_UNITE_BY_CONTENT) {
			trackInfo.setRemark(this.modeName + "内容匹配合并。");
		} else if (opration == AlarmTrackInfo.OP_UNITE_BY_KEYWORD) {
			trackInfo.setRemark(this.modeName + "关键字规则合并。");
		}
		alarmInfo.addTrack(trackInfo);
	}

	/**
	 * Maps a row of an open-alarm table. Common columns are read first, then ack and work columns
	 * for normal alarms, ignore columns for ignore alarms or the test id for test alarms, so the
	 * query must select from the table matching type.
	 */
	public class AlarmRowMapper implements RowMapper {

		private int type = 0;

		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			String alarmId = rs.getString("ALARM_ID");
			String moId = rs.getString("MO_ID");
			String source = rs.getString("SOURCE");
			String code = rs.getString("ALARM_CODE");
			String content = rs.getString("ALARM_CONTENT");
			int currentGrade = rs.getInt("ALARM_CURRENTGRADE");
			int orginalGrade = rs.getInt("ALARM_ORIGINALGRADE");
			Timestamp firstOccurTime = rs.getTimestamp("ALARM_FIRSTOCCURTIME");
			Timestamp lastOccurTime = rs.getTimestamp("ALARM_LASTOCCURTIME");
			int count = rs.getInt("ALARM_COUNT");
			int state = rs.getInt("ALARM_STATE");
			String dischargeUser = rs.getString("ALARM_DISCHARGEUSER");
			Timestamp dischargeTime = rs.getTimestamp("ALARM_DISCHARGETIME");
			String workId = rs.getString("WORK_ID");
			String ownerId = rs.getString("OWNER_ID");
			int main = rs.getInt("MAIN");
			String method = rs.getString("METHOD");
			String caseId = rs.getString("CASE_ID");
			String creatorId = rs.getString("CREATOR_ID");
			int creatorType = rs.getInt("CREATOR_TYPE");
			String additionalInfo = rs.getString("ADDITIONAL_INFO");

			AlarmInfo alarmInfo = new AlarmInfo();
			alarmInfo.setMode(AlarmUniteManagerImpl.this.mode);
			alarmInfo.setId(alarmId);
			alarmInfo.setMoId(moId);

			MoInfo info = AlarmUniteManagerImpl.this.configManager
					.findMoById(moId);
			// The path comes from the current config model, falling back to the raw moId for
			// objects no longer found.
			if (info != null) {
				alarmInfo.setPath(info.getDotPath());
			} else {
				alarmInfo.setPath(moId);
			}

			alarmInfo.setSource(source);
			alarmInfo.setCode(code);
			alarmInfo.setContent(content);
			alarmInfo.setCurrentGrade(currentGrade);
			alarmInfo.setOriginalGrade(orginalGrade);
			// Null timestamps become 0.
			alarmInfo
					.setFirstOccurTime(firstOccurTime == null ? 0 : firstOccurTime
							.getTime());
			alarmInfo.setLastOccurTime(lastOccurTime == null ? 0
					: lastOccurTime.getTime());
			alarmInfo.setCount(count);
			alarmInfo.setState(state);
			alarmInfo.setDischargeUser(dischargeUser);
			alarmInfo.setDischargeTime(dischargeTime == null ? 0 : dischargeTime
					.getTime());
			alarmInfo.setWorkId(workId);
			alarmInfo.setOwnerId(ownerId);
			alarmInfo.setMainType(main);
			alarmInfo.setMethod(method);
			alarmInfo.setCaseId(caseId);
			alarmInfo.setCreatorId(creatorId);
			alarmInfo.setCreatorType(creatorType);
			alarmInfo.setAdditionalInfo(additionalInfo);
			alarmInfo.setTypePath(rs.getString("TYPE_PATH"));

			MoDimension[] moDimensions = AlarmUniteManagerImpl.this.configManager
					.getMoDimensions();
			if (moDimensions != null && moDimensions.length > 0) {
				Map moDimensionValues = new HashMap();
				Map moDimensionPaths = new HashMap();
				// Dimension columns are numbered by position: MO_DIMENSION0 and DIMENSION_PATH0
				// belong to the first dimension getMoDimensions returns, and so on; null columns
				// are left out of the maps.
				for (int j = 0; j < moDimensions.length; j++) {
					if (rs.getString("MO_DIMENSION" + String.valueOf(j)) != null){
						moDimensionValues.put(moDimensions[j].getId(), rs
								.getString("MO_DIMENSION" + String.valueOf(j)));
					}
					if (rs.getString("DIMENSION_PATH" + String.valueOf(j)) != null){
						moDimensionPaths.put(moDimensions[j].getId(), rs
								.getString("DIMENSION_PATH" + String.valueOf(j)));
					}
				}
				alarmInfo.setDimensions(moDimensionValues);
				alarmInfo.setDimensionPaths(moDimensionPaths);
			}
			// The type comes from the constructor, not from the row.
			alarmInfo.setType(this.type);
			if (this.type == AlarmInfo.ALARM_TYPE_NORMAL) {
				Timestamp ts = rs.getTimestamp("ACK_TIME");
				Timestamp fts = rs.getTimestamp("FIRST_ACK_TIME");
				alarmInfo.setAckTime(ts == null ? 0 : ts.getTime());
				alarmInfo.setFirstAckTime(fts == null ? 0 : fts.getTime());
				alarmInfo.setAckPerson(rs.getString("ACK_PERSON"));
				alarmInfo.setAckStatus(rs.getInt("ACK_STATUS"));
				alarmInfo.setAckComment(rs.getString("ACK_COMMENT"));
				alarmInfo.setCategory(rs.getInt("CATEGORY"));
				alarmInfo.setWorkStatus(rs.getString("WORK_STATUS"));
				alarmInfo.setMoState(rs.getString("MO_STATE"));
			} else if (this.type == AlarmInfo.ALARM_TYPE_IGNORE) {
				alarmInfo.setIgnoreType(rs.getInt("IGNORE_TYPE"));
				alarmInfo.setIgnoreRule(rs.getString("IGNORE_RULE"));
			} else if (this.type == AlarmInfo.ALARM_TYPE_TEST) {
				alarmInfo.setTestId(rs.getString("TEST_ID"));
			}
			
			Timestamp ts = rs.getTimestamp("ALARM_RECEIVETIME");
			alarmInfo.setReceiveTime(ts == null ? 0 : ts.getTime());
			ts = rs.getTimestamp("ALARM_FIRST_RECEIVETIME");
			alarmInfo.setFirstReceiveTime(ts == null ? 0 : ts.getTime());
			alarmInfo.setProcessDuration(new ProcessDuration(rs.getString("PROCESS_TIME"), rs.getString("PROCESS_DETAIL")));
			
			AlarmUniteManagerImpl.this.setAlarmExtendInfosFromRs(alarmInfo, rs);

			return alarmInfo;
		}

		public AlarmRowMapper(int type) {
			super();
			this.type = type;
		}
	}

	/**
	 * Reads one column per extend definition, named by its field name, and stores it under the
	 * definition id, so each such column must be present in the row.
	 */
	private void setAlarmExtendInfosFromRs(AlarmInfo alarmInfo, ResultSet rs) throws SQLException {
		if (this.alarmExtendManager != null) {
			AlarmExtendDefine[] alarmExtendDefines = this.alarmExtendManager.getAllAlarmExtendDefines();
			if (alarmExtendDefines != null) {
				for (int i = 0; i < alarmExtendDefines.length; i++) {
					alarmInfo.setExtendInfo(alarmExtendDefines[i].getId(), rs.getString(alarmExtendDefines[i].getFieldName()));
				}
			}
		}		
	}
	
	/**
	 * Maps a rule row, deriving its dot path from MO_ID and its known object types from TYPE; a
	 * null MODIFY_TIME becomes the Date at 0 milliseconds.
	 */
	public class KeywordRowMapper implements RowMapper {

		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			UniteKeywordsInfo info = new UniteKeywordsInfo();
			Timestamp ts = rs.getTimestamp("MODIFY_TIME");
			info.setModifyTime(new Date(ts != null ? ts.getTime() : 0));
			info.setKeyword(rs.getString("ALARM_KEYWORD"));
			info.setForChild(rs.getInt("FOR_CHILD"));
			info.setUserId(rs.getString("USER_ID"));
			info.setMoId(rs.getString("MO_ID"));
			info.setRegExpr(rs.getInt("REG_EXPR") == 1);
			info.setType(rs.getString("TYPE"));
			info.setId(rs.getString("ID"));
			info.setPath(AlarmUtil.getDotPathFromNodeId(info.getMoId()));
			info.setMoTypes(AlarmUniteManagerImpl.this._getMoTypes(info
					.getType()));
			info.setAttrConditions(rs.getString("ATTRCONDITIONS"));
			return info;
		}

	}

	/**
	 * Keeps the ';'-separated type names the config model knows and returns null when none is
	 * known or type is empty. Example: "A;B" with only A known gives [A]. A null result makes
	 * validateMetaTypes accept any type.
	 */
	private String[] _getMoTypes(String type) {
		if (type != null && type.length() > 0) {
			String[] types = type.split(";");
			List<String> list = null;
			for (int i = 0; i < types.length; i++) {
				MetadataInfo ruleType = this.configManager
						.findMetadataByType(types[i]);
				if (ruleType != null) {
					if (list == null) {
						list = new ArrayList<String>();
					}
					list.add(types[i]);
				}
			}
			if (list != null) {
				return list.toArray(new String[list.size()]);
			}
		}

		return null;
	}

	/**
	 * Fills batch statements either with one keyword per row or with seven rule fields per row,
	 * depending on the constructor used; getBatchSize follows the same choice.
	 */
	public class BatchSetter implements BatchPreparedStatementSetter {

		private String[] keywords;

		private UniteKeywordsInfo[] info;

		public BatchSetter(String[] keywords) {
			this.keywords = keywords;
		}

		public BatchSetter(UniteKeywordsInfo[] info) {
			this.info = info;
		}

		public void setValues(PreparedStatement ps, int i) throws SQLException {
			String keyword;
			if (this.keywords != null) {
				keyword = this.keywords[i];
				ps.setString(1, keyword);
			} else {
				// Bind order is id, keyword, moId, type, forChild, userId, modify time; a null
				// modify time is bound as SQL null.
				ps.setString(1, this.info[i].getId());
				ps.setString(2, this.info[i].getKeyword());
				ps.setString(3, this.info[i].getMoId());
				ps.setString(4, this.info[i].getType());
				ps.setInt(5, this.info[i].getForChild());
				ps.setString(6, this.info[i].getUserId());
				ps
						.setTimestamp(
								7,
								this.info[i].getModifyTime() != null ? new Timestamp(
										this.info[i].getModifyTime().getTime())
										: null);
			}

		}

		public int getBatchSize() {
			if (this.keywords != null) {
				return this.keywords.length;
			}
			return this.info.length;
		}
	}

	/**
	 * Returns the rules, read from the table, whose object is gone or whose type list names a type
	 * unknown to the config model; an empty list when none.
	 */
	public List<UniteKeywordsInfo> getInvalidRules() {
		List<UniteKeywordsInfo> allRules = this.getAllKeywords();
		List<UniteKeywordsInfo> ruleList = new ArrayList<UniteKeywordsInfo>();
		if (allRules != null && allRules.size() > 0) {
			for (int i = 0; i < allRules.size(); i++) {
				if (this._isInvalidRule(allRules.get(i))) {
					ruleList.add(allRules.get(i));
				}
			}
		}
		return ruleList;
	}

	/**
	 * An empty moId or "-1" skips the object check. A single unknown type marks the rule invalid,
	 * e.g. "A;B" with B unknown.
	 */
	private boolean _isInvalidRule(UniteKeywordsInfo rule) {
		String moId = rule.getMoId();
		if (moId != null && moId.length() > 0 && !moId.equals("-1")) {
			MoInfo mo = this.configManager.findMoById(moId);
			if (mo == null) {
				return true;
			}
		}
		String type = rule.getType();
		if (type != null && type.length() > 0) {
			String[] moTypes = type.split(";");
			for (int i = 0; i < moTypes.length; i++) {
				MetadataInfo meta = this.configManager.findMetadataByType(moTypes[i]);
				if (meta == null) {
					return true;
				}
			}
		}
		return false;
	}

	public int getMode() {
		return this.mode;
	}

	/**
	 * Call before init and any other use: it sets the mode name used in messages, the logger and
	 * the three rule SQL statements. MODE_ALARM selects the alarm tables and this class's logger;
	 * any other value selects the forecast tables and ForecastUniteManagerImpl's logger.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		this.modeName = this.mode == AlarmInfo.MODE_ALARM ? "告警" : "预警";
		this.logger = LogFactory.getLog(this.mode == AlarmInfo.MODE_ALARM ? AlarmUniteManagerImpl.class
				:  ForecastUniteManagerImpl.class);
		this.INSERT_KEYWORD_SQL = "insert into " + this._getUniteKeywordTable()
				+ " ( ID, ALARM_KEYWORD, ATTRCONDITIONS, MO_ID, TYPE, FOR_CHILD, USER_ID, MODIFY_TIME,REG_EXPR )"
				+ " values( ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";
		this.DELTE_KEYWORD_SQL = "DELETE FROM " + this._getUniteKeywordTable();
		this.SELECT_KEYWORDS_SQL = "SELECT * FROM "
				+ this._getUniteKeywordTable() + " T ORDER BY T.ALARM_KEYWORD";
	}

	/**
	 * Base query for open alarms (ALARM_STATE 0) of one object, source and code. Normal type reads
	 * the active table, ignore the ignore table, any other the test table; ignore adds two
	 * placeholders and test one, matching the extra parameters _getExistAlarm adds.
	 */
	protected String _getBaseQuerySQL(int type) {
		String sql = "SELECT * from "
				+ (type == AlarmInfo.ALARM_TYPE_NORMAL ? this._getActiveAlarmTable()
						: type == AlarmInfo.ALARM_TYPE_IGNORE ? this
								._getIgnoreAlarmTable() : this
								._getTestAlarmTable())
				+ " WHERE MO_ID = ? " + " AND SOURCE = ? AND ALARM_CODE =? "
				+ " AND ALARM_STATE = " + 0 + " ";
		if (type == AlarmInfo.ALARM_TYPE_IGNORE) {
			sql += " AND IGNORE_TYPE = ? AND IGNORE_RULE = ? ";
		} else if (type == AlarmInfo.ALARM_TYPE_TEST) {
			sql += " AND TEST_ID = ? ";
		}
		return sql;
	}

	/**
	 * Adds the case ID placeholder and a one-row limit.
	 */
	protected String _getQuerySQLWithCaseId(int type) {
		String sql = this._getBaseQuerySQL(type);
		sql += " AND CASE_ID = ? AND ROWNUM < 2 ";
		return sql;
	}

	protected String _getQuerySQLWithContent(int type) {
		String sql = this._getBaseQuerySQL(type);
		sql += " AND ALARM_CONTENT = ? AND ROWNUM < 2 ";
		return sql;
	}

	/**
	 * Three shapes: REGEXP_LIKE for regex rules when database regexp is on, the bare base query
	 * when it is off, and a substring LIKE for plain keywords.
	 */
	protected String _getQuerySQLWithKeywords(int type, UniteKeywordsInfo info) {
		if (info.isRegExpr()) {
			if (this.useOralceRegexp) {
				String sql = this._getBaseQuerySQL(type);
				sql += " AND REGEXP_LIKE(ALARM_CONTENT,?) AND ROWNUM < 2 ";
				return sql;
			} else {
				return this._getBaseQuerySQL(type);
			}
		} else {
			String sql = this._getBaseQuerySQL(type);
			// '%'||?||'%' builds the LIKE pattern in the database, so '%' or '_' inside the
			// keyword act as wildcards.
			sql += " AND ALARM_CONTENT like '%'||?||'%' AND ROWNUM < 2 ";
			return sql;
		}
	}

	/**
	 * Rule table for the mode; every rule query and the path update use it.
	 */
	protected String _getUniteKeywordTable() {
		return this.mode == AlarmInfo.MODE_ALARM ? "SYSM_CD_ALARM_UNITE_RULE"
				: "SYSM_CD_FCT_UNITE_RULE";
	}

	private String _getActiveAlarmTable() {
		return this.mode == AlarmInfo.MODE_ALARM ? "SYSM_RD_ALARM" : "SYSM_RD_FCT";
	}

	private String _getIgnoreAlarmTable() {
		return this.mode == AlarmInfo.MODE_ALARM ? "SYSM_RD_ALARM_IGNORE" : "SYSM_RD_FCT_IGNORE";
	}

	private String _getTestAlarmTable() {
		return this.mode == AlarmInfo.MODE_ALARM ? "SYSM_TD_ALARM" : "SYSM_TD_FCT";
	}

	public AlarmManager getAlarmManager() {
		return alarmManager;
	}

	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	public static void main(String[] args) {
		String str = "22.1.21.4";
		System.out.println(str.split("[.]").length % 2);
	}

	public boolean isUseOralceRegexp() {
		return useOralceRegexp;
	}

	public void setUseOralceRegexp(boolean useOralceRegexp) {
		this.useOralceRegexp = useOralceRegexp;
	}

	public boolean isUniteWhenFwdGradeChange() {
		return uniteWhenFwdGradeChange;
	}

	public void setUniteWhenFwdGradeChange(boolean uniteWhenFwdGradeChange) {
		this.uniteWhenFwdGradeChange = uniteWhenFwdGradeChange;
	}

	public MessageCenter getMessageCenter() {
		return messageCenter;
	}

	/**
	 * Optional; without it rule changes are not published, and it must be set before init for the
	 * message listener to be registered.
	 */
	public void setMessageCenter(MessageCenter messageCenter) {
		this.messageCenter = messageCenter;
	}

	public AlarmExtendManager getAlarmExtendManager() {
		return alarmExtendManager;
	}

	public void setAlarmExtendManager(AlarmExtendManager alarmExtendManager) {
		this.alarmExtendManager = alarmExtendManager;
	}
}
