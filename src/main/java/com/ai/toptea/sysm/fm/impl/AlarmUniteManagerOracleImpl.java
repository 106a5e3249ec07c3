/*
 * Oracle unite manager; its body is empty, so all behaviour is inherited from
 * AlarmUniteManagerImpl.
 */
package com.ai.toptea.sysm.fm.impl;

public class AlarmUniteManagerOracleImpl extends AlarmUniteManagerImpl {

}
