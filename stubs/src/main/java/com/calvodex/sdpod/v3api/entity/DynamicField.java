// Stand-in for the host's v3 API framework: an additional field an admin defined, and how it is shown.
package com.calvodex.sdpod.v3api.entity;

public class DynamicField extends Field {
	private final String displayType;

	public DynamicField(String name, String tableName, String columnName, String displayType) {
		super(name, tableName, columnName);
		this.displayType = displayType;
	}

	public String getDisplayType() {
		return displayType;
	}
}
