package com.valsaria.chariot.common.model;

/**
 * The action part of a Shiro permission string "domain:action[:instance]", e.g. "users:read";
 * getValue is the text used in the string.
 */
public enum PermissionAction {
	/**
	 * The values are the lowercase texts placed in permission strings.
	 */
	CREATE("create"),
	READ("read"),
	UPDATE("update"),
	DELETE("delete"),
	ACTION("action");

	private final String value;

	PermissionAction(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
