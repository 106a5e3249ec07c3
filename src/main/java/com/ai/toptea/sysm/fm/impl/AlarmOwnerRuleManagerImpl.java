/*
 * Stores alarm owner rules through Hibernate and, given an alarm, returns the owners of the first
 * rule that matches it. An in-memory cache groups the rules by user id; init fills it, addRule,
 * deleteRule and modifyRule keep it in step, and a listener on the "cm" topic rewrites stored
 * include paths when configuration nodes move, then reloads the cache. getAlarmOwner, getAllRules
 * and the two list methods query the database directly rather than reading the cache. Every cache
 * change locks on the cache map. init registers that listener, so it needs the event center, data
 * source and config manager to be set first.
 */
package com.ai.toptea.sysm.fm.impl;

import com.ai.toptea.sysm.auc.BusinessLogger;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.AlarmCodeManager;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmOwnerRuleEntity;
import com.ai.toptea.sysm.fm.AlarmOwnerRuleManager;
import com.ai.toptea.sysm.fm.util.AlarmInfoChecker;
import com.ai.toptea.sysm.fm.util.AlarmUtil;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * AlarmOwnerRuleManager impl.
 */
public class AlarmOwnerRuleManagerImpl extends HibernateDaoSupport 
    implements AlarmOwnerRuleManager {

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Marks the root node: _getPathByMoId passes it through unchanged, and getAlarmOwner tests the
     * same "-1" literal.
     */
    public final static String PATH_ROOT = "-1";
    //缓存所有订阅规则 key为 操作人方式
    private Map allRules = new HashMap();

    /**
     * Records every add, delete and modify, so it must be set before those methods are called.
     */
    private BusinessLogger businessLogger;
    private ConfigManager configManager;
    private AlarmCodeManager alarmCodeManager;
    private DataSource dataSource;
    private TopicEventCenter eventCenter;

    /**
     * set configManager.
     */
    public void setConfigManager(ConfigManager _configManager) {
        this.configManager = _configManager;
    }

    /**
     * set alarmCodeManager.
     */
    public void setAlarmCodeManager(AlarmCodeManager alarmCodeManager) {
        this.alarmCodeManager = alarmCodeManager;
    }

    /**
     * 初始化的时候加载所有的订阅规则
     * 添加CM对象变化的监听。
     */
    public void init(){
        logger.debug("Loading all subscribes...");
        // Rules are loaded before the listener is added; a path-change event handled against an
        // empty cache would find no rule to rewrite.
        loadAllRules();
        logger.debug("Adding listener...");
        _addCmListener();
    }

    /**
     * 添加CM监听.
     */
    private void _addCmListener() {
        // Only MapEvents whose map has type "updateTreeNodePath" are accepted; onEvent then
        // forwards the non-empty "changedNodeList" map of old path to new path.
        eventCenter.addListener("cm",new Listener(){
            public boolean accepts(EventObject event) {
                if(event instanceof MapEvent){
                    MapEvent mapEvent = (MapEvent)event;
                    Map map = mapEvent.getMap();
                    if(map != null
                        && "updateTreeNodePath".equals(map.get("type"))){
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            }
            public String getId() {
                // The id is the anonymous listener's generated class name.
                return getClass().getName();
            }
            public void onEvent(EventObject event) {
                // The cast relies on accepts having admitted only MapEvent instances.
                MapEvent mapEvent = (MapEvent)event;
                Map map = mapEvent.getMap();
                if("updateTreeNodePath".equals(map.get("type"))){
                    Map changedNodeMap = (Map)map.get("changedNodeList");
                    if(changedNodeMap != null && changedNodeMap.size()>0){
                        onNodePathChanage(changedNodeMap);
                    }
                }
            }
        });
    }

    /**
     * 接收到配置管理的节点迁移事件,更新路径.
     * changedNodeMap: key->旧路径,value->新路径
     */
    public void onNodePathChanage(Map<String, String> changedNodeMap){
        logger.debug("响应节点迁移事件"+changedNodeMap);
        // Scan, database update and reload all run under the cache lock, so add, delete and modify
        // cannot change the cache in between; the nested lock in loadAllRules is reentrant on the
        // same monitor.
        synchronized(allRules){
            List<RulePath> rulePathList = new ArrayList<RulePath>();
            //遍历所有的规则（缓存的值为每个操作人的规则列表）
            Iterator iter = allRules.values().iterator();
            while(iter.hasNext()){
                Iterator ruleIter = ((List)iter.next()).iterator();
                while(ruleIter.hasNext()){
                    AlarmOwnerRuleEntity rule =(AlarmOwnerRuleEntity)ruleIter.next();
                    RulePath rulePath = _checkRulePath(rule, changedNodeMap);
                    if(rulePath!=null){
                        rulePathList.add(rulePath);
                    }
                }
            }
            //更新
            if(rulePathList.size()>0){
                // The database is written first and the cache is then rebuilt from it rather than
                // patched; if the batch fails the error is only logged, and the reload brings back
                // the old paths.
                _updateRulePathToDB(rulePathList);
                loadAllRules();
            }
        }
    }

    /**
     * 节点更新. --> 规则
     */
    private void _updateRulePathToDB(List<RulePath> rulePathList){
        if(rulePathList==null || rulePathList.size()==0)
            return;
        logger.debug("节点迁移，更新规则路径，共更新规则"+rulePathList.size()+"条");
        Connection con = null;
        PreparedStatement ps = null;
        try{
            con = dataSource.getConnection();
            // One prepared statement serves the whole batch: parameter 1 is the rewritten path
            // string, parameter 2 the rule id.
            String sql = "update SYSM_CD_ALARM_OWNER set includepaths=? where id=?";
            ps = con.prepareStatement(sql);
            for(int i=0;i<rulePathList.size();i++){
                RulePath rulePath = rulePathList.get(i);
                if(logger.isDebugEnabled()){
                    // The old value is looked up in the cache, which still holds pre-update data
                    // because the reload happens only after this method returns.
                    AlarmOwnerRuleEntity oldRule = _findCachedRule(rulePath.getId());
                    logger.debug("["+i+"] [id] : "+rulePath.getId()+", [includePaths] : "
                        +(oldRule != null ? oldRule.getIncludePaths() : null)+"=>"+rulePath.getIncludePaths());
                }
                ps.setString(1,rulePath.getIncludePaths());
                ps.setString(2,rulePath.getId());
                ps.addBatch();
            }
            // Any exception is caught below and logged, so the caller goes on to reload
            // regardless.
            ps.executeBatch();
        }catch(Exception e){
            logger.error("节点迁移，更新规则路径失败:"+e.getMessage(),e);
        }finally{
            BeanUtil.closeResource(ps, con);
        }
    }

    /**
     * 按规则ID在缓存中查找规则.
     */
    private AlarmOwnerRuleEntity _findCachedRule(String id){
        // Linear scan over every user's list; a null id never matches and yields null.
        Iterator iter = allRules.values().iterator();
        while(iter.hasNext()){
            Iterator it = ((List)iter.next()).iterator();
            while(it.hasNext()){
                AlarmOwnerRuleEntity rule = (AlarmOwnerRuleEntity)it.next();
                if(id != null && id.equals(rule.getId())){
                    return rule;
                }
            }
        }
        return null;
    }

    /**
     * 检查规则内是否有被调整的路径，有提取新的path.
     */
    private RulePath _checkRulePath(AlarmOwnerRuleEntity rule,Map changedNodeMap){
        // Returns a RulePath only when some include-path segment was remapped; null means the rule
        // needs no update.
        boolean change = false;
        String includePaths = _getNewPath(rule.getIncludePaths(), changedNodeMap);
        if(includePaths!=null){
            change = true;
        }else{
            includePaths = rule.getIncludePaths();
        }
        return (change?new RulePath(rule.getId(),includePaths):null);
    }

    /**
     * 检查某一段path有没有配置变化，有返回新的值.
     */
    private String _getNewPath(String path,Map changedNodeMap){
        if(path==null || path.length()==0)
            return null;
        // Example: path "a;b" with map {b -> c}, where AlarmUtil.isMetaNode accepts "b", becomes
        // "a;c"; segments it rejects, or whose new value is null, empty or "[]", are kept as they
        // are.
        String paths[] = path.split(";");
        boolean change = false;
        for(int i=0,len=paths.length;i<len;i++){
            if(AlarmUtil.isMetaNode(paths[i])){
                String newPath = (String)(changedNodeMap.get(paths[i]));
                if(newPath!=null && newPath.length()>0 && !newPath.equals("[]")){
                    paths[i] = newPath;
                    change = true;
                }
            }
        }
        // Null signals "unchanged", letting _checkRulePath skip the rule without comparing
        // strings.
        return (change? _join(paths,";"):null);
    }

    /**
     * 类似字符串的join函数（将字符串数组连接）.
     */
    private String _join(String[] array,String join){
        // An empty array gives null, not an empty string.
        if(array==null || array.length==0){
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for(int i=0,len=array.length;i<len;i++){
            if(i>0) buf.append(join);
            buf.append(array[i]);
        }
        return buf.toString();
    }

    /**
     * Pairs a rule id with its rewritten include paths for the batch update.
     */
    class RulePath{
        private String id;
        private String includePaths;
        public RulePath(String id,String includePaths){
            this.id = id;
            this.includePaths = includePaths;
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
    }

    /**
     * 加载所有的订阅关系
     */
    private void loadAllRules(){
        // If the query throws, the list stays empty and the cache is cleared and left empty until
        // the next reload.
        List allAlarmOwnerRuleList = Collections.EMPTY_LIST;
        try{
            // The query runs outside the lock; only the clear-and-refill holds it.
            allAlarmOwnerRuleList = getHibernateTemplate().find("from " + AlarmOwnerRuleEntity.class.getName());
        }catch(DataAccessException e){
            logger.error("Cant load all data of "+AlarmOwnerRuleEntity.class.getName(),e);
        }
        
        synchronized(allRules){
            allRules.clear();
            Iterator iter = allAlarmOwnerRuleList.iterator();
            while(iter.hasNext()){
                AlarmOwnerRuleEntity subscribe = (AlarmOwnerRuleEntity)iter.next();
                insertCache(subscribe);
            }
        }
    }

    /**
     * 缓存插入某条规则
     */
    private void insertCache(AlarmOwnerRuleEntity alarmOwnerRule){
        // Rules are keyed by user id, and HashMap also accepts a null key. Callers must hold the
        // lock on allRules.
        String operator = alarmOwnerRule.getUserId();
        
        //查看是否已经存在
        if(allRules.containsKey(operator)){
            List currentSubscibes = (List) allRules.get(operator);
            if(currentSubscibes != null){
                currentSubscibes.add(alarmOwnerRule);
            }
        }else{//如果不存在，插入该关系
            List currentSubscibes = new ArrayList();
            currentSubscibes.add(alarmOwnerRule);
            allRules.put(operator, currentSubscibes);
        }
    }

    /**
     * set businessLogger.
     * 
     * @param businessLogger
     *            The businessLogger to set.
     */
    public void setBusinessLogger(BusinessLogger businessLogger) {
        this.businessLogger = businessLogger;
    }

	@Override
	public void addRule(AlarmOwnerRuleEntity rule) {
		// The cache is updated only after save succeeds, so a failed save leaves the cache
		// unchanged.
		getHibernateTemplate().save(rule);
		businessLogger.log("alarownerrule",rule.getId(),
            "新增一条订阅规则ID为:"+rule.getId()+",包括对象路径："+rule.getIncludePaths()
            +",操作人："+rule.getUserId());
		synchronized(allRules){
			insertCache(rule);
		}
	}

	@Override
	public void deleteRule(String id) {
		// The rule is fetched before deletion so that the log entry can record its paths, user and
		// owners.
		AlarmOwnerRuleEntity subscribe = getRuleById(id);
		// Deletion goes through an HQL query matching the id rather than deleting the loaded
		// entity.
		getHibernateTemplate().deleteAll(getHibernateTemplate().find("from "+AlarmOwnerRuleEntity.class.getName()+" as subscribe where subscribe.id = ?", id));
		businessLogger.log("subscribe", id,
            "删除订阅规则,包含路径为"+subscribe.getIncludePaths()
            +",操作人："+subscribe.getUserId()+",责任人为"+subscribe.getOwners());
		synchronized(allRules){
			removeCache(id);
		}
	}

	private void removeCache(String id) {
	    // Every user's list is scanned, removing at most one entry per list.
	    Iterator iter = allRules.values().iterator();
	    while(iter.hasNext()){
	        List subscribes = (List)iter.next();
	        Iterator it = subscribes.iterator();
	        while(it.hasNext()){
	            AlarmOwnerRuleEntity subscribe = (AlarmOwnerRuleEntity)it.next();
	            if(id.equals(subscribe.getId())){
	                it.remove();
	                break;
	            }
	        }
	    }
	}

	@Override
	public void modifyRule(AlarmOwnerRuleEntity rule) {
		// saveOrUpdate inserts the rule if it is new and updates it otherwise; the cache follows
		// only after it succeeds.
		getHibernateTemplate().saveOrUpdate(rule);
		businessLogger.log("AlarmOwnerRuleEntity", rule.getId(),
            "修改订阅规则,操作人："+rule.getUserId());
		synchronized(allRules){
			updateCache(rule);
		}
	}

	/**
	 * Finds the old entry by id in any user's list, removes it, then reinserts the rule under its
	 * current user id, so a changed user moves it to another list. An id missing from the cache is
	 * not added.
	 */
	private void updateCache(AlarmOwnerRuleEntity rule) {
		boolean flag = false;
		Iterator iter = allRules.keySet().iterator();
	    while(iter.hasNext()){
	        String userId = (String)iter.next();
	        List subscribes = (List)allRules.get(userId);
	        Iterator it = subscribes.iterator();
	        while(it.hasNext()){
	            AlarmOwnerRuleEntity current = (AlarmOwnerRuleEntity)it.next();
	            if(rule.getId().equals(current.getId())){
	            	flag =true;
	            	it.remove();
	            	break;
	            }
	        }
	        if(flag){//旧数据已删除，插入新数据
	        	insertCache(rule);
	        	return;
	        }
	    }
	}

	@Override
	public String[] getAlarmOwner(AlarmInfo info) {
		// Rules are read from the database on every call, in query order; the first rule that
		// passes wins.
		List ruleList = getAllRules();
		Iterator iter = ruleList.iterator();
		while(iter.hasNext()){
			AlarmOwnerRuleEntity subscribe = (AlarmOwnerRuleEntity)iter.next();
			// Content is checked first because it is cheap; a mismatch skips building the checker.
			if(!validateContent(subscribe.getAlarmContent(),info.getContent(),subscribe.isAlarmContentReg())){
				continue;//告警内容不匹配
			}
			StringBuffer paths = new StringBuffer();
			if(subscribe.getIncludePaths()!=null&&!"".equals(subscribe.getIncludePaths())){
				String[] moIds = subscribe.getIncludePaths().split(";");
				for(int i=0;i<moIds.length;i++){
					if("-1".equals(moIds[i])){
						paths = new StringBuffer();//根目录
						break;
					}
					if(configManager.findMoById(moIds[i])!=null){
						paths.append(configManager.findMoById(moIds[i]).getDotPath());
					}else{
						paths.append(moIds[i]);//找不到默认也是dotPath
					}
					if(i!=moIds.length-1){
						paths.append(";");
					}
				}
			}
			// The checker receives the include paths resolved to dot paths by _getPathsByMoIds;
			// the trailing arguments are passed as null and 0.
			AlarmInfoChecker checker = new AlarmInfoChecker(subscribe.getSource(),
		            subscribe.getCode(), subscribe.getContentPattern(), subscribe.getCheckerNames(),
		            subscribe.getCodeIds(), subscribe.getMiniGrade(), subscribe.getMoState(),
		            _getPathsByMoIds(subscribe.getIncludePaths()), null, null, 0, 0);
			checker.setLogicMode(subscribe.isLogicMode());
		    checker.setCodeManager(alarmCodeManager);
			// An alarm whose MO id is unknown to the config manager never matches any rule.
			MoInfo moInfo = configManager.findMoById(info.getMoId());
			if(moInfo != null && checker.pass(info, moInfo)){
				// Owners are stored as one ";"-separated string, e.g. "u1;u2" gives {"u1","u2"}.
				return subscribe.getOwners().split(";");//责任人以“;”分割
			}
		}
		logger.debug("Validate failed...");
		// Null means no rule matched.
		return null;
	}

    /**
     * 根据moId获取path.
     */
    private String _getPathByMoId(String moId) {
        // Empty gives null, "-1" is passed through, and an unknown id falls back to the id itself.
        if(moId==null || moId.length()==0){
            return null;
        }
        if(PATH_ROOT.equals(moId)){
            return PATH_ROOT;
        }else{
            MoInfo mo = configManager.findMoById(moId);
            return (mo != null ? mo.getDotPath():moId);
        }
    }

	/**
	 * 根据moId列表得到对应的path列表
	 */
	private String[] _getPathsByMoIds(String moIdStr) {
		if(moIdStr==null || moIdStr.length()==0){
			return null;
		}
		// A HashSet drops duplicates and does not keep the order: "1;-1;1" yields the dot path of
		// 1 and "-1". Null is returned when nothing resolves.
		String[] moIds = moIdStr.split(";");
        Set<String> set = new HashSet<String>();
        String path = null;
		for(int i=0;i<moIds.length;i++){
			path = _getPathByMoId(moIds[i]);
            if(path!=null && path.length()>0){
				set.add(path);
            }
		}
		if(set.size()==0) return null;
		return set.toArray(new String[set.size()]);
	}

	/**
	 * 校验告警内容
	 */
	private boolean validateContent(String ruleContent,String alarmContent,boolean isRegExpr){
		//规则未配置告警内容时直接匹配
		if(ruleContent==null){
			return true;
		}
		//规则配置了告警内容而告警本身无内容时不匹配
		if(alarmContent==null){
			return false;
		}
		//如果采取正则，按照正则，其他按照字符串操作
		if(!isRegExpr){
			// Plain mode is a substring test: rule "disk" matches alarm "disk full".
			if(alarmContent.indexOf(ruleContent)>-1){
				return true;
			}else{
				return false;
			}
		}
		// In regex mode the pattern must match the whole content, because matches() is used rather
		// than find(). The pattern is compiled on every call, and an invalid pattern matches
		// nothing.
		try{
			Pattern pattern = Pattern.compile(ruleContent);
			Matcher matcher = pattern.matcher(alarmContent);
			return matcher.matches();
		}catch(PatternSyntaxException e){
			return false;
		}
	}

	@Override
	public List getAllRules() {
		// A failed query returns an empty list, so callers see no rules instead of an exception.
		List subscribes = Collections.EMPTY_LIST;
        try{
            subscribes = getHibernateTemplate().find("from " + AlarmOwnerRuleEntity.class.getName());
        }catch(DataAccessException e){
            logger.error("Cant load all data of "+AlarmOwnerRuleEntity.class.getName(),e);
        }
        return subscribes;
	}

	@Override
	public AlarmOwnerRuleEntity getRuleById(String id) {
		// HibernateTemplate.load expects the row to exist; a missing id raises an exception
		// instead of returning null.
		return getHibernateTemplate().load(AlarmOwnerRuleEntity.class,id);
	}

	@Override
	public String getRulesPathList() {
		// Builds the union of include-path segments across all rules, e.g. "a;b" and "b;c" give a,
		// b and c joined by ";" in HashSet order; with no rules the result is "".
		StringBuffer paths = new StringBuffer();
		//用于uniq
		Set uniqueset = new HashSet();
		Iterator it = getAllRules().iterator();
	    while(it.hasNext()){
	    	AlarmOwnerRuleEntity current = (AlarmOwnerRuleEntity)it.next();
	    	if(current.getIncludePaths()!=null&&!"".equals(current.getIncludePaths())){
        		String[] pathlist=current.getIncludePaths().split(";");
        		for(int i=0;i<pathlist.length;i++){
            		uniqueset.add(pathlist[i]);
            	}
        	}
	    }
	    Iterator iter =uniqueset.iterator();
	    while(iter.hasNext()){
	    	String path = (String)iter.next();
	    	paths.append(path);
	    	if(iter.hasNext()){
	    		paths.append(";");
	    	}
	    }
	    return paths.toString();
	}

	@Override
	public String getRulesUserList() {
		// Same union-and-join as getRulesPathList, applied to the owners field.
		StringBuffer users = new StringBuffer();
		//用于uniq
		Set uniqueset = new HashSet();
		Iterator it = getAllRules().iterator();
	    while(it.hasNext()){
	    	AlarmOwnerRuleEntity current = (AlarmOwnerRuleEntity)it.next();
	    	if(current.getOwners()!=null&&!"".equals(current.getOwners())){
        		String[] userlist=current.getOwners().split(";");
        		for(int i=0;i<userlist.length;i++){
            		uniqueset.add(userlist[i]);
            	}
        	}
	    }
	    Iterator iter =uniqueset.iterator();
	    while(iter.hasNext()){
	    	String userid = (String)iter.next();
	    	users.append(userid);
	    	if(iter.hasNext()){
	    		users.append(";");
	    	}
	    }
	    return users.toString();
	}

	@Override
	public String ChineseToBytesString(String chineseStr) {
		//获取该字符串的byte值
		byte[] b = chineseStr.getBytes();
		StringBuffer result = new StringBuffer();
		for(int i=0;i<b.length;i++){
			result.append(b[i]).append(";");
		}
		return result.toString();
	}
    /**
     * @return the dataSource
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * @param dataSource
     *            the dataSource to set
     */
    public void setDataSource(DataSource dataSource) {
        // Used only by _updateRulePathToDB, which writes to the database through JDBC rather than
        // Hibernate.
        this.dataSource = dataSource;
    }

    /**
     * @return the eventCenter
     */
    public TopicEventCenter getEventCenter() {
        return eventCenter;
    }

    /**
     * @param eventCenter the eventCenter to set
     */
    public void setEventCenter(TopicEventCenter eventCenter) {
        // init registers the "cm" listener on this center, so it must be set before init runs.
        this.eventCenter = eventCenter;
    }
}
