/*
 * Package-private forecast unite manager that adds nothing to AlarmUniteManagerImpl's inherited
 * behaviour.
 */
package com.ai.toptea.sysm.fm.impl;

class ForecastUniteManagerImpl extends AlarmUniteManagerImpl {

}
