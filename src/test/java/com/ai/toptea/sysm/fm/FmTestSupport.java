package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.cm.ConfigManager;

import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;

/**
 * Starts the module's context once for all tests, against the database of the settings
 * (jdbc.url, jdbc.username, jdbc.password), and gives the tests their own managed objects.
 */
public abstract class FmTestSupport {

	protected static ClassPathXmlApplicationContext context;

	protected static JdbcTemplate jdbc;

	@BeforeClass
	public static void startModule() {
		if (context == null) {
			// disabled MOs in this state keep their events as ignored alarms, as with -Dfm.moStateIgnore
			System.setProperty("fm.moStateIgnore", "e-ignore");
			context = new ClassPathXmlApplicationContext("sysm-fm-context.xml");
			jdbc = new JdbcTemplate(bean("dataSource", DataSource.class));
		}
	}

	protected static <T> T bean(String name, Class<T> type) {
		return context.getBean(name, type);
	}

	/**
	 * Adds a managed object (and its type) at the dot path, without alarms, and reloads the
	 * configuration.
	 */
	protected static void addMo(String id, String path, String type, boolean enable, String state) {
		for (String table : new String[] { "SYSM_RD_ALARM", "SYSM_RD_ALARM_HIS", "SYSM_RD_ALARM_IGNORE", "SYSM_RD_ALARM_DETAIL", "SYSM_TD_ALARM",
				"SYSM_RD_FCT", "SYSM_RD_FCT_HIS", "SYSM_RD_FCT_IGNORE", "SYSM_RD_FCT_DETAIL", "SYSM_TD_FCT" }) {
			jdbc.update("delete from " + table + " where MO_ID = ?", id);
		}
		jdbc.update("delete from SYSM_RD_MO where ID = ? or PATH = ?", id, path);
		jdbc.update("insert into SYSM_RD_METADATA (TYPE, CAPTION) select ?, ? from dual where not exists (select 1 from SYSM_RD_METADATA where TYPE = ?)",
				type, type, type);
		jdbc.update("insert into SYSM_RD_MO (ID, CAPTION, FULL_CAPTION, DN, PATH, TYPE, STATE, ENABLE) values (?, ?, ?, ?, ?, ?, ?, ?)",
				id, id, "/" + id, "dn-" + id, path, type, state, enable ? 1 : 0);
		bean("configManager", ConfigManager.class).init();
	}

	protected static EventInfo event(String moId, String code, int grade, String content) {
		EventInfo event = new EventInfo();
		event.setMoId(moId);
		event.setSource("test");
		event.setCode(code);
		event.setGrade(grade);
		event.setContent(content);
		event.setTime(System.currentTimeMillis());
		return event;
	}

	protected static AlarmFilterInfo moFilter(String moId) {
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setMoIds(new String[] { moId });
		filter.setState(0);
		return filter;
	}
}
