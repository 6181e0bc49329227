// Stand-in for the host's user import. The import engine is not here: importRow reports how one
// sheet row would be saved. The mapping names, for each field, the sheet column it is read from.
package com.calvodex.servicedesk.imports;

import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

public class UserImportAgent extends DefaultImportAgent {
	public UserImportAgent(String module) {
		super(module);
	}

	/** The agent the joining data names for "UserImportAgent", else this one. */
	public static UserImportAgent getInstance(String module) throws Exception {
		return ServiceDeskUtil.newJoinedInstance("util.UserImportAgent", new UserImportAgent(module), module);
	}

	protected String getFieldCategory(String fieldName) {
		return "userDetails";
	}

	protected Long getUserId(String loginName, String domainName, Long accountId) throws Exception {
		return SDPAPIUtil.getInstance().getUserIdForUserDomainNames(loginName, domainName, accountId);
	}

	public Long getAccountId(JSONObject inputJSON) {
		return null;
	}

	protected void updateAccountToInputData(JSONObject inputData, Properties mapping) {
	}

	protected String getSiteName(Properties mapping, Vector header, Vector rowData) {
		return mapping.containsKey("site") ? ImportUtil.getInstance().getCellValueFromRow(header, mapping.getProperty("site"), rowData) : null;
	}

	/**
	 * One sheet row as the import would save it: the mapped cells by field category ("fields"), the
	 * user details and the account cell as input data ("input"), the site name, and the existing
	 * user it would update ("user_id"; absent: a new user).
	 */
	public JSONObject importRow(Properties mapping, Vector header, Vector rowData) throws Exception {
		JSONObject fields = new JSONObject();
		JSONObject inputData = new JSONObject();
		for (String field : mapping.stringPropertyNames()) {
			String value = ImportUtil.getInstance().getCellValueFromRow(header, mapping.getProperty(field), rowData);
			if (value != null) {
				String category = getFieldCategory(field);
				if (!fields.has(category)) {
					fields.put(category, new JSONObject());
				}
				fields.getJSONObject(category).put(field, value);
				if ("userDetails".equals(category)) {
					inputData.put(field, value);
				} else if ("accountDetails".equals(category)) {
					inputData.put("account", getCellInput(new Field(field, null, null), value));
				}
			}
		}
		updateAccountToInputData(inputData, mapping);
		Long userId = getUserId(inputData.optString("login_name", null), inputData.optString("domain", null), getAccountId(inputData));
		return new JSONObject().put("fields", fields).put("input", inputData).putOpt("site", getSiteName(mapping, header, rowData)).putOpt("user_id", userId);
	}
}
