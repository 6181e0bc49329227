package com.calvodex.servicedesk.asset.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.test.StoreTestSupport;

public class MSPDCAPIChannelTest extends StoreTestSupport {
	private DCServerStandIn server;

	/** Starts the UEM server stand-in and points the channel's settings at it. */
	public static DCServerStandIn startServer(int userLimit) throws Exception {
		DCServerStandIn server = DCServerStandIn.start("admin-key", userLimit);
		for (String[] setting : new String[][] { { "PROTOCOL", "http" }, { "SERVER", "127.0.0.1" }, { "PORT", String.valueOf(server.getPort()) }, { "APIKEY", "admin-key" } }) {
			Store.insert("GlobalConfig", "CATEGORY", "DCServer", "PARAMETER", setting[0], "PARAMVALUE", setting[1]);
		}
		return server;
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	private DCAPIChannel channel() {
		return DCAPIChannel.getInstance();
	}

	private static String header(JSONObject request) {
		return request.getJSONObject("headers").optString("x-customer", null);
	}

	@Test
	void customersAreMappedDeletedAndGivenRemoteOffices() throws Exception {
		server = startServer(5);
		server.addCustomer(501, "Acme");
		server.addCustomer(502, "Globex");
		MSPDCAPIChannel channel = (MSPDCAPIChannel) channel();
		assertEquals("success", channel.addUpdateMapCustomerApi(new JSONObject().put("customerId", 501).put("IntegratedCustomerId", 7)).getString("status"));
		assertEquals("Globex", channel.getUnMappedCustomer("glo").get(502L));
		assertEquals(1, channel.getUnMappedCustomer().size());
		assertEquals(501L, channel.getMappedCustomer().get(7L));
		assertEquals("success", channel.addROApi(new JSONObject().put("customerId", 501).put("remoteOfficeName", "Berlin")).getString("status"));
		assertEquals("success", channel.deleteAccountIntegrated(new JSONObject().put("customerId", 501)).getString("status"));
		assertTrue(channel.getMappedCustomer().isEmpty());
		assertEquals("failure", channel.deleteAccountIntegrated(new JSONObject().put("customerId", 501)).getString("status"));
		assertTrue(channel.enableBundlingInEcMSP());
		server.getRequests().forEach(request -> assertEquals(null, header(request)));
	}

	@Test
	void theCurrentAccountsCustomerGoesInTheXCustomerHeaderUnlessSkipped() throws Exception {
		server = startServer(5);
		Store.insert("DCAssociation", "ACCOUNTID", 7L, "CUSTOMERID", 501L);
		MSPThreadLocal.set(new HashMap<>(java.util.Map.of("1", "7")));
		MSPDCAPIChannel channel = (MSPDCAPIChannel) channel();
		String base = "http://127.0.0.1:" + server.getPort();
		HttpPut put = new HttpPut(base + "/api/1.4/productMeta?product=UEM");
		put.addHeader("Authorization", "admin-key");
		channel.sendAPICall(put, 1);
		HttpGet get = new HttpGet(base + "/api/1.4/productMeta?product=UEM");
		get.addHeader("Authorization", "admin-key");
		channel.sendAPICall(get, 1);
		HttpGet manual = new HttpGet(base + "/api/1.4/som/computers");
		manual.addHeader("Authorization", "admin-key");
		manual.addHeader("X-Customer", "9");
		channel.sendAPICall(manual, 1);
		HttpGet other = new HttpGet(base + "/api/1.4/som/computers");
		other.addHeader("Authorization", "admin-key");
		channel.sendAPICall(other, 1);
		List<JSONObject> requests = server.getRequests();
		assertEquals("501", header(requests.get(0)));
		assertEquals(null, header(requests.get(1)));
		assertEquals("9", header(requests.get(2)));
		assertEquals("501", header(requests.get(3)));
		MSPThreadLocal.set(null);
		assertEquals(1L, channel.getCustomerIdForAPICall());
	}

	@Test
	void aTechniciansKeyIsFetchedAfterOneSync() throws Exception {
		server = startServer(5);
		callAs(3);
		Store.insert("AaaLogin", "USER_ID", 3L, "NAME", "ann lee", "DOMAINNAME", "-");
		String key = channel().getAPIKeyOfDCForUser();
		assertTrue(key.startsWith("key-"));
		List<JSONObject> requests = server.getRequests();
		assertEquals(3, requests.size());
		assertEquals("ann lee", requests.get(0).getJSONObject("query").getString("user"));
		assertFalse(requests.get(0).getJSONObject("query").has("domain"));
		assertEquals("1", header(requests.get(0)));
		assertEquals("/api/1.4/userManagement/users/addSDPUser", requests.get(1).getString("path"));
		assertEquals(key, channel().getAPIKeyOfDCForUser());
	}

	@Test
	void aTechnicianTheServerCannotTakeFailsWith4004AfterOneRetry() throws Exception {
		server = startServer(0);
		callAs(3);
		Store.insert("AaaLogin", "USER_ID", 3L, "NAME", "ann", "DOMAINNAME", "corp");
		assertEquals(4004, assertThrows(SDPAPIException.class, () -> channel().getAPIKeyOfDCForUser()).getStatusCode());
		assertEquals(2, server.getRequests().stream().filter(r -> r.getString("path").endsWith("getAPIKeyForSDPUser")).count());
		assertEquals("corp", server.getRequests().get(0).getJSONObject("query").getString("domain"));
		assertEquals(2, com.adventnet.persistence.DataAccess.get("AssetErrorLog", null).size("AssetErrorLog"));
	}

	@Test
	void theTestConnectionClearsTheEnableCallFlag() throws Exception {
		server = startServer(0);
		MSPDeskUtil.getInstance().setMspEnableCallMadeForECMSP(true);
		assertEquals("failure", channel().checkTestConnection("http", "127.0.0.1", (long) server.getPort(), "uem", "wrong-key", "UEM", false, null));
		assertFalse(MSPDeskUtil.getInstance().isMspEnableCallMadeForECMSP());
		assertEquals("success", channel().checkTestConnection("http", "127.0.0.1", (long) server.getPort(), "uem", "admin-key", "UEM", false, null));
	}
}
