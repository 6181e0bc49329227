/*
 * Imports configuration items as the parent does, except that the account field is removed from
 * the field set getFields returns.
 */
package com.calvodex.servicedesk.imports;

import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPCIImportAgent extends CIImportAgent  {
	private static final Logger LOGGER = Logger.getLogger(MSPCIImportAgent.class.getName());
	public MSPCIImportAgent(String module) {
		super(module);
	}
	@Override
	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
		JSONObject fields = super.getFields(entityName, parentEntity, parentEntityId);
		if(fields.has("account")) {
			fields.remove("account");
		}
		return fields;
	}
	

}
