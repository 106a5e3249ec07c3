package com.ai.toptea.sysm.fm.extend;

/**
 * Definition of an extension field of alarms: its column, type, default value and the Context
 * bean name of the AlarmExtendModel that supplies its values.
 */
public class AlarmExtendDefine {

	private String id;

	private String name;

	/** 字段类型，3：代码值，显示代码的标题 */
	private int type;

	/** 告警表中的列名 */
	private String fieldName;

	/** 代码类型（type为3时） */
	private String classInfo;

	private String defaultValue;

	/** AlarmExtendModel在Context中的名称 */
	private String model;

	/** 自动设置方式，按位：1 新增告警时，2 更新告警时 */
	private int autoSetMode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getClassInfo() {
		return classInfo;
	}

	public void setClassInfo(String classInfo) {
		this.classInfo = classInfo;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setAutoSetMode(int autoSetMode) {
		this.autoSetMode = autoSetMode;
	}

	/**
	 * Whether the bit of the mode (1 on add, 2 on update) is set in autoSetMode.
	 */
	public boolean checkAutoSetMode(int mode) {
		return (autoSetMode & mode) != 0;
	}

	/**
	 * Whether a non-empty default value is defined.
	 */
	public boolean hasDefaultValue() {
		return defaultValue != null && defaultValue.length() > 0;
	}
}
