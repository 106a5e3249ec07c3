/*
 * Keeps an in-memory cache of custom alarm views and their per-view authorizations, loaded from
 * two database tables and kept in step with them by the write methods. Reads use only the two maps
 * under a shared read lock. Writes first run the SQL statement, then update the maps under the
 * write lock, then write a business log entry; a log failure is logged but never turns a success
 * into a failure. Write methods return OperationResult with code 1 for success and 0 for a
 * rejected argument, a database error or a missing cache entry. Access checks take ownership from
 * the view and person grants from the authorization map, and list queries filter cached views
 * through that check before sorting them by owner name and view name. setDataSource and the two
 * setters must run before init, which fills both caches.
 */
package com.ai.toptea.sysm.fm.view;

import com.ai.toptea.sysm.auc.BusinessLogger;
import com.ai.toptea.sysm.auc.User;
import com.ai.toptea.sysm.auc.UserManager;
import com.ai.toptea.sysm.fm.util.OperationResult;
import com.ai.toptea.sysm.util.ChineseComparator;
import com.ai.toptea.sysm.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;

/**
 * 告警自定义视图管理器实现类
 *
 */
public class AlarmViewManagerImpl implements AlarmViewManager {

    /**
     * 日志类型编码
     */
    public static final String LOG_TYPE = "fm";

    /**
     * Logs under the interface's class as category, not this implementation's class.
     */
    private Log logger = LogFactory.getLog(AlarmViewManager.class);

    /**
     * Resolves owner IDs to display names for sorting; _getUserName is its only user.
     */
    private UserManager userManager; // 用户管理器

    private BusinessLogger businessLogger; // 日志记录工具

    private JdbcTemplate jdbcTemplate; // JDBC工具类对象

    /**
     * Built from the same DataSource as jdbcTemplate in setDataSource, so the statements in
     * deleteAlarmView run inside the transaction this manager starts.
     */
    private DataSourceTransactionManager transactionManager; // 事务管理器

    /**
     * Cache of all views keyed by view ID and guarded by lock; the AlarmView instances stored here
     * are the same objects passed in by callers and handed back by the getters.
     */
    private Map<String, AlarmView> viewMap = new HashMap<String, AlarmView>();

    /**
     * Holds at most one authorization per view, keyed by view ID; a later row or put for the same
     * view replaces the earlier one.
     */
    private Map<String, AlarmViewAuthorization> authorizationMap = new HashMap<String, AlarmViewAuthorization>();

    /**
     * One lock guards both maps, so a writer on either map blocks readers of both.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private ReentrantReadWriteLock.ReadLock rlock = lock.readLock();

    private ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();

    /**
     * 初始化
     */
    public void init() {
        // Each load takes the write lock on its own, so between these two calls a reader can see
        // the new views together with the previous authorizations.
        loadView(); // 加载自定义视图对象
        loadViewAuthorization(); // 加载自定义视图授权对象
    }

    /**
     * 加载告警自定义视图
     */
    public void loadView() {
        logger.debug("加载告警自定义视图...");

        // The write lock is held across the query, so readers wait for the whole reload instead of
        // seeing a half-filled map.
        wlock.lock();
        try {
            // Cleared before querying; if the query throws, the catch below only logs, and the map
            // stays empty until the next successful load.
            viewMap.clear();

            String sql = "select * from SYSM_CD_ALARM_CUSTOM_VIEW"; // 查询语句

            List<AlarmView> viewList = jdbcTemplate.query(sql, new AlarmViewEntityRowMapper());

            for (int i = 0; i < viewList.size(); i++) {
                AlarmView view = viewList.get(i);
                // If two rows share an ID, the last one returned wins.
                viewMap.put(view.getId(), view);
            }

            logger.debug("加载告警自定义视图成功，共加载视图" + viewMap.size() + "个");
        } catch (Exception e) {
            logger.error("加载告警自定义视图失败:" + e.getMessage(), e);
        } finally {
            wlock.unlock();
        }
    }

    /**
     * 加载告警自定义视图授权
     */
    public void loadViewAuthorization() {
        logger.debug("加载告警自定义视图授权...");

        wlock.lock();
        try {
            // Same clear-then-query order as loadView; after a failed load no authorizations
            // remain, so checkUserPrivilege then gives access only to owners.
            authorizationMap.clear();

            String sql = "select * from SYSM_CD_ALARM_CUSTOM_VIEW_AUTH"; // 查询语句

            List<AlarmViewAuthorization> authorizationList = jdbcTemplate.query(sql,
                    new AlarmViewAuthorizationRowMapper());

            for (int i = 0; i < authorizationList.size(); i++) {
                AlarmViewAuthorization authorization = authorizationList.get(i);
                // Keyed by view ID, so two rows for one view leave only the last one.
                authorizationMap.put(authorization.getViewId(), authorization);
            }

            logger.debug("加载告警自定义视图授权成功，共加载授权" + authorizationMap.size() + "条");
        } catch (Exception e) {
            logger.error("加载告警自定义视图授权失败:" + e.getMessage(), e);
        } finally {
            wlock.unlock();
        }
    }

    /**
     * 检查用户对自定义视图的操作权限
     *
     * @param view   视图对象
     * @param userId 用户ID
     * @return 0：创建者，1：授权使用人员，2：无权限
     */
    @Override
    public int checkUserPrivilege(AlarmView view, String userId) {
        // A null view or an empty user ID means no access, not an error.
        if (view == null || userId == null || userId.length() == 0) { // 1、检查有效性
            return VIEW_PRIVILEGE_FORBID;
        }

        // Ownership is tested before any grant, so an owner who is also listed in the grant still
        // gets OWN.
        if (view.getOwnerId().equals(userId)) { // 2、检查用户是否为创建者
            return VIEW_PRIVILEGE_OWN;
        }

        // Takes the read lock inside getAlarmViewAuthorizationByView; the list methods call this
        // while already holding it, which works because read locks of ReentrantReadWriteLock are
        // reentrant.
        AlarmViewAuthorization view_auth = getAlarmViewAuthorizationByView(view.getId());

        // view_auth is null for a view that has no authorization entry, which leaves only the
        // owner with access.
        if (view_auth != null && _checkUserAuthorization(view_auth, userId)) { // 3、判断用户是否为授权使用人员
            return VIEW_PRIVILEGE_READ;
        }

        return VIEW_PRIVILEGE_FORBID;
    }

    /**
     * 检查用户对自定义视图的授权权限
     *
     * @param view_auth 告警自定义视图授权对象
     * @param userId    用户ID
     * @return 是否有授权权限
     */
    private boolean _checkUserAuthorization(AlarmViewAuthorization view_auth, String userId) {
        // 检查授人员使用权限
        String[] person = view_auth.getAllowPerson();

        // Only the person list is read; organization and workgroup grants play no part here.
        // Example: allowPerson {"a","b"} with userId "b" matches the second entry and returns
        // true, userId "c" returns false, and a null or empty list returns false.
        if (person != null && person.length > 0) {
            for (int i = 0; i < person.length; i++) {
                if (person[i].equals(userId)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * 根据主键ID取告警视图对象
     *
     * @return 返回自定义视图对象，如没有找到，则返回null
     */
    @Override
    public AlarmView getAlarmViewById(String viewId) {
        // Null and empty IDs return null without taking the lock.
        if (viewId == null || viewId.length() == 0) {
            return null;
        }

        rlock.lock();
        try {
            return viewMap.get(viewId);
        } finally {
            rlock.unlock();
        }
    }

    /**
     * 根据用户ID，获取该用户可看的告警自定义视图列表
     * 条件：1、本人是创始人 2、本人是授权人且视图状态正常
     *
     * @param userId 用户ID
     * @return 返回自定义视图列表
     */
    @Override
    public List<AlarmView> getAlarmViewsByUser(String userId) {
        // Callers get null, not an empty list, both for an empty user ID and when no view
        // qualifies.
        if (userId == null || userId.length() == 0) {
            return null;
        }

        List<AlarmView> viewList = new ArrayList<AlarmView>();

        rlock.lock();
        try {
            Iterator<AlarmView> iter = viewMap.values().iterator();

            while (iter.hasNext()) {
                AlarmView view = iter.next();

                // This nested check takes the read lock again inside the one held here, which the
                // reentrant read lock allows.
                int iPrivilege = checkUserPrivilege(view, userId);

                // Granted views appear only when active, while a user's own views appear in any
                // status. Example: an inactive view owned by u1 is listed for u1 but hidden from a
                // user named in its grant.
                if (iPrivilege == VIEW_PRIVILEGE_READ && view.getStatus() == AlarmView.STATUS_ACTIVE) { // 有授权权限的正常状态视图
                    viewList.add(view);
                } else if (iPrivilege == VIEW_PRIVILEGE_OWN) { // 为创建者的视图
                    viewList.add(view);
                }
            }
        } finally {
            rlock.unlock();
        }

        // Sorting runs after the lock is released, on this private list; each comparison may call
        // userManager for an owner name.
        if (viewList.size() > 0) {
            Collections.sort(viewList, new AlarmViewComparator(userId));
            return viewList;
        }

        return null;
    }

    /**
     * 根据创建者ID，获取该用户所创建的告警自定义视图列表
     *
     * @param creatorId 创建人ID
     * @return 返回自定义视图列表
     */
    @Override
    public List<AlarmView> getAlarmViewsByOwner(String creatorId) {
        if (creatorId == null || creatorId.length() == 0) {
            return null;
        }

        List<AlarmView> viewList = new ArrayList<AlarmView>();

        rlock.lock();
        try {
            Iterator<AlarmView> iter = viewMap.values().iterator();
            while (iter.hasNext()) {
                AlarmView view = iter.next();

                // Only the ownership branch counts here; a grant naming creatorId never adds a
                // view.
                int iPrivilege = checkUserPrivilege(view, creatorId);

                if (iPrivilege == VIEW_PRIVILEGE_OWN) { // 为创建者的视图
                    viewList.add(view);
                }
            }
        } finally {
            rlock.unlock();
        }

        if (viewList.size() > 0) {
            // Every view here is owned by creatorId, so each sort string is a space plus the view
            // name, and the order is by view name alone.
            Collections.sort(viewList, new AlarmViewComparator(creatorId));
            return viewList;
        }

        return null;
    }

    /**
     * 获取所有的告警自定义视图列表
     *
     * @return 返回自定义视图列表
     */
    @Override
    public List<AlarmView> getAllAlarmViews() {
        // Takes views in any status and of any owner.
        List<AlarmView> viewList = new ArrayList<AlarmView>();

        rlock.lock();
        try {
            Iterator<AlarmView> iter = viewMap.values().iterator();
            while (iter.hasNext()) {
                viewList.add(iter.next());
            }
        } finally {
            rlock.unlock();
        }

        if (viewList.size() > 0) { // 按照创建人名字和视图名字，以中文拼音的字符排序
            // A null user ID never equals an owner ID, so every view sorts by owner name and then
            // view name, and no view is treated as the caller's own.
            Collections.sort(viewList, new AlarmViewComparator(null));
            return viewList;
        }

        return null;
    }

    /**
     * 根据视图ID，获取该视图的授权内容
     *
     * @param viewId 视图ID
     * @return 返回授权内容对象
     */
    @Override
    public AlarmViewAuthorization getAlarmViewAuthorizationByView(String viewId) {
        // Null and empty IDs return null without taking the lock.
        if (viewId == null || viewId.length() == 0)
            return null;

        rlock.lock();
        try {
            return authorizationMap.get(viewId);
        } finally {
            rlock.unlock();
        }
    }

    /**
     * 新增告警视图对象
     *
     * @param view 告警自定义视图对象
     * @return 返回操作结果对象
     */
    @Override
    public OperationResult createAlarmView(AlarmView view) {
        if (view == null) {
            return new OperationResult(0, "视图对象为空", null);
        }

        // Any ID already set on the caller's object is overwritten, and that same object is
        // cached, so the caller sees the new ID after the call returns.
        view.setId(StringUtil.createUUID()); // 设置UUID编号

        logger.debug("新增告警视图，ID：" + view.getId());

        // 插入数据库
        try {
            // The 23 parameters follow the column order of the insert list; MODIFY_TIME is not
            // written. getCreateTime must be non-null: a null throws inside this try, is reported
            // as a database failure, and nothing is cached.
            jdbcTemplate.update(
                    "insert into SYSM_CD_ALARM_CUSTOM_VIEW(ID,NAME,TYPE,STATUS,OWNER_ID,CREATE_TIME,DESCRIPTION,MO_PATH_INCLUDE,MO_PATH_EXCLUDE,MO_TYPE,ALARM_TYPE,ALARM_GRADE,ALARM_STATE,ALARM_ACK_STATUS,ALARM_TRANS_STATUS,ALARM_CATEGORY,ALARM_SOURCE,ALARM_CODE,WORK_STATUS,ALARM_OCCUR_TIME,ALARM_DISCHARGE_TIME,QUERY_SQL,ALARM_PAGE_SIZE)"
                            + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{view.getId(), view.getName(), Integer.valueOf(view.getType()),
                            Integer.valueOf(view.getStatus()), view.getOwnerId(),
                            new Timestamp(view.getCreateTime().getTime()), view.getDesc(), view.getIncludeMoPath(),
                            view.getExcludeMoPath(), view.getMoType(), Integer.valueOf(view.getAlarmType()),
                            view.getAlarmGrade(), Integer.valueOf(view.getAlarmState()),
                            Integer.valueOf(view.getAlarmAckStatus()), Integer.valueOf(view.getAlarmTransStatus()),
                            view.getAlarmCategory(), view.getAlarmSource(), view.getAlarmCode(), view.getWorkStatus(),
                            view.getAlarmOccurTime(), view.getAlarmDischargeTime(), view.getQuerySql(),
                            Integer.valueOf(view.getAlarmPageSize())});
        } catch (Exception e) {
            logger.error("新增告警视图，更新数据库失败：" + e.getMessage(), e);
            return new OperationResult(0, "更新数据库失败", e);
        }

        // The cache changes only after the insert succeeds, so a failed insert leaves the map as
        // it was.
        wlock.lock();
        try {
            viewMap.put(view.getId(), view);
        } finally {
            wlock.unlock();
        }

        // 记录日志
        try {
            // A failure here is only logged; the view is already stored and cached, so the result
            // is still success.
            businessLogger.log(LOG_TYPE, view.getId(), "（添加视图）" + view.toString(), "createAlarmView", view.getName(),
                    0);
        } catch (Exception e) {
            logger.error("新增告警视图，记录操作日志失败：" + e.getMessage(), e);
        }

        return new OperationResult(1, "操作成功", null);
    }

    /**
     * 修改告警视图
     *
     * @param view 告警自定义视图对象
     * @return 返回操作结果对象
     */
    @Override
    public OperationResult modifyAlarmView(AlarmView view) {
        if (view == null) {
            return new OperationResult(0, "视图对象为空", null);
        }

        String view_id = view.getId(); // 获取视图主键ID

        // An ID is required because it is the WHERE key of the update and the cache key.
        if (view_id == null || view_id.length() == 0) {
            return new OperationResult(0, "视图ID为空", null);
        }

        logger.debug("修改告警视图，ID：" + view.getId());

        // 修改数据库
        try {
            // CREATE_TIME is not in the SET list, so the stored creation time is kept.
            // getModifyTime must be non-null, since a null throws inside the try and ends as a
            // database failure. The ID is the last parameter, for the WHERE clause.
            jdbcTemplate.update(
                    "update SYSM_CD_ALARM_CUSTOM_VIEW set NAME=?,TYPE=?,STATUS=?,OWNER_ID=?,MODIFY_TIME=?,DESCRIPTION=?,MO_PATH_INCLUDE=?,MO_PATH_EXCLUDE=?,MO_TYPE=?,ALARM_TYPE=?,ALARM_GRADE=?,ALARM_STATE=?,ALARM_ACK_STATUS=?,ALARM_TRANS_STATUS=?,ALARM_CATEGORY=?,ALARM_SOURCE=?,ALARM_CODE=?,WORK_STATUS=?,ALARM_OCCUR_TIME=?,ALARM_DISCHARGE_TIME=?,QUERY_SQL=?,ALARM_PAGE_SIZE=? where ID=?",
                    new Object[]{view.getName(), Integer.valueOf(view.getType()), Integer.valueOf(view.getStatus()),
                            view.getOwnerId(), new Timestamp(view.getModifyTime().getTime()), view.getDesc(),
                            view.getIncludeMoPath(), view.getExcludeMoPath(), view.getMoType(),
                            Integer.valueOf(view.getAlarmType()), view.getAlarmGrade(),
                            Integer.valueOf(view.getAlarmState()), Integer.valueOf(view.getAlarmAckStatus()),
                            Integer.valueOf(view.getAlarmTransStatus()), view.getAlarmCategory(),
                            view.getAlarmSource(), view.getAlarmCode(), view.getWorkStatus(),
                            view.getAlarmOccurTime(), view.getAlarmDischargeTime(), view.getQuerySql(),
                            Integer.valueOf(view.getAlarmPageSize()), view.getId()});
        } catch (Exception e) {
            logger.error("修改告警视图，更新数据库失败：" + e.getMessage(), e);
            return new OperationResult(0, "更新数据库失败", e);
        }

        wlock.lock();
        try {
            // The caller's object replaces the cached one as a whole instead of being merged into
            // it.
            viewMap.put(view.getId(), view);
        } finally {
            wlock.unlock();
        }

        // 记录日志
        try {
            businessLogger.log(LOG_TYPE, view.getId(), "（修改视图）" + view.toString(), "modifyAlarmView", view.getName(),
                    0);
        } catch (Exception e) {
            logger.error("修改告警视图，记录操作日志失败：" + e.getMessage(), e);
        }

        return new OperationResult(1, "操作成功", null);
    }

    /**
     * 修改视图状态
     *
     * @param viewId     视图ID
     * @param status     视图状态
     * @param operatorId 操作者ID
     * @return 返回操作结果对象
     */
    @Override
    public OperationResult setAlarmViewStatus(String viewId, int status, String operatorId) {
        if (viewId == null || viewId.length() == 0) {
            return new OperationResult(0, "视图ID为空", null);
        }

        if (operatorId == null || operatorId.length() == 0) {
            return new OperationResult(0, "操作人为空", null);
        }

        logger.debug("设置告警视图状态，ID：" + viewId + "， 状态：" + status);

        // 修改数据库
        try {
            // Only the STATUS column changes; the other columns keep their values.
            jdbcTemplate.update("update SYSM_CD_ALARM_CUSTOM_VIEW set STATUS=? where ID=?",
                    new Object[]{Integer.valueOf(status), viewId});
        } catch (Exception e) {
            logger.error("设置告警视图状态，更新数据库失败：" + e.getMessage(), e);
            return new OperationResult(0, "更新数据库失败", e);
        }

        // 修改缓存对象
        AlarmView view = null;
        int o_status = -1;
        // The cached object is changed in place under the write lock, so every holder of that
        // instance sees the new status.
        wlock.lock();
        try {
            view = viewMap.get(viewId);
            if (view == null) {
                // The cache is checked only after the table update above has already run.
                return new OperationResult(0, "视图不存在", null);
            }

            // Kept so the log entry can show both the old and the new status.
            o_status = view.getStatus(); // 原视图状态
            view.setStatus(status); // 设置视图状态
        } finally {
            wlock.unlock();
        }

        // 记录日志
        try {
            businessLogger.log(LOG_TYPE, viewId, "（设置视图状态）由 " + o_status + " 改为 " + status, "setAlarmViewStatus",
                    view.getName(), 0);
        } catch (Exception e) {
            logger.error("设置视图状态，记录操作日志失败：" + e.getMessage(), e);
        }

        return new OperationResult(1, "操作成功", null);
    }

    /**
     * 删除告警视图
     *
     * @param viewId     视图ID
     * @param operatorId 操作者ID
     * @return 返回操作结果对象
     */
    @Override
    public OperationResult deleteAlarmView(String viewId, String operatorId) {
        if (viewId == null || viewId.length() == 0) {
            return new OperationResult(0, "视图ID为空", null);
        }

        if (operatorId == null || operatorId.length() == 0) {
            return new OperationResult(0, "操作人为空", null);
        }

        // Looked up before the transaction, so a view missing from the cache fails without
        // touching the database, and its name is still at hand for the log after removal.
        AlarmView view = getAlarmViewById(viewId);

        if (view == null) {
            return new OperationResult(0, "视图不存在", null);
        }

        logger.debug("删除告警视图，ID：" + viewId);

        // 修改数据库
        TransactionStatus ts = null;

        try {
            // A null definition makes Spring use its default transaction settings; because
            // jdbcTemplate shares this manager's DataSource, both deletes join this transaction
            // and commit or roll back together.
            ts = transactionManager.getTransaction(null); // 启动事务

            // 删除视图
            jdbcTemplate.update("delete from SYSM_CD_ALARM_CUSTOM_VIEW where ID=?", new Object[]{viewId});

            // 删除视图授权
            jdbcTemplate.update("delete from SYSM_CD_ALARM_CUSTOM_VIEW_AUTH where VIEW_ID=?", new Object[]{viewId});

            transactionManager.commit(ts); // 提交事务
        } catch (Exception e) {
            // ts is null only if getTransaction itself threw, and then there is nothing to roll
            // back.
            if (ts != null) {
                transactionManager.rollback(ts);
            }

            logger.error("删除告警视图，更新数据库失败：" + e.getMessage(), e);
            return new OperationResult(0, "更新数据库失败", e);
        }

        // 修改缓存对象
        wlock.lock();
        try {
            // Both removals happen in one write-lock section, so no reader sees a view without its
            // authorization or the reverse.
            viewMap.remove(viewId);

            authorizationMap.remove(viewId);
        } finally {
            wlock.unlock();
        }

        // 记录日志
        try {
            // Uses the name read before removal, since the view is no longer in the cache.
            businessLogger.log(LOG_TYPE, viewId, "（删除视图）", "deleteAlarmView", view.getName(),
                    0);
        } catch (Exception e) {
            logger.error("删除告警视图，记录操作日志失败：" + e.getMessage(), e);
        }

        return new OperationResult(1, "操作成功", null);
    }

    /**
     * 更改视图拥有人
     *
     * @param viewId      视图ID
     * @param newOwnerId  新的拥有人ID
     * @param operatorId  操作者ID
     * @return 返回操作结果对象
     */
    @Override
    public OperationResult changeAlarmViewOwner(String viewId, String newOwnerId, String operatorId) {
        if (viewId == null || viewId.length() == 0) {
            return new OperationResult(0, "视图ID为空", null);
        }

        if (operatorId == null || operatorId.length() == 0) {
            return new OperationResult(0, "操作人为空", null);
        }

        if (newOwnerId == null || newOwnerId.length() == 0) {
            return new OperationResult(0, "视图拥有人为空", null);
        }

        logger.debug("更改告警视图拥有人，ID：" + viewId + "， 新的拥有人：" + newOwnerId);

        // 修改数据库
        try {
            // Only OWNER_ID changes in the table.
            jdbcTemplate.update("update SYSM_CD_ALARM_CUSTOM_VIEW set OWNER_ID=? where ID=?",
                    new Object[]{newOwnerId, viewId});
        } catch (Exception e) {
            logger.error("更改告警视图拥有人，更新数据库失败：" + e.getMessage(), e);
            return new OperationResult(0, "更新数据库失败", e);
        }

        // 修改缓存对象
        AlarmView view = null;
        String o_owner = null;
        wlock.lock();
        try {
            // The cache is checked only after the table update above has already run.
            view = viewMap.get(viewId);
            if (view == null) {
                return new OperationResult(0, "视图不存在", null);
            }

            o_owner = view.getOwnerId(); // 原拥有人ID
            // Changing ownerId in place changes the result of checkUserPrivilege at once: the old
            // owner keeps access only through a grant.
            view.setOwnerId(newOwnerId); // 设置新的拥有人
        } finally {
            wlock.unlock();
        }

        // 记录日志
        try {
            businessLogger.log(LOG_TYPE, viewId, "（更改视图拥有人）由 " + o_owner + " 改为 " + newOwnerId, "changeAlarmViewOwner",
                    view.getName(), 0);
        } catch (Exception e) {
            logger.error("更改视图拥有人，记录操作日志失败：" + e.getMessage(), e);
        }

        return new OperationResult(1, "操作成功", null);
    }

    /**
     * 添加自定义视图授权信息
     *
     * @param authorization 视图授权对象
     * @return 返回操作结果对象
     */
    @Override
    public OperationResult addAlarmViewAuthorization(AlarmViewAuthorization authorization) {
        if (authorization == null) {
            return new OperationResult(0, "授权对象为空", null);
        }

        logger.debug("添加视图授权，视图ID：" + authorization.getViewId());

        // 插入数据库
        try {
            // Values come from the AsString getters, the same string forms the row mapper passes
            // to the AsString setters on load. getOperationTime must be non-null, since a null
            // throws inside the try and ends as a database failure.
            jdbcTemplate.update(
                    "insert into SYSM_CD_ALARM_CUSTOM_VIEW_AUTH(VIEW_ID,ALLOW_PERSON,ALLOW_ORGANIZATION,ALLOW_WORKGROUP,OPERATOR_ID,OPERATION_TIME)"
                            + " values(?,?,?,?,?,?)",
                    new Object[]{authorization.getViewId(), authorization.getAllowPersonAsString(),
                            authorization.getAllowOrganizationAsString(), authorization.getAllowWorkgroupAsString(),
                            authorization.getOperatorId(), new Timestamp(authorization.getOperationTime().getTime())});
        } catch (Exception e) {
            logger.error("添加视图授权，更新数据库失败：" + e.getMessage(), e);
            return new OperationResult(0, "更新数据库失败", e);
        }

        wlock.lock();
        try {
            // Replaces any cached authorization for the same view.
            authorizationMap.put(authorization.getViewId(), authorization);
        } finally {
            wlock.unlock();
        }

        // 记录日志
        try {
            // The view ID fills the slot where the view methods pass the view name.
            businessLogger.log(LOG_TYPE, authorization.getViewId(), "（添加视图授权） " + authorization.toString(),
                    "addAlarmViewAuthorization", authorization.getViewId(), 0);
        } catch (Exception e) {
            logger.error("添加视图授权，记录操作日志失败：" + e.getMessage(), e);
        }

        return new OperationResult(1, "操作成功", null);
    }

    /**
     * 修改自定义视图授权信息
     *
     * @param authorization 视图授权对象
     * @return 返回操作结果对象
     */
    @Override
    public OperationResult modifyAlarmViewAuthorization(AlarmViewAuthorization authorization) {
        if (authorization == null) {
            return new OperationResult(0, "授权对象为空", null);
        }

        logger.debug("修改视图授权，视图ID：" + authorization.getViewId());

        // 更新数据库
        try {
            // VIEW_ID is the WHERE key and the last parameter; getOperationTime must be non-null
            // here as well.
            jdbcTemplate.update(
                    "update SYSM_CD_ALARM_CUSTOM_VIEW_AUTH set ALLOW_PERSON=?,ALLOW_ORGANIZATION=?,ALLOW_WORKGROUP=?,OPERATOR_ID=?,OPERATION_TIME=? where VIEW_ID=?",
                    new Object[]{authorization.getAllowPersonAsString(), authorization.getAllowOrganizationAsString(),
                            authorization.getAllowWorkgroupAsString(), authorization.getOperatorId(),
                            new Timestamp(authorization.getOperationTime().getTime()), authorization.getViewId()});
        } catch (Exception e) {
            logger.error("修改视图授权，更新数据库失败：" + e.getMessage(), e);
            return new OperationResult(0, "更新数据库失败", e);
        }

        wlock.lock();
        try {
            // Replaces the cached entry for this view with the caller's object.
            authorizationMap.put(authorization.getViewId(), authorization);
        } finally {
            wlock.unlock();
        }

        // 记录日志
        try {
            businessLogger.log(LOG_TYPE, authorization.getViewId(), "（修改视图授权） " + authorization.toString(),
                    "modifyAlarmViewAuthorization", authorization.getViewId(), 0);
        } catch (Exception e) {
            logger.error("修改视图授权，记录操作日志失败：" + e.getMessage(), e);
        }

        return new OperationResult(1, "操作成功", null);
    }

    /**
     * 删除自定义视图授权信息
     *
     * @param viewId     视图ID
     * @param operatorId 操作者ID
     * @return 返回操作结果对象
     */
    @Override
    public OperationResult removeAlarmViewAuthorization(String viewId, String operatorId) {
        if (viewId == null || viewId.length() == 0) {
            return new OperationResult(0, "视图ID为空", null);
        }

        if (operatorId == null || operatorId.length() == 0) {
            return new OperationResult(0, "操作人为空", null);
        }

        logger.debug("删除视图授权，视图ID：" + viewId);

        // 删除数据库
        try {
            // Deletes every authorization row for the view, matching the single cache entry kept
            // per view.
            jdbcTemplate.update("delete from SYSM_CD_ALARM_CUSTOM_VIEW_AUTH where VIEW_ID=?", new Object[]{viewId});
        } catch (Exception e) {
            logger.error("删除视图授权，更新数据库失败：" + e.getMessage(), e);
            return new OperationResult(0, "更新数据库失败", e);
        }

        AlarmViewAuthorization authorization = null;

        wlock.lock();
        try {
            authorization = authorizationMap.get(viewId);
            // The row delete has already run by the time the cache is checked; an authorization
            // missing only from the cache still yields code 0.
            if (authorization == null) {
                return new OperationResult(0, "授权不存在", null);
            }

            authorizationMap.remove(viewId);
        } finally {
            wlock.unlock();
        }

        // 记录日志
        try {
            businessLogger.log(LOG_TYPE, viewId, "（删除视图授权） " + authorization.toString(), "removeAlarmViewAuthorization",
                    viewId, 0);
        } catch (Exception e) {
            logger.error("删除视图授权，记录操作日志失败：" + e.getMessage(), e);
        }

        return new OperationResult(1, "操作成功", null);
    }

    /**
     * 设置JDBC数据源
     *
     * @param dataSource 数据源
     */
    public void setDataSource(DataSource dataSource) {
        // Must be called before init and before any write method, since every database call goes
        // through these two fields.
        this.jdbcTemplate = new JdbcTemplate(dataSource);

        this.transactionManager = new DataSourceTransactionManager(dataSource);
    }

    /**
     * 根据用户ID，获取用户的名字
     *
     * @param userId 用户ID
     * @return 用户名字，找不到用户时返回用户ID
     */
    private String _getUserName(String userId) {
        // Example: an ID with no matching user comes back unchanged, so its sort string starts
        // with the raw ID.
        if (userId == null || userId.length() == 0)
            return "";

        User user = userManager.getUser(userId);

        if (user != null)
            return user.getName();

        return userId;
    }

    /**
     * 生成用于用户视图排序的字符串，用户自己创建的视图以空格开头以便排在前面
     *
     * @param view   视图对象
     * @param userId 用户ID
     * @return 排序字符串
     */
    private String _getViewSortString(AlarmView view, String userId) {
        String owner = view.getOwnerId();

        // Example with userId "u1": a view "Alarms" owned by u1 gives " Alarms", and one owned by
        // u2 whose user name is "Admin" gives "Admin Alarms".
        if (owner.equals(userId))
            return " " + view.getName();
        else
            return _getUserName(owner) + " " + view.getName();
    }

    /**
     * 自定义视图的行映射
     */
    private class AlarmViewEntityRowMapper implements RowMapper<AlarmView> {
        @Override
        public AlarmView mapRow(ResultSet rs, int rowNum) throws SQLException {
            AlarmView view = new AlarmView();

            // Column names must match the table read in loadView; each setter takes one column.
            view.setId(rs.getString("ID"));
            view.setName(rs.getString("NAME"));
            // getInt returns 0 for SQL NULL, so a null numeric column arrives as 0.
            view.setType(rs.getInt("TYPE"));
            view.setStatus(rs.getInt("STATUS"));
            view.setOwnerId(rs.getString("OWNER_ID"));
            view.setCreateTime(rs.getTimestamp("CREATE_TIME"));
            // getTimestamp returns null for SQL NULL; createAlarmView does not write this column.
            view.setModifyTime(rs.getTimestamp("MODIFY_TIME"));
            view.setDesc(rs.getString("DESCRIPTION"));
            view.setIncludeMoPath(rs.getString("MO_PATH_INCLUDE"));
            view.setExcludeMoPath(rs.getString("MO_PATH_EXCLUDE"));
            view.setMoType(rs.getString("MO_TYPE"));
            view.setAlarmType(rs.getInt("ALARM_TYPE"));
            view.setAlarmGrade(rs.getString("ALARM_GRADE"));
            view.setAlarmState(rs.getInt("ALARM_STATE"));
            view.setAlarmAckStatus(rs.getInt("ALARM_ACK_STATUS"));
            view.setAlarmTransStatus(rs.getInt("ALARM_TRANS_STATUS"));
            view.setAlarmCategory(rs.getString("ALARM_CATEGORY"));
            view.setAlarmSource(rs.getString("ALARM_SOURCE"));
            view.setAlarmCode(rs.getString("ALARM_CODE"));
            view.setWorkStatus(rs.getString("WORK_STATUS"));
            view.setAlarmOccurTime(rs.getString("ALARM_OCCUR_TIME"));
            view.setAlarmDischargeTime(rs.getString("ALARM_DISCHARGE_TIME"));
            view.setQuerySql(rs.getString("QUERY_SQL"));
            view.setAlarmPageSize(rs.getInt("ALARM_PAGE_SIZE"));

            return view;
        }
    }

    /**
     * 自定义视图授权的行映射
     */
    private class AlarmViewAuthorizationRowMapper implements RowMapper<AlarmViewAuthorization> {
        @Override
        public AlarmViewAuthorization mapRow(ResultSet rs, int rowNum) throws SQLException {
            AlarmViewAuthorization authorization = new AlarmViewAuthorization();

            authorization.setViewId(rs.getString("VIEW_ID"));
            // The string form is handed back to the object; getAllowPerson later yields the array
            // that _checkUserAuthorization scans.
            authorization.setAllowPersonAsString(rs.getString("ALLOW_PERSON"));
            authorization.setAllowOrganizationAsString(rs.getString("ALLOW_ORGANIZATION"));
            authorization.setAllowWorkgroupAsString(rs.getString("ALLOW_WORKGROUP"));
            authorization.setOperatorId(rs.getString("OPERATOR_ID"));
            authorization.setOperationTime(rs.getTimestamp("OPERATION_TIME"));

            return authorization;
        }
    }

    /**
     * Needed before any sort that includes views of other owners, since _getUserName calls it.
     */
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setBusinessLogger(BusinessLogger businessLogger) {
        this.businessLogger = businessLogger;
    }

    /**
     * Static and shared by every comparator instance and thread; its compare decides the final
     * order of the sort strings.
     */
    private static final ChineseComparator chineseComparator = new ChineseComparator(); // 中文比较器

    /**
     * 自定义视图排序比较器
     */
    private class AlarmViewComparator implements Comparator<AlarmView> {
        private String userId;

        /**
         * userId may be null, as from getAllAlarmViews, and then no view is treated as the user's
         * own.
         */
        private AlarmViewComparator(String userId) {
            this.userId = userId;
        }

        @Override
        public int compare(AlarmView o1, AlarmView o2) {
            // Sort strings are rebuilt on each comparison, so sorting n views may look up each
            // owner's name many times.
            return chineseComparator.compare(_getViewSortString(o1, userId), _getViewSortString(o2, userId));
        }
    }
}
