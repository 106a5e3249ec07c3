/*
 * Plain mutable bean for one alarm code entry, with a getter and setter per field and no checks or
 * logic, so any field may be null.
 */
package com.ai.toptea.sysm.fm;

/**
 * An alarm code entry: the source, code and content pattern it applies to, with its title,
 * description and handling advice.
 */
public class AlarmCodeInfo {

	private String id;

	private String source;

	private String code;

	/**
	 * Only stored here; how it is matched against alarm content is up to the code that reads this
	 * entry.
	 */
	private String pattern;

	private String description;

	private String advice;

	private String title;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAdvice() {
		return advice;
	}

	public void setAdvice(String advice) {
		this.advice = advice;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
