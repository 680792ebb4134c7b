package com.velradex.pivot;

/**
 * One parameter of a drill request: type 1 filters a header column by position, type 2 a column
 * by uid.
 */
public class FilterParam {
	private int type;
	private String uid;
	private String value;
	private String operator;

	public FilterParam(int type, String uid, String value, String operator) {
		this.type = type;
		this.uid = uid;
		this.value = value;
		this.operator = operator;
	}

	public int getType() {
		return type;
	}

	public String getUid() {
		return uid;
	}

	public String getValue() {
		return value;
	}

	public String getOperator() {
		return operator;
	}
}
