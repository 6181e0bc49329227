/*
 * Talks to the UEM product server's MSP customer APIs through the HTTP helpers of DCAPIChannel. It
 * lists unmapped and mapped customers and sends map, delete, remote-office and bundling-enable
 * calls, most of them authorized with the configured API key. It also fetches a per-user API key,
 * resyncing the technician and retrying once when the user is not found. The three sendAPICall
 * overrides add an X-Customer header with the current account's mapped customer, or 1 when none is
 * mapped. They skip requests that already carry that header or whose URL matches an exempt
 * pattern. getInstance lazily creates one shared instance and reuses it.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPDCAPIChannel extends DCAPIChannel {

	private static Logger logger = Logger.getLogger(MSPDCAPIChannel.class.getName());

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static MSPDCAPIChannel mspDcApiUtil = null;

	protected MSPDCAPIChannel() {
		logger = Logger.getLogger(MSPDCBundlingUtil.class.getName());
	}

	public static MSPDCAPIChannel getInstance() {
		if (mspDcApiUtil == null) {
			mspDcApiUtil = new MSPDCAPIChannel();
		}
		return mspDcApiUtil;
	}

	/**
	 * Passes a null search text through unchanged to getECCustomers.
	 */
	public HashMap getUnMappedCustomer() throws Exception {
		return getUnMappedCustomer(null);
	}

	/**
	 * Builds a customerId to customerName map from getECCustomers(false, ...) using the configured
	 * API key. For [{customerId:5, customerName:"A"}] the result is {5="A"}, and a repeated id
	 * keeps the last name seen.
	 */
	public HashMap getUnMappedCustomer(String searchText) throws Exception {
		Long CustomerID;
		String CustomerName;
		HashMap<Long, String> mappingList = new HashMap<Long, String>();
		JSONArray array = MSPDCBundlingUtil.getInstance().getECCustomers(false, DCCommonUtil.getInstance().getDCApiKey(), searchText);
		JSONObject assocObjt;
		for (int i = 0; i < array.length(); i++) {
			assocObjt = array.getJSONObject(i);
			CustomerID = assocObjt.getLong("customerId");
			CustomerName = assocObjt.getString("customerName");
			mappingList.put(CustomerID, CustomerName);
		}
		return mappingList;
	}

	/**
	 * Keys are IntegratedCustomerId and values are customerId, fetched with the current user's API
	 * key instead of the configured one. A repeated IntegratedCustomerId keeps the last
	 * customerId.
	 */
	public HashMap getMappedCustomer() throws Exception {
		Long sdpAccountId, customerId;
		HashMap<Long, Long> mappingList = new HashMap<Long, Long>();
		JSONArray array = MSPDCBundlingUtil.getInstance().getECCustomers(true, getAPIKeyOfDCForUser(), null);
		JSONObject assocObjt;
		for (int i = 0; i < array.length(); i++) {
			assocObjt = array.getJSONObject(i);
			sdpAccountId = assocObjt.getLong("IntegratedCustomerId");
			customerId = assocObjt.getLong("customerId");
			mappingList.put(sdpAccountId, customerId);
		}
		return mappingList;
	}

	/**
	 * Sends the account JSON as the body of a DELETE with a versioned content type naming the
	 * operation. The response is returned without any status check.
	 */
	public JSONObject deleteAccountIntegrated(JSONObject accountJson) throws Exception {
		String apiKey = DCCommonUtil.getInstance().getDCApiKey();
		String apiUrl = "/dcapi/integrations/mspCustomer/deleteIntegratedCustomer";

		HashMap<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/deleteIntegratedCustomerInDC.v1+json");
		headers.put("Authorization", apiKey);

		logger.log(Level.INFO, "ECMSP API Call : accountJson:{0}", accountJson);
		JSONObject response = performHttpDelete(apiUrl, headers, new StringEntity(accountJson.toString(), ContentType.APPLICATION_JSON));
		logger.log(Level.INFO, "ECMSP API Call : Delete customer call made");
		logger.log(Level.FINE, "Response of deleteAccountIntegrated call : {0} ", response);
		return response;
	}

	public JSONObject addUpdateMapCustomerApi(JSONObject accountJson) throws Exception {
		String apiKey = DCCommonUtil.getInstance().getDCApiKey();
		String apiUrl = "/dcapi/integrations/mspCustomer/mapCustomer";

		HashMap<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/mapCustomerDetails.v1+json");
		headers.put("Authorization", apiKey);
		headers.put("X-CUSTOMERSCOPE", "SDPCustomers");

		// The URL contains "Customer" (in mspCustomer), so the POST override below adds no
		// X-Customer header. X-CUSTOMERSCOPE is sent instead.
		JSONObject response = (JSONObject) performHttpPost(apiUrl, headers, null, new StringEntity(accountJson.toString(), ContentType.APPLICATION_JSON));
		logger.log(Level.INFO, "ECMSP API Call : Add/Update/Map customer call made");
		// Logs Success only for a status exactly "success", Failure for any other status, and
		// Error when status is absent. The response is returned in every case.
		logger.log(Level.INFO, "Response Status : {0} ", response.has("status") ? (response.get("status").toString().equals("success") ? "Success" : "Failure") : "Error");
		logger.log(Level.FINE, "Response of addUpdateMapCustomerApi call : {0} ", response);
		return response;
	}

	@Override
	public String getAPIKeyOfDCForUser(boolean tryAgain) throws Exception {
		try {
			if (MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()) {
				return super.getAPIKeyOfDCForUser(tryAgain);
			}
			String apiKey = null;
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			logger.log(Level.INFO, "userId :: " + userId);
			if (userId == null) {
				logger.log(Level.INFO, "No user ID so returning configured api Key");
				apiKey = DCBundlingUtil.getDCAPIKey();
				return apiKey;
			}
			String userName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
			String userDomain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
			String apiUrl = null;
			// No domain, or a domain of "_" or "-", sends no domain parameter. Names are URL-encoded,
			// so a user "a b" is sent as "a+b".
			if (userDomain == null || userDomain.equalsIgnoreCase("_") || userDomain.equalsIgnoreCase("-")) {
				apiUrl = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8");
			} else {
				apiUrl = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8") + "&domain=" + URLEncoder.encode(userDomain, "UTF-8");
			}
			HashMap<String, String> parameters = new HashMap<String, String>();
			// fromSDP travels as a request parameter, apart from the user and domain already in
			// the query string.
			parameters.put("fromSDP", "true");
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			JSONObject response = (JSONObject) performHttpPost(apiUrl, headers, parameters, null);
			String status = response.getString("status");
			logger.log(Level.INFO, "status of api key api : " + status);
			// Any status other than "success", ignoring case, returns null without a retry.
			if (!status.equalsIgnoreCase("success")) {
				return null;
			}
			JSONObject message = response.getJSONObject("message_response");
			JSONObject users = message.getJSONObject("users");
			if (users.has("APIKEY")) {
				apiKey = users.getString("APIKEY");
				// The key arrives Base64-encoded and is turned into text with the platform default
				// charset.
				byte[] decodedBytes = Base64.getDecoder().decode(apiKey);
				String decodedAPIKey = new String(decodedBytes);
				logger.log(Level.INFO, "isAdminSynched" + isAdminSynched);
				return decodedAPIKey;
			} else if (users.has("MESSAGE")) {
				String errorMessage = users.optString("MESSAGE");
				// Once admins are synched, only a message starting "REQUESTED USER IS NOT IN" (any
				// case) goes on to the resync path; any other message returns null.
				if (isAdminSynched && !errorMessage.toUpperCase().startsWith("REQUESTED USER IS NOT IN")) {
					return null;
				}
				// The retry below passes false, so a second not-found answer throws instead of
				// recursing again. The catch then turns that throw into 4004.
				if (tryAgain == false) {
					throw new DCAPIException("Requested user is not present in UEM Product", 1L);
				}
				logger.log(Level.INFO, "Technician not found in UEM Product, trying to sync again.");
				AssetUtil.getInstance().addErrorLog(AssetUtil.getInstance().getErrorRow("Technician not found in UEM Product, trying to sync again. Userid " + userId, "Inventory", ""));
				if (DCBundlingUtil.getInstance().syncTechToDC(userId)) {
					AssetUtil.getInstance().addErrorLog(AssetUtil.getInstance().getErrorRow("Technician synched to UEM Product: Userid " + userId, "Inventory", ""));
					logger.log(Level.INFO, "Technician synched to UEM Product, trying to sync again. UserID : " + userId);
				} else {
					logger.log(Level.INFO, "Technician could not be synched.Check backlog");
					AssetUtil.getInstance().addErrorLog(AssetUtil.getInstance().getErrorRow("Technician could not be synched.Check backlog: Userid " + userId, "Inventory", ""));
				}
				logger.log(Level.INFO, "Trying again");
				// The retry happens whether or not the technician sync succeeded.
				return getAPIKeyOfDCForUser(false);
			}
			// A success status whose users object has neither APIKEY nor MESSAGE logs the whole
			// response and returns null.
			logger.log(Level.INFO, "response to get API KEY :: " + response);
			return null;
		} catch (Exception e) {
			throw new SDPAPIException("Unknown ECMSP error, please check ECMSP connectivity.", 4004);
		}
	}

	public JSONObject addROApi(JSONObject accountJson) throws Exception {
		String apiKey = DCCommonUtil.getInstance().getDCApiKey();
		String apiUrl = "/dcapi/integrations/mspCustomer/mapRemoteOffice";

		HashMap<String, String> headers = new HashMap<>();
		headers.put("X-CustomerScope", "SDPCustomers");
		headers.put("Content-Type", "application/mapRemoteOfficeDetails.v1+json");
		headers.put("Authorization", apiKey);

		// mapRemoteOffice does not contain "Customer" and X-CustomerScope is not the X-Customer
		// header, so the POST override adds X-Customer here.
		JSONObject response = (JSONObject) performHttpPost(apiUrl, headers, null, new StringEntity(accountJson.toString(), ContentType.APPLICATION_JSON));
		logger.log(Level.INFO, "ECMSP API Call : Add Remote Office call made");
		logger.log(Level.FINE, "Response of addROApi call : {0} ", response);
		return response;
	}

	/**
	 * Sets MSP_BUNDLED to true on the server. The URL contains updateIntegParam, so no X-Customer
	 * header is added. It returns true only when result equals "success" exactly, and any
	 * exception, including a missing result key, gives false.
	 */
	public boolean enableBundlingInEcMSP() {
		logger.log(Level.INFO, "enableBundlingInEcMSP execution started.");
		try {
			String apiUrl = "/dcapi/integrations/updateIntegParam";
			JSONObject jsonBody = new JSONObject()
					.put("integPName", "MSP_BUNDLED")
					.put("integPValue", "true");

			StringEntity requestBody = new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON);

			HashMap<String, String> headers = new HashMap<>();
			headers.put("Authorization", DCCommonUtil.getInstance().getDCApiKey());
			headers.put("Content-Type", "application/updateIntegParam.v1+json");

			JSONObject response = (JSONObject) performHttpPost(apiUrl, headers, null, requestBody);
			logger.log(Level.INFO, "Response of enableBundlingInEcMSP call : {0} ", response);
			return response.get("result").equals("success");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in enableBundlingInEcMSP() : {0} ", e.getMessage());
			return false;
		}
	}

	@Override
	protected Object sendAPICall(HttpPost httpPOST, int noOfAttempts) throws Exception {
		Header customerHeader = httpPOST.getFirstHeader("X-Customer");
		String url = httpPOST.toString();
		
		if (customerHeader !=null) {
			logger.log(Level.FINE, "Not appending X-Customer header for url: {0} since it is already appended manually in code. customerHeader: {1}", new Object[]{url, customerHeader.toString()});
		} else if (url.contains("Customer") || url.contains("updateIntegParam")) {
			logger.log(Level.FINE, "Not appending customer header for url: {0}", url);
		} else {
			String customerHeaderValueStr = String.valueOf(getCustomerIdForAPICall());
			logger.log(Level.FINE, "For Get call with url: {0}, appending X-Customer value: {1}", new Object[]{url, customerHeaderValueStr});
			httpPOST.addHeader("X-Customer", customerHeaderValueStr);
		}
		return super.sendAPICall(httpPOST,noOfAttempts);
	}

	@Override
	protected Object sendAPICall(HttpGet httpget, int noOfAttempts) throws Exception {
		Header customerHeader = httpget.getFirstHeader("X-Customer");
		String url = httpget.toString();
		
		if (customerHeader !=null) {
			logger.log(Level.FINE, "Not appending X-Customer header for url: {0} since it is already appended manually in code. customerHeader: {1}", new Object[]{url, customerHeader.toString()});
		} else if (url.contains("/customers") || url.contains("getCustomers") || url.contains("productMeta") || url.contains("userMeta")) {
			logger.log(Level.FINE, "Not appending customer header for url: {0}", url);
		} else {
			String customerHeaderValueStr = String.valueOf(getCustomerIdForAPICall());
			logger.log(Level.FINE, "For Get call with url: {0}, appending X-Customer value: {1}", new Object[]{url, customerHeaderValueStr});
			httpget.addHeader("X-Customer", customerHeaderValueStr);
		}
		return super.sendAPICall(httpget, noOfAttempts);
	}

	@Override
	protected JSONObject sendAPICall(HttpPut httpPUT, int noOfAttempts) throws Exception {
		Header customerHeader = httpPUT.getFirstHeader("X-Customer");
		String url = httpPUT.toString();
		
		if (customerHeader != null) {
			logger.log(Level.FINE, "Not appending X-Customer header for url: {0} since it is already appended manually in code. customerHeader: {1}", new Object[]{url, customerHeader.toString()});
		} else {
			String customerHeaderValueStr = String.valueOf(getCustomerIdForAPICall());
			logger.log(Level.FINE, "For Get call with url: {0}, appending X-Customer value: {1}", new Object[]{url, customerHeaderValueStr});
			httpPUT.addHeader("X-Customer", customerHeaderValueStr);
		}
		return super.sendAPICall(httpPUT, noOfAttempts);
	}

	/**
	 * Resolves the current ECMSP account and then its mapped customer. An exception in either
	 * lookup is logged at SEVERE and leaves customerId null, so the result is the same 1 as an
	 * unmapped account.
	 */
	public Long getCustomerIdForAPICall() {
		Long customerId = null;
		try {
			Long accountId = MSPDeskUtil.getInstance().getCurrentAccountForECMSP();
			customerId = AccountUtil.getInstance().getCustomerIdForRequiredAccount(accountId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getCustomerIdForAPICall : "+e);
		}
		// Fall back to the default customer id when no customer is mapped
		if (customerId == null) {
			customerId = 1L;
		}
		return customerId;
	}

	@Override
	public String checkTestConnection(String protocol, String server, Long port, String name, String apiKey, String uemProductName,boolean isUEMCustomTrustStoreEnabled, JSONObject uemTrustStoreJson) throws Exception {
		MSPDeskUtil.getInstance().setMspEnableCallMadeForECMSP(false);
		return super.checkTestConnection(protocol, server, port, name, apiKey, uemProductName, isUEMCustomTrustStoreEnabled, uemTrustStoreJson);
	}
}
