// Stand-in for the host's CI import: the fields a sheet column can be mapped to are the entity's
// fields (entity.NAME.fields in the joining data).
package com.calvodex.servicedesk.imports;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class CIImportAgent {
	protected String module;

	public CIImportAgent(String module) {
		this.module = module;
	}

	/** The agent the joining data names for "CIImportAgent", else this one. */
	public static CIImportAgent getInstance(String module) throws Exception {
		String className = ServiceDeskUtil.getJoinedValue("util.CIImportAgent");
		return className == null ? new CIImportAgent(module) : (CIImportAgent) Class.forName(className).getConstructor(String.class).newInstance(module);
	}

	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
		JSONObject fields = new JSONObject();
		String names = ServiceDeskUtil.getJoinedValue("entity." + entityName + ".fields");
		for (String name : names == null ? new String[0] : names.split(",")) {
			fields.put(name.replace("*", ""), new JSONObject().put("mandatory", name.endsWith("*")));
		}
		return fields;
	}
}
