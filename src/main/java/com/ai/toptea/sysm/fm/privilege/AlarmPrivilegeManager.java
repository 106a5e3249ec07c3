package com.ai.toptea.sysm.fm.privilege;

/**
 * 告警权限管理器
 * 
 *
 */
public interface AlarmPrivilegeManager {
	
	/**
	 * 获取指定用户的权限<br>
	 * 
	 * @param userId 指定用户标识
	 * @return 返回用户权限
	 */
	public PathPrivilege getPrivilegeByUserId(String userId);
	
	/**
	 * 根据用户标识获取用户对应的权限信息<br>
	 * 权限是企业、操作两个纬度的组合
	 * 
	 * @param userId 登陆用户的用户标识
	 * @param include 包含的路径列表
	 * @param exclude 排除的路径列表
	 * @return 返回的是树形PathPrivilege
	 */
	public PathPrivilege getPrivilegeByUserId(String userId, String[] include, String[] exclude);
	
	/**
	 * 生成路径权限对象
	 * @param path
	 * @return
	 */
	public PathPrivilege generatePathPrivilege(String path);
	
	
}
