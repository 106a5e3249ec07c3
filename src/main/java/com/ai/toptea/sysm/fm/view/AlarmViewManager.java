package com.ai.toptea.sysm.fm.view;

import com.ai.toptea.sysm.fm.util.OperationResult;

import java.util.List;

/**
 * 该类用于告警视图及相关配置的管理。包括：告警视图创建、修改、删除、启用、用户与视图关系配置、权限配置等。
 */
public interface AlarmViewManager {

	// 视图权限类型
	/**
	 * 拥有所有权限。
	 */
	public static final int VIEW_PRIVILEGE_OWN = 0;

	/**
	 * 只能查看，不能修改。
	 */
	public static final int VIEW_PRIVILEGE_READ = 1;

	/**
	 * 禁止任何权限。
	 */
	public static final int VIEW_PRIVILEGE_FORBID = 2;

	/**
	 * 获取所有告警视图。
	 * 
	 * @return
	 */
    List<AlarmView> getAllAlarmViews();

    /**
     * 根据用户帐号获取可以操作的视图。
     * 
     * @param userId
     * @return
     */
    List<AlarmView> getAlarmViewsByUser(String userId);

    /**
     * 根据视图拥有者用户帐号获取拥有的视图。
     * 
     * @param ownerId
     * @return
     */
    List<AlarmView> getAlarmViewsByOwner(String ownerId);

    /**
     * 根据视图ID获取告警视图。
     * 
     * @param id
     * @return
     */
    AlarmView getAlarmViewById(String id);

    /**
     * 创建告警视图。
     * 
     * @param view
     * @return
     */
    OperationResult createAlarmView(AlarmView view);

    /**
     * 修改告警视图。
     * 
     * @param view
     * @return
     */
    OperationResult modifyAlarmView(AlarmView view);

    /**
     * 停用或启用告警视图。
     * 
     * @param viewId
     * @param status
     * @param operatorId
     * @return
     */
    OperationResult setAlarmViewStatus(String viewId, int status, String operatorId);

    /**
     * 删除告警视图。
     * 
     * @param viewId
     * @param operatorId
     * @return
     */
    OperationResult deleteAlarmView(String viewId, String operatorId);

    /**
     * 更改告警视图所有者。
     * 
     * @param viewId
     * @param newOwnerId
     * @param operatorId
     * @return
     */
    OperationResult changeAlarmViewOwner(String viewId, String newOwnerId, String operatorId);

    /**
     * 根据ID获取告警视图授权信息。
     * 
     * @param viewId
     * @return
     */
    AlarmViewAuthorization getAlarmViewAuthorizationByView(String viewId);

    /**
     * 添加告警视图授权信息。
     * 
     * @param authorization
     * @return
     */
    OperationResult addAlarmViewAuthorization(AlarmViewAuthorization authorization);

    /**
     * 更新告警视图授权信息。
     * 
     * @param authorization
     * @return
     */
    OperationResult modifyAlarmViewAuthorization(AlarmViewAuthorization authorization);

    /**
     * 删除告警视图授权信息。
     * 
     * @param viewId
     * @param operatorId
     * @return
     */
    OperationResult removeAlarmViewAuthorization(String viewId, String operatorId);

    /**
     * 判断指定用户对特定视图的权限。
     * 
     * @param view 指定的视图实例，必须设置ID
     * @param userId 用户帐号
     * @return 如果用户有权限查看该视图，返回VIEW_PRIVILEGE_READ；如果用户有权限查看并修改该视图，返回VIEW_PRIVILEGE_OWN；否则返回VIEW_PRIVILEGE_FORBID。
     */
    int checkUserPrivilege(AlarmView view, String userId);
}
