package com.ai.toptea.sysm.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers: quiet closing of JDBC resources and conversion between dotted tree ids
 * ("1.2.3") and their short[] form.
 */
public class BeanUtil {

	private static final Log logger = LogFactory.getLog(BeanUtil.class);

	/**
	 * Closes the given ResultSets, Statements and Connections, in that order whatever the order
	 * of the arguments. Nulls and other objects are skipped; a failing close is only logged.
	 */
	public static void closeResource(Object... resources) {
		if (resources == null) {
			return;
		}
		close(resources, ResultSet.class);
		close(resources, Statement.class);
		close(resources, Connection.class);
	}

	private static void close(Object[] resources, Class<? extends AutoCloseable> kind) {
		for (Object resource : resources) {
			if (kind.isInstance(resource)) {
				try {
					((AutoCloseable) resource).close();
				} catch (Exception e) {
					logger.warn("close " + kind.getSimpleName() + " failed", e);
				}
			}
		}
	}

	/**
	 * "1.2.3" gives {1, 2, 3}.
	 */
	public static short[] getIdbyDotId(String dotId) {
		String[] parts = dotId.split("\\.");
		short[] id = new short[parts.length];
		for (int i = 0; i < parts.length; i++) {
			id[i] = Short.parseShort(parts[i]);
		}
		return id;
	}

	/**
	 * {1, 2, 3} gives "1.2.3"; the inverse of getIdbyDotId.
	 */
	public static String getDotIdbyId(short[] id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < id.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(id[i]);
		}
		return sb.toString();
	}
}
