/*
 * Keeps an in-memory cache of alarm code entries (source, code, content pattern, description,
 * advice, title) and of the source/code pairs seen per managed object and per object type, backed
 * by two tables chosen by mode. init loads the cache, then subscribes to alarm or forecast events
 * and to a message topic. Each accepted event runs registerAlarmCodes, which auto-creates entries
 * for unmatched alarms and inserts new object references. Changes are written to the database,
 * applied to the cache, then published, so listeners on the topic update their own caches. setMode
 * and setDataSource must run before init, since they build the SQL, logger and JdbcTemplate.
 */
package com.ai.toptea.sysm.fm.impl;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.ConfigTreeNode;
import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.AlarmCodeInfo;
import com.ai.toptea.sysm.fm.AlarmCodeManager;
import com.ai.toptea.sysm.fm.AlarmEventObject;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.util.AlarmUtil;
import com.ai.toptea.sysm.msg.MessageCenter;
import com.ai.toptea.sysm.msg.MessageListener;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.StringUtil;
import com.ai.toptea.sysm.uuid.UUIDFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AlarmCodeManagerImpl extends HibernateDaoSupport implements
		AlarmCodeManager, Listener {
	/**
	 * Maps one row of the code table into an AlarmCodeInfo by column name; used by the full
	 * reload.
	 */
	private class AlarmCodeInfoRowMapper implements RowMapper<AlarmCodeInfo> {

		@Override
		public AlarmCodeInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
			AlarmCodeInfo codeInfo=new AlarmCodeInfo();
			codeInfo.setId(rs.getString("ID"));
			codeInfo.setSource(rs.getString("SOURCE"));
			codeInfo.setCode(rs.getString("CODE"));
			codeInfo.setPattern(rs.getString("PATTERN"));
			codeInfo.setDescription(rs.getString("DESCRIPTION"));
			codeInfo.setAdvice(rs.getString("ADVICE"));
			codeInfo.setTitle(rs.getString("TITLE"));
			return codeInfo;
		}

	}
	
	public static UUIDFactory UUID = UUIDFactory.create();	
	
	
	/**
	 * Built in setMode from the mode's code table; null until setMode runs.
	 */
	private String SQL_CODE_INSERT;
	private String SQL_CODE_UPDATE;
	
	
	/**
	 * Compared with AlarmInfo.MODE_ALARM to pick tables, event topic, logger and label; any other
	 * value selects the forecast variants.
	 */
	private int mode;
	private String modeName;
	/**
	 * Created in setMode; outside alarm mode it logs under ForecastCodeManagerImpl's name.
	 */
	private Log logger;
	
	private JdbcTemplate jdbcTemplate;

	private DataSource dataSource;

	private TopicEventCenter eventCenter;

	private MessageCenter messageCenter;

	/**
	 * Keys sent with each published change; the topic listener here ignores the key and acts on
	 * the message's type instead.
	 */
	public static final String OP_CREATE = " 0";

	public static final String OP_UPDATE = "1";

	public static final String OP_REMOVE = "2";

	public static final String MSG_TOPIC = "sysmgr.alarmCode";
	
	
	/**
	 * Alarms from this source are skipped by registerAlarmCodes, so they never create code entries
	 * or references.
	 */
	public static final String THRESHOLD_SOURCE="threshold-checker";

	/**
	 * Resolves object ids; references whose object it cannot find are left out of the per-object
	 * map.
	 */
	private ConfigManager configManager;
	
	
	/**
	 * 告警source和code的对象
	 */
	public static class SourceAndCode{
		/**
		 * Used as a hash set key: two instances are equal when both source and code are equal.
		 * hashCode and equals call methods on both fields, so neither may be null.
		 */
		String source;
		String code;
		
		/**
		 * Sum of the two string hashes; equal pairs give equal sums, which keeps it consistent
		 * with equals.
		 */
		public int hashCode(){
			return source.hashCode()+code.hashCode();
		}
		public boolean equals(Object o){
			if(o instanceof SourceAndCode){
				SourceAndCode ref=(SourceAndCode)o;
				if(source.equals(ref.source)&&code.equals(ref.code)){
					return true;
				}
				else{
					return false;
				}
			}
			else{
				return false;
			}
		}
	}
	
	//告警对象和告警code的映射关系
	private Map moIdAlarmRef=new HashMap();
	//告警对象类型和告警code的映射关系
	private Map typeAlarmRef=new HashMap();
	
	//告警code缓存
	private Map allAlarmCodes=new HashMap();

	/**
	 * The cache is loaded before subscribing, so events handled afterwards see a filled cache; the
	 * topic is "alarm" or "forecast" by mode.
	 */
	public void init() {
		_refreshCache();
		if (eventCenter != null) {
			eventCenter.addListener(mode==AlarmInfo.MODE_ALARM?"alarm":"forecast", this);
		}
		_initMessageCenter();
		
	}
	

	/**
	 * Rebuilds all three maps under the instance lock: codes through JdbcTemplate, then references
	 * through a raw connection. A failure in the code query propagates. A failure while reading
	 * references is logged and leaves the maps partly filled.
	 */
	private synchronized void _refreshCache() {
		allAlarmCodes.clear();
		typeAlarmRef.clear();
		moIdAlarmRef.clear();
		
		List list = jdbcTemplate.query("select * from "+_getAlarmCodeTable()+" order by source",new AlarmCodeInfoRowMapper());
		for (int i = 0; i < list.size(); i++) {
			AlarmCodeInfo code = (AlarmCodeInfo) list.get(i);
			allAlarmCodes.put(code.getId(), code);
		}
		
		Connection con=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		try{
			// DataSourceUtils returns a transaction-bound connection when one exists, and
			// releaseConnection closes it only when it is not bound.
			con=DataSourceUtils.getConnection(dataSource);
			ps=con.prepareStatement("select MO_ID, TYPE, SOURCE, CODE from "+_getAlarmRefTable());
			rs=ps.executeQuery();
			while(rs.next()){
				SourceAndCode sc=new SourceAndCode();
				String moId=rs.getString(1);
				String type=rs.getString(2);
				sc.source=rs.getString(3);
				sc.code=rs.getString(4);
				// The type map gets the pair even when the object no longer exists; only the
				// per-object map skips it below.
				Set refs=(Set)typeAlarmRef.get(type);
				if(refs==null){
					refs=new HashSet();
					typeAlarmRef.put(type, refs);
				}
				refs.add(sc);
				
				MoInfo mo=configManager.findMoById(moId);
				if(mo==null){//该对象已经不存在
					continue;
				}
				refs=(Set)moIdAlarmRef.get(moId);
				if(refs==null){
					refs=new HashSet();
					moIdAlarmRef.put(moId, refs);
				}
				refs.add(sc);
			}
		}
		catch(Exception e){
			logger.error("加载"+modeName+"Ref失败",e);
		}
		finally{
			BeanUtil.closeResource(rs, ps);
			DataSourceUtils.releaseConnection(con, dataSource);
		}
	}

	private void _initMessageCenter() {
		if (messageCenter != null) {
			// Accepts every key: a full AlarmCodeInfo replaces the cached entry with the same id,
			// and a String is taken as an id to evict.
			messageCenter.addMessageListener(MSG_TOPIC, new MessageListener() {

				public String getId() {
					return this.getClass().getName();
				}

				public boolean accept(String key, Object message) {
					return true;
				}

				public boolean accept(Object message) {
					return true;
				}

				public void onMessage(Object message) {
					onMessage(null, message);
				}

				public void onMessage(String key, Object message) {
					// Locks the outer manager, the same monitor as its synchronized methods, so
					// message-driven cache edits do not interleave with local ones.
					synchronized (AlarmCodeManagerImpl.this) {
						if (message instanceof AlarmCodeInfo) {
							AlarmCodeInfo info = (AlarmCodeInfo) message;
							allAlarmCodes.put(info.getId(), info);
						} else if (message instanceof String) {
							allAlarmCodes.remove(message);
						}
					}
				}

				// A refresh request reloads everything from the database.
				public void refresh() {
					_refreshCache();
				}

			});
		}
	}

	/**
	 * An entry with the same source, code and pattern (compared null-safe with StringUtil.equals)
	 * counts as the same code: the new info takes that entry's id and becomes an update instead of
	 * an insert. It is called only from within saveOrUpdateAlarmCode's lock.
	 */
	private void createAlarmCode(AlarmCodeInfo info) {
		//往数据库中写入
		boolean found=false;
		Iterator iter=allAlarmCodes.values().iterator();
		while(iter.hasNext()){
			AlarmCodeInfo old=(AlarmCodeInfo)iter.next();
			if(StringUtil.equals(old.getSource(), info.getSource())&&
					StringUtil.equals(old.getCode(), info.getCode())&&StringUtil.equals(old.getPattern(), info.getPattern())){
				found=true;
				info.setId(old.getId());
				break;
			}
		}
		if(found){
			updateAlarmCode(info);
		}
		else{
			_addAlarmCodeToDB(info);
			
			// _addAlarmCodeToDB assigns the id, so the cache put must come after it.
			allAlarmCodes.put(info.getId(), info);
			
			if (messageCenter != null) {
				messageCenter.publishMessage(MSG_TOPIC, OP_CREATE, info);
			}
		}
	}

	private void updateAlarmCode(AlarmCodeInfo info) {
		_updateAlarmCodeOfDB(info);
		
		// Remove then put leaves the new object under the same id.
		allAlarmCodes.remove(info.getId());
		allAlarmCodes.put(info.getId(), info);
		if (messageCenter != null) {
			messageCenter.publishMessage(MSG_TOPIC, OP_UPDATE, info);
		}
	}

	/**
	 * accepts lets only ADD and UPDATE alarm events through; a cast or processing failure is
	 * logged and not rethrown.
	 */
	public void onEvent(EventObject event) {
		try {
			AlarmEventObject alarmEvent = (AlarmEventObject) event;
			AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
			registerAlarmCodes(infos);
		} catch (Exception e) {
			logger.error(modeName+"事件处理失败：",e);
		}
	}
	

	/**
	 * A null id means a new entry, but createAlarmCode may still turn it into an update when an
	 * identical source, code and pattern exists.
	 */
	public synchronized void saveOrUpdateAlarmCode(AlarmCodeInfo info) {
		if (info.getId() == null) {
			createAlarmCode(info);
		} else {
			updateAlarmCode(info);
		}
	}


	/**
	 * Entries with a null pattern count as base advice and are refused with BaseException before
	 * the database is touched.
	 */
	public synchronized void removeAlarmCode(String id) {
		AlarmCodeInfo codeInfo=(AlarmCodeInfo)allAlarmCodes.get(id);
		if(codeInfo.getPattern()==null){
			throw new BaseException("基本的告警建议不能删除");
		}
		jdbcTemplate.update("delete from "+_getAlarmCodeTable()+" where id=?",new Object[]{id});
		allAlarmCodes.remove(id);

		if (messageCenter != null) {
			messageCenter.publishMessage(MSG_TOPIC, OP_REMOVE, id);
		}
	}

	/**
	 * A read-only view over the live cache, not a copy: it reflects later changes and is handed
	 * out without the lock.
	 */
	public Collection findAllAlarmCodes() {
		return Collections.unmodifiableCollection(allAlarmCodes.values());
	}

	public List getAlarmAdvices(AlarmInfo alarm) {
		String source = alarm.getSource();
		String code = alarm.getCode();
		String content=alarm.getContent();
		return getAlarmAdvices(source,code,content);
	}
	
	
	
	/**
	 * A null or empty pattern matches any content, even null. Otherwise null content never
	 * matches, and neither does an invalid pattern.
	 */
	private boolean validateContent(String pattern,String content){
		if(pattern==null||pattern.length()==0){
			return true;
		}
		if(content!=null){
			try{
				return StringUtil.checkRegex(pattern, content);
			}catch(PatternSyntaxException e){
				return false;
			}
		}
		else{
			return false;
		}
	}
	
	/**
	 * An entry without a code never matches; otherwise the codes must be equal, so a null alarm
	 * code matches nothing.
	 */
	private boolean validateCode(String codeInfoCode,String alarmCode){
		if(codeInfoCode==null){
			return false;
		}
		return codeInfoCode.equals(alarmCode);
	}
	
	/**
	 * An entry without a source matches alarms from every source, as long as its code matches.
	 */
	private boolean validateSource(String codeInfoSource,String alarmSource){
		if(codeInfoSource==null){//codeInfoSource 为空表示基本的提示
			return true;
		}
		return codeInfoSource.equals(alarmSource);
	}

	/**
	 * Returns every cached entry that matches, not just the first. For example, for an alarm from
	 * source S with code E1, a source-less E1 entry and an S/E1 entry both match when their
	 * patterns accept the content.
	 */
	public synchronized List getAlarmAdvices(String source, String code,String content) {
		List<AlarmCodeInfo> advices=new ArrayList();
		Iterator iter=allAlarmCodes.values().iterator();
		while(iter.hasNext()){
			AlarmCodeInfo codeInfo=(AlarmCodeInfo)iter.next();
			if(this.validateSource(codeInfo.getSource(), source)&&
					validateCode(codeInfo.getCode(),code)&&
					validateContent(codeInfo.getPattern(),content)){
				advices.add(codeInfo);
			}
		}
		return advices;
	}

	public AlarmCodeInfo getAlarmCode(String id) {
		return (AlarmCodeInfo) allAlarmCodes.get(id);
	}
	

	
	
	/**
	 * Walks the tree depth first, collecting pairs recorded for each object node by its dot id and
	 * for each metadata node by its type.
	 */
	private void scanSourceCodes(ConfigTreeNode node,Set typeResult,Set moResult){
		if(node.getUserObject() instanceof MoInfo){
			MoInfo mo=(MoInfo)node.getUserObject();
			Set refs=(Set)moIdAlarmRef.get(mo.getDotId());
			if(refs!=null){
				moResult.addAll(refs);
			}
		}
		else if(node.getUserObject() instanceof MetadataInfo){
			MetadataInfo meta=(MetadataInfo)node.getUserObject();
			Set refs=(Set)typeAlarmRef.get(meta.getType());
			if(refs!=null){
				typeResult.addAll(refs);
			}
		}
		List children=node.getChildren();
		if(children!=null){
			for(int i=0;i<children.size();i++){
				scanSourceCodes((ConfigTreeNode)children.get(i), typeResult, moResult);
			}
		}
	}
	
	
	
	/**
	 * For each pair, appends every cached entry whose source and code match, ignoring patterns. An
	 * entry matching several pairs, such as a source-less one, is appended once per pair.
	 */
	private synchronized void fetchAlarmAdvices(Collection sourceCodes,List result){
		Iterator it=sourceCodes.iterator();
		while(it.hasNext()){
			SourceAndCode sc=(SourceAndCode)it.next();
			Iterator iter=allAlarmCodes.values().iterator();
			while(iter.hasNext()){
				AlarmCodeInfo codeInfo=(AlarmCodeInfo)iter.next();
				if(this.validateSource(codeInfo.getSource(), sc.source)&&validateCode(codeInfo.getCode(),sc.code)){
					result.add(codeInfo);
				}
			}
		}
	}
	
	
	
	/**
	 * Reads the database rather than the cache. Pairs referenced by objects at or under the path
	 * go to moResult, and pairs referenced by any type of those objects go to typeResult. Errors
	 * are logged and leave the results partial.
	 */
	private void _fetchSourceAndCodeByType(String path,Set<SourceAndCode> typeResult,Set<SourceAndCode> moResult){
		Connection con=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		try{
			con=dataSource.getConnection();
			//先查看该路径下的所有实体搜索出来，然后过滤出所有的source
			//根据对象的建议
			ps=con.prepareStatement("select distinct t.source,t.code from "+_getAlarmRefTable()+" t where t.mo_id in (select m.id from SYSM_RD_MO m where m.path like ? or m.path = ?)");
			// For example, path "a.b" binds "a.b.%" and "a.b", which matches a.b and a.b.c but not
			// a.bc; a null path binds "%" and "", matching every path.
			ps.setString(1, path!=null?(path+".%"):"%");
			ps.setString(2, path!=null?path:"");
			rs=ps.executeQuery();
			while(rs.next()){
				SourceAndCode sc=new SourceAndCode();
				sc.source=rs.getString("SOURCE");
				sc.code=rs.getString("CODE");
				moResult.add(sc);
			}
			// The first statement is closed here because ps and rs are reused; the finally block
			// closes only the second pair and the connection.
			rs.close();
			ps.close();
			//根据对象类型的建议
			ps=con.prepareStatement("select distinct t.source,t.code from "+_getAlarmRefTable()+" t where t.type in (select distinct type from SYSM_RD_MO m where m.path like ? or m.path = ?)");
			ps.setString(1, path!=null?(path+".%"):"%");
			ps.setString(2, path!=null?path:"");
			rs=ps.executeQuery();
			while(rs.next()){
				SourceAndCode sc=new SourceAndCode();
				sc.source=rs.getString("SOURCE");
				sc.code=rs.getString("CODE");
				typeResult.add(sc);
			}
		}
		catch(Exception e){
			logger.error("_fetchSourceAndCodeByType fail:"+e.getMessage(),e);
		}
		finally{
			BeanUtil.closeResource(rs, ps,con);
		}
	}
	
	
	

	public void fetchAlarmCodes(String[] paths,List matchTypeCodes,List matchMoCodes) {
		// A null or empty array becomes one empty path, which binds ".%" and "" rather than the
		// match-all used for a null path.
		if(paths==null||paths.length==0)
			paths=new String[]{""};
		//获取source和code这对数据
		Set<SourceAndCode> typeResult=new HashSet();
		Set<SourceAndCode> moResult=new HashSet();
		for(int i=0;i<paths.length;i++){
			_fetchSourceAndCodeByType(paths[i],typeResult,moResult);
		}
		
		
		// Pairs found through objects are dropped from the type set, so each pair's advice lands
		// in one list only, with object matches taking precedence.
		typeResult.removeAll(moResult);
		
		//填充告警建议
		fetchAlarmAdvices(typeResult, matchTypeCodes);
		fetchAlarmAdvices(moResult, matchMoCodes);
		
		typeResult.clear();
		moResult.clear();
	}
	
	
	/**
	 * One pending row for the reference table, collected during registerAlarmCodes and
	 * batch-inserted at the end.
	 */
	static class AlarmRef{
		String moId;
		String type;
		String source;
		String code;
	}

	/**
	 * For each alarm whose object exists, finds the first cached entry matching source, code and
	 * content, or auto-registers a new entry. It then records the pair in both reference maps.
	 * Only pairs new to the object's set are queued for insert.
	 */
	public synchronized void registerAlarmCodes(AlarmInfo[] alarms) {
		List<AlarmRef> indbAlarmRefs=new ArrayList();
		for (int i = 0; i < alarms.length; i++) {
			if(THRESHOLD_SOURCE.equals(alarms[i].getSource())){
				//阀值的自动触发，直接忽略
				continue;
			}
			AlarmCodeInfo codeInfo = null;
			MoInfo mo = configManager.findMoById(alarms[i].getMoId());
			if (mo != null) {
				// HashMap iteration order decides which entry is found when several match; only
				// whether a match exists matters here.
				Iterator iter=allAlarmCodes.values().iterator();
				while(iter.hasNext()){
					AlarmCodeInfo info=(AlarmCodeInfo)iter.next();
					if(validateSource(info.getSource(), alarms[i].getSource())&&
							validateCode(info.getCode(), alarms[i].getCode())&&validateContent(info.getPattern(), alarms[i].getContent())){
						codeInfo = info;
						break;
					}
				}
				
				if (codeInfo == null) {// 自动注册告警code到数据库
					codeInfo = new AlarmCodeInfo();
					codeInfo.setSource(alarms[i].getSource());
					codeInfo.setCode(alarms[i].getCode());
					codeInfo.setDescription(alarms[i].getContent()+"\n该错误信息自动登记，建议立即修改错误描述，并加入处理建议");

					// The new entry has no pattern, so afterwards it matches any content for that
					// source and code, and removeAlarmCode refuses to delete it.
					_addAlarmCodeToDB(codeInfo);

					allAlarmCodes.put(codeInfo.getId(), codeInfo);

					if (messageCenter != null) {
						messageCenter.publishMessage(MSG_TOPIC, OP_CREATE,codeInfo);
					}
				}
				SourceAndCode sc=new SourceAndCode();
				sc.source=alarms[i].getSource();
				sc.code=alarms[i].getCode();
				//记录告警来源和code的缓存
				Set refs=(Set)typeAlarmRef.get(mo.getType().getType());
				if(refs==null){
					refs=new HashSet();
					typeAlarmRef.put(mo.getType().getType(), refs);
				}
				refs.add(sc);
				
				refs=(Set)moIdAlarmRef.get(alarms[i].getMoId());
				if(refs==null){
					refs=new HashSet();
					moIdAlarmRef.put(alarms[i].getMoId(), refs);
				}
				if(!refs.contains(sc)){
					refs.add(sc);
					AlarmRef ref=new AlarmRef();
					ref.source=alarms[i].getSource();
					ref.code=alarms[i].getCode();
					ref.moId=alarms[i].getMoId();
					ref.type=mo.getType().getType();
					indbAlarmRefs.add(ref);
				}
			}
		}
		
		// All new rows go in one batch. On failure the error is logged, but the maps keep the
		// pairs, so they are not queued again until a reload.
		if(!indbAlarmRefs.isEmpty()){
			//落数据库
			Connection con=null;
			PreparedStatement ps=null;
			try{
				con=DataSourceUtils.getConnection(dataSource);
				ps=con.prepareStatement("insert into "+_getAlarmRefTable()+" (MO_ID, TYPE, SOURCE, CODE) values (?,?,?,?)");
				for(int i=0;i<indbAlarmRefs.size();i++){
					AlarmRef ref=indbAlarmRefs.get(i);
					ps.setString(1,ref.moId);
					ps.setString(2,ref.type);
					ps.setString(3,ref.source);
					ps.setString(4,ref.code);
					ps.addBatch();
				}
				ps.executeBatch();
			}
			catch(Exception  e){
				logger.error("添加"+modeName+"Ref失败",e);
			}
			finally{
				BeanUtil.closeResource(ps);
				DataSourceUtils.releaseConnection(con, dataSource);
			}
		}
	}

	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	
	private void _addAlarmCodeToDB(AlarmCodeInfo codeInfo){
		// Always assigns a fresh id from AlarmUtil, overwriting any existing one; the parameter
		// order follows SQL_CODE_INSERT.
		codeInfo
		.setId(AlarmUtil.getUUID());

		jdbcTemplate
				.update(
						SQL_CODE_INSERT,
						new Object[] {
								codeInfo.getId(),
								codeInfo.getSource(),
								codeInfo.getCode(),
								codeInfo
										.getDescription(),
								codeInfo.getAdvice(),
								codeInfo
										.getPattern(),
								codeInfo
										.getTitle() });
		
	}
	
	private void _updateAlarmCodeOfDB(AlarmCodeInfo codeInfo){
		// Parameters follow SQL_CODE_UPDATE, with the id last for the where clause.
		jdbcTemplate
		.update(
				SQL_CODE_UPDATE,
				new Object[] {
						codeInfo.getSource(),
						codeInfo.getCode(),
						codeInfo
								.getDescription(),
						codeInfo.getAdvice(),
						codeInfo
								.getPattern(),
								codeInfo
								.getTitle(),
						codeInfo.getId()});
		
	}

	// getter and setter

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}


	@Override
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		// For example, MODE_ALARM gives table SYSM_CD_ALARM_CODE and label and logger for alarms;
		// any other mode uses SYSM_CD_FCT_CODE.
		modeName=this.mode==AlarmInfo.MODE_ALARM?"告警":"预警";
		logger=LogFactory.getLog(this.mode==AlarmInfo.MODE_ALARM?AlarmCodeManagerImpl.class:ForecastCodeManagerImpl.class);
		
		SQL_CODE_INSERT="insert into "+_getAlarmCodeTable()+"(id,source,code,description,advice,pattern,title) values(?,?,?,?,?,?,?)";
		SQL_CODE_UPDATE="update "+_getAlarmCodeTable()+" set source=?,code=?,description=?,advice=?,pattern=?,title=? where id=?";
	}
	
	private String _getAlarmCodeTable(){
		return this.mode==AlarmInfo.MODE_ALARM?"SYSM_CD_ALARM_CODE":"SYSM_CD_FCT_CODE";
	}
	private String _getAlarmRefTable(){
		return this.mode==AlarmInfo.MODE_ALARM?"SYSM_RD_ALARM_REF":"SYSM_RD_FCT_REF";
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		// The template and the raw-connection paths share this one data source.
		jdbcTemplate=new JdbcTemplate(dataSource);
	}

	public String getId() {
		// The id is the class name, so every instance of this class reports the same listener id.
		return this.getClass().getName();
	}

	/**
	 * 只处理类型为0和2的告警事件
	 */
	public boolean accepts(EventObject event) {
		// Any other event class, or an alarm event of any other type, returns false.
		if (event instanceof AlarmEventObject) {
			AlarmEventObject alarmEvent = (AlarmEventObject) event;
			int type = alarmEvent.getType();
			if (type == AlarmEventObject.ADD || type == AlarmEventObject.UPDATE) {
				return true;
			}
		} 

		return false;
	}

	public TopicEventCenter getEventCenter() {
		return eventCenter;
	}

	public MessageCenter getMessageCenter() {
		return messageCenter;
	}

	public void setMessageCenter(MessageCenter messageCenter) {
		this.messageCenter = messageCenter;
	}
	
	

}
