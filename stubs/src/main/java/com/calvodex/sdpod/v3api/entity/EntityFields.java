// Stand-in for the host's v3 API framework: the fields of an entity, each on the entity's table
// under its column (Entity.getColumnFor).
package com.calvodex.sdpod.v3api.entity;

public class EntityFields {
	public static Field getFieldByName(Entity entity, String fieldName) {
		return new Field(fieldName, entity.getTableName(), entity.getColumnFor(fieldName));
	}
}
