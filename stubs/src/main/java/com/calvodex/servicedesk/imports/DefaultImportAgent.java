// Stand-in for the host's import: the plain agent of a module's sheet import. The fields a sheet
// column can be mapped to are the entity's fields (entity.NAME.fields in the joining data); the
// joining data names each module's agent (importagent.MODULE).
package com.calvodex.servicedesk.imports;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Field;

public class DefaultImportAgent {
	protected String module;

	public DefaultImportAgent(String module) {
		this.module = module;
	}

	public static DefaultImportAgent getInstance(String module) throws Exception {
		String className = ServiceDeskUtil.getJoinedValue("importagent." + module);
		return className == null ? new DefaultImportAgent(module) : (DefaultImportAgent) Class.forName(className).getConstructor(String.class).newInstance(module);
	}

	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");// No I18N
	}

	/** Puts a cell's value under the field in the input's object at the path; "[a,b]" text is a list. */
	public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
		JSONObject target = inputJSON;
		for (String part : reqPath.split("\\.")) {
			if (!target.has(part)) {
				target.put(part, new JSONObject());
			}
			target = target.getJSONObject(part);
		}
		target.put(field.getName(), cellValue != null && cellValue.startsWith("[") ? new JSONArray(cellValue) : cellValue == null ? JSONObject.NULL : cellValue);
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
