package com.ai.toptea.sysm.data;

/**
 * Marker of the data items passed through the monitoring pipeline, e.g. events.
 */
public interface DataInfo {
}
