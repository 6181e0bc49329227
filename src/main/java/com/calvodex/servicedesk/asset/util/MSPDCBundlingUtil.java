/*
 * Reads from a global setting whether UEM bundling is on, and fetches the UEM server's customer
 * list through MSPDCAPIChannel. getECCustomers builds headers and query parameters and makes one
 * GET on the customers endpoint. It then unwraps the customer array, or throws when the response
 * status is not success. getInstance hands out one shared instance, and the class keeps no other
 * state.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;

import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONArray;

/**
 * UEM (DC) bundling of the MSP edition: whether UEM comes bundled (the global setting DCServer /
 * MSP_BUNDLED), and the customers of the UEM server.
 */
public class MSPDCBundlingUtil extends DCBundlingUtil {
	private static MSPDCBundlingUtil util = null;

	/**
	 * The instance is created on the first call and the same one is returned afterwards.
	 */
	public static MSPDCBundlingUtil getInstance() {
		if (util == null) {
			util = new MSPDCBundlingUtil();
		}
		return util;
	}

	public boolean isBundlingFeatureEnabledForMSP() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("DCServer", "MSP_BUNDLED");// No I18N
	}

	/**
	 * The server's customers ({"customerId", "customerName", "IntegratedCustomerId" when mapped}):
	 * those mapped to an account (integrated) or the others, whose names hold searchText when given.
	 */
	public JSONArray getECCustomers(boolean integrated, String apiKey, String searchText) throws Exception {
		HashMap<String, String> headers = new HashMap<>();
		// The API key is sent unchanged as the whole Authorization value; no scheme prefix is
		// added here.
		headers.put("Authorization", apiKey);
		HashMap<String, String> parameters = new HashMap<>();
		// This parameter is always sent, as true or false. searchText is added only when non-null,
		// so an empty string still goes out as a filter.
		parameters.put("integrated", String.valueOf(integrated));
		if (searchText != null) {
			parameters.put("searchText", searchText);
		}
		JSONObject response = (JSONObject) MSPDCAPIChannel.getInstance().performHttpGet("/dcapi/integrations/mspCustomer/getCustomers", headers, parameters);// No I18N
		// optString gives an empty string for a missing status, so a response without status also
		// throws. The error text is empty when the response carries none.
		if (!"success".equals(response.optString("status"))) {// No I18N
			throw new DCAPIException("The UEM server did not list its customers: " + response.optString("error"), 3L);// No I18N
		}
		// getJSONObject and getJSONArray throw if message_response or customers is absent, even
		// after a success status.
		return response.getJSONObject("message_response").getJSONArray("customers");// No I18N
	}
}
