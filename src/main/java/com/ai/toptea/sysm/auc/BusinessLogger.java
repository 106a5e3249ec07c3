/*
 * Writes one row per call, each with a fresh random id and the current time; setDataSource must
 * run first, because the template it builds is the only path to the table.
 */
package com.ai.toptea.sysm.auc;

import java.sql.Timestamp;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes the business operation log into SYSM_RD_BUSINESS_LOG.
 */
public class BusinessLogger {

	private JdbcTemplate jdbcTemplate;

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public void log(String logType, String objectId, String message) {
		// The short form stores no operation or object name and status 0, which the parameter doc
		// below gives as success.
		log(logType, objectId, message, null, null, 0);
	}

	/**
	 * @param status 0 for success
	 */
	public void log(String logType, String objectId, String message, String operation, String objectName, int status) {
		jdbcTemplate.update("insert into SYSM_RD_BUSINESS_LOG (ID, LOG_TIME, LOG_TYPE, OBJECT_ID, OBJECT_NAME, OPERATION, STATUS, MESSAGE) values (?,?,?,?,?,?,?,?)",
				UUID.randomUUID().toString(), new Timestamp(System.currentTimeMillis()), logType, objectId, objectName, operation, status, message);
	}
}
