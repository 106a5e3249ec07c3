package com.ai.toptea.sysm.fm;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Title: 告警合并
 * </p>
 * <p>
 * Description: 负责告警合并任务。
 * </p>
 */

public interface AlarmUniteManager {

    /**
     * <p>
     * Title: 得到告警合并设置向导的所有关键字
     * </p>
     * <p>
     * Description:
     * </p>
     * 
     * @return
     */
    public List getAllKeywords();

    /**
     * 合并告警
     * 
     * @param events：
     *            要合并的告警
     * 
     */
    public Map<AlarmInfo, List<AlarmInfo>> getUnitedAlarms(EventInfo[] events);

    /**
     * 获取配置的合并周期，单位毫秒
     * 
     * @return
     */
    public long getIntervalTimeInMills();

    /**
     * 新增关键字
     * 
     * @param words
     */
    public void addKeyword(UniteKeywordsInfo words);

    /**
     * <p>
     * Title: 删除关键字
     * </p>
     * <p>
     * Description:
     * </p>
     * 
     * @param id
     */
    public void removeKeyword(String id);

    /**
     * <p>
     * Title: 得到某个对象下的所有关键字信息
     * </p>
     * <p>
     * Description:
     * </p>
     * 
     * @param moId
     * @return
     */
    public List getRuleByMoId(String moId);

    /**
     * <p>
     * Title: 根据关键字取得列表
     * </p>
     * <p>
     * Description:
     * </p>
     * 
     * @param keyword
     * @return
     */
    public List getRuleByKeyword(String keyword);

    /**
     * <p>
     * Title: 根据类型取得列表
     * </p>
     * <p>
     * Description:
     * </p>
     * 
     * @param type
     * @return
     */
    public List getRuleByType(String type);

    /**
     * 表格分页数据
     * 
     * @param requestType
     * @return
     */
    public List getPageGridData(String requestType);

    /**
     * <p>
     * Title: 根据ID取得关键字
     * </p>
     * <p>
     * Description:
     * </p>
     * 
     * @param id
     * @return
     */
    public UniteKeywordsInfo getKeywordById(String id);

    /**
     * <p>
     * Title: 获得当前使用的合并方式
     * </p>
     * <p>
     * Description:
     * </p>
     * 
     * @return：合并方式的ID
     */
    public int getMode();

    /**
     * <p>
     * Title: 设置告警对象
     * </p>
     * <p>
     * Description:
     * </p>
     * 
     * @param manager：告警对象
     */
    public void setAlarmManager(AlarmManager manager);

    /**
     * 获得所有的无效关键字列表
     * @return
     */
    public List<UniteKeywordsInfo> getInvalidRules();

}
