package com.ai.toptea.sysm.cm.responsible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Serves the responsibility types (SYSM_CD_RESPONSIBLE_TYPE) and the units responsible for each
 * MO (SYSM_RD_MO_RESPONSIBLE). Both are read by init(), which can be called again to reload, and
 * are held in memory.
 */
public class ResponsibleManager {

	private JdbcTemplate jdbcTemplate;

	private volatile String[] responsibleTypeNames = new String[0];

	private volatile Map<String, ResponsibleInfo> responsibleInfos = new HashMap<String, ResponsibleInfo>();

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public synchronized void init() {
		List<String> names = jdbcTemplate.queryForList("select NAME from SYSM_CD_RESPONSIBLE_TYPE order by TYPE_INDEX", String.class);
		final Map<String, ResponsibleInfo> infos = new HashMap<String, ResponsibleInfo>();
		jdbcTemplate.query("select MO_ID, TYPE_INDEX, UNIT_TYPE, UNIT_ID from SYSM_RD_MO_RESPONSIBLE", (RowCallbackHandler) rs -> {
			ResponsibleInfo info = infos.get(rs.getString("MO_ID"));
			if (info == null) {
				info = new ResponsibleInfo();
				infos.put(rs.getString("MO_ID"), info);
			}
			List<ResponsibleUnit> units = info.getResponsibleMap().get(rs.getInt("TYPE_INDEX"));
			if (units == null) {
				units = new ArrayList<ResponsibleUnit>();
				info.getResponsibleMap().put(rs.getInt("TYPE_INDEX"), units);
			}
			units.add(new ResponsibleUnit(rs.getInt("UNIT_TYPE"), rs.getString("UNIT_ID")));
		});
		responsibleTypeNames = names.toArray(new String[names.size()]);
		responsibleInfos = infos;
	}

	/**
	 * The units responsible for the MO, null if there are none.
	 */
	public ResponsibleInfo getResponsibleInfo(String moId) {
		return responsibleInfos.get(moId);
	}

	/**
	 * The names of the responsibility types; type index i names element i.
	 */
	public String[] getResponsibleTypeNames() {
		return responsibleTypeNames;
	}

	/**
	 * An SQL condition on moIdColumn that holds for the MOs matching every entry of the map. A
	 * key is a ";"-joined list of type indexes, its value a ";"-joined list of units "0:userId"
	 * or "1:groupId"; an entry matches an MO with one of the units responsible in one of the
	 * types. The bind values are appended to params in placeholder order. Responsibility is
	 * held per MO, so pathColumn is not used.
	 */
	public String getResponsibleQuerySQL(Map<String, String> map, List<Object> params, String moIdColumn, String pathColumn) {
		StringBuilder sql = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (sql.length() > 0) {
				sql.append(" and ");
			}
			sql.append(moIdColumn).append(" in (select MO_ID from SYSM_RD_MO_RESPONSIBLE where TYPE_INDEX in (");
			_appendParams(sql, params, entry.getKey().split(";"));
			sql.append(") and concat(UNIT_TYPE, ':', UNIT_ID) in (");
			_appendParams(sql, params, entry.getValue().split(";"));
			sql.append("))");
		}
		return sql.toString();
	}

	private void _appendParams(StringBuilder sql, List<Object> params, String[] values) {
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(values[i]);
		}
	}
}
