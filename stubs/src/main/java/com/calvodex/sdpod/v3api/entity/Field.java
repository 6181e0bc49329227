// Stand-in for the host's v3 API framework: a field of an entity and the column behind it.
package com.calvodex.sdpod.v3api.entity;

public class Field {
	private final String name;
	private final String tableName;
	private final String columnName;
	private String type;

	public Field(String name, String tableName, String columnName) {
		this.name = name;
		this.tableName = tableName;
		this.columnName = columnName;
	}

	/** A field of the given type (a FieldType name). */
	public Field(String name, String tableName, String columnName, String type) {
		this(name, tableName, columnName);
		this.type = type;
	}

	/** Whether the field holds an entity's additional fields (named like "accountudf_fields"). */
	public boolean isUDFFieldHolder() {
		return name.endsWith("udf_fields");// No I18N
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/** A field with no column of its own. */
	public boolean isDummyColumn() {
		return columnName == null;
	}
}
