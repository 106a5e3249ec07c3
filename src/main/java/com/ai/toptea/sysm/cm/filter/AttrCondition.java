package com.ai.toptea.sysm.cm.filter;

import java.io.Serializable;

/**
 * A condition on an object attribute, as read from JSON {"attribute", "operation", "values"}.
 * Operation codes: 0 equals, 1 in, 2 like, 3 is null; each user of the condition applies them.
 */
public class AttrCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 属性名；SQL条件中可为"a.b"：属性a的值为另一对象的ID，再取其属性b */
	private String attribute;

	private int operation;

	private String[] values;

	public AttrCondition() {
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
