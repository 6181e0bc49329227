// Stand-in for the host's import: the plain agent of a module's sheet import. The fields a sheet
// column can be mapped to are the entity's fields (entity.NAME.fields in the joining data); the
// joining data names each module's agent (importagent.MODULE). A reference cell goes in by the id
// of the record of the name it holds.
package com.calvodex.servicedesk.imports;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class DefaultImportAgent {
	protected String module;

	public DefaultImportAgent(String module) {
		this.module = module;
	}

	public static DefaultImportAgent getInstance(String module) throws Exception {
		return ServiceDeskUtil.newJoinedInstance("importagent." + module, new DefaultImportAgent(module), module);
	}

	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");// No I18N
	}

	/** Puts a cell's value, as getCellInput gives it, under the field in the input's object at the path. */
	public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
		JSONObject target = inputJSON;
		for (String part : reqPath.split("\\.")) {
			if (!target.has(part)) {
				target.put(part, new JSONObject());
			}
			target = target.getJSONObject(part);
		}
		target.put(field.getName(), getCellInput(field, cellValue));
	}

	/**
	 * A cell as the input takes it: "[a,b]" text is a list. The cell of a reference field (its last
	 * word names an entity with a table) is {"id"} of the record whose name column holds it, or
	 * {"name"} as given when skipNameToIdConversion keeps it or no record has that name.
	 */
	protected Object getCellInput(Field field, String cellValue) throws Exception {
		if (cellValue == null || cellValue.startsWith("[")) {
			return cellValue == null ? JSONObject.NULL : new JSONArray(cellValue);
		}
		Entity ref = Entity.getByName(field.getName().substring(field.getName().lastIndexOf('_') + 1));
		if (ref.getTableName() == null) {
			return cellValue;
		}
		if (!skipNameToIdConversion(field)) {
			Iterator<Row> rows = DataAccessUtil.getInstance().get(ref.getTableName(), null).getRows(ref.getTableName());
			while (rows.hasNext()) {
				Row row = rows.next();
				for (String col : row.getColumns()) {
					if (col.endsWith("NAME") && cellValue.equals(row.get(col))) {
						return new JSONObject().put("id", row.get(ref.getIdColumn()));
					}
				}
			}
		}
		return new JSONObject().put("name", cellValue);
	}

	/** Whether the field's cell goes in as given rather than as the id of the name it holds. */
	protected boolean skipNameToIdConversion(Field field) {
		return false;
	}

	public String getMappingUrl() {
		return "/import/MapFields.jsp";// No I18N
	}

	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
		JSONObject fields = new JSONObject();
		String names = ServiceDeskUtil.getJoinedValue("entity." + entityName + ".fields");
		for (String name : names == null ? new String[0] : names.split(",")) {
			fields.put(name.replace("*", ""), new JSONObject().put("mandatory", name.endsWith("*")));
		}
		return fields;
	}

	public Boolean isRetrospectiveImport() {
		return false;
	}
}
