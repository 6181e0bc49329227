// Stand-in for the host's v3 API framework: an entity and the classes that serve it, as the
// layer's joining data (joining.properties) names them.
package com.calvodex.sdpod.v3api.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

public class Entity {
	private static final Map<String, Entity> ENTITIES = new ConcurrentHashMap<>();
	private final String name;

	private Entity(String name) {
		this.name = name;
	}

	public static Entity getByName(String name) {
		return ENTITIES.computeIfAbsent(name, Entity::new);
	}

	public String getName() {
		return name;
	}

	/** The store table of the entity ("table" in the joining data). */
	public String getTableName() {
		return ServiceDeskUtil.getJoinedValue("entity." + name + ".table");
	}

	/** The column that holds the entity's id ("idcolumn" in the joining data). */
	public String getIdColumn() {
		return ServiceDeskUtil.getJoinedValue("entity." + name + ".idcolumn");
	}

	/** The column of a field: the one the joining data names (entity.NAME.column.FIELD), else the field's name upper-cased. */
	public String getColumnFor(String fieldName) {
		String column = ServiceDeskUtil.getJoinedValue("entity." + name + ".column." + fieldName);
		return column == null ? fieldName.toUpperCase() : column;
	}

	/** The field of a column: the one the joining data names it for, else the column's name lower-cased. */
	public String getFieldFor(String columnName) {
		String prefix = "entity." + name + ".column.";// No I18N
		for (String key : ServiceDeskUtil.getJoinedKeys(prefix)) {
			if (ServiceDeskUtil.getJoinedValue(key).equalsIgnoreCase(columnName)) {
				return key.substring(prefix.length());
			}
		}
		return columnName.toLowerCase();
	}

	/** The personality the entity is read through ("personality" in the joining data), or null. */
	public String getPersonalityName() {
		return ServiceDeskUtil.getJoinedValue("entity." + name + ".personality");
	}

	/** The store tables of the entity: its one table here. */
	public java.util.List<String> getAllTables() {
		return java.util.List.of(getTableName());
	}

	/** The entity this one is declared under ("parent" in the joining data), or null. */
	public Entity getParentEntity() {
		String parent = ServiceDeskUtil.getJoinedValue("entity." + name + ".parent");
		return parent == null ? null : getByName(parent);
	}

	public boolean isDescendantOf(Entity other) {
		for (Entity e = this; e != null; e = e.getParentEntity()) {
			if (e.name.equals(other.name)) {
				return true;
			}
		}
		return false;
	}

	/** The class the joining data names for this entity's role (handler, validator, transformer, listener). */
	Object newInstance(String role) throws Exception {
		return ServiceDeskUtil.newJoinedInstance("entity." + name + "." + role, null, this);
	}

	public DefaultEntityHandler getHandlerInstance() throws Exception {
		DefaultEntityHandler handler = (DefaultEntityHandler) newInstance("handler");
		return handler == null ? new DefaultEntityHandler(this) : handler;
	}

	public com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer getTransformerInstance() throws Exception {
		Object transformer = newInstance("transformer");
		return transformer == null ? new com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer(this) : (com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer) transformer;
	}

	/** The entity's listener, or null when the joining data names none. */
	public com.calvodex.sdpod.v3api.listener.EntityListener getListenerInstance() throws Exception {
		return (com.calvodex.sdpod.v3api.listener.EntityListener) newInstance("listener");
	}

	public com.calvodex.sdpod.v3api.entity.validator.EntityValidator getValidatorInstance() throws Exception {
		Object validator = newInstance("validator");
		return validator == null ? new com.calvodex.sdpod.v3api.entity.validator.EntityValidator(this) : (com.calvodex.sdpod.v3api.entity.validator.EntityValidator) validator;
	}

	@Override
	public String toString() {
		return name;
	}
}
