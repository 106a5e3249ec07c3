package com.ai.toptea.sysm.fm.path;

import java.util.Map;

public interface AlarmPathManager {

    /** 节点迁移后处理告警记录，使用默认参数
     * @param changeMap，key为原节点路径，value为新节点路径
     */
    public void onNodePathChanage(Map<String, String> changeMap);
    
    /**
     * The flags choose which tables are updated. The day counts bound how far back the history and
     * ignore updates reach.
     */
    public void onNodePathChanage(Map<String, String> changeMap,
            boolean updateActive,boolean updateHis,boolean updateIgnore,int lastNdayHis,int lastNdayIgnore);
    
    /**
     * Same as the map form, but the old-to-new path mapping is loaded from a stored node move
     * record.
     */
    public void onNodePathChanage(String recordId,
            boolean updateActive,boolean updateHis,boolean updateIgnore,int lastNdayHis,int lastNdayIgnore);
    
    /**
     * @param oldPath 原路径
     * @param newPath 新路径
     * @param mode 0-告警，1-预警
     * @param type 0-告警，1-忽略告警
     * @param state 0-活动告警，1-历史告警
     * @param day 只更新day天内的告警
     */
    public void updateAlarmPath(String oldPath,String newPath,int mode,int type,int state,int day);
    
    /**
     * @param changeMap，key为原节点路径，value为新节点路径
     * @param mode 0-告警，1-预警
     * @param type 0-告警，1-忽略告警
     * @param state 0-活动告警，1-历史告警
     * @param day 只更新day天内的告警
     */
    public void updateAlarmPath(Map<String, String> changeMap,int mode,int type,int state,int day);
    
    /**
     * Same as the map form, with the mapping loaded from the node move record.
     */
    public void updateAlarmPath(String recordId,int mode,int type,int state,int day);
    
    
}
