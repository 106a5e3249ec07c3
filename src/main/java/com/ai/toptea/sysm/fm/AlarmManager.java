package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.cm.privilege.MoPrivilegeControl;
import com.ai.toptea.sysm.fm.plugin.AlarmPreprocessPlugin;
import com.ai.toptea.sysm.fm.plugin.AlarmProcessPlugin;
import com.ai.toptea.sysm.util.Callback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.sql.DataSource;

/**
 * <p>
 * Title: 告警管理接口
 * </p>
 * 
 */
public interface AlarmManager {
	/**
	 * 级别名称
	 */
	public static String[] gradeNames = new String[] { "未确定告警", "警告告警","一般告警", "重要告警", "严重告警" };
	/**
	 * Indexed by grade 0 to 4, from GRADE_INDETERMINATE to GRADE_CRITICAL, in the same order as
	 * gradeNames. The negative grades GRADE_CLEARED, GRADE_IGNORE and GRADE_CLEAR_BY_MO have no
	 * entry, so they must not be used as indexes.
	 */
	public static String[] GRADE_NAMES =new String [] {"未确定", "警告","一般", "重要", "严重" };

	
	/**
	 * 告警主题
	 */
	public static final String ALARM_TOPIC = "alarm";
	public static final String ALARM_SOURCE_CODE_CATEGORY = "alarm_source";
	/**
	 * 级别0
	 */
	public static final int GRADE_INDETERMINATE = 0;
	/**
	 * 级别1
	 */
	public static final int GRADE_WARNING = 1;
	/**
	 * 级别2
	 */
	public static final int GRADE_MINOR = 2;
	/**
	 * 级别3
	 */
	public static final int GRADE_MAJOR = 3;
	/**
	 * 级别4
	 */
	public static final int GRADE_CRITICAL = 4;

	/**
	 * 告警对象状态：已消除
	 */
	public static final String MO_STATE_4 = "4";

	/**
	 * 已恢复
	 */
	public static final int GRADE_CLEARED = -2;

	/**
	 * 已过滤
	 */
	public static final int GRADE_IGNORE = -1;

	/**
	 * 对象无效被消除
	 */
	public static final int GRADE_CLEAR_BY_MO = -3;

	public static final String COUNT_FM_DATA_ALERT="count_fm_data_alert";
	public static final String COUNT_FM_DATA_DISCHARGE="count_fm_data_discharge";
	/**
	 * 级别0的管理设置（是否将告警设置为未确定级别，true表示未确定）
	 * 
	 * @return true表示未确定级别(地图不会有图标)，否则是未知级别(地图有未知的图标)
	 */
	public boolean isGrade0Valid();

	/**
	 * 返回级别的名称
	 * 
	 * @return
	 */
	public String[] getGradeNames();
	
	/**
	 * 返回级别名称
	 * 
	 * @param grade
	 *            级别（0-4 对应未知、警告、一般、重要和紧急）
	 * @return 级别名称
	 */
	public String getGradeName(int grade);
	
	/**
	 * 返回最小级别数
	 * 
	 * @return 最小级别数
	 */
	public int getMinGrade();

	/**
	 * 返回最大级别数
	 * 
	 * @return 最大级别数
	 */
	public int getMaxGrade();

	/**
	 * 告警处理，告警入库（告警优化）
	 * 
	 * @param eventInfos
	 *            通知对象数组
	 * @return 经过处理后的入库的告警对象
	 */
	public AlarmInfo[] alert(EventInfo[] eventInfos);

    /**
     * Single-event form of alert. The batch form above returns the stored alarms instead of a
     * String.
     */
    public String alert(EventInfo eventInfo);
    
    public void attach(String[] id, String mainId) ;

	public AlarmInfo conclude(String [] attached, EventInfo eventInfo) ;
	public void conclude(String id, String cause) ;

	/**
	 * 条件过滤
	 * 
	 * @param alarmFilter
	 *            过滤条件
	 * @return 告警列表
	 */
	public AlarmInfo[] fecthAlarm(AlarmFilterInfo alarmFilter) ;

	/**
	 * 条件过滤
	 * 
	 * @param alarmFilter
	 *            过滤条件
	 */
	public void fecthAlarm(AlarmFilterInfo alarmFilter, Callback callback) ;

	/**
	 * 返回符合过滤条件的告警条数
	 * 
	 * @return
	 */
	public long countAlarm(AlarmFilterInfo alarmFilter) ;
	
	public void dischargeAlarm(AlarmFilterInfo filter, String user, String comment) ;
	
	/**
	 * Adds the includeAttach flag. The forms taking an AlarmCallback appear further down.
	 */
	public void dischargeAlarm(AlarmFilterInfo filter, String user, String comment, boolean includeAttach) ;
	
	public boolean isDischargeAttach() ;

	/**
	 * 取组级告警列表
	 * 
	 * @param id
	 *            主告警ID
	 * @return
	 */
	public List getZipedAlarms(String id, int currentPage, int pageSize) ;

	/**
	 * 告警字段更新
	 * 
	 * @param alarmInfo
	 *            告警对象
	 * @return 更新后的告警对象
	 */
	public AlarmInfo updateAlarm(AlarmInfo alarmInfo) ;
	
	/**
	 * 设置工单ID
	 * 
	 * @param id
	 *            数组ID
	 * @return
	 */
	public String setWorkId(String[] id, String workId) ;

	/**
	 * 删除关联的工单ID
	 * 
	 * @param id
	 *            数组id
	 * @return
	 */
	public String deleteAssociatWorkId(String[] id) ;

	/**
	 * 判定是否有关联
	 * 
	 * @param id
	 *            数组id
	 * @return
	 */
	public boolean isContainWorkId(String[] id) ;
	
	/**
	 * Shortest of three overloads. Each later one adds parameters: doRemove and ackPerson, then
	 * repeatConfirm ahead of ackPerson.
	 */
	public int[] confirmAlarm(String[] id, int ackStatus, String comment) ;
	
	public int[] confirmAlarm(String[] id, int ackStatus, String comment, boolean doRemove, String ackPerson) ;

	public int[] confirmAlarm(String[] id, int ackStatus, String comment, boolean doRemove, boolean repeatConfirm, String ackPerson) ;
	
	/**
	 * The single-id form returns a boolean, while the array form below returns an int[].
	 */
	public boolean redefineAlarm(String id, int grade, String operatorId) ;
	
	public int[] redefineAlarm(String[] id, int grade, String operatorId);

	
	/**
	 * 取模式
	 * 
	 * @return
	 */
	public int getMode();

	/**
	 * 发送确认之后是否执行当前设置规则
	 */
	public boolean isActionAfterConfirm();

	/**
	 * unmergeAlarm takes the same arguments, in the same order.
	 */
	public int mergeAlarm(String[] ids, String parentId, String user) ;
	
	public int unmergeAlarm(String[] ids, String parentId, String user) ;

	/**
	 * 根据ID查询
	 * 
	 * @param id
	 * @return
	 */
	public AlarmInfo getAlarmById(String id) ;

	/**
	 * 根据主告警ID查询从告警
	 * 
	 * @param mainAlarmId
	 * @return
	 */
	public AlarmInfo[] getAttachAlarmsByMainAlarm(String mainAlarmId) ;
	
	public AlarmInfo[] recoverIgnoreAlarm(String[] ids, String user) ;
	
	public String getMoStateIgnore() ;
	
	public AlarmInfo updateAlarmWorkInfo(String alarmId, String workId, String workStatus) ;
	
	public boolean setAlarmRefreshParam(String userId, int count, boolean showCountDown);
	

	/**
	 * 返回告警列表刷新参数
	 * 
	 * @return
	 */
	public AlarmRefreshParam getAlarmRefreshParam(String userId);
	
	
	/**
	 * 登记漏告警
	 * @param info
	 *            告警对象
	 */
	public String registerMissAlarm(AlarmInfo info, String ackPerson, String ackComment, boolean doSendSMS, boolean doTransmit);
	
	/**
	 * 编辑漏告警
	 * @param info
	 *            告警对象
	 */
	public String editMissAlarm(AlarmInfo info, String ackPerson, String ackComment, boolean doSendSMS, boolean doTransmit);
	
	/**
	 * Takes a single alarm id, unlike the other id-based methods here, which take
	 * String[].
	 */
	public String unregisterMissAlarm(String alarmId, String user);
	
	/**
	 * 告警入库过程，修改告警内容（基于AlarmProcessPlugin接口）
	 * @param list
	 */
	public void setAlarmProcessPluginList(List<AlarmProcessPlugin> list);

	public void addAlarmProcessPlugin(AlarmProcessPlugin alarmPlugin);

	public List<AlarmProcessPlugin> getAlarmProcessPluginList();

	/**
	 * 告警预处理（告警优化之前针对带处理的告警进行预处理，基于AlarmPreprocessPlugin接口）
	 * @param list 预处理插件列表
	 */
	public void setAlarmPreprocessPluginList(List<AlarmPreprocessPlugin> list);
	public void addAlarmPreprocessPlugin(AlarmPreprocessPlugin alarmPlugin);

	public List<AlarmPreprocessPlugin> getAlarmPreprocessPluginList();

	public PreparedStatement buildFilterStatement(Connection conn,
			AlarmFilterInfo alarmFilter, int paramOffset,String prefix,String suffix,int resultSetType,int resultSetConcurrency) throws Exception;
	
	/**
	 * Differs from the previous overload only by the page flag.
	 */
	public PreparedStatement buildFilterStatement(Connection conn,
			AlarmFilterInfo alarmFilter, int paramOffset,String prefix,String suffix,int resultSetType,int resultSetConcurrency,boolean page) throws Exception;

	/**
	 * 告警处理，自管理和自定制使用
	 * 
	 * 告警优化后返回当前的活动告警
	 */
	public AlarmInfo[] alert(EventInfo[] eventInfos, AlarmCallback alarmCallback);

	/**
	 * 告警处理，自管理和自定制使用
	 * 
	 * 返回同类告警
	 */
	public String alert(EventInfo eventInfo, AlarmCallback alarmCallback) ;
	
	/**
	 * 自管理使用
	 * @param filter
	 * @param user
	 * @param comment
	 */
	public void dischargeAlarm(AlarmFilterInfo filter, String user, String comment, AlarmCallback alarmCallback) ;
	
	/**
	 * 自管理使用
	 * @param filter
	 * @param user
	 * @param comment
	 */
	public void dischargeAlarm(AlarmFilterInfo filter, String user, String comment, boolean includeAttach, AlarmCallback alarmCallback);
	
	/**
	 * Returns the DataSource. This is unrelated to AlarmInfo.getSource, which is the alarm's
	 * source String.
	 */
	public DataSource getSource() ;
	
	public String getOvertime();

	public MoPrivilegeControl getMoPrivilegeControl();



	/**
	 * Same shape as the overloads above, plus the list of parameter setters. The
	 * list is typed by AlarmManagerImpl.InsertStatementAction, so implementers and callers
	 * depend on that class.
	 */
	public PreparedStatement buildFilterStatement(Connection conn,
			AlarmFilterInfo alarmFilter, int paramOffset, String prefix,
			String suffix, int resultSetType, int resultSetConcurrency, boolean page,
			List<AlarmManagerImpl.InsertStatementAction> actions)
			throws Exception;
	
	/**
	 * Unlike the other filter builders, this wraps the filtered select in an outer query made
	 * of unionPrefix and unionSuffix.
	 */
	public PreparedStatement buildFilterUnionStatement(Connection conn,
			AlarmFilterInfo alarmFilter, int paramOffset, String prefix, String suffix,  
            String unionPrefix,  String unionSuffix,
			int resultSetType, int resultSetConcurrency, boolean page,
			List<AlarmManagerImpl.InsertStatementAction> actions)
			throws Exception;
	
	public PreparedStatement buildFilterStatementReport(Connection conn,
			AlarmFilterInfo alarmFilter, int paramOffset, String prefix,
			String suffix, int resultSetType, int resultSetConcurrency, boolean page,
			List<AlarmManagerImpl.InsertStatementAction> actions)
			throws Exception;
}
