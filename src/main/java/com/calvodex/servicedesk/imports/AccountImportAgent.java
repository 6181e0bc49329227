/*
 * Import agent for accounts. It limits the import wizard to admins and to account admins allowed
 * to create accounts, and trims cell values before the parent builds the input JSON. It passes
 * default_site through without name-to-id conversion and attaches an info icon hint to the
 * domain_name field.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

public class AccountImportAgent extends DefaultImportAgent{

	public AccountImportAgent(String module) {
		super(module);
	}

	public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) {
	      // Checks stop at the first matching role: SDAdmin gets true, SDAccountAdmin gets the
	      // CreateAccount global setting, and any other role or any exception gives false.
	      try {
	        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
	          return Boolean.valueOf(true);
	        }
	        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")) {
	          return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SDAccountAdmin", "CreateAccount");
	        }
	      }
	      catch (Exception e) {}
	      return Boolean.valueOf(false);
	    }
	  
	    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
	      return isAuthorizedToViewImportWizard(parentEntity, parentEntityId).booleanValue();
	    }
	
	@Override
	public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field ,String reqPath) throws Exception {
		if(cellValue != null) {
			cellValue = cellValue.trim();
		}
	    // To handle two or more domain names
		if(cellValue != null && field.getName().equals("domain_name") && !cellValue.isEmpty()) {
	        cellValue = "[" + cellValue + "]";
	    }
		
		super.constructInputJsonFromMappings(inputJSON, cellValue, field,reqPath);
	}
	
	@Override
	protected boolean skipNameToIdConversion(Field field) {
	    if(field.getName().equals("default_site")) {
			return true;
		}
		return super.skipNameToIdConversion(field);
	}

	public String getMappingUrl() {
		return "/import/AccountMapFields.jsp";
	}

	@Override
	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {		
		JSONObject fields = super.getFields(entityName, parentEntity, parentEntityId);
		
		//Add info_icon to domain_name
		if(fields.has("domain_name")) {
			JSONObject field = fields.getJSONObject("domain_name");
			// The hint text is an i18n key, and showIn lists the XLSX and XLS formats.
			JSONObject infoIconJson = new JSONObject();
			infoIconJson.put("text", "sdp.msp.account.import.domainnames.text");
			infoIconJson.put("showIn", "XLSX,XLS");
			field.put("info_icon", infoIconJson);
			fields.put("domain_name", field);
		}
		
		return fields;
	}

	public Boolean isRetrospectiveImport() {
		// Always true for account imports.
		return true;
	}

}
