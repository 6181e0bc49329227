// Stand-in for the host's v3 API framework: an entity's data as JSON.
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class EntityBeanObject extends JSONObject {
	private String entityOrRelationName;

	public EntityBeanObject() {
		super();
	}

	public EntityBeanObject(String entityOrRelationName, JSONObject json) {
		super(json, JSONObject.getNames(json) == null ? new String[0] : JSONObject.getNames(json));
		this.entityOrRelationName = entityOrRelationName;
	}

	public String getEntityOrRelationName() {
		return entityOrRelationName;
	}

	public Long getId() {
		return has("id") && !isNull("id") ? Long.valueOf(get("id").toString()) : null;
	}
}
