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
		// Ids and references that came as JSON numbers are Longs, as the host types them.
		for (String key : keySet()) {
			if (get(key) instanceof Integer) {
				put(key, getLong(key));
			}
		}
	}

	public String getEntityOrRelationName() {
		return entityOrRelationName;
	}

	/** The object under the key as a bean kept in this one (changes to it show here), or null. */
	public EntityBeanObject getEntityBeanObject(String key) {
		Object value = opt(key);
		if (value instanceof EntityBeanObject || !(value instanceof JSONObject)) {
			return value instanceof EntityBeanObject ? (EntityBeanObject) value : null;
		}
		EntityBeanObject bean = new EntityBeanObject(key, (JSONObject) value);
		put(key, bean);
		return bean;
	}

	/** An empty bean of the entity. */
	public static EntityBeanObject getNewBeanObject(com.calvodex.sdpod.v3api.entity.Entity entity) throws Exception {
		return getNewBeanObject(entity, new JSONObject());
	}

	/** A bean of the entity with the data, of the class the joining data names for it (entity.NAME.bean). */
	public static EntityBeanObject getNewBeanObject(com.calvodex.sdpod.v3api.entity.Entity entity, JSONObject json) throws Exception {
		String className = com.adventnet.servicedesk.utils.ServiceDeskUtil.getJoinedValue("entity." + entity.getName() + ".bean");
		if (className == null) {
			return new EntityBeanObject(entity.getName(), json);
		}
		java.lang.reflect.Constructor<?> ctor = Class.forName(className).getConstructors()[0];
		return (EntityBeanObject) (ctor.getParameterCount() == 2 ? ctor.newInstance(entity.getName(), json) : ctor.newInstance(json));
	}

	public Long getId() {
		return has("id") && !isNull("id") ? Long.valueOf(get("id").toString()) : null;
	}

	/** The id of the object under the key ({"id": ...}), or null. */
	protected Long getRefId(String key) {
		return getRefId(this, key);
	}

	/** The id of the object under the key of the data ({"id": ...}), or null. */
	public static Long getRefId(JSONObject data, String key) {
		JSONObject ref = data.optJSONObject(key);
		return ref == null || ref.isNull("id") ? null : ref.getLong("id");
	}
}
