package com.ai.toptea.sysm.cm.responsible;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The units responsible for one MO, by responsibility type index.
 */
public class ResponsibleInfo {

	private Map<Integer, List<ResponsibleUnit>> responsibleMap = new HashMap<Integer, List<ResponsibleUnit>>();

	public Map<Integer, List<ResponsibleUnit>> getResponsibleMap() {
		return responsibleMap;
	}
}
