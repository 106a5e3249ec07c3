package com.ai.toptea.sysm.code;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Serves the code dictionary (SYSM_CD_CODE): codes of a code type with their captions and
 * parent codes. It is read by init(), which can be called again to reload, and held in memory.
 */
public class CodeManager {

	private JdbcTemplate jdbcTemplate;

	// code type -> code -> caption
	private volatile Map<String, Map<String, String>> captions = new HashMap<String, Map<String, String>>();

	// code type -> code -> parent code
	private volatile Map<String, Map<String, String>> parents = new HashMap<String, Map<String, String>>();

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public synchronized void init() {
		final Map<String, Map<String, String>> newCaptions = new HashMap<String, Map<String, String>>();
		final Map<String, Map<String, String>> newParents = new HashMap<String, Map<String, String>>();
		jdbcTemplate.query("select CODE_TYPE, CODE, CAPTION, PARENT_CODE from SYSM_CD_CODE", (RowCallbackHandler) rs -> {
			String codeType = rs.getString("CODE_TYPE");
			if (!newCaptions.containsKey(codeType)) {
				newCaptions.put(codeType, new HashMap<String, String>());
				newParents.put(codeType, new HashMap<String, String>());
			}
			newCaptions.get(codeType).put(rs.getString("CODE"), rs.getString("CAPTION"));
			newParents.get(codeType).put(rs.getString("CODE"), rs.getString("PARENT_CODE"));
		});
		captions = newCaptions;
		parents = newParents;
	}

	/**
	 * Whether code is baseCode or descends from it through its parent codes.
	 */
	public boolean isBaseCode(String codeType, String baseCode, String code) {
		Map<String, String> typeParents = parents.get(codeType);
		for (String c = code; c != null; c = typeParents == null ? null : typeParents.get(c)) {
			if (c.equals(baseCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The caption of the code, null if the code is not defined.
	 */
	public String getCodeCaption(String codeType, String code) {
		Map<String, String> typeCaptions = captions.get(codeType);
		return typeCaptions == null ? null : typeCaptions.get(code);
	}
}
