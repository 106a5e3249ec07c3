/*
 * MySQL and Oracle rule managers share one base class. This one adds nothing to it.
 */
package com.ai.toptea.sysm.fm.impl;

public class AlarmDefineManagerOracleImpl extends AlarmDefineManagerImpl {}
