// The start: a short example that plays the host. It starts the UEM server stand-in and points
// the UEM settings at it, fills the store with a few rows, sets the
// calling user, takes the billrule entity's handler from the layer's joining data, sends it a
// copy_billrule request through the host's request entry and prints the response and the copied rule,
// when a copy was made.
package com.calvodex.example;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.asset.dc.DCServerStandIn;

public class HostExample {
	public static void main(String[] args) throws Exception {
		DCServerStandIn uemServer = DCServerStandIn.start("uem-admin-key", 10);
		for (String[] setting : new String[][] { { "PROTOCOL", "http" }, { "SERVER", "127.0.0.1" }, { "PORT", String.valueOf(uemServer.getPort()) }, { "APIKEY", "uem-admin-key" } }) {
			Store.insert("GlobalConfig", "CATEGORY", "DCServer", "PARAMETER", setting[0], "PARAMVALUE", setting[1]);
		}
		try {
			copyBillRule(args);
		} finally {
			uemServer.stop();
		}
	}

	private static void copyBillRule(String[] args) throws Exception {
		Store.insert("AaaUser", "USER_ID", 1L, "FIRST_NAME", "Administrator");
		Store.insert("UserRoles", "USER_ID", 1L, "ROLE_NAME", "SDAdmin");
		Store.insert("BillRule", "BILLRULEID", 1L, "NAME", "Gold support", "DESCRIPTION", "Priority customers, hourly");
		Store.insert("BillRuleCriteria", "BILLRULEID", 1L, "FIELDNAME", "priority", "COMPARATOR", "is", "FIELDVALUE", "High");
		MDHThreadLocal.setUserId(1L);

		String newName = args.length > 0 ? args[0] : "Gold support (copy)";
		JSONObject input = new JSONObject().put("billrule", new JSONObject().put("name", newName));
		APIRequest request = new APIRequest("billrule", EntityOperation.ADD, 1L, "copy_billrule", input);
		request.entity.getHandlerInstance().handleAPICall(request);
		JSONObject response = request.result.er.getResultJSON(EntityOperation.ADD);
		System.out.println("Response: " + response.toString(2));
		if ("success".equals(response.getJSONObject("response_status").getString("status"))) {
			System.out.println("Copied rule: " + DataAccess.get("BillRule", new Criteria(Column.getColumn("BillRule", "NAME"), newName.trim(), QueryConstants.EQUAL)));
		}
	}
}
