/*
 * Rewrites the path column of alarm and forecast records after tree nodes move, replacing an old
 * path prefix with the new one. Once init has run, a listener on the "cm" topic receives
 * updateTreeNodePath events and passes their old-to-new path map to onNodePathChanage.
 * onNodePathChanage then calls updateAlarmPath for active, history and ignore tables in both
 * modes. A path map can also be loaded by record id from SYSM_RD_MOVENODE_RECORD_DETAIL. The
 * updateHis, updateIgnore and day-window fields configure only the single-argument entry point.
 * The dataSource and eventCenter must be set before init and before any update.
 */
package com.ai.toptea.sysm.fm.path;

import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmPathManagerImpl implements AlarmPathManager {

    protected Log logger = LogFactory.getLog(this.getClass());
    // 节点迁移后，是否更新历史表
    private boolean updateHis;
    
    // 节点迁移后，是否更新忽略表
    private boolean updateIgnore;
    
    // 更新历史表时的天数
    private int lastNdayHis;
    
    // 更新忽略表时的天数
    private int lastNdayIgnore;
    
    /**
     * Each query and update borrows its own connection from here and closes it before returning.
     */
    protected DataSource dataSource;
    
    private TopicEventCenter eventCenter;
    
    /**
     * Must run after setEventCenter, because registering the listener dereferences eventCenter.
     */
    public void init(){
        _addCmListener();
    }
    
    /**
     * 监听cm主题的updateTreeNodePath消息，收到后按节点路径变化更新告警记录
     */
    private void _addCmListener() {
        eventCenter.addListener("cm", new Listener() {
            // Only MapEvents whose map has type "updateTreeNodePath" are accepted. Other event
            // classes, and maps without that type, are rejected.
            public boolean accepts(EventObject event) {
                if (event instanceof MapEvent) {
                    MapEvent e = (MapEvent) event;
                    Map map = e.getMap();
                    
                    if(map!=null && "updateTreeNodePath".equals(
                            map.get("type"))){
                        return true;
                    } else {
                        return false;
                    }
                }

                return false;
            }

            // The id is the anonymous listener class name, which is the same for every instance of
            // this manager.
            public String getId() {
                return this.getClass().getName();
            }

            public void onEvent(EventObject event) {
                MapEvent e = (MapEvent) event;
                Map map = e.getMap();
                
                if("updateTreeNodePath".equals(map.get("type"))) {
                    // The changedTopNodeList entry is cast unchecked to a String-to-String map. A
                    // null or empty map causes no update.
                    Map<String,String> pathChangeMap = (Map) map.get("changedTopNodeList"); 
                    if(pathChangeMap!=null&&pathChangeMap.size()>0)
                    onNodePathChanage(pathChangeMap);
                }
                
            }        
        });
    }
    
    /**
     * 节点迁移后处理告警记录，使用默认参数
     * @param pathChangeMap，key为原节点路径，value为新节点路径
     */
    @Override
    public void onNodePathChanage(Map<String, String> pathChangeMap) {
        // The default entry point always updates active tables. History and ignore tables follow
        // the configured fields.
        onNodePathChanage(pathChangeMap,true,updateHis,updateIgnore,lastNdayHis,lastNdayIgnore);
    }

    /**
     * 节点迁移后处理告警记录
     * @param pathChangeMap，key为原节点路径，value为新节点路径
     */
    @Override
    public void onNodePathChanage(Map<String, String> pathChangeMap,
            boolean updateActive,
            boolean updateHis,
            boolean updateIgnore,
            int lastNdayHis,
            int lastNdayIgnore) {
        // Each table kind is updated twice, mode 0 and mode 1, so alarm and forecast records both
        // follow the move. Active tables get day 0, meaning no age limit.
        if(updateActive){
            // 告警
            updateAlarmPath(pathChangeMap,0,0,0,0);
            // 预警
            updateAlarmPath(pathChangeMap,1,0,0,0);
        }
        
        if(updateHis){
            // 告警
            updateAlarmPath(pathChangeMap,0,0,1,lastNdayHis);
            // 预警
            updateAlarmPath(pathChangeMap,1,0,1,lastNdayHis);
        }
        
        // State -1 is passed because _getAlarmTable ignores state for type 1.
        if(updateIgnore){
            // 告警
            updateAlarmPath(pathChangeMap,0,1,-1,lastNdayIgnore);
            // 预警
            updateAlarmPath(pathChangeMap,1,1,-1,lastNdayIgnore);
        }
    }
    
    /**
     * 节点迁移后处理告警记录
     * @param recordId，节点迁移的操作记录
     */
    @Override
    public void onNodePathChanage(String recordId,
            boolean updateActive,
            boolean updateHis,
            boolean updateIgnore,
            int lastNdayHis,
            int lastNdayIgnore){
        Map<String,String> pathChangeMap = _getPathChangeMapByRecordId(recordId);
        if(pathChangeMap!=null&&pathChangeMap.size()>0){
            onNodePathChanage(pathChangeMap,updateActive,updateHis,updateIgnore,lastNdayHis,lastNdayIgnore);
        }
    }
    /**
     * Type 0 with state 0 selects the active table, and with any other state the history table.
     * Type 1 selects the ignore table. A mode equal to AlarmInfo.MODE_ALARM selects ALARM tables
     * and any other mode FCT tables. Any other type returns null.
     */
    protected String _getAlarmTable(int mode,int type,int state){
        if(type==0){
            if(state==0){
                return mode==AlarmInfo.MODE_ALARM?"SYSM_RD_ALARM":"SYSM_RD_FCT";
            }else{
                return mode==AlarmInfo.MODE_ALARM?"SYSM_RD_ALARM_HIS":"SYSM_RD_FCT_HIS";
            }
        }
        if(type==1){
            return mode==AlarmInfo.MODE_ALARM?"SYSM_RD_ALARM_IGNORE":"SYSM_RD_FCT_IGNORE";
        }
        return null;
    }
    /**
     * Escapes the LIKE wildcards '_' and '%' of a path, and the escape character '!' itself, for
     * the "escape '!'" clause of the path updates.
     */
    protected static String _escapeLike(String path){
        // The '!' replacement has to run first, or the escapes added for '_' and '%' would be
        // doubled. For example, "a_b!c" becomes "a!_b!!c".
        return path.replace("!", "!!").replace("_", "!_").replace("%", "!%");
    }
    /**
     * 根据节点迁移记录查询原路径到新路径的映射
     * @param recordId 节点迁移的操作记录
     */
    private Map<String,String> _getPathChangeMapByRecordId(String recordId){
        // Returns null for a null or empty id, for no matching rows, or on any error. Rows whose
        // new path is '[]' are filtered out. If one old path appears in several rows, the last row
        // read wins.
        if(logger.isDebugEnabled())
            logger.debug("查询节点迁移明细 [recordId] : "+recordId);
        
        if(recordId == null || recordId.length() == 0)
            return null;
        
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            conn = dataSource.getConnection();
            ps = conn.prepareStatement("select * from "
                    +"SYSM_RD_MOVENODE_RECORD_DETAIL t where t.new_path != '[]' and t.record_id=?");
            ps.setString(1, recordId);
            Map<String,String> pathChangeMap = null;
            rs = ps.executeQuery();
            while(rs.next()){
                // The map is created lazily, so a record with no rows yields null rather than an
                // empty map.
                if(pathChangeMap==null){
                    pathChangeMap = new HashMap<String, String>();
                }
                pathChangeMap.put(rs.getString("OLD_PATH"), rs.getString("NEW_PATH"));
            }
            return pathChangeMap;
        }catch(Exception e){
            logger.error("查询节点迁移明细失败 : "+e.getMessage(), e);
            return null;
        }finally{
            BeanUtil.closeResource(rs,ps,conn);
        }
    }
    
    /**
     * 节点迁移后，处理告警记录
     * @param oldPath 原路径
     * @param newPath 新路径
     * @param mode 0-告警，1-预警
     * @param type 0-告警，1-忽略告警
     * @param state 0-活动告警，1-历史告警
     * @param day 只更新day天内的告警
     */
    @Override
    public void updateAlarmPath(String oldPath,String newPath,int mode,int type,int state,int day){
        if(logger.isDebugEnabled())
            logger.debug("更新告警路径 [mode] : "+mode+", [type] : "+type
                    +", [state] : "+state+", [day] : "+day
                    +"\n[oldPath] : "+oldPath+", [newPath] : "+newPath);
        // Null or empty paths, and a new path of "[]", leave every record untouched.
        if(oldPath==null||oldPath.length()==0)
            return;
        if(newPath==null||newPath.length()==0)
            return;
        if("[]".equals(newPath))
            return;
        
        Connection conn = null;
        PreparedStatement ps = null;
        try{
            conn = dataSource.getConnection();
            // Keeps the part of the path after the old prefix and puts the new prefix in front.
            // With old "A.B" and new "X.Y", path "A.B.C" becomes "X.Y" plus substr("A.B.C", 4),
            // which is ".C", giving "X.Y.C". The exact match or LIKE prefix followed by '.'
            // matches the node and its descendants, but not a sibling such as "A.BC". The SQL uses
            // || for concatenation and sysdate.
            String sql = "update "+_getAlarmTable(mode, type, state)+" set path = ?||substr(path, length(?)+1) " +
            "where (path = ? or path like ?||'.%' escape '!')";
            // A positive day limits the update to records last seen within that many days, because
            // sysdate minus a number subtracts days. Zero or a negative value updates every
            // record.
            if(day>0){
                sql += " and alarm_lastoccurtime > sysdate - ?";
            }
            if(logger.isDebugEnabled())
                logger.debug("[sql] : "+sql);
            ps = conn.prepareStatement(sql);
            
            // Parameter roles: 1 is the new prefix, 2 is the old path whose length sets the cut
            // point, 3 is the exact match, and 4 is the escaped old path for the LIKE.
            ps.setString(1, newPath);
            ps.setString(2, oldPath);
            ps.setString(3, oldPath);
            ps.setString(4, _escapeLike(oldPath));
            if(day>0){
                ps.setInt(5, day);
            }
   
            int count = ps.executeUpdate();
            
            if(logger.isDebugEnabled()){
                logger.debug("更新告警路径成功，共更新 "+count+" 条记录");
            }
        } catch (Exception e) {
            logger.error("更新告警路径失败 : "+e.getMessage(), e);
        } finally{
            BeanUtil.closeResource(ps, conn);
        }
    }

    /**
     * 节点迁移后，处理告警记录
     * @param pathChangeMap，key为原节点路径，value为新节点路径
     * @param mode 0-告警，1-预警
     * @param type 0-告警，1-忽略告警
     * @param state 0-活动告警，1-历史告警
     * @param day 只更新day天内的告警
     */
    @Override
    public void updateAlarmPath(Map<String, String> pathChangeMap,int mode,int type,int state,int day){
        if(logger.isDebugEnabled())
            logger.debug("更新告警路径 [mode] : "+mode+", [type] : "+type
                    +", [state] : "+state+", [day] : "+day
                    +"\n[changeMap] : "+pathChangeMap);
        if(pathChangeMap==null||pathChangeMap.size()==0)
            return;
        
        Connection conn = null;
        PreparedStatement ps = null;
        try{
            conn = dataSource.getConnection();
            // One statement is prepared and every map entry is added to a single batch, so all
            // entries go to one table with the same day filter.
            String sql = "update "+_getAlarmTable(mode, type, state)+" set path = ?||substr(path, length(?)+1) " +
                    "where (path = ? or path like ?||'.%' escape '!')";
            if(day>0){
                sql += " and alarm_lastoccurtime > sysdate - ?";
            }
            if(logger.isDebugEnabled())
                logger.debug("[sql] : "+sql);
            ps = conn.prepareStatement(sql);
            
            String oldPath,newPath;
            int count=0;
            // Entries run in the map's iteration order. When one old path lies under another, the
            // final paths depend on which entry runs first. Unlike the single-path form, this loop
            // skips only "[]", not null or empty new paths.
            for(Iterator<String> iter=pathChangeMap.keySet().iterator();iter.hasNext();){
                oldPath = iter.next();
                newPath = pathChangeMap.get(oldPath);
                if("[]".equals(newPath))
                    continue; // 新路径为[]时不处理
                
                // count is incremented only inside this debug call and serves only to number log
                // lines.
                if(logger.isDebugEnabled())
                    logger.debug("更新告警路径 ["+(count++)+"] [oldPath] : "+oldPath+", [newPath] : "+newPath);
                
                ps.setString(1, newPath);
                ps.setString(2, oldPath);
                ps.setString(3, oldPath);
                ps.setString(4, _escapeLike(oldPath));
                if(day>0){
                    ps.setInt(5, day);
                }
                ps.addBatch();
            }
            
            // The returned counts follow batch order, one per entry that was not skipped.
            int[] counts = ps.executeBatch();
            if(logger.isDebugEnabled()){
                if(counts!=null&&counts.length>0){
                    for(int i=0;i<counts.length;i++){
                        logger.debug("更新告警路径 ["+i+"] 条数 "+counts[i]);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("更新告警路径失败 : "+e.getMessage(), e);
        } finally{
            BeanUtil.closeResource(ps, conn);
        }
    }

    @Override
    public void updateAlarmPath(String recordId, int mode, int type, int state, int day) {
        // Loads the moves recorded under recordId and applies them to the single table chosen by
        // mode, type and state. A missing or empty record changes nothing.
        Map<String,String> pathChangeMap = _getPathChangeMapByRecordId(recordId);
        if(pathChangeMap!=null&&pathChangeMap.size()>0){
            updateAlarmPath(pathChangeMap, mode, type, state, day);
        }
    }

    public TopicEventCenter getEventCenter() {
        return eventCenter;
    }

    public void setEventCenter(TopicEventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }

    public boolean isUpdateHis() {
        return updateHis;
    }

    public void setUpdateHis(boolean updateHis) {
        this.updateHis = updateHis;
    }

    public boolean isUpdateIgnore() {
        return updateIgnore;
    }

    public void setUpdateIgnore(boolean updateIgnore) {
        this.updateIgnore = updateIgnore;
    }

    public int getLastNdayHis() {
        return lastNdayHis;
    }

    /**
     * Zero or less removes the day limit for history updates, because updateAlarmPath adds the
     * time condition only for positive days.
     */
    public void setLastNdayHis(int lastNdayHis) {
        this.lastNdayHis = lastNdayHis;
    }

    public int getLastNdayIgnore() {
        return lastNdayIgnore;
    }

    /**
     * Zero or less removes the day limit for ignore-table updates, for the same reason as the
     * history setting.
     */
    public void setLastNdayIgnore(int lastNdayIgnore) {
        this.lastNdayIgnore = lastNdayIgnore;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
