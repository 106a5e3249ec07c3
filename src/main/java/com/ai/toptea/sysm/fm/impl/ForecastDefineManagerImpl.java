/*
 * Package-private forecast define manager that adds nothing to AlarmDefineManagerImpl's inherited
 * behaviour.
 */
package com.ai.toptea.sysm.fm.impl;

class ForecastDefineManagerImpl extends AlarmDefineManagerImpl {

}
