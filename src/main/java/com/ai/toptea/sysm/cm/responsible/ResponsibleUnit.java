package com.ai.toptea.sysm.cm.responsible;

/**
 * A unit responsible for an MO: a user (unit type 0) or a group (unit type 1).
 */
public class ResponsibleUnit {

	private int unitType;

	private String unitId;

	ResponsibleUnit(int unitType, String unitId) {
		this.unitType = unitType;
		this.unitId = unitId;
	}

	public int getUnitType() {
		return unitType;
	}

	public String getUnitId() {
		return unitId;
	}
}
