package com.ai.toptea.sysm.fm;

/**
 * <p>Title: AlarmCustomFilter.java</p >
 * <p>Description: 告警自定义过滤器接口</p >
 */
public interface AlarmCustomFilter {
	
	// 某个用户自定义过滤规则（涵盖原有过滤规则）。
	
	public boolean accept(AlarmInfo alarm);
	
	/**
	 * Separate from accept though both take one alarm; implementers must supply both.
	 */
	public boolean check(AlarmInfo alarm);
	
}
